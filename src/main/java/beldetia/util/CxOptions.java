package beldetia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  This class provides a parser for a string of options. Options have the format:
 *  <name><divider><value>[<separator>] ...
 *  where the default divider = ':' and separator=" ".
 *  <P>The separator can be set via: "sep=<separator> ". This way the option string can
 *  start with the chosen separator.
 *  <P>For retrieving the option values, the following <code>getValue(..) </code> methods
 *  are provided:
 *  <BR><code>String getStringValue(String option)</code> - Returns an option value defined
 *    after the last occurrence of <optName>. If the <name> string can not be found,
 *    than null is returned.
 *  <BR><code>boolean getBoolValue(String option, boolean def)</code> - Returns an
 *    option value defined after the last occurrence of <optName>. It is assumed that
 *    the option value is a boolean value.
 *  <BR><code>char[] getValue(String option)</code> - Returns the value defined after
 *    the last occurrence of <optName> as a character array, or null if the option
 *    can not be found.
 */

public class CxOptions {
  private String delimiter;
  private char divider;
  /**
   * Keys are lower-case option names. A value is a String for ordinary options and a List of
   * Strings for repeatable ones, so the String getters must not be used on repeatable names.
   */
  private Map optMap = new HashMap();
  /**
   * Holds lower-case names. setOption and getValueList look names up here, so every entry must be
   * added lower-cased.
   */
  private ArrayList repeatableOptions = new ArrayList();
  
  /**
   *  Constructs a <code>CxOptions</code> object from the parameter string.
   */

  public CxOptions(String optionString) {
    this(null, optionString, " ", ':');
  }

  /**
   *  Constructs a <code>CxOptions</code> object from the parameter string.
   */

  public CxOptions(String[] allowedOptions, String optionString) {
    this(allowedOptions, optionString, " ", ':');
  }

  /**
   *  Constructs a <code>CxOptions</code> object from the parameter string. If
   *  <code>allowedOptions</code> are specified, then only these possibilities
   *  are parsed out. The <code>optionString</code> elements are separated by
   *  <code>separatorString</code> strings. The <code>optionString</code>
   *  .startsWith("sep=<separator> ") encoding can be used for defining the separator.
   */

  public CxOptions(String[] allowedOptions, String optionString,
                   String separatorString, char divider) {
    this(allowedOptions, null, optionString, separatorString, divider);
  }
    
    /**
     *  Constructs a <code>CxOptions</code> object from the
     *  parameter string. If <code>allowedOptions</code> are
     *  specified, then only these possibilities are parsed out. The
     *  <code>optionString</code> elements are separated by
     *  <code>separatorString</code> strings, see the details of
     *  CxOptions(String[] allowedOptions, String optionString,
     *  String separatorString, char divider).
     *
     *  @param repeatableOptions option names which for repeatable
     *  options values
     *
     *  @see #getValueList
     */
  public CxOptions(String[] allowedOptions, String[] repeatableOptions, String optionString,
                   String separatorString, char divider) {
      // Repeatable names are registered before parsing starts, because setOption decides between
      // storing a list and a single value at the moment each token is parsed.
      if (repeatableOptions != null) {
          for (int i = 0; i < repeatableOptions.length; ++i) {
              String rableOpt = repeatableOptions[i];
              addRepeatableOption(rableOpt);
          }
      }
    this.divider = divider;
    String[] lowerCaseOptions = null;
    if (allowedOptions != null) {
      lowerCaseOptions = new String[allowedOptions.length];
      for (int ix=0; ix<lowerCaseOptions.length; ix++) {
        lowerCaseOptions[ix] = allowedOptions[ix].toLowerCase();
      }
    }
    // A null option string gives no options at all. In that case delimiter stays null, and
    // toString then prints "null" as the separator.
    if (optionString == null) {
      optionString = "";
    } else {
      optionString = optionString.trim();
      delimiter = separatorString;
      // "sep=! a=1!b=2" sets the delimiter to "!", and parsing continues on "a=1!b=2". The
      // separator ends at the first space, so it can never contain a space itself. "sep= ..."
      // gives an empty separator, which falls back to a single space.
      if (optionString.startsWith("sep=")) {
        int firstSpacePos = optionString.indexOf(" ");
        if (firstSpacePos==-1) {
          throw new IllegalArgumentException("The separator string option must be "+
                                             "ended with a space (which is not part of the separator string).");
        }
        delimiter = optionString.substring("sep=".length(),firstSpacePos);
        if (delimiter.length()==0) {
          delimiter = " ";
        }
        optionString = optionString.substring(firstSpacePos + 1);
      }
      // This starts one delimiter length before zero, so the first token begins at index 0. For
      // example, a delimiter of "," gives lastIdx = -1, and the token then starts at -1 + 1 = 0.
      int lastIdx = 0 - delimiter.length();
      int nextIdx = optionString.indexOf(delimiter);
      while (nextIdx != -1) {
        // Empty tokens are skipped, so repeated delimiters such as "a:1  b:2" are accepted.
        String token = optionString.substring(lastIdx + delimiter.length(), nextIdx);
        // tokens mark option start
        if (token.length() > 0) {
          processOption(lowerCaseOptions, token, divider);
        }
        lastIdx = nextIdx;
        // The search restarts at lastIdx + 1 rather than after the whole delimiter. A
        // multi-character delimiter can therefore be found overlapping the previous match.
        nextIdx = optionString.indexOf(delimiter, lastIdx + 1);
      }
      // last option string
      String token = optionString.substring(lastIdx + delimiter.length());
      // The final token is processed even when it is empty. With no allowed list, an empty token
      // throws "Option without value", so a trailing delimiter is an error in that mode.
      processOption(lowerCaseOptions, token, divider);
    }
  }

  private void processOption(String[] allowedOptions, String option,
                             char divider) {
    if (allowedOptions == null) {
      processOption(option, divider);
    } else {
      processOptionCheckAllowed(allowedOptions, option, divider);
    }
  }

  /**
   * allowedOptions are already lower case here, and names are matched case-insensitively by prefix
   * including the divider. The first allowed name that matches wins, so with "A" and "AB" allowed,
   * "ab:1" could still match "ab" because "a:" is not a prefix of "ab:1".
   */
  private void processOptionCheckAllowed(String[] allowedOptions, String option,
                                         char divider) {
    for (int ix=0; ix<allowedOptions.length; ix++) {
      String extOpt = allowedOptions[ix] + divider;
      if (option.toLowerCase().startsWith(extOpt)) {
        String optValue = option.substring(extOpt.length());
        setOption(allowedOptions[ix],optValue);
        return;
      }
    }
    // Only the name part is reported in the error message. A token made only of whitespace is
    // ignored rather than rejected.
    int idx = option.indexOf(divider);
    if (idx>-1) {
      option = option.substring(0,idx);
    }
    if (option.trim().length()==0) {
      // additional spaces do not cause error
      return;
    }
    throw new IllegalArgumentException("Illegal option: "+ option);
  }

  private void processOption(String option, char divider) {
    // The name ends at the first divider, so the value may itself contain the divider. For
    // example, "a:b:c" gives name "a" and value "b:c".
    int nameEnd = option.indexOf(divider);
    if (nameEnd == -1) {
      throw new IllegalArgumentException("Option without value: " + option);
    }
    int valueStart = nameEnd + 1;
    String name = option.substring(0, nameEnd);
    String value = option.substring(valueStart);
    setOption(name.toLowerCase(), value);
  }
    
    private void setOption(String optionName, String optionValue) {
        // This lower-cases the name again because processOptionCheckAllowed passes names that are
        // already lower case, but other callers might not.
        optionName = optionName.toLowerCase();

        if (repeatableOptions.contains(optionName)) {
            List valueList = (List)optMap.get(optionName);
            if (valueList == null) {
                valueList = new ArrayList();
                optMap.put(optionName, valueList);
            }
            // Repeatable values are kept in input order. Other options keep only the last
            // occurrence, because each put replaces the earlier value.
            valueList.add(optionValue);
        } else {
            optMap.put(optionName, optionValue);
        }
    }

  /**
   *  Returns an option value defined after the last occurrence of <optName>.
   *  It is assumed that the option value is a boolean value (y|n).
   */

  public boolean getBoolValue(String option, boolean def) {
    String value = getStringValue(option);
    if (value==null) {
      return def;
    } 
    // This passes the name as the caller wrote it. The value must be "y" or "n", ignoring case;
    // anything else throws.
    return getBooleanValue(option, value, def);
  }

  /**
   *  Converts a "y" or "n" value (case insensitive) to a boolean. Returns
   *  <code>def</code> for a null value and throws an exception for any other value.
   */

  public static boolean getBooleanValue(String name, String value, boolean def) {
    if (value==null) {
      return def;
    } 
    if (value.equalsIgnoreCase("y")) {
      return true;
    } else if (value.equalsIgnoreCase("n")) {
      return false;
    }        
    throwBadOptionValueException(value.toCharArray(), name);
    // This line is never reached, because throwBadOptionValueException always throws.
    return false;	// for javac
  }

  /**
   *  Returns an option value defined after the last occurrence of <optName>. If
   *  the option can not be found, than null is returned.
   */

  public char[] getValue(String option) {
    // For a repeatable option, the stored value is a List, so this cast throws ClassCastException.
    String value = (String) optMap.get(option.toLowerCase());
    return value == null ? null : value.toCharArray();
  }

  /**
   *  Returns an option value defined after the last occurrence of <optName>. If
   *  the option can not be found, than null is returned.
   */

  public String getStringValue(String option) {
    return (String) optMap.get(option.toLowerCase());
  }

  /**
   *  Returns an option value defined after the last occurrence of <optName>. If
   *  the option can not be found, than the <code>dfltValue
   *  </code> is returned.
   */

  public int getIntValue(String option, int dfltValue) {
    int v = dfltValue;
    String s = getStringValue(option);
    if (s != null) {
      // A value that is not an integer throws NumberFormatException; the default is not returned
      // in that case.
      v = Integer.parseInt(s);
    }
    return v;
  }

  /**
   * Unlike the other accessors, this does not lower-case the name. Stored keys are lower case, so
   * a mixed-case name here creates a separate entry that lookups by that name cannot find.
   */
  public void setOptionValue(String optName, String value) {
      if (repeatableOptions.contains(optName)) {
          throw new IllegalArgumentException(optName + " is repeatable");
      }
      optMap.put(optName, value);
  }
  
  public void removeOption(String optName) {
    optMap.remove(optName.toLowerCase());
  }

  public Iterator optionNames() {
    return optMap.keySet().iterator();
  }
    
    public void addRepeatableOption(String optionName) {
        repeatableOptions.add(optionName.toLowerCase());
    }

    /**
     * Returns null if the option was registered as repeatable but never appeared. The list
     * returned is the stored one, not a copy.
     */
    public ArrayList getValueList(String optionName) {
        optionName = optionName.toLowerCase();
        if (!repeatableOptions.contains(optionName)) {
            throw new IllegalArgumentException(optionName + " is not a repeatable option");
        }
        return (ArrayList)optMap.get(optionName);
    }
    
  /**
   * Output uses the "sep=" form, so a delimiter containing a space cannot be reproduced
   * faithfully. Repeatable options hold Lists, and each of their values is written as a
   * separate option with the same name.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("sep=").append(delimiter).append(" ");
    for (Iterator names = optMap.keySet().iterator(); names.hasNext(); ) {
      String name = (String) names.next();
      Object value = optMap.get(name);
      if (value instanceof List) {
        for (Iterator values = ((List) value).iterator(); values.hasNext(); ) {
          sb.append(name).append(divider).append(values.next()).append(delimiter);
        }
      } else {
        sb.append(name).append(divider).append(value).append(delimiter);
      }
    }
    return sb.toString();
  }
  
    
    public static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Value '" + new String(carr) + "' for option '" + optionName + "'");
    }

    public static void main(String[] args) {
        // test repetable options
        final String[] allowedOptions = {"JCHEMPROPERTIESTABLE", "TABLESPACE", "STORAGE", 
                                         "DEBUGLEVEL", "ABSOLUTESTEREO", "FP_SIZE",  
                                         "FP_BIT", "PAT_LENGTH", "STD_CONFIG", "REGENERATETABLE",
                                         "BUILDTYPE", "PASSWORD", "STRUCTURALFP_CONFIG",
                                         "HALTONBADFORMAT", "TABLETYPE", "AUTOCALCCT"};
        final String[] repeatableOptions = {"AUTOCALCCT"};
        final String aString = "sep=! autoCalcCt=numeric(30,15);logp()!autoCalcCt=numeric(10,0);rotatableBondCount()!autoCalcCt=numeric(30,15);pKa(\"acidic\",\"2\")!JCHEMPROPERTIESTABLE=JCHEMPROPERTIES!tableType=anyStructures";
        CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, aString,
                                            "" + ',', '=');

        String[] ctArray = null;
        final ArrayList ctlist = jcOptions.getValueList("AUTOCALCCT");
        if (ctlist != null) {
            ctArray = new String[ctlist.size()]; 
            ctlist.toArray(ctArray);
            for (int i = 0; i < ctArray.length; i++) {
                log(ctArray[i].toCharArray());
            }
        }
    }

    public static void log(char[] carr) {
        if (carr == null) {
            System.out.println("null");
            return;
        }
        System.out.println(new String(carr));
    }
    
    public static void log(boolean b) {
        System.out.println(b);
    }


}
