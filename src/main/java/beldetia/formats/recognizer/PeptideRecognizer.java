package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.util.StringUtil;

import java.util.StringTokenizer;

public class PeptideRecognizer extends Recognizer {
	
	private boolean needsMore = true;
	private String format;
	/**
	 * Stays true only while every line seen was null or blank.
	 */
	private boolean emptylines = true;
	
	public PeptideRecognizer(String fmt) {
		this.format = fmt;
	}

	public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
		boolean isEmptyLine = (line == null || line.trim().equals(""));
		// Generic instance: a non-blank line that fits neither code removes all three formats, and
		// a valid three-letter line of at least 6 characters settles on peptide:3.
		if (format.equals("peptide")) {
			boolean canbe1letter = canBe1LetterPeptide(line);
			boolean canbe3letter = canBe3LetterPeptide(line);
			
			if (!canbe1letter && !canbe3letter) {
				if (!isEmptyLine) {
					reclist.remove(format);
					reclist.remove("peptide:1");
					reclist.remove("peptide:3");
				}
				needsMore = false;
			} else if (canbe3letter && line.length() >= 6) {
				reclist.removeAllExcept("peptide:3");
				needsMore = false;
			}
		} else if (format.equals("peptide:1")) {
			if (!canBe1LetterPeptide(line)) {
				if (!isEmptyLine) {
					reclist.remove(format);
					needsMore = false;
				}
			} else {
				if (canBe3LetterPeptide(line) && isLastLine()) {
					reclist.remove("peptide:1");
				}
				reclist.remove("peptide");
			}
		} else if (format.equals("peptide:3")) {
			if (isEmptyLine || canBe3LetterPeptide(line)) {
				if (!isEmptyLine && line.length()>=6) {
					reclist.removeAllExcept("peptide:3");
					needsMore = false;					
				} else if (!isEmptyLine){
					reclist.remove("peptide");
				}
			} else {
				reclist.remove(format);
				needsMore = false;
			}
        }
		emptylines &= isEmptyLine;
		// input made only of empty lines is not a 1-letter peptide
		if (isLastLine()) {
			if (emptylines) {
				reclist.remove("peptide:1");
				reclist.remove("peptide");
			}
		} 
		if (linenum > 5) {
			needsMore = false;
		}
	}

	public boolean needsMore() {
		return needsMore;
	}
	
	public static boolean canBe1LetterPeptide(String s) {
		// "ACDX(Nle)E" passes: its characters are allowed, its X group is well formed, and the
		// remaining "ACDE" is all uppercase. "acde" fails.
		boolean canBePeptide = !containsInvalidPeptideChar(s) &&
								isCustomAAPatternValid(s);
		if (canBePeptide) {
			s = removeCustomAAs(s);
			String uc = s.toUpperCase();
			// just uppercase
			canBePeptide = uc.equals(s);
		}
		
		if (canBePeptide && isNumberSequence(s)) {
			int xIdx = s.indexOf("X");
			int leftParen = s.indexOf("(");
			int rightParen = s.indexOf(")");
			if (xIdx <= leftParen && xIdx <= rightParen) {
				if (xIdx < 0 && (leftParen >= 0 || rightParen >= 0)) {
					canBePeptide = false;
				} else if (xIdx < 0 && leftParen < 0 && rightParen < 0) {
					// With no X or brackets left, B, J, O, U, X, Z and digits are rejected, so
					// "ACB" fails.
					String nonAcids = "XBJUOZxbjuoz1234567890";
					for (int i = 0; i < s.length() && canBePeptide; i++) {
						char c = s.charAt(i);
						if (c != '-') {
							canBePeptide = nonAcids.indexOf(c) < 0;
						}
					}
				}
			} else {
				canBePeptide = false;
			}
		}
		return canBePeptide;
	}
	
	/**
	 * Judges only the trimmed first line. "AlaGlyLeu" is longer than 3 characters, has a length
	 * divisible by 3 and contains lowercase, so it gives peptide:3; "ACDEF" or "Ala" gives
	 * peptide:1.
	 */
	public static String guessPeptideFormat(String header) {
		String format = "peptide:1";
		header = header.trim();
		int fnlIdx = header.indexOf('\n');
		if (fnlIdx >= 0) {
			header = header.substring(0,fnlIdx);
		}
		if (header.length() > 3) {
			header = removeCustomAAs(header);
			if (header.length() % 3 == 0 && !header.toUpperCase().equals(header)) {
				format = "peptide:3";
			} else {
				format = "peptide:1";
			}
		}
		return format;
	}

	/**
	 * Valid when there is no 'x', brackets occur only with an X, brackets never nest or close
	 * unopened, and every X except a final one is followed by '('. "X(Nle)A" passes; "AXB" and
	 * "X((a))" fail.
	 */
	private static boolean isCustomAAPatternValid(String s) {
		int xIdx = s.indexOf('X');
		boolean areValidCAAs = s.indexOf('x') < 0;
		
		if (areValidCAAs && xIdx < 0 && (s.indexOf('(')>=0 || s.indexOf(')')>=0)){
			areValidCAAs = false;
		} 
		
		if (areValidCAAs) {
			areValidCAAs = isNumberSequence(s);
		}
		
		int parenIncr = 0;
		int i = 0;
		while(i < s.length() && areValidCAAs) {
			if (s.charAt(i)=='(') {
				parenIncr += 1;
			} else if (s.charAt(i)==')') {
				parenIncr -= 1;
			}
			areValidCAAs = parenIncr >= 0 && parenIncr < 2;
			i++;
		}
		
		while (areValidCAAs && xIdx>=0 && xIdx < s.length()-1) {
			char next = s.charAt(xIdx+1);
			areValidCAAs = next=='(';
			s = s.substring(xIdx+1);
			xIdx = s.indexOf('X');
		}
		
		return areValidCAAs;
	}

	
	
	/**
	 * True when both brackets occur; otherwise true only if no digit is among the first 100
	 * characters. "AC1" gives false and "X(1)" gives true.
	 */
	private static boolean isNumberSequence(String s) {
		boolean numSeq = true;
		if (s.indexOf('(')<0  || s.indexOf(')')<0) {
			// make this happen faster for longer strings
			int sMaxLength = (s.length() > 100) ? 100 : s.length();
			String nums = "0123456789";
			int i = 0;
			while(i < sMaxLength && numSeq) {
				numSeq = nums.indexOf(s.charAt(i)) < 0;
				i++;
			}
			
		}
		return numSeq;
	}
	/**
	 * Returns true if any of the first 100 characters of the given string
	 * is neither a letter nor one of "()-".
	 * 
	 * @param s a String
	 * @return boolean
	 */
	private static boolean containsInvalidPeptideChar(String s) {
		boolean containsInvalidChar = false;
		// make this happen faster for longer strings
		int sMaxLength = (s.length() > 100) ? 100 : s.length();
		// test if we have an invalid char
		String invalidChars = "@#$!%^&*[]+|\\/\"'`.,?~=:;";
		// minus, parens are valid non letter chars
		String validNonAlphabetic = "()-";
		int i = 0;
		while(i < sMaxLength && !containsInvalidChar) {
			char c = s.charAt(i);
			containsInvalidChar = invalidChars.indexOf(c) >= 0;
			// Spaces and digits count as invalid as well.
			containsInvalidChar |= (!Character.isLetter(c) && validNonAlphabetic.indexOf(c) < 0);
			i++;
		}
		return containsInvalidChar;
	}

	public static boolean canBe3LetterPeptide(String s) {
		if (s == null ||  s.trim().equals("")) {
			return false;
		}
		boolean canBeAA = !containsInvalidPeptideChar(s) &&
						isCustomAAPatternValid(s) && 
						isNumberSequence(s);
		
		// only the first token is checked, without terminal groups
		StringTokenizer st = new StringTokenizer(s, " \t\n");
		s = st.nextToken().trim();
		// "H-AlaGly-OH" is checked as "AlaGly".
		if (s.startsWith("H-")) {
			s = s.substring(2);
		} else if (s.startsWith("OH-")) {
			s = s.substring(3);
		}
		if (s.endsWith("-H")) {
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("-OH")) {
			s = s.substring(0, s.length() - 3);
		}
		
		if (canBeAA && s != null && s.length() > 2) {
			s = removeCustomAAs(s);
			
			if (isCorrect3LetterFormat(s)) {
				AminoAcidSource aas = AminoAcidSource.getInstance();
    			String[] acids = aas.getImportNamesWithThreeLetters();
				StringUtil.replaceAll(s, "-", "");
				
				canBeAA = s.length() % 3 == 0;
				
				if (canBeAA) {
					// All import names except H and OH are deleted, and the token passes only if
					// nothing remains; "AlaGlyLeu" passes when Ala, Gly and Leu are import names.
					for (int i = 0; i < acids.length; i++) {
						if (!(acids[i].equals("H") || acids[i].equals("OH"))) {
							s = StringUtil.replaceAll(s, acids[i], "");
						}
					}
				}
			}
			canBeAA = s.equals("");
			
		} else {
			canBeAA = false;
		}
		return canBeAA;
	}

	private static boolean isCorrect3LetterFormat(String s) {
		boolean isCorrect = s.length() > 2;
		if (isCorrect) {
			// only the part before the last uppercase letter is checked
			int ucIdx = 0;
			// If no uppercase letter follows index 0, ucIdx stays 0 and the empty prefix passes.
			for(int i = s.length()-1; i > 0 && ucIdx == 0; i--) {
				if (Character.isUpperCase(s.charAt(i))) {
					ucIdx = i;
				}
			}
			
			// "AlaGlyLeu" keeps "AlaGly", two valid chunks; "AlaGlLeu" keeps "AlaGl", whose length
			// of 5 fails.
			s = s.substring(0,ucIdx);
			isCorrect = s.length() % 3 == 0;
			if (isCorrect) {
				String chunk;
				while(s.length() > 2 && isCorrect) {					
					chunk = s.substring(0,3);
					// each chunk must look like "Abc"
					isCorrect = Character.isUpperCase(chunk.charAt(0)) && 
								Character.isLowerCase(chunk.charAt(1)) &&
								Character.isLowerCase(chunk.charAt(2));
					s = s.substring(3);
				}				
			}				
		}
		return isCorrect;
	}
	

	private static String removeCustomAAs(String p) {
		// "ACX(Nle)DX(" is cut to "ACX(Nle)D", loses "(Nle)" to give "ACXD", and after X removal
		// becomes "ACD".
		int lastClosingParen = p.lastIndexOf(')');
		int lastStartParen = p.lastIndexOf('(');
		String tp = p;
		if (lastStartParen >= 0 && lastClosingParen < lastStartParen) {
			// an unclosed last parenthesis is cut off with the character before it
			tp = tp.substring(0, Math.max(0, lastStartParen-1));
		}
	
		// drop bracketed parts
		int spIdx = tp.indexOf('(');
		int epIdx = tp.indexOf(')', spIdx);
		while (spIdx>=0 && epIdx >=0) {
			String ss = tp.substring(0,spIdx);	
			String es = tp.substring(epIdx+1);	
			tp = ss+es;
			spIdx = tp.indexOf('(');
			epIdx = tp.indexOf(')', spIdx);
			
		}
		tp = StringUtil.replaceAll(tp, "X", "");
		return tp;
	}

}
