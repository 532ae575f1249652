/*
 * Represents a characteristic group matched in a molecule and builds its name, either as a prefix
 * or as a suffix or parent name. The static create picks a prefix name from the dictionary entry,
 * and the constructor stores it with the matched atoms. Substituents come in through
 * addSubstituents, which also nests substituents bonded to another substituent's radical atom.
 * substituents() then prints them before the group ending, with locants from computeRoots. The
 * naming methods throw Error when the group cannot take the requested form.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

class CharacteristicGroup extends SubstituablePart {
	/**
	 * Second point attachement atom of the group.
	 */
	MolAtom alternateRoot;
	MolBond rootBond;
	String prefixName;

	/**
	 * A non-null usualRadical marks the group as turned, which forces prefix form. When a prefix
	 * ending in "yl" is chosen, the last two letters are replaced by substituentEnding[type]. For
	 * a turned radical name, type is the effective radical count of start; otherwise it is the
	 * root-start bond type. A type of zero or less, or a missing bond, leaves the name unchanged.
	 */
	static CharacteristicGroup create(MolAtom root, MolAtom alternateRoot,
			     MolAtom start, GroupDictionary.Structure match, boolean asPrefix, MolAtom usualRadical) {
		boolean turned = usualRadical != null;
		String prefixName = match.prefixName;
		if (match.radicalName != null && Chem.isRealRadical(start)) {
			prefixName = match.radicalName;
		}
		if (turned && match.turnedPrefixName != null) {
			if (match.turnedRadicalName != null && Chem.isRealRadical(start)) {
				prefixName = match.turnedRadicalName;
			} else {
				prefixName = match.turnedPrefixName;
			}
			asPrefix = true;
		}
		if (root != null && start != null) {
			if (prefixName != null && prefixName.endsWith("yl")) {
				int type = -1;
				// This is a reference comparison, so it holds only when the turned radical name
				// object was picked above.
				if (prefixName == match.turnedRadicalName) {
					type = Chem.effectiveRadicalCount(start, false);
				} else {
					MolBond bond = (MolBond) root.getEdgeTo(start);
					if (bond != null) {
						type = bond.getType();
					}
				}
				if (type > 0) {
					prefixName = prefixName.substring(0, prefixName.length() - 2) + Chem.substituentEnding[type];
				}
			}
		}
		return new CharacteristicGroup(root, alternateRoot, start, match, match.eatCarbon, prefixName, asPrefix,
				usualRadical);
	}

	/**
	 * This constructor leaves group null, which is why many methods below test group for null.
	 */
	CharacteristicGroup(MolAtom root) {
		super(root);
	}

	CharacteristicGroup(MolAtom root, MolAtom alternateRoot,
			     MolAtom start, GroupDictionary.Structure group, boolean eatCarbon, String prefixName, boolean asPrefix,
			     MolAtom usualRadical) {
		super(root);
		this.radical = start;
		this.alternateRoot = alternateRoot;
		this.group = group;
		this.eatCarbon = eatCarbon;
		this.prefixName = prefixName;
		this.asPrefix = asPrefix;
		this.usualRadical = usualRadical;
	}

	boolean eatCarbon = false;

	boolean asPrefix;

	MolAtom usualRadical;

	GroupDictionary.Structure group;

	MolAtom[] atoms;

	void setRootBond(MolBond rootBond) {
		this.rootBond = rootBond;
	}

	int getType() {
		// With no root bond, the group counts as attached by bond type 1.
		return rootBond == null ? 1 : rootBond.getType();
	}

	String getName() {
		if (asPrefix) {
			return getPrefixName();
		}
		return getSuffixName(true);
	}

	/**
	 * Strings are compared by reference here, so only the identical "amido" instance becomes
	 * "formamido". Any other "amido" ending not starting with "carba" gets a "methan" or "methane"
	 * prefix, depending on whether its first letter is a vowel. For example, "sulfonamido" becomes
	 * "methanesulfonamido".
	 */
	private String unsubstitutedVersion(String end) {
		if (end == "amido") {
			return "formamido";
		}
		else if (end.endsWith("amido") && !end.startsWith("carba")) {
			if (Util.isVowel(end.charAt(0))) {
				return "methan" + end;
			}
			return "methane" + end;
		} else {
			return end;
		}
	}

	/**
	 * Integer.MAX_VALUE is the marker computeRoots uses for a substituent without a locant. A null
	 * array means no locants were computed at all.
	 */
	private boolean hasUnlocatedSubstituent(int[] locants) {
		if (locants == null) {
			return true;
		}
		for (int i = locants.length; --i >= 0;) {
			if (locants[i] == Integer.MAX_VALUE) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Locants are computed only when naming as parent or as a turned group. If every substituent
	 * gets a locant, the ending is still switched to its unsubstituted form.
	 */
	String substituents(String end, boolean asParent) {
		if (substituents == null && getPrefix() == null) {
			return unsubstitutedVersion(end);
		}
		StringBuffer res = new StringBuffer();
		Modifiers mod = new Modifiers(this);
		if (substituents != null) {
			int[] roots = (asParent || isTurned()) ? computeRoots() : null;
			mod.addSubstituents(roots, substituents);
			if (!hasUnlocatedSubstituent(roots)) {
				end = unsubstitutedVersion(end);
			}
		}
		mod.printStereoDescriptors(null, null, res);
		mod.printSubstituents(null, null, getPrefix(), res);
		// This drops the trailing "ene", so "benzene" followed by "amido" reads "benzamido".
		if (end == "amido" && res.toString().endsWith("benzene")) {
			res.delete(res.length() - 3, res.length());
		}
		if (end.indexOf('-') != -1) {
			res.append('-');
		}
		res.append(end);
		return res.toString();
	}

	/**
	 * Returns true only if the dictionary group wants locants and at least one substituent's
	 * original root atom has no extra label and is not the usual radical.
	 */
	boolean needsLocants() {
		if (group == null || substituents == null) {
			return false;
		}
		if (!group.needsLocants()) {
			return false;
		}
		boolean toLabelLess = false;
		for (int i = substituents.length; --i >= 0;) {
			// Is an original atom when it descends from the parent.
			MolAtom root = SubmoleculeBuilder.originalAtom(substituents[i].root);
			if (root != null && root.getExtraLabel() == null && !isUsualRadical(root)) {
				toLabelLess = true;
			}
		}
		return toLabelLess;
	}

	boolean isTurned() {
		return usualRadical != null;
	}
	
	boolean isUsualRadical(MolAtom atom) {
		MolAtom radical = usualRadical != null ? usualRadical : this.radical;
		return atom == SubmoleculeBuilder.originalAtom(radical);
	}
	
	/**
	 * Each slot follows its substituent. A blank label gives -900, no label gives the hetero
	 * locant, and any other label throws Error. Roots that are not original atoms, or that are the
	 * usual radical, get Integer.MAX_VALUE.
	 */
	int[] computeRoots() {
		if (!needsLocants()) {
			return null;
		}
		int[] res = new int[substituents.length];
		for (int i = substituents.length; --i >= 0;) {
			// Is an original atom when it descends from the parent.
			MolAtom root = SubmoleculeBuilder.originalAtom(substituents[i].root);
			if (root != null && !isUsualRadical(root)) {
				String label = root.getExtraLabel();
				if (label == " ") {
					// Blank label: use the default substituent locant.
					res[i] = -900;
				} else if (label == null){
					res[i] = Part.heteroLocant(root);
				} else {
					throw new Error("Locants should assigned to all atoms in the group: " + group);
				}
			} else {
				res[i] = Integer.MAX_VALUE;
			}
		}
		return res;
	}
	
	String computePrefixName() {
		String end = getPrefixNameEnd();
		return substituents(end, false);
	}
	
	String getPrefixNameEnd() {
		if (prefixName != null) {
			return prefixName;
		}
		throw new Error("Group " + group + " cannot be expressed as a prefix");
	}
	
	String getSuffixName() {
		return getSuffixName(false);
	}
	
	/**
	 * Without a suffix name, only a parent-form request on a group with a radical is allowed.
	 */
	String getSuffixName(boolean asParent) {
		if (group.suffixName == null && (!asParent || !hasRadical())) {
			throw new Error("Group " + group + " cannot be a suffix");
		}
		if (asParent) {
			return substituents(getParentName(), asParent);
		}
		if (asPrefix) {
			return getPrefixNameEnd();
		}
		return group.suffixName;
	}

	/**
	 * A group with a radical uses its prefix name as parent name. Three carbo-suffix names map to
	 * one-carbon parent names, for example "carboxamide" to "formamide".
	 */
	String getParentName() {
		String suffixName = hasRadical() ? prefixName : group.suffixName;
		if (suffixName == "carboxamide") {
			return "formamide";
		}
		else if (suffixName == "carboximidamide") {
			return "methanimidamide";
		}
		else if (suffixName == "carboxylate") {
			return "formate";
		}
		return suffixName;
	}
	
	boolean isHydroxy() {
		return group != null && group. prefixName == "hydroxy";
	}
	
	boolean isKetone() {
		return group.suffixName == "one";
	}
	
	/**
	 * A ketone whose root element lies outside periodic columns 14 to 16 is not named as a suffix.
	 * suffixJuniority then returns -1 for it.
	 */
	boolean isNonSuffixKetone() {
		if (isKetone() && root != null) {
			int column = PeriodicSystem.getColumn(root.getAtno());
			// Only elements of columns 14 to 16 keep the ketone as a suffix.
			if (column < 14 || column > 16) {
				return true;
			}
		}
		return false;
	}
	
	boolean isEster() {
		return group != null && group.getSuffix1() ==  9;
	}
	
	/**
	 * -1 means no override. forceAsSuffix sets 1, which suffixJuniority returns instead of the
	 * group's own value.
	 */
	private int specialJuniority = -1;
	
	void forceAsSuffix() {
		specialJuniority = 1;
	}
	void clearAsSuffix() {
		specialJuniority = -1;
	}
	
	int suffixJuniority() {
		if (isNonSuffixKetone()) {
			return -1;
		}
		if (specialJuniority != -1) {
			return specialJuniority;
		}
		return group.suffixJuniority;
	}

	int parentSeniority() {
		if (group != null && group.suffixName == null) {
			// A group without a suffix name cannot be the parent.
			return Integer.MAX_VALUE;
		}
		return super.parentSeniority();
	}

	/**
	 * A group counts as simple only in these cases: it has no substituents, or one methane
	 * substituent on a group that accepts substituents, or a single substituent on an "amido"
	 * name.
	 */
	boolean complex() {
		if (group != null && group.complex) {
			return true;
		}
		if (substituents == null) {
			return false;
		}
		if (group == null) {
			return true;
		}
		if (group.acceptsSubstituents && substituents.length == 1 && substituents[0].isMethane()) {
			return false;
		}
		if (noYl() && substituents.length == 1) {
			return false;
		}
		return true;
	}
	
	boolean noYl() {
		return prefixName != null && prefixName.endsWith("amido");
	}
	
	/**
	 * After the superclass stores the parts, SimplePart substituents lose their printed ending.
	 * For groups that accept substituents the ending becomes "". For "amido" names, only
	 * non-nitrogen parts lose it: fully when they need no locants, otherwise it is set to "".
	 * Nesting runs last, once all parts are stored.
	 */
	void addSubstituents(Part[] newSubstituents) {
		if (newSubstituents == null || newSubstituents.length == 0) {
			return ;
		}
		super.addSubstituents(newSubstituents);
		if (group != null && (group.acceptsSubstituents || noYl())) {
			for (int i = newSubstituents.length; --i >= 0;) {
				if (newSubstituents[i] instanceof SimplePart) {
					SimplePart p = (SimplePart) newSubstituents[i];
					if (group.acceptsSubstituents) {
						p.modifiers.setEnding("");
					} else {
						if (p.root.getAtno() != 7) {
							if (!p.needsLocants()) {
								p.modifiers.noPrintedEnding();
							} else {
								p.modifiers.setEnding("");
							}
						}
					}
				}
			}
		}
		findSubstituentsOnSubstituents();
	}

	/**
	 * A substituent whose root maps to the same original atom as another substituent's radical is
	 * moved under that one, and its slot is nulled. The array is then compacted, and the reverse
	 * scan reverses the survivors' order. For example, with three parts and one moved, the result
	 * holds two parts in reverse order.
	 */
	private void findSubstituentsOnSubstituents() {
		int nbRemoved = 0;
		for (int i = this.substituents.length; --i >= 0;) {
			for (int j = this.substituents.length; --j >= 0;) {
				if (i == j) {
					continue;
				}
				Part s1 = this.substituents[i];
				Part s2 = this.substituents[j];
				if (s1 == null || s2 == null) {
					continue;
				}
				MolAtom root1 = SubmoleculeBuilder.originalAtom(s1.root);
				MolAtom radical2 = SubmoleculeBuilder.originalAtom(s2.radical);
				if (root1 == radical2) {
					s2.addSubstituent(s1, s2.originalMolecule.indexOf(s2.radical));
					this.substituents[i] = null;
					++nbRemoved;
				}
			}
		}
		if (nbRemoved > 0) {
			Part[] substituents = new Part[this.substituents.length - nbRemoved];
			int n = 0;
			for (int i = this.substituents.length; --i >= 0;) {
				if (this.substituents[i] != null) {
					substituents[n++] = this.substituents[i];
				}
			}
			this.substituents = substituents;
		}
	}

	/**
	 * Removal is delegated to each direct substituent; this group's own array is left as is.
	 */
	void removeSubstituents(ArrayList substituents) {
		if (this.substituents == null) {
			return ;
		}
		for (int i = this.substituents.length; --i >= 0;) {
			this.substituents[i].removeSubstituents(substituents);
		}
	}

	/**
	 * Matches the radical's original atom or any atom in atoms first. It then searches
	 * substituents depth-first, returning the first hit, and finally falls back to the superclass.
	 */
	Part getRealParent(MolAtom atom) {
		if (atom == SubmoleculeBuilder.originalAtom(radical)) {
			return this;
		}
		if (atoms != null) {
			for (int i = atoms.length; --i >= 0;) {
				if (atom == atoms[i]) {
					return this;
				}
			}
		}
		if (substituents != null) {
			for (int i = substituents.length; --i >= 0;) {
				Part res = substituents[i].getRealParent(atom);
				if (res != null) {
					return res;
				}
			}
		}
		return super.getRealParent(atom);
	}		

	/**
	 * 0 stands for no root bond, so no stereo is read.
	 */
	int getParentRootBondStereo() {
		if (rootBond == null) {
			return 0;
		} else {
			return Modifiers.getBondStereo(rootBond);
		}
	}

	String getPrefix() {
		if (group == null) {
			return null;
		}
		return group.getPrefix();
	}
	
	/**
	 * A non-zero group charge takes precedence; zero falls back to the superclass charge.
	 */
	int getCharge() {
		int charge = group == null ? 0 : group.getCharge();
		return charge == 0 ? super.getCharge() : charge;
	}
}
