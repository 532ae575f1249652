package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Static text helpers: fixed-width number formatting, comma splitting and tokenizing of option
 * strings.
 */
public class TextUtils {

  /**
   * Created lazily and shared by every caller; DecimalFormat is not thread safe, so concurrent
   * formatNumber(double) calls share one formatter.
   */
  private static DecimalFormat myFormatter = null;

  /**
   * Do left padding with whitespaces. E.g.: formatNumber(18,8) will give 
   * "      18".
   */

  public static String formatNumber(int number,int digits)
  {
    return formatNumber(number,digits,' ');
  }
  
  /**
   * Do left padding. E.g.: formatNumber(18,8,'0') will give 00000018.
   */
  
  public static String formatNumber(int number,int digits,char leftPaddingChar)
  {
    StringBuffer b = new StringBuffer(digits);
    String s = Integer.toString(number);
    // If the number already has at least digits characters, no padding is added and the result is
    // longer than digits, e.g. formatNumber(123456,3) gives "123456". A minus sign counts toward
    // the width.
    for (int i = s.length();i<digits;i++)
    {
      b.append(leftPaddingChar);
    }
    b.append(s);
    return b.toString();
  }
  
  /**
   * Returns a visually prettified print out of the number.
   */
  
  public static String formatNumber(double number)
  {
    if (Double.isNaN(number)) return "NaN";
    if (Double.isInfinite(number)) return "Inf";
    if (myFormatter==null) {  
      myFormatter = new DecimalFormat("00.000");
    } 
    // A leading space stands in for the missing minus sign so that positive and negative values
    // line up, e.g. 3.5 becomes " 03.500" and -3.5 becomes "-03.500".
    String out = (number<0?"":" ") + myFormatter.format(number);
    char[] outc = out.toCharArray();
    // Shorter strings cannot occur with the "00.000" pattern plus the sign column, but the guard
    // keeps the index writes below in range.
    if (outc.length>=7)     
    {
      //Replacing leading and trailing zeros with spaces
      outc[1] = (outc[1]=='0'?' ':outc[1]);  
      // Trailing zeros are blanked only from the right, one digit at a time; if all three decimals
      // are zero the decimal point goes too, e.g. " 03.000" becomes "  3    ".
      int n = outc.length;
      if (outc[n-1]=='0') {
        outc[n-1] = ' ';
        if (outc[n-2]=='0') {
          outc[n-2] = ' ';
          if (outc[n-3]=='0') {
            outc[n-3] = ' '; outc[n-4] = ' ';
          }
        }
      }
      // When the tens digit was blanked, the sign column moves next to the units digit, e.g.
      // "-03.500" becomes " -3.5  ".
      if (outc[1]==' ') {
        outc[1] = outc[0];
        outc[0] = ' ';
      }
      out = String.valueOf(outc);    
    }
    return out;
  }
  
  /**
   * Splits on commas and trims each piece; empty pieces are dropped by StringTokenizer, so "a,,b"
   * gives two elements. A null input gives null.
   */
  public static String[] split(String ins)
  {
    if (ins==null) return null;
    StringTokenizer tok = new StringTokenizer(ins,",");
    int s = tok.countTokens();
    String[] ret = new String[s];
    for (int i=0;i<s;i++)
      ret[i] = tok.nextToken().trim();
    return ret;
  }

  /** Tokenize a string to option names and parameters
      Format of the string the following: [name] {param1} {param2} ...
      A name in brackets may contain any characters; outside brackets each
      alphabetic character is a separate option name.
      A digit outside braces is a parameter of its own.
      Nested braces such as {abc{def}} will not work.
      ? is ignored.
      The 0th index of each row is the option name, the parameters follow from index 1.
    */

  public static String[][] tokenizeOptions(String s,debugPrintout debug)
  {
    // Null input yields an empty table rather than null.
    if (s==null) return new String[0][0];
    int i=0;
    // ct holds the class of each character (0, 1 or 2) and num holds its option index for names or
    // its parameter index for parameters.
    int[] ct = new int[s.length()];
    int[] num = new int[s.length()];
    //1: name character
    //2: parameter character
    //0: nonparsed character
    boolean optionFound = false;
    int opts = 0;
    int params = 0;
    int paramNo = 0;
    while (i<s.length())
    {
      char c = s.charAt(i);
      if (c=='[')  //option name is delimited by []
      {
        optionFound = true;
        paramNo = 0;
        i++;
        while ((i<s.length())&&(s.charAt(i)!=']'))
        {
          // An unclosed '[' makes the rest of the string one option name.
          ct[i] = 1;
          num[i] = opts;
          i++;
        }
        i++; //i is now behind ']'
        opts++;
      }
      else if (TextUtils.isAlphabeticCharacter(c)) //single character option name
      {
        optionFound = true;
        paramNo = 0;
        ct[i] = 1;
        num[i] = opts;
        opts++;
        i++;
      }
      else if (c=='{') //parameter is delimited by {}
      {
        i++;
        while ((i<s.length())&&(s.charAt(i)!='}'))
        {
          // Parameters seen before any option name are skipped, but paramNo still advances.
          if (optionFound) { //otherwise this param does not belong to an option
            ct[i] = 2;
            num[i] = paramNo;
          }
          i++;
        }
        i++;
        paramNo++;
      }
      else if (TextUtils.isDigit(c))  //non-delimited parameter: one digit
      {
        if (optionFound) {
          ct[i] = 2;
          num[i] = paramNo;
          paramNo++;
        }
        i++;
      }
      else if (c=='?') //currently having no special meaning.
      {
        i++;
      }
      else
      {
        System.err.println("Non recognized option character: "+c);
        i++;
      }
    }
  
    //Characters are classified, now collect the names and parameters
    String[][] ret = new String[opts][];
    // Second pass: each row runs from an option name up to the next name with a higher option
    // index.
    opts=0;
    for (i=0;(i<s.length())&&(opts<ret.length);opts++)
    {
      while ((i<s.length())&&(ct[i]!=1)) i++;
      //i is at the start of an option
      int j=i;
      params=1;
      // The row width follows the highest parameter index seen, e.g. "a{x}{y}" gives
      // {"a","x","y"}.
      while ((j<s.length())&&!((ct[j]==1)&&(num[j]>num[i])))
      {
        if (ct[j]==2)
          params = num[j]+2;
        j++;
      }
      ret[opts] = new String[params];
      for (int k=0;k<params;k++)
        ret[opts][k] = "";
      j=i;
      while ((j<s.length())&&!((ct[j]==1)&&(num[j]>num[i])))
      {
        if (ct[j]==1) ret[opts][0] += s.charAt(j);
        else if (ct[j]==2)
        {
          int k = num[j]+1;
          if (k<ret[opts].length)
           ret[opts][k] += s.charAt(j);
        }
        j++;
      }
      i=j;
    }
    //If something goes a bit wrong, for safety... but shouldn't happen
    while (opts<ret.length)
    {
      ret[opts] = new String[1];
      ret[opts][0] = "";
      opts++;
      
      if (debug!=null) debug.reportError("Option string tokenization error");
    }
  
    if (debug!=null)
    {
      debug.incLevel("Tokenized options");
      debug.println("Option string: "+s);
      debug.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
      for (i=0;i<s.length();i++)
        debug.print("<TD>"+s.charAt(i)+"</TD>");
      debug.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
      for (i=0;i<s.length();i++)
        debug.print("<TD>"+ct[i]+"</TD>");
      debug.print("</TR><TR><TD><B>Number</B>");
      for (i=0;i<s.length();i++)
        debug.print("<TD>"+num[i]+"</TD>");
      debug.println("</TR></TABLE>");
      int maxp=0;
      for (i=0;i<ret.length;i++)
        if (ret[i].length>maxp) maxp=ret[i].length;
      debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN="+maxp+"><B>Option arguments:</B></TD>");
      for (i=0;i<ret.length;i++)
      {
        debug.print("<TR><TD>"+i+"</TD><TD>"+ret[i][0]+"</TD>");
        for (int j=1;j<ret[i].length;j++)
          debug.print("<TD>"+ret[i][j]+"</TD>");
        debug.print("</TR>");
      }
      debug.println("</TABLE>");
      debug.decLevel();
    }
    return ret;
  }

  /**
   * ASCII letters only; accented and other Unicode letters return false.
   */
  public static boolean isAlphabeticCharacter(char c)
  {
    if ((c>='a')&&(c<='z')) return true;
    if ((c>='A')&&(c<='Z')) return true;
    return false;
  }

  public static boolean isAlphaNumericCharacter(char c)
  {
    if ((c>='a')&&(c<='z')) return true;
    if ((c>='A')&&(c<='Z')) return true;
    if ((c>='0')&&(c<='9')) return true;
    return false;
  }

  /**
   * ASCII digits only, unlike Character.isDigit.
   */
  public static boolean isDigit(char c)
  {
    if ((c>='0')&&(c<='9')) return true;
    return false;
  }

}
