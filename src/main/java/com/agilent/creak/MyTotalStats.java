/*
 * Run-wide statistics accumulator. merge adds one MySetStats, turning its map histograms into
 * dense arrays of 10240 bins, and cat adds another MyTotalStats element by element, so partial
 * totals can be summed in any order. Every counter is added field by field; the min and all
 * histograms are allocated and combined only when singleOnly is false. printOut writes the
 * counters, not the histograms, to standard output.
 */
package main.java.com.agilent.creak;

import java.util.HashMap;
import java.util.Map;

public final class MyTotalStats extends MyStats{
	long numProcessedReads;
	boolean singleOnly;
	/**
	 * Bin count for every histogram; the last bin, 10239, also collects all larger support values.
	 */
	private static final int maxReadSupport = 10240;
	long[] umiReadSupportHist;
	long[] umiReadSupportHistCovered;
	long[] umiMinReadSupportHist;
	long[] umiMinReadSupportHistCovered;
	long[] umiAllReadSupportHist;
	long[] umiAllReadSupportHistCovered;
	
	public MyTotalStats(boolean singleOnly) {
		this.singleOnly = singleOnly;
		umiReadSupportHist = new long[maxReadSupport];
		umiReadSupportHistCovered = new long[maxReadSupport];
		if (!singleOnly) {
			umiMinReadSupportHist = new long[maxReadSupport];
			umiMinReadSupportHistCovered = new long[maxReadSupport];
			umiAllReadSupportHist = new long[maxReadSupport];
			umiAllReadSupportHistCovered = new long[maxReadSupport];
		}
	}
	
	public void merge(MySetStats obj) {
		numInReadPairs += obj.numInReadPairs;
		numInDup += obj.numInDup;
		numInChimeric += obj.numInChimeric;
		numInUnavailable += obj.numInUnavailable;
		numMergedUMI += obj.numMergedUMI;
		numSingleConsensus += obj.numSingleConsensus;
		numDuplexConsensus += obj.numDuplexConsensus;
		numDupReadPairs += obj.numDupReadPairs;
		numFilteredConsensus += obj.numFilteredConsensus;
		numFilteredSingle += obj.numFilteredSingle;
		numChimericConsensus += obj.numChimericConsensus;
		mergeList(umiReadSupportHist, obj.umiReadSupportHist);
		mergeList(umiReadSupportHistCovered, obj.umiReadSupportHistCovered);
		// This object's own singleOnly decides here; a source whose maps are null is skipped
		// inside mergeList.
		if (!singleOnly) {
			mergeList(umiMinReadSupportHist, obj.umiMinReadSupportHist);
			mergeList(umiMinReadSupportHistCovered, obj.umiMinReadSupportHistCovered);
			mergeList(umiAllReadSupportHist, obj.umiAllReadSupportHist);
			mergeList(umiAllReadSupportHistCovered, obj.umiAllReadSupportHistCovered);
		}
	}
	
	public void cat(MyTotalStats obj) {
		numInReadPairs += obj.numInReadPairs;
		numInDup += obj.numInDup;
		numInChimeric += obj.numInChimeric;
		numInUnavailable += obj.numInUnavailable;
		numMergedUMI += obj.numMergedUMI;
		numSingleConsensus += obj.numSingleConsensus;
		numDuplexConsensus += obj.numDuplexConsensus;
		numDupReadPairs += obj.numDupReadPairs;
		numFilteredConsensus += obj.numFilteredConsensus;
		numFilteredSingle += obj.numFilteredSingle;
		numChimericConsensus += obj.numChimericConsensus;
		combineList(umiReadSupportHist, obj.umiReadSupportHist);
		combineList(umiReadSupportHistCovered, obj.umiReadSupportHistCovered);
		if (!singleOnly) {
			combineList(umiMinReadSupportHist, obj.umiMinReadSupportHist);
			combineList(umiMinReadSupportHistCovered, obj.umiMinReadSupportHistCovered);
			combineList(umiAllReadSupportHist, obj.umiAllReadSupportHist);
			combineList(umiAllReadSupportHistCovered, obj.umiAllReadSupportHistCovered);
		}
	}
	
	/**
	 * Adds container2 into container index by index over container's length, so container2 must be
	 * at least as long; arrays built by this class all have maxReadSupport entries. A null or
	 * empty source leaves container unchanged.
	 */
	private void combineList(long[] container, long[] container2) {
		if (container2 == null || container2.length == 0) {
			return;
		}
		for (int i = 0; i < container.length; i++) {
			container[i] += container2[i];
		}
	}
	
	private void mergeList(long[] container, HashMap<Integer, Integer> flow) {
		if (flow == null || flow.isEmpty()) {
			return;
		}
		// Each key is a support value and each value its count, added into the bin of that index.
		// Example: {3=5, 20000=2} adds 5 to bin 3 and 2 to bin 10239; a key of exactly 10239 lands
		// in the same last bin.
		for (Map.Entry<Integer, Integer> e : flow.entrySet()) {
			// support values beyond the histogram size go into the last bin
			if (e.getKey() >= container.length - 1) {
				container[container.length - 1] += e.getValue();
			}
			else {
				container[e.getKey()] += e.getValue();
			}
		}
	}
	
	/**
	 * Prints in a different order from the field declarations, and labels numChimericConsensus as
	 * numConsensusChimeric.
	 */
	public void printOut() {
		System.out.println("numInReadPairs: " + numInReadPairs());
    	System.out.println("numInChimeric: " + numInChimeric());
    	System.out.println("numInUnavailable: " + numInUnavailable());
    	System.out.println("numInDup: " + numInDup());
    	System.out.println("numSingleConsensus: " + numSingleConsensus());
    	System.out.println("numMergedUMI: " + numMergedUMI());
    	System.out.println("numDupReadPairs: " + numDupReadPairs());
    	System.out.println("numDuplexConsensus: " + numDuplexConsensus());
    	System.out.println("numFilteredConsensus: " + numFilteredConsensus());
    	System.out.println("numFilteredSingle: " + numFilteredSingle());
    	System.out.println("numConsensusChimeric: " + numChimericConsensus());
	}
}
