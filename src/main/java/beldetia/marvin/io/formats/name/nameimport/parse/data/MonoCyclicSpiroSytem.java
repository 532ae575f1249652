/*
 * Builds a spiro ring system as SMILES text from a locant list and one or two atom strings, then
 * reads that text into a molecule. toSmiles picks the two-ring path when the numbering holds
 * exactly two locants and the multi-ring path when it holds more, and records the atom map from
 * whatever text results. getMol calls toSmiles and then readMol. The multi-ring builders walk the
 * RingNumber locants in order and rely on RingUtil to append atoms and ring closures, and on
 * realign to turn earlier text into a branch.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class MonoCyclicSpiroSytem extends Structure {

	protected LocantList numbering;
	
	protected String atom;
	
	protected String atom2 = null;
	
	public MonoCyclicSpiroSytem(LocantList numbering, String atom) {
		this.numbering = numbering;
		this.atom = atom;
		// A trailing "|" is stripped from the first atom string only; atom2 is stored as given.
		if (this.atom.endsWith("|")) {
			this.atom = atom.substring(0, this.atom.length() - 1);
		}
	}
	
	public MonoCyclicSpiroSytem(LocantList numbering, String atom, String atom2) {
		this.numbering = numbering;
		this.atom = atom;
		this.atom2 = atom2;
		if (this.atom.endsWith("|")) {
			this.atom = atom.substring(0, this.atom.length() - 1);
		}
	}
	
	public LocantList getNumbering() {
		return numbering;
	}
	
	public String getAtom2() {
		return atom2;
	}

	public void setAtom2(String atom2) {
		this.atom2 = atom2;
	}

	protected String printValue() {
		// A null atom2 prints as nothing, so a one-atom system prints as the numbering and the
		// atom inside quotes.
		String atom2 = (this.atom2 == null ? "" : " " + this.atom2);
		return '"' + this.numbering.toString() + " " + atom + atom2 + '"';
	}

	public boolean checkSyntax(ArrayList<Token> tokenList) {
		return true;
	}

	public Structure cloneStructure() {
		// The copy is made with numbering, atom and atom2.
		MonoCyclicSpiroSytem newStructure = new MonoCyclicSpiroSytem(numbering, atom, atom2);
		cloneProperties(newStructure);
		return newStructure;
	}

	protected Molecule getMol() throws IOException {
		Molecule mol = new Molecule();
		String smiles = toSmiles();
		readMol(smiles, mol);
		return mol;
	}

	protected String toSmiles() {
		String smiles = "";
		// With fewer than two locants neither builder runs, so the empty string is passed to
		// setAtomMap and returned.
		if (numbering.size() == 2) {
			smiles = getSimpleRing(numbering, atom, atom2);
		} else if (numbering.size() > 2) {
			smiles = getComplexRing(numbering, atom, atom2);
		}
		setAtomMap(smiles);
		return smiles;
	}
	
	private String getSimpleRing(LocantList numbering, String atom, String atom2) throws MolNameFormatException {
		int num1 = numbering.getLocant(0).getValue();
		int num2 = numbering.getLocant(1).getValue();
		// The two counts are ordered so the smaller ring is written first; locants 5 and 4 become
		// num1=4 and num2=5.
		if (num1 > num2) {
			int tmp = num1;
			num1 = num2;
			num2 = tmp;
		}
		// For atom "C", num1=4 and num2=5 this gives C1CCCC12CCCCC2: the atom carrying "12" closes
		// ring 1 and opens ring 2, so the rings have num1+1 and num2+1 atoms, sharing that one
		// atom.
		String chain = atom + "1";
		if (atom2 == null) {
			for (int i = 0; i < num1; i++) {
				chain += atom;
			}
			chain += "12";
			for (int i = 0; i < num2; i++) {
				chain += atom;
			}
			chain += "2";
		} else {
			// alternate the two hetero units along both rings
			for (int i = 0; i < num1; i++) {
				// The opening atom is always the first atom string; alternation starts with atom2
				// at even positions, and the second loop continues the parity from num1 so the
				// pattern does not restart at the spiro atom.
				chain += (i % 2 == 0 ? atom2 : atom);
			}
			chain += "12";
			for (int i = 0; i < num2; i++) {
				chain += ((num1 + i) % 2 == 0 ? atom2 : atom);
			}
			chain += "2";
		}
		return chain;
	}

	private String getComplexRing(LocantList numbering, String atom, String atom2) {
		String retVal;
		if (atom2 != null) {
			retVal = build(numbering, atom, atom2);
		} else {
			retVal = build(numbering, atom);
		}
		return retVal;
	}
	
	/**
	 * Builds the SMILES and, in numbers, the per-atom label extension; a RingNumber whose
	 * getFirst() is 0 adds value+1 new atoms after realigning to tmploc, while any other adds a
	 * bridge of value atoms from tmploc to atom getFirst() under a new ring digit.
	 */
	private String build(LocantList numbering, String atom) {
		StringBuffer retVal = new StringBuffer();
		StringBuffer numbers = new StringBuffer("|$");
		int locant = 0;
		int tmploc = 0;
		int ringIndex = 0;
		for (int i = 0; i < numbering.size(); i++) {
			RingNumber ringnum = (RingNumber)numbering.getLocant(i);
			if (ringnum.getFirst() == 0) {
				realign(retVal, tmploc);
				for (int j = 0; j <= ringnum.getValue(); j++) {
					locant++;
					RingUtil.appendAtom(retVal, numbers, atom, locant);
				}
				
				tmploc = locant;
			} else {
				int first = ringnum.getFirst();
				int value = ringnum.getValue();
				
				ringIndex++;
				RingUtil.appendBridge(retVal, numbers, tmploc, first, value, ringIndex, atom, ++locant);
				
				// Together with the ++locant passed in, this advances locant by exactly value, one
				// per bridge atom.
				locant += ringnum.getValue() - 1;
				tmploc = ringnum.getFirst();
			}
		}
		// A final closure joins atom 1 to atom (first value + 1) with no bridge atoms, using the
		// next ring index.
		RingUtil.appendBridge(retVal, numbers, 1, numbering.getLocant(0).getValue()+1, 0, ++ringIndex, atom, 0);
			
		// Drops the last character the RingUtil helpers appended to the label list before closing
		// it with "$|".
		numbers.deleteCharAt(numbers.length()-1);
		numbers.append("$|");
		return retVal.toString() + " " + numbers.toString();
	}
	
	/**
	 * Same walk as the one-atom build, but atoms[sh++ % 2] alternates the two strings starting
	 * with atom2, and sh keeps counting across segments so the alternation runs through the whole
	 * system; this variant returns only the SMILES text.
	 */
	private String build(LocantList numbering, String atom1, String atom2) {
		StringBuffer retVal = new StringBuffer();
		StringBuffer numbers = new StringBuffer("|$");
		int locant = 0;
		int tmploc = 0;
		int shift = 0;
		int sh = 0;
		int ringIndex = 0;
		String[] atoms = {atom2, atom1};
		for (int i = 0; i < numbering.size(); i++) {
			RingNumber ringnum = (RingNumber)numbering.getLocant(i);
			if (ringnum.getFirst() == 0) {
				realign(retVal, tmploc);
				for (int j = 0; j <= ringnum.getValue(); j++) {
					RingUtil.appendAtom(retVal, numbers, atoms[sh++ % 2], ++locant);
				}
				
				tmploc = locant;
			} else {
				int first = ringnum.getFirst();
				int value = ringnum.getValue();
				
				ringIndex++;
				RingUtil.appendBridge(retVal, numbers, tmploc, first, value, ringIndex, atoms, ++locant, sh % 2);
				
				locant += ringnum.getValue() - 1;
				tmploc = ringnum.getFirst();
			}
		}
		String tmp = retVal.substring(0, numbering.getLocant(0).getValue()+1);
		// shift is 1 when atom1 first appears after atom2 within the first (first value + 1)
		// characters, telling the closing bridge which of the two strings to start with.
		shift = (tmp.indexOf(atom1) > tmp.indexOf(atom2) ? 1: 0);
		RingUtil.appendBridge(retVal, numbers, 1, numbering.getLocant(0).getValue()+1, 0, ++ringIndex, atoms, 0, shift);
		
		return retVal.toString();
	}
	
	/**
	 * If the position Util.getLastIndexOfElement gives for the atom number lies strictly inside
	 * the text, everything after it is wrapped in parentheses, so the next atoms attach to that
	 * atom instead of to the chain's end.
	 */
	private void realign(StringBuffer strbuff, int atomnumber) {
		int pos = Util.getLastIndexOfElement(strbuff.toString(), atomnumber);
		if (pos < strbuff.length() - 1 && pos > 0) {
			strbuff.insert(pos + 1, '(').append(')');
		}
	}

	/**
	 * The index is ignored; this system has one structure.
	 */
	protected Structure getStructure(int index) {
		return this;
	}

}
