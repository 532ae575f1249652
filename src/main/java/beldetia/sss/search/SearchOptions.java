/*
 * Holds the settings of a search as typed fields and exposes them three ways: typed getters and
 * setters, thirteen integer option ids handled by setOption, getOption, setOptions(int[]) and
 * getOptions, and named string options parsed from text through CxOptions. Most setters mark the
 * object dirty only when the stored value really changes, so callers can tell whether a
 * configuration was altered. setSearchType resets many other options to suit the type, so it must
 * run before options meant to override it. toList and toString write out only options that differ
 * from a freshly built instance, and clonecopy copies the settings into another instance and marks
 * it dirty.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.util.CxOptions;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements SearchConstants so constants such as STEREO_EXACT and CHARGE_MATCHING_EXACT are used
 * unqualified, and Cloneable so that clone can start from super.clone before clonecopy assigns the
 * fields again.
 */
public class SearchOptions implements SearchConstants, Cloneable {
    
    /**
     * Names accepted by setOption(String, String) and written by getOption(String). Both methods
     * address entries by position, so index 9 must stay "t" and index 12 "vagueBond", and
     * reordering the array changes which option a name controls. toList walks the whole array and
     * getOption(String) answers each of these 30 names, so a name added here also needs a branch
     * there or toList throws.
     */
    private static final String[] optionNames = {
        "orderSensitive", "tautomer", "exactStereoSearch",
        "stereoSearchType", "keepQueryOrder", "exactQueryAtomMatching",
        "checkSpHyb", "doubleBondStereo", "HCountMatching", 
        "t", "implicitHMatching", "reactionUnpairedMap",
        "vagueBond", "completeHG", "charge", 
        "isotope", "radical", "valence", 
        "mix", "polymer", "endGroupMatching",
        "transformMonomer", "phaseShift", "copolymerMatching",
        "stereoModel", "undefinedRAtom", "chemTermsFilter",
        "chemTermsFilterConfig", "attachedDataMatch", "attachedDataPrefixes"
    };
    
    /**
     * Set true by setters when a stored value changes and by clonecopy on its target; within this
     * class it goes back to false only through setDirty(false).
     */
    protected boolean dirty = false; 
    
    private boolean exactQueryAtomMatching = false;
    /**
     * Double bond stereo mode 0, 1 or 2; the string option doubleBondStereo writes these as A, M
     * and N, so this default of 1 reads back as "M".
     */
    private int doubleBondStereoMatchingMode = 1;
    private int HCountMatching = 0;
    
    public boolean verbose = false;
    
    private boolean superstructureSearch = false;
    
    /**
     * Thirteen slots, the same count as the integer option ids walked by setOptions(int[]) and
     * getOptions; within this class the array is only duplicated, in deepCopy.
     */
    protected int options[] = new int[13];
        
    //SEARCH TYPE OPTIONS
    private int searchType = 2;
    /**
     * Level 0 to 4; the string option vagueBond spells 0 as "1" and 1 as "n", so this default
     * reads back as "1".
     */
    private int vagueBondLevel = 0;
    private boolean completeHG = true;
    //GENERAL OPTIONS
    private boolean exactTopologyMatching = false;
    private boolean exactBondMatching = false;
    private boolean orderSensitiveSearch = false;
    private boolean keepQueryOrder = false;
    private boolean exactFragment = false;
    private boolean tautomerSearch = false;
    private int isotopeMatching = 0;
    private int chargeMatching = 0;
    private boolean valenceMatching = true;
    private int radicalMatching = 0;
    private boolean mixSgroupMatching = true; 
    private boolean polymerMatching = true;
    private boolean endGroupMatching = true;
    private boolean transformMonomer = true;
    private boolean phaseShift = true;
    private boolean copolymerMatching = false;
    private int stereoModel = 0;
    private int stereoSearchType = 0;
    private boolean checkSpHyb = false;
    private int implicitHMatching = 0;
    private boolean reactionUnpairedMapMatching = true;
    private String chemTermsFilter;    
    private String chemTermsFilterConfig;
    /**
     * Mode 0, 1 or 2, which getOption(String) writes as a, u and g; the default 2 reads back as
     * "g".
     */
    private int undefinedRAtom = 2;
    private int attachedDataMatch = 0;
    private String attachedDataPrefixes = null;
    
    //Comparator options
    private boolean changedUserComparator = false;
    /**
     * Null whenever no comparator is registered: it is created on the first add and set back to
     * null when the last one is removed, so hasUserComparators can test for null instead of
     * emptiness.
     */
    private ArrayList userComparators = null;
    

    /* Property accessors */
    
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }
    
    /**
     * Like the other typed setters it compares first and marks dirty only on a real change: after
     * set(true), setDirty(false), set(true), the flag stays false because the second call changes
     * nothing.
     */
    public void setExactQueryAtomMatching(boolean isExact) {
        if (exactQueryAtomMatching != isExact) {
            exactQueryAtomMatching = isExact;
            setDirty(true);
        }
    }
    
    /**
     * Accepts only 0, 1 and 2 and throws before touching the field otherwise, so a rejected value
     * leaves both the mode and the dirty flag as they were.
     */
    public void setDoubleBondStereoMatchingMode(int value) {
        if (value != 2
        && value != 1
        && value != 0) {
            throw new IllegalArgumentException("Illegal value for setDoubleBondStereoMatchingMode " + value);
        }
        if (doubleBondStereoMatchingMode != value) {
            doubleBondStereoMatchingMode = value;
            setDirty(true);
        }
    }

    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    /**
     * Stores the type, then rewrites a fixed set of dependent options from it, overwriting
     * anything set earlier. For 5 the result is exact topology (no subgraph), full fragment, exact
     * stereo, charge, isotope, radical, query atom and bond matching, and no monomer transform;
     * for 6 it is subgraph plus superstructure with default atom matching; 4 gives exact topology
     * with full fragment, and 7 subgraph with full fragment. The type field itself is assigned
     * without setDirty, so only dependent setters that change something mark the object.
     */
    public void setSearchType(int searchType) {
        this.searchType = searchType;
        boolean isP = searchType == 5; 
        boolean subgraphSearch = (searchType != 4) && 
            (searchType != 5);
        setSubgraphSearch(subgraphSearch);
        superstructureSearch = (searchType == 6);
        setFullFragment((searchType == 7) ||
                (searchType == 4) || 
                (searchType == 5));
        // Stereo is first reset to the specific type, so an exact or diastereomer setting left
        // from an earlier call is dropped; setExactStereoMatching below then raises it to exact
        // only for type 5.
        setStereoSearchType(STEREO_SPECIFIC);
        // isP selects exact charge, isotope and radical matching for type 5 and the defaults for
        // every other type, so switching type also undoes earlier exact or ignore choices for
        // these three.
        setChargeMatching(isP ? CHARGE_MATCHING_EXACT : CHARGE_MATCHING_DEFAULT);
        setIsotopeMatching(isP ? ISOTOPE_MATCHING_EXACT : ISOTOPE_MATCHING_DEFAULT);
        setExactQueryAtomMatching(searchType == 5);
        setRadicalMatching(isP ? RADICAL_MATCHING_EXACT : RADICAL_MATCHING_DEFAULT);
        setValenceMatching(true);
        setCheckSpHyb(false);
        // isPerfectSearchType reads the field assigned at the top of this method, so that
        // assignment has to stay before this line; for type 5 monomers are not transformed, for
        // every other type they are.
        setMonomerTransform(!isPerfectSearchType());
        setExactStereoMatching(searchType == 5);
        setExactBondMatching(searchType == 5);
    }
    
    public int getSearchType() {
        return searchType;
    }

    public boolean isPerfectSearchType() {
        return searchType == 5;
    }
    
    /**
     * Subgraph search is stored inverted in exactTopologyMatching: true here means topology need
     * not match exactly.
     */
    protected boolean isSubgraphSearch() {
        return !exactTopologyMatching;
    }
    
    /**
     * The test is equality because the field holds the opposite of value: when they are equal the
     * stored state disagrees with the request and is flipped; otherwise it already matches and
     * dirty stays untouched.
     */
    protected void setSubgraphSearch(boolean value) {
        if (exactTopologyMatching == value) {
            exactTopologyMatching = !value;
            setDirty(true);
        }
    }
    
    public int getHCountMatching() {
        return HCountMatching;
    }
    
    
    /**
     * Accepts only 0, 1 and 2; the string option HCountMatching maps G, E and A onto the
     * HCOUNT_MATCHING constants and getOption(String) writes them back the same way.
     */
    public void setHCountMatching(int value) {
        if (0 != value && 1 != value &&  2 != value) {
            throw new IllegalArgumentException("Illegal value for setHCountMatching " + value);
        }
        if (HCountMatching != value) {
            HCountMatching = value;
            setDirty(true);
        }
    }
    
    
    public boolean isVerbose() {
        return verbose;
    }
    
    /**
     * Unlike the option setters this leaves dirty alone, though clonecopy still copies the flag.
     */
    public void setVerbose(boolean verboseP) {
        this.verbose = verboseP;
    }
    
    //
    //Search options
    //
    
    /**
    Sets option with the specified index.
     */
    public void setOption(int option, int value) {
        // Each branch turns one integer option id and its constant value into the matching typed
        // setter call; a value outside the listed cases throws IllegalArgumentException before
        // anything changes, and ids without a branch fall to the default and throw. Isotope,
        // charge, radical and stereo model let only 0 to 2 through and vague bond 0 to 4, the same
        // ranges the typed setters check themselves.
        switch(option) {
        case OPTION_EXACT_FRAGMENT:
            switch (value) {
            case EXACT_FRAGMENT_OFF:
                setFullFragment(false);
                break;
            case EXACT_FRAGMENT_ON:
                setFullFragment(true);
                break;
            default:
                throw new IllegalArgumentException("Invalid value for OPTION_EXACT_FRAGMENT: " + value);
            }
            break;
        case OPTION_KEEP_QUERY_ORDER:
            switch(value) {
            case REARRANGE_QUERY:
                setKeepQueryOrder(false);
                break;
            case KEEP_QUERY_ORDER:
                setKeepQueryOrder(true);
                break;
            default:
                throw new IllegalArgumentException("Invalid value for OPTION_KEEP_QUERY_ORDER: " + value);
            }
            break;
        case OPTION_ISOTOPE_MATCHING:
            switch (value) {
            case 0:
            case 1:
            case 2:
                setIsotopeMatching(value);
                break;
            default:
                throw new IllegalArgumentException("Invalid value for OPTION_ISOTOPE_MATCHING: " + value);
            }
            break;
            
        case OPTION_TAUTOMER_SEARCH:
            switch (value) {
            case TAUTOMER_SEARCH_OFF:
                setTautomerSearch(false);
                break;
            case TAUTOMER_SEARCH_ON:
                setTautomerSearch(true);
                break;
            default:
                throw new IllegalArgumentException("Invalid value for OPTION_TAUTOMER_SEARCH: " + value);
            }
            break;
        case OPTION_CHARGE_MATCHING:
            switch (value) {
            case 0:
            case 1:
            case 2:
                setChargeMatching(value);
                break;
            default:
                throw new IllegalArgumentException("Invalid value for OPTION_CHARGE_MATCHING: " + value);
            }
            break;
        case OPTION_VALENCE_MATCHING:
            switch (value) {
                case VALENCE_MATCHING_ON:
                    setValenceMatching(true);
                    break;
                case VALENCE_MATCHING_IGNORE:
                    setValenceMatching(false);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid value for OPTION_VALENCE_MATCHING: " + value);
            }
            break;     
        case OPTION_RADICAL_MATCHING:
            switch (value) {
            case 0:
            case 1:
            case 2:
                setRadicalMatching(value);
                break;
            default:
                throw new IllegalArgumentException("Invalid value for OPTION_RADICAL_MATCHING: " + value);
            }
            break;
        case OPTION_VAGUE_BOND:
            switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                setVagueBondLevel(value);
                break;
            default:
                throw new IllegalArgumentException("Invalid value for OPTION_VAGUE_BOND: " + value);
            }
            break;
            
        case OPTION_MIX_SGROUP_MATCHING:
            switch (value) {
                case MIX_SGROUP_MATCHING_ON:
                    setMixSgroupMatching(true);
                    break;
                case MIX_SGROUP_MATCHING_OFF:
                    setMixSgroupMatching(false);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid value for OPTION_MIX_SGROUP_MATCHING: " + value);
            }
            break;
            
            
        case OPTION_STEREO_MODEL:
            switch (value) {
                case 0:
                case 1:
                case 2:
                    setStereoModel(value);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid value for OPTION_STEREO_MODEL: " + value);
            }
            break;

        case OPTION_MARKUSH_HIT:
        case OPTION_MARKUSH_ENABLED:
        case OPTION_MARKUSH_AROM:
            // The Markush options are kept by MolSearchOptions; here only their default, 0, is
            // accepted, so an array from getOptions can be set back. Other values are refused below.
            if (value == 0) {
                break;
            }
            
        default:
            throw new IllegalArgumentException("Option not allowed for " + getClass().getName() + ": " + option);
        }
    }
    /**
     * Provides access to the search option with the specified index.
     */
    public int getOption(int option) {
        // Inverse of setOption(int, int): booleans come back as their ON/OFF style constants and
        // int-valued options are returned directly. The three Markush ids always answer fixed
        // constants, since this class stores no Markush state.
        switch(option) {
        case OPTION_EXACT_FRAGMENT:
            return isFullFragment() ? EXACT_FRAGMENT_ON : EXACT_FRAGMENT_OFF;
        case OPTION_KEEP_QUERY_ORDER:
            return isKeepQueryOrder() ? KEEP_QUERY_ORDER : REARRANGE_QUERY;
        case OPTION_ISOTOPE_MATCHING:
            return getIsotopeMatching();
        case OPTION_TAUTOMER_SEARCH:
            return isTautomerSearch() ? TAUTOMER_SEARCH_ON : TAUTOMER_SEARCH_OFF;
        case OPTION_CHARGE_MATCHING:
            return getChargeMatching();
        case OPTION_VALENCE_MATCHING:
            return isValenceMatching() ? VALENCE_MATCHING_ON : VALENCE_MATCHING_IGNORE;
        case OPTION_RADICAL_MATCHING:
            return getRadicalMatching();
        case OPTION_VAGUE_BOND:
            return getVagueBondLevel();
        case OPTION_MIX_SGROUP_MATCHING:
            return isMixSgroupMatching() ? MIX_SGROUP_MATCHING_ON : MIX_SGROUP_MATCHING_OFF;
        case OPTION_STEREO_MODEL:
            return getStereoModel();
        case OPTION_MARKUSH_HIT:
            return MARKUSH_HIT_ORIGINAL;
        case OPTION_MARKUSH_ENABLED:
            return MARKUSH_DISABLED;
        case OPTION_MARKUSH_AROM:
            return MARKUSH_AROM_FINAL_CHECK;
        default:
            throw new IllegalArgumentException("Invalid search option for " + getClass().getName() + ": " + option);
        }
    }

    /**
    Sets all search options at once. The id of each option must correspond
    to its position in the array.
     */
    public void setOptions(int[] newOptions) {
        // Requires exactly 13 entries, entry i being the value for option id i. Values are applied
        // one at a time in index order, so if entry 5 is rejected, entries 0 to 4 are already
        // applied and the rest are skipped.
        if (newOptions.length != 13) {
            throw new IllegalArgumentException("Length of option-array does not match number of options (13)");
        }
        for (int i = 0; i < 13; i++) {
            setOption(i, newOptions[i]);
        }
    }

    /**
    Provides access to all search options at once.
     */
    public int[] getOptions() {
        // Reads ids 0 to 12 through getOption(int) into a new array, giving the layout
        // setOptions(int[]) expects.
        int[] ret = new int[13];
        for (int i = 0; i < 13; i++) {
            ret[i] = getOption(i);
        }
        return ret;
    }
    
    /**
     * Sets a set of search options described by a String.
     */
    public void setOptions(String optionString) {
        // CxOptions parses the text into name/value pairs, and each pair goes to setOption(String,
        // String) in the order the parser's iterator yields them. Since t resets other options, a
        // search type given in the same string can overwrite options listed with it, depending on
        // that order; an unknown name or bad value throws and stops the loop with earlier pairs
        // already applied.
        CxOptions jco = new CxOptions(optionString);
        Iterator optionNameIt = jco.optionNames();
        while (optionNameIt.hasNext()) {
            String name = (String) optionNameIt.next();
            String value = jco.getStringValue(name);
            setOption(name, value);
        }
    }
    

     public boolean isSuperstructureSearch() {
          return superstructureSearch;
     }
    
     /**
      * Sets the flag directly without marking dirty; setSearchType also overwrites it, to true
      * only for type 6.
      */
     public void setSuperstructureSearch(boolean value) {
          superstructureSearch = value;
     }
    
    /**
     * Returns whether the stereo search type is exact.
     * 
     * @return true if the stereo search type is exact
     */
    public boolean isExactStereoMatching() {
        return getStereoSearchType() == STEREO_EXACT;
    }
    
    /**
     * Turning exact on replaces any other stereo type; turning it off only steps back to the
     * specific type when exact is current, so an ignore or diastereomer setting survives a false
     * here.
     */
    public void setExactStereoMatching(boolean value) {
        if (value) {
            setStereoSearchType(STEREO_EXACT);
        } else if (getStereoSearchType() == STEREO_EXACT) {
            setStereoSearchType(STEREO_SPECIFIC);
        }
    }
    
    public boolean isDiastereomerMatching() {
        return getStereoSearchType() == STEREO_DIASTEREOMER;
    }
    
    /**
     * Same pattern as setExactStereoMatching for the diastereomer type: false leaves an exact,
     * specific or ignore setting untouched.
     */
    public void setDiastereomerMatching(boolean value) {
        if (value) {
            setStereoSearchType(STEREO_DIASTEREOMER);
        } else if (getStereoSearchType() == STEREO_DIASTEREOMER) {
            setStereoSearchType(STEREO_SPECIFIC);
        }
    }
        
    public void setOrderSensitiveSearch(boolean value) {
        if (orderSensitiveSearch != value) {
            orderSensitiveSearch = value;
            setDirty(true);
        }            
    }
    
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }
    
    public boolean isStereoSearch() {
        return getStereoSearchType() != STEREO_IGNORE;
    }
    
    
    /**
     * true only lifts the ignore type to specific and keeps exact or diastereomer as they are;
     * false always selects ignore.
     */
    public void setStereoSearch(boolean value) {
        if (value) {
            if (getStereoSearchType() == STEREO_IGNORE) {
                setStereoSearchType(STEREO_SPECIFIC);
            }
        } else {
            setStereoSearchType(STEREO_IGNORE);
        }
    }
               
    public boolean isExactBondMatching() {
        return exactBondMatching;
    }
            
    public void setExactBondMatching(boolean value) {
        if (exactBondMatching != value) {
            exactBondMatching = value;
            setDirty(true);
        }
    }
    
    /**
     * Accepts 0 to 4. In string form the levels are written "1", "n", "2", "3", "4" for 0 to 4, so
     * vagueBond:n sets level 1.
     */
    public void setVagueBondLevel(int value) {
        if (0 != value
        && 2 != value
        && 3 != value
        && 4 != value
        && 1 != value) {
            throw new IllegalArgumentException("Illegal value for setVagueBondLevel " + value);
        }
        if (vagueBondLevel != value) {
            vagueBondLevel = value;
            setDirty(true);
        }
    }
    
    public int getVagueBondLevel() {
        return vagueBondLevel;
    }    
    
    
    public void setCompleteHG(boolean completeStr) {
        if (completeHG != completeStr) {
            this.completeHG = completeStr;
            setDirty(true);
        }
    }
    
    public boolean getCompleteHG() {
        return completeHG;
    }
    
    
    
    //=====USER COMPARATOR OPERATIONS
    
    
    /**
     * Indicates whether the user comparators have changed.
     *@return true if changes applied in user comparator, false otherwise.
     */
    public boolean hasChangesInUserComparators() {
        return changedUserComparator;
    }
    
    /**
     * Clears changed state.
     */
    public void clearChangesInUserComparators() {
        changedUserComparator = false;
    }
    
    /**
     * Returns whether any user defined comparators are set.
     */
    public boolean hasUserComparators() {
        return userComparators != null;
    }
    
    /**
     * Creates the list on first use with room for one entry; duplicates are not filtered, so
     * adding the same comparator twice stores it twice. Both dirty and the separate
     * comparator-change flag are raised.
     */
    public void addUserComparator(MolComparator mc) {
        if (!hasUserComparators()) {
            userComparators = new ArrayList(1);
        }
        userComparators.add(mc);
        setDirty(true);
        changedUserComparator = true;
    }
        
    
    public void deleteUserComparator(MolComparator mc) {
        // Does nothing for null, when no list exists, or when the comparator is not in the list;
        // ArrayList.remove takes out only the first equal entry, so one call removes one copy of a
        // comparator added twice.
        if (mc != null && hasUserComparators() && userComparators.remove(mc)) {
            setDirty(true);
            changedUserComparator = true;
            // Dropping the emptied list keeps the rule that userComparators is either null or
            // non-empty.
            if (userComparators.isEmpty()) {
                userComparators = null;
            }
        }
    }
    
    /**
        Deletes all user defined comparators.
     */
    public void deleteAllUserComparators() {
        // Marks changes only when comparators were present, so calling it with none leaves both
        // flags alone.
        if (hasUserComparators()) {
            userComparators = null;
            this.setDirty(true);
            this.changedUserComparator = true;
        }
    }
    
    /**
     * Returns the array of the user defined comparators, or null if there are none.
     */
    public MolComparator[] getUserComparators() {
        if (userComparators == null) {
            return null;
        } else {
            // Returns a new array on each call, so callers cannot alter the stored list through
            // it, though the comparator objects are the same instances.
            return (MolComparator[]) userComparators.toArray(new MolComparator[userComparators.size()]);
        }
    }
    
    
    
    
    
    //
    //  OPERATIONS HANDLING DIRTY
    //
    
    /** Get the value of dirty.
     * @return Value of dirty.
     */
    public boolean isDirty() {
        return dirty;
    }
    
    /** Set the value of dirty.
     * @param v  Value to assign to dirty.
     */
    public void setDirty(boolean v) {
        this.dirty = v;
    }
    
    
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a field-by-field copy; clonecopy then gives the clone its own
        // comparator list and marks it dirty. The options array reference stays shared between the
        // two until deepCopy runs.
        SearchOptions so = (SearchOptions) super.clone();
        clonecopy(so);
        return so;
    }
        
    /**
     *  Copies the options into another SearchOption object.
     *@param other other object to copy the options into
     */
    public void clonecopy(SearchOptions other) {
        // Overwrites the target's settings with this object's, whatever they were; the target need
        // not be fresh. Fields are assigned directly rather than through setters, so no range
        // checks run and the target's dirty flag is set explicitly at the end. Neither the options
        // array nor this object's own dirty state is copied.
        other.searchType = searchType;
        other.exactTopologyMatching = exactTopologyMatching;
        other.exactQueryAtomMatching = exactQueryAtomMatching;
        other.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        other.HCountMatching = HCountMatching;
        other.verbose = verbose;
        other.superstructureSearch = superstructureSearch;
        other.exactBondMatching = exactBondMatching;
        other.checkSpHyb = checkSpHyb;
        other.orderSensitiveSearch = orderSensitiveSearch;
        
        // A new ArrayList over the same comparators, so adding or removing on one object does not
        // affect the other, while the comparator objects stay shared.
        other.userComparators = (userComparators == null) ? null : new ArrayList(userComparators);
        other.changedUserComparator = changedUserComparator;
        
        other.vagueBondLevel = vagueBondLevel;
        other.completeHG = completeHG;
        
        other.keepQueryOrder = keepQueryOrder;
        other.exactFragment = exactFragment;
        other.tautomerSearch = tautomerSearch;
        other.isotopeMatching = isotopeMatching;
        other.chargeMatching = chargeMatching;
        other.valenceMatching = valenceMatching;
        other.radicalMatching = radicalMatching;
        other.mixSgroupMatching = mixSgroupMatching; 
        other.polymerMatching = polymerMatching;
        other.endGroupMatching = endGroupMatching;
        other.transformMonomer = transformMonomer;
        other.phaseShift = phaseShift;
        other.copolymerMatching = copolymerMatching;
        other.stereoModel = stereoModel;
        other.stereoSearchType = stereoSearchType;
        other.implicitHMatching = implicitHMatching;
        other.reactionUnpairedMapMatching = reactionUnpairedMapMatching;
        other.attachedDataMatch = attachedDataMatch;
        other.attachedDataPrefixes = attachedDataPrefixes;
        other.chemTermsFilter = chemTermsFilter;
        other.chemTermsFilterConfig = chemTermsFilterConfig;
        other.undefinedRAtom = undefinedRAtom;
        // Always dirty afterwards, even when every copied value equals what the target already
        // held.
        other.setDirty(true);
    }
    
    /** Creates a deep copy of this object.
     * @param toOther The target of the deep copy.
     *
     */
    protected void deepCopy(SearchOptions toOther) {
        // Gives the target its own copy of the options array; after clone both objects point at
        // the same array until this runs.
        toOther.options = options.clone();
    }
    
    
    public void setTautomerSearch(boolean value) {
        if (tautomerSearch != value) {
            this.tautomerSearch = value;
            setDirty(true);
        }
    }
    
    public boolean isTautomerSearch() {
        return tautomerSearch;
    }
    
    /**
     * Parses one named option. Names match case-insensitively against optionNames plus some
     * aliases (exactStereoMatching, stereoSearch, exactAtomMatching, exactRadicalMatching,
     * exactIsotopeMatching, exactChargeMatching) that are accepted here but never written by
     * toList, since they are not in the array. An unknown name throws; boolean options go through
     * getBoolean, and most coded options throw on an unknown code.
     */
    public void setOption(String name, String value) {
        if (SearchOptions.optionNames[0].equalsIgnoreCase(name)) {
                setOrderSensitiveSearch(getBoolean(value));
        } else if (SearchOptions.optionNames[1].equalsIgnoreCase(name)) {
                setTautomerSearch(getBoolean(value));
        } else if (SearchOptions.optionNames[2].equalsIgnoreCase(name)
                || "exactStereoMatching".equalsIgnoreCase(name)) {
                setExactStereoMatching(getBoolean(value));
        } else if ("stereoSearch".equalsIgnoreCase(name)) {
                setStereoSearch(getBoolean(value));
        } else if (SearchOptions.optionNames[3].equalsIgnoreCase(name)) {
            // The stereo type is given as one letter, I, S, E or D in any case, and
            // getOption(String) writes it back in lower case.
            if ("I".equalsIgnoreCase(value)) {
                setStereoSearchType(STEREO_IGNORE);
            } else if ("S".equalsIgnoreCase(value)) {
                setStereoSearchType(STEREO_SPECIFIC);
            } else if ("E".equalsIgnoreCase(value)) {
                setStereoSearchType(STEREO_EXACT);
            } else if ("D".equalsIgnoreCase(value)) {
                setStereoSearchType(STEREO_DIASTEREOMER);
            }
        } else if (SearchOptions.optionNames[4].equalsIgnoreCase(name)) {
            setKeepQueryOrder(getBoolean(value));
        } else if ("exactAtomMatching".equalsIgnoreCase(name)) {
            if (getBoolean(value)) {
                setRadicalMatching(RADICAL_MATCHING_EXACT);
                setIsotopeMatching(ISOTOPE_MATCHING_EXACT);
                setChargeMatching(CHARGE_MATCHING_EXACT);
                setExactQueryAtomMatching(true);
            } else  {
                // Turning the bundle off reverts each of the three modes only if it is currently
                // exact, so an ignore setting for, say, charge is kept, while query atom exactness
                // is always cleared.
                if (getRadicalMatching() == RADICAL_MATCHING_EXACT) {
                    setRadicalMatching(RADICAL_MATCHING_DEFAULT);
                }
                if (getIsotopeMatching() == ISOTOPE_MATCHING_EXACT) {
                    setIsotopeMatching(ISOTOPE_MATCHING_DEFAULT);
                }
                if (getChargeMatching() == CHARGE_MATCHING_EXACT) {
                    setChargeMatching(CHARGE_MATCHING_DEFAULT);
                }
                setExactQueryAtomMatching(false);
            }
        } else if (SearchOptions.optionNames[5].equalsIgnoreCase(name)) {
            setExactQueryAtomMatching(getBoolean(value));
        } else if ("exactRadicalMatching".equalsIgnoreCase(name)) {
            // This alias and the two after it switch one property each: true sets it exact, false
            // reverts it to the default only when it is currently exact.
            if (getBoolean(value)) {
                setRadicalMatching(RADICAL_MATCHING_EXACT);
            } else if (getRadicalMatching() == RADICAL_MATCHING_EXACT) {
                    setRadicalMatching(RADICAL_MATCHING_DEFAULT);
            }
        } else if ("exactIsotopeMatching".equalsIgnoreCase(name)) {
            if (getBoolean(value)) {
                setIsotopeMatching(ISOTOPE_MATCHING_EXACT);
            } else if (getIsotopeMatching() == ISOTOPE_MATCHING_EXACT) {
                setIsotopeMatching(ISOTOPE_MATCHING_DEFAULT);
            }
        } else if ("exactChargeMatching".equalsIgnoreCase(name)) {
            if (getBoolean(value)) {
                setChargeMatching(CHARGE_MATCHING_EXACT);
            } else if (getChargeMatching() == CHARGE_MATCHING_EXACT) {
                setChargeMatching(CHARGE_MATCHING_DEFAULT);
            }
        } else if (SearchOptions.optionNames[6].equalsIgnoreCase(name)) {
            setCheckSpHyb(getBoolean(value));
        } else if (SearchOptions.optionNames[7].equalsIgnoreCase(name)) {
            // A maps to 0, M to 1 and N to 2; anything else throws before the mode changes.
            int iValue;
            if ("M".equalsIgnoreCase(value)) {
                iValue = 1;
            } else if ("N".equalsIgnoreCase(value)) {
                iValue = 2;
            } else if ("A".equalsIgnoreCase(value)) {
                iValue = 0;
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + "\nUse -h for help.");
            }
            setDoubleBondStereoMatchingMode(iValue);
        } else if (SearchOptions.optionNames[8].equalsIgnoreCase(name)) {
            if ("G".equalsIgnoreCase(value)) {            
                setHCountMatching(HCOUNT_MATCHING_GREATER_OR_EQUAL);
            } else if ("E".equalsIgnoreCase(value)) {
                setHCountMatching(HCOUNT_MATCHING_EQUAL);
            } else if ("A".equalsIgnoreCase(value)) {
                setHCountMatching(HCOUNT_MATCHING_AUTO);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[9].equalsIgnoreCase(name)) {
                // Several codes share a type: d and p both give 5, f and e give 4, ff and ef give
                // 7. getOption writes 5 as d, so t:p read back becomes t:d.
                if ("s".equalsIgnoreCase(value)) {
                    setSearchType(2);
                } else if ("d".equalsIgnoreCase(value)) {
                    setSearchType(5);
                } else if ("f".equalsIgnoreCase(value)) {
                    setSearchType(4);
                } else if ("ff".equalsIgnoreCase(value)) {
                    setSearchType(7);
                } else if ("u".equalsIgnoreCase(value)) {
                    setSearchType(6);
                } else if ("i".equalsIgnoreCase(value)) {
                    setSearchType(3);
                } else if ("na".equalsIgnoreCase(value)) {
                    setSearchType(1);
                } else if ("ns".equalsIgnoreCase(value)) {
                    setSearchType(0);
                } else if ("e".equalsIgnoreCase(value)) {
                    setSearchType(4);
                } else if ("ef".equalsIgnoreCase(value)) {
                    setSearchType(7);
                } else if ("p".equalsIgnoreCase(value)) {
                    setSearchType(5);
                } else {
                    throw new IllegalArgumentException("error: search type: " + name + ":" + value + "\nUse -h for help.");
                }
        } else if (SearchOptions.optionNames[10].equalsIgnoreCase(name)) {
            // D, Y and N give implicit H modes 0, 1 and 2, the same mapping getOption(String)
            // writes back.
            if ("D".equalsIgnoreCase(value)) {
                setImplicitHMatching(0);
            } else if ("Y".equalsIgnoreCase(value)) {
                setImplicitHMatching(1);
            } else if ("N".equalsIgnoreCase(value)) {
                setImplicitHMatching(2);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[11].equalsIgnoreCase(name)) {
            // all stores true and unpairedOnly stores false, the same words getOption(String)
            // returns.
            if ("all".equalsIgnoreCase(value)) {
                setReactionUnpairedMapMatching(true);
            } else if ("unpairedOnly".equalsIgnoreCase(value)) {
                setReactionUnpairedMapMatching(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[12].equalsIgnoreCase(name)) {
            if ("1".equalsIgnoreCase(value)) {
                setVagueBondLevel(0);
            } else if ("n".equalsIgnoreCase(value)) {
                setVagueBondLevel(1);
            } else if ("2".equalsIgnoreCase(value)) {
                setVagueBondLevel(2);
            } else if ("3".equalsIgnoreCase(value)) {
                setVagueBondLevel(3);
            } else if ("4".equalsIgnoreCase(value)) {
                setVagueBondLevel(4);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[13].equalsIgnoreCase(name)) {
            // completeHG takes a boolean: y, true, n or false in any case, with null or empty
            // counting as true.
            setCompleteHG(getBoolean(value));            
        } else if (SearchOptions.optionNames[14].equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) {
                setChargeMatching(CHARGE_MATCHING_DEFAULT);
            } else if ("e".equalsIgnoreCase(value)) {
                setChargeMatching(CHARGE_MATCHING_EXACT);
            } else if ("i".equalsIgnoreCase(value)) {
                setChargeMatching(CHARGE_MATCHING_IGNORE);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
            
        } else if (SearchOptions.optionNames[15].equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) {
                setIsotopeMatching(ISOTOPE_MATCHING_DEFAULT);
            } else if ("e".equalsIgnoreCase(value)) {
                setIsotopeMatching(ISOTOPE_MATCHING_EXACT);
            } else if ("i".equalsIgnoreCase(value)) {
                setIsotopeMatching(ISOTOPE_MATCHING_IGNORE);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }    
        } else if (SearchOptions.optionNames[16].equalsIgnoreCase(name)) {
           if ("d".equalsIgnoreCase(value)) {
                setRadicalMatching(RADICAL_MATCHING_DEFAULT);
            } else if ("e".equalsIgnoreCase(value)) {
                setRadicalMatching(RADICAL_MATCHING_EXACT);
            } else if ("i".equalsIgnoreCase(value)) {
                setRadicalMatching(RADICAL_MATCHING_IGNORE);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[17].equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) {
                setValenceMatching(true);
            } else if ("i".equalsIgnoreCase(value)) {
                setValenceMatching(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[18].equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) {
                setMixSgroupMatching(true);
            } else if ("i".equalsIgnoreCase(value)) {
                setMixSgroupMatching(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }            
        } else if (SearchOptions.optionNames[19].equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) {
                setPolymerMatching(true);
            } else if ("i".equalsIgnoreCase(value)) {
                setPolymerMatching(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }            
        } else if (SearchOptions.optionNames[20].equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) {
                setEndgroupMatching(true);
            } else if ("n".equalsIgnoreCase(value)) {
                setEndgroupMatching(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }  
        } else if (SearchOptions.optionNames[21].equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) {
                setMonomerTransform(true);
            } else if ("n".equalsIgnoreCase(value)) {
                setMonomerTransform(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }  
        } else if (SearchOptions.optionNames[22].equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) {
                setPhaseShiftedMatching(true);
            } else if ("n".equalsIgnoreCase(value)) {
                setPhaseShiftedMatching(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }   
        } else if (SearchOptions.optionNames[23].equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) {
                setCopolymerMatching(true);
            } else if ("n".equalsIgnoreCase(value)) {
                setCopolymerMatching(false);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[24].equalsIgnoreCase(name)) {
           if ("l".equalsIgnoreCase(value)) {
                setStereoModel(STEREO_MODEL_LOCAL);
            } else if ("c".equalsIgnoreCase(value)) {
                setStereoModel(STEREO_MODEL_COMPREHENSIVE);
            } else if ("g".equalsIgnoreCase(value)) {
                setStereoModel(STEREO_MODEL_GLOBAL);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[25].equalsIgnoreCase(name)) {
           if ("a".equalsIgnoreCase(value)) {
                setUndefinedRAtom(UNDEF_R_MATCHING_ALL);
            } else if ("u".equalsIgnoreCase(value)) {
                setUndefinedRAtom(UNDEF_R_MATCHING_UNDEF_R);
            } else if ("g".equalsIgnoreCase(value)) {
                setUndefinedRAtom(UNDEF_R_MATCHING_GROUP);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[28].equalsIgnoreCase(name)) {
            if ("i".equalsIgnoreCase(value)) {
                setAttachedDataMatch(ATTACHED_DATA_MATCH_IGNORE);
            } else if ("g".equalsIgnoreCase(value)) {
                setAttachedDataMatch(ATTACHED_DATA_MATCH_GENERAL);
            } else if ("e".equalsIgnoreCase(value)) {
                setAttachedDataMatch(ATTACHED_DATA_MATCH_EXACT);
            } else {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value + "\nUse -h for help.");
            }
        } else if (SearchOptions.optionNames[29].equalsIgnoreCase(name)) {
            setAttachedDataPrefixes(value);
        } else if (SearchOptions.optionNames[26].equalsIgnoreCase(name)) {
            setChemTermsFilter(value);
        } else if (SearchOptions.optionNames[27].equalsIgnoreCase(name)) {
            setChemTermsFilterConfig(value);
        } else {
            throw new IllegalArgumentException("error: unknown option name: " + name + "\nUse -h for help.");
        }
    }
        
    /**
     * Inverse of setOption(String, String): returns the code that sets the current value, so
     * passing it back under the same name stores the same value again (for t, together with
     * setSearchType's resets). Booleans come back as y or n, coded options in the case shown here.
     */
    public String getOption(String name) {
        if (SearchOptions.optionNames[0].equalsIgnoreCase(name)) {
            return returnOptionString( isOrderSensitiveSearch() );
        } else if (SearchOptions.optionNames[1].equalsIgnoreCase(name)) {
            return returnOptionString( isTautomerSearch() );
        } else if (SearchOptions.optionNames[2].equalsIgnoreCase(name)
                || "exactStereoMatching".equalsIgnoreCase(name)) {
            return returnOptionString( isExactStereoMatching() );
        } else if ("stereoSearch".equalsIgnoreCase(name)) {
            return returnOptionString( isStereoSearch() );
        } else if (SearchOptions.optionNames[3].equalsIgnoreCase(name)) {
            int i = getStereoSearchType();
            if (i == STEREO_IGNORE) {
                return "i";
            } else if (i == STEREO_SPECIFIC) {
                return "s";
            } else if (i == STEREO_EXACT) {
                return "e";
            } else if (i == STEREO_DIASTEREOMER) {
                return "d";
            } else {
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[4].equalsIgnoreCase(name)) {
            return returnOptionString( isKeepQueryOrder() );
        } else if (SearchOptions.optionNames[5].equalsIgnoreCase(name)) { // isExactQueryAtomMatching
            return returnOptionString( isExactQueryAtomMatching() );
        } else if (SearchOptions.optionNames[7].equalsIgnoreCase(name)) {
            int iValue = getDoubleBondStereoMatchingMode();
            if (iValue == 1) {
                return "M";
            } else if (iValue == 2) {
                return "N";
            } else if (iValue == 0) {
                return "A";
            }else {
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[6].equalsIgnoreCase(name)) {
            return returnOptionString(getCheckSpHyb());            
        } else if (SearchOptions.optionNames[8].equalsIgnoreCase(name)) {
            if (HCountMatching == HCOUNT_MATCHING_GREATER_OR_EQUAL) {
                return "G";
            } else if (HCountMatching == HCOUNT_MATCHING_EQUAL) {
                return "E";
            } else if (HCountMatching == HCOUNT_MATCHING_AUTO) {
                return "A";
            } else {
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[9].equalsIgnoreCase(name)) {
            // Only types 0 to 7 have a code here, and any other stored type throws. Note that 4
            // reads back as "f", not "e".
            int iValue = getSearchType();
            if (iValue == 2) {
                return "s";
            } else if (iValue == 4) {
                return "f";
            } else if (iValue == 7) {
                return "ff";
            } else if (iValue == 6) {
                return "u";
            } else if (iValue == 5) {
                return "d";
            } else if (iValue == 3) {
                return "i";
            } else if (iValue == 1) {
                return "na";
            } else if (iValue == 0) {
                return "ns";
            } else {
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[10].equalsIgnoreCase(name)) {
            int iValue = getImplicitHMatching();
            if (iValue == 0) {
                return "D";
            } else if (iValue == 1) {
                return "Y";
            } else if (iValue == 2) {
                return "N";
            } else {
                throw new IllegalArgumentException("Illegal value for option " + name);
            }            
        } else if (SearchOptions.optionNames[11].equalsIgnoreCase(name)) {
            if (isReactionUnpairedMapMatching()) {
                return "all";
            } else {
                return "unpairedOnly";
            }
        } else if (SearchOptions.optionNames[12].equalsIgnoreCase(name)) {
            switch (getVagueBondLevel()) {
                case 0:
                    return "1";
                case 1:
                    return "n";
                case 2:
                    return "2";
                case 3:
                    return "3";
                case 4:
                    return "4";
                default:
                    throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[13].equalsIgnoreCase(name)) {            
            return returnOptionString( getCompleteHG() );
        } else if (SearchOptions.optionNames[14].equalsIgnoreCase(name)) {
            switch (getChargeMatching()) {
                case CHARGE_MATCHING_DEFAULT:
                    return "d";
                case CHARGE_MATCHING_EXACT:
                    return "e";
                case CHARGE_MATCHING_IGNORE:
                    return "i";
                default:
                    throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[15].equalsIgnoreCase(name)) {
            switch (getIsotopeMatching()) {
                case ISOTOPE_MATCHING_DEFAULT:
                    return "d";
                case ISOTOPE_MATCHING_EXACT:
                    return "e";
                case ISOTOPE_MATCHING_IGNORE:
                    return "i";
                default:
                    throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[16].equalsIgnoreCase(name)) {
            switch (getRadicalMatching()) {
                case RADICAL_MATCHING_DEFAULT:
                    return "d";
                case RADICAL_MATCHING_EXACT:
                    return "e";
                case RADICAL_MATCHING_IGNORE:
                    return "i";
                default:
                    throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[17].equalsIgnoreCase(name)) {
            if (isValenceMatching()) {
                return "d";
            } else { 
                return "i";
            }
        } else if (SearchOptions.optionNames[18].equalsIgnoreCase(name)) {
            if (isMixSgroupMatching()) {
                return "d";
            } else { 
                return "i";
            }            
        } else if (SearchOptions.optionNames[19].equalsIgnoreCase(name)) {
            if (isPolymerMatching()) {
                return "d";
            } else { 
                return "i";
            }
        } else if (SearchOptions.optionNames[20].equalsIgnoreCase(name)) {
            if (isEndgroupMatching()) {
                return "y";
            } else { 
                return "n";
            }
        } else if (SearchOptions.optionNames[21].equalsIgnoreCase(name)) {
            if (areMonomersTransformed()) {
                return "y";
            } else { 
                return "n";
            }
        } else if (SearchOptions.optionNames[22].equalsIgnoreCase(name)) {
            if (isPhaseShiftedMatching()) {
                return "y";
            } else { 
                return "n";
            }
        } else if (SearchOptions.optionNames[23].equalsIgnoreCase(name)) {
            if (isCopolymerMatching()) {
                return "y";
            } else { 
                return "n";
            }
        } else if (SearchOptions.optionNames[24].equalsIgnoreCase(name)) {
            switch (getStereoModel())
            {
            case 0 :
                return "l";
            case 1 :
                return "c";
            case 2 :
                return "g";
            default:
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[25].equalsIgnoreCase(name)) {
            switch (getUndefinedRAtom())
            {
            case 0 :
                return "a";
            case 1 :
                return "u";
            case 2 :
                return "g";
            default:
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[28].equalsIgnoreCase(name)) {
            switch (getAttachedDataMatch())
            {
            case 0 :
                return "i";
            case 1 :
                return "g";
            case 2 :
                return "e";
            default:
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if (SearchOptions.optionNames[29].equalsIgnoreCase(name)) {
            // These three return null when never set; fillOptionList skips null values, so unset
            // strings never appear in toList.
            return getAttachedDataPrefixes();
        } else if (SearchOptions.optionNames[26].equalsIgnoreCase(name)) {
            return getChemTermsFilter();
        } else if (SearchOptions.optionNames[27].equalsIgnoreCase(name)) {
            return getChemTermsFilterConfig();
        }
        // Reached by names with no branch here, including aliases accepted only by setOption such
        // as exactAtomMatching.
        throw new IllegalArgumentException("Unknown option " + name + "\nUse -h for help.");
    }    
    
    
    
    /*
     *  ====================================
     *  ---UTIL
     *  ====================================
     */
    
    
    protected static boolean getBoolean(String value) {
        // null, empty, y or true in any case give true; n or false give false; anything else, such
        // as 1 or yes, throws. A null or empty value therefore switches a boolean option on.
        if ((value == null) || ("".equals(value)) || (  "y".equalsIgnoreCase(value) ||
                "true".equalsIgnoreCase(value))) {
            return true;
        } else if ("n".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("No boolean value: " + value);

    }
    
    /**
     * Boolean options are always written as lower case y or n, both of which getBoolean reads
     * back.
     */
    protected String returnOptionString(boolean value) {
        return value ? "y" : "n";
    }
    
    //
    //various option handling
    //
    
    
    public boolean isKeepQueryOrder() {
        return keepQueryOrder;
    }
    
    public void setKeepQueryOrder(boolean value) {
        if (keepQueryOrder != value) {
            keepQueryOrder = value;
            setDirty(true);
        }
    }    
    
    /**
     * Same as {@link #isFullFragment()}.
     */
    public boolean isExactFragment() {
        return isFullFragment();
    }
    
    /**
     * Same as {@link #setFullFragment(boolean)}.
     */
    public void setExactFragment(boolean value) {
        setFullFragment(value);
    }
    
    public boolean isFullFragment() {
        return exactFragment;
    }
    
    /**
     * Backs both setFullFragment and setExactFragment; OPTION_EXACT_FRAGMENT and setSearchType
     * also change the flag through this setter.
     */
    public void setFullFragment(boolean value) {
        if (exactFragment != value) {
            exactFragment = value;
         setDirty(true);
        }
    }
            
    public int getIsotopeMatching() {
        return isotopeMatching;
    }
    
    /**
     * Accepts only 0, 1 and 2, the range setOption(int, int) lets through; the string option
     * isotope maps d, e and i onto the DEFAULT, EXACT and IGNORE constants.
     */
    public void setIsotopeMatching(int value) {
        if (0 != value
        && 1 != value
        && 2 != value) {
            throw new IllegalArgumentException("Illegal value for setIsotopeMatching " + value);
        }
        if (isotopeMatching != value) {
            isotopeMatching = value;
            setDirty(true);
        }
    }    
    
    public int getChargeMatching() {
        return chargeMatching;
    }
    
    /**
     * Same range and pattern as isotope matching; setSearchType picks EXACT only for type 5 and
     * DEFAULT otherwise.
     */
    public void setChargeMatching(int value) {
        if (0 != value
        && 1 != value
        && 2 != value) {
            throw new IllegalArgumentException("Illegal value for setChargeMatching " + value);
        }
        if (chargeMatching != value) {
            chargeMatching = value;
            setDirty(true);
        }
    }            
    
    public boolean isValenceMatching() {
        return valenceMatching;
    }
    
    public void setValenceMatching(boolean value) {
        if (valenceMatching != value) {                     
            valenceMatching = value;
            setDirty(true);
        }           
    }      
    
    public int getRadicalMatching() {            
        return radicalMatching;            
    }    
    
    
    public void setRadicalMatching(int value) {
        if (0 != value
        && 1 != value
        && 2 != value) {
            throw new IllegalArgumentException("Illegal value for setRadicalMatching " + value);
        }
        if (radicalMatching != value) {
            radicalMatching = value;
            setDirty(true);
        }
    }
    
    // ----------    
    
    public boolean isMixSgroupMatching() {
        return mixSgroupMatching;
    }
    
    public void setMixSgroupMatching(boolean value) {
        if (mixSgroupMatching != value) {
            mixSgroupMatching = value;
            setDirty(true);
        }           
    }
    
    public boolean isPolymerMatching() {
        return polymerMatching;
    }
    
    public void setPolymerMatching(boolean value) {
        if (polymerMatching != value) {                     
            polymerMatching = value;
            setDirty(true);
        }  
    }      

    public boolean isEndgroupMatching() {
        return endGroupMatching;
    }
    

    public void setEndgroupMatching(boolean value) {
        if (endGroupMatching != value) {                     
            endGroupMatching = value;
            setDirty(true);
        }  
    }      
    
    public boolean areMonomersTransformed() {
        return transformMonomer;
    }
    

    public void setMonomerTransform(boolean value) {
        if (transformMonomer != value) {                     
            transformMonomer = value;
            setDirty(true);
        }  
    }          
    
    public boolean isPhaseShiftedMatching() {
        return phaseShift;
    }
    

    public void setPhaseShiftedMatching(boolean value) {
        if (phaseShift != value) {                     
            phaseShift = value;
            setDirty(true);
        }  
    }           
    
    public boolean isCopolymerMatching() {
        return copolymerMatching;
    }
    

    public void setCopolymerMatching(boolean value) {
        if (copolymerMatching != value) {                     
            copolymerMatching = value;
            setDirty(true);
        }  
    }               
    
    public int getStereoModel() {            
        return stereoModel;            
    }    
    
    
    /**
     * Accepts 0, 1 and 2, which getOption(String) writes as l, c and g.
     */
    public void setStereoModel(int value) {
        if (0 != value
        && 1 != value
        && 2 != value) {
            throw new IllegalArgumentException("Illegal value for setStereoModel " + value);
        }
        if (stereoModel != value) {
            stereoModel = value;
            setDirty(true);
        }
    }    
    
    
    /**
     * Accepts 0 to 3. The stereo helpers above (exact, diastereomer, stereo search on or off) and
     * setSearchType all funnel into this setter, so this is the single range check for the stereo
     * type.
     */
    public void setStereoSearchType(int value) {
        if (0 != value
        && 1 != value
        && 2 != value
        && 3 != value) {
            throw new IllegalArgumentException("Illegal value for setStereoSearchType " + value);
        }
        if (stereoSearchType != value) {
            stereoSearchType = value;
            setDirty(true);
        }
    }
    
    /**
     * Returns the stereo search type: 0 (default), 1 (stereo ignored),
     * 2 (exact) or 3 (diastereomer).
     */
    public int getStereoSearchType() {
        return stereoSearchType;
    }
    
    
    public boolean getCheckSpHyb() {
        return checkSpHyb;
    }
    
    public void setCheckSpHyb(boolean checkSp) {
        if (checkSpHyb != checkSp) {
            checkSpHyb = checkSp;
            setDirty(true);
        }
    }
    
    
    public int getImplicitHMatching() {
        return implicitHMatching;
    }
    
    public void setImplicitHMatching(int value) {
        if (0 != value
        && 2 != value
        && 1 != value) {
            throw new IllegalArgumentException("Illegal value for setImplicitHMatching " + value);
        }
        if (implicitHMatching != value) {
            implicitHMatching = value;
            setDirty(true);
        }
    }
    
    
    public boolean isReactionUnpairedMapMatching() {
        return reactionUnpairedMapMatching;
    }
    
    public void setReactionUnpairedMapMatching(boolean value) {
        if (reactionUnpairedMapMatching != value) {
            reactionUnpairedMapMatching = value;
            setDirty(true);
        }
    }
        
    /**
     * Compares null-safely: two nulls return at once, a null against a string counts as a change,
     * and two equal strings leave dirty untouched.
     */
    public void setChemTermsFilter(String value) {
        if (chemTermsFilter == null && value == null) {
            return;
        }
        if (chemTermsFilter == null || value == null || !chemTermsFilter.equals(value)) {
            chemTermsFilter = value;
            setDirty(true);
        }
    }
    
    public String getChemTermsFilter() {
        return chemTermsFilter;
    }
        
    /**
     * Same null-safe comparison as setChemTermsFilter.
     */
    public void setChemTermsFilterConfig(String value) {
        if (chemTermsFilterConfig == null && value == null) {
            return;
        }
        if (chemTermsFilterConfig == null || value == null || !chemTermsFilterConfig.equals(value)) {
            chemTermsFilterConfig = value;
            setDirty(true);
        }
    }
    
    public String getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }
    
    public void setUndefinedRAtom(int value) {
        if (0 != value
        && 1 != value
        && 2 != value) {
            throw new IllegalArgumentException("Illegal value for setUndefinedRAtom " + value);
        }
        if (undefinedRAtom != value) {
            undefinedRAtom = value;
            setDirty(true);
        }
    }
    
    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }
    
    public void setAttachedDataMatch(int value) {
        if (attachedDataMatch != value) {
            attachedDataMatch = value;
            setDirty(true);
        }
    }
    
    public int getAttachedDataMatch() {
        return attachedDataMatch;
    }
    
    public void setAttachedDataPrefixes(String value) {
        if (attachedDataPrefixes != value) {
            attachedDataPrefixes = value;
            setDirty(true);
        }
    }
    
    public String getAttachedDataPrefixes() {
        return attachedDataPrefixes;
    }
    
    /**
     *  Returns the non-default options joined by a separator that
     *  occurs in none of them, prefixed with "sep=" and the separator.
     */
    @Override
    public String toString() {
        // Builds one line from toList: a separator absent from every entry is picked, announced as
        // sep= plus the separator and a space, and placed between entries. With search type 5 and
        // tautomer search on, the list is t:d and tautomer:y, neither containing a comma, so the
        // result is sep=, t:d,tautomer:y; a default instance gives an empty string.
        ArrayList al = toList();
        if (al.size() == 0) {
            return "";
        } else {
            String sep = findAppropriateSeparator(al);
            String ret = "sep=" + sep + " "+ (String)(al.get(0));
            for (int i = 1; i < al.size(); i++) {
                ret += sep + (String) al.get(i);
            }
            return ret;
        }
    }
    
    /**
     * Tries candidates from the string below in order, first each single character, then each pair
     * of neighbouring characters, then each run of three, returning the first that occurs in no
     * entry. With entries t:d and tautomer:y the comma is returned at once; if some entry
     * contained a comma, the semicolon would be tried next.
     */
    private String findAppropriateSeparator(ArrayList al) {
        String seps = ",;><*-!#*^*%@~`_/?$&";
        String sep = "";
        for (int l = 1; l < 4; l++) {
            for (int i = 0; i < seps.length() - l + 1; i++) {
                sep = seps.substring(i, i + l);
                boolean found = false;
                for (int j = 0; j < al.size(); j++) {
                    if (((String) al.get(j)).indexOf(sep) >= 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return sep;
                }
            }
        }
        // Reached only when every candidate of length one to three occurs in some entry.
        throw new IllegalArgumentException("Unable to find a valid separator.");
    }

    /**
     *  Returns the list of options.
     *  Only the options different from the default are added to
     *  the list.
     */
    public ArrayList toList() {
        // Compares against a fresh default instance. The search type goes first, and the reference
        // then gets the same type so the options setSearchType derives match on both sides; only
        // options changed after the type was set are listed. For type 5, exact charge matching is
        // therefore not listed, since the reference has it too.
        ArrayList ret = new ArrayList();
        beldetia.sss.search.SearchOptions so = new beldetia.sss.search.SearchOptions();
        String searchType = getOption("t");
        if (!searchType.equalsIgnoreCase(so.getOption("t"))) {
           ret.add("t:" + searchType);
           so.setOption("t", searchType); // to skip these options at fillOptionList
        }
        fillOptionList(ret, so, SearchOptions.optionNames);

        return ret;
    }

    /**
     * Overload that walks this class's own optionNames table.
     */
    void fillOptionList(ArrayList ret, beldetia.sss.search.SearchOptions so) {
        fillOptionList(ret, so, SearchOptions.optionNames);
    }
    
    /**
     * For each name, asks the reference instance and this one for their string form and adds
     * name:value when they differ ignoring case. Every name is read through getOption(String), so
     * each entry of optName must be one that method answers.
     */
    void fillOptionList(ArrayList ret, beldetia.sss.search.SearchOptions so, String[] optName) {
        for (int i = 0; i < optName.length; i++) {
            String defaultValue = so.getOption(optName[i]);
            String thisValue = this.getOption(optName[i]);
            // A null value here means an unset string option and is skipped; a set value against a
            // null default is always listed, for example a chemTermsFilter set on this object but
            // not on the reference.
            if (thisValue != null && (defaultValue == null || !defaultValue.equalsIgnoreCase(thisValue))) {
                ret.add(optName[i] + ":" + thisValue);
            }
        }
    }
}
