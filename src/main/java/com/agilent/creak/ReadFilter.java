/*
 * Decides for each record whether a read goes forward. pass runs a fixed sequence of checks and
 * returns null at the first one that fails; otherwise it tags the record with whether it overlaps
 * the target intervals and returns the same object. Unmapped, secondary or supplementary, invalid
 * and bad-CIGAR reads are always rejected, while the mate-unmapped, quality, MAPQ and interval
 * checks follow the Builder settings.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

import java.util.NoSuchElementException;

public class ReadFilter {
	
	// readonly parameters
	private final boolean removeByInterval;
	private final Interval intvs;
	private final String isCoveredSamTag;
	private final boolean removeInvalid = true;
	private final boolean removeInvalidCigar = true;
	private final boolean removeUnmapped = true;
	private final boolean removeSecAndSupAlgn = true;	// remove secondary and supplementary aligned reads
	private final boolean removeMateUnmapped;
	private final int minAvgUMIQual;
	private final int minAvgReadQual;
	private final int minMAPQ;
	
	/**
	 * Defaults: interval and mate-unmapped removal on, cover tag from MyTags.coverTag(), and every
	 * threshold 0, which disables that check.
	 */
	public static class Builder {
		
		// load optional parameters with default values
		private boolean removeByInterval = true;
		private boolean removeMateUnmapped = true;
		private Interval intvs;
		private String isCoveredSamTag = MyTags.coverTag();
		private int minAvgUMIQual = 0;
		private int minAvgReadQual = 0;
		private int minMAPQ = 0;
		
		public Builder(Interval intvs) {
			this.intvs = intvs;
		}
		
		public Builder removeByInterval(boolean val) {
			this.removeByInterval = val;
			return this;
		}
		
		public Builder removeMateUnmapped(boolean val) {
			this.removeMateUnmapped = val;
			return this;
		}
		
		public Builder isCoveredSamTag(String val) {
			this.isCoveredSamTag = val;
			return this;
		}
		
		public Builder minAvgUMIQual(int val) {
			this.minAvgUMIQual = val;
			return this;
		}
		
		public Builder minAvgReadQual(int val) {
			this.minAvgReadQual = val;
			return this;
		}
		
		public Builder minMAPQ(int val) {
			this.minMAPQ = val;
			return this;
		}
		
		public ReadFilter build() {
			return new ReadFilter(this);
		}
	}
	
	private ReadFilter(Builder builder) {
		this.removeByInterval = builder.removeByInterval;
		this.removeMateUnmapped = builder.removeMateUnmapped;
		this.intvs = builder.intvs;
		this.isCoveredSamTag = builder.isCoveredSamTag;
		this.minAvgUMIQual = builder.minAvgUMIQual;
		this.minAvgReadQual = builder.minAvgReadQual;
		this.minMAPQ = builder.minMAPQ;
	}
	
	public SAMRecord pass(SAMRecord rec) {
		// don't consider unmapped reads
		if (rec.getReadUnmappedFlag()) {
			return null;
		}		
		
		// remove secondary and supplementary aligned reads
		if (this.removeSecAndSupAlgn) {
			if (rec.isSecondaryOrSupplementary()) {
				return null;
			}
		}
		
		// validate samRecord
		if (this.removeInvalid) {
			if(rec.isValid() != null) {
				return null;
			}
		}
		
		// validate cigar
		if (this.removeInvalidCigar) {
			// validateCigar returns null when the CIGAR has no problems; 1 is only the record
			// number used in its error messages.
			if (rec.validateCigar(1) != null) {
				return null;
			}
		}
		
		// remove mapped read pairs, whose mate is unmapped
		if (this.removeMateUnmapped) {
			if (rec.getMateUnmappedFlag()) {
				return null;
			}
		}
		
		// remove if UMI bases info not available
		String qualStr = rec.getStringAttribute(MyTags.UMIQualSamTag());
		String seqStr = rec.getStringAttribute(MyTags.UMISeqSamTag());
		
		// A read without UMI sequence or quality is not filtered out; it stops processing with an
		// exception.
		if (qualStr == null || qualStr.isEmpty() || seqStr == null || seqStr.isEmpty()) {
			System.err.println("Error: Molecular barcode information is missing for " + rec.getReadName());
			throw new NoSuchElementException();
		}
		
		if (this.minAvgUMIQual >= 0) {
			if (this.minAvgUMIQual > 0) {
				if (!passMinQual(qualStr, this.minAvgUMIQual)) {
					return null;
				}
			}
		}
		
		// remove if below minimum average base quality of read
		if (this.minAvgReadQual > 0) {
			if (!passMinQual(rec.getBaseQualityString(), this.minAvgReadQual)) {
				return null;
			}
		}
		
		// remove if below minimum value of MAPQ
		if (this.minMAPQ > 0) {
			// Unknown MAPQ, 255, is rejected even though it exceeds any threshold up to 254; with
			// minMAPQ 20, MAPQ 19 and 255 fail while 20 passes.
			if (rec.getMappingQuality() - this.minMAPQ < 0 ||
				rec.getMappingQuality() == SAMRecord.UNKNOWN_MAPPING_QUALITY) {
				return null;
			}
		}
		
		// remove if out of bed or interval region
		int isCovered = 0;
		// A pair with mates on different references counts as split: it is never checked against
		// the intervals, is kept even when removeByInterval is on, and is tagged 0.
		int isSplit = rec.getReferenceName().equals(rec.getMateReferenceName()) ? 0 : 1;
		if (isSplit == 0 && this.intvs.overlap(rec.getReferenceName(), rec.getStart(), rec.getEnd())) {
			 isCovered = 1;
		}
		if (this.removeByInterval && isSplit == 0 && isCovered == 0) {
			return null;
		}
		// add tag to show covered or not		
		rec.setAttribute(this.isCoveredSamTag, isCovered);
		
		// The record passed in is modified in place with an Integer 0 or 1 under isCoveredSamTag
		// before being returned.
		return rec;
	}
	
	/**
	 * Averages Phred+33 characters, skipping spaces, taking the integer mean of the character
	 * codes before subtracting 33. Example: "II5" gives (73+73+53)/3 = 66, minus 33 is 33, which
	 * passes a minimum of 30. An empty or all-space string makes the divisor zero and throws
	 * ArithmeticException.
	 */
	private boolean passMinQual(String baseQuals, int minAvgQual) {
		int sum = 0;
		int len = baseQuals.length();
		int c;
		int emptyCount = 0;
		for (int i = 0; i < len; i++) {
			c = baseQuals.charAt(i);
			if (c == ' ') {
				// space characters are not counted
				emptyCount++;
			}
			else {
				sum += c;
			}
		}
		
		int avg = sum / (len - emptyCount) - 33;
		if (avg < minAvgQual) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public String getIsCoveredSamTag() {
		// return tag name
		return this.isCoveredSamTag;
	}
}
