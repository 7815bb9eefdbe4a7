/*
 * Removes duplicate read pairs from a coordinate-ordered BAM and writes the resulting consensus
 * records, either on one thread or through a producer, worker-pool and writer pipeline. Both paths
 * take pairs from the input, group pairs that share a start into a set, call consensus records for
 * each set and write them together with records passed through unchanged. Per-set statistics are
 * folded into the shared stats object, which the builder must supply because both paths call it
 * without a null check. Each path returns 0 on success and 1 after logging a failure.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Dedup {
	/**
	 * Set once from the builder; the single-thread path creates a fresh StartSet per group from
	 * consensusMode, umiMismatch, removeMode and filter, and each multi-thread worker receives the
	 * same four values.
	 */
	private final File inputBam, outputBam, tmpDir;
	private final int outMaxRecsInMem, cacheSize, umiMismatch;
	private final String consensusMode;
	private final boolean removeMode;
	private final ConsensusFilter filter;
	private final MyTotalStats stats;
	
	private static final Logger logger = Logger.getLogger(Dedup.class.getName());
	
	/**
	 * Only the two files are required; every other setting keeps its default unless a setter is
	 * called, and each setter returns the builder so calls can be chained before build().
	 */
	public static class Builder {
		private final File inputBam, outputBam;
		private File tmpDir;
		/**
		 * Defaults: up to 100000 records held in memory by the writer, a pair cache of 100000
		 * entries and exact UMI matching, since a mismatch of 0 merges nothing. tmpDir stays null
		 * unless it is set.
		 */
		private int outMaxRecsInMem = 100000, cacheSize = 100000, umiMismatch = 0;
		private String consensusMode = "single";
		private boolean removeMode = false;
		private ConsensusFilter filter;
		private MyTotalStats stats;
		
		public Builder(File inputBam, File outputBam) { this.inputBam = inputBam; this.outputBam = outputBam; }
		public Builder tmpDir(File val) { this.tmpDir = val; return this; }
		public Builder outMaxRecsInMem(int val) { this.outMaxRecsInMem = val; return this; }
		public Builder cacheSize(int val) { this.cacheSize = val; return this; }
		public Builder consensusMode(String val) { this.consensusMode = val; return this; }
		public Builder umiMismatch(int val) { this.umiMismatch = val; return this; }
		public Builder removeMode(boolean val) { this.removeMode = val; return this; }
		public Builder filter(ConsensusFilter val) { this.filter = val; return this; }
		public Builder stats(MyTotalStats val) { this.stats = val; return this; }
		public Dedup build() { return new Dedup(this); }
	}
    
	private Dedup(Builder builder) {
		this.inputBam = builder.inputBam; this.outputBam = builder.outputBam;
		this.tmpDir = builder.tmpDir; this.outMaxRecsInMem = builder.outMaxRecsInMem;
		this.cacheSize = builder.cacheSize; this.consensusMode = builder.consensusMode;
		this.umiMismatch = builder.umiMismatch; this.removeMode = builder.removeMode;
		this.filter = builder.filter; this.stats = builder.stats;
	}
	
	public MyTotalStats getStats() { return stats; }
	
	/**
	 * Reads pairs in input order and keeps one open StartSet. When a pair no longer fits, the set
	 * is closed out: its consensus and chimeric calls are written, its stats are merged, and a new
	 * set is started with that pair.
	 */
	public int doWorkInSingle(String version, String cmd) {
		logger.log(Level.INFO, "processing records for {0}...", inputBam);
		
		try {
			SamReader fileReader = Utility.getSAMReader(inputBam);
			SAMRecordIterator it = fileReader.iterator();
			SAMFileHeader outputHeader = Utility.getDedupOutputHeader(fileReader.getFileHeader(), version, cmd);
			SAMFileWriter fileWriter = Utility.getSAMWriter(tmpDir, outMaxRecsInMem, outputBam, outputHeader);
			StartSet ss = new StartSet(consensusMode, umiMismatch, removeMode, filter);
			// Access-ordered map bounded by cacheSize, so the least recently touched unmatched
			// mate is evicted first; getPairedWithFlush also receives the writer and cacheSize.
			MyLinkedHashMap<String, SAMRecord> pairCache = new MyLinkedHashMap<>(10, 0.75f, true);
			pairCache.setMax(cacheSize);
			SAMRecord[] pair, flow, cacheRecs;
			ArrayList<SAMRecord> res, cres;
			
			while (it.hasNext()) {
				pair = Utility.getPairedWithFlush(it, pairCache, cacheSize, fileWriter);
				// A null result means no complete pair is ready yet, for example while the first
				// mate waits in the cache for its partner.
				if (pair == null) { continue; }
				
				// The set must be called before it is replaced, otherwise its accumulated pairs
				// and stats would be lost.
				if (!ss.canRegister(pair)) {
					res = ss.call();
					cres = ss.chimCall();
					stats.merge(ss.getStats());
					Utility.flushListWithDeHack(fileWriter, res);
					Utility.flushListWithDeHack(fileWriter, cres);
					ss = new StartSet(consensusMode, umiMismatch, removeMode, filter);
					flow = ss.register(pair);
					// Whatever register hands back, such as records flowing out of an existing UMI
					// family, is written at once rather than held.
					Utility.flushWithDeHack(fileWriter, flow);
				}
				else {
					flow = ss.register(pair);
					Utility.flushWithDeHack(fileWriter, flow);
				}
			}
			
			// The last set is never closed inside the loop, so it is called here after input runs
			// out.
			res = ss.call();
			cres = ss.chimCall();
			stats.merge(ss.getStats());
			Utility.flushListWithDeHack(fileWriter, cres);
			Utility.flushListWithDeHack(fileWriter, res);
			// Mates still waiting for a partner when input ends are taken out of the cache and
			// written as they are.
			cacheRecs = Utility.flushCache(pairCache);
			Utility.flushWithDeHack(fileWriter, cacheRecs);
			// Closing the writer finishes the output file; the early returns in the catch blocks
			// skip both closes.
			fileWriter.close();
			fileReader.close();
		}
		catch (UMILimitException e) {
			// A UMI limit failure logs its own message, while any other exception gets the generic
			// message below.
			logger.log(Level.SEVERE, e.getMessage());
			return 1;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "processing records failed for {0}", inputBam);
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Runs three stages connected by two bounded queues: a reader thread fills startChunkQ with
	 * chunks of pairs, consPoolSize workers turn chunks into records on resQ, and a writer thread
	 * drains resQ into fileWriter. The calling thread collects worker stats and then waits until
	 * the writer thread has finished.
	 */
	public int doWorkInMulti(String version, String cmd) {
		logger.log(Level.INFO, "processing records in multi-thread for {0}...", inputBam);
		
		try {
			SamReader fileReader = Utility.getSAMReader(inputBam);
			SAMRecordIterator it = fileReader.iterator();
			SAMFileHeader outputHeader = Utility.getDedupOutputHeader(fileReader.getFileHeader(), version, cmd);
			SAMFileWriter fileWriter = Utility.getSAMWriter(tmpDir, outMaxRecsInMem, outputBam, outputHeader);
			AtomicReference<Throwable> errorReference = new AtomicReference<>();
			
			// Any exception escaping the input thread is recorded for the main thread and logged,
			// and the finally block ends the whole JVM with status 1 even when logging itself
			// throws.
			Thread.UncaughtExceptionHandler inEh = new Thread.UncaughtExceptionHandler() {
			   @Override
			   public void uncaughtException(Thread th, Throwable ex) {
			     try {
			       errorReference.set(ex);
			       logger.log(Level.SEVERE, "Exception in Runnable Input Thread " + th.getName() + ": " + ex);
			     } catch(Throwable errorInLogging) {
			       System.err.println(ex.getMessage());
			       System.err.println(errorInLogging.getMessage());
			     } finally {
			       Runtime.getRuntime().exit(1);  
			     }
			   }
			};
			
			// Same handling as the input thread, applied to the writer thread.
			Thread.UncaughtExceptionHandler outEh = new Thread.UncaughtExceptionHandler() {
			   @Override
			   public void uncaughtException(Thread th, Throwable ex) {
			     try {
			       errorReference.set(ex);
			       logger.log(Level.SEVERE, "Exception in Runnable Output Thread " + th.getName() + ": " + ex);
			     } catch(Throwable errorInLogging) {
			       System.err.println(ex.getMessage());
			       System.err.println(errorInLogging.getMessage());
			     } finally {
			       Runtime.getRuntime().exit(1);
			     }
			   }
			};
			
			// Worker count is capped at 4; for example, 8 cores give 4 workers, a chunk queue of 8
			// and a result queue of 8000, while 2 cores give 2, 4 and 4000.
			int  nThreads = Runtime.getRuntime().availableProcessors(), consPoolSize = Math.min(4, nThreads),
					startChunkQSize = 2*consPoolSize, resQSize = startChunkQSize*1000;
			
			// sentinel record telling workers and the writer that input is exhausted
			String poison = "POISON:1:POISON:1:1000:1000:1000";
			// The workers and the writer read only the pill's name, so a blank record carries it.
			SAMRecord poisonPill = new SAMRecord(outputHeader);
			poisonPill.setReadName(poison);
			
			BlockingQueue<ArrayList<SAMRecord[]>> startChunkQ = new ArrayBlockingQueue<>(startChunkQSize);
			// Both queues are bounded, so a fast reader blocks on put once the workers fall
			// behind, and the workers block in turn once the writer falls behind.
			BlockingQueue<SAMRecord> resQ = new ArrayBlockingQueue<>(resQSize);
			
			// The reader is given both queues and the worker count, which lets it signal the end
			// of input to each worker.
			StartChunkReader producer = new StartChunkReader(it, startChunkQ, resQ, cacheSize, consPoolSize);
			Thread inThread = new Thread(producer);
			inThread.setUncaughtExceptionHandler(inEh);
			inThread.start();
			
			ExecutorService consPool = Executors.newFixedThreadPool(consPoolSize);
			ArrayList<Future<MyTotalStats>> statsRes = new ArrayList<>(1);
			
			for (int i = 0; i < consPoolSize; ++i) {
				// Each worker shares both queues and the poison pill, and returns its own stats
				// through its Future.
				StartSetWorker worker = new StartSetWorker(startChunkQ, resQ, poisonPill, consensusMode, umiMismatch, removeMode, filter);
				Future<MyTotalStats> threadStats = consPool.submit(worker);
				statsRes.add(threadStats);
			}
			// The submitted workers run on; the pool's threads end with them.
			consPool.shutdown();
			
			// The writer is told the worker count, which it needs in order to recognise when every
			// worker has finished.
			ResWriter writer = new ResWriter(resQ, fileWriter, poisonPill, consPoolSize);
			Thread outThread = new Thread(writer);
			outThread.setUncaughtExceptionHandler(outEh);
			outThread.start();
			
			// Only catches errors raised before this point; failures that happen later end the JVM
			// from the handlers.
			if (null != errorReference.get()) { return 1; }
			
			for (Future<MyTotalStats> res : statsRes) {
				try {
					// get() blocks until that worker finishes, so stats are concatenated in
					// submission order, not in completion order.
					stats.cat(res.get());
				}
				catch (Exception ex) {
					System.err.print("Exception in callable thread: " + ex);
					logger.log(Level.SEVERE, "processing records failed for {0}", inputBam); return 1;
				}
			}
			
			// Busy-waits until the writer thread finishes, checking for a recorded thread error on
			// each pass.
			do {
				if (null != errorReference.get()) { return 1; }
			} while (outThread.isAlive());
			fileReader.close();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "processing records failed for {0}", inputBam);
			return 1;
		}
		
		return 0;
	}
	
}
