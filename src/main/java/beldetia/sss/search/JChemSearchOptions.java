package beldetia.sss.search;

import beldetia.sss.SearchConstants;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * This class contains options for the JChemSearch engine.
 */

public class JChemSearchOptions extends SearchOptions
                                implements Serializable, SearchConstants,
                                           Cloneable {



    /**
     * All option names that are supported by JChemSearch.
     * Every JChemSearch specific option must be added here
     * to be able to generate Option parameter lists.
     */
    private static final String[] optionNames =
        new String[] {"absoluteStereo",
                      "maxTime",
                      "maxResults",
                      "optimizeQueries",
                      "dissimilarityMetric",
                      "returnNonHits",
                      "filterQuery",
                      "descriptorConfig",
                      "descriptorName",
                      "matchCountOptions"
        };


    /**
     * Absolute stereo mode
     */
    private int absoluteStereo = 0;

    /**
     * Filter query
     */
    private String filterQuery;

    /**
     * Dissimilarity threshold for dissimilarity search.
     * Default is 0.3.
     */
    private float dissimilarityThreshold = 0.3f;

    /**
     * Maximum allowed time for the search, in milisec.
     */
    private long maxTime;

    /**
     * Maximum allowed results for the search
     */
    private int maxResultCount;

    /**
     * Flag for returning non hit results from dissimilarity
     * and similarity search.
     */
    private boolean returnsNonHits = false;

    /**
     * The metric used for dissimilarity or similarity search.
     */
    private String dissimilarityMetric = null;


    private String descriptorConfig = null;

    private String descriptorName = null;

    /**
     * Defines the range for the number of matches per molecule.
     */
    private MatchCountOptions matchCountOptions;

    /**
     * Flag for optimizing queries (default is true).
     */
    private boolean optimizeQueries = true;


    /**
     * Sets the absolute stereo mode for searching.
     * @param absoluteStereo The absolute stereo mode
     *  can be 0,1,2 which corresponds to T,C,A.
     * @see #getAbsoluteStereo
     */
    public void setAbsoluteStereo(int absoluteStereo) {
        // Each setter marks the options dirty only when the value actually changes. Setting the
        // same value again leaves the dirty state untouched.
        if (absoluteStereo != this.absoluteStereo) {
            this.absoluteStereo = absoluteStereo;
            setDirty(true);
        }
    }


    /**
     * @return Returns the current absolute stereo value.
     * @see #setAbsoluteStereo
     */
    public int getAbsoluteStereo() {
        return absoluteStereo;
    }


    /**
     * Returns the filter query set for the JChemSearch.
     *
     * @return the filter query.
     * @see #setFilterQuery
     */

    public String getFilterQuery() {
        return filterQuery;
    }

    /**
     * Sets the filter query set for the JChemSearch.
     *
     * @param filterQuery The string query.
     * @see #getFilterQuery
     */

    public void setFilterQuery(String filterQuery) {
        // When either side is null the options are always marked dirty. This includes setting null
        // when the filter is already null.
        if (this.filterQuery == null || filterQuery == null ||
            !this.filterQuery.equals(filterQuery)) {
            this.filterQuery = filterQuery;
            setDirty(true);
        }
    }


    /**
     * Sets the dissimilarity threshold for the search.
     * @param dissimilarityThreshold the dissimilarity threshold
     * @see #getDissimilarityThreshold
     */
    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        // Because this is a plain float comparison, NaN never equals itself. Setting NaN therefore
        // always marks the options dirty.
        if (this.dissimilarityThreshold != dissimilarityThreshold) {
            this.dissimilarityThreshold = dissimilarityThreshold;
            setDirty(true);
        }
    }


    /**
     * Returns the dissimilarity threshold.
     * @return the dissimilarity threshold
     * @see #setDissimilarityThreshold
     */
    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }


    /**
     * Returns the maximum time allowed for the search, in
     * milisecond.
     * @see #setMaxTime
     */
    public long getMaxTime() {
        return maxTime;
    }

    /**
     * Sets the maximum time allowed for the search, in milisec.
     * @see #getMaxTime
     */
    public void setMaxTime(long maxTime) {
        if (this.maxTime != maxTime) {
            this.maxTime = maxTime;
            setDirty(true);
        }
    }

    /**
     * Returns the maximum number of hits allowed to be returned in
     * a search.
     * @return the maximum result count.
     * @see #setMaxResultCount
     */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    /**
     * Sets the maximum allowed results for the search.
     * @see #getMaxResultCount
     */
    public void setMaxResultCount(int maxResultCount) {
        if (this.maxResultCount != maxResultCount) {
            this.maxResultCount = maxResultCount;
            setDirty(true);
        }
    }

    /**
     * Sets the value of the returnsNonHits option for dissimilarity
     * and similarity search.
     * @param returnsNonHits whether non hits are returned
     * @see #isReturnsNonHits
     */
    public void setReturnsNonHits(boolean returnsNonHits) {
        if (returnsNonHits != this.returnsNonHits) {
            this.returnsNonHits = returnsNonHits;
            setDirty(true);
        }
    }


    /**
     * Returns the returnsNonHits status for dissimilarity and similarity
     * search.
     *
     * @return whether non hits are returned
     * @see #setReturnsNonHits
     */
    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }


    /**
     * @param dissimilarityMetric the metric for dissimilarity search.
     * @see #getDissimilarityMetric
     */
    public void setDissimilarityMetric(String dissimilarityMetric) {
        // The comparison ignores case, so changing only the case keeps the stored spelling and
        // does not mark dirty. The argument must not be null, but the stored value may be. A null
        // stored value compares unequal, so the first non-null value is always stored.
        if (!dissimilarityMetric.equalsIgnoreCase(this.dissimilarityMetric)) {
            this.dissimilarityMetric = dissimilarityMetric;
            setDirty(true);
        }
    }


    /**
     * @return the dissimilarity metric
     * @see #setDissimilarityMetric
     */
    public String getDissimilarityMetric() {
        return dissimilarityMetric;
    }


    /**
     * Same rules as setDissimilarityMetric: case-insensitive compare, and the argument must be
     * non-null.
     */
    public void setDescriptorConfig(String descriptorConfig) {
        if (!descriptorConfig.equalsIgnoreCase(this.descriptorConfig)) {
            this.descriptorConfig = descriptorConfig;
            setDirty(true);
        }
    }

    public String getDescriptorConfig() {
        return descriptorConfig;
    }

    /**
     * Same rules as setDissimilarityMetric: case-insensitive compare, and the argument must be
     * non-null.
     */
    public void setDescriptorName(String descriptorName) {
        if (!descriptorName.equalsIgnoreCase(this.descriptorName)) {
            this.descriptorName = descriptorName;
            setDirty(true);
        }
    }

    public String getDescriptorName() {
        return descriptorName;
    }

    /**
     * Sets the options for the match range.
     *
     * @param matchCountOptions the match range options
     * @see #getMatchCountOptions()
     */
    public void setMatchCountOptions(MatchCountOptions matchCountOptions) {
        // Keeps the given object itself, not a copy. None of the match count setters call
        // setDirty.
        this.matchCountOptions = matchCountOptions;
    }

    /**
     * <p>Sets the options for the match range.</p>
     *
     * <p>A typical match range has two bounds and a relation.
     * The range can be specified for example like 11 &gt i
     * as lower hit limit of 11, no inclusion of the limit and
     * relation of &gt, or like
     * 11 &lt= i &lt= 20:
     * as lower hit limit of 11, inclusion of the lower limit and
     * relation of &lt=, and higher hit limit of 20, inclusion of the
     * higher limit and relation of &lt=.</p>
     * @param hitLimitLow the lower hit limit
     * @param isLowerLimitIncluded whether the lower limit is included
     * @param hitLimitHigh the higher hit limit
     * @param isHigherLimitIncluded whether the higher limit is included
     * @see #getMatchCountOptions()
     */
    public void setMatchCountOptions(int hitLimitLow,
                                     boolean isLowerLimitIncluded,
                                     int hitLimitHigh,
                                     boolean isHigherLimitIncluded) {
        matchCountOptions = new MatchCountOptions(hitLimitLow,
                                                  isLowerLimitIncluded,
                                                  hitLimitHigh,
                                                  isHigherLimitIncluded);
    }


    /**
     * <p>Sets the options for the match range.</p>
     * <p>Sample usage: {@code options.setMatchCountOptions("<=", 10)}.</p>
     *
     * @param relation can be &lt, &lt=, &gt, or &gt=
     * @param hitLimit the bound to the number of appearances of the
     *         substructure in one molecule.
     * @see #getMatchCountOptions()
     */
    public void setMatchCountOptions(String relation, int hitLimit) {
        matchCountOptions = new MatchCountOptions(relation, hitLimit);
    }


    public MatchCountOptions getMatchCountOptions() {
        return matchCountOptions;
    }


    public boolean isOptimizeQueries() {
        return optimizeQueries;
    }

    public void setOptimizeQueries(boolean value) {
        if (optimizeQueries != value) {
            optimizeQueries = value;
            setDirty(true);
        }
    }



    /**
     * Sets the selected option. Options not specific to JChemSearch
     * are passed to the superclass.
     * @param name   The name of the option.
     * @param value  The value to be set.
     * @see #getOption
     */
    public void setOption(String name, String value) {

        // Names are matched case-insensitively, and "DBAbsoluteStereo" is an alias. Letters map as
        // T to 0, C to 1 and A to 2, ignoring case. Any other value throws.
        if ("absoluteStereo".equalsIgnoreCase(name)
            || "DBAbsoluteStereo".equalsIgnoreCase(name)) {
            if (value.equalsIgnoreCase("T")) {
                setAbsoluteStereo(0);
            } else if (value.equalsIgnoreCase("C")) {
                setAbsoluteStereo(1);
            } else if (value.equalsIgnoreCase("A")) {
                setAbsoluteStereo(2);
            } else {
                throw new IllegalArgumentException("Illegal value for " +
                                                   "option " + name + ": " +
                                                   value);
            }

        } else if ("maxTime".equalsIgnoreCase(name)) {
            // Non-numeric text makes the parse throw NumberFormatException. The same holds for the
            // other numeric options.
            setMaxTime(Long.parseLong(value));

        } else if ("maxResults".equalsIgnoreCase(name)
                   || "maxHitCount".equalsIgnoreCase(name)) {
            setMaxResultCount(Integer.parseInt(value));

        } else if ("optimizeQueries".equalsIgnoreCase(name)) {
            setOptimizeQueries(getBoolean(value));

        } else if ("dissimilarityThreshold".equalsIgnoreCase(name)
                   || "simThreshold".equalsIgnoreCase(name)) {
            setDissimilarityThreshold(Float.parseFloat(value));

        } else if ("dissimilarityMetric".equalsIgnoreCase(name)) {
            setDissimilarityMetric(value);

        } else if ("returnNonHits".equalsIgnoreCase(name)) {
            setReturnsNonHits(getBoolean(value));

        } else if ("filterQuery".equalsIgnoreCase(name)) {
            setFilterQuery(value);
        } else if ("descriptorConfig".equalsIgnoreCase(name)) {
            setDescriptorConfig(value);

        } else if ("descriptorName".equalsIgnoreCase(name)) {
            setDescriptorName(value);

        } else if ("matchCountOptions".equalsIgnoreCase(name)) {
            // String.split treats the separator as a regular expression. Two parts give a relation
            // and a limit, for example "<=" and 10. Four parts give the low limit, its inclusion,
            // the high limit and its inclusion. Boolean.parseBoolean yields false for anything but
            // "true" in any case.
            String[] parameters = value.split(MatchCountOptions.optionSeparator);

            switch (parameters.length) {
                case 2:
                    setMatchCountOptions(new MatchCountOptions(parameters[0], Integer.parseInt(parameters[1])));
                    break;
                case 4:
                    setMatchCountOptions(new MatchCountOptions(Integer.parseInt(parameters[0]), Boolean.parseBoolean(parameters[1]),
                                                               Integer.parseInt(parameters[2]), Boolean.parseBoolean(parameters[3])));
                    break;
                default:
                    // Any other part count, including one part when no separator is present, is
                    // rejected.
                    throw new InvalidParameterException("Invalid number of parameters!");
            }

        } else {
            // Names not recognised above are left to SearchOptions.
            super.setOption(name, value);
        }
    }


    /**
     * Mirrors setOption, including its aliases. String options that were never set return null.
     */
    public String getOption(String name) {
        if ("absoluteStereo".equalsIgnoreCase(name)
            || "DBAbsoluteStereo".equalsIgnoreCase(name)) {
            final int iValue = getAbsoluteStereo();
            if (iValue == 0) {
                return "T";
            } else if (iValue == 1) {
                return "C";
            } else if (iValue == 2) {
                return "A";
            } else {
                // setAbsoluteStereo accepts any int, so a value outside 0 to 2 set directly only
                // fails here.
                throw new IllegalArgumentException("Illegal value for option " +
                                                   name);
            }
        } else if ("maxTime".equalsIgnoreCase(name)) {
            return String.valueOf(getMaxTime());
        } else if ("maxResults".equalsIgnoreCase(name)
                   || "maxHitCount".equalsIgnoreCase(name)) {
            return String.valueOf(getMaxResultCount());
        } else if ("optimizeQueries".equalsIgnoreCase(name)) {
            return returnOptionString(isOptimizeQueries());
        } else if ("dissimilarityMetric".equalsIgnoreCase(name)) {
            return getDissimilarityMetric();
        } else if ("dissimilarityThreshold".equalsIgnoreCase(name)
                   || "simThreshold".equalsIgnoreCase(name)) {
            return String.valueOf(getDissimilarityThreshold());
        } else if ("returnNonHits".equalsIgnoreCase(name)) {
            return returnOptionString(isReturnsNonHits());
        } else if ("filterQuery".equalsIgnoreCase(name)) {
            return getFilterQuery();
        } else if ("descriptorConfig".equalsIgnoreCase(name)) {
            return getDescriptorConfig();
        } else if ("descriptorName".equalsIgnoreCase(name)) {
            return getDescriptorName();
        } else if ("matchCountOptions".equalsIgnoreCase(name)) {
            if (matchCountOptions == null) {
                return null;
            } else {
                return matchCountOptions.toString();
            }
        }
        return super.getOption(name);
    }


    /**
     * Copies the subclass fields into the clone after the superclass copy. matchCountOptions is
     * shared with the clone, not duplicated.
     */
    public Object clone() throws CloneNotSupportedException {
        JChemSearchOptions jso = (JChemSearchOptions)super.clone();
        clonecopy(jso);
        return jso;
    }


    /**
     * Copies from this object into other, not the reverse. The subclass fields are copied only
     * when other is a JChemSearchOptions.
     */
    public void clonecopy(SearchOptions other) {
        super.clonecopy(other);
        if (other instanceof JChemSearchOptions) {
            JChemSearchOptions jso = (JChemSearchOptions)other;
            jso.absoluteStereo = absoluteStereo;
            jso.filterQuery = filterQuery;
            jso.dissimilarityThreshold = dissimilarityThreshold;
            jso.maxTime = maxTime;
            jso.maxResultCount = maxResultCount;
            jso.returnsNonHits = returnsNonHits;
            jso.dissimilarityMetric = dissimilarityMetric;
            jso.descriptorConfig = descriptorConfig;
            jso.descriptorName = descriptorName;
            jso.matchCountOptions = matchCountOptions;
            jso.optimizeQueries = optimizeQueries;
        }
    }


    /**
     * Lists "name:value" entries for options that differ from a freshly constructed instance.
     */
    public ArrayList toList() {
        ArrayList ret = new ArrayList();
        JChemSearchOptions jso = new JChemSearchOptions();

        String searchType = getOption("t");
        // The search type is handled first and also applied to the default instance. Later
        // comparisons then use the defaults of that type. For example, a type "i" search adds
        // "t:i" when i is not the default type.
        if (!searchType.equalsIgnoreCase(jso.getOption("t"))) {
            ret.add("t:" + searchType);
            jso.setOption("t", searchType);
        }
        String dissimT = getOption("dissimilarityThreshold");
        // always return this parameter if t:i
        if (searchType.equalsIgnoreCase("i")
            || !dissimT.equalsIgnoreCase(jso.getOption("dissimilarityThreshold"))) {
            ret.add("dissimilarityThreshold:" + dissimT);
        }


        fillOptionList(ret, jso);
        // optionNames supplies the JChemSearch-specific names. A new option missing from that
        // array is never listed.
        fillOptionList(ret, jso, optionNames);

        return ret;
    }

}
