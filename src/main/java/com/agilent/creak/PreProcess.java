/*
 * Filters the records of an input BAM through a ReadFilter and writes the passing ones to an
 * output file, counting records seen and records passed. doWorkInSingle does this in one loop on
 * the calling thread. doWorkInMulti splits the work into a reader thread filling a queue of record
 * chunks, a pool of ChunkFilter tasks that return their counts, and a ChunkWriter thread draining
 * a queue of filtered records. Both return 0 on success and 1 on failure, and getStats reads the
 * counts afterwards; instances come only from Builder.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreProcess {

	// file based options
	private final File inputBam;
	private final File outputBam;
	private final ReadFilter filter;
	private final File tmpDir;
	private final int outMaxRecsInMem;
	private final boolean keepFiltered;
	
	// performace based options
	private final int chunkSize;
	
	private static final Logger logger = Logger.getLogger(PreProcess.class.getName());
	/**
	 * Totals shared by both modes; they are only added to and never reset, so calling a doWork
	 * method twice accumulates.
	 */
	private Count stats = new Count(0, 0);

	class Count {
		long totalRecNum;
		long passedRecNum;
		
		public Count(long recNum, long resNum) {
			this.totalRecNum = recNum;
			this.passedRecNum = resNum;
		}
	}
	
	/**
	 * Defaults: no temp directory, outMaxRecsInMem of 100000, keepFiltered false and chunks of
	 * 10000 records.
	 */
	public static class Builder {

		// file based options
		private final File inputBam;
		private final File outputBam;
		private final ReadFilter filter;
		private File tmpDir = null;
		private int outMaxRecsInMem = 100000;
		private boolean keepFiltered = false;
		private int chunkSize = 10000;
		
		public Builder(File inputBam, File outputBam, ReadFilter filter) {
			this.inputBam = inputBam;
			this.outputBam = outputBam;
			this.filter = filter;
		}
		
		public Builder tmpDir(File val) {
			this.tmpDir = val;
			return this;
		}
		
		public Builder outMaxRecsInMem(int val) {
			this.outMaxRecsInMem = val;
			return this;
		}
		
		public Builder keepFiltered(boolean val) {
			this.keepFiltered = val;
			return this;
		}
		
		public Builder chunkSize(int val) {
			this.chunkSize = val;
			return this;
		}
		
		public PreProcess build() {
	        return new PreProcess(this);
	    }
	}
	
	private PreProcess(Builder builder) {
		this.inputBam = builder.inputBam;
		this.outputBam = builder.outputBam;
		this.filter = builder.filter;
		this.tmpDir = builder.tmpDir;
		this.outMaxRecsInMem = builder.outMaxRecsInMem;
		this.keepFiltered = builder.keepFiltered;
		this.chunkSize = builder.chunkSize;

	}
	public int doWorkInSingle(String version, String cmd) {
		logger.log(Level.INFO, "pre-processing records for {0}...", this.inputBam);
		try {
			// create reader and writer
	        SamReader fileReader = Utility.getSAMReader(this.inputBam);
	        final SAMRecordIterator it = fileReader.iterator();
	        final SAMFileHeader outputHeader = Utility.getPreProcessOutputHeader(fileReader.getFileHeader(), version, cmd);
	        final SAMFileWriter fileWriter = Utility.getSAMWriter(this.tmpDir, this.outMaxRecsInMem, this.outputBam, outputHeader);
	        
	        // start processing
	        if (!it.hasNext()) {
	        	throw new NullPointerException("No SAM record");
	        }
	        
	        // variable declaration
            SAMRecord rec;
        	SAMRecord pRec;
	        
	        while (it.hasNext()) {
	        	rec = it.next();
	        	// pass returns null for a rejected record and throws for a read without UMI tags,
	        	// which aborts the whole run through the catch below.
	        	pRec = filter.pass(rec);
	        	this.stats.totalRecNum++;
	        	if (pRec != null) {
	        		Utility.hack4PairedSort(pRec);
	        		fileWriter.addAlignment(pRec);
	        		this.stats.passedRecNum++;
	        	}
	        }
	        fileWriter.close();
	        fileReader.close();
			return 0;
		}
		catch (Exception e) {
			System.err.println(e);
			logger.log(Level.SEVERE, "pre-processing records failed for {0}", this.inputBam);
			return 1;
		}
	}
	
	/**
	 * Keys are the names of the fields at positions 0 and 1 of Count's getDeclaredFields, paired
	 * with totalRecNum and passedRecNum.
	 */
	public HashMap<String, Long> getStats() {
		// return stat
		Field[] fields = this.stats.getClass().getDeclaredFields();
		HashMap<String, Long> statsMap = new HashMap<String, Long>();
		statsMap.put(fields[0].getName(), this.stats.totalRecNum);
		statsMap.put(fields[1].getName(), this.stats.passedRecNum);
		return statsMap;
	}
	
	public int doWorkInMulti(String version, String cmd) {
		logger.log(Level.INFO, "pre-processing record chunks for {0}...", this.inputBam);
		
		try {
			// create reader and writer
	        SamReader fileReader = Utility.getSAMReader(this.inputBam);
	        final SAMRecordIterator it = fileReader.iterator();
	        final SAMFileHeader outputHeader = Utility.getPreProcessOutputHeader(fileReader.getFileHeader(), version, cmd);
	        final SAMFileWriter fileWriter = Utility.getSAMWriter(this.tmpDir, this.outMaxRecsInMem, this.outputBam, outputHeader);
	        
	        // Either background thread that dies with an exception records it here; the calling
	        // thread polls it to decide whether to give up.
	        final AtomicReference<Throwable> errorReference = new AtomicReference<Throwable>();
	        final Thread caller = Thread.currentThread();

			Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {
			    @Override
			    public void uncaughtException(Thread th, Throwable ex) {
			    	errorReference.set(ex);
			    	System.err.println("Exception in Runnable Thread " + th.getName() + ": " + ex);
			    	// The caller may be waiting on filters that get no more chunks; wake it up.
			    	caller.interrupt();
			    }
			};
	        
			int nThreads = Runtime.getRuntime().availableProcessors();
			// Always 1, since availableProcessors is at least 1, so one filter task runs and the
			// chunk queue holds 2 chunks.
			int consPoolSize = Math.min(nThreads, 1);
			int chunkQSize = 2 * consPoolSize;
			// End-of-stream marker name handed to both ChunkFilter and ChunkWriter.
			String poison = "POISON:1:POISON:1:1000:1000:1000";
			
	        BlockingQueue<ArrayList<SAMRecord>> chunkQ = new ArrayBlockingQueue<ArrayList<SAMRecord>>(chunkQSize);
	        ChunkReader producer = new ChunkReader(it, chunkSize, chunkQ, consPoolSize);
	        Thread inThread = new Thread(producer);
	        inThread.setUncaughtExceptionHandler(eh);
	        inThread.start();
	        
	        ExecutorService consPool = Executors.newFixedThreadPool(consPoolSize);
	        // Holds single records rather than chunks: with the default chunkSize of 10000 and
	        // chunkQSize of 2, its capacity is 40000.
	        BlockingQueue<SAMRecord> filteredChunkQ = new ArrayBlockingQueue<SAMRecord>(chunkSize * chunkQSize * 2);
	        ArrayList<Future<Long[]>> statsRes = new ArrayList<Future<Long[]>>(1);
	        ChunkFilter fChunk;
	        Future<Long[]> chunkStats;
	        for (int i = 0; i < consPoolSize; i++) {
	        	fChunk = new ChunkFilter(chunkQ, filteredChunkQ, this.filter, poison);
	        	chunkStats = consPool.submit(fChunk);
	        	statsRes.add(chunkStats);
	        }
	        // The submitted filters run on; the pool's threads end with them.
	        consPool.shutdown();
	        
	        ChunkWriter writer = new ChunkWriter(filteredChunkQ, fileWriter, poison, consPoolSize);
	        Thread outThread = new Thread(writer);
	        outThread.setUncaughtExceptionHandler(eh);
	        outThread.start();
			
			// Catches only failures that have already happened; later ones surface through the
			// interrupt or the polling loop.
			if (errorReference.get() != null) {
				return 1;
			}
			
			for(Future<Long[]> res : statsRes) {
		        try {
		            // get blocks until the filter finishes; index 0 is its records seen and index
		            // 1 its records passed. An interrupt from the handler makes get throw, which
		            // returns 1.
		            Long[] numbers = res.get();
		            this.stats.totalRecNum += numbers[0];
		            this.stats.passedRecNum += numbers[1];
		        }
		        catch (Exception ex) {
					System.err.print("Exception in callable thread: " + ex);
		            return 1;
		        }
		    }
			
			// wait for the writer thread to finish
			while (true) {
				if (errorReference.get() != null) {
					return 1;
				}
				if (!outThread.isAlive()) {
					break;
				}
			}
			// The reader is closed only after the writer thread has ended.
			fileReader.close();
			return 0;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "pre-processing in chunks failed for {0}", this.inputBam);
			return 1;
		}
	}
}
