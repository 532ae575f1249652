package beldetia.formats.recognizer;

/**
 * SMILES Recognizer for both SMILES and SMARTS.
 */

public class SMILESRecognizer extends Recognizer {
  // Fast lookup:
  private static final boolean[] CAN_BE_IN_BRACKETLESS_SMARTS = new boolean[256];

  static {
    for (int i = 0; i < 256; i++) {
      // Bracketless SMARTS may only use these characters plus line breaks; 'H' and any character
      // at 256 or above are rejected later unless the hydrogen check accepts them.
      if ("aAbBrcClnNoOpPsSIF0123456789.%\\/-=#:~!@?;()*,&".indexOf(i) >= 0) {
        CAN_BE_IN_BRACKETLESS_SMARTS[i] = true;
      }
      if (i == '\n' || i == '\r') {
        CAN_BE_IN_BRACKETLESS_SMARTS[i] = true;
      }
    }
  }

  private boolean needsMore = true;
  private int numCommentLines = 0;
  private String format;

  /**
   * @param fmt is Either "smiles", "smarts", "cxsmiles" or "cxsmarts".
   */
  public SMILESRecognizer(String fmt) {
    this.format = fmt;
  }

  @Override
  public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
    // Empty lines and '#' comments neither confirm nor reject a format, so they leave the state
    // unchanged.
    if (line.length() == 0 || isComment(line)) {
      return;
    }

    // The cxsmiles marker settles the format at once, so every other candidate is dropped.
    if (isCxSMILESLine(line)) { /* SMILES file, no choise */
      // e.g.: " |(-:cxsmiles:empty:-)|"
      reclist.removeAllExcept("cxsmiles");
      return;
    }

    if (isComment(line)) {
      numCommentLines++;
    }

    if (format.equals("smiles") || format.equals("cxsmiles")) {
      if (!canBeSMILES(line)) {
        // It is not SMILES
        reclist.remove("smiles");
        reclist.remove("cxsmiles");
        needsMore = false;
      }

    } else if (format.equals("smarts") || format.equals("cxsmarts")) {
      if (!canBeSMARTS(line)) {
        // It is not SMARTS
        reclist.remove("smarts");
        reclist.remove("cxsmarts");
        needsMore = false;
      }
    }

    // After more than five non-comment lines no more lines are needed:
    if (linenum - numCommentLines > 5) {
      needsMore = false;
    }

  }

  @Override
  public boolean needsMore() {
    return needsMore;
  }

  /**
   * @param s a single line of SMILES file.
   */
  public static boolean canBeSMILES(String s) {
    if (isComment(s)) {
      return true;
    }
    if (canBeSMARTS(s)) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == ' ' || c == '\t') {
          return true; // Anything can follow after space or tab character first
        }
        // These characters are valid only in SMARTS, so a line that contains them before the name
        // is SMARTS and not SMILES.
        if ("~,$&!;".indexOf(c) >= 0) {
          return false;
        }
      }
      return true;

    } else {
      return false;
    }
  }

  /**
   * Tests whether the line may be SMARTS.
   * All letters are okay for SMARTS, so the test is not perfect.
   * @param s a single line of SMILES, which is a simple test.
   */
  public static boolean canBeSMARTS(String s) {
    if (isComment(s)) {
      return true;
    }
    // Cut the trailing name after space or tab:
    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ' ' || c == '\t') {
        s = s.substring(0, i);
        break;
      }
    }

    int dollar = s.indexOf('$');
    if (dollar >= 0) {
      // '$' is only allowed when '(' comes right after it, as in "$(" recursive SMARTS, and then
      // the rest is not checked.
      return dollar < s.length() - 1 && s.charAt(dollar + 1) == '(';
    }

    // A bare integer such as "12" or "-3" passes the character test but is taken as not SMARTS.
    if (isInteger(s)) {
      return false;
    }

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);

      if (c == '[') {
        // Check closing bracket:
        int b2 = s.indexOf(']', i + 1);
        int b3 = s.indexOf('[', i + 1);
        // Brackets must close before another one opens, so nesting or an unclosed '[' fails.
        if (b2 < 0 || (b3 >= 0 && b3 < b2)) {
          return false;
        }
        // If there is no error then forget the content of the brackets,
        // because ',', '&', ';', '.', '!' etc may occur inside atom and bond expressions:
        s = s.substring(0, i).concat(s.substring(b2 + 1));
        // The bracket content has been cut out, so the same index is examined again.
        i--;
      } else if (c == ']') {
        return false;
      }
    }

    // Filtering component level grouping items:
    int irxn1 = s.indexOf('>');
    int irxn2 = s.indexOf('>', irxn1 + 1);
    int irxn3 = s.indexOf('>', irxn2 + 1);
    // If there are only two '>' characters then it is a reaction,
    // so remove them and replace component grouping '+' by '.':
    if (irxn1 >= 0 && irxn2 >= 0 && irxn3 < 0) {
      // Removing reaction arrow:
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c != '>') {
          if (c == '+') {
            c = '.';
          }
          sb.append(c);
        }
      }
      s = sb.toString();
    }

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < 0 || c >= CAN_BE_IN_BRACKETLESS_SMARTS.length || !CAN_BE_IN_BRACKETLESS_SMARTS[c]) {
        // In case of an unknown character: see if it is a "sub-H atom":
        if (c != 'H' || !canBeSMILESWithBadHydrogenAt(s, i)) {
          return false;
        }
      }
      // 'r' and 'l' are only accepted as the second letter of "Br" and "Cl".
      if ("rl".indexOf(c) >= 0) {
        // Only bromide or chloride:
        if (i == 0) {
          // There is no B or C before r:
          return false;
        }
        char cc = s.charAt(i-1);
        if ((cc != 'B' && c == 'r') || (cc != 'C' && c == 'l')) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * @param s a line of SMILES, SMARTS or reaction (R)SMILES or reaction SMARTS, etc.
   */
  public static boolean isComment(String s) {
    return s.startsWith("#");
  }

  private static boolean canBeSMILESWithBadHydrogenAt(String s, int i) {
    if (s.charAt(i) != 'H') {
      return false;
    }
    if (i == 0) {
      return false;
    }
    // 'H' outside brackets passes only as "(H)", as ")H." or as ")H" at the end of the line.
    if (i < s.length() - 1) {
      if (s.charAt(i - 1) == '(' && s.charAt(i + 1) == ')') {
        return true;
      }
      if (s.charAt(i - 1) == ')' && s.charAt(i + 1) == '.') {
        return true;
      }
    }
    if (i == s.length() - 1) {
      if (s.charAt(i - 1) == ')') {
        return true;
      }
    }
    return false;
  }

  private static boolean isInteger(String line) {
    String s = line.trim();
    if (s.startsWith("-") || s.startsWith("+")) {
      s = s.substring(1);
    }
    if (s.length() != 0) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c < '0' || c > '9') {
          return false;
        }
      }
    } else {
      return false;
    }
    return true;
  }

  private static boolean isCxSMILESLine(String s) {
    return s.startsWith(" |(-:cxsmiles:empty:-)|");
  }

}
