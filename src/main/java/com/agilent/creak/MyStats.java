package main.java.com.agilent.creak;

/**
 * Counters shared by per-set and total stats. MyTotalStats.merge and cat add every field one by
 * one, so a new counter must also be added in both places to be totalled.
 */
public class MyStats {
	long numInReadPairs;		 		// # total reads without supplymentary alignment (2 * # read pairs)
	long numInDup;						// # total reads marked duplicate (2 * # duplicate read pairs)
	long numInUnavailable;				// # unavailable reads only with one end mapped
	long numInChimeric;					// # total reads within chimeric read pairs (2 * # chimeric read pairs)
	long numMergedUMI;					// # total UMI's merged by strategy
	long numSingleConsensus;			// # single consensus generated
	long numDuplexConsensus;			// # duplex consensus generated
	long numDupReadPairs;				// # total read pairs for duplex consensus generation (MAPPED + MATEMAPPED)
	long numFilteredConsensus;			// # filtered duplex consensus
	long numFilteredSingle;				// # filtered single consensus
	long numChimericConsensus;			// # chimeric consensus generated
	
	/**
	 * Every counter starts at zero so that merge and cat can add onto it.
	 */
	public MyStats() {
		numInReadPairs = 0;
		numInDup = 0;
		numInUnavailable = 0;
		numInChimeric = 0;
		numMergedUMI = 0;
		numSingleConsensus = 0;
		numDuplexConsensus = 0;
		numDupReadPairs = 0;
		numFilteredConsensus = 0;
		numFilteredSingle = 0;
		numChimericConsensus = 0;
	}
	
	public long numInReadPairs() {
		return numInReadPairs;
	}
	
	public long numInDup() {
		return numInDup;
	}

	public long numInUnavailable() {
		return numInUnavailable;
	}
	
	public long numInChimeric() {
		return numInChimeric;
	}
	
	public long numMergedUMI() {
		return numMergedUMI;
	}
	
	public long numSingleConsensus() {
		return numSingleConsensus;
	}
	
	public long numDuplexConsensus() {
		return numDuplexConsensus;
	}
	
	public long numDupReadPairs() {
		return numDupReadPairs;
	}
	
	public long numFilteredConsensus() {
		return numFilteredConsensus;
	}
	
	public long numFilteredSingle() {
		return numFilteredSingle;
	}
	
	public long numChimericConsensus() {
		return numChimericConsensus;
	}
}
