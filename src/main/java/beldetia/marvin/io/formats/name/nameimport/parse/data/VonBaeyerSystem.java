/*
 * Turns a parsed bridged-ring descriptor into a SMILES string with a locant extension, and that
 * string into a Molecule. The descriptor is a list of bridge lengths plus one atom text, or two
 * atom texts that alternate. getMol calls toSmiles, which strips hydrogens from the atom texts and
 * uses the single-ring builder when the numbering has one entry and the bridged builder otherwise.
 * toSmiles then records the atom map and lowercases everything when the aromatic flag is set. The
 * bridged builders lay out the main ring from the first two bridge lengths, attach the third
 * bridge between atom 1 and the second bridgehead, and add each further RingNumber bridge between
 * its stated end atoms.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;

public class VonBaeyerSystem extends Structure{
	/**
	 * Bridge lengths in order; entries from index 3 on are cast to RingNumber for their explicit
	 * end atoms, and getComplexRing reads entries 0 to 2 unconditionally.
	 */
	protected LocantList numbering;
	protected String atom;
	/**
	 * When set, ring atoms alternate between atom and atom2 instead of repeating atom.
	 */
	protected String atom2 = null;
	/**
	 * When true, toSmiles lowercases the whole generated string, the locant extension included.
	 */
	protected boolean aromatic = false;

	public VonBaeyerSystem(LocantList numbering, String atom,String atom2) {
		this.numbering = numbering;
		this.atom = atom;
		this.atom2 = atom2;
		// A trailing "|" on the atom texts is stripped so it never reaches the generated SMILES.
		if (this.atom.endsWith("|")) this.atom = this.atom.substring(0, this.atom.length() - 1);
		if (this.atom2 != null && this.atom2.endsWith("|")) this.atom2 = this.atom2.substring(0, this.atom2.length() - 1);
	}
	/**
	 * atom2 keeps its null initializer, so this ring repeats one atom text throughout.
	 */
	public VonBaeyerSystem(LocantList numbering, String atom) {
		this.numbering = numbering;
		this.atom = atom;
		if (this.atom.endsWith("|")) this.atom = this.atom.substring(0, this.atom.length() - 1);
	}
	public LocantList getNumbering() {
		return numbering;
	}
	protected String printValue() {
		String a2=(atom2==null)?"":" "+atom2;
		return '"' + numbering.toString() + " " + atom +a2+ '"';
	}
	public boolean checkSyntax(ArrayList<Token> tokenList) {
		return true;
	}
	public Structure cloneStructure() {
		// Numbering, both atoms and the aromatic flag are carried over, so a clone builds the
		// same ring.
		Structure newStructure = new VonBaeyerSystem(numbering, atom, atom2);
		((VonBaeyerSystem) newStructure).aromatic = aromatic;
		cloneProperties(newStructure);
		return newStructure;
	}
	/**
	 * @pre A kapott szerkezet érvényes Von Baeyer konstrukciót tartalmaz
	 */
	protected Molecule getMol() throws IOException {
		Molecule mol = new Molecule();
		String smiles = toSmiles();
		readMol(smiles, mol);
		return mol;
	}
	protected String toSmiles() {
		// The stripped texts are written back to the fields, so later calls and later clones see
		// them without hydrogens.
		atom=removeHydrogens(atom);
		atom2=removeHydrogens(atom2);
		String smiles = "";
		if (numbering.size() == 1) {
			smiles = getSimpleRing();
		} else {
			smiles = getComplexRing();
		}		
		// The atom map is set from the string before any lowercasing.
		setAtomMap(smiles);
		if (aromatic) smiles = smiles.toLowerCase();
		return smiles;
	}

	/**
	 * With atom alone the ring has length atoms: length 6 and C give C1 + CCCCC + 1 = C1CCCCC1.
	 * With atom2 each step adds a pair, so the ring has 2*length atoms: length 3, C and O give C1
	 * + OCOC + O1 = C1OCOCO1.
	 */
	private String getSimpleRing() {
		int length = numbering.getLocant(0).getValue();
		
		String chain = atom + "1";
		if (atom2==null)
		{
			for (int i = 1; i < length; i++)
				chain += atom;
			chain += "1";
		}
		else
		{
			for (int i = 1; i < length; i++)
				chain += atom2+atom;
			chain += atom2+"1";
		}
		return chain;
	}
	private String getComplexRing() throws MolNameFormatException {
		String retVal="";
		String exmsg = "Invalid ring-numbering";
		try
		{
			// atom2 is passed first, so it becomes atoms[0] in the two-atom builder and takes the
			// odd locants.
			if (atom2!=null) retVal=buildSmiles(numbering,atom2,atom);
			else retVal=buildSmiles(numbering,atom);

		} catch (Exception e)
		{
			// Any exception from the builders, such as a failed RingNumber cast, is reported only
			// as this format error, without its cause.
			throw new MolNameFormatException(exmsg); 
		}		
		return retVal;
	}
	/**
	 * Main ring: atom 1 opens closure 1, then come locant(0) atoms, the bridgehead, locant(1)
	 * atoms, and closure 1 back to atom 1. Numbering 2,2,1 gives atoms 1; 2,3; 4; 5,6, then a
	 * one-atom bridge numbered 7 between atoms 1 and 4.
	 */
	private String buildSmiles(LocantList numbering,String atom)
	{
		StringBuffer retVal = new StringBuffer();
		StringBuffer numbers = new StringBuffer("|$");
		
		int locant = 0;
		int ringIndex = 1;

		RingUtil.appendAtom(retVal, numbers, atom, ++locant);
		retVal.append(ringIndex); // first ring closure
	
		for (int i = 0; i < numbering.getLocant(0).getValue(); i++)
		{
			RingUtil.appendAtom(retVal, numbers, atom, ++locant);
		}
		
		RingUtil.appendAtom(retVal, numbers, atom, ++locant);
	
		for (int i = 0; i < numbering.getLocant(1).getValue(); i++)
		{
			RingUtil.appendAtom(retVal, numbers, atom, ++locant);
		}
		
		retVal.append(ringIndex); // first ring closure
		
		// Second bridgehead index: for 2,2,1 it is 2+2=4.
		int first = numbering.getLocant(0).getValue() + 2;
		int second = 1;
		int ringValue = numbering.getLocant(2).getValue();
		
		RingUtil.appendBridge(retVal, numbers, second, first, ringValue, ++ringIndex, atom, ++locant);
		// appendBridge receives the first new locant, so locant is moved past the rest of the
		// bridge. A zero-length bridge, as in 4,4,0, leaves locant unchanged because the ++ and
		// the -1 cancel.
		locant += numbering.getLocant(2).getValue() - 1;
		
		// Each secondary bridge gets the next ring closure number, 3, 4 and so on.
		for (int k = 3; k < numbering.size(); k++)
		{
			RingNumber ringnum = (RingNumber) numbering.getLocant(k);
			second = ringnum.getSecond();
			first = ringnum.getFirst();
			ringValue = ringnum.getValue();
			RingUtil.appendBridge(retVal, numbers, second, first, ringValue, ++ringIndex, atom, ++locant);
			locant += ringnum.getValue() - 1;
		}
		
		// The last character appended to numbers is dropped before the extension is closed with
		// $|; the result is the SMILES, a space, and that extension.
		numbers.deleteCharAt(numbers.length() - 1);
		numbers.append("$|");
			
		return retVal.toString() + " " + numbers.toString();
		
	}
	/**
	 * Same layout as the one-atom builder, but each atom is atoms[locant%2] taken before the
	 * increment, so odd locants get atom1 and even locants atom2.
	 */
	private String buildSmiles(LocantList numbering,String atom1,String atom2)
	{
		StringBuffer retVal = new StringBuffer();
		StringBuffer numbers = new StringBuffer("|$");
		
		int locant = 0;
		int shift =1;
		int ringIndex=1;
		String atoms[]=new String[]{atom1,atom2};

		RingUtil.appendAtom(retVal, numbers, atoms[0], ++locant);
		retVal.append(ringIndex); // first ring closure
	
		for (int i = 0; i < numbering.getLocant(0).getValue(); i++)
		{
			RingUtil.appendAtom(retVal, numbers,atoms[locant%2] , ++locant);
		}
		
		RingUtil.appendAtom(retVal, numbers, atoms[locant%2], ++locant);
	
		for (int i = 0; i < numbering.getLocant(1).getValue(); i++)
		{
			RingUtil.appendAtom(retVal, numbers, atoms[locant%2], ++locant);
		}
		
		retVal.append(ringIndex); // first ring closure
		
		int first = numbering.getLocant(0).getValue() + 2;
		int second = 1;
		int ringValue = numbering.getLocant(2).getValue();
		
		RingUtil.appendBridge(retVal, numbers, second, first, ringValue, ++ringIndex, atoms, ++locant,shift);
		locant+=numbering.getLocant(2).getValue() - 1;
		
		for (int k = 3; k < numbering.size(); k++)
		{
			RingNumber ringnum = (RingNumber) numbering.getLocant(k);
			String tmp=retVal.toString();
			// shift is 0 when atom1's text occurs later in the string built so far than atom2's
			// text, else 1; the first bridge always gets 1.
			if (tmp.lastIndexOf(atom1)>tmp.lastIndexOf(atom2)) shift=0;
			else shift=1;
			
			second = ringnum.getSecond();
			first = ringnum.getFirst();
			ringValue = ringnum.getValue();
			RingUtil.appendBridge(retVal, numbers, second, first, ringValue, ++ringIndex, atoms, ++locant,shift);
			locant += ringnum.getValue() - 1;
		}
		
		numbers.deleteCharAt(numbers.length() - 1);
		numbers.append("$|");
			
		return retVal.toString() + " " + numbers.toString();
		
	}
	/**
	 * Any index returns this object itself.
	 */
	protected Structure getStructure(int index) { return this; }
	public boolean isAromatic() {
		return aromatic;
	}

	public void setAromatic(boolean aromatic) {
		this.aromatic = aromatic;
	}
	
	protected void calcLocants(Suffix suffix)
	{
		IntVector vec=new IntVector();
		// The pattern is one character from [+|-], then h, then another such character; such
		// suffixes take their candidate atoms from getAtomNumbersForCharge.
		if (suffix.getValue().matches("[+|-]h[+|-]"))
		{
			getAtomNumbersForCharge(vec);
		}
		else
		{
			getAtomNumbers(vec);
		}		
		
		// Locants are filled in here only for a plain ring with no explicit locants and a
		// multiplicity equal to half the candidate count. Every other candidate from index 0 is
		// taken: six candidates and multiplicity 3 give entries 0, 2 and 4. All other cases go to
		// the superclass.
		if (numbering.size()==1 && 
			(suffix.getLocant()==null || suffix.getLocant().size()==0) &&
			suffix.getMultiplicity()==vec.size()/2
		)
		{
			for (int i = 0; i < suffix.getMultiplicity(); i++)
			{
				suffix.addLocant(new SimpleLocant(vec.get((2*i)%vec.size()), 0));
			}
		}
		else
		{
			super.calcLocants(suffix);
		}
	}
}
