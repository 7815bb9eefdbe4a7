/*
 * Drains a shared queue of records into a SAM/BAM writer until it has seen totalPill poison
 * records, counting those by read name instead of writing them and closing the writer afterwards.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;

import java.util.concurrent.BlockingQueue;

public class ChunkWriter implements Runnable {
	private final BlockingQueue<SAMRecord> chunkQ;
	private final SAMFileWriter writer;
	private final String poison;
	/**
	 * Number of poison records to wait for; with 4 filter threads each putting one poison, the
	 * loop ends after the fourth.
	 */
	private final int totalPill;
	
	public ChunkWriter(BlockingQueue<SAMRecord> chunkQ, SAMFileWriter writer, String poison, int totalPill) {
		super();
		this.chunkQ = chunkQ;
		this.writer = writer;
		this.poison = poison;
		this.totalPill =totalPill;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 * 
	 * operation:
	 * int totalPoison=0;
	 * while(totalPoison!=totalPill):
	 * 	SAMRecord r = chunkQ.take();
	 * 	if(r.name!=poison)
	 * 		writer.addAlignment(r)
	 * 	else totalPoison++ (residual pills in all producer slots; all poisons are same)
	 * writer.close()
	 */
	@Override
	public void run() {
		System.out.println("INFO: "+Thread.currentThread().getName()+" executing writing!");
		int totalPoison = 0;
		try {
		
		while(true)
		{
			// Checked before each take, so a totalPill of zero closes the writer without blocking.
			if(totalPoison==this.totalPill) {
				System.out.println("INFO: "+Thread.currentThread().getName()+" finished writing and is exiting");
				writer.close();
				return;
			}
			SAMRecord rec = this.chunkQ.take();
			
			if(rec.getReadName()==poison) {
				totalPoison++;
			}
			else {
				Utility.hack4PairedSort(rec);
				writer.addAlignment(rec);
			}
		}
		}catch (InterruptedException e) {
			// Interruption returns without closing the writer.
			System.err.println("Ignored Interrupted Exception from "+Thread.currentThread().getName());
		}
	
	}
}
