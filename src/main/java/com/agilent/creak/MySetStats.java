/*
 * Per-set statistics: the counters inherited from MyStats plus sparse read-support histograms,
 * each a map from a support value to its count. MyTotalStats.merge folds these maps into its
 * fixed-size arrays. The min and all histograms exist only when singleOnly is false; otherwise
 * they stay null and their getters return null.
 */
package main.java.com.agilent.creak;

import java.util.HashMap;

public class MySetStats extends MyStats{
	HashMap<Integer, Integer> umiReadSupportHist;
	HashMap<Integer, Integer> umiReadSupportHistCovered;
	HashMap<Integer, Integer> umiMinReadSupportHist;
	HashMap<Integer, Integer> umiMinReadSupportHistCovered;
	HashMap<Integer, Integer> umiAllReadSupportHist;
	HashMap<Integer, Integer> umiAllReadSupportHistCovered;

	public MySetStats(boolean singleOnly) {
		umiReadSupportHist = new HashMap<Integer, Integer>(1);
		umiReadSupportHistCovered = new HashMap<Integer, Integer>(1);
		// Single-only mode needs just the two plain histograms; MyTotalStats.mergeList skips the
		// maps left null here.
		if (!singleOnly) {
			umiMinReadSupportHist = new HashMap<Integer, Integer>(1);
			umiMinReadSupportHistCovered = new HashMap<Integer, Integer>(1);
			umiAllReadSupportHist = new HashMap<Integer, Integer>(1);
			umiAllReadSupportHistCovered = new HashMap<Integer, Integer>(1);
		}
	}

	public HashMap<Integer, Integer> umiReadSupportHist() {
		return umiReadSupportHist;
	}

	public HashMap<Integer, Integer> umiReadSupportHistCovered() {
		return umiReadSupportHistCovered;
	}
	
	public HashMap<Integer, Integer> umiMinReadSupportHist() {
		return umiMinReadSupportHist;
	}
	
	public HashMap<Integer, Integer> umiMinReadSupportHistCovered() {
		return umiMinReadSupportHistCovered;
	}

	public HashMap<Integer, Integer> umiAllReadSupportHist() {
		return umiAllReadSupportHist;
	}
	
	public HashMap<Integer, Integer> umiAllReadSupportHistCovered() {
		return umiAllReadSupportHistCovered;
	}
}
