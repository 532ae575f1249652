package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks the token list backwards from the acid token, and every consumed token is prepended to t,
 * so t ends up in name order.
 */
public class AcidGenerator {

	public static String createAcid(ArrayList<Token> tokens, int index, ArrayList<Token> t) {

		Set<String> replacements = new HashSet<>();
		replacements.add("NN");
		replacements.add("OO");
		
		// value is given in the acidic parent hydride
		Token token = index > -1  ? tokens.get(index) : null;
		// The [ACID] placeholder becomes a carboxylic group with atom map 1. The token is
		// dereferenced here, so index must point at a real token.
		String value = "[ACID]".equals(token.getValue()) ? "[C:1](O)=O" : token.getValue();
		t.add(0, token); //carbox
		index--;
		
		String atom = null;
		String atom2 = null;
		String atom3 = null;
		
		// check the numebr of atoms
		token = index > -1 ? tokens.get(index) : null;
		// A type 2 separator preceded by an Atom token or an S locant yields a replacement atom,
		// an optional Atom multiplier before it, and the parent token before that.
		if (token != null && token instanceof Separator && 
			((Separator)token).getType() == 2 &&
			index > 0 && canBeAtom(tokens.get(index-1))) {
			
			t.add(0, token);
			
			// check if it has an atom
			token = --index > -1  ? tokens.get(index) : null;
			atom = getAtomValue(token);
			t.add(0,token);

			// check the previous token
			// if it is a data or nothing then the atom number is 1
			token = --index > -1  ? tokens.get(index) : null;
			if (token instanceof Atom) {
				// detete the token of value 1 from tokens list
				t.add(0, token); 
				index--;
			}
			token = index > -1  ? tokens.get(index) : null;
			if (token != null) {
				value = token.getValue();  // cat
				t.add(0, token);
				index--;
			}
		}
		
		token = index > -1 ? tokens.get(index) : null;
		// Up to two replacement tokens are taken, the nearest first: the first found goes to atom2
		// and an earlier one to atom3.
		if (isAtomToReplace(token, replacements)) {  // dithio
			atom2 = token.getValue();
			t.add(0, token);
			index--;
		}
		token = index > -1 ? tokens.get(index) : null;
		if (isAtomToReplace(token, replacements)) {  // trithio
			atom3 = token.getValue();
			t.add(0, token);
			index--;
		}
		// Sometimes 'trithio' is not recognized, im trying to evaluate it as a number
		token = index > -1 ? tokens.get(index) : null;
		// A Number token not of type 2 in front of a single replacement repeats it, so atom3
		// becomes a copy of atom2.
		if (atom3 == null && atom2 != null
				&& token instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number
				&& token.getType() != 2) {
			atom3 = atom2;
			t.add(0, token);
			index--;
		}
		
		token = index > -1  ? tokens.get(index) : null;
		if (token != null && (getSulfAcidType(token.getName()) > -1)) { //suif
			value = token.getValue();
			t.add(0, token);
			index--;
		}
		
		token = index > -1 ? tokens.get(index) : null;
		// With two replacements, the first takes a =O only if the value holds more than one =O,
		// otherwise it takes a single bonded O, and the second always takes a =O. For example,
		// "[C:1](O)=O" with S and S gives "[C:1](S)=S".
		if (atom3 != null) {   // add _both_ O
			value = replaceAtom(value, atom2, Util.matchCount(value, "=O") > 1);
			value = replaceAtom(value, atom3, true);
		} else if (atom2 != null) {   // add 1 O

			// evaluate where the atom will be added - false is -O1
			if (atom == null) {
				atom = "O";
			}
			value = replaceAtom(value, atom2, atom.equals("O"));
		}
			
		token = index > -1  ? tokens.get(index) : null;
		if (token!= null && (token.getName().equalsIgnoreCase("carbox") || 
				token.getName().equalsIgnoreCase("carbo"))) {
			
			// The leading & is dropped only when a carbox or carbo token precedes.
			if (value.startsWith("&")) {
				value = value.substring(1, value.length());
			}
			t.add(0, token);
			index--;
		}
		
		return value;
	}
	
	public static String createPolyCarbonicAcid(ArrayList <Token> tokens, int index, 
			ArrayList<Token> t) {
		
		Token token = index > -1 ? tokens.get(index) : null;
		String value = token.getValue();
		t.add(0,token); // carbonic
		
		token = --index > -1 ? tokens.get(index) : null;
		if (token != null && token instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number && 
			token.getType() != 2) {
			value = createPolyCarbonicAcid(((beldetia.marvin.io.formats.name.nameimport.lex.data.Number) token)
					.getData().intValue());
			t.add(0, token);
		}
		
		return value;
	}
	
	/**
	 * The span is counted by running createAcid on a scratch list, and a token that is not an acid
	 * gives 0.
	 */
	public static int structureLength(ArrayList<Token> tokens, int index) {
		Token token = tokens.get(index);
		int len = 0;
		if (token.getName().equalsIgnoreCase("carbonic acid")) {  
			len++;
			if (index  > 0 && tokens.get(index-1) instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number) {
				len++;
			}
		} else if (token.getName().endsWith("acid")) {
			len++;
			ArrayList<Token> t = new ArrayList<>();
			AcidGenerator.createAcid(tokens, index, t);
			len = t.size();
		}
		return len;
	}
	
	// ---------------------------------------------------------------
	// Local (private) methods
	// --------------------------------------------------------------- 
	private static boolean isAtomToReplace(Token token, Set<String>replacements) {
		if (token == null) {
			return false;
		}
		
		// The imid token is changed to N in place, which also happens when this is reached through
		// structureLength.
		if (token.getName().equals("imid")) { // imid -> imin
			((EndingToken)token).setData("N");
			return true;
		}
		return token!= null && (token instanceof StructureToken) &&
				((Util.atomCount(token.getValue()) == 1 && 
						!token.getValue().equals("C") &&   // meth
						!token.getName().equals("oxy") &&
						!token.getName().equals("hydroxy") &&
						!token.getName().endsWith("ane")) // eth
				 || replacements.contains(token.getValue()));
		
	}
	
	/**
	 * Replace an atom to the -O at the end of the first occurrence of the given atom
	 * @param def true to replace the first =O, false to replace the first single bonded O
	 */
	private static String replaceAtom(String basic, String atom, boolean def) {
		// OO always takes the single bonded O, whatever def says.
		if (atom.equals("OO")) {
			def = false;
		}
		
		// Only the text before '{' is inserted. A '{' at position 0 is kept.
		if (atom.indexOf("{") > 0) {
			atom = atom.substring(0, atom.indexOf("{"));
		}
		
		// For "[C:1](O)=O", the =O is at 8 and the first O is at 6, so the O at 6 is replaced,
		// giving "[C:1](S)=O".
		if (!def) {
			int index = basic.indexOf("=O");
			int index2 = basic.indexOf("O");
			if (index == index2 - 1) {
				index2 = basic.indexOf('O', index+1);
			}
			basic = basic.substring(0, index2) + atom + basic.substring(index2+1);
		} else {
			basic = basic.replaceFirst("=O", "="+atom);
		}
		
		return basic;
	}
	
	private static boolean canBeAtom(Token token) {
		if (token instanceof Atom) {
			return true;
		} else if (token instanceof LocantList) {
			// A locant list whose first locant is "S" is taken as a sulfur atom.
			String s = ((LocantList)token).getLocant(0).toString();
			if (s.equals("S")) {
				return true;
			}
		}
		return false;
	}
	
	private static String getAtomValue(Token token) {
		if (token instanceof Atom) {
			return  ((Atom)token).getValue();
		} else if (token instanceof LocantList) {
			return "S";
		}
		return null;
	}
	
	/**
	 * Evaluates the name of the substituent as a sulfur/phosphor/telluric/selenic acid
	 * supported: sulf, phosph, tellur, selen
	 */
	private static int getSulfAcidType(String name) {
		if (name.startsWith("sulf") || name.startsWith("tellur") 
				|| name.startsWith("selen") || name.startsWith("phosph")) {
			if (name.endsWith("on") || name.endsWith("ono")) {
				return 1;
			} else if (name.endsWith("ino")) {
				return 0;
			}
		}
		return -1;
	}
	
	/**
	 * For poly 2 the chain is "[O:1][C:2](=[O:])[O:3][C:4](=[O:])[O:5]". The keto oxygens are then
	 * numbered 6 and 7, and noAttach becomes "{NoAttach: 6 7}".
	 */
	private static String createPolyCarbonicAcid(int poly) {
		String carbonicAcid = "[O:1][C:2](=[O:])[O:3]";
		String noAttach = "{NoAttach:";
		int index = 4;
		for (int i = 0; i < poly-1; i++) {
			carbonicAcid += "[C:" + (index++)+ "](=[O:])" + // keto
					         "[O:" + (index++) + "]"; 
		}
		
		boolean changed = true;
		while (changed) {
			carbonicAcid = carbonicAcid.replaceFirst("=\\[O:\\]", // number the next keto oxygen
					"=\\[O:" + index + "\\]");
			noAttach += " " + (index++);
			if (carbonicAcid.indexOf("=[O:]") < 0) { // nothing to change again
				changed = false;
			}
		}
		
		noAttach += "}";
		
		return carbonicAcid + noAttach;
		
	}
}
