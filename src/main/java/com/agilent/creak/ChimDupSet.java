package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashSet;

//significantly different from DupSet only in the rules for registering a read Pair
public class ChimDupSet extends DupSet {
	private final String rName2;
	private final int leftMost2;
	
	/**
	 * with the right underlying (fake) sort, constructs the HashMap for a new pair of positions
	 * @param rName reference name of the first read
	 * @param leftMost leftmost position of the first read
	 * @param rName2 reference name of the second read
	 * @param leftMost2 leftmost position of the second read
	 * @param umiDist allowed UMI distance
	 */
	public ChimDupSet(String rName, int leftMost, String rName2, int leftMost2, int umiDist) {
		// The third superclass argument is fixed at 0; the second read's reference and start are
		// kept in this class instead.
		super(rName,leftMost,0,umiDist);
		this.rName2=rName2;
		this.leftMost2=leftMost2;
	}
	
	@Override
	public boolean canRegister(SAMRecord[] pair) {
		if(pair == null) {return false;}
		// The read carrying the hack tag is R1, and the other is R2. If pair[0] lacks the tag,
		// pair[1] is taken as R1 without checking it.
		SAMRecord R1 = pair[0].hasAttribute(MyTags.hackTag()) ? pair[0] : pair[1];
		SAMRecord R2 = pair[0].hasAttribute(MyTags.hackTag()) ? pair[1] : pair[0];
		String origPos = R1.getStringAttribute(MyTags.hackTag());
		String[] toks = origPos.split(MyTags.hackTagSep());
		// The tag holds "reference, separator, position". The reference is cut at the last
		// separator, so a reference name that itself contains the separator still matches.
		String origRef = origPos.substring(0, origPos.lastIndexOf(MyTags.hackTagSep()));
		
		// R1 is matched on the position recorded in its tag. R2 is matched on its actual
		// alignment.
		if(!rName.equals(origRef)) { return false;}
		if(leftMost!=Integer.parseInt( toks[toks.length-1])) { return false;}
		if(!rName2.equals(R2.getReferenceName())) { return false;}
		if(leftMost2!=R2.getAlignmentStart()) { return false;}

		return true;
	}
	
	/**
	 * registers a read pair based on its UMI information: if the UMI exists, the pair is passed on to 
	 * the existing consensus to update its call;
	 * if UMI was not encountered, then adds it into the map
	 * @param pair the pair to register; must be compatible with this object
	 * @return the result of updating the existing consensus, or null for a new UMI
	 */
	@Override
	public SAMRecord[] register(SAMRecord[] pair) throws UMILimitException {
		// The UMI is read from pair[0] only.
		String umi = pair[0].getStringAttribute(MyTags.UMISeqSamTag());
		if(!umiMap.containsKey(umi)) 
		{ 
			UMIConsensus uSet = new UMIConsensus(pair);
			uSet.resetCapDiffPairs(10);// TODO: change from arbitrary number
			umiMap.put(umi, uSet); return null; 
		}
		UMIConsensus uSet = umiMap.get(umi);
		return uSet.updateCall(pair);
	}

	/**
	 * collects the calls (merged into duplex where a paired UMI exists) and releases the map
	 * @return the called records
	 */
	@Override
	public ArrayList<SAMRecord> callDuplexConsensus() {
		ArrayList<SAMRecord> res = new ArrayList<SAMRecord>();
		// Keys are copied so the loop's view stays fixed.
		HashSet<String> umiKeys = new HashSet<String>(umiMap.keySet());
		// Each UMI is emitted at most once, because a paired UMI is marked used together with its
		// partner.
		HashSet<String> usedKeys = new HashSet<String>();
		for(String umi: umiKeys) {
			if(usedKeys.contains(umi)) {continue;}
			
			String umi2 = getPairedUmi(umi);
//## skip when there is no duplex pair
			if(!umiKeys.contains(umi2) || umi.contentEquals(umi2)) {
				SAMRecord[] call = umiMap.get(umi).getCall();
				for(SAMRecord r: call) { res.add(r);}
				usedKeys.add(umi);
				continue;
			}
//## prepare pairs for merging: two from each consensus
			if(umiKeys.contains(umi2) && !usedKeys.contains(umi2)) 
			{
				SAMRecord[] call =  umiMap.get(umi).getCall();
				SAMRecord[] call2 =  umiMap.get(umi2).getCall();
				SAMRecord[] duplexCall = mergeForDuplex(call,call2);
				for(SAMRecord r: duplexCall) { res.add(r);}
				usedKeys.add(umi2);
				usedKeys.add(umi);
			}
		}
		// The map is dropped after calling, so this method cannot run twice.
		umiMap = null;
		return res;
	}

	private SAMRecord[] mergeForDuplex(SAMRecord[] call, SAMRecord[] call2) {
		// In each call, the tagged read is read 1. Read 1 merges with read 1, and read 2 with read
		// 2.
		SAMRecord callRead1 = call[0].hasAttribute(MyTags.hackTag()) ? call[0] : call[1];
		SAMRecord callRead2 = call[0].hasAttribute(MyTags.hackTag()) ? call[1] : call[0];
		SAMRecord call2Read1 = call2[0].hasAttribute(MyTags.hackTag()) ? call2[0] : call2[1];
		SAMRecord call2Read2 = call2[0].hasAttribute(MyTags.hackTag()) ? call2[1] : call2[0];
		SAMRecord[] duplex = new SAMRecord[2];		
		try{
			duplex[0] = CigarAddon.getMergedRecord(callRead1, call2Read1);
			duplex[1] = CigarAddon.getMergedRecord(callRead2, call2Read2);
			// The sanity check is inside the try, so a failed position check also falls back to
			// tagging.
			Utility.posSanityCheck(duplex[0],duplex[1]);
		} catch (Exception e) {
			// fall back to tagging when merging fails
			System.err.println("WARNING: tagging instead of merging for the two reads: "+callRead1.getReadName()+", "+call2Read1.getReadName());
			duplex[0] = CigarAddon.tagRecordAsDuplex(callRead1, call2Read1);
			duplex[1] = CigarAddon.tagRecordAsDuplex(callRead2, call2Read2);
		}
		return duplex;
	}

	
}
