package main.java.com.agilent.creak;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.stream.IntStream;

/**
 * Static helpers for BAM input and output, read pairing and the mate-position swap.
 */
public class Utility {
   
   /**
    * Prevent construction of this utility Class.
    */
   private Utility() {
      
   }

   /**
    * Opens a reader for the input file.
    * 
    * @param inputBam
    * @return
    */
   public static SamReader getSAMReader(File inputBam) {
      // SILENT stringency lets malformed records through without warnings, while CRC checks stay
      // on.
      SamReaderFactory inFact = SamReaderFactory.makeDefault()
            .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS, SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
            .validationStringency(ValidationStringency.SILENT);

      return inFact.open(inputBam);
   }

   /**
    * Used by preprocess command line
    * 
    * @param header
    * @param version
    * @param cmd
    * @return
    */
   public static SAMFileHeader getPreProcessOutputHeader(SAMFileHeader header, String version, String cmd) {
      SAMProgramRecord pgr = new SAMProgramRecord("PreProcess");
      pgr.setProgramName("CReaK @ Example Labs, Inc.");
      pgr.setProgramVersion(version);
      pgr.setCommandLine(cmd);
      header.addProgramRecord(pgr);

      // The header declares coordinate order, which the writer's sort and index depend on.
      header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
      return header;
   }

   /**
    * Used by dedup command line
    * 
    * @param header
    * @param version
    * @param cmd
    * @return
    */
   public static SAMFileHeader getDedupOutputHeader(SAMFileHeader header, String version, String cmd) {
      SAMProgramRecord pgr = new SAMProgramRecord("Dedup");
      pgr.setProgramName("CReaK @ Example Labs, Inc.");
      pgr.setProgramVersion(version);
      pgr.setCommandLine(cmd);
      header.addProgramRecord(pgr);

      header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
      return header;
   }

   /**
    * 
    * @param outMaxRecsInMem
    * @param outputBam
    * @return
    */
   public static SAMFileWriter getSAMWriter(File tmpDir, int outMaxRecsInMem, File outputBam, SAMFileHeader outputHeader) { 
      SAMFileWriterFactory outFact = new SAMFileWriterFactory()
            .setCreateIndex(true)
            .setTempDirectory(tmpDir)
            .setMaxRecordsInRam(outMaxRecsInMem);
      
      // With presorted false the writer sorts by itself. It spills to tmpDir past outMaxRecsInMem
      // records and builds an index.
      return outFact.makeSAMOrBAMWriter(outputHeader, false, outputBam);
   }

   /**
    * Writes all records to the file in the order they were submitted.
    * 
    * @param samRecords
    */
   public static void flush(SAMFileWriter fileWriter, SAMRecord[] samRecords) {
      if (samRecords == null) { return; }
      if (samRecords.length == 0) { return; }

      for (SAMRecord rec: samRecords){
         fileWriter.addAlignment(rec);
      }
   }
   
   /**
    * Restores the original positions and writes all records to the file
    * in the order they were submitted.
    * 
    * @param samRecords
    */
   public static void flushWithDeHack(SAMFileWriter fileWriter, SAMRecord[] samRecords) {
      if (samRecords == null) { return; }
      if (samRecords.length == 0) { return; }

      for (SAMRecord rec: samRecords){
         // Positions are restored before adding, because the writer sorts on the current position.
         deHack4PairedSort(rec);
         fileWriter.addAlignment(rec);
      }
   }

   /**
    * Restores the original positions and writes a list of records to the file.
    * 
    * @param fileWriter
    * @param samRecords
    */
   public static void flushListWithDeHack(SAMFileWriter fileWriter, ArrayList<SAMRecord> samRecords) {
      if (samRecords == null) { return; }
      if (samRecords.isEmpty()) { return; }

      for (SAMRecord rec: samRecords){
         deHack4PairedSort(rec);
         fileWriter.addAlignment(rec);
      }
   }
   
   /**
    * Moves a paired read to its mate's position so that both reads of a pair
    * sort together. Applies when the read is on the same reference and starts
    * after its mate (or at the same start and is not first of pair), or when
    * its reference sorts before the mate's reference. The original position
    * is stored as an attribute so it can be recovered later.
    * 
    * @param rec
    */
   public static void hack4PairedSort(SAMRecord rec) {
      // Unpaired reads are never touched. Example: a read on chr1 at 1500 whose mate is at 1200
      // moves to 1200, and the tag holds "chr1", the separator and "1500".
      if (rec.getReadPairedFlag()) {
         if (hasBiggerOrEqualLeftMost(rec)) {
            String origPos = rec.getReferenceName() + MyTags.hackTagSep() + rec.getAlignmentStart();
            String r1Chr = rec.getMateReferenceName();
            int r1Start = rec.getMateAlignmentStart();
            rec.setReferenceName(r1Chr);
            rec.setAlignmentStart(r1Start);
            rec.setAttribute(MyTags.hackTag(), origPos);

         } else if (!rec.getReferenceName().equals(rec.getMateReferenceName()) && isFirstByRef(rec)) {
            String origPos = rec.getReferenceName() + MyTags.hackTagSep() + rec.getAlignmentStart();
            String r1Chr = rec.getMateReferenceName();
            int r1Start = rec.getMateAlignmentStart();
            rec.setReferenceName(r1Chr);
            rec.setAlignmentStart(r1Start);
            rec.setAttribute(MyTags.hackTag(), origPos);

         }
      }
   }
   
   /**
    * true if first in lexographical
    * 
    * @param rec
    * @return
    */
   private static boolean isFirstByRef(SAMRecord rec) {
      String thisRef = rec.getReferenceName();
      String mateRef = rec.getMateReferenceName();
      // This is string order, not header order: "chr10" sorts before "chr2".
      if (thisRef.compareTo(mateRef) < 0) {
         return true;
      }
      return false;
   }

   /**
    * Returns true when read and mate are on the same reference and the read
    * starts after its mate, or at the same start and is not first of pair.
    * 
    * @param rec
    * @return
    */
   private static boolean hasBiggerOrEqualLeftMost(SAMRecord rec) {
      if (!rec.getReferenceName().equals(rec.getMateReferenceName())) {
         return false;
      }
      // On the same start only the second-of-pair read moves, so one read of the pair carries the
      // tag.
      if (rec.getAlignmentStart() == rec.getMateAlignmentStart()) {
         if (rec.getFirstOfPairFlag()) {
            return false;
         }
         return true;
      }
      if (rec.getAlignmentStart() > rec.getMateAlignmentStart()) {
         return true;
      }
      return false;
   }
   
   /**
    * Restores the original position stored by hack4PairedSort before writing.
    * 
    * @param rec
    */
   public static void deHack4PairedSort(SAMRecord rec) {
      String origPos = rec.getStringAttribute(MyTags.hackTag());
      // Reads without the tag keep their position.
      if (origPos == null) { return; }

      if (!origPos.isEmpty()) {
         String[] toks = origPos.split(MyTags.hackTagSep());
         // The reference name runs up to the last separator, so a name that contains the separator
         // survives.
         String ref = origPos.substring(0, origPos.lastIndexOf(MyTags.hackTagSep()));
         String pos = toks[toks.length - 1];
         rec.setReferenceName(ref);
         rec.setAlignmentStart(Integer.parseInt(pos));
         // Removing the tag makes a second call do nothing.
         rec.setAttribute(MyTags.hackTag(), null);
      }
   }

   /**
    * Gets the original alignment start of a read, either from the hack tag
    * if present or from the SAMRecord itself.
    * 
    * @return start position
    */
   public static int getOrigStart(SAMRecord read) {
      // Gives the pre-swap start, whether or not the read was moved.
      int pos = -1;
      if (read.hasAttribute(MyTags.hackTag())) {
         String origPos = read.getStringAttribute(MyTags.hackTag());
         String[] toks = origPos.split(MyTags.hackTagSep());
         pos = Integer.parseInt(toks[toks.length - 1]);
      }
      else {
         pos = read.getAlignmentStart();
      }
      return pos;
   }
   
   /**
    * Sets each read's mate alignment start to the original start of the
    * other read if they differ.
    * 
    * @param read1
    * @param read2
    */
   public static void posSanityCheck(SAMRecord read1, SAMRecord read2){
      // Uses original starts, so mate positions ignore the swap.
      int r1Pos = getOrigStart(read1);
      int r2Pos = getOrigStart(read2);

      int r1matePos = read1.getMateAlignmentStart();
      int r2matePos = read2.getMateAlignmentStart();
  
      if (r1matePos != r2Pos) {read1.setMateAlignmentStart(r2Pos);}
      if (r2matePos != r1Pos) {read2.setMateAlignmentStart(r1Pos);}
   }
   
   /**
    * Orders the 2 reads by pair flag and returns them in an array.
    * 
    * @return null when both are not same readname or one of reads is null. Else,
    * SAMRecord[2]
    */
   public static SAMRecord[] pairRecs(SAMRecord prev, SAMRecord next) {
      if (prev == null || next == null) { return null; }
      if (!prev.getReadName().equals(next.getReadName())) { return null; }

      SAMRecord[] pair = new SAMRecord[2];

      // With one read flagged second of pair, [0] is the other read and [1] is the flagged one.
      pair[0] = (prev.getSecondOfPairFlag()) ? next : prev;
      pair[1] = (next.getSecondOfPairFlag()) ? next : prev;
      
      return pair;
   }   
   
   /**
    * Removes up to removeNum oldest entries from the Cache
    * 
    * @param pairCache
    * @param removeNum
    * @return  Array of the removed SAMRecord objects
    */
   public static SAMRecord[] cleanCache(MyLinkedHashMap<String, SAMRecord> pairCache, int removeNum){
      // A removeNum of zero or less removes nothing and returns an empty array.
      ArrayList<SAMRecord> tmp = new ArrayList<>();
      Iterator<Map.Entry<String, SAMRecord>> it = pairCache.entrySet().iterator();
      int i = 0;
      while (it.hasNext() && i < removeNum){
         tmp.add(it.next().getValue());
         it.remove();
         i++;
      }
      return list2Array(tmp);
   }
   
   /**
    * Returns all cached records
    *  
    * @param pairCache
    * @return  Array of the cached SAMRecord objects
    */
   public static SAMRecord[] flushCache(MyLinkedHashMap<String, SAMRecord> pairCache){
      // Entries are read but stay in the cache.
      ArrayList<SAMRecord> tmp = new ArrayList<>();
      Iterator<Map.Entry<String, SAMRecord>> it = pairCache.entrySet().iterator();
      while (it.hasNext()){
         tmp.add(it.next().getValue());
      }
      return list2Array(tmp);
   }
   
   private static SAMRecord[] list2Array(ArrayList<SAMRecord> tmp){
      // Never returns null; an empty list gives an empty array.
      if (tmp == null || tmp.isEmpty()){return new SAMRecord[0];}
      
      SAMRecord[] res = new SAMRecord[tmp.size()];
      for (int i = 0; i < tmp.size(); i++){
         res[i] = tmp.get(i);
      }
      return res;
   }
   
   /**
    * Collects the next pair using pairRecs(SAMRecord prev,
    * SAMRecord next) method. Writes records evicted from the cache to file.
    * 
    * @param it
    * @param pairCache
    * @param cacheSize
    * @return SAMRecord[2] with the pair, or null if none was found
    */
   public static SAMRecord[] getPairedWithFlush(SAMRecordIterator it, MyLinkedHashMap<String, SAMRecord> pairCache,
         int cacheSize, SAMFileWriter fileWriter){
      // Reads until a record whose name is already cached, and removes that mate from the cache.
      // Reads without a mate stay cached, so at the end of input null is returned and the cache
      // still holds them.
      SAMRecord[] pair = null;
      
      if (it == null || !it.hasNext()) { return pair; }  

      while (it.hasNext()) {
         SAMRecord prev = it.next();
         String prevKey = prev.getReadName();

         if (pairCache.containsKey(prevKey)) {
            pair = pairRecs(prev, pairCache.get(prevKey));
            // empty the SAMRecord from cache after finding the pair
            pairCache.remove(prevKey);
            break;
         }
         
         // One entry is evicted before inserting, so the cache stays at cacheSize.
         if (pairCache.size() == cacheSize){
            // make space in Cache
            SAMRecord[] toFlushRecs = cleanCache(pairCache, 1);
            // The evicted read is written unpaired, at its original position.
            flushWithDeHack(fileWriter, toFlushRecs);
         }
         pairCache.put(prev.getReadName(), prev);
      }

      return pair;
   }
   
   /**
    * Collects the next pair using pairRecs(SAMRecord prev,
    * SAMRecord next) method. Puts records evicted from the cache into the queue.
    * 
    * @param it
    * @param pairCache
    * @param cacheSize
    * @return SAMRecord[2] with the pair, or null if none was found
    */
   public static SAMRecord[] getPairedWithFlushToQ(SAMRecordIterator it, MyLinkedHashMap<String, SAMRecord> pairCache,
         int cacheSize, BlockingQueue<SAMRecord> resQ){
      SAMRecord[] pair = null;
      
      if (it == null || !it.hasNext()) { return pair; }  

      while (it.hasNext()) {
         SAMRecord prev = it.next();
         String prevKey = prev.getReadName();

         if (pairCache.containsKey(prevKey)) {
            pair = pairRecs(prev, pairCache.get(prevKey));
            // empty the SAMRecord from cache after finding the pair
            pairCache.remove(prevKey);
            break;
         }
         
         // Same eviction as getPairedWithFlush, but to the queue.
         if (pairCache.size() == cacheSize){
            // make space in Cache
            SAMRecord[] toFlushRecs = cleanCache(pairCache, 1);
            for (SAMRecord r: toFlushRecs){
               try {
                  resQ.put(r);
               } catch (InterruptedException e) {
                  // On interrupt this record is neither queued nor kept in the cache, and the loop
                  // goes on.
                  System.err.println("Warning: InterruptedException, may not flush unpaired to buffer!");
               }
            }
         }
         pairCache.put(prev.getReadName(), prev);
      }

      return pair;
   }
   
   /**
    * Function to sort an array without changing the original array.
    * 
    * @param scores
    * @return indices in descending order of scores
    */
   public static int[] getIndByDescSortInt (int[] scores) {
      // The stream sort is stable, so ties keep their index order. {5,9,1} gives {1,0,2}.
      return IntStream.range(0, scores.length)
            .boxed()                
            .sorted((i, j) -> scores[j] - scores[i])
            .mapToInt(e -> e)
            .toArray();
   }
   public static int[] getIndByAscSortInt (int[] values) {
      // Ascending, with ties in index order: {3,1,3} gives {1,0,2}.
      return IntStream.range(0, values.length)
            .boxed()                
            .sorted((i, j) -> values[i]-values[j])
            .mapToInt(e -> e)
            .toArray();
   }
   
   /**
    * Descending by value. It compares instead of subtracting, so large long values cannot
    * overflow.
    */
   public static class IndexComparator implements Comparator<Integer> {
      private final long[] arr;
      public IndexComparator(long[] arr) {this.arr = arr;}
      public Integer[] createIndexArray() {
        Integer[] idx = new Integer[arr.length];
        for (int i = 0; i < arr.length; i++) {idx[i] = i;}
        return idx;
      }

      @Override
      public int compare(Integer idx1, Integer idx2) {
        if (this.arr[idx2] == this.arr[idx1]) { return 0;}
        return arr[idx2] > this.arr[idx1] ? 1 : -1;
      }
   }
   public static int[] getIndByDescSortLong (long[] scores) {
      IndexComparator comp = new IndexComparator(scores);
      Integer[] idxArr = comp.createIndexArray();
      // Object sort is stable, so ties keep ascending index: {7,9,7} gives {1,0,2}.
      Arrays.sort(idxArr, comp);
     
      return Arrays.stream(idxArr).mapToInt(Integer::intValue).toArray();
   }
}
