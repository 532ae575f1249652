package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;

public class CMLRecognizer extends Recognizer {
    /**
     * Level codes returned by evaluateCmlHeader; -1 means no recognized tag.
     */
    private static int XMLDECL = 0;
    private static int CMLROOT = 1;
    private static int MRV_TAG = 2;

    private boolean needsMore = true;
    // set when the first line is an XML declaration
    private boolean line1XML = false;

    public CMLRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        int xlev = evaluateCmlHeader(line);
            // at first line there may be an XML decl. This is
            // OK and does not affect the decision bit.
        if (xlev == XMLDECL) {
            if (linenum == 1) {
                reclist.removeAllExcept(MFileFormat.F_XML,
                                        MFileFormat.F_XML);
                line1XML = true;
            } else {
                reclist.remove("cml");
                reclist.remove("mrv");
                needsMore = false;
            }
        } else if (xlev == CMLROOT || xlev == MRV_TAG) {
        	reclist.removeAllExcept("mrv");
            needsMore = false;
        } else if (!line1XML) {
        	reclist.remove("cml");
            reclist.remove("mrv");
            needsMore = false;
        }
    }

	private int evaluateCmlHeader(String line) {
		// Tags are tested from the left in a fixed order: XML declaration, cml root, mhead, then
		// mdocument, molecule or reaction. Each match cuts the text through its first '>', and the
		// last match sets the level. For "<cml><MDocument>", the remaining "<mdocument>" makes the
		// level 1.
		String s = line.toLowerCase().trim();
		StringBuffer sb = new StringBuffer(s);
		int xmlLevel = -1; 
		if (RecognizerUtil.isXMLHeaderLine(sb.toString())) {
			xmlLevel = XMLDECL;
			int x;
			if ((x = sb.indexOf(">")) > -1) {
				sb.delete(0, x+1);
			}
		} 
		if (isCmlLine(sb.toString())) {
			xmlLevel = CMLROOT;
			int x;
			if ((x = sb.indexOf(">")) > -1) {
				sb.delete(0, x+1);
			}
		}
		if (isMrvHeaderLine(sb.toString())) {
			xmlLevel = MRV_TAG;
			int x;
			if ((x = sb.indexOf(">")) > -1) {
				sb.delete(0, x+1);
			}
		}
		if (isMrvLine(sb.toString())) {
			xmlLevel = 1;
			int x;
			if ((x = sb.indexOf(">")) > -1) {
				sb.delete(0, x+1);
			}
		}
		return xmlLevel;
		 
	}

	public boolean needsMore() {
		return needsMore;
	}
	
    private static boolean isCmlLine(String line) {
    	String s = line.trim().toLowerCase(); 
    	return s.startsWith("<cml>") || s.startsWith("<cml ");
    }

    private static boolean isMrvHeaderLine(String line) {
    	String s = line.trim().toLowerCase(); 
    	return s.startsWith("<mhead>") || s.startsWith("<mhead ");
    }

    private static boolean isMrvLine(String line) {
    	String s = line.trim().toLowerCase(); 
    	return s.startsWith("<mdocument>") 
    			|| s.startsWith("<mdocument ") 
    			|| s.startsWith("<molecule>")
    			|| s.startsWith("<molecule ")
    			|| s.startsWith("<reaction>") 
    			|| s.startsWith("<reaction ");
     }

}
