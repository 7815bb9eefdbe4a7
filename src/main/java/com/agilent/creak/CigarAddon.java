package main.java.com.agilent.creak;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMValidationError;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CigarUtil;
import htsjdk.samtools.util.SequenceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CigarAddon {
	private static final HashSet<Character> Ops = new HashSet<Character> (Arrays.asList('M', 'I', 'D', 'N', 'S', 'H', 'P', '=', 'X'));
	private static final HashSet<Character> B_Ops = new HashSet<Character> (Arrays.asList('M', '=', 'X')); // Base Ops, which consume bases in sequence.
	private static final HashSet<Character> Q_Ops = new HashSet<Character> (Arrays.asList('I', 'S')); // Insertion & Soft Clipping, which consume query sequence but do not consume reference.
	private static final HashSet<Character> R_Ops = new HashSet<Character> (Arrays.asList('D', 'N')); // Deletion & Skipped region, which consume reference sequence but do not consume query.
	private static final HashSet<Character> N_Ops = new HashSet<Character> (Arrays.asList('H', 'P')); // Hard Clipping & Padding, which consume neither query nor reference.
	
	/**
	 * Static helpers only, so no instances are made.
	 */
	private CigarAddon () {}
	
	/**
	 * merge two SAM records for a given pair of paired reads.
	 * They must be the pair.
	 * @param read1 first read
	 * @param read2 second read
	 * @return merged alignment
	 * @throws SAMException if the merged record is invalid
	 */
	public static SAMRecord getMergedRecord(SAMRecord read1, SAMRecord read2) throws SAMException {		
		byte[] seq1 = read1.getReadBases();
		byte[] seq2 = read2.getReadBases();
		char[] cigar1 = CigarUtil.cigarArrayFromString(read1.getCigarString());
		char[] cigar2 = CigarUtil.cigarArrayFromString(read2.getCigarString());
		String qual1 = read1.getBaseQualityString();
		String qual2 = read2.getBaseQualityString();
		// With true, deleted reference bases are kept, and insertions and soft clips appear as '-'
		// and '0'. So ref1[i] lines up with cigar1[i], the CIGAR expanded to one op per position,
		// while seq1 has no slot for D or N positions and needs its own index jj.
		byte[] ref1 = SequenceUtil.makeReferenceFromAlignment(read1, true);
		byte[] ref2 = SequenceUtil.makeReferenceFromAlignment(read2, true);		
		/* n: index/pointer for new arrays */
		/* jj/kk: index/pointer for seq1 and seq2 */
		/* j/k: index/pointer for cigar1 and cigar2 */
		/* i: index/pointer for the combined ref */
		byte[] newSeq;
		StringBuilder newQual = new StringBuilder();
		StringBuilder newCigar = new StringBuilder();
		StringBuilder newMd = new StringBuilder();
		/*
		 * get reference consume point (overlap point) and calibrate their positions;
		 * continue construct duplex reads.
		 */
		int sidx1 = getRefConsumeStartIdx(ref1);
		int sidx2 = getRefConsumeStartIdx(ref2);
		int[] idxArr = getAdjustedStartIdx(read1, read2, sidx1, sidx2);
		int idx1 = addInsertSlots(ref1, sidx1, idxArr[0]);
		int idx2 = addInsertSlots(ref2, sidx2, idxArr[1]);
		// At most one offset is nonzero, so idx is that offset and the prefix loop copies only
		// from the read that starts earlier.
		int idx = idx1 >= idx2 ? idx1 : idx2;
		byte[] ref = getRef(ref1, idx1, read1.getStringAttribute("MD"), ref2, idx2, read2.getStringAttribute("MD"));
		newSeq = new byte[ref.length];
		/* populate the new arrays and calculate new cigar and md */
		// The bases copied so far are the base index of the copied read, which falls behind the
		// CIGAR index i after a D or N.
		for (int i = 0; i < idx; i++) {
			int b = newQual.length();
			if (idx1 > idx2) {
				if (!R_Ops.contains(cigar1[i])) {
					newSeq[b] = seq1[b];
					newQual.append(qual1.charAt(b));
				}
				newCigar.append(cigar1[i]);
				String mdChar = getMdChar(newSeq[b], ref[i], cigar1[i]);
				newMd.append(mdChar);
			} else {
				if (!R_Ops.contains(cigar2[i])) {
					newSeq[b] = seq2[b];
					newQual.append(qual2.charAt(b));
				}
				newCigar.append(cigar2[i]);
				String mdChar = getMdChar(newSeq[b], ref[i], cigar2[i]);
				newMd.append(mdChar);
			}
		}

		/* start int values */
		int j = idx1, k = idx2;
		int jj = idx1 > idx2 ? newQual.length() : 0; 
		int kk = idx2 > idx1 ? newQual.length() : 0;
		int n = newQual.length();	
		for (int i = idx; i < ref.length; i++) {
			if (jj < seq1.length && kk < seq2.length) {
				if (seq1[jj] == seq2[kk] && cigar1[j] == cigar2[k]) {
					if (R_Ops.contains(cigar1[j])) {
						newCigar.append(cigar1[j]);
						newMd.append('^');
						char rbase = (char) (ref[i] & 0xFF);
						newMd.append(rbase);
					} else {
						newSeq[n] = seq1[jj];
						newCigar.append(cigar1[j]);
						String mdChar = getMdChar(newSeq[n], ref[i], cigar1[j]);
						newMd.append(mdChar);
						// Concordant bases keep the higher quality, and ties go to read1.
						char q = qual1.charAt(jj) - qual2.charAt(kk) >= 0 ? qual1.charAt(jj) : qual2.charAt(kk);
						newQual.append(q);
						jj++;
						kk++;
						n++;
					}
					j++;
					k++;
					/*
					 * p here and bellow means cigar1[j], m means cigar2[k]
					 */
				} else {
					char p = cigar1[j];
					char m = cigar2[k];
					if (B_Ops.contains(p) && B_Ops.contains(m)) {
						newSeq[n] = ref[i];
						newCigar.append('M');
						newMd.append('M');
						// Discordant bases fall back to the reference base with the lower of the
						// two qualities, and MD records a match.
						char q = qual1.charAt(jj) - qual2.charAt(kk) < 0 ? qual1.charAt(jj) : qual2.charAt(kk);
						newQual.append(q);
						j++;
						k++;
						jj++;
						kk++;
						n++;
					} else if (B_Ops.contains(p) && !B_Ops.contains(m)) {
						// An inserted position has its own slot in the combined reference, so only
						// the inserting read advances. Other ops take the slot together with
						// read1.
						if (m == 'I') {
							/*
							 * dealing with insertion is easy. The ref and seq are not updated in this process but are untouched all along.
							 */
							k++;
							kk++;
						} else {
							newSeq[n] = seq1[jj];
							newCigar.append('M');
							newMd.append(getMdChar(seq1[jj], ref[i], p));
							newQual.append(qual1.charAt(jj));
							j++;
							jj++;
							k++;
							// Read1's base is used and read2's clipped base is dropped. A D or N
							// in read2 has no base, so kk stays.
							if (m == 'S') { // if strand 2 is soft-clipped here, we throw away the soft-clipped base
								kk++;
							}
							n++;
						}
					} else if (!B_Ops.contains(p) && B_Ops.contains(m)) {
						if (p == 'I') {
							j++;
							jj++;
						} else {
							newSeq[n] = seq2[kk];
							newCigar.append('M');
							newMd.append(getMdChar(seq2[kk], ref[i], m));
							newQual.append(qual2.charAt(kk));
							k++;
							kk++;
							j++;
							if (p == 'S') {
								jj++;
							}
							n++;
						}
					} else if (R_Ops.contains(p) && Q_Ops.contains(m)) {
						k++;
						kk++;
						if (m != 'I') {
							j++;
						}
					} else if (Q_Ops.contains(p) && R_Ops.contains(m)) {
						j++;
						jj++;
						if (p != 'I') {
							k++;
						}
					} else {
						if (R_Ops.contains(p) && R_Ops.contains(m)) {
							// Both reads skip this reference base, whatever bases follow: it stays
							// deleted.
							newCigar.append(p);
							newMd.append(getMdChar(seq1[0], ref[i], p));
							j++;
							k++;
						}
						
						if (Q_Ops.contains(p) && Q_Ops.contains(m)) {
							/*
							 * both soft-clipped: keep the base with the higher base quality score.
							 */
							if (p == 'S' && m == 'S') {
								// Ties in quality go to read2.
								byte b = qual1.charAt(jj) - qual2.charAt(kk) <= 0 ? seq2[kk] : seq1[jj];
								char q = qual1.charAt(jj) - qual2.charAt(kk) <= 0 ? qual2.charAt(kk) : qual1.charAt(jj);
								newSeq[n] = b;
								newQual.append(q);
								newCigar.append('S');
								newMd.append('S');
								j++;
								jj++;
								k++;
								kk++;
								n++;
							}
							/*
							 * otherwise skip the inserted bases of either strand.
							 */
							else {
								if (p == 'I') {
									j++;
									jj++;
								}
								if (m == 'I') {
									k++;
									kk++;
								}
							}
						}
					}
				}
			} else if (kk < seq2.length) {
				/*
				 * only strand 2 has bases left: copy its cigar, bases and MD.
				 */
				newCigar.append(cigar2[k]);
				if (!R_Ops.contains(cigar2[k])) {
					newSeq[n] = seq2[kk];
					newQual.append(qual2.charAt(kk));
					String mdChar = getMdChar(seq2[kk], ref[i], cigar2[k]);
					newMd.append(mdChar);
					kk++;
					n++;
				} else {
					// For D and N, getMdChar ignores the base, so seq2[0] only fills the argument.
					String mdChar = getMdChar(seq2[0], ref[i], cigar2[k]);
					newMd.append(mdChar);
				}
				k++;
			} else {
				newCigar.append(cigar1[j]);
				if (!R_Ops.contains(cigar1[j])) {
					newSeq[n] = seq1[jj];
					newQual.append(qual1.charAt(jj));
					String mdChar = getMdChar(seq1[jj], ref[i], cigar1[j]);
					newMd.append(mdChar);
					jj++;
					n++;
				} else {
					String mdChar = getMdChar(seq1[0], ref[i], cigar1[j]);
					newMd.append(mdChar);
				} 
				j++;
			}
		}

		// newSeq was sized to the combined reference as an upper bound. Each base written also
		// appends one quality, so the quality length is the real base count.
		byte[] newSeq2 = Arrays.copyOfRange(newSeq, 0, newQual.toString().length());
		String tagStr = calMdAndNm(newMd.toString().toCharArray());
		// MD never contains ',', so the first token is MD and the second is NM.
		String[] toks = tagStr.split(",");
		String mdStr = toks[0];
		int nmCount = Integer.parseInt(toks[1]);
		return tagNewRecord(read1, read2, ref, newSeq2, newQual.toString(), CigarUtil.cigarStringFromArray(newCigar.toString().toCharArray()), mdStr, nmCount);
	}


	private static int[] getAdjustedStartIdx(SAMRecord read1,
			SAMRecord read2, int sidx1, int sidx2) {
		int[] res = new int[2];
		int leftmost1 = getLeftmost(read1);
		int leftmost2 = getLeftmost(read2);

		// Offsets of each read on a shared axis, using original starts corrected by the clipped or
		// inserted lead-in. For example, leftmost1 105, leftmost2 100 and sidx1 = sidx2 = 0 give
		// delta 5, so idx1 = 0 and idx2 = 5: read2's first 5 positions come before read1's first.
		int delta = leftmost1 - leftmost2 - (sidx1 - sidx2);
		if (delta == 0) {
			res[0] = 0;
			res[1] = 0;
		} else if (delta > 0) {
			res[0] = 0;
			res[1] = Math.abs(delta);
		} else {
			res[0] = Math.abs(delta);
			res[1] = 0;
		}
		return res;
	}


	/**
	 * The offset from getAdjustedStartIdx counts reference positions. Each insertion slot passed
	 * after the lead-in takes no reference position, so it moves the index one further.
	 */
	private static int addInsertSlots(byte[] ref, int sidx, int idx) {
		for (int i = sidx; i < idx && i < ref.length; i++) {
			if (ref[i] == '-') {
				idx++;
			}
		}
		return idx;
	}


	private static int getLeftmost(SAMRecord r) {
		// With the tag present, the position is its last separator-delimited field. A
		// non-numeric field throws NumberFormatException.
		if (!r.hasAttribute(MyTags.hackTag())) {
			return r.getAlignmentStart();
		} else {
			String oriPos = r.getStringAttribute(MyTags.hackTag());
			String[] toks = oriPos.split(MyTags.hackTagSep());
			return Integer.parseInt(toks[toks.length - 1]);
		}
	}


	/*
	 * compute the MD string and the NM count, returned as "MD,NM".
	 */
	private static String calMdAndNm(char[] newMd) {
		HashSet<Character> nn = new HashSet<Character> (Arrays.asList('A', 'T', 'C', 'G'));
		StringBuilder res = new StringBuilder();
		int count = 0;
		int nm = 0;
		boolean isPrevDel = false;
		for (int i = 0; i < newMd.length; i++) {
			if (newMd[i] == 'M') {
				count++;
				isPrevDel = false;
			} else if (nn.contains(newMd[i])) {
				nm++;
				/*
				 * The count is written even when it is 0: the MD grammar needs a number before
				 * every mismatch.
				 */
				res.append(count);
				res.append(newMd[i]);
				count = 0;
				isPrevDel = false;
			} else if (newMd[i] == '^') {
				// Reads one extra entry, so every '^' must be followed by its base, as getMdChar
				// produces.
				nm++;
				if (!isPrevDel) { // should be the first one after the mismatches (could include other deletions);
					res.append(count);
					count = 0;
					res.append(newMd[i]);
				}
				i++;
				res.append(newMd[i]);
				isPrevDel = true;
			} else if (newMd[i] == 'I') {
				// Insertions count toward NM but add nothing to MD, and 'S' is ignored.
				nm++;
			}
		}

		res.append(count);
		res.append(',');
		res.append(nm);
		return res.toString();
	}


	/*
	 * get the newMd char based on base and ref.
	 */
	private static String getMdChar(byte nbase, byte rbase, char cigar) {
		String res = new String();
		char rbasechar = (char) (rbase & 0xFF);
		if (B_Ops.contains(cigar)) {
			if (nbase == rbase) {
				res = "M"; // a match is M in newMd, for '=' as well
			} else {
				res = Character.toString(rbasechar);
			}
		} else if (R_Ops.contains(cigar)) {
			res = new StringBuilder().append('^').append(rbasechar).toString();
		} else if (Q_Ops.contains(cigar)) {
			res = Character.toString(cigar); // not included in MD, so report cigar as is.
		}
		return res;
	}


	private static SAMRecord tagNewRecord(SAMRecord read1, SAMRecord read2, byte[] ref, byte[] newSeq, String newQual, String newCigar, String mdStr, int nm) {
		// The record whose name sorts first is copied and becomes the merged read. The same
		// comparison picks the other one, so they are always different records, and equal names
		// keep read1.
		SAMRecord newReadToBe = read1.getReadName().compareTo(read2.getReadName()) <= 0 ? read1.deepCopy() : read2.deepCopy();
		SAMRecord thatRead = read1.getReadName().compareTo(read2.getReadName()) > 0 ? read1 : read2 ;
		// Must run before the bases, qualities, CIGAR and MD are overwritten, because it stores
		// the copy's original values as tags.
		SAMRecord newRead = tagRecordAsDuplex(newReadToBe, thatRead);

		newRead.setReadBases(newSeq);
		newRead.setBaseQualityString(newQual);
		/* cigar string */
		newRead.setCigarString(newCigar);	
		
		newRead.setAttribute("MD", mdStr);
		newRead.setAttribute("NM", nm);
		
		// The merged start is the smaller of both values. With the tag present, only its last
		// field is replaced and the alignment start is left as is.
		int pos = Utility.getOrigStart(newRead);
		int thatPos = Utility.getOrigStart(thatRead);
		int newPos = pos <= thatPos ? pos : thatPos;
		if (newRead.hasAttribute(MyTags.hackTag())) {
			String origPos = newRead.getStringAttribute(MyTags.hackTag());
			String oldPos = origPos.substring(0, origPos.lastIndexOf(MyTags.hackTagSep()));
			String newOrigPos = oldPos + MyTags.hackTagSep() + newPos;
			newRead.setAttribute(MyTags.hackTag(), newOrigPos);
		} else {
			newRead.setAlignmentStart(newPos);
		}

		newRead.setValidationStringency(ValidationStringency.LENIENT);

		/* check cigars and sam format */
		if (newRead.validateCigar(1L) != null) {
			System.err.println("WARNING: invalid new cigar for this read: " + newRead.getReadName());
			throw new SAMException();				
		}
		List<SAMValidationError> errors = newRead.isValid();
		if (errors != null) {
			System.err.println("WARNING: invalid new sam format for this read: " + newRead.getReadName());
			for (SAMValidationError e : errors) {
				System.err.println(e.getMessage());
			}
			throw new SAMFormatException();				
		}

		/* test new sequence */
		if (!isSeqValid(newRead.getReadBases())) {
			System.err.println("WARNING: invalid new sequence for this read: " + newRead.getReadName() + newRead.getCigarString());
			throw new SAMException();
		}
		
		return newRead;
	}
	
	
	/**
	 * Only uppercase A, T, C, G and N pass, and an empty sequence passes.
	 */
	private static boolean isSeqValid(byte[] seq) {
		HashSet<Character> validSeq = new HashSet<Character> (Arrays.asList('A', 'T', 'C', 'G', 'N'));
		for (byte c : seq) {
			char b = (char) (c & 0xFF);
			if (!validSeq.contains(b)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Tag the duplex-called read as good duplex read and merge the original read info as tags.
	 * @param newRead
	 * @param thatRead
	 */
	public static SAMRecord tagRecordAsDuplex(SAMRecord newRead, SAMRecord thatRead) {
		/*
		 * the tag value is read name, sequence, base qualities, cigar and MD, joined by MyTags.oldRecSep().
		 */
		String oldThisRec = newRead.getReadName() + MyTags.oldRecSep() + newRead.getReadString() + MyTags.oldRecSep()
				+ newRead.getBaseQualityString() + MyTags.oldRecSep() + newRead.getCigarString() 
				+ MyTags.oldRecSep() + newRead.getStringAttribute("MD");
		String oldThatRec = thatRead.getReadName() + MyTags.oldRecSep() + thatRead.getReadString() + MyTags.oldRecSep()
				+ thatRead.getBaseQualityString() + MyTags.oldRecSep() + thatRead.getCigarString() 
				+ MyTags.oldRecSep() + thatRead.getStringAttribute("MD");
		newRead.setAttribute(MyTags.oldThisRec(), oldThisRec);
		newRead.setAttribute(MyTags.oldThatRec(), oldThatRec);	
		/*
		 * combine the UMI read counts and duplicate names of both reads.
		 */
		if (newRead.hasAttribute(MyTags.umiReadNum()) && thatRead.hasAttribute(MyTags.umiReadNum())) {
			int dupUmiNum = newRead.getIntegerAttribute(MyTags.umiReadNum()) + thatRead.getIntegerAttribute(MyTags.umiReadNum());
			String newDupName = newRead.getStringAttribute(MyTags.dupName()) + ";" + thatRead.getStringAttribute(MyTags.dupName());
			newRead.setAttribute(MyTags.dupName(), newDupName);
			newRead.setAttribute(MyTags.duplexDupNum(), dupUmiNum);
		}		
		
		return newRead;
	}


	/*
	 * get the combined reference when calling duplex reads.
	 */
	private static byte[] getRef(byte[] ref1, int idx1, String md1str, byte[] ref2,
			int idx2, String md2str) {
		HashSet<Character> ns = new HashSet<Character> (Arrays.asList('A', 'C', 'T', 'G'));
		HashMap<Integer, Character> md1 = getMDmap(md1str);
		HashMap<Integer, Character> md2 = getMDmap(md2str);
		int len1 = ref1.length - idx1;
		int len2 = ref2.length- idx2;
		int len = len1 >= len2 ? len1 : len2;
		int resLen = idx1 >= idx2 ? len + idx1 : len + idx2;
		byte[] ref = new byte[resLen];
		int idx = idx1 >= idx2 ? idx1 : idx2;
		for (int i = 0; i < idx; i++) {
			if (idx2 > idx1) {
				ref[i] = ref2[i];
			} else {
				ref[i] = ref1[i];
			}
		}
		int j = idx1;
		int k = idx2;
		int jm = 0, km = 0;
		for (int i = idx; i < resLen; i++) {
			if (j < ref1.length && k < ref2.length) {
				char c1 = (char) (ref1[j] & 0xFF);
				char c2 = (char) (ref2[k] & 0xFF);
				if (ref1[j] == ref2[k]) {
					ref[i] = ref1[j];
					j++;
					k++;
					if (ns.contains(c1)) {
						jm++;
						km++;
					}
				} else if (c1 == '-') {
					ref[i] = ref1[j];
					j++;
				} else if (c2 == '-') {
					ref[i] = ref2[k];
					k++;
				} else if (!ns.contains(c1) && !ns.contains(c2)) {
					if (c1 == '0' && c2 == 'N') {
						ref[i] = ref1[j];
					}
					if (c2 == '0' && c1 == 'N') {
						ref[i] = ref2[k];
					}
					j++;
					k++;
				} else {
					// When both reads have differing bases, the strand whose MD map does not hold
					// the current count is preferred, and read1 wins otherwise.
					if (ns.contains(c1) && ns.contains(c2)) {
						if (!md1.keySet().contains(jm) && md2.keySet().contains(km)) {
							ref[i] = ref1[j];
						} else if (md1.keySet().contains(jm) && !md2.keySet().contains(km)) {
							ref[i] = ref2[k];
						} else {
							ref[i] = ref1[j]; // if equal weights, choose the first strand.
						}
						jm++;
						km++;
					}
					// A base on one side beats '0' or 'N' on the other.
					if (!ns.contains(c2)) {
						ref[i] = ref1[j];
						jm++;
					}
					if (!ns.contains(c1)) {
						ref[i] = ref2[k];
						km++;
					}
					j++;
					k++;
				}
			} else if (j >= ref1.length && k >= ref2.length) {
				if (j < ref1.length) {
					ref[i] = ref1[j];
					j++;
				}
				if (k < ref2.length) {
					ref[i] = ref2[k];
					k++;
				}
			} else if (j >= ref1.length) {
				ref[i] = ref2[k];
				k++;
			} else {
				ref[i] = ref1[j];
				j++;
			}
		}

		return ref;
	}


	/**
	 * Maps each mismatch to the length of the match run just before it. For example "3A2^GT4C"
	 * gives {3=A, 4=C}: deleted bases are skipped and their run is reset. Repeated run lengths
	 * overwrite, so "2A2C" gives {2=C}. A null MD throws.
	 */
	public static HashMap<Integer, Character> getMDmap(String md) {
		HashMap<Integer, Character> res = new HashMap<Integer, Character> (1);
		int n = 0;
		for (int i = 0; i < md.length(); i++) {
			char c = md.charAt(i);
			if (c == '^') {
				n = 0;
				int j;
				for (j = i + 1; j < md.length(); j++) {
					char ic = md.charAt(j);
					if (Character.isDigit(ic)) {
						break;
					}
				}
				i = j - 1;
			} else if (Character.isDigit(c)) {
				int d = c - '0'; // assume that the whole value is within an integer
				n = n * 10 + d;
			} else {
				res.put(n, c);
				n = 0;
			}
		}
		return res;
	}


	/**
	 * First position whose reference is neither '-' nor '0'. If there is none, 0 is returned, the
	 * same as starting at 0.
	 */
	private static int getRefConsumeStartIdx(byte[] ref) {
		HashSet<Character> ss = new HashSet<Character> (Arrays.asList('-', '0'));
		int idx = 0;
		for (int i = 0; i < ref.length; i++) {
			char c = (char) (ref[i] & 0xFF);
			if (!ss.contains(c)) {
				idx = i;
				break;
			}
		}
		return idx;
	}


}
