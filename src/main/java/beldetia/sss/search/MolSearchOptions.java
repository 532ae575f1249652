/*
 * Stores molecule search settings on top of SearchOptions and exposes them three ways: typed
 * getters and setters, integer option codes, and case-insensitive string names. Codes and names
 * not handled here are passed on to SearchOptions. Most setters set the inherited dirty flag only
 * when the stored value actually changes. clone() and clonecopy() carry the fields over to a copy,
 * and toList() builds a list of option entries by comparing this instance against a fresh one.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Molecule-specific search options: absolute stereo handling, R-node hits, Markush settings
 * and search limits.
 */
public class MolSearchOptions extends SearchOptions implements SearchConstants, Cloneable {
    /**
     * Names handed to fillOptionList() in toList(); markushHitSupergraph is not among them, though
     * hitIndexType, which holds the same state, is.
     */
    private static final String[] optionNames = {"queryAbsoluteStereo", "targetAbsoluteStereo","markush","hitIndexType"};
    /**
     * atoms, for which chirality is ignored
     */
    IntVector ignoreChiralityForAtoms = null;

    private boolean hitIncludesRNodes = false;
    private boolean queryAbsoluteStereo = true;
    private boolean targetAbsoluteStereo = true;

    // 0: "m", 1: "i" (Markush hit supergraph)
    private int hitIndexType = 0;
    private boolean markushEnabled = false;
    private int markushArom = 0;

    /**
     * Neither limit marks the options dirty when set, and clonecopy() does not copy either of
     * them.
     */
    private int exhaustiveModeLimit = 1000000;
    private int timeoutLimit = 10000000;

    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    public void setQueryAbsoluteStereo(boolean value) {
        if (queryAbsoluteStereo != value) {
            queryAbsoluteStereo = value;
            dirty = true;
        }
    }

    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean value) {
        if (targetAbsoluteStereo != value) {
            targetAbsoluteStereo = value;
            dirty = true;
        }
    }

    public boolean isHitIncludesRNodes() {
        return hitIncludesRNodes;
    }

    public void setHitIncludesRNodes(boolean value) {
        if (hitIncludesRNodes != value) {
            hitIncludesRNodes = value;
            dirty = true;
        }
    }
    
    public boolean isSubgraphSearch() {
        return super.isSubgraphSearch();
    }
    
    public void setSubgraphSearch(boolean value) {
        super.setSubgraphSearch(value);
    }

    public boolean isMarkushHitSupergraph() {
        return hitIndexType == 1;
    }
    
    public int getHitIndexType() {
        return hitIndexType;
    }

    /**
     * Unlike setHitIndexType(), this marks the options dirty even when the type already matches;
     * false always resets the type to 0, so a type other than 0 or 1 is overwritten.
     */
    public void setMarkushHitSupergraph(boolean value) {
        if (value)
            hitIndexType = 1;
        else
            hitIndexType = 0;
        setDirty(true);
    }
    
    public void setHitIndexType(int value) {
        if (hitIndexType != value) {
            hitIndexType = value;
            setDirty(true);
        }
    }
    
    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    public void setMarkushEnabled(boolean value) {
        if (markushEnabled != value) {
            markushEnabled = value;
            setDirty(true);
        }
    }



    public int getMarkushArom() {
        return markushArom;
    }

    /**
     * Only 0, 1 and 2 are accepted; for example 3 throws IllegalArgumentException before any state
     * changes, so the stored value and the dirty flag stay as they were.
     */
    public void setMarkushArom(int value) {
        if (value != 0 && value != 1 && value != 2)
            throw new IllegalArgumentException("Invalid option for setMarkushArom(): " + value);
        if (markushArom != value) {
            markushArom = value;
            setDirty(true);
        }
    }

    public int getExhaustiveModeLimit() {
        return exhaustiveModeLimit;
    }


    public void setExhaustiveModeLimit(int value) {
        exhaustiveModeLimit = value;
    }

    public int getTimeoutLimit() {
        return timeoutLimit;
    }


    public void setTimeoutLimit(int value) {
        timeoutLimit = value;
    }


    /**
     * Codes 2, 8 and 10 are handled here and every other code goes to SearchOptions. Code 2 maps
     * 0/1 onto the hit supergraph flag, so setOption(2, 1) stores hitIndexType 1; code 8 maps 0/1
     * onto markushEnabled; code 10 passes 0 to 2 straight through to setMarkushArom().
     */
    public void setOption(int option, int value) {
        switch (option) {
            case 2:
                switch (value) {
                    case 0:
                        setMarkushHitSupergraph(false);
                        break;
                    case 1:
                        setMarkushHitSupergraph(true);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid value for OPTION_MARKUSH_HIT: " + value);
                }
                break;
            case 8:
                switch (value) {
                    case 0:
                        setMarkushEnabled(false);
                        break;
                    case 1:
                        setMarkushEnabled(true);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid value for OPTION_MARKUSH_ENABLED: " + value);
                }
                break;
            case 10:
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                        setMarkushArom(value);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid value for OPTION_MARKUSH_AROM: " + value);
                }
                break;
            default:
                super.setOption(option, value);
        }
    }

    /**
     * Code 2 reads back 1 only when hitIndexType is exactly 1; any other stored type, such as 2,
     * reads back as 0.
     */
    public int getOption(int option) {
        switch (option) {
            case 2:
                return isMarkushHitSupergraph() ? 1 : 0;
            case 8:
                return isMarkushEnabled() ? 1 : 0;
            case 10:
                return getMarkushArom();
            default:
                return super.getOption(option);
        }
    }

    public void setOption(String name, String value) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(name))
            setQueryAbsoluteStereo(getBoolean(value));
        else if ("targetAbsoluteStereo".equalsIgnoreCase(name))
            setTargetAbsoluteStereo(getBoolean(value));
        else if ("markush".equalsIgnoreCase(name)) 
            setMarkushEnabled(getBoolean(value));
        else if ("markushHitSupergraph".equalsIgnoreCase(name))
            setMarkushHitSupergraph(getBoolean(value));
        else if ("hitIndexType".equalsIgnoreCase(name)){
            // A value other than m or i, in any letter case, is ignored and leaves hitIndexType as
            // it was, without touching the dirty flag.
            if("m".equalsIgnoreCase(value))
                setHitIndexType(0);
            else if("i".equalsIgnoreCase(value))
                setHitIndexType(1);
        }
        else
            super.setOption(name, value);
    }

    public String getOption(String name) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(name))
            return returnOptionString(isQueryAbsoluteStereo());
        else if ("targetAbsoluteStereo".equalsIgnoreCase(name))
            return returnOptionString(isTargetAbsoluteStereo());
        else if ("markush".equalsIgnoreCase(name))
            return returnOptionString(isMarkushEnabled());
        else if ("markushHitSupergraph".equalsIgnoreCase(name))
            return returnOptionString(isMarkushHitSupergraph());
        else if("hitIndexType".equalsIgnoreCase(name)){
            // setHitIndexType() accepts any int, so after, for example, setHitIndexType(2) this
            // lookup throws instead of returning a letter.
            switch(hitIndexType){
                case 0:return "m";
                case 1:return "i";
                default:
                    throw new IllegalArgumentException("Illegal value for option " + name);
            }
        }
        return super.getOption(name);
    }

    /**
     * Creates a "deep" copy of an instance.
     * @return A deeply cloned object.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone() creates the copy, then clonecopy() overwrites its fields, including
        // ignoreChiralityForAtoms with the result of its own clone() in place of whatever
        // reference super.clone() left.
        MolSearchOptions so = (MolSearchOptions) super.clone();
        clonecopy(so);
        return so;
    }

    /**
     * Copies the properties of this class to another one.
     * Derived classes should override this.
     * First they should call the parent class' clonecopy() method.
     */
    public void clonecopy(SearchOptions other) {
        // The parent copies its own fields first; the fields below are written only when the
        // target is a MolSearchOptions, so a plain SearchOptions target receives just the parent's
        // part.
        super.clonecopy(other);
        if (other instanceof MolSearchOptions) {
            final MolSearchOptions mso = (MolSearchOptions) other;
            mso.hitIncludesRNodes = hitIncludesRNodes;
            mso.queryAbsoluteStereo = queryAbsoluteStereo;
            mso.targetAbsoluteStereo = targetAbsoluteStereo;
 
            mso.markushArom = markushArom;
            mso.markushEnabled = markushEnabled;
            mso.hitIndexType = hitIndexType;
            // A null list is copied as null, overwriting any list the other object already had.
            if (ignoreChiralityForAtoms == null) {
                mso.ignoreChiralityForAtoms = null;
            } else {
                mso.ignoreChiralityForAtoms = (IntVector) ignoreChiralityForAtoms.clone();
            }
        }                       
    }
    
    public void deepCopy(SearchOptions other) {
        super.deepCopy(other);
        if (other instanceof MolSearchOptions) {
            final MolSearchOptions mso = (MolSearchOptions) other;
            // Unlike clonecopy(), a null list here leaves the other object's
            // ignoreChiralityForAtoms untouched.
            if (ignoreChiralityForAtoms != null) {
                mso.ignoreChiralityForAtoms = (IntVector) ignoreChiralityForAtoms.clone();
            }
        }
    }
    
    public ArrayList toList() {
        final ArrayList ret = new ArrayList();
        // A fresh instance holds the default values and serves as the baseline that this object's
        // options are compared against.
        final MolSearchOptions mso = new MolSearchOptions();
        final String searchType = getOption("t");
        // When the search type differs from the default, it is listed as "t:" followed by the type
        // and is also set on the baseline, so the remaining options are compared against a
        // baseline with the same search type.
        if (!searchType.equalsIgnoreCase(mso.getOption("t"))) {
            ret.add("t:"+searchType);
            mso.setOption("t", searchType);
        }
        // fillOptionList() runs twice against the same baseline: once without a name list and once
        // with optionNames.
        fillOptionList(ret, mso);
        fillOptionList(ret, mso, optionNames);
        return ret;
    }

}
