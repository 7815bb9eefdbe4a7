/*
 * Decides whether a consensus read meets the multiplicity thresholds, reading the counts from the
 * record's tags. A record carrying the duplex tag must pass both a per-strand minimum and a total;
 * any other record is checked only against the per-strand minimum.
 */
package main.java.com.agilent.creak;

import htsjdk.samtools.SAMRecord;

public class ConsensusFilter {
    private final int minReadPairs;
    private final int allReadPairs;

    public static class Builder {
        private int minReadPairs = 1;
        private int allReadPairs = 2;
        public Builder minReadPairs(int val) { minReadPairs = val; return this; }
        public Builder allReadPairs(int val) { allReadPairs = val; return this; }
        public ConsensusFilter build() { return new ConsensusFilter(this); }
    }

    private ConsensusFilter(Builder builder) {
        minReadPairs = builder.minReadPairs;
        allReadPairs = builder.allReadPairs;
    }

    /**
     * For a duplex record, the other strand's count is the total minus umiReadNum. For example a
     * total of 5 with umiReadNum 3 leaves 2, so the minimum is 2, which passes the defaults (1 and
     * 2) but fails minReadPairs 3.
     */
    public boolean pass(SAMRecord rec) {
        if (rec.hasAttribute(MyTags.duplexDupNum())) {
            int duplexDupNum = rec.getIntegerAttribute(MyTags.duplexDupNum());
            int umiReadNum = rec.getIntegerAttribute(MyTags.umiReadNum());
            int singleDupNum = duplexDupNum - umiReadNum;
            int minNum = singleDupNum <= umiReadNum ? singleDupNum : umiReadNum;
            if (minNum < this.minReadPairs) { 
                return false;
            }
            if (duplexDupNum < this.allReadPairs) {
                return false;
            }
        } else {
            if (rec.getIntegerAttribute(MyTags.umiReadNum()) < this.minReadPairs) {
                return false;
            }
        }
        return true;
    }

}
