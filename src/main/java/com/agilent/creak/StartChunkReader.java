/*
 * Reader thread body that turns a record stream into chunks of read pairs. Pairs come from
 * Utility.getPairedWithFlushToQ, which is given the iterator, a cache limited to pairCacheSize and
 * resQ, and may return null. Consecutive pairs whose first record shares a reference and alignment
 * start go into one list on chunkQ. At the end, records left in the cache are put on resQ and
 * totalPill empty lists are put on chunkQ as end markers.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

public class StartChunkReader implements Runnable {

	private final SAMRecordIterator it;
	private BlockingQueue<ArrayList<SAMRecord[]>> chunkQ;
	private BlockingQueue<SAMRecord> resQ;
	private int pairCacheSize;
	private int totalPill;
	
	public StartChunkReader(
			final SAMRecordIterator it, 
			final BlockingQueue<ArrayList<SAMRecord[]>> chunkQ, 
			final BlockingQueue<SAMRecord> resQ,
			final int cacheSize,
			final int totalPill) 
	{
		this.it = it;
		this.chunkQ = chunkQ;
		this.resQ = resQ;
		this.pairCacheSize = cacheSize;
		this.totalPill = totalPill;
	}

	@Override
	public void run() {
		System.out.println("INFO: " + Thread.currentThread().getName() + " executing reading!");
		try {
			MyLinkedHashMap<String, SAMRecord> pairCache = new MyLinkedHashMap<String, SAMRecord>(10, 0.75f, true);
			pairCache.setMax(this.pairCacheSize);
			ArrayList<SAMRecord[]> res = new ArrayList<SAMRecord[]>(1);
			
			int prev = -1;
			int curr;
			String prevRef = null;
			String currRef;
			SAMRecord[] pair;
			
			while (this.it.hasNext()) {
				pair = Utility.getPairedWithFlushToQ(this.it, pairCache, this.pairCacheSize, this.resQ);
				if (pair != null) {
					curr = pair[0].getAlignmentStart();
					currRef = pair[0].getReferenceName();
					// start a new chunk whenever the start position changes
					if (curr != prev || !prevRef.equals(currRef)) {
						if (prev != -1) {	// not the first pair
							this.chunkQ.put(res);
							res = new ArrayList<SAMRecord[]>(1);
						}
						prev = curr;
						prevRef = currRef;
					}
					res.add(pair);
				}
			}
			
			// The last open chunk is queued after the loop; it is empty only if no pair was ever
			// formed.
			this.chunkQ.put(res);
			
			if (!this.it.hasNext()) {
				// flush cache
				SAMRecord[] cacheRecs = Utility.flushCache(pairCache);
				for (SAMRecord rec : cacheRecs) {
					this.resQ.put(rec);
				}
				
				// add empty chunks as poison pills
				for (int i = 0; i < this.totalPill; i++) {
					this.chunkQ.put(new ArrayList<SAMRecord[]>());
				}
				System.out.println("INFO: " + Thread.currentThread().getName() + " finished reading and exiting!");
			}
		}
		catch (InterruptedException e) {
			System.err.println("Ignored Interrupted Exception from " + Thread.currentThread().getName());
		}
	}
}
