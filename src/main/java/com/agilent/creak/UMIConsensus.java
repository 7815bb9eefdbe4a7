package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Tracks every pair sharing one start, strand and UMI. diffPairs, seqFreq and seqScore are
 * index-aligned: entry i holds one distinct sequence pair, how many pairs had that sequence, and
 * the score of the pair kept for it.
 */
public class UMIConsensus {
   /*
    * This class is used to keep track of all the template/molecular pairs 
    * in a region with the same start, strand and UMI. The main goal is to
    * determine best pairs to be called as the consensus and mark the rest 
    * of pairs as duplicates.
    */
   
   private SAMRecord[] call;  // winner rec pair
   /**
    * Equals seqScore times seqFreq of the winner. An int score times an int count can pass the int
    * range, so this is a long.
    */
   private long callScore;     // winner's score, long b/c need to multiple with freq

   // max family size allowed
   private final int maxUMIFamilySize = Integer.MAX_VALUE - 10;
   private final String errMsg =  // used when the family size limit is reached
         "downsample the data! the largest MBC family size is " + 
            this.maxUMIFamilySize;
   
   // max number of duplicate names in tag
   private final int capDupNames = 50; 
   /**
    * Once this many distinct sequences are stored, any pair with a new sequence is marked
    * duplicate at once and gets no entry.
    */
   private int capDiffPairs = 500;
   /**
    * The first pair is counted by the constructor, and every other pair is counted when it becomes
    * a loser. After call() this is the whole family: three distinct pairs give 1 + 2 losers = 3.
    */
   private int dupNum;
   private ArrayList<SAMRecord[]> diffPairs;
   private ArrayList<String> dupName;  // capped @ capDupNames
   private ArrayList<Integer> seqFreq;
   private ArrayList<Integer> seqScore;
   
   // constructor for any type of the first read pair 
   public UMIConsensus(SAMRecord[] pair) {
      // new consensus, initialize all with the first pair
      this.diffPairs = new ArrayList<SAMRecord[]>(1);
      this.dupName = new ArrayList<String>(1);
      this.seqFreq = new ArrayList<Integer>(1);
      this.seqScore = new ArrayList<Integer>(1);
   
      // add first data
      this.diffPairs.add(pair);
      this.seqFreq.add(Integer.valueOf(1));
      this.seqScore.add(this.getScore(pair));
      // Counts the first pair. This is the count that stands for the final call.
      this.dupNum++;
   }

   /**
    * Holds the full family size only after call() has marked the remaining losers.
    */
   public int getSupportPairNum() {return this.dupNum;}
   public SAMRecord[] getCall() {return this.call;}
   public long getCallScore() {return this.callScore;}
   /**
    * Returns the live list rather than a copy; umiMerge reads another family's list through this.
    */
   public ArrayList<String> getDupNames() {return this.dupName;}   // capped
   /**
    * Only affects pairs added afterwards. Entries already stored above a lower cap are kept.
    */
   public void resetCapDiffPairs(int val) {this.capDiffPairs = val;}
   
   /**
    * Must run before call(), which sets seqFreq and seqScore to null. Returns the pair made
    * duplicate in this step, or null if the pair was stored as a new sequence. A pair already
    * flagged duplicate is returned as is and not counted.
    */
   public SAMRecord[] updateCall(SAMRecord[] pair) throws UMILimitException {
      // pair already marked as duplicate is returned unchanged
      if (pair[0].getDuplicateReadFlag()){return pair;}

      boolean hasSame = false;
      SAMRecord[] loser = null;
      SAMRecord[] ref;
      int i = 0;
      // Stored entries are distinct by construction, so at most one ref can match.
      while (i < this.diffPairs.size()) {
         ref = this.diffPairs.get(i);
         if (this.isSameSeq(pair, ref)){
            hasSame = true;
            loser = this.keepWinner(pair, ref, i);
         }
         i++;
      }
      if (!hasSame) {  
         // no same, new pair
         if (this.diffPairs.size() < this.capDiffPairs) {
            this.diffPairs.add(pair);
            this.seqFreq.add(Integer.valueOf(1));
            this.seqScore.add(this.getScore(pair));
         }
         else {  // more than this.capDiffPairs
            loser = markAsLoser(pair);
         }
      }
      return loser;
   }
   
   /**
    * Sets the pair to be a dup and plays dup related book keeping
    * 
    * @param pair
    * @return pair, which is now a dup
    */
   private SAMRecord[] markAsLoser(SAMRecord[] pair) {
      // Every loser is counted here, including those whose names are not kept.
      this.dupNum++;
      // Names past the cap are dropped, but the pair is still counted in dupNum.
      if (this.dupName.size() < this.capDupNames){
         dupName.add(pair[0].getReadName()); 
      }
      // update sam pair flag
      for (SAMRecord r: pair){
         r.setDuplicateReadFlag(true);
      } 
      return pair;
   }
   
   /**
    * resolve when sequences are the same, add one to freq, 
    * keep the higher scoring pair and return the losing pair.
    * 
    * @param query
    * @param ref
    * @param index
    * @return the losing pair
    */
   private SAMRecord[] keepWinner(SAMRecord[] query, SAMRecord[] ref, int index) throws UMILimitException {

      // add 1 to seq freq;
      int count = this.seqFreq.get(index) + 1;
      this.seqFreq.set(index, count);

      // get scores for both query and ref pairs
      int qScore = this.getScore(query);
      int rScore = this.seqScore.get(index);

      // UMI family size is capped
      if (this.dupNum >= this.maxUMIFamilySize){
         throw new UMILimitException(this.errMsg);
      }

      // The read name breaks a tie, so the winner does not depend on input order.
      if (qScore > rScore || (qScore == rScore && query[0].getReadName().compareTo(ref[0].getReadName()) < 0)) {
         // higher score wins or lower qname wins (in case of tie)
         this.diffPairs.set(index, query);
         this.seqScore.set(index, qScore);
         return this.markAsLoser(ref);  // the loser goes home
      }
      else 
         return this.markAsLoser(query);  // the loser goes home         
   }
   
   /**
    * Computes the score of a template/molecular pair as the product of
    * the average base quality and (1 + MAPQ) of both reads.
    * 
    * @param query
    * @return
    */
   private int getScore(SAMRecord[] query) {
      // Example: average qualities 30 and 40 with MAPQ 60 on both reads give 30*61*40*61 =
      // 4,465,200. The largest case, 93*255*93*255 = 562,401,225, still fits in an int.
      int q1 = this.getAverage(query[0].getBaseQualityString());
      int q2 = this.getAverage(query[1].getBaseQualityString());
      // MAPQ 255 (unavailable) counts as 0
      int mq1 = (query[0].getMappingQuality() == SAMRecord.UNKNOWN_MAPPING_QUALITY) ? 0 : query[0].getMappingQuality();
      int mq2 = (query[1].getMappingQuality() == SAMRecord.UNKNOWN_MAPPING_QUALITY) ? 0 : query[1].getMappingQuality();
      
      return q1 * (1 + mq1) * q2 * (1 + mq2);
   }
   
   /**
    * Calculates the avg PHRED of the standard ascii quality string
    * 
    * @param baseQuals
    * @return
    */
   private int getAverage(String baseQuals){
      int sum = 0;

      int len = baseQuals.length();
      for(int i = 0; i < len; i++) {
         sum += baseQuals.charAt(i);
      }
      // Phred+33 average with integer division. "II5" gives 199/3 = 66, minus 33 = 33. An empty
      // string throws ArithmeticException.
      return sum/len - 33;
   }
   
   
   /**
    * Compare two pairs: the right legs need to be the same and 
    * the left legs need to be the same.
    * 
    * @param query
    * @param ref
    * @return true if same, else false.  If RL or RR length is not the same it will 
    * return false.
    */
   private boolean isSameSeq(SAMRecord[] query, SAMRecord[] ref) {
      // the read carrying the hack tag is the right leg
      SAMRecord qR;
      // hack4PairedSort tags exactly one read of a moved pair, so legs are compared right to right
      // and left to left whatever the array order.
      qR = (query[0].hasAttribute(MyTags.hackTag())) ? query[0] : query[1]; 
      SAMRecord qL = (query[0].hasAttribute(MyTags.hackTag())) ? query[1] : query[0];
      SAMRecord rR = (ref[0].hasAttribute(MyTags.hackTag())) ? ref[0] : ref[1]; 
      SAMRecord rL = (ref[0].hasAttribute(MyTags.hackTag())) ? ref[1] : ref[0];
      byte[] qRSeq = qR.getReadBases();
      byte[] rRSeq = rR.getReadBases();
      byte[] qLSeq = qL.getReadBases();
      byte[] rLSeq = rL.getReadBases();

      // This is a quick early exit; Arrays.equals would also reject different lengths.
      if (qRSeq.length != rRSeq.length || qLSeq.length != rLSeq.length){
         return false;
      }

      if (!Arrays.equals(qRSeq, rRSeq)) {return false;}
      if (!Arrays.equals(qLSeq, rLSeq)) {return false;}

      return true;
   }
   
   /**
    * Chooses the calls from the diff reads with this same MBC+UMI.
    */
   public void call(){
      // Weights each sequence by its frequency. A score of 4,465,200 seen 600 times gives
      // 2,679,120,000, which is past the int range, hence long.
      long[] wScore = new long[this.diffPairs.size()];
      long max = 0;
      int i = 0;
      while (i < this.diffPairs.size()){
         wScore[i] = (long)this.seqScore.get(i) * (long)this.seqFreq.get(i);
         max = Math.max(max, wScore[i]);
         i++;
      }
      // get ties first
      ArrayList<Integer> equals = new ArrayList<>();
      i = 0;
      while (i < wScore.length) {if(wScore[i] == max) {equals.add(i);} i++;}
      // Edit distance is consulted only for ties.
      int winner = equals.get(0);
      if (equals.size() > 1){winner = this.compareByEditDistance(equals);}

      // Call at most once per object: the lists it nulls are needed by a second call.
      this.call = this.diffPairs.get(winner);
      this.callScore = (long)this.seqScore.get(winner) * (long)this.seqFreq.get(winner);
      
      // win pair is no longer dup
      this.diffPairs.remove(winner);
      
      this.seqFreq = null;
      this.seqScore = null;
      // This must follow the removal so that the winner is not marked duplicate.
      this.addTagsToCall();
   }
   
   /**
    * when there is a tie compare edit distance and return the winner index
    * 
    * @return index of winner
    */
   private int compareByEditDistance(ArrayList<Integer> equals) {
      // Returns an index into diffPairs, not into equals. Each tied pair needs an NM tag:
      // getIntegerAttribute returns null when the tag is absent, and unboxing that null throws.
      int[] dist = new int[equals.size()];
      int resIdx = -1;

      for (int i = 0; i < equals.size(); i++) { 
         SAMRecord[] rec = this.diffPairs.get(equals.get(i));
         // edit distance from the NM tag
         dist[i] = rec[0].getIntegerAttribute("NM") + rec[1].getIntegerAttribute("NM");
      }
      int[] distInd = Utility.getIndByAscSortInt(dist);

      // pick the first with the smallest dist; among those with the same dist pick the one with
      // the smallest qname, and stop at the first larger dist
      resIdx = equals.get(distInd[0]);
      int i = 1;
      while (i < distInd.length && dist[distInd[0]] == dist[distInd[i]]) {
         // the same, compare qnames with the best so far
         String nameStr1 = this.diffPairs.get(resIdx)[0].getReadName();
         String nameStr2 = this.diffPairs.get(equals.get(distInd[i]))[0].getReadName();
         resIdx = (nameStr1.compareTo(nameStr2) < 0) 
               ? resIdx
                     : equals.get(distInd[i]);
         i++;
      }
      return resIdx;
   }
   
   /**
    * Tags are written after the losers are counted, so the read number covers the whole family.
    */
   private void addTagsToCall() {
      // loosers get tagged
      markAndAddDups();
      
      // modify winner's tags, give # of reads and dup names
      for (SAMRecord rec: this.call) {
         rec.setAttribute(MyTags.umiReadNum(), this.dupNum);
         String dupNameStr = String.join(",", this.dupName);
         rec.setAttribute(MyTags.dupName(), dupNameStr);
      }
      
   }
   
   /** 
    * Sets the rest of the pairs as dup
    * 
    */
   private void markAndAddDups() {
      // set dup flag
      for (SAMRecord[] rec: this.diffPairs) {
         markAsLoser(rec);
      }
   }
   
   /**
    * Can be called right after call call(), to write rest of reads to the file
    * Changes diffPairs field. 
    * 
    * @return the remaining records, or null if there are none
    */
   public SAMRecord[] flushDupsAfterCall(){
      // Flattens the losers as read0, read1, read0, read1 and so on; 3 losing pairs give 6
      // records. Returns null when only the call remained.
      SAMRecord[] res = null;
      if (this.diffPairs.isEmpty()) {return res;}
      
      res = new SAMRecord[2*this.diffPairs.size()];
      int k = 0;
      while(k < this.diffPairs.size()){
         res[2*k] = this.diffPairs.get(k)[0];
         res[2*k+1] = this.diffPairs.get(k)[1];
         k++;
      }
      
      // The object cannot be flushed again after this.
      this.diffPairs = null;
      return res;
   }
   
   /**
    * 
    * @param obj
    * @return  a dup to write to outbam, which falls back to the caller obj
    */
   public SAMRecord[] umiMerge(UMIConsensus obj) throws UMILimitException {
      // Both this object and obj must already have run call(). obj's family is folded into this
      // one, and obj's call is returned as a duplicate.
      SAMRecord[] objCall = obj.getCall();
      
      // Written as a subtraction so that the check itself cannot overflow an int.
      if (this.maxUMIFamilySize - this.dupNum < obj.getSupportPairNum()){
      
         throw new UMILimitException(this.errMsg);
      }
      
      // obj's count already includes its own call.
      this.dupNum += obj.getSupportPairNum();
      if (this.dupName.size() < this.capDupNames){
         // obj's call name goes first, then obj's duplicate names until the cap is reached.
         this.dupName.add(objCall[0].getReadName());
      }
      ArrayList<String> objDups = obj.getDupNames(); 
         
      int i = 0;
      while (i < objDups.size() && this.dupName.size() < this.capDupNames){
         dupName.add(objDups.get(i));
         i++;
      }
      
      // remove consensus tags from the merged call
      for (SAMRecord r: objCall){
         this.untagCall(r);
      }
      
      return objCall;
   }

   /**
    * Call after UMIMerge() to make edits to the tags.
    * 
    */
   public void callAfterUMIMerge() {
      // modify winner's tags, give # of reads and dup names
      for (SAMRecord rec: this.call) {
         // Rewrites the call's tags with the merged count and names.
         rec.setAttribute(MyTags.umiReadNum(), this.dupNum);
         String dupNameStr = String.join(",", this.dupName);
         rec.setAttribute(MyTags.dupName(), dupNameStr);
      }
   }
   
   /**
    * Removes consensus tags and marks the record as duplicate
    * 
    * @param rec the call
    */
   private void untagCall(SAMRecord rec) {
      // In htsjdk, setting an attribute to null removes the tag.
      rec.setAttribute(MyTags.umiReadNum(), null);
      rec.setAttribute(MyTags.dupName(), null);
      rec.setDuplicateReadFlag(true);
   }

}
