/*
 * Runs the program end to end as a user would, through Sam.run, inside a fresh temporary
 * directory, then reads the written records and statistics back and checks them. Each test first
 * writes an input SAM with the Sam helpers, usually through basic(), then calls run() or Sam.run
 * with a command line. It then asserts on read names, duplicate and QC-fail flags, the xm, xd, xc,
 * zd, zp and zn tags, and lines of the stats text. Every run writes next to the input under the
 * name given by -o. A later run in the same test overwrites out.bam and out.stats, so each
 * assertion reads the files of the run just before it.
 */
package main.java.com.agilent.creak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.SequenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the program, run through the command line as a user runs it.
 */
class JobsIT {
    /**
     * JUnit gives each test its own empty directory. The argument lists use bare file names, and
     * the tests read outputs back from this same directory.
     */
    @TempDir
    File dir;

    /**
     * Family ACG-TTA: p2 and p3 share a sequence and outscore p1, whose single score is higher;
     * q1 is its duplex partner; lone has no partner; c1 and c2 are a chimeric family.
     */
    File basic() {
        Sam s = new Sam();
        // Read 1 of p1 gets one mismatch at reference position 1010, so its sequence differs from
        // the identical p2 and p3.
        SAMRecord[] p1 = s.pair("p1", "ACG-TTA", "chr1", 1001, "50M", 1101, "50M");
        Sam.mismatch(p1[0], 1010);
        // p3 is written before p2. The expected winner p2 therefore comes from the name tie-break
        // and not from input order.
        for (String n : new String[] {"p3", "p2"}) {
            for (SAMRecord r : s.pair(n, "ACG-TTA", "chr1", 1001, "50M", 1101, "50M")) {
                r.setBaseQualityString("?".repeat(50));
            }
        }
        // Same positions as the ACG-TTA family with the UMI halves swapped, which makes q1 the
        // other strand of that molecule.
        s.pair("q1", "TTA-ACG", "chr1", 1001, "50M", 1101, "50M");
        s.pair("lone", "GGG-CCC", "chr1", 2001, "50M", 2201, "50M");
        // The mate lies on chr2, so c1 and c2 are chimeric pairs that share one UMI and both
        // positions.
        s.pair("c1", "CAT-GAT", "chr1", 3001, "50M", "chr2", 501, "50M");
        s.pair("c2", "CAT-GAT", "chr1", 3001, "50M", "chr2", 501, "50M");
        // Seven pairs, 14 records in all, which the count and statistics assertions below rely on.
        return s.write(dir, "in.sam");
    }

    /**
     * A nonzero exit fails the test and shows the program log. The output is always read from
     * out.bam, so every caller must pass "-o out.bam".
     */
    List<SAMRecord> run(String... args) throws Exception {
        Sam.Run r = Sam.run(dir, args);
        assertEquals(0, r.code, r.log);
        return Sam.read(new File(dir, "out.bam"));
    }

    /**
     * The stats file takes the output's base name: "-o out.bam" gives out.stats, as the last test
     * also shows for s.sam and n.
     */
    String stats() throws Exception {
        return Sam.text(new File(dir, "out.stats"));
    }

    static List<SAMRecord> named(List<SAMRecord> recs, String name) {
        return recs.stream().filter(r -> r.getReadName().equals(name)).collect(Collectors.toList());
    }

    @Test
    void singleConsensusKeepsTheBestPairAndFlagsTheOthers() throws Exception {
        basic();
        List<SAMRecord> out = run("-c", "SINGLE", "-f", "-F", "-o", "out.bam", "in.sam");
        // All 14 input records come back. SINGLE mode flags duplicates and does not drop them.
        assertEquals(14, out.size());
        for (SAMRecord r : named(out, "p2")) {
            assertFalse(r.getDuplicateReadFlag());
            // xm counts the pairs in the family: p1, p2 and p3 give 3.
            assertEquals(3, r.getIntegerAttribute("xm"));
            // zd holds the duplicate names joined by commas. They are sorted because their order
            // is not part of the check.
            assertEquals(Arrays.asList("p1", "p3"), Arrays.stream(r.getStringAttribute("zd").split(",")).sorted().collect(Collectors.toList()));
        }
        assertTrue(named(out, "p1").stream().allMatch(SAMRecord::getDuplicateReadFlag));
        assertTrue(named(out, "p3").stream().allMatch(SAMRecord::getDuplicateReadFlag));
        // In SINGLE mode the other strand is not merged, so q1 is its own family of one pair.
        assertEquals(1, named(out, "q1").get(0).getIntegerAttribute("xm"));
        // The program record tested last shows a minimum of one pair (-MS 1), so no call here
        // fails the consensus filter.
        assertTrue(out.stream().noneMatch(SAMRecord::getReadFailsVendorQualityCheckFlag));
    }

    @Test
    void duplexConsensusMergesTheTwoStrands() throws Exception {
        basic();
        List<SAMRecord> out = run("-c", "DUPLEX", "-f", "-F", "-o", "out.bam", "in.sam");
        // q1 is consumed into the duplex call and is not written under its own name.
        assertTrue(named(out, "q1").isEmpty());
        List<SAMRecord> duplex = out.stream().filter(r -> r.hasAttribute("xd")).collect(Collectors.toList());
        // Only the two reads of the merged call carry xd.
        assertEquals(2, duplex.size());
        for (SAMRecord r : duplex) {
            assertEquals("p2", r.getReadName());
            // xd counts pairs on both strands: three ACG-TTA pairs plus q1 gives 4.
            assertEquals(4, r.getIntegerAttribute("xd"));
            // zp and zn name the calls of the two strands that were merged.
            assertTrue(r.getStringAttribute("zp").startsWith("p2|"));
            assertTrue(r.getStringAttribute("zn").startsWith("q1|"));
            assertFalse(r.getReadFailsVendorQualityCheckFlag());
            assertAgreesWithReference(r);
        }
        // lone has no other strand, so in DUPLEX mode its call fails and is flagged QC-fail.
        assertTrue(named(out, "lone").stream().allMatch(SAMRecord::getReadFailsVendorQualityCheckFlag));
        assertTrue(stats().contains("# read pairs called as duplex consensus: 1\n"));
    }

    /**
     * Recomputes MD and NM on a deep copy against Sam.REF for the record's reference, then
     * compares them with the tags the program wrote. This shows the merged bases and CIGAR agree
     * with the reference.
     */
    static void assertAgreesWithReference(SAMRecord r) {
        SAMRecord c = r.deepCopy();
        SequenceUtil.calculateMdAndNmTags(c, Sam.REF.get(r.getReferenceName()), true, true);
        assertEquals(c.getStringAttribute("MD"), r.getStringAttribute("MD"), r.getSAMString());
        assertEquals(c.getIntegerAttribute("NM"), r.getIntegerAttribute("NM"), r.getSAMString());
    }

    @Test
    void tieBreaksPickTheLowerEditDistanceThenTheLowerName() throws Exception {
        // In AAA-CCC, a1 has two mismatches in read 2 and b1 has none, so b1 wins by edit
        // distance. Its family of two gives "b1:2".
        Sam s = new Sam();
        Sam.mismatch(s.pair("a1", "AAA-CCC", "chr1", 1001, "50M", 1101, "50M")[1], 1110, 1120);
        s.pair("b1", "AAA-CCC", "chr1", 1001, "50M", 1101, "50M");
        // a2, b2 and c2 each carry one mismatch, so they tie on edit distance and the lowest name
        // a2 wins, with xm 3.
        Sam.mismatch(s.pair("a2", "GGG-TTT", "chr1", 2001, "50M", 2101, "50M")[1], 2110);
        Sam.mismatch(s.pair("b2", "GGG-TTT", "chr1", 2001, "50M", 2101, "50M")[1], 2120);
        Sam.mismatch(s.pair("c2", "GGG-TTT", "chr1", 2001, "50M", 2101, "50M")[0], 2010);
        // The ACG-TT* UMIs are one mismatch apart and -d 1 merges them into one network of five
        // pairs. u1 and u2 both have two pairs, but u2b's mismatch splits u2 into two sequences.
        // The expected core is therefore u1, called as u1a.
        s.pair("u1a", "ACG-TTA", "chr1", 3001, "50M", 3101, "50M");
        s.pair("u1b", "ACG-TTA", "chr1", 3001, "50M", 3101, "50M");
        s.pair("u2a", "ACG-TTC", "chr1", 3001, "50M", 3101, "50M");
        Sam.mismatch(s.pair("u2b", "ACG-TTC", "chr1", 3001, "50M", 3101, "50M")[0], 3010);
        for (SAMRecord r : s.pair("u3a", "ACG-TTG", "chr1", 3001, "50M", 3101, "50M")) {
            r.setBaseQualityString("5".repeat(50));
        }
        s.write(dir, "in.sam");
        List<SAMRecord> out = run("-c", "SINGLE", "-e", "-d", "1", "-f", "-F", "-o", "out.bam", "in.sam");
        // Both reads of a call carry xm, so distinct() keeps one entry per call.
        List<String> calls = out.stream().filter(r -> r.hasAttribute("xm"))
                .map(r -> r.getReadName() + ":" + r.getIntegerAttribute("xm")).distinct().sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("a2:3", "b1:2", "u1a:5"), calls);
    }

    @Test
    void duplexMergeAgreesWithTheReference() throws Exception {
        Sam s = new Sam();
        // Each family gets an A strand and a B strand with different CIGARs or starts on the mate
        // side. The merge must reconcile deletions, insertions, soft clips and staggered ends.
        strands(s, "c1", "HLA-A*01:01", 1001, "60M", "60M", 1101, "60M", 1103, "58M");
        strands(s, "c2", "chr1", 2001, "60M", "60M", 2101, "10M3D67M", 2121, "60M");
        strands(s, "c3", "chr1", 3001, "60M", "60M", 3101, "12M3I55M", 3117, "51M");
        // One mismatch is placed in the first read of c4's B strand.
        Sam.mismatch(strands(s, "c4", "chr1", 5001, "56M4S", "60M", 5101, "60M", 5101, "60M")[1][0], 5060);
        strands(s, "c4b", "chr1", 4001, "60M", "3S57M3S", 4101, "60M", 4101, "60M");
        for (SAMRecord[] p : strands(s, "c5", "chr1", 6001, "60M", "60M", 6101, "20M2D40M", 6101, "20M2D40M")) {
            Sam.mismatch(p[1], 6120, 6140, 6141);
        }
        Sam.mismatch(strands(s, "c6", "chr1", 7001, "60M", "60M", 7101, "20M2D40M", 7101, "20M2D40M")[1][1], 7123);
        s.write(dir, "in.sam");
        Sam.Run r = Sam.run(dir, "-c", "DUPLEX", "-f", "-F", "-o", "out.bam", "in.sam");
        assertEquals(0, r.code, r.log);
        // The log must not say any family fell back to tagging. Every pair here is expected to
        // merge.
        assertFalse(r.log.contains("tagging instead of merging"), r.log);
        List<SAMRecord> duplex = Sam.read(new File(dir, "out.bam"));
        // Expected CIGARs in output order are the chr1 families c2, c3, c4b, c4, c5 and c6 by
        // position, then c1 on the HLA contig. c4b's two 3S clips on B come out as 3S60M.
        assertEquals(Arrays.asList("60M", "10M3D67M", "60M", "12M3I55M", "3S60M", "60M", "60M", "60M", "60M", "20M2D40M", "60M", "20M2D40M", "60M", "60M"),
                duplex.stream().map(SAMRecord::getCigarString).collect(Collectors.toList()));
        duplex.forEach(JobsIT::assertAgreesWithReference);
        // c2 has no mismatch: the bases after the deletion in the lead-in are the reference's.
        assertEquals(3, duplex.get(1).getIntegerAttribute("NM"));
        // For c1's second read, A covers 1101 to 1160 and B covers 1103 to 1160. The merged read
        // must equal the 60 reference bases starting at zero-based offset 1100.
        assertEquals(new String(Sam.REF.get("HLA-A*01:01"), 1100, 60), duplex.get(duplex.size() - 1).getReadString());
    }

    /** Families ACG-TTA (A) and TTA-ACG (B) at the same left start, both ending at the same place. */
    static SAMRecord[][] strands(Sam s, String tag, String ref, int left, String lA, String lB, int rA, String cA, int rB, String cB) {
        // Index 0 is the A pair and index 1 the B pair. Their UMIs are each other's halves
        // swapped, so the two form a duplex.
        return new SAMRecord[][] {s.pair(tag + "A", "ACG-TTA", ref, left, lA, rA, cA), s.pair(tag + "B", "TTA-ACG", ref, left, lB, rB, cB)};
    }

    @Test
    void hybridConsensusKeepsLoneCallsAndWritesTheDuplexUnderBothNames() throws Exception {
        basic();
        List<SAMRecord> out = run("-c", "HYBRID", "-f", "-F", "-o", "out.bam", "in.sam");
        // HYBRID keeps calls without a partner strand, such as lone, instead of failing them.
        assertTrue(out.stream().noneMatch(SAMRecord::getReadFailsVendorQualityCheckFlag));
        // The duplex is written again under the other strand's name, so q1 appears as read 1 and
        // read 2, each with xd 4.
        assertEquals(2, named(out, "q1").size());
        for (SAMRecord r : named(out, "q1")) {
            assertEquals(4, r.getIntegerAttribute("xd"));
        }
        assertTrue(stats().contains("DUPLEX CONSENSUS HISTOGRAM 2 (uncovered)"));
    }

    @Test
    void memoryEfficientAndMultiThreadedRunsGiveTheSameRecords() throws Exception {
        basic();
        // The -e run limits memory with -m 5 in a single thread. The other run takes the default
        // multi-threaded path, which the expected log lines below tell apart. -k keeps the
        // annotated intermediate as e_annotated.bam and out_annotated.bam.
        Sam.Run single = Sam.run(dir, "-c", "HYBRID", "-e", "-m", "5", "-k", "-f", "-F", "-o", "e.bam", "in.sam");
        Sam.Run multi = Sam.run(dir, "-c", "HYBRID", "-k", "-f", "-F", "-o", "out.bam", "in.sam");
        assertEquals(0, single.code, single.log);
        assertEquals(0, multi.code, multi.log);
        assertTrue(single.log.contains("pre-processing records for"));
        assertTrue(single.log.contains("processing records for"));
        assertTrue(multi.log.contains("pre-processing record chunks for"));
        assertTrue(multi.log.contains("processing records in multi-thread for"));
        // Files are compared as sorted SAM text, so record order is not part of the check.
        for (String[] f : new String[][] {{"e_annotated.bam", "out_annotated.bam"}, {"e.bam", "out.bam"}}) {
            assertEquals(sorted(Sam.read(new File(dir, f[0]))), sorted(Sam.read(new File(dir, f[1]))));
        }
        assertEquals(Sam.text(new File(dir, "e.stats")), stats());
    }

    static List<String> sorted(List<SAMRecord> recs) {
        // An empty list would let two failed outputs compare equal, so emptiness is rejected
        // first.
        assertFalse(recs.isEmpty());
        return recs.stream().map(SAMRecord::getSAMString).sorted().collect(Collectors.toList());
    }

    @Test
    void removeModeLeavesOutDuplicatesAndFailedCalls() throws Exception {
        basic();
        List<SAMRecord> out = run("-c", "DUPLEX", "-r", "-f", "-F", "-o", "out.bam", "in.sam");
        // In remove mode, flagged duplicates, the merged q1 and QC-failed calls are left out. Only
        // the two reads of the p2 duplex remain.
        assertEquals(Arrays.asList("p2", "p2"), out.stream().map(SAMRecord::getReadName).collect(Collectors.toList()));
    }

    @Test
    void umisWithinTheMismatchesFoldIntoTheLargestFamily() throws Exception {
        Sam s = new Sam();
        s.pair("m1", "AAA-CCC", "chr1", 1001, "50M", 1101, "50M");
        s.pair("m2", "AAA-CCC", "chr1", 1001, "50M", 1101, "50M");
        // m3 is one mismatch from AAA-CCC and folds in with -d 1. m4 differs in two places and
        // stays a family of its own.
        s.pair("m3", "AAA-CCG", "chr1", 1001, "50M", 1101, "50M");
        s.pair("m4", "AAT-CCT", "chr1", 1001, "50M", 1101, "50M");
        s.write(dir, "in.sam");
        List<SAMRecord> out = run("-c", "SINGLE", "-d", "1", "-f", "-F", "-o", "out.bam", "in.sam");
        for (SAMRecord r : named(out, "m1")) {
            // 3 counts m1, m2 and the merged m3.
            assertEquals(3, r.getIntegerAttribute("xm"));
            assertEquals("m2,m3", r.getStringAttribute("zd"));
        }
        // The merged family's call stays in the output as a duplicate without a consensus count.
        assertTrue(named(out, "m3").stream().allMatch(r -> r.getDuplicateReadFlag() && !r.hasAttribute("xm")));
        assertEquals(1, named(out, "m4").get(0).getIntegerAttribute("xm"));
        assertTrue(stats().contains("# MBC that were merged: 1\n"));
    }

    @Test
    void inputFilteringDropsReadsBelowTheThresholds() throws Exception {
        Sam s = new Sam();
        // Seven pairs, 14 records. Each pair after "ok" breaks one rule: low UMI quality, low base
        // quality, low MAPQ, MAPQ 255, an unmapped mate, or a secondary or supplementary flag.
        s.pair("ok", "AAA-CCC", "chr1", 1001, "50M", 1101, "50M");
        for (SAMRecord r : s.pair("umiq", "AAA-CCC", "chr1", 1201, "50M", 1301, "50M")) {
            // '+' is Phred 10, below the -mm 20 minimum. The space between halves is not counted.
            r.setAttribute("QX", "+++ +++");
        }
        for (SAMRecord r : s.pair("baseq", "AAA-CCC", "chr1", 1401, "50M", 1501, "50M")) {
            r.setBaseQualityString("+".repeat(50));
        }
        for (SAMRecord r : s.pair("mapq", "AAA-CCC", "chr1", 1601, "50M", 1701, "50M")) {
            r.setMappingQuality(10);
        }
        for (SAMRecord r : s.pair("mq255", "AAA-CCC", "chr1", 1801, "50M", 1901, "50M")) {
            // A MAPQ of 255 fails any minimum mapping quality.
            r.setMappingQuality(255);
        }
        singleton(s, "single", 2001);
        SAMRecord[] sec = s.pair("sec", "AAA-CCC", "chr1", 2201, "50M", 2301, "50M");
        sec[0].setSecondaryAlignment(true);
        sec[1].setSupplementaryAlignmentFlag(true);
        s.write(dir, "in.sam");

        List<SAMRecord> out = run("-c", "SINGLE", "-f", "-mm", "20", "-mr", "20", "-mq", "20", "-F", "-o", "out.bam", "in.sam");
        // With all three thresholds at 20, only the two reads of "ok" remain.
        assertEquals(Arrays.asList("ok", "ok"), out.stream().map(SAMRecord::getReadName).collect(Collectors.toList()));
        assertTrue(stats().startsWith("INPUT READ FILTERING STATS:\n# processed sam records: 14\n"
                + "# sam records passed input read filtering: 2\n"));

        out = run("-c", "SINGLE", "-f", "-F", "-o", "out.bam", "in.sam");
        // Without thresholds, the five fully mapped primary pairs pass: 10 records. The singleton
        // and the secondary and supplementary pair are still dropped.
        assertEquals(10, out.size());
        assertTrue(run("-c", "SINGLE", "-f", "-mq", "61", "-F", "-o", "out.bam", "in.sam").isEmpty());
        // -g keeps the mapped read whose mate is unmapped, giving 10 plus 1. Its unmapped mate is
        // still dropped.
        out = run("-c", "SINGLE", "-f", "-g", "-F", "-o", "out.bam", "in.sam");
        assertEquals(11, out.size());
        assertEquals(1, named(out, "single").size());

        // The first record written is read 1 of "ok". Removing its RX makes the run fail with exit
        // code 1 and name the read.
        s.recs.get(0).setAttribute("RX", null);
        s.write(dir, "in.sam");
        Sam.Run r = Sam.run(dir, "-c", "SINGLE", "-f", "-F", "-o", "out.bam", "in.sam");
        assertEquals(1, r.code);
        assertTrue(r.log.contains("Molecular barcode information is missing for ok"));
    }

    /** A mapped read whose mate is unmapped. */
    static void singleton(Sam s, String name, int pos) {
        // Both reads start at pos. Read 2 is marked unmapped and read 1 is marked mate-unmapped.
        SAMRecord[] p = s.pair(name, "AAA-CCC", "chr1", pos, "50M", pos, "50M");
        p[1].setReadUnmappedFlag(true);
        p[0].setMateUnmappedFlag(true);
    }

    @Test
    void intervalsTagCoverageAndFilterReadsOutside() throws Exception {
        Sam s = new Sam();
        s.pair("in", "AAA-CCC", "chr1", 1001, "50M", 1101, "50M");
        s.pair("out", "AAA-CCC", "chr1", 5001, "50M", 5101, "50M");
        s.pair("chim", "AAA-CCC", "chr1", 7001, "50M", "chr2", 501, "50M");
        s.write(dir, "in.sam");
        // BED starts are zero-based, so 1000 to 1120 covers positions 1001 to 1120. That reaches
        // "in" on both reads, but not "out" at 5001 or "chim" at 7001.
        Files.writeString(new File(dir, "b.bed").toPath(), "track name=t\nchr1\t1000\t1120\n");

        List<SAMRecord> out = run("-c", "SINGLE", "-b", "b.bed", "-f", "-F", "-o", "out.bam", "in.sam");
        assertEquals(1, named(out, "in").get(0).getIntegerAttribute("xc"));
        assertEquals(0, named(out, "out").get(0).getIntegerAttribute("xc"));
        // One family is covered ("in") and two are not ("out" and "chim"), each of multiplicity
        // one.
        assertTrue(stats().contains("SINGLE CONSENSUS HISTOGRAM (covered)\nx_axis_MBC_multiplicity: 1,\ny_axis_num_of_MBC: 1,\n"));
        assertTrue(stats().contains("SINGLE CONSENSUS HISTOGRAM (uncovered)\nx_axis_MBC_multiplicity: 1,\ny_axis_num_of_MBC: 2,\n"));

        // -fi drops reads outside the intervals. The chimeric pair, whose mate is on chr2, is kept
        // whole.
        out = run("-c", "SINGLE", "-b", "b.bed", "-f", "-fi", "-F", "-o", "out.bam", "in.sam");
        assertTrue(named(out, "out").isEmpty());
        assertEquals(2, named(out, "in").size());
        assertEquals(2, named(out, "chim").size());
    }

    @Test
    void consensusFilteringFlagsCallsWithTooFewPairs() throws Exception {
        basic();
        // With -MS 2, the single-pair families lone and q1 fail, which is the 2 in the stats. p2's
        // family has three pairs and c1's has two.
        List<SAMRecord> out = run("-c", "SINGLE", "-f", "-F", "-MS", "2", "-o", "out.bam", "in.sam");
        assertTrue(named(out, "lone").stream().allMatch(SAMRecord::getReadFailsVendorQualityCheckFlag));
        assertFalse(named(out, "p2").get(0).getReadFailsVendorQualityCheckFlag());
        assertTrue(stats().contains("# read pairs that failed consensus filter: 2\n"));

        // In HYBRID mode, -MD 5 fails the p2 duplex with xd 4, while -MS 0 lets lone pass. One
        // call fails.
        out = run("-c", "HYBRID", "-f", "-F", "-MS", "0", "-MD", "5", "-o", "out.bam", "in.sam");
        assertTrue(named(out, "p2").stream().allMatch(SAMRecord::getReadFailsVendorQualityCheckFlag));
        assertFalse(named(out, "lone").get(0).getReadFailsVendorQualityCheckFlag());
        assertTrue(stats().contains("# read pairs that failed consensus filter: 1\n"));
    }

    @Test
    void chimericPairsAreGroupedByBothPositions() throws Exception {
        basic();
        List<SAMRecord> out = run("-c", "SINGLE", "-f", "-F", "-o", "out.bam", "in.sam");
        for (SAMRecord r : named(out, "c1")) {
            // c1 and c2 share both ends and the UMI, so they form one family of 2.
            assertEquals(2, r.getIntegerAttribute("xm"));
        }
        // c2's reads come back on their own references, chr1 and chr2, after grouping by both
        // positions.
        assertEquals(Arrays.asList("chr1", "chr2"), named(out, "c2").stream().map(SAMRecord::getReferenceName).collect(Collectors.toList()));
        assertTrue(named(out, "c2").stream().allMatch(SAMRecord::getDuplicateReadFlag));
        assertTrue(stats().contains("# read pairs that are chimeric (on diff ref names): 2\n"));
        assertTrue(stats().contains("# read pairs called as chimeric (on diff ref names) consensus: 1\n"));
    }

    @Test
    void annotatedFileIsKeptAndCanBeCalledAgain() throws Exception {
        basic();
        // -k keeps out_annotated.bam. It is renamed so the second run, with -a, reads it as input
        // without preprocessing it again.
        List<SAMRecord> first = run("-c", "SINGLE", "-k", "-f", "-F", "-o", "out.bam", "in.sam");
        File annotated = new File(dir, "out_annotated.bam");
        assertTrue(annotated.isFile());
        Files.move(annotated.toPath(), new File(dir, "a.bam").toPath());
        List<SAMRecord> again = run("-c", "SINGLE", "-a", "-f", "-F", "-o", "out.bam", "a.bam");
        assertEquals(sorted(first), sorted(again));
        // The annotated input is still there after the second run.
        assertTrue(new File(dir, "a.bam").isFile());
        // With -a, preprocessing is skipped and the processed-record count is printed as null.
        assertTrue(stats().startsWith("INPUT READ FILTERING STATS:\n# processed sam records: null\n"));
    }

    @Test
    void mateBeyondThePairingCacheIsWrittenUnpaired() throws Exception {
        // The read 2 of "far" sorts with its mate, behind the 1000 singletons waiting in the cache.
        Sam s = new Sam();
        s.pair("far", "AAA-CCC", "chr1", 1001, "50M", 1101, "50M");
        for (int i = 0; i < 1000; i++) {
            singleton(s, String.format("s%04d", i), 1001);
        }
        s.write(dir, "in.sam");
        // -g keeps the singletons. -s 1000 is the smallest cache size accepted, since 999 is
        // rejected in the mistakes test.
        List<SAMRecord> out = run("-c", "SINGLE", "-g", "-s", "1000", "-f", "-F", "-o", "out.bam", "in.sam");
        // 1002 is far's two reads plus the mapped read of each of the 1000 singletons.
        assertEquals(1002, out.size());
        List<SAMRecord> far = named(out, "far");
        assertEquals(Arrays.asList(1001, 1101), far.stream().map(SAMRecord::getAlignmentStart).collect(Collectors.toList()));
        // far's mate left the cache before pairing, so its reads are written back at their own
        // starts. They carry no duplicate flag, no xm and no @0 mate-position tag.
        assertTrue(far.stream().noneMatch(r -> r.getDuplicateReadFlag() || r.hasAttribute("xm") || r.hasAttribute("@0")));
    }

    @Test
    void helpAndVersion() throws Exception {
        Sam.Run h = Sam.run(dir, "-h");
        assertEquals(0, h.code);
        assertTrue(h.log.contains("--consensus-mode"));
        Sam.Run v = Sam.run(dir, "-v");
        assertEquals(0, v.code);
        assertTrue(v.log.contains("1.0"));
    }

    @Test
    void mistakesEndWithAMessageAndNoOutput() throws Exception {
        basic();
        // In order: an unknown mode, no -o, no -f, -d 3, -s 999, -mm 41, -mr 41, -mq 256, and -fi
        // without a BED file. Each must end with a nonzero exit and a message.
        String[][] wrong = {
            {"-c", "TRIPLE", "-f", "-F", "-o", "out.bam", "in.sam"},
            {"-c", "SINGLE", "-f", "-F", "in.sam"},
            {"-c", "SINGLE", "-F", "-o", "out.bam", "in.sam"},
            {"-c", "SINGLE", "-d", "3", "-f", "-F", "-o", "out.bam", "in.sam"},
            {"-c", "SINGLE", "-s", "999", "-f", "-F", "-o", "out.bam", "in.sam"},
            {"-c", "SINGLE", "-f", "-mm", "41", "-F", "-o", "out.bam", "in.sam"},
            {"-c", "SINGLE", "-f", "-mr", "41", "-F", "-o", "out.bam", "in.sam"},
            {"-c", "SINGLE", "-f", "-mq", "256", "-F", "-o", "out.bam", "in.sam"},
            {"-c", "SINGLE", "-f", "-fi", "-F", "-o", "out.bam", "in.sam"},
        };
        for (String[] args : wrong) {
            Sam.Run r = Sam.run(dir, args);
            assertNotEquals(0, r.code, String.join(" ", args));
            assertFalse(r.log.isBlank());
        }
        Files.writeString(new File(dir, "bad.sam").toPath(), "not a sam file\n");
        // A missing file and an unparsable file must both fail during preprocessing, on both the
        // -e path and the -r path.
        for (String in : new String[] {"missing.sam", "bad.sam"}) {
            for (String mode : new String[] {"-e", "-r"}) {
                Sam.Run r = Sam.run(dir, "-c", "SINGLE", mode, "-f", "-F", "-o", "out.bam", in);
                assertEquals(1, r.code);
                assertTrue(r.log.contains("preprocessing failed!"));
            }
        }
        // None of the failed runs may leave an output behind.
        assertEquals(Arrays.asList("bad.sam", "in.sam"), Arrays.stream(dir.list()).sorted().collect(Collectors.toList()));
    }

    @Test
    void statsAndHeadersTellTheCountsVersionAndOptions() throws Exception {
        basic();
        List<SAMRecord> out = run("-c", "SINGLE", "-f", "-F", "-MS", "0", "-o", "out.bam", "in.sam");
        // An index is written next to the BAM under the output's base name.
        assertTrue(new File(dir, "out.bai").isFile());
        String st = stats();
        assertTrue(st.contains("# processed sam records: 14\n# sam records passed input read filtering: 14\n"));
        // Seven pairs, from 14 records that all pass filtering.
        assertTrue(st.contains("# correctly-paired read pairs for MBC Consensus calling: 7\n"));
        // Four calls (p, q1, lone and c) and three duplicates (p1, p3 and c2).
        assertTrue(st.contains("# read pairs called as single consensus: 4\n"));
        assertTrue(st.contains("# read pairs marked as dups during consensus calling: 3\n"));
        // Multiplicity 1 has two families (q1 and lone), 2 has one (c), and 3 has one (p).
        assertTrue(st.contains("SINGLE CONSENSUS HISTOGRAM (uncovered)\nx_axis_MBC_multiplicity: 1,2,3,\ny_axis_num_of_MBC: 2,1,1,\n"));
        assertFalse(st.contains("DUPLEX"));
        List<String> pg = out.get(0).getHeader().getProgramRecords().stream()
                .map(p -> p.getId() + " " + p.getProgramVersion() + " " + p.getCommandLine()).collect(Collectors.toList());
        // One program record each for PreProcess and Dedup.
        assertEquals(2, pg.size());
        for (String p : pg) {
            assertTrue(p.matches("(PreProcess|Dedup) 1\\.0 .*-c SINGLE .*"), p);
            assertTrue(p.contains("-MS 1 "), p);
            assertTrue(p.endsWith(new File(dir, "in.sam").getCanonicalPath()), p);
        }
        // The @0 tag added for paired sorting must not reach the output.
        assertTrue(out.stream().noneMatch(r -> r.hasAttribute("@0")));

        // "-o s.sam" must write SAM and s.stats, and "-o n" without an extension must write n.bam
        // and n.stats.
        for (String o : new String[] {"s.sam", "n"}) {
            assertEquals(0, Sam.run(dir, "-c", "SINGLE", "-f", "-F", "-o", o, "in.sam").code);
        }
        assertEquals(sorted(out), sorted(Sam.read(new File(dir, "s.sam"))));
        assertEquals(st, Sam.text(new File(dir, "s.stats")));
        assertTrue(new File(dir, "n.bam").isFile() && new File(dir, "n.stats").isFile());
    }
}
