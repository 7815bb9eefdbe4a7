/*
 * Builds read pairs whose bases are copied from a fixed made-up reference, so the MD and NM tags
 * htsjdk computes for them are right. Each pair call adds its records to `recs` under the shared
 * header, and `write` then emits all of them, so pairs must be built before `write`. `run` starts
 * `ConsensusCaller` in a child JVM with this JVM's classpath and collects its exit code and merged
 * output, while `read` and `text` load result files back.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.TextCigarCodec;
import htsjdk.samtools.util.SequenceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: read pairs cut from one made-up reference, with MD and NM right, written as SAM;
 * the program run in a child JVM as a user runs it; its output read back.
 */
class Sam {
    /**
     * Three references of 10000 bases each, drawn from a `Random` seeded with 7, so every run
     * builds the same sequences. Insertion order is kept, so the header lists chr1, chr2,
     * HLA-A*01:01 in that order.
     */
    static final LinkedHashMap<String, byte[]> REF = new LinkedHashMap<>();
    static {
        Random rnd = new Random(7);
        for (String name : new String[] {"chr1", "chr2", "HLA-A*01:01"}) {
            byte[] b = new byte[10000];
            for (int i = 0; i < b.length; i++) { b[i] = (byte) "ACGT".charAt(rnd.nextInt(4)); }
            REF.put(name, b);
        }
    }

    final SAMFileHeader header = new SAMFileHeader();
    final List<SAMRecord> recs = new ArrayList<>();

    Sam() {
        // The length 10000 must match the arrays in `REF`; alignments beyond it would index past
        // the array in `read`.
        for (String name : REF.keySet()) { header.addSequence(new SAMSequenceRecord(name, 10000)); }
    }

    /** A pair on one reference: read 1 forward at p1, read 2 reverse at p2. */
    SAMRecord[] pair(String name, String umi, String ref, int p1, String c1, int p2, String c2) {
        return pair(name, umi, ref, p1, c1, ref, p2, c2);
    }

    SAMRecord[] pair(String name, String umi, String ref, int p1, String c1, String ref2, int p2, String c2) {
        SAMRecord a = read(name, umi, ref, p1, c1);
        SAMRecord b = read(name, umi, ref2, p2, c2);
        a.setFirstOfPairFlag(true);
        b.setSecondOfPairFlag(true);
        b.setReadNegativeStrandFlag(true);
        // Only read 2 is reverse, so only read 1 gets a mate-negative flag; read 2's mate stays
        // forward by default.
        a.setMateNegativeStrandFlag(true);
        mate(a, b);
        mate(b, a);
        if (ref.equals(ref2)) {
            a.setProperPairFlag(true);
            b.setProperPairFlag(true);
            // Insert size runs from read 1's start to read 2's end. For example, p1=100 and read 2
            // = 50M at 300 (ending at 349) gives 250, and read 2 gets -250.
            a.setInferredInsertSize(b.getAlignmentEnd() - p1 + 1);
            b.setInferredInsertSize(-a.getInferredInsertSize());
        }
        return new SAMRecord[] {a, b};
    }

    private SAMRecord read(String name, String umi, String ref, int pos, String cigar) {
        SAMRecord r = new SAMRecord(header);
        r.setReadName(name);
        r.setReadPairedFlag(true);
        r.setReferenceName(ref);
        r.setAlignmentStart(pos);
        r.setMappingQuality(60);
        r.setCigarString(cigar);
        StringBuilder seq = new StringBuilder();
        // `pos` is 1-based while `p` indexes the 0-based reference array.
        int p = pos - 1;
        for (CigarElement e : TextCigarCodec.decode(cigar).getCigarElements()) {
            for (int i = 0; i < e.getLength(); i++) {
                if (e.getOperator().consumesReadBases()) {
                    // Bases that align copy the reference, so they never mismatch, and inserted or
                    // soft-clipped bases become T. Deletions advance `p` without adding bases. For
                    // example, 5M2I3M at pos 1 yields ref[0..4], TT, ref[5..7].
                    seq.append(e.getOperator().consumesReferenceBases() ? (char) REF.get(ref)[p] : 'T');
                }
                if (e.getOperator().consumesReferenceBases()) { p++; }
            }
        }
        r.setReadString(seq.toString());
        r.setBaseQualityString("I".repeat(seq.length()));
        r.setAttribute("RX", umi);
        r.setAttribute("QX", "I".repeat(umi.length()));
        // Tags are computed only after the bases are set, since MD and NM compare them with the
        // reference.
        fix(r);
        recs.add(r);
        return r;
    }

    private static void mate(SAMRecord r, SAMRecord m) {
        r.setMateReferenceName(m.getReferenceName());
        r.setMateAlignmentStart(m.getAlignmentStart());
    }

    /** Puts another base than the reference's at each reference position, then mends MD and NM. */
    static void mismatch(SAMRecord r, int... refPos) {
        byte[] bases = r.getReadBases().clone();
        for (int pos : refPos) {
            // The library's read position is 1-based, hence the -1 to index the base array.
            int i = r.getReadPositionAtReferencePosition(pos) - 1;
            // A turns into C and any other base into A, so the new base always differs from the
            // old one, which matched the reference.
            bases[i] = (byte) (bases[i] == 'A' ? 'C' : 'A');
        }
        r.setReadBases(bases);
        fix(r);
    }

    static void fix(SAMRecord r) {
        SequenceUtil.calculateMdAndNmTags(r, REF.get(r.getReferenceName()), true, true);
    }

    /** Writes the pairs, coordinate-sorted, as dir/name. */
    File write(File dir, String name) {
        File f = new File(dir, name);
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        // With presorted set to false and a coordinate sort order, the writer sorts the records
        // itself, so `recs` may be in any order.
        try (SAMFileWriter w = new SAMFileWriterFactory().makeSAMWriter(header, false, f)) {
            recs.forEach(w::addAlignment);
        }
        return f;
    }

    /** Exit code and everything printed by one run of the program. */
    static class Run {
        int code;
        String log;
    }

    static Run run(File dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ConsensusCaller.class.getName()));
        cmd.addAll(List.of(args));
        File log = File.createTempFile("run", ".log");
        log.deleteOnExit();
        // The working directory is `dir`, so relative paths in `args` resolve there; stderr is
        // merged into the same log file as stdout.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        Run r = new Run();
        // After 120 seconds the child is killed and the code -1 marks the timeout.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            r.code = -1;
        } else {
            r.code = p.exitValue();
        }
        // The log is read even after a timeout, so partial output is still available.
        r.log = text(log);
        return r;
    }

    static List<SAMRecord> read(File bam) throws IOException {
        List<SAMRecord> res = new ArrayList<>();
        // The factory picks the format from the file, so SAM and BAM outputs both load.
        try (SamReader in = SamReaderFactory.makeDefault().open(bam)) {
            in.forEach(res::add);
        }
        return res;
    }

    static String text(File f) throws IOException {
        return Files.readString(f.toPath());
    }
}
