/*
 * Tests the building blocks directly on records made by a shared Sam instance, without the command
 * line: ReadFilter, Interval, the mate-position swap in Utility, the pairing cache, ChunkFilter,
 * UMIConsensus, DupSet and ConsensusFilter. The helpers pair, family and mismatched build pairs at
 * one position, so only the UMI, qualities and mismatches vary. consensus, dupSet and calls drive
 * a family through registration, calling and merging in the order those classes need. Each test
 * states the expected winner, tag value, score or merged interval for a small, hand-built case.
 */
package main.java.com.agilent.creak;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: input filtering, intervals, the mate-position swap and pairing,
 * the consensus winner, UMI networks and the consensus filter.
 */
class RulesTest {
    @TempDir
    File dir;

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty Sam.
     */
    final Sam sam = new Sam();

    /**
     * Read 1 is at chr1:1001 and read 2 at chr1:1101, both 50M.
     */
    SAMRecord[] pair(String name, String umi) {
        return sam.pair(name, umi, "chr1", 1001, "50M", 1101, "50M");
    }

    /**
     * Writes the given BED text into the temporary directory. Elsewhere, new Interval(null) stands
     * for having no intervals.
     */
    Interval bed(String text) throws Exception {
        File f = new File(dir, "b.bed");
        Files.writeString(f.toPath(), text);
        return new Interval(f);
    }

    @Test
    void readFilterAlwaysDropsUnmappedSecondarySupplementaryAndInvalidRecords() throws Exception {
        // Both filters skip interval removal. keepSingletons also keeps reads whose mate is
        // unmapped, so the rules below can be tested alone.
        ReadFilter keepSingletons = new ReadFilter.Builder(new Interval(null)).removeByInterval(false).removeMateUnmapped(false).build();
        ReadFilter f = new ReadFilter.Builder(new Interval(null)).removeByInterval(false).build();
        SAMRecord[] p = pair("a", "AAA-CCC");
        // pass returns the record itself when it is kept and null when it is dropped. With no
        // intervals it tags xc 0.
        assertSame(p[0], f.pass(p[0]));
        assertEquals(0, p[0].getIntegerAttribute("xc"));

        p[0].setMateUnmappedFlag(true);
        assertNull(f.pass(p[0]));
        assertSame(p[0], keepSingletons.pass(p[0]));
        p[1].setReadUnmappedFlag(true);
        // An unmapped read is dropped even when singletons are kept.
        assertNull(keepSingletons.pass(p[1]));

        p = pair("b", "AAA-CCC");
        p[0].setSecondaryAlignment(true);
        p[1].setSupplementaryAlignmentFlag(true);
        assertNull(keepSingletons.pass(p[0]));
        assertNull(keepSingletons.pass(p[1]));

        p = pair("c", "AAA-CCC");
        // A 40M CIGAR on a 50-base read is inconsistent, so the record is dropped.
        p[0].setCigarString("40M");
        assertNull(keepSingletons.pass(p[0]));

        SAMRecord noQx = p[1];
        noQx.setAttribute("QX", null);
        // A read without QX makes pass throw rather than return null.
        assertThrows(NoSuchElementException.class, () -> keepSingletons.pass(noQx));
    }

    @Test
    void readFilterThresholdsCompareMeansAndMapq() throws Exception {
        SAMRecord[] p = pair("a", "AAA-CCC");
        // '+' is Phred 10 and '5' is 20; the space between the UMI halves is not counted.
        p[0].setAttribute("QX", "+++ 555");
        // The base mean is (25×10 + 25×20)/50 = 15. The UMI mean over "+++555" is also 15.
        p[0].setBaseQualityString("+".repeat(25) + "5".repeat(25));
        p[0].setMappingQuality(30);
        Interval none = new Interval(null);
        // Means of 15 pass a minimum of 15 and fail 16, and MAPQ 30 passes 30 but fails 31. Each
        // threshold is therefore an inclusive lower bound.
        assertNotNull(new ReadFilter.Builder(none).removeByInterval(false).minAvgUMIQual(15).minAvgReadQual(15).minMAPQ(30).build().pass(p[0]));
        assertNull(new ReadFilter.Builder(none).removeByInterval(false).minAvgUMIQual(16).build().pass(p[0]));
        assertNull(new ReadFilter.Builder(none).removeByInterval(false).minAvgReadQual(16).build().pass(p[0]));
        assertNull(new ReadFilter.Builder(none).removeByInterval(false).minMAPQ(31).build().pass(p[0]));

        // MAPQ 255 passes when no minimum is set but fails even a minimum of 1.
        p[0].setMappingQuality(255);
        assertNotNull(new ReadFilter.Builder(none).removeByInterval(false).build().pass(p[0]));
        assertNull(new ReadFilter.Builder(none).removeByInterval(false).minMAPQ(1).build().pass(p[0]));
    }

    @Test
    void readFilterTagsCoverageAndDropsSameReferenceReadsOutsideIntervals() throws Exception {
        // BED 1040 to 1060 is positions 1041 to 1060. It overlaps read 1 (1001 to 1050) and not
        // read 2 (1101 to 1150), so coverage is judged per read.
        Interval intvs = bed("chr1\t1040\t1060\n");
        ReadFilter tag = new ReadFilter.Builder(intvs).removeByInterval(false).build();
        ReadFilter drop = new ReadFilter.Builder(intvs).build();
        SAMRecord[] p = pair("a", "AAA-CCC");
        assertEquals(1, tag.pass(p[0]).getIntegerAttribute("xc"));
        assertEquals(0, tag.pass(p[1]).getIntegerAttribute("xc"));
        assertNotNull(drop.pass(p[0]));
        assertNull(drop.pass(p[1]));

        SAMRecord[] chim = sam.pair("c", "AAA-CCC", "chr1", 1001, "50M", "chr2", 501, "50M");
        // The chimeric read overlaps the interval, yet it passes with xc 0. Pairs split across
        // references are neither tagged as covered nor dropped.
        assertEquals(0, drop.pass(chim[0]).getIntegerAttribute("xc"));
    }

    @Test
    void intervalsMergeWhenTheyOverlapOrTouch() throws Exception {
        Interval intvs = bed("track name=t\nchr1\t30\t40\nchr1\t10\t20\nchr1\t20\t25\nchr1\t26\t28\nchr1\t50\t60\n");
        int[][] merged = intvs.getIntervalMap().get("chr1");
        // 10–20 and 20–25 touch and merge into 10–25. 25 and 26 leave a gap, so 26–28 stays apart.
        // The result is sorted by start and keeps the BED numbers.
        assertArrayEquals(new int[][] {{10, 25}, {26, 28}, {30, 40}, {50, 60}}, merged);
    }

    @Test
    void intervalOverlapFindsContainedContainingAndBoundaryQueries() throws Exception {
        Interval intvs = bed("chr1\t10\t20\nchr1\t30\t40\nchr1\t50\t60\nchr1\t70\t80\nchr2\t100\t200\n");
        // Both ends of each query are compared inclusively. 41–50 meets the interval starting at
        // 50 and 1–10 meets the one ending at 10. 61–69 falls in the gap, and 81–99 lies past 80.
        assertTrue(intvs.overlap("chr1", 72, 75));
        assertTrue(intvs.overlap("chr1", 5, 90));
        assertTrue(intvs.overlap("chr1", 41, 50));
        assertTrue(intvs.overlap("chr1", 1, 10));
        assertTrue(intvs.overlap("chr2", 150, 150));
        assertFalse(intvs.overlap("chr1", 61, 69));
        assertFalse(intvs.overlap("chr1", 81, 99));
        assertFalse(intvs.overlap("chr3", 10, 20));
        // With no intervals, nothing overlaps.
        assertFalse(new Interval(null).overlap("chr1", 10, 20));
    }

    @Test
    void mateSwapMovesTheLaterReadAndRestoresIt() {
        SAMRecord[] p = sam.pair("a", "AAA-CCC", "HLA-A*01:01", 1001, "50M", 1101, "50M");
        // Read 2 is moved onto its mate's reference and start. Its own position is kept in @0 as
        // "reference:start", and read 1 is left as it was.
        Utility.hack4PairedSort(p[0]);
        Utility.hack4PairedSort(p[1]);
        assertFalse(p[0].hasAttribute("@0"));
        // The reference name itself contains colons, so restoring must take the start after the
        // last colon: "HLA-A*01:01:1101" gives HLA-A*01:01 and 1101.
        assertEquals("HLA-A*01:01:1101", p[1].getStringAttribute("@0"));
        assertEquals(1001, p[1].getAlignmentStart());
        assertEquals(1101, Utility.getOrigStart(p[1]));
        Utility.deHack4PairedSort(p[1]);
        assertEquals("HLA-A*01:01", p[1].getReferenceName());
        assertEquals(1101, p[1].getAlignmentStart());
        assertFalse(p[1].hasAttribute("@0"));

        // With equal starts, read 2 is still the read that gets moved.
        SAMRecord[] same = sam.pair("s", "AAA-CCC", "chr1", 1001, "50M", 1001, "50M");
        Utility.hack4PairedSort(same[0]);
        Utility.hack4PairedSort(same[1]);
        assertFalse(same[0].hasAttribute("@0"));
        assertTrue(same[1].hasAttribute("@0"));

        // Read 2, on chr1:3001, is moved onto read 1's chr2:501 and keeps "chr1:3001" in @0.
        SAMRecord[] chim = sam.pair("c", "AAA-CCC", "chr2", 501, "50M", "chr1", 3001, "50M");
        Utility.hack4PairedSort(chim[0]);
        Utility.hack4PairedSort(chim[1]);
        assertFalse(chim[0].hasAttribute("@0"));
        assertEquals("chr2", chim[1].getReferenceName());
        assertEquals(501, chim[1].getAlignmentStart());
        assertEquals("chr1:3001", chim[1].getStringAttribute("@0"));
    }

    @Test
    void pairingCacheMatchesMatesAndEvictsTheOldestRead() throws Exception {
        // In coordinate order the records are a1, b1, c1, b2, c2, a2. a's mate is furthest away.
        sam.pair("a", "AAA-CCC", "chr1", 1001, "50M", 1200, "50M");
        sam.pair("b", "AAA-CCC", "chr1", 1002, "50M", 1101, "50M");
        sam.pair("c", "AAA-CCC", "chr1", 1003, "50M", 1102, "50M");
        File f = sam.write(dir, "in.sam");
        try (SamReader in = Utility.getSAMReader(f)) {
            SAMRecordIterator it = in.iterator();
            MyLinkedHashMap<String, SAMRecord> cache = new MyLinkedHashMap<>(10, 0.75f, true);
            cache.setMax(2);
            ArrayBlockingQueue<SAMRecord> evicted = new ArrayBlockingQueue<>(10);
            // The cache holds two reads: the first read of a is evicted, and its mate waits.
            SAMRecord[] p = Utility.getPairedWithFlushToQ(it, cache, 2, evicted);
            assertEquals("b", p[0].getReadName());
            assertTrue(p[0].getFirstOfPairFlag() && p[1].getSecondOfPairFlag());
            assertEquals(Arrays.asList("a"), evicted.stream().map(SAMRecord::getReadName).collect(Collectors.toList()));
            assertEquals("c", Utility.getPairedWithFlushToQ(it, cache, 2, evicted)[0].getReadName());
            // a2 is cached and the input ends, so no pair is returned.
            assertNull(Utility.getPairedWithFlushToQ(it, cache, 2, evicted));
            // Flushing hands back what is still waiting: a2, whose mate was evicted.
            SAMRecord[] left = Utility.flushCache(cache);
            assertEquals(1, left.length);
            assertTrue(left[0].getSecondOfPairFlag());
        }
    }

    @Test
    void filterTakingTheEndMarkerFirstStillPassesThePoisonOn() throws Exception {
        ArrayBlockingQueue<ArrayList<SAMRecord>> chunks = new ArrayBlockingQueue<>(1);
        ArrayBlockingQueue<SAMRecord> filtered = new ArrayBlockingQueue<>(1);
        String poison = "POISON";
        // An empty chunk is the end marker. The filter must still put a record named with the
        // poison string on the output queue.
        chunks.put(new ArrayList<>());
        new ChunkFilter(chunks, filtered, null, poison).call();
        assertSame(poison, filtered.take().getReadName());
    }

    @Test
    void sortHelpersKeepTiesInIndexOrder() {
        // The results are indices ordered by value, with equal values kept in index order. The
        // long variant handles 3000000000, which is beyond the int range.
        assertArrayEquals(new int[] {1, 0, 2}, Utility.getIndByDescSortInt(new int[] {5, 9, 5}));
        assertArrayEquals(new int[] {1, 0, 2}, Utility.getIndByAscSortInt(new int[] {3, 1, 3}));
        assertArrayEquals(new int[] {1, 0, 2}, Utility.getIndByDescSortLong(new long[] {7, 3000000000L, 7}));
    }

    /** Pairs of one family: every name gets its own pair, with the given read-1 qualities. */
    List<SAMRecord[]> family(String umi, String... namesAndQuals) {
        List<SAMRecord[]> res = new ArrayList<>();
        for (String nq : namesAndQuals) {
            SAMRecord[] p = pair(nq.substring(0, nq.indexOf('=')), umi);
            p[0].setBaseQualityString(nq.substring(nq.indexOf('=') + 1).repeat(50));
            res.add(p);
        }
        return res;
    }

    /**
     * The first pair starts the consensus and the rest are added with updateCall before call().
     * The list must not be empty.
     */
    static UMIConsensus consensus(List<SAMRecord[]> pairs) throws Exception {
        UMIConsensus u = new UMIConsensus(pairs.get(0));
        for (SAMRecord[] p : pairs.subList(1, pairs.size())) {
            u.updateCall(p);
        }
        u.call();
        return u;
    }

    @Test
    void consensusCallIsTheSequenceWithTheBestScoreTimesFrequency() throws Exception {
        // x's mismatch gives it a sequence of its own at 'I' (Phred 40). y and z share a sequence
        // at '?' (Phred 30) and outscore x by frequency. y beats z on name.
        List<SAMRecord[]> pairs = family("AAA-CCC", "x=I", "z=?", "y=?");
        Sam.mismatch(pairs.get(0)[0], 1010);
        UMIConsensus u = consensus(pairs);
        assertEquals("y", u.getCall()[0].getReadName());
        assertEquals(3, u.getSupportPairNum());
        assertEquals(3, u.getCall()[1].getIntegerAttribute("xm"));
        assertEquals(Arrays.asList("z", "x"), u.getDupNames());
        // The final factor 2 is the two pairs that share y's sequence.
        assertEquals(30L * 61 * 40 * 61 * 2, u.getCallScore());
        SAMRecord[] dups = u.flushDupsAfterCall();
        // Only x's two reads are returned as duplicates. z is named in the dup list but is not
        // among them.
        assertEquals(Arrays.asList("x", "x"), Arrays.stream(dups).map(SAMRecord::getReadName).collect(Collectors.toList()));
        assertTrue(Arrays.stream(dups).allMatch(SAMRecord::getDuplicateReadFlag));
        assertFalse(u.getCall()[0].getDuplicateReadFlag());
    }

    @Test
    void tiedCallsGoToTheLowerEditDistanceOfBothReadsThenTheLowerName() throws Exception {
        // Each sequence occurs once. a has two edits and b, c and d have one each, so b wins on
        // name. The second case shows input order does not matter. In the third, d beats a on edit
        // distance despite its name.
        assertEquals("b", call(mismatched("d", 1, 1110), mismatched("c", 0, 1010), mismatched("b", 1, 1120), mismatched("a", 1, 1130, 1140)));
        assertEquals("b", call(mismatched("b", 1, 1120), mismatched("c", 0, 1010), mismatched("a", 1, 1130, 1140)));
        assertEquals("d", call(mismatched("a", 1, 1130, 1140), mismatched("d", 1, 1110)));
    }

    SAMRecord[] mismatched(String name, int read, int... refPos) {
        SAMRecord[] p = pair(name, "AAA-CCC");
        Sam.mismatch(p[read], refPos);
        return p;
    }

    static String call(SAMRecord[]... pairs) throws Exception {
        return consensus(Arrays.asList(pairs)).getCall()[0].getReadName();
    }

    @Test
    void newSequencesPastTheCapAreDuplicatesAtOnce() throws Exception {
        List<SAMRecord[]> pairs = family("AAA-CCC", "a=I", "b=I");
        Sam.mismatch(pairs.get(1)[0], 1010);
        UMIConsensus u = new UMIConsensus(pairs.get(0));
        // A cap of 1 allows only the first distinct sequence. b's different sequence is returned
        // at once as a duplicate, yet it still counts toward support.
        u.resetCapDiffPairs(1);
        assertSame(pairs.get(1), u.updateCall(pairs.get(1)));
        assertTrue(pairs.get(1)[1].getDuplicateReadFlag());
        assertEquals(2, u.getSupportPairNum());
    }

    DupSet dupSet(int dist, List<SAMRecord[]> pairs) throws Exception {
        // The span 1001 to 1150 matches pair() reads. dist is the allowed UMI mismatch count.
        DupSet d = new DupSet("chr1", 1001, 1150, dist);
        for (SAMRecord[] p : pairs) {
            d.register(p);
        }
        d.umiCallAndFlush();
        return d;
    }

    static List<String> calls(DupSet d) {
        // Only read 1 is kept, so each call is listed once.
        return d.callSingleConsensus().stream().filter(r -> r.getFirstOfPairFlag())
                .map(r -> r.getReadName() + ":" + r.getIntegerAttribute("xm")).sorted().collect(Collectors.toList());
    }

    @Test
    void umiNetworksGrowThroughAnyMember() throws Exception {
        // AAA-CCG is one mismatch from AAA-CCC, and AAA-CGG is one from AAA-CCG but two from
        // AAA-CCC. It joins only through b, while TTT-GGG stays separate.
        List<SAMRecord[]> pairs = family("AAA-CCC", "a1=I", "a2=I", "a3=I");
        pairs.addAll(family("AAA-CCG", "b1=I", "b2=I"));
        pairs.addAll(family("AAA-CGG", "c1=I"));
        pairs.addAll(family("TTT-GGG", "d1=I"));
        DupSet d = dupSet(1, pairs);
        List<SAMRecord> merged = d.mergeUMI(1);
        assertEquals(Arrays.asList("b1", "b1", "c1", "c1"), merged.stream().map(SAMRecord::getReadName).sorted().collect(Collectors.toList()));
        assertTrue(merged.stream().allMatch(r -> r.getDuplicateReadFlag() && !r.hasAttribute("xm")));
        assertEquals(2, d.getNumMergedUMI());
        // The network call counts 3 + 2 + 1 = 6 pairs. d1 stands alone.
        assertEquals(Arrays.asList("a1:6", "d1:1"), calls(d));
    }

    @Test
    void tiedNetworkCoreIsTheLargestFamilyWithTheBestCallScoreThenTheLowerName() throws Exception {
        // c1 has the best call score but fewer pairs than the tied families.
        List<SAMRecord[]> pairs = family("AAA-CCC", "b1=0", "b2=0");
        pairs.addAll(family("AAA-CCG", "a1=0", "a2=0"));
        pairs.addAll(family("AAA-CCT", "c1=I"));
        // a and b tie on two pairs and equal '0' qualities, so a1 wins by name. The count is 2 + 2
        // + 1 = 5.
        assertEquals(Arrays.asList("a1:5"), callsAfterMerge(pairs));

        pairs = family("AAA-CCC", "b1=0", "b2=0");
        pairs.addAll(family("AAA-CCG", "d1=?", "d2=?"));
        pairs.addAll(family("AAA-CCT", "c1=I"));
        // d's '?' qualities give a better call score than b's '0', so d1 wins despite its name.
        assertEquals(Arrays.asList("d1:5"), callsAfterMerge(pairs));
    }

    List<String> callsAfterMerge(List<SAMRecord[]> pairs) throws Exception {
        DupSet d = dupSet(1, pairs);
        d.mergeUMI(1);
        return calls(d);
    }

    @Test
    void pairedUmiSwapsTheHalves() {
        DupSet d = new DupSet("chr1", 1, 2, 0);
        // The halves around '-' are swapped. An empty UMI gives null.
        assertEquals("GTT-AAC", d.getPairedUmi("AAC-GTT"));
        assertNull(d.getPairedUmi(""));
    }

    @Test
    void consensusFilterNeedsPairsOnEachStrandAndInAll() {
        ConsensusFilter f = new ConsensusFilter.Builder().minReadPairs(2).allReadPairs(5).build();
        SAMRecord r = pair("a", "AAA-CCC")[0];
        r.setAttribute("xm", 1);
        // xm 1 is below the per-strand minimum of 2.
        assertFalse(f.pass(r));
        r.setAttribute("xm", 2);
        assertTrue(f.pass(r));
        r.setAttribute("xd", 4);
        // xd 4 is below the total of 5.
        assertFalse(f.pass(r));
        r.setAttribute("xd", 5);
        assertTrue(f.pass(r));
        r.setAttribute("xm", 4);
        // The other strand has xd − xm = 5 − 4 = 1 pair, below 2. With xm 2 it had 3.
        assertFalse(f.pass(r));
    }
}
