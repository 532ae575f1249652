package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Common super class of EtherSubstituent and EtherParent
 * which are different ways of interpreting that two
 * parts are linked with oxygen.
 */
abstract class Ether extends SimplePart {
	/**
	 * Part named through this ether; getName() may replace it with the inner ether's own
	 * substituent when two like atoms chain into a peroxide-style link.
	 */
	private Part substituent;
	MolAtom atom;
	boolean peroxide;
	MolAtom atom2; // peroxide only
	/** Same as atom.getAtno(). Need to hold this separately because
	 * it is used at a time when atom is null (in subclass EtherParent). */
	int atno;
	boolean complex;
	String name;

	Ether(Molecule m, int atno) {
		super(m);
		this.atno = atno;
	}

	Ether(MolAtom root, MolAtom atom) {
		super(root);
		this.atom = atom;
		this.atno = atom.getAtno();
	}

	Ether(MolAtom root, MolAtom atom, MolAtom atom2) {
		this(root, atom);
		this.atom2 = atom2;
		peroxide = atom2 != null;
	}

	@Override
	String getName() {
		// Two nested ethers of the same element are merged into one peroxide-style link, so the
		// name comes out as, for example, "peroxy" instead of "oxy" followed by a second "oxy".
		if(peroxide == false && substituent instanceof Ether) {
			Ether e = (Ether)substituent;
			if(e.atom.getAtno() == atno) {
				substituent = e.substituent;
				atom2 = e.atom;
				peroxide = true;
			}
		}
		String innerName = substituent.getPrefixName();
		// An oxygen on a phenyl takes the contracted form: "methylphenyl" becomes "methylphenoxy"
		// by cutting the 6 characters of "phenyl".
		if(atno == 8 && peroxide == false && innerName.endsWith("phenyl")) {
			name = innerName.substring(0, innerName.length() - 6) + "phenoxy";
			complex = false;
		} else {
			String prefix = etherName();
			int shortenedName = 0;
			// The reference comparison matches only because etherName() returns the literal "oxy"
			// unchanged when no lambda valence applies; a "-λn-oxy" string never takes the
			// shortened form.
			if(prefix == "oxy") {
				// ethane -> ethoxy, not ethylxoy
				shortenedName = shortName(innerName);
			}
			if(shortenedName > 0) {
				name = innerName.substring(0, innerName.length() - shortenedName) + prefix;
				// A shortened name like "ethoxy" needs parentheses only if the inner part itself
				// needed them.
				complex = substituent.complex();
			} else if(substituent.complex()) {
				name = Util.parenthesize(innerName) + prefix;
				complex = true;
			} else {
				name = innerName + prefix;
				complex = true;
			}
		}
		// Prefixes from modifiers go in front, and appendRemovingVowel may drop a vowel where the
		// two parts meet.
		if(modifiers.isEmpty()) {
			return name;
		}
		StringBuffer res = new StringBuffer();
		modifiers.printSubstituents(null, res);
		Util.appendRemovingVowel(name, res);
		return res.toString();
	}

	String etherName() {
		String prefix = etherAnalogPrefix();
		// An atom with no explicit atom (the EtherParent case) never gets a lambda locant.
		int valence = atom == null ? -1 : HeteroAnalyser.lambdaValence(atom);
		if(valence <= 0) {
			return prefix;
		}
		// Nonstandard valence gives "-λn-" followed by the prefix, with n written by printLambda.
		StringBuffer res = new StringBuffer("-");
		HeteroAnalyser.printLambda(valence, res);
		res.append('-').append(prefix);
		return res.toString();
	}

	String etherAnalogPrefix() throws Error {
		switch(atno) {
		case 8: return peroxide ? "peroxy" : isRadical() ? "oxidanyl" : "oxy";
		case 16: return peroxide ? "disulfanyl" : "sulfanyl";
		case 34: return peroxide ? "diselanyl" : "selanyl";
		case 52: return peroxide ? "ditellanyl" : "tellanyl";
		// Only O, S, Se and Te (atno 8, 16, 34, 52) are supported; any other element is a
		// programming error.
		default: throw new Error("incorrect ether");
		}
	}

	/**
	 * Used to print "ethoxy" instead of "ethylxoxy" etc.
	 * @return character count that needs to be removed from
	 * the end of names like "ethyl" or "ethane", 0 if none.
	 */
	static int shortName(String innerName) {
		// Removes "yl", so "ethyl" becomes "eth" and then "ethoxy".
		if(innerName.endsWith("ethyl") || innerName.endsWith("propyl") || innerName.endsWith("butyl")) {
			return 2;
		}
		// Removes "ane", so "propane" becomes "prop" and then "propoxy".
		if(innerName.endsWith("ethane") || innerName.endsWith("propane") || innerName.endsWith("butane")) {
			return 3;
		}
		return 0;
	}

	@Override
	boolean complex() {
		// Recomputes the name every time, since the flag is only valid after getName() has run.
		getName(); // complex is set when name is calculated
		return complex;
	}

	/**
	 * If true, then an oxygen ether is named "oxidanyl" instead of "oxy".
	 */
	boolean isRadical() {
		if(atom == null) {
			return false;
		}
		return Chem.isRealRadical(atom);
	}

	@Override
	int[][][] recognize() {
		return null;
	}

	@Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		return getName();
	}

	@Override
	Part getRealParent(MolAtom atom) {
		// The atoms are submolecule copies, so they are mapped back to the original molecule
		// before comparing.
		if(this.atom != null && atom == SubmoleculeBuilder.originalAtom(this.atom)) {
			return this;
		} else if(this.atom2 != null && atom == SubmoleculeBuilder.originalAtom(this.atom2)) {
			return this;
		} else {
			Part res = substituent.getRealParent(atom);
			if(res != null) {
				return res;
			} else {
				return super.getRealParent(atom);
			}
		}
	}

	Part getSubstituent() {
		return substituent;
	}

	void setSubstituent(Part substituent) {
		this.substituent = substituent;
		substituent.setParent(this);
	}

	@Override
	void addSubstituent(Part substituent) {
		// Re-adding the ether's own substituent only sets its parent link again, so it is never
		// stored twice.
		if(substituent == this.substituent) {
			substituent.setParent(this);
		} else {
			super.addSubstituent(substituent);
		}
	}

}
