package beldetia.sss.search;

import beldetia.sss.SearchConstants;

import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Options for setting the count of hits in an exhaustive search, given either as a range
 * or as a relation with one limit.
 */
public class MatchCountOptions implements Serializable, SearchConstants {

    /**
     * Whether a match count of zero satisfies the specified limits.
     */
    boolean matchCountIncludesZero;

    /**
     * 0: low and high limits are used, 1: one relation and limit is used.
     */
    int mode;



    /**
     * Match count low hit number limit.
     */
    int matchCountLowLimit;

    /**
     * Match count high hit number limit.
     */
    int matchCountHighLimit;

    /**
     * Whether the low hit number limit is included.
     */
    boolean matchCountLowLimitInclusive;

    /**
     * Whether the high hit number limit is included.
     */
    boolean matchCountHighLimitInclusive;

    /**
     * Match count hit number limit used with the relation.
     */
    int matchCounthitLimit;

    /**
     * Match count relation "=", ">", "<", ">=" and "<=" allowed.
     */
    String matchCountRelation;

    static String optionSeparator = "_";

    /**
     * Set arbitrary limits for the match counts.
     * @param hitLimitLow lower hit number limit for the counted matches
     * @param isLowerLimitIncluded include lower limit or not
     * @param hitLimitHigh higher hit number limit for the counted matches
     * @param isHigherLimitIncluded include higher limit or not
     */
    public MatchCountOptions(int hitLimitLow, boolean isLowerLimitIncluded, int hitLimitHigh, boolean isHigherLimitIncluded) {
        mode = 0;
        matchCountLowLimit = hitLimitLow;
        matchCountHighLimit = hitLimitHigh;
        matchCountLowLimitInclusive = isLowerLimitIncluded;
        matchCountHighLimitInclusive = isHigherLimitIncluded;
        int hl = hitLimitLow;
        int hh = hitLimitHigh;
        if (!isLowerLimitIncluded) {
            hl++;
        }
        if (!isHigherLimitIncluded && hh != Integer.MAX_VALUE) {
            hh--;
        }
        // Inclusive bounds are derived first; e.g. low 0 exclusive and high 5 gives 1..5, so zero
        // is excluded. Integer.MAX_VALUE is not decremented so an open upper bound stays open.
        matchCountIncludesZero = hl <= 0 && 0 <= hh;
    }

    /**
     * Set mode for the match count limit.
     * @param relation The relations to compare the count with.
     * @param hitLimit The match count limit.
     */
    public MatchCountOptions(String relation, int hitLimit) {
        mode = 1;
        matchCountRelation = relation;
        matchCounthitLimit = hitLimit;
        if (relation.equals("=")) {
            matchCountIncludesZero = hitLimit == 0;
        }
        else if (relation.equals("<")) {
            // Zero satisfies "< n" only when n is positive, e.g. "< 1" admits zero.
            matchCountIncludesZero = hitLimit > 0;
        }
        else if (relation.equals(">")) {
            // Zero satisfies "> n" only for negative n.
            matchCountIncludesZero = hitLimit < 0;
        }
        else if (relation.equals("<=")) {
            matchCountIncludesZero = hitLimit >= 0;
        }
        else if (relation.equals(">=")) {
            matchCountIncludesZero = hitLimit <= 0;
        }
    }

    /**
     * @return the matchCountHighLimit
     */
    public int getMatchCountHighLimit() {
        return matchCountHighLimit;
    }

    /**
     * @param matchCountHighLimit the matchCountHighLimit to set
     */
    public void setMatchCountHighLimit(int matchCountHighLimit) {
        // Setters change limits without recomputing matchCountIncludesZero, which must then be
        // kept consistent by the caller.
        this.matchCountHighLimit = matchCountHighLimit;
    }

    /**
     * @return the matchCountHighLimitInclusive
     */
    public boolean isMatchCountHighLimitInclusive() {
        return matchCountHighLimitInclusive;
    }

    /**
     * @param matchCountHighLimitInclusive the matchCountHighLimitInclusive to set
     */
    public void setMatchCountHighLimitInclusive(boolean matchCountHighLimitInclusive) {
        this.matchCountHighLimitInclusive = matchCountHighLimitInclusive;
    }

    /**
     * @return the matchCounthitLimit
     */
    public int getMatchCounthitLimit() {
        return matchCounthitLimit;
    }

    /**
     * @param matchCounthitLimit the matchCounthitLimit to set
     */
    public void setMatchCounthitLimit(int matchCounthitLimit) {
        this.matchCounthitLimit = matchCounthitLimit;
    }

    /**
     * @return the matchCountIncludesZero
     */
    public boolean isMatchCountIncludesZero() {
        return matchCountIncludesZero;
    }

    /**
     * @param matchCountIncludesZero the matchCountIncludesZero to set
     */
    public void setMatchCountIncludesZero(boolean matchCountIncludesZero) {
        // Overrides the derived flag directly.
        this.matchCountIncludesZero = matchCountIncludesZero;
    }

    /**
     * @return the matchCountLowLimit
     */
    public int getMatchCountLowLimit() {
        return matchCountLowLimit;
    }

    /**
     * @param matchCountLowLimit the matchCountLowLimit to set
     */
    public void setMatchCountLowLimit(int matchCountLowLimit) {
        this.matchCountLowLimit = matchCountLowLimit;
    }

    /**
     * @return the matchCountLowLimitInclusive
     */
    public boolean isMatchCountLowLimitInclusive() {
        return matchCountLowLimitInclusive;
    }

    /**
     * @param matchCountLowLimitInclusive the matchCountLowLimitInclusive to set
     */
    public void setMatchCountLowLimitInclusive(boolean matchCountLowLimitInclusive) {
        this.matchCountLowLimitInclusive = matchCountLowLimitInclusive;
    }

    /**
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return the matchCountRelation
     */
    public String getMatchCountRelation() {
        return matchCountRelation;
    }

    /**
     * @param matchCountRelation the matchCountRelation to set
     */
    public void setMatchCountRelation(String matchCountRelation) {
        this.matchCountRelation = matchCountRelation;
    }

    @Override
    public String toString() {
        switch(mode) {
            case 0:
                return matchCountLowLimit + optionSeparator + matchCountLowLimitInclusive  + optionSeparator +
                    matchCountHighLimit  + optionSeparator + matchCountHighLimitInclusive;
            case 1:
                return matchCountRelation + optionSeparator + matchCounthitLimit;
            default:
                // Only modes 0 and 1 are set by the constructors.
                throw new InvalidParameterException("Unknown match count mode!");
        }

    }


}
