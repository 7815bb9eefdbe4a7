/*
 * Runs on a worker thread, taking chunks of read pairs from one queue and putting output records
 * on another until an empty chunk arrives. Each chunk is loaded into a fresh StartSet. Records
 * handed back by register are queued at once, then the ordinary and chimeric consensus output
 * follows. The set's counters are merged into the totals that call returns. On the empty chunk the
 * worker puts the poison record on the output queue and stops.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

public class StartSetWorker implements Callable<MyTotalStats> {
    /**
     * Each chunk must hold pairs sharing one reference and start; an empty chunk ends the worker.
     */
    private BlockingQueue<ArrayList<SAMRecord[]>> startChunkQ;
    private BlockingQueue<SAMRecord> resQ;
    /**
     * Put on resQ once, when this worker stops on the empty chunk.
     */
    private SAMRecord poison;
    private String consensusMode;
    private int umiMismatch;
    private boolean removeMode;
    private ConsensusFilter filter;

    public StartSetWorker(
            BlockingQueue<ArrayList<SAMRecord[]>> startChunkQ,
            BlockingQueue<SAMRecord> resQ,
            SAMRecord poison, String consensusMode, int umiMismatch, boolean removeMode, ConsensusFilter filter) {
        this.startChunkQ = startChunkQ;
        this.resQ = resQ;
        this.poison = poison;
        this.consensusMode = consensusMode;
        this.umiMismatch = umiMismatch;
        this.removeMode = removeMode;
        this.filter = filter;
    }

    @Override
    public MyTotalStats call() throws Exception {
        System.out.println("INFO: " + Thread.currentThread().getName() + " executing deduping");
        boolean singleOnly = consensusMode.contentEquals("single");
        MyTotalStats threadStats = new MyTotalStats(singleOnly);

        try {
            while (true) {
                ArrayList<SAMRecord[]> startList = startChunkQ.take();
                // each non-empty list is registered into a StartSet and its consensus reads are queued;
                // an empty list signals that no more pairs are coming
                if (startList != null && startList.isEmpty()) { // get poison
                    resQ.put(poison);
                    System.out.println("INFO: " + Thread.currentThread().getName() + " finished its job");
                    break;
                }

                // A new StartSet per chunk keeps groups from different starts apart and starts its
                // counters at zero.
                StartSet ss = new StartSet(consensusMode, umiMismatch, removeMode, filter);
                for (SAMRecord[] pair: startList) {
                    // A pair not matching the location fixed by the first ordinary pair, or a null
                    // pair, ends the worker with a RuntimeException after listing the chunk; no
                    // poison is sent then.
                    if (ss.canRegister(pair)) {
                        SAMRecord[] flow = ss.register(pair);
                        if (flow != null) {
                            for (SAMRecord rec : flow) {
                                resQ.put(rec);
                            }
                        }
                    } else {
                        System.err.println("ERROR: the startList doesn't have the same ref or/and start!" );
                        for (SAMRecord[] rec: startList) {
                            System.err.println(rec[0].getReadName() + "start:" + rec[0].getAlignmentStart());
                        }
                        throw new RuntimeException();
                    }
                }
                // Called only after every pair is registered; ordinary output is queued before
                // chimeric output.
                ArrayList<SAMRecord> res = ss.call();
                ArrayList<SAMRecord> cres = ss.chimCall();
                threadStats.merge(ss.getStats());
                for (SAMRecord r : res) {
                    resQ.put(r);
                }
                for (SAMRecord r : cres) {
                    resQ.put(r);
                }
            }
        } catch (InterruptedException e) {
            // Interruption ends the loop without sending poison and returns the totals gathered so
            // far.
            System.err.println("Ignored Interrupted Exception from "+Thread.currentThread().getName());
        }
        return threadStats;
    }
}
