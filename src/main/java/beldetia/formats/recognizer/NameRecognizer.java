/*
 * Decides whether lines can be chemical names and removes "name" from the RecognizerList when one
 * cannot. The text before any tab is split on ';'. Each part must be empty, or not excluded by
 * noNeedToTry and either found in a dictionary or parsed by the IUPAC lexer and parser without
 * throwing. No further lines are ever requested.
 */
package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.name.nameimport.TraditionalDictionary;
import beldetia.marvin.io.formats.name.nameimport.UserDictionary;
import beldetia.marvin.io.formats.name.nameimport.lex.IUPACLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;

import java.util.ArrayList;

public class NameRecognizer extends Recognizer {
	
	public NameRecognizer(String fmt) {
	}

    public boolean needsMore() {
    	return false;
    }

    public void tryToRecognize(String line, int linenum, 
    						   RecognizerList reclist) {
        if (!canBeNameLine(line)) {
            reclist.remove("name");
        } 
    }

    private boolean canBeNameLine(String line) {
        // Only text before the first tab is judged, so "ethanol\t123" is tested as "ethanol"; a
        // blank part before the tab fails, and lines without a tab are not trimmed.
        int tab = line.indexOf('\t');
        if (tab != -1) {
            line = line.substring(0, tab).trim();
            if (line.length() == 0) {
                return false;
            }
        }
        if (!canBeName(line.split(";"))) {
            return false;
        }
        return true;
    }

    static boolean canBeName(String[] names) {
        int i = names.length;
        // Checks parts from last to first and stops at the first failure; an empty array passes.
        while (--i >= 0) {
            if (!canBeName(names[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean canBeName(String name) {
        // Empty parts pass, so "ethanol;;methanol" is judged only by its two names.
        if (name.length() == 0) {
            return true;
        }
        if (noNeedToTry(name)) {
        	return false;
        }
        try {
            if (TraditionalDictionary.find(name) != null) {
                return true;
            }
            if (UserDictionary.find(name) != null) {
                return true;
            }
            IUPACLexer lex = new IUPACLexer();
            ArrayList list = lex.parseName(name);
            IUPACParserCore.parseTokens(list);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Lines that can be SMILES, XML or a Marvin molfile header are not
    // treated as names.
	static boolean noNeedToTry(String line) {
		if (line == null) {
			return true;
		}
		if(SMILESRecognizer.canBeSMILES(line)) {
			return true;
		}
		char firstChar = line.charAt(0);
		if (firstChar == '<') {
			// xml files
			return true;
		}
		// header of molfile
		if (line.startsWith("  Marvin")) {
			return true;
		}
		return false;
	}

}
