/*
 * Runs a two-stage consensus pipeline from the command line: picocli fills the annotated fields,
 * validInputArgs checks them and builds a parameter string, a PreProcess stage filters the input
 * into an intermediate "_annotated.bam", and a Dedup stage calls consensus reads from that file
 * into the output BAM. Counts from both stages are then written to a ".stats" text file beside the
 * output. The -e flag picks the single-threaded or multi-threaded variant of both stages together.
 * Any stage that fails logs a severe message, removes its partial files and ends the JVM with
 * status 1. The hidden -a flag skips preprocessing and treats the input file as the intermediate.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import picocli.CommandLine;

/**
 * The ${...} placeholders in the version text are filled from JVM system properties by picocli
 * when -v is given.
 */
@CommandLine.Command(
        name = "CReaK",
        header = "For Research Use Only. Not for use in diagnostic procedures.",
        description = "CReaK: Consensus Read Kit that marks PCR duplicates and generates consensus reads with the MBC information",
        footer = "Copyright(c) Sample Genomics Corp. 2020-2022",
        version = {
            "CReaK: 1.0",
            "Picocli: 4.5.0",
            "JVM: ${java.version} (${java.vendor} ${java.vm.name} ${java.vm.version})",
            "OS: ${os.name} ${os.version} ${os.arch}"
        },
        sortOptions = false,
        showDefaultValues = true
)
public class ConsensusCaller implements Callable<Integer> {
    // With -a this file goes straight into Dedup as the already-annotated intermediate.
    @CommandLine.Parameters(index="0", paramLabel = "FILE",
            description = "input sam/bam file")
    File inFile;

    @CommandLine.Option(names = {"-v", "--version"}, versionHelp = true,
            description = "display version info")
    boolean versionInfoRequested;

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true,
            description = "display help message")
    boolean usageHelpRequested;

    // Dedup receives the lowercased constant name, such as "hybrid". SINGLE also sets the stats to
    // single-only and drops the duplex histograms from the stats file.
    static enum ConsensusMode {SINGLE, HYBRID, DUPLEX};
    @CommandLine.Option(names = {"-c", "--consensus-mode"},
            description = "set mode to call consensus reads: ${COMPLETION-CANDIDATES}",
            required = true)
    ConsensusMode cMode = null;

    // True selects doWorkInSingle for both stages, and only that path hands outMaxRecInMem to
    // Dedup.
    @CommandLine.Option(names = {"-e", "--memory-efficient-mode"},
            description = "enable memory efficient-mode: use less memory at the cost of computational time",
            required = false)
    boolean singleThread;

    @CommandLine.Option(names = {"-r", "--remove-dup-mode"},
            description = "remove all duplicates and filtered reference reads in the output bam",
            required = false)
    boolean rMode;

    // validInputArgs rejects values outside 0-2 and exits.
    @CommandLine.Option(names = {"-d", "--MBC-mismatch"},
            description = "number of mismatches allowed for MBC, range 0-2",
            required = false, defaultValue = "0")
    int mbcMismatch;

    // validInputArgs rejects values outside 1000-1000000 and exits.
    @CommandLine.Option(names = {"-s", "--cache-size"},
            description = "pairing cache size, range 1000-1000000",
            required = false, defaultValue = "100000")
    int cacheSize;

    // validateOutBam may replace this with the same path plus ".bam", and that replacement is the
    // file that gets written.
    @CommandLine.Option(names = {"-o", "--output-bam-file"},
            description = "output bam file path",
            required = true)
    File outBam;

    // May stay null. An Interval is still built from it for the read filter.
    @CommandLine.Option(names = {"-b", "--bed-file"},
            description = "BED file that defined the covered regions. "
                    + "Required if option -fi is applied. If not provided, all reads considered uncovered in output statistics.",
            required = false)
    File bedFile;

    // Multiplicity "1" with the required -f inside makes -f mandatory, and the other input-filter
    // options are accepted only together with it.
    @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
    InputReadFilters fGroup;
    static class InputReadFilters {
        @CommandLine.Option(names = {"-f", "--input-read-filtering"},
                description = "enable input read filtering",
                required = true)
        boolean preFilter;

        @CommandLine.Option(names = {"-fi", "--interval-filter"},
            description = "filter reads that are not covered by intervals in the bed file"
                    + "(do not use this filter if input BAM contains many chimeric alignments to avoid loss of paired reads before consensus calling)",
            required = false)
        boolean removeByInterval;

        @CommandLine.Option(names = {"-mm", "--min-avg-MBC-qual"},
                description = "filter reads with lower average MBC quality, range 0-40",
                required = false, defaultValue = "0")
        int minAvgUMIQual;

        @CommandLine.Option(names = {"-mr", "--min-avg-read-qual"},
                description = "filter reads with lower average base quality, range 0-40",
                required = false, defaultValue = "0")
        int minAvgReadQual;

        @CommandLine.Option(names = {"-mq", "--min-MAPQ"},
                description = "filter reads with lower MAPQ, range 0-255",
                required = false, defaultValue = "0")
        int minMAPQ;
    }

    // Same arrangement as the input-filter group: -F must be given, and -MS and -MD come with it.
    @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
    ConsensusReadFilters cfGroup;
    static class ConsensusReadFilters {
        @CommandLine.Option(names = {"-F", "--consensus-read-filtering"},
                description = "enable consensus read filtering",
                required = true)
        boolean conFilter;

        /**
         * Values below 1 are raised to 1 in validInputArgs instead of being rejected.
         */
        @CommandLine.Option(names = {"-MS", "--min-multiplicity-in-single"},
                description = "minimum number of read pairs associates with a single consensus read pair, range >= 1",
                required = false, defaultValue = "1")
        int minMulti4Sinlge;

        /**
         * Values below 2 are raised to 2 in validInputArgs instead of being rejected.
         */
        @CommandLine.Option(names = {"-MD", "--min-multiplicity-in-duplex"},
                description = "minimum number of read pairs associated with a duplex consensus read pair "
                        + "(total number of read pairs associated with the two single consensus read pairs that form the duplex consensus read pair), "
                        + "range >= 2",
                required = false, defaultValue = "2")
        int minMulti4Duplex;
    }

    @CommandLine.Option(names = {"-g", "--keep-singleton"},
            description = "keep singleton reads(unmapped mate) in the output bam",
            required = false)
    boolean gMode;

    @CommandLine.Option(names = {"-k", "--keep-annotated-file"},
            description = "keep intermediate file for debugging",
            required = false, hidden = true)
    boolean keepAnnotated;

    @CommandLine.Option(names = {"-a", "--run-annotated-file"},
            description = "run intermediate file for debugging",
            required = false, hidden = true)
    boolean runAnnotated;

    // The default comes from the field initializer rather than picocli's defaultValue. It is read
    // only on the single-threaded Dedup path.
    @CommandLine.Option(names = {"-m", "--out-max-rec"},
            description = "max output record number cached in memory ",
            required = false, hidden = true)
    int outMaxRecInMem = 100000;

    private static final Logger logger = Logger.getLogger(ConsensusCaller.class.getName());
    // Read from the jar manifest's Implementation-Version entry, so it is null when the classes
    // are not run from a jar that carries one.
    private static final String VERSION = ConsensusCaller.class.getPackage().getImplementationVersion();

    @Override
    public Integer call() throws Exception {
        logger.log(Level.INFO, "validating input parameter and options...");
        // May end the JVM on the first invalid option, so nothing below runs with bad settings.
        HashMap<String, String> inArgs = validInputArgs();
        // This string and VERSION are passed to both stages' doWork calls.
        String str4PGCL = printInputParams(inArgs);
        logger.log(Level.INFO, "parameters and options that are applied: " + str4PGCL);

        File pproc_outBam = null;
        // Status convention used below: 1 means failure, anything else is treated as success.
        int pjob = 1;
        PreProcess pproc = null;
        if (!runAnnotated) {
            logger.log(Level.INFO, "pre-processing job is kicked off");
            Interval intvs = new Interval(bedFile);
            // Singleton reads are dropped unless -g asks to keep them, hence the negation.
            ReadFilter filter = new ReadFilter.Builder(intvs)
                    .removeByInterval(fGroup.removeByInterval)
                    .minAvgUMIQual(fGroup.minAvgUMIQual)
                    .minAvgReadQual(fGroup.minAvgReadQual)
                    .minMAPQ(fGroup.minMAPQ)
                    .removeMateUnmapped(!gMode)
                    .build();
            // Canonical so the intermediate sits next to the real output location.
            String outFn = outBam.getCanonicalPath();
            // "/data/out.bam" gives "/data/out_annotated.bam".
            pproc_outBam = new File(cutSuffix(outFn) + "_annotated.bam");
            pproc = new PreProcess.Builder(inFile, pproc_outBam, filter).build();
            pjob = singleThread ? pproc.doWorkInSingle(VERSION, str4PGCL) : pproc.doWorkInMulti(VERSION, str4PGCL);
        } else {
            // pproc stays null on this path. That is why the stats step below substitutes an empty
            // map for the preprocessing counts.
            pproc_outBam = this.inFile;
            pjob = 0;
        }
        // Only the exact value 1 counts as failure.
        if (pjob == 1) {
            logger.log(Level.SEVERE, "preprocessing failed!");
            // With -a the intermediate is the user's input file, so it is never deleted.
            if (!keepAnnotated && !runAnnotated) {
                deleteFile(pproc_outBam);
            }
            System.exit(1); // preprocessing failed
        } else {
            logger.log(Level.INFO, "pre-processing job is done and processing job is kicked off");
            // -MS becomes minReadPairs and -MD becomes allReadPairs. validInputArgs has already
            // clamped both to at least 1 and 2.
            ConsensusFilter cfilter = new ConsensusFilter.Builder()
                    .minReadPairs(cfGroup.minMulti4Sinlge)
                    .allReadPairs(cfGroup.minMulti4Duplex)
                    .build();
            // True only for SINGLE. HYBRID and DUPLEX both give false.
            boolean singleOnly = this.cMode.toString().toLowerCase().equals("single");
            Dedup dproc = null;
            int dpjob = 1;
            // The two builder chains differ only in the outMaxRecsInMem setting.
            if (singleThread) {
                dproc = new Dedup.Builder(pproc_outBam, outBam)
                        .consensusMode(cMode.toString().toLowerCase())
                        .removeMode(rMode)
                        .umiMismatch(mbcMismatch)
                        .filter(cfilter)
                        .stats(new MyTotalStats(singleOnly))
                        .cacheSize(cacheSize)
                        .outMaxRecsInMem(outMaxRecInMem)
                        .build();
                dpjob = dproc.doWorkInSingle(VERSION, str4PGCL);
            } else {
                dproc = new Dedup.Builder(pproc_outBam, outBam)
                        .consensusMode(cMode.toString().toLowerCase())
                        .removeMode(rMode)
                        .umiMismatch(mbcMismatch)
                        .filter(cfilter)
                        .stats(new MyTotalStats(singleOnly))
                        .cacheSize(cacheSize)
                        .build();
                dpjob = dproc.doWorkInMulti(VERSION, str4PGCL);
            }

            // Runs before dpjob is checked, so the intermediate is removed whether or not
            // consensus calling succeeded.
            if (!keepAnnotated && !runAnnotated) {
                deleteFile(pproc_outBam);
            }

            if (dpjob == 1) {
                logger.log(Level.SEVERE, "processing failed!");
                // deleteFile also removes a ".bai" beside the partial output.
                deleteFile(outBam);
                System.exit(1); // processing failed
            } else {
                logger.log(Level.INFO, "processing job is done, going to write stats...");
                // "/data/out.bam" gives "/data/out.stats".
                String statsPath = cutSuffix(outBam.getCanonicalPath()) + ".stats";
                File statsFile = new File(statsPath);
                int sjob = 1;
                // Preprocessing stats are available only when PreProcess actually ran.
                if (!runAnnotated) {
                    sjob = writeStatsFile(pproc.getStats(), dproc.getStats(), statsFile);
                } else {
                    // With an empty map, both input-filtering lines in the stats file print
                    // "null".
                    sjob = writeStatsFile(new HashMap<>(), dproc.getStats(), statsFile);
                }
                if (sjob == 1) {
                    logger.log(Level.SEVERE, "writing stats failed!");
                    // Removes a partially written stats file so no incomplete report is left
                    // behind.
                    if (statsFile.isFile()) {
                        statsFile.delete(); // writing stats failed, delete the results
                    }
                    System.exit(1); // writing stats failed
                }
            }
        }
        logger.log(Level.INFO, "all jobs done!");
        // main turns this into the process exit status.
        return 0;
    }

    // Cuts at the last ".bam", or at the last ".sam" if there is none: "/data/out.bam" gives
    // "/data/out".
    private static String cutSuffix(String path) {
        int idx = path.lastIndexOf(".bam") != -1 ? path.lastIndexOf(".bam") : path.lastIndexOf(".sam");
        return path.substring(0, idx);
    }

    // Deletes a BAM and any sibling ".bai" index. A null argument or a path that is not a regular
    // file does nothing. The results of the delete calls are not checked.
    private void deleteFile(File bam) {
        String fn = null;
        if (bam != null && bam.isFile()) {
            try {
                fn = bam.getCanonicalPath();
            } catch (IOException ex) {
                System.err.print("Error: failed to delete intermediate bam file or output for failed run!");
            }
            bam.delete();
        }
        if (fn == null) {
            return;
        }
        // The index path is built from the canonical name, e.g. "/x/a.bam" gives "/x/a.bai". If
        // the canonical path could not be read, the BAM is still deleted but its index is left. A
        // SAM has no index.
        if (fn.lastIndexOf(".bam") == -1) {
            return;
        }
        File bai = new File(fn.substring(0, fn.lastIndexOf(".bam")) + ".bai");
        if (bai != null && bai.isFile()) {
            bai.delete();
        }
    }

    // Returns 0 on success and 1 if any exception is thrown while writing. SINGLE mode prints two
    // histogram sections, and the other modes print six.
    private int writeStatsFile(HashMap<String, Long> pstats, MyTotalStats dstats, File statsFile) {
        try {
            // Creates the file or truncates an existing one.
            PrintStream fw = new PrintStream(statsFile);
            fw.println("INPUT READ FILTERING STATS:");
            fw.println("# processed sam records: " + pstats.get("totalRecNum"));
            fw.println("# sam records passed input read filtering: " + pstats.get("passedRecNum"));
            fw.println();

            fw.println("CONSENSUS CALLING STATS:");
            fw.println("# correctly-paired read pairs for MBC Consensus calling: " + dstats.numInReadPairs);
            fw.println("# read pairs already marked as duplicate and not used for MBC Consensus calling: " + dstats.numInDup);
            fw.println("# MBC that were merged: " + dstats.numMergedUMI);
            fw.println("# read pairs that are chimeric (on diff ref names): " + dstats.numInChimeric);
            fw.println("# read pairs called as single consensus: " + dstats.numSingleConsensus);
            fw.println("# read pairs called as duplex consensus: " + dstats.numDuplexConsensus);
            fw.println("# read pairs called as chimeric (on diff ref names) consensus: " + dstats.numChimericConsensus);
            fw.println("# read pairs marked as dups during consensus calling: " + dstats.numDupReadPairs);
            fw.println("# read pairs that failed consensus filter: " + dstats.numFilteredConsensus);
            fw.println("# read pairs called as single consensus and failed to form duplex consensus: " + dstats.numFilteredSingle);
            fw.println();

            fw.println("NOTE: chimeric read pairs (on diff ref names) are all tallied as uncovered in below histograms.");

            fw.println("SINGLE CONSENSUS HISTOGRAM (uncovered)");
            String[] toks = getXYstring(dstats.umiReadSupportHist);
            fw.println("x_axis_MBC_multiplicity: " + toks[0]);
            fw.println("y_axis_num_of_MBC: " + toks[1]);
            fw.println();

            fw.println("SINGLE CONSENSUS HISTOGRAM (covered)");
            String[] toksC = getXYstring(dstats.umiReadSupportHistCovered);
            fw.println("x_axis_MBC_multiplicity: " + toksC[0]);
            fw.println("y_axis_num_of_MBC: " + toksC[1]);
            fw.println();

            // Duplex histograms are written only when duplex consensus is possible.
            if (cMode != ConsensusMode.SINGLE) {
                fw.println("DUPLEX CONSENSUS HISTOGRAM 1 (uncovered): x measured by minimum MBC multiplicity of its single consensus");
                String[] toksDM = getXYstring(dstats.umiMinReadSupportHist);
                fw.println("x_axis_min_MBC_multiplicity: " + toksDM[0]);
                fw.println("y_axis_num_of_duplex_MBC: " + toksDM[1]);
                fw.println();

                fw.println("DUPLEX CONSENSUS HISTOGRAM 1 (covered): x measured by minimum MBC multiplicity of its single consensus");
                String[] toksDMC = getXYstring(dstats.umiMinReadSupportHistCovered);
                fw.println("x_axis_min_MBC_multiplicity: " + toksDMC[0]);
                fw.println("y_axis_num_of_duplex_MBC: " + toksDMC[1]);
                fw.println();

                fw.println("DUPLEX CONSENSUS HISTOGRAM 2 (uncovered): x measured by total MBC multiplicity of its single consensus");
                String[] toksDA = getXYstring(dstats.umiAllReadSupportHist);
                fw.println("x_axis_total_MBC_multiplicity: " + toksDA[0]);
                fw.println("y_axis_num_of_duplex_MBC: " + toksDA[1]);
                fw.println();

                fw.println("DUPLEX CONSENSUS HISTOGRAM 2 (covered): x measured by total MBC multiplicity of its single consensus");
                String[] toksDAC = getXYstring(dstats.umiAllReadSupportHistCovered);
                fw.println("x_axis_total_MBC_multiplicity: " + toksDAC[0]);
                fw.println("y_axis_num_of_duplex_MBC: " + toksDAC[1]);
            }

            fw.flush();
            fw.close();
        } catch (Exception e) {
            System.err.println("ERROR: problem in writing stats to output!");
            return 1;
        }
        return 0;
    }

    // Gives two comma-terminated lists: the indices whose count is positive and those counts. For
    // example {0,3,0,5} gives "1,3," and "3,5,". An all-zero or empty array gives two empty
    // strings, and a null array gives two nulls, which print as "null".
    private String[] getXYstring(long[] hist) {
        if (hist == null) {
            return new String[2];
        }
        StringBuilder x = new StringBuilder();
        StringBuilder y = new StringBuilder();
        for (int i = 0; i < hist.length; i++) {
            if (hist[i] > 0) {
                x.append(i);
                x.append(",");
                y.append(hist[i]);
                y.append(",");
            }
        }
        String[] res = new String[2];
        res[0] = x.toString();
        res[1] = y.toString();
        return res;
    }

    // Checks options in a fixed order and stops at the first invalid one with an error on stderr
    // and exit status 1. It returns a map from option flag (or "FILE") to the effective value,
    // which becomes the recorded parameter string. The -MS and -MD values are clamped rather than
    // rejected.
    private HashMap<String, String> validInputArgs() {
        HashMap<String, String> inArgs = new HashMap<>();

        if (cMode != ConsensusMode.SINGLE && cMode != ConsensusMode.DUPLEX && cMode != ConsensusMode.HYBRID) {
            System.err.println("ERROR: argument for -c option is invalid!");
            System.exit(1);
        } else {
            inArgs.put("-c", cMode.toString());
        }

        // When the input does not exist, validateInBam returns null and no FILE entry is added.
        String inFilePath = validateInBam(this.inFile);
        if (inFilePath != null) {
            inArgs.put("FILE", inFilePath);
        }

        inArgs.put("-e", Boolean.toString(this.singleThread));

        inArgs.put("-r", Boolean.toString(this.rMode));

        inArgs.put("-g", Boolean.toString(this.gMode));

        if (mbcMismatch <= 2 && mbcMismatch >= 0) {
            inArgs.put("-d", Integer.toString(mbcMismatch));
        } else {
            System.err.println("ERROR: argument for -d option is invalid!");
            System.exit(1);
        }

        // Also applies the ".bam" default to outBam. validateFile returns null for a path that
        // does not exist yet, so -o is recorded only when the output file already exists.
        String outBamPath = validateOutBam(this.outBam);
        if (outBamPath != null) {
            inArgs.put("-o", outBamPath);
        }

        // -b is recorded only when a BED file was given and it exists.
        String bedFilePath = bedFile != null ? validateFile(this.bedFile) : null;
        if (bedFilePath != null) {
            inArgs.put("-b", bedFilePath);
        }

        inArgs.put("-f", Boolean.toString(fGroup.preFilter));
        inArgs.put("-fi", Boolean.toString(fGroup.removeByInterval));
        // Interval filtering needs the BED regions, so -fi without -b exits.
        if (fGroup.removeByInterval && bedFile == null) {
            System.err.println("ERROR: specify bed file with -b if -fi is applied!");
            System.exit(1);
        }
        if (fGroup.minAvgUMIQual >= 0 && fGroup.minAvgUMIQual <= 40) {
            inArgs.put("-mm", Integer.toString(fGroup.minAvgUMIQual));
        } else {
            System.err.println("ERROR: invalid argument for -mm option, range 0-40");
            System.exit(1);
        }
        if (fGroup.minAvgReadQual >= 0 && fGroup.minAvgReadQual <= 40) {
            inArgs.put("-mr", Integer.toString(fGroup.minAvgReadQual));
        } else {
            System.err.println("ERROR: invalid argument for -mr option, range 0-40");
            System.exit(1);
        }
        if (fGroup.minMAPQ >= 0 && fGroup.minMAPQ <= 255) {
            inArgs.put("-mq", Integer.toString(fGroup.minMAPQ));
        } else {
            System.err.println("ERROR: invalid argument for -mq option, range 0-255");
            System.exit(1);
        }

        inArgs.put("-F", Boolean.toString(cfGroup.conFilter));
        if (cfGroup.minMulti4Sinlge < 1) {
            cfGroup.minMulti4Sinlge = 1;
            inArgs.put("-MS", Integer.toString(cfGroup.minMulti4Sinlge));
        } else {
            inArgs.put("-MS", Integer.toString(cfGroup.minMulti4Sinlge));
        }
        if (cfGroup.minMulti4Duplex < 2) {
            cfGroup.minMulti4Duplex = 2;
            inArgs.put("-MD", Integer.toString(cfGroup.minMulti4Duplex));
        } else {
            inArgs.put("-MD", Integer.toString(cfGroup.minMulti4Duplex));
        }

        inArgs.put("-k", Boolean.toString(this.keepAnnotated));

        if (this.cacheSize < 1000 || this.cacheSize > 1000000) {
            System.err.println("ERROR: invalid argument for -s option, the range is 1000-1000000");
            System.exit(1);
        } else {
            inArgs.put("-s", Integer.toString(this.cacheSize));
        }

        return inArgs;
    }

    // Returns null for a missing file. An existing file must also pass htsjdk's readability check,
    // or the program exits with status 1.
    private String validateInBam(File bamFile) {
        String validPath = this.validateFile(bamFile);
        if (validPath == null) {
            return validPath;
        }

        try {
            IOUtil.assertFileIsReadable(bamFile);
        } catch (SAMException e) {
            System.err.println("ERROR: cannot read this bam file: " + validPath);
            System.exit(1);
        }
        return validPath;
    }

    // Returns null when the path does not yet exist. A path without ".bam" or ".sam" gets ".bam",
    // and outBam becomes that file, the one that gets written.
    private String validateOutBam(File bamFile) {
        // lastIndexOf matches the suffix anywhere in the path, so "out.bam.tmp" is left unchanged
        // while "out" becomes "out.bam".
        if (!(bamFile.getPath().lastIndexOf(".bam") != -1 || bamFile.getPath().lastIndexOf(".sam") != -1)) {
            bamFile = new File(bamFile.getPath() + ".bam");
            this.outBam = bamFile;
        }
        String validPath = this.validateFile(bamFile);
        if (validPath == null) {
            return validPath;
        }
        try {
            // htsjdk signals a non-writable target with a SAMException, which ends the program
            // here.
            IOUtil.assertFileIsWritable(bamFile);
        } catch (SAMException e) {
            System.err.println("ERROR: cannot write to this bam file: " + validPath);
            System.exit(1);
        }
        return validPath;
    }

    // Returns the canonical path only when the file exists, and null otherwise. An IOException
    // while resolving the path exits with status 1.
    private String validateFile(File inFile) {
        String validPath = null;
        try {
            if (inFile.getCanonicalPath() != null && inFile.exists()) {
                validPath = inFile.getCanonicalPath();
            }
        } catch (IOException e) {
            System.err.println("ERROR: invalid input file path or file doesn not exist!");
            System.exit(1);
        }
        return validPath;
    }

    // The RunAll strategy runs call() on the parsed command. Its return value, or picocli's own
    // code for usage and parse errors, becomes the exit status, while failed stages exit from
    // inside call().
    public static void main(String[] args) {
        CommandLine commandLine = new CommandLine(new ConsensusCaller());
        int exitCode = commandLine.setExecutionStrategy(new CommandLine.RunAll()).execute(args);
        System.exit(exitCode);
    }

    // Appends "key value " for each entry except FILE in HashMap iteration order, which is
    // unspecified, then a space and the input path. For example {-c=DUPLEX, FILE=/d/in.bam} gives
    // "-c DUPLEX  /d/in.bam" with two spaces before the path.
    private String printInputParams(HashMap<String, String> args) {
        StringBuilder str = new StringBuilder();
        String sep = " ";
        for (String k : args.keySet()) {
            if (!k.equals("FILE")) {
                str.append(k).append(sep).append(args.get(k)).append(sep);
            }
        }
        str.append(sep).append(args.get("FILE"));
        return str.toString();
    }
}
