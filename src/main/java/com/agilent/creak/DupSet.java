/*
 * Holds every read pair that shares one reference, leftmost start and rightmost end, grouped by
 * UMI into UMIConsensus families. Pairs are first checked with canRegister and added with
 * register; mergeUMI can then fold families whose UMIs lie within dist mismatches of a
 * higher-count family. A final call through callSingleConsensus or callDuplexConsensus emits the
 * consensus records and releases the map, so the set cannot be used after that. In the duplex
 * path, a UMI is paired with the UMI whose two halves are swapped.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DupSet {
	protected final String rName;
	protected final int leftMost;
	private final int rightMost;
	/**
	 * Key is the UMI tag of a pair's first record; the map starts small because most positions
	 * carry few families.
	 */
	protected HashMap<String, UMIConsensus> umiMap;
	protected int dist; // max number of mismatches for UMIs to be merged into one network
	private int numMergedUMI;
	
	public DupSet(String ref, int leftMost, int rightMost, int umiDist) {
		umiMap = new HashMap<>(1);
		this.rName = ref; this.leftMost = leftMost; this.rightMost = rightMost;
		this.dist = umiDist;
	}
	
	public int getNumMergedUMI() { return numMergedUMI; }
	
	/**
	 * The mate without the hack tag is used as the left record, and its end is derived as start
	 * plus the absolute insert size; for example, start 100 with insert size -250 gives 350, which
	 * must equal rightMost.
	 */
	public boolean canRegister(SAMRecord[] pair) {
		if (pair == null) { return false; }
		
		SAMRecord lR = pair[0].hasAttribute(MyTags.hackTag()) ? pair[1] : pair[0];
		
		String ref = lR.getReferenceName();
		if (!this.rName.equals(ref)) { return false; }
		
		int leftMost = lR.getAlignmentStart();
		if (leftMost != this.leftMost) { return false; }
		
		int rightMost = leftMost + Math.abs(lR.getInferredInsertSize());
		if (rightMost != this.rightMost) { return false; }
		
		return true;
	}
	
	/**
	 * The first pair with a new UMI founds a family and returns null; later pairs go to that
	 * family's updateCall, and its return value is passed back to the caller.
	 */
	public SAMRecord[] register(SAMRecord[] pair) throws UMILimitException {
		String umi = pair[0].getStringAttribute(MyTags.UMISeqSamTag());
		if (!umiMap.containsKey(umi)) {
			umiMap.put(umi, new UMIConsensus(pair));
			return null;
		}
		else {
			UMIConsensus uSet = umiMap.get(umi);
			return uSet.updateCall(pair);
		}
	}
	
	/**
	 * Each family is called before its duplicates are flushed. The method returns null rather than
	 * an empty list when no family yields any duplicates, so callers must check for null.
	 */
	public ArrayList<SAMRecord> umiCallAndFlush() {
		ArrayList<SAMRecord> res = new ArrayList<>(1);
		
		for (Map.Entry<String, UMIConsensus> e : umiMap.entrySet()) {
			e.getValue().call();
			
			SAMRecord[] dups = e.getValue().flushDupsAfterCall();
			if (dups != null) { for (SAMRecord r : dups) { res.add(r); } }
		}
		
		if (res.isEmpty()) { return null; }
		return res;
	}
	
	// groups UMIs into networks and collapses each network's leaves into its core UMI
	public ArrayList<SAMRecord> mergeUMI(int mismatch) throws UMILimitException {
		ArrayList<SAMRecord> res = new ArrayList<>(1);
		
		// Arrays are filled in the map's iteration order, so an index i names the same family in
		// both umi and nRead.
		int[] nRead = new int[umiMap.size()];
		String[] umi = new String[umiMap.size()];
		int i = 0;
		for (Map.Entry<String, UMIConsensus> e : umiMap.entrySet()) {
			umi[i] = e.getKey();
			nRead[i] = e.getValue().getSupportPairNum();
			i++;
		}
		
		// With zero or one UMI there is nothing to merge, so an empty list is returned.
		if (umi.length <= 1) { return res; }
		
		int[] networks = buildDirectedNetworks(nRead, umi);
		int sep = -1;
		String coreUMI = null;
		
		// networks lists each network with its core first and ends it with -1; when a -1 is
		// reached, the core of the network just finished is called again so that it includes the
		// leaves merged into it.
		for (int j = 0; j < networks.length; ++j) {
			if (networks[j] == -1) {
				sep = j;
				umiMap.get(coreUMI).callAfterUMIMerge();
			}
			else {
				if (j == networks.length-1) { return res; }
				
				// sep starts at -1, so index 0 and each index right after a -1 hold a network's
				// core.
				if (j == sep + 1) { coreUMI = umi[networks[j]]; }
				else {
					SAMRecord[] flow = this.collapseNetwork(coreUMI, umi[networks[j]]);
					// Counts only leaves actually folded into a core; single-member networks add
					// nothing.
					numMergedUMI++;
					for (SAMRecord r : flow) { res.add(r); }					
				}
			}
		}
		
		return res;
	}
	
	private SAMRecord[] collapseNetwork(String coreUMI, String leafUMI) throws UMILimitException {
		UMIConsensus core = umiMap.get(coreUMI);
		UMIConsensus leaf = umiMap.get(leafUMI);
		
		SAMRecord[] flow = core.umiMerge(leaf);
		umiMap.remove(leafUMI);
		
		return flow;
	}
	
	// from high to low
	private int[] buildDirectedNetworks(int[] nRead, String[] umi) {
		// Greedy clustering: the highest-count UMI not yet used seeds a network, then every later
		// unused UMI within dist mismatches of any member joins it. Output is a flat list of umi
		// indices, with each network ended by -1.
		ArrayList<Integer> res = new ArrayList<>(1);
		
		int [] sInd = Utility.getIndByDescSortInt(nRead);
		// mark is indexed by position in the sorted order, not by umi index.
		int[] mark = new int[sInd.length];
		
		for (int i = 0; i < sInd.length; ++i) {
			if (mark[i] == 1) { continue; }
			
			res.add(sInd[i]);
			mark[i] = 1;
			HashSet<String> network = new HashSet<>(); // temporarily stores nodes used to form a network
			network.add(umi[sInd[i]]);
			
			for (int j = i+1; j < sInd.length; ++j) {
				if (mark[j] == 1) { continue; }
				
				// For example, with dist 1, UMIs AAA with 9 reads, AAT with 5 and GGG with 2 give
				// the list [AAA, AAT, -1, GGG, -1] in index form, since GGG differs from both AAA
				// and AAT at three positions.
				if (this.umiMinDiff(network, umi[sInd[j]]) <= dist) {
					mark[j] = 1;
					network.add(umi[sInd[j]]);
					res.add(sInd[j]);
				}
			}
			
			res.add(-1);
		}
		
		// Second pass: rewrites each network so that its chosen core comes first, followed by the
		// other members in their original order; the separators keep their positions.
		int[] networks = new int[res.size()];
		ArrayList<Integer> tmp = new ArrayList<>();

		for (int i = 0; i < res.size(); ++i) {
			if (res.get(i) == -1) {
				int baseInd = i - tmp.size();
				int coreIdx = -1;

				// When the two largest read counts tie, the core is picked among the families
				// with that count by call score, with read names compared when scores are equal.
				if (tmp.size() > 1 && nRead[tmp.get(0)] == nRead[tmp.get(1)]) {
					long[] scores = new long[tmp.size()];
					for (int j = 0; j < tmp.size(); ++j) {
						String umiStr = umi[tmp.get(j)];
						scores[j] = nRead[tmp.get(j)] == nRead[tmp.get(0)] ? umiMap.get(umiStr).getCallScore() : -1;
					}
					
					int[] scoreInd = Utility.getIndByDescSortLong(scores);
					coreIdx = res.get(baseInd + scoreInd[0]);
					// For each tie on the best score, the family whose first call record has the
					// lexicographically smaller read name is kept.
					for (int k = 1; k < scoreInd.length && scores[scoreInd[0]] == scores[scoreInd[k]]; ++k) {
						int idxInRes2 = res.get(baseInd + scoreInd[k]);
						String nameStr1 = umiMap.get(umi[coreIdx]).getCall()[0].getReadName();
						String nameStr2 = umiMap.get(umi[idxInRes2]).getCall()[0].getReadName();

						coreIdx = nameStr1.compareTo(nameStr2) < 0 ? coreIdx : idxInRes2; 
					}
				}
				else { coreIdx = res.get(baseInd); }
				
				networks[baseInd] = coreIdx;
				int m = baseInd + 1;
				for (Integer n : tmp) {
					if (n == coreIdx) { continue; }
					networks[m] = n;
					m++;
				}
				
				networks[i] = res.get(i);

				tmp = new ArrayList<>();
			}
			else { tmp.add(res.get(i)); }
		}
		
		return networks;
	}
	
	/**
	 * Counts differing positions, skipping any position where the candidate has '-', and returns
	 * the smallest count over all network members; the loop indexes both strings up to the
	 * candidate's length.
	 */
	private int umiMinDiff(HashSet<String> network, String umiStr) {
		int minDiff = Integer.MAX_VALUE;
		
		for (String n : network) {
            int diff = 0;
            
            for (int i = 0; i < umiStr.length(); ++i) {
            	if (umiStr.charAt(i) == '-' || umiStr.charAt(i) == n.charAt(i)) { continue; }
            	else { diff++; }
            }
            
            minDiff = Math.min(minDiff, diff);
		}
		
		return minDiff;
	}
	
	/**
	 * Emits every family's call as it is and then nulls the map, so any later use of this set
	 * fails.
	 */
	public ArrayList<SAMRecord> callSingleConsensus() {
		ArrayList<SAMRecord> res = new ArrayList<>();
		
		for (Map.Entry<String, UMIConsensus> e : umiMap.entrySet()) {
			SAMRecord[] call = e.getValue().getCall();
			for (SAMRecord r : call) { res.add(r); }
		}
		
		umiMap = null;
		return res;
	}
	
	public ArrayList<SAMRecord> callDuplexConsensus() {
		ArrayList<SAMRecord> res = new ArrayList<>();
		
		// A copy of the key set is iterated, which keeps the loop independent of the map.
		HashSet<String> umiKeys = new HashSet<>(umiMap.keySet());
		HashSet<String> usedKeys = new HashSet<>();
		
		for (String umi : umiKeys) {
			if (usedKeys.contains(umi)) { continue; }
			
			String umi2 = getPairedUmi(umi);
			// A UMI with no swapped partner present, or one that equals its own swap, is emitted
			// as a single-strand call.
			if (!umiKeys.contains(umi2) || umi.contentEquals(umi2)) {
				SAMRecord[] call = umiMap.get(umi).getCall();
				for (SAMRecord r : call) { res.add(r); }
				usedKeys.add(umi);
				
				continue;
			}
			
			// Both strands are present and unused, so their calls are merged into one duplex pair
			// and both keys are marked used.
			if (umiKeys.contains(umi2) && !usedKeys.contains(umi2)) {
				SAMRecord[] call = umiMap.get(umi).getCall();
				SAMRecord[] call2 = umiMap.get(umi2).getCall();
				SAMRecord[] duplexCall = mergeForDuplex(call, call2);
				
				for (SAMRecord r : duplexCall) { res.add(r); }
				usedKeys.add(umi2); usedKeys.add(umi);
			}
		}
		
		umiMap = null;
		return res;
	}

	/**
	 * Swaps the two halves around the middle character; for example, AC-GT has its separator at
	 * index (5-1)/2 = 2 and becomes GT-AC.
	 */
	protected String getPairedUmi(String umi) {
		if (umi == null || umi.isEmpty()) { return null; }
		
		int hyphen_idx = (umi.length() - 1)/2;
		return umi.substring(hyphen_idx+1) + umi.charAt(hyphen_idx) + umi.substring(0, hyphen_idx);
	}
	
	private SAMRecord[] mergeForDuplex(SAMRecord[] call, SAMRecord[] call2) {
		// In each call, the record with a negative insert size is taken as the left record, so
		// that left is merged with left and right with right.
		SAMRecord callLeft = call[0].getInferredInsertSize() < 0 ? call[0] : call[1];
		SAMRecord callRight = call[0].getInferredInsertSize() < 0 ? call[1] : call[0];
		SAMRecord call2Left = call2[0].getInferredInsertSize() < 0 ? call2[0] : call2[1];
		SAMRecord call2Right = call2[0].getInferredInsertSize() < 0 ? call2[1] : call2[0];
		
		SAMRecord[] duplex = new SAMRecord[2];
		
		try {
			duplex[0] = CigarAddon.getMergedRecord(callLeft, call2Left);
			duplex[1] = CigarAddon.getMergedRecord(callRight, call2Right);
			Utility.posSanityCheck(duplex[0], duplex[1]);
		}
		catch (Exception e) {
			// If merging or the position check throws, both records are tagged as a duplex
			// instead, so a pair is still emitted.
			System.err.println("WARNING: tagging instead of merging for the two reads: " + callLeft.getReadName() + ", " + call2Left.getReadName());
			
			duplex[0] = CigarAddon.tagRecordAsDuplex(callLeft, call2Left);
			duplex[1] = CigarAddon.tagRecordAsDuplex(callRight, call2Right);
		}
		
		return duplex;
	}
}
