/*
 * Fixed SAM tag names and separators used across the program, exposed through static getters on a
 * class that cannot be instantiated.
 */
package main.java.com.agilent.creak;

public final class MyTags {

	// some tag names
	private static final String UMISeqSamTag = "RX";
	/**
	 * Together with RX, this is the standard SAM tag pair for UMI bases and UMI base qualities;
	 * ReadFilter.pass requires both on every read that reaches its UMI check.
	 */
	private static final String UMIQualSamTag = "QX";
	private static final String coverTag = "xc";
	private static final String hackTag = "@0";
	private static final String umiReadNum = "xm";
	private static final String duplexDupNum = "xd";
	private static final String dupName = "zd";
	private static final String oldThisRec = "zp";
	private static final String oldThatRec = "zn";
	private static final String oldRecSep = "|";
	/**
	 * Regex form of oldRecSep for String.split, where a bare | would be an empty alternation and
	 * split between every character.
	 */
	private static final String oldRecSplit = "\\|";
	private static final String hackTagSep = ":";
	
	private MyTags() {}

	public static String UMISeqSamTag() {
		return UMISeqSamTag;
	}

	public static String UMIQualSamTag() {
		return UMIQualSamTag;
	}
	
	public static String coverTag() {
		return coverTag;
	}
	
	public static String hackTag() {
		return hackTag;
	}
	
	public static String umiReadNum() {
		return umiReadNum;
	}
	
	public static String duplexDupNum() {
		return duplexDupNum;
	}
	
	public static String dupName() {
		return dupName;
	}
	
	public static String oldThisRec() {
		return oldThisRec;
	}
	
	public static String oldThatRec() {
		return oldThatRec;
	}
	
	public static String oldRecSep() {
		return oldRecSep;
	}
	
	public static String oldRecSplit() {
		return oldRecSplit;
	}
	
	public static String hackTagSep() {
		return hackTagSep;
	}
}
