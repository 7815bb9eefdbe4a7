/*
 * Collects read pairs that share one reference and leftmost start, sorts them into duplicate
 * groups and turns each group into consensus reads and counters. Callers check each pair with
 * canRegister and feed it to register. Only after the last pair do they call call() for ordinary
 * groups and chimCall() for chimeric ones. register hands marked duplicates and pairs with an
 * unmapped reference straight back. Other pairs go to a DupSet keyed by reference, start and
 * fragment end, or to a ChimDupSet keyed by the tagged original position plus the other read's
 * position. Every step adds to the single MySetStats returned by getStats.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StartSet {
    // StartSet is supposed to store reads with the same start position and reference
    // and guarantee no read pairs with different starts and references
    private String rName;
    /**
     * Together with rName, this is the location fixed by the first mapped, non-duplicate,
     * non-chimeric pair. An empty rName with -1 means no such pair has arrived yet; chimeric,
     * duplicate and unmapped pairs never set it.
     */
    private int start;
    /**
     * Ordinary groups keyed as ref;start:end, so pairs with the same start but a different
     * fragment length stay in separate groups.
     */
    private final HashMap<String, DupSet> map;
    /**
     * Chimeric groups keyed by the hack tag's original position string, then ';', then the other
     * read's ref:start.
     */
    private final HashMap<String, ChimDupSet> cmap;
    /**
     * Compared against "single", "duplex" and "hybrid" in call and chimCall; any other value
     * yields only flushed and merged reads, no consensus reads.
     */
    private final String consensusMode;
    /**
     * Passed to every new group; when above zero, call and chimCall also run mergeUMI with it.
     */
    private final int umiMismatch;
    /**
     * When true, records handed back by groups are withheld, and consensus reads flagged as
     * failing quality are dropped instead of output.
     */
    private final boolean removeMode;
    private final ConsensusFilter filter;
    private final MySetStats stats;

    public StartSet(String consensusMode, int umiMismatch, boolean removeMode, ConsensusFilter filter) {
        this.consensusMode = consensusMode;
        this.umiMismatch = umiMismatch;
        this.removeMode = removeMode;
        this.filter = filter;
        rName = "";
        start = -1;
        map = new HashMap<>(1);
        cmap = new HashMap<>(1);
        boolean singleOnly = consensusMode.equals("single");
        stats = new MySetStats(singleOnly);
    }

    /**
     * Formats the location as ref:start, e.g. chr1:1000; before any ordinary pair it gives ":-1".
     */
    public String getLoc() {
        return rName+":"+start;
    }

    public boolean isEmpty() {
        // Still empty after duplicates, unmapped or chimeric pairs have passed through register,
        // since only ordinary pairs fix the location.
        if (rName.isBlank() && start == -1) return true;
        return false;
    }

    public MySetStats getStats() {
        return stats;
    }

    /**
     * Accepts a pair when no location is fixed yet or when pair[0] matches it; only pair[0] is
     * checked, and a null pair is refused.
     */
    public boolean canRegister(SAMRecord[] pair) {
        if (pair == null) return false;
        String ref = pair[0].getReferenceName();
        int leftMost = pair[0].getAlignmentStart();
        if ( (rName.isBlank() && start == -1) ||
                (rName.equals(ref) && start == leftMost ) ) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns what the caller should pass on: the pair itself when it is skipped, otherwise
     * whatever the group's register returns, or null in remove mode for pairs routed to a group.
     */
    public SAMRecord[] register(SAMRecord[] pair) throws UMILimitException{
        if (pair == null) {
            return null;
        }
        // Every non-null pair is counted here, before the checks below pick its route.
        stats.numInReadPairs += 1;

        // Only pair[0]'s duplicate flag is consulted.
        if (pair[0].getDuplicateReadFlag()) {
            // skip marked duplicate
            stats.numInDup += 1;
            return pair;
        }

        // Unmapped pairs return before isChimeric runs, so they never need the hack tag.
        if (isUnavailable(pair)) {
            stats.numInUnavailable += 1;
            return pair;
        }
        if (isChimeric(pair)) {
            stats.numInChimeric += 1;
            // Index of the read carrying the hack tag: 0 if pair[0] has it, otherwise 1; read2 is
            // the other read.
            int hacked = pair[0].hasAttribute(MyTags.hackTag()) ? 0 : 1;
            SAMRecord read1 = pair[hacked];
            SAMRecord read2 = pair[1-hacked];
            String origPos = read1.getStringAttribute(MyTags.hackTag());
            // The last token becomes the original start and the text before the last separator the
            // original reference; if the separator were ':', chr2:5000 would give chr2 and 5000,
            // and the key might read chr2:5000;chr1:1200.
            String[] toks = origPos.split(MyTags.hackTagSep());
            String origRef = origPos.substring(0, origPos.lastIndexOf(MyTags.hackTagSep()) );
            String cdKey = origPos + ";" + read2.getReferenceName() + ":" + Integer.toString(read2.getAlignmentStart());
            if (!cmap.containsKey(cdKey)) {
                cmap.put(cdKey, new ChimDupSet(origRef, Integer.parseInt(toks[toks.length-1]), read2.getReferenceName(),
                        read2.getAlignmentStart(), umiMismatch));
            }
            // Groups are created once per key and reused, so later pairs with the same original
            // and mate positions join the same ChimDupSet.
            SAMRecord[] cflow = cmap.get(cdKey).register(pair);
            if (removeMode) {
                cflow = null;
            }
            return cflow;
        }
        String ref = pair[0].getReferenceName();
        int leftMost = pair[0].getAlignmentStart();
        // Uses the absolute insert size so both orientations give the same end: start 1000 with
        // insert size -250 or 250 gives 1250.
        int rightMost = leftMost + Math.abs(pair[0].getInferredInsertSize());

        // Only the first ordinary pair fixes the set's location; later pairs must match it through
        // canRegister.
        if (rName.isBlank() && start == -1) {
            rName = ref;
            start = leftMost;
        }

        // For the example above the key is chr1;1000:1250.
        String dKey = ref+";"+Integer.toString(leftMost)+":"+Integer.toString(rightMost);
        if (!map.containsKey(dKey)) {
            map.put( dKey, new DupSet(ref, leftMost, rightMost, umiMismatch) );
        }

        SAMRecord[] flow = map.get(dKey).register(pair);
        if (removeMode) {
            flow = null;
        }
        return flow;
    }

    /**
     * '*' is the SAM marker for no reference; only pair[0]'s own and mate reference are checked.
     */
    private boolean isUnavailable(SAMRecord[] pair) {
        if (pair[0].getReferenceName().equals("*") || pair[0].getMateReferenceName().equals("*")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the read carrying the hack tag, or pair[1] when pair[0] lacks it; if that read lacks it
     * too, it prints the read and throws. A pair is chimeric when the tag's original reference
     * differs from that read's mate reference, unless pair[0]'s mate reference is '=' (same as its
     * own).
     */
    private boolean isChimeric(SAMRecord[] pair) {
        SAMRecord hacked = (pair[0].hasAttribute(MyTags.hackTag())) ? pair[0] : pair[1];
        String origPos = hacked.getStringAttribute(MyTags.hackTag());
        if (origPos == null) {
            System.err.println("ERROR in getting original mapped position: " + hacked.getReadName());
            System.err.println(hacked.getSAMString());
            throw new RuntimeException();
        }
        String origRef = origPos.substring(0, origPos.lastIndexOf(MyTags.hackTagSep()) );
        if ( (! origRef.equals(hacked.getMateReferenceName()) ) && !pair[0].getMateReferenceName().contentEquals("=") ) {
            return true;
        }
        return false;
    }

    /**
     * Must run after the last register. For each ordinary group it adds the flushed reads, then
     * merged-UMI reads when umiMismatch > 0, then the mode's consensus reads. Consensus lists hold
     * pairs at i and i+1, so statistics and the filter run once per pair at even i.
     */
    public ArrayList<SAMRecord> call() {
        ArrayList<SAMRecord> res = new ArrayList<>();
        for (Map.Entry<String, DupSet> e : map.entrySet()) {
            ArrayList<SAMRecord> flow = e.getValue().umiCallAndFlush();
            if (removeMode) {
                flow = null;
            } else if (flow != null) {
                res.addAll(flow);
            }
            if (umiMismatch > 0) {
                ArrayList<SAMRecord> mergedFlow = null;
                try {
                    mergedFlow = e.getValue().mergeUMI(umiMismatch);
                } catch (Exception e2) {
                    System.out.println("Error: fail to merge MBC for this duplicate set: " + e.getKey());
                }
                if (removeMode) {
                    mergedFlow = null;
                } else if (mergedFlow != null && !mergedFlow.isEmpty()) {
                    res.addAll(mergedFlow);
                }
                stats.numMergedUMI += e.getValue().getNumMergedUMI();
            }
            if (consensusMode.equals("single"))  {
                ArrayList<SAMRecord> umiCalls = e.getValue().callSingleConsensus();
                for (int i=0; i<umiCalls.size(); i++) {
                    // An even index is the first record of a consensus pair; its mate sits at i+1.
                    if ( i % 2 == 0) {
                        stats.numSingleConsensus += 1;
                        int x = umiCalls.get(i).getIntegerAttribute(MyTags.umiReadNum());
                        // umiReadNum is the number of read pairs behind the consensus, so 4 pairs
                        // add 3 duplicates.
                        stats.numDupReadPairs += (x - 1);
                        // The cover tag comes from whichever of the two records is first of pair;
                        // 0 sends the count to the uncovered histogram, anything else to the
                        // covered one.
                        int coveredTag = umiCalls.get(i).getFirstOfPairFlag() ?
                                umiCalls.get(i).getIntegerAttribute(MyTags.coverTag()) :
                                umiCalls.get(i+1).getIntegerAttribute(MyTags.coverTag());
                        if ( coveredTag == 0 ) {
                            stats.umiReadSupportHist.compute(x, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                        } else {
                            stats.umiReadSupportHistCovered.compute(x, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                        }
                        // Only the even record is tested, but a failure marks both reads so the
                        // pair is kept or dropped together.
                        if (!filter.pass(umiCalls.get(i))) {
                            umiCalls.get(i).setReadFailsVendorQualityCheckFlag(true);
                            umiCalls.get(i+1).setReadFailsVendorQualityCheckFlag(true);
                            stats.numFilteredConsensus += 1;
                        }
                    }
                    // The odd record carries the flag set at the even step; flagged reads are left
                    // out only in remove mode.
                    if ( removeMode && umiCalls.get(i).getReadFailsVendorQualityCheckFlag() ) {
                        // do nothing
                    } else {
                        res.add(umiCalls.get(i));
                    }
                }
            }

            if ( consensusMode.equals("duplex") || consensusMode.equals("hybrid") ) {
                ArrayList<SAMRecord> umiCalls = e.getValue().callDuplexConsensus();
                for (int i=0; i<umiCalls.size(); i++) {
                    SAMRecord[] rep = new SAMRecord[2];
                    if (i % 2 == 0) {
                        int x = umiCalls.get(i).getIntegerAttribute(MyTags.umiReadNum());
                        int y = 0;
                        // Without duplexDupNum the record is a single-strand consensus counted as
                        // in single mode; with it, y pairs across both strands add y-2 duplicates,
                        // e.g. y = 6 adds 4.
                        if ( ! umiCalls.get(i).hasAttribute(MyTags.duplexDupNum()) ) {
                            // it is single consensus
                            stats.numDupReadPairs += (x - 1);
                            stats.numSingleConsensus += 1;
                        } else {
                            y = umiCalls.get(i).getIntegerAttribute(MyTags.duplexDupNum());
                            stats.numDupReadPairs += (y - 2);
                            stats.numDuplexConsensus += 1;
                        }
                        int coveredTag = umiCalls.get(i).getFirstOfPairFlag() ?
                                umiCalls.get(i).getIntegerAttribute(MyTags.coverTag()) :
                                umiCalls.get(i+1).getIntegerAttribute(MyTags.coverTag());
                        if ( coveredTag == 0 ) {
                            stats.umiReadSupportHist.compute(x, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                            if ( y != 0 ) {
                                // z is the support of the other strand and s the smaller of the
                                // two: x = 4 and y = 6 give z = 2 and s = 2.
                                int z = y - x;
                                stats.umiReadSupportHist.compute(z, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                                stats.umiAllReadSupportHist.compute(y, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                                int s = (z <= x) ? z : x;
                                stats.umiMinReadSupportHist.compute(s, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                            }
                        } else {
                            stats.umiReadSupportHistCovered.compute(x, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                            if ( y != 0 ) {
                                int z = y - x;
                                stats.umiReadSupportHistCovered.compute(z, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                                stats.umiAllReadSupportHistCovered.compute(y, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                                int s = (z <= x) ? z : x;
                                stats.umiMinReadSupportHistCovered.compute(s, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                            }
                        }
                        if (!filter.pass(umiCalls.get(i))) {
                            umiCalls.get(i).setReadFailsVendorQualityCheckFlag(true);
                            umiCalls.get(i+1).setReadFailsVendorQualityCheckFlag(true);
                            stats.numFilteredConsensus += 1;
                        }
                        // Duplex mode flags any consensus lacking oldThatRec as a filtered
                        // single-strand call, on top of the quality filter.
                        if (consensusMode.equals("duplex")) {
                            if ( !umiCalls.get(i).hasAttribute(MyTags.oldThatRec()) ) {
                                stats.numFilteredSingle += 1;
                                umiCalls.get(i).setReadFailsVendorQualityCheckFlag(true);
                                umiCalls.get(i+1).setReadFailsVendorQualityCheckFlag(true);
                            }
                        } else {
                            // Hybrid mode keeps the record and, when it has oldThatRec, makes
                            // copies of both reads renamed to the tag's first token; an empty
                            // token stops the run.
                            if (umiCalls.get(i).hasAttribute(MyTags.oldThatRec())) {
                                // Copied after the filter, so the copies carry the same quality
                                // flag as the originals.
                                rep[0] = umiCalls.get(i).deepCopy();
                                rep[1] = umiCalls.get(i+1).deepCopy();
                                String oldRec = rep[0].getStringAttribute(MyTags.oldThatRec());
                                String[] toks = oldRec.split(MyTags.oldRecSplit());
                                if (toks[0].isEmpty()) {
                                    System.err.println("ERROR: no read name can be found for duplex read in hyrbid mode: "
                                            +rep[0].getReadName());
                                    throw new RuntimeException();
                                }
                                rep[0].setReadName(toks[0]);
                                rep[1].setReadName(toks[0]);
                            }
                        }
                    }
                    if ( removeMode && umiCalls.get(i).getReadFailsVendorQualityCheckFlag() ) {
                        // do nothing
                    } else {
                        res.add(umiCalls.get(i));

                        // Copies follow the even record, giving the order record, copy, copy,
                        // mate; they are emitted only when the original is kept.
                        if (consensusMode.equals("hybrid") && rep[0] != null ) {
                            res.add(rep[0]);
                            res.add(rep[1]);
                        }
                    }
                }
            }

        }
        return res;
    }

    /**
     * Same steps as call over the chimeric groups, but each consensus also counts toward
     * numChimericConsensus, and all support counts go to the uncovered histograms because the
     * cover tag is not read here.
     */
    public ArrayList<SAMRecord> chimCall() {
        ArrayList<SAMRecord> res = new ArrayList<>();
        for (Map.Entry<String, ChimDupSet> e : cmap.entrySet()) {
            ArrayList<SAMRecord> flow = e.getValue().umiCallAndFlush();
            if (removeMode) {
                flow = null;
            } else if (flow != null) {
                res.addAll(flow);
            }
            if (umiMismatch > 0) {
                ArrayList<SAMRecord> mergedFlow = null;
                try {
                    mergedFlow = e.getValue().mergeUMI(umiMismatch);
                } catch (Exception e2) {
                    System.out.println("Error: fail to merge MBC for this duplicate set: " + e.getKey());
                }
                if (removeMode) {
                    mergedFlow = null;
                } else if (mergedFlow != null && !mergedFlow.isEmpty()) {
                    res.addAll(mergedFlow);
                }
                stats.numMergedUMI += e.getValue().getNumMergedUMI();
            }
            if (consensusMode.equals("single"))  {
                ArrayList<SAMRecord> umiCalls = e.getValue().callSingleConsensus();
                for (int i=0; i<umiCalls.size(); i++) {
                    if ( i % 2 == 0) {
                        stats.numSingleConsensus += 1;
                        stats.numChimericConsensus += 1;
                        int x = umiCalls.get(i).getIntegerAttribute(MyTags.umiReadNum());
                        stats.numDupReadPairs += (x - 1);
                        stats.umiReadSupportHist.compute(x, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                        if (!filter.pass(umiCalls.get(i))) {
                            umiCalls.get(i).setReadFailsVendorQualityCheckFlag(true);
                            umiCalls.get(i+1).setReadFailsVendorQualityCheckFlag(true);
                            stats.numFilteredConsensus += 1;
                        }
                    }
                    if ( removeMode && umiCalls.get(i).getReadFailsVendorQualityCheckFlag() ) {
                        // do nothing
                    } else {
                        res.add(umiCalls.get(i));
                    }
                }
            }

            if ( consensusMode.equals("duplex") || consensusMode.equals("hybrid") ) {
                ArrayList<SAMRecord> umiCalls = e.getValue().callDuplexConsensus();
                for (int i=0; i<umiCalls.size(); i++) {
                    SAMRecord[] rep = new SAMRecord[2];
                    if (i % 2 == 0) {
                        int x = umiCalls.get(i).getIntegerAttribute(MyTags.umiReadNum());
                        int y = 0;
                        stats.numChimericConsensus += 1;
                        if ( ! umiCalls.get(i).hasAttribute(MyTags.duplexDupNum()) ) {
                            // it is single consensus
                            stats.numDupReadPairs += (x - 1);
                            stats.numSingleConsensus += 1;
                        } else {
                            y = umiCalls.get(i).getIntegerAttribute(MyTags.duplexDupNum());
                            stats.numDupReadPairs += (y - 2);
                            stats.numDuplexConsensus += 1;
                        }
                        stats.umiReadSupportHist.compute(x, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                        if ( y != 0 ) {
                            int z = y - x;
                            stats.umiReadSupportHist.compute(z, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                            stats.umiAllReadSupportHist.compute(y, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                            int s = (z <= x) ? z : x;
                            stats.umiMinReadSupportHist.compute(s, (k, v) -> (v==null) ? 1 : v.intValue()+1 );
                        }
                        if (!filter.pass(umiCalls.get(i))) {
                            umiCalls.get(i).setReadFailsVendorQualityCheckFlag(true);
                            umiCalls.get(i+1).setReadFailsVendorQualityCheckFlag(true);
                            stats.numFilteredConsensus += 1;
                        }
                        if (consensusMode.equals("duplex")) {
                            if ( !umiCalls.get(i).hasAttribute(MyTags.oldThatRec()) ) {
                                stats.numFilteredSingle += 1;
                                umiCalls.get(i).setReadFailsVendorQualityCheckFlag(true);
                                umiCalls.get(i+1).setReadFailsVendorQualityCheckFlag(true);
                            }
                        } else {
                            if (umiCalls.get(i).hasAttribute(MyTags.oldThatRec())) {
                                rep[0] = umiCalls.get(i).deepCopy();
                                rep[1] = umiCalls.get(i+1).deepCopy();
                                String oldRec = rep[0].getStringAttribute(MyTags.oldThatRec());
                                String[] toks = oldRec.split(MyTags.oldRecSplit());
                                if (toks[0].isEmpty()) {
                                    System.err.println("ERROR: no read name can be found for duplex read in hyrbid mode: "
                                            +rep[0].getReadName());
                                    throw new RuntimeException();
                                }
                                rep[0].setReadName(toks[0]);
                                rep[1].setReadName(toks[0]);
                            }
                        }
                    }
                    if ( removeMode && umiCalls.get(i).getReadFailsVendorQualityCheckFlag() ) {
                        // do nothing
                    } else {
                        res.add(umiCalls.get(i));

                        if (consensusMode.equals("hybrid") && rep[0] != null ) {
                            res.add(rep[0]);
                            res.add(rep[1]);
                        }
                    }
                }
            }

        }
        return res;
    }

}
