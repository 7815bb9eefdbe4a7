package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

public class ChunkFilter implements Callable<Long[]> {
/**
 * operates on chunks (list of records), consult the underlying ReadFilter to filter the passed ones to a downstream 
 * sync queue
 */
	/**
	 * 
	 * @param chunkQ is source queue for reading chunks of the input
	 * @param filteredChunkQ is the sink for writing the filtered chunks
	 * @param filter is to filter reads as they pass by
	 * @param poison is the read name marking the poison record
	 */
	public ChunkFilter(BlockingQueue<ArrayList<SAMRecord>> chunkQ, BlockingQueue<SAMRecord> filteredChunkQ, ReadFilter filter, String poison) {
		super();
		this.chunkQ = chunkQ;
		this.filteredChunkQ = filteredChunkQ;
		this.filter = filter;
		this.poison = poison;
	}

	private BlockingQueue<ArrayList<SAMRecord>> chunkQ;
	private BlockingQueue<SAMRecord> filteredChunkQ;
	private final ReadFilter filter;
	private final String poison;
	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	/**
	 * operation description
	 * Long[] stats = {0,0} //seen, passed
	 * 
	 * take a chunk
	 * if chunk is empty: filtered.put(poison); terminate
	 * for each read in chunk:
	 * 	p =  filter.pass(read)
	 * 	stats[0]++; //seen
	 * 	if p: stats[1]++;
	 * 		filtered.put(p)
	 * 
	 * return stats
	 */
	public Long[] call() {
		System.out.println("INFO: "+Thread.currentThread().getName()+" executing filtering");
		// stats[0] counts reads seen and stats[1] counts reads passed.
		Long[] stats = {0L,0L};
		// The writer reads only the poison's name, so a blank record carries it.
		SAMRecord poisonPill=new SAMRecord(null);
		poisonPill.setReadName(poison);
		
		try
		{
			while(true)
			{
				ArrayList<SAMRecord> chunk=chunkQ.take();
				//an empty chunk marks the end of input: pass the poison on
				if(chunk != null && chunk.isEmpty())
				{
					filteredChunkQ.put(poisonPill);
					System.out.println("INFO: "+Thread.currentThread().getName()+" finished filtering and is exiting");
					return stats;
				}
			
				for (int i=0;i<chunk.size();i++)
				{
					SAMRecord rec = chunk.get(i);
					SAMRecord p = this.filter.pass(rec);
					stats[0]++;
					// A null from the filter drops the read.
					if(p!=null)
					{
						stats[1]++;
						this.filteredChunkQ.put(p);
					}
				}
			}
		} catch (InterruptedException e) {
			// On interruption the thread returns partial counts without forwarding a poison.
			System.err.println("Ignored Interrupted Exception from "+Thread.currentThread().getName());
		}
		
		return stats;
	}

}
