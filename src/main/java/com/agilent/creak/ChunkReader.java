package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

/**
 * reads a chunk from the sam/bam file and puts them into a synchronized data structure, which will pass them onto the next stage
 */
public class ChunkReader implements Runnable {
	private final SAMRecordIterator it;
	private final int chunkSize;
	private BlockingQueue<ArrayList<SAMRecord>> chunkQ;
	private int totalPill;
	
	ChunkReader(SAMRecordIterator it, int chunkSize, BlockingQueue<ArrayList<SAMRecord>> chunkQ, int totalPill)
	{
		this.it=it;
		this.chunkSize = chunkSize;
		this.chunkQ = chunkQ;
		this.totalPill = totalPill;
	}
	
	/**
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 * operation:
	 * try {
	 * while(true):
	 * 		if(it.hasNext):
	 * 			res = new ArrayList<Records>()
	 * 			for i=0:chunkSize-1:
	 * 				if it.hasNext: res.append(it.next)
	 * 			chunkQ.put(res)
	 * 		else: (this thread has visited the end)
	 * 			for i=0:totalPill-1: chunkQ.put(empty)
	 * 			break;
	 * 		
	 * 	//catch Interrupted-exception and end the thread here
	 * 	}
	 */

	@Override
	public void run() {
		System.out.println("INFO: "+Thread.currentThread().getName()+" executing reading!");
		try {
			while(true)
			{
				if(it.hasNext())
				{
				ArrayList<SAMRecord> res = new ArrayList<SAMRecord>(1);
				// Chunks stop early at the end of input. Because hasNext is checked first, a chunk
				// is never empty, so an empty list always means the end.
				for(int i=0;i<this.chunkSize && it.hasNext();i++) {
					res.add(it.next()); 
				}
				chunkQ.put(res);
				}
				else
				{
					// One empty list per consumer, so every filter thread sees its own end marker.
					for(int i=0;i<totalPill;i++) { chunkQ.put(new ArrayList<SAMRecord>());}
					System.out.println("INFO: "+Thread.currentThread().getName()+" finished reading and exiting!");
					return;
				}
			}
			
		}catch (InterruptedException ex)
		{
			// On interruption the thread returns without sending end markers.
			System.err.println("Ignored Interrupted Exception from "+Thread.currentThread().getName());
		}
		
	}
	
}
