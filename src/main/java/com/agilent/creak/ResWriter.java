/*
 * Writer thread body: takes records from a shared queue and writes each one until it has seen
 * totalPill poison records, then closes the SAMFileWriter and ends.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;

import java.util.concurrent.BlockingQueue;

public class ResWriter implements Runnable {

	private final BlockingQueue<SAMRecord> chunkQ;
	private final SAMFileWriter writer;	// not thread-safe
	private final SAMRecord poison;
	private final int totalPill;
	
	public ResWriter(final BlockingQueue<SAMRecord> chunkQ, final SAMFileWriter writer, final SAMRecord poison, final int totalPill) {
		this.chunkQ = chunkQ;
		this.writer = writer;
		this.poison = poison;
		this.totalPill = totalPill;
	}
	
	@Override
	public void run() {
		System.out.println("INFO: " + Thread.currentThread().getName() + " executing writing!");
		int totalPoison = 0;
		try {
			while (true) {
				if (totalPoison == this.totalPill) {
					System.out.println("INFO: " + Thread.currentThread().getName() + " finished writing and is exiting");
					this.writer.close();
					break;
				}
				// get the record from BlockingQueue
				SAMRecord rec = this.chunkQ.take();
		    	// check whether POISON received, exit if true
		    	if (rec.getReadName() == this.poison.getReadName()) {
	    			totalPoison++;
		    	}
		    	else {
		    		Utility.deHack4PairedSort(rec);
		    		// add the record into writer
					this.writer.addAlignment(rec);
		    	}
			}
		}
		catch (InterruptedException e) {
			// An interrupt ends the thread without closing the writer.
			System.err.println("Ignored Interrupted Exception from " + Thread.currentThread().getName());
		}
	}
}
