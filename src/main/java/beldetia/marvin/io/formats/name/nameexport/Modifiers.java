/*
 * Collects everything that decorates one Part's parent name: saturated atoms, double and triple
 * bonds, chiral atoms, cumulative charge suffixes, substituent prefixes and the chosen suffix
 * groups. It then uses them in two ways. compare ranks candidate numberings through a fixed
 * cascade of locant criteria, returning at the first difference. printPrefix, printSuffix and
 * their helpers write the name fragments into a StringBuffer for the chosen numbering. Bond
 * locants are packed into longs so that sorting the numbers orders bonds by first and then second
 * locant, with a two-bit stereo mark in the lowest bits. Some state is filled lazily and shared
 * between these paths: saturatedAtoms on the first compare, hydro and indicated on each
 * printPrefix, and the rewritten, sorted substituent list on each getSubstituents call.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The numbering modifiers of a Part object: suffixes, substituent prefixes, indicated hydrogens,
 * hydro prefixes, multiple bonds, stereo descriptors and their locants. Also compares numberings
 * of the part.
 */
class Modifiers extends NumberingComparator {
	/**
	 * The part whose name these modifiers decorate; its needsLocants, ignoreBonds, isBenzene and
	 * originalMolecule answers steer most of the choices below.
	 */
	Part part;
	Modifiers(Part part) {
		this.part = part;
	}

	// hydro, indicated hydrogen
	private ArrayList saturatedAtomGroups = new ArrayList(); /* collects location of saturated atoms to add hydro or H suffixes */
	/**
	 * Built from saturatedAtomGroups on the first compare call and kept from then on, so groups
	 * added after that call are not seen by compare.
	 */
	private int[] saturatedAtoms = null;
	/**
	 * Null until analyseSaturatedAtoms creates it, so addHydro can only be used after that call;
	 * it is rebuilt from scratch on every printPrefix.
	 */
	private IntVector hydro;
	/**
	 * Also created by analyseSaturatedAtoms; addIndicatedHydrogen keeps it in ascending order, so
	 * printPrefix can write it without sorting.
	 */
	private IntVector indicated;

	/**
	 * Atom index pairs of the double (bonds2) and triple (bonds3) bonds.
	 */
	IntVector bonds2 = new IntVector(), bonds3 = new IntVector();

	/** Pairs of chiral atom index and chirality. */
	IntVector chiralAtoms = new IntVector();

	/**
	 * List of Substituent entries, null until the first addSubstituent; rewriteSubstituents turns
	 * an emptied list back into null, so null is the single "no substituents" state that isEmpty
	 * tests.
	 */
	ArrayList substituents;

	Substituent substituent(int i) { return (Substituent) substituents.get(i); }

	/**
	 * Stores the caller's array itself; its atom indexes are read again at every compare and
	 * print.
	 */
	void addSaturatedAtoms(int[] atoms) {
		saturatedAtomGroups.add(atoms);
	}

	void addHydro(int i) { hydro.add(i); }
	/**
	 * insertSorted keeps the locants ascending, whereas hydro is only sorted when printed.
	 */
	void addIndicatedHydrogen(int i) { Util.insertSorted(i, indicated); }

	/**
	 * Only orders 2 and 3 are stored; an aromatic bond or any other order throws an Error. Atoms
	 * go in pairwise, so bonds2 and bonds3 always have even length, with entries 2k and 2k+1
	 * forming bond k.
	 */
	void addBond(int order, int atom1, int atom2) {
		IntVector bonds;
		switch (order) {
		case 2:
			bonds = bonds2;
			break;
		case 3:
			bonds = bonds3;
			break;
		case MolBond.AROMATIC: // should be already dearomatized
			throw new Error("The structure could not be dearomatized");
		default: throw new Error("Unhandled bond type: " + order);
		}
		bonds.add(atom1);
		bonds.add(atom2);
	}

	void addChiralAtom(int atom, int chirality) {
		chiralAtoms.add(atom);
		chiralAtoms.add(chirality);
	}

	/**
	 * Cumulative suffixes such as "ium", "ylium", "ide" or "uide", each with the atom it belongs to.
	 */
	ArrayList suffixes = new ArrayList();
	class Suffix {
		int atom;
		String suffix;
		Suffix(int atom, String suffix) {
			this.atom = atom;
			this.suffix = suffix;
		}
	}

	/**
	 * suffix can be null
	 */
	void addCumulativeSuffix(int atom, String suffix) {
		// A null suffix adds nothing, so every stored Suffix has a non-null name, which the rank
		// function in printSuffixes requires.
		if (suffix == null) return;
		suffixes.add(new Suffix(atom, suffix));
	}

	/**
	 * Number of double and triple bonds together
	 */
	int numberOfBonds() {
		// A part that ignores bonds reports zero, which makes hasNoBonds true and lets
		// noBondLocant and isEmpty behave as if no bonds were stored.
		if (part.ignoreBonds()) return 0;
		// Each bond takes two entries; for example, one double and two triple bonds give (2 + 4) /
		// 2 = 3.
		return (bonds2.size() + bonds3.size())/2;
	}

	boolean hasNoBonds() { return numberOfBonds() == 0; }

	/**
	 * True only when there are no saturated groups, no counted bonds, no substituent list, no
	 * ending, no retained name and no cumulative suffix.
	 */
	boolean isEmpty() {
		return
			saturatedAtomGroups.size() == 0 &&
			hasNoBonds() &&
			substituents == null &&
			ending == null &&
			retainedNameAndSuffix == null &&
			suffixes.size() == 0;
	}

	boolean noLocatedSubstituents() {
		// Returns false as soon as any substituent has a non-negative root, meaning a real atom
		// locant; a null list counts as having no located substituents.
		if (substituents == null) return true;
		for (int i = substituents.size(); --i >= 0; ) {
			if (substituent(i).root >= 0) return false;
		}
		return true;
	}

	boolean hasAlwaysLocatedSubstituents() {
		// A non-detached substituent with a negative root (a group or hetero locant) or with an
		// extra locant must keep its locant even when the part alone would not need locants.
		if (substituents == null) return false;
		for (int i = substituents.size(); --i >= 0; ) {
			Substituent s = substituent(i);
			if (!s.isDetached() && (s.root < 0 || s.extraLocant != null)) return true;
		}
		return false;
	}

	boolean needsSubstituentLocants() {
		// printSubstituents uses this answer to decide whether the numbering is dropped entirely.
		if (hasAlwaysLocatedSubstituents()) return true;
		return part.needsLocants();
	}

	/**
	 * Selects the most senior characteristic groups among the substituents as suffix groups,
	 * then rewrites the remaining systematic substituents and the suffix.
	 */
	public void findSuffixGroup(Molecule m, IntVector roots, ArrayList substituents) {
		// The first pass finds the lowest positive suffixJuniority and counts how many
		// substituents share it in endingCount: a strictly lower value resets the count to 1 and
		// an equal one increments it. For example, juniorities scanned as 5, 3, 3 give
		// bestJuniority 3 and endingCount 2. The passes run only while no ending is set; otherwise
		// only the rewrite steps at the end run.
		int bestJuniority = Integer.MAX_VALUE;
		if (ending == null) {
			for (int i = substituents.size(); --i >= 0; ) {
				Part substituent = (Part) substituents.get(i);
				if (substituent == null) continue;
				// Once cumulative suffixes exist, only charged substituents may compete to become
				// the suffix group.
				if (suffixes.size() > 0 && !substituent.hasCharge()) continue;
				int juniority = substituent.suffixJuniority();
				if (juniority > 0 && juniority <= bestJuniority) {
					if (juniority < bestJuniority) {
						endingCount = 1;
					} else {
						endingCount++;
					}
					bestJuniority = juniority;
				}
			}

			// create list of suffix groups; some of them can be systematic substituents with alternate root
			for (int i = substituents.size(); --i >= 0; ) {
				Part substituent = (Part) substituents.get(i);
				if (substituent == null) continue;
				if (substituent.suffixJuniority() != bestJuniority) continue;
				// The cast requires every part that reaches the best juniority to be a
				// CharacteristicGroup.
				CharacteristicGroup suffixGroup = (CharacteristicGroup) substituent;

                                if (suffixGroups == null) suffixGroups = new ArrayList();
				suffixGroups.add(suffixGroup);
				GroupMatch.setOwners(suffixGroup.atoms, part);

				// With at most two suffix groups the eatCarbon flag is cleared and the group keeps
				// its root. With more groups and an alternate root, roots[i] is moved to that
				// atom's index in the chain, which requires the part to be a Chain.
				if (suffixGroup.eatCarbon) {
					if (endingCount <= 2) {
						suffixGroup.eatCarbon = false;
						continue;
					} else if (suffixGroup.alternateRoot != null) {
						roots.set(i, Util.indexOf(suffixGroup.alternateRoot, ((Chain) part).originalChain));
					}
				}
			}
		}

		// These rewrites run whether or not suffix groups were chosen here, so non-suffix groups
		// without prefix names are always turned into systematic substituents.
		rewriteSystematicSubstituents(roots, substituents);
		rewriteSuffix();
	}

	void findSuffixGroup() {
		// Works on the Substituent list built by addSubstituent rather than on parallel arrays.
		// Groups that become suffixes are removed from that list, and their own substituents are
		// added back to it.
		if (substituents == null) return;

		int bestJuniority = Integer.MAX_VALUE;
		// find suffix group with best seniority; several suffixes can have the same seniority
		for (Iterator it = substituents.iterator(); it.hasNext(); ) {
			Substituent s = (Substituent) it.next();
			Part substituent = s.part;
			if (suffixes.size() > 0 && !substituent.hasCharge()) continue; // use suffixes OR groups
			int juniority = substituent.suffixJuniority();
			if (juniority > 0 && juniority <= bestJuniority) {
				if (juniority < bestJuniority) {
					endingCount = 1;
				} else {
					endingCount++;
				}
				bestJuniority = juniority;
			}
		}

		// process substituents with the desired seniority and remove
		// them from substituent[] list; store them in suffixGroup
		IntVector suffixLocants = null;
		// Iterating downwards keeps the indexes still to be visited valid after
		// substituents.remove(i).
		for (int i = substituents.size(); --i >= 0; ) {
			Substituent s = (Substituent) substituents.get(i);
			Part substituent = s.part;
			int juniority = substituent.suffixJuniority();
			if (juniority != bestJuniority) continue;
			substituents.remove(i);


			CharacteristicGroup suffixGroup = (CharacteristicGroup) substituent;

                        if (suffixGroups == null) suffixGroups = new ArrayList();
                        suffixGroups.add(suffixGroup);
			GroupMatch.setOwners(suffixGroup.atoms, part);

			// The rank passed on is how many groups already handled sit on the same root. For
			// example, two suffix groups on atom 4 get ranks 0 and 1, so the second one's label
			// carries one prime.
			addSuffixSubstituents(suffixGroup, s.root, suffixLocants == null ? 0 : suffixLocants.count(s.root));
			// Only groups with a real root contribute a suffix locant; if none does, suffixLocants
			// stays null and no ending is registered here.
			if (s.hasRoot) {
				if (suffixLocants == null) suffixLocants = new IntVector();
				suffixLocants.add(s.root);
			}
		}

		if (suffixLocants != null) {
			// registerSuffix only needs suffixGroup(0) and endingCount, so it can run before the
			// locant array is stored; it sets the ending with locant -1.
			registerSuffix();
			this.suffixLocants = suffixLocants.toArray();
		}
	}

	/**
	 * Adds the substituents of suffix group g as substituents of this part. With a single
	 * suffix group they get the group locant of their label; otherwise they are placed at
	 * the group's root with the label (primed by the group's rank) as extra locant.
	 */
	private void addSuffixSubstituents(CharacteristicGroup g, int groupRoot, int groupRank) {
		// A group without substituents adds nothing and does not change indirectSubstituents.
		if (g.substituents == null) return;
		for (int s = g.substituents.length; --s >= 0; ) {
			Part p = g.substituents[s];

			// The label comes from the root atom's extra label. When there is none and the suffix
			// is a located one, the element symbol is used instead. A null label falls back to the
			// hetero locant of the root atom.
			String label = p.root.getExtraLabel();
			if (label == null && !hasUnlocatedSuffix()) label = p.root.getSymbol();
			int locant;
			String extraLocant = null;
			if (label == null) {
				locant = Part.heteroLocant(p.root);
			} else {
				// A single suffix group turns the label into a group locant. With several groups
				// the substituent sits on the group's root, and the label, primed by the group's
				// rank, becomes its extra locant.
				if (this.endingCount == 1) {
					locant = Util.groupLocant(label);
				} else {
					locant = groupRoot;
					extraLocant = label;
					// label " " means the substituent will be unlocated
					if (label != " ") extraLocant += Util.primes(groupRank);
				}
			}

			addSubstituent(true, locant, extraLocant, p);
			// Counts substituents that came from suffix groups; getNumberOfLocants subtracts them
			// again.
			indirectSubstituents++;
		}
	}

	/**
	 * Replaces characteristic groups that are not suffixes and have no prefix name by
	 * systematic acyclic substituents: one substituent if there is no alternate root,
	 * otherwise one for each ligand of the group root other than the alternate root.
	 */
	void rewriteSystematicSubstituents(IntVector roots, ArrayList substituents) {
		// Walking downwards lets the alternate-root branch remove entry i and append its
		// replacements at the end without them being visited again.
		for (int i = substituents.size(); --i >= 0; ) {
			if (!(substituents.get(i) instanceof CharacteristicGroup)) continue;
			CharacteristicGroup g = (CharacteristicGroup) substituents.get(i);
			if (isSuffix(g)) continue;

			// Groups without a group definition or with a prefix name are left as they are; only
			// nameless systematic groups are rebuilt.
			if (g.group == null) continue;
			if (g.prefixName != null) continue;

			// clear the group marks on the atoms
			for (int atomIndex = g.atoms.length; --atomIndex >= 0; ) {
				// Clearing the marks keeps later code that reads getExtraLabel, such as
				// addSubstituents and addSuffixSubstituents, from treating these atoms as labelled
				// group atoms.
				g.atoms[atomIndex].clearExtraLabel();
			}

			if (g.alternateRoot == null) {
				// One acyclic branch is built from the group root in the direction of the group's
				// radical atom and replaces the group in place, leaving roots untouched.
				Part systematic = new Acyclic(g.originalMolecule, null, g.root, g.radical, NamingCentral.topologyAnalyser).branch();

				substituents.set(i, systematic);
			} else { // a new substituent is added for each ligand except the alternate root
				// roots and substituents are kept parallel. Both entries at i are removed, and
				// then one root copy is appended per new branch: a root with three ligands, one of
				// them the alternate root, yields two appended pairs with the same root.
				int root = roots.remove(i);
				substituents.remove(i);
				for (int neighb = g.root.getBondCount(); --neighb >= 0; ) {
					MolAtom ligand = (MolAtom) g.root.getLigand(neighb);
					if (ligand == g.alternateRoot) continue;

					Part systematic = new Acyclic(g.originalMolecule, null, g.root, ligand, NamingCentral.topologyAnalyser).branch();

					roots.add(root);
					substituents.add(systematic);

				}
			}
		}
	}

	boolean isSuffix(CharacteristicGroup g) {
		// Only juniority is compared, so any group with the same juniority as the first suffix
		// group counts as a suffix.
		return suffixGroups != null && suffixGroupsJuniority() == g.suffixJuniority();
	}

	/**
	 * Add substituents found by findSubstituents to the substituent entity list
	 */
	void addSubstituents(int[] roots, Part[] substituents) {
		// With suffix groups present, the ending and suffix prefix are set first. Suffix locants
		// are gathered only when roots are given; otherwise every group gets root -1 and rank 0.
		int bestJuniority = Integer.MAX_VALUE;
		IntVector suffixLocants = null;
		if (suffixGroups != null) {
			bestJuniority = suffixGroupsJuniority();
			if (roots != null) suffixLocants = new IntVector();
			registerSuffix();
			addSuffixPrefix();
		}

		for (int i = substituents.length; --i >= 0; ) {
			Part substituent = substituents[i];
			if (substituent == null) continue;
			if (substituent.suffixJuniority() == bestJuniority) {
				CharacteristicGroup g = (CharacteristicGroup) substituent;
				// suffixLocants is non-null only when roots is non-null, so roots[i] is read here
				// only when it exists.
				addSuffixSubstituents(g, roots == null ? -1: roots[i], suffixLocants == null ? 0 : suffixLocants.count(roots[i]));
				if (suffixLocants != null) suffixLocants.add(roots[i]);

			} else {
				// Other substituents carry their root atom's extra label as extra locant, and
				// locant 0 when no roots array is supplied.
				String extraLocant = substituent.root == null ? null : substituent.root.getExtraLabel();
				addSubstituent(true, roots == null ? 0 : roots[i], extraLocant, substituent);
			}
		}

		// An empty list leaves any earlier suffixLocants in place instead of storing an empty
		// array.
		if (suffixLocants != null && suffixLocants.size() > 0) this.suffixLocants = suffixLocants.toArray();
		part.resetPrefixName();
	}

	private boolean hasGeminal(Part[] substituents, int bestJuniority, int roots[]) {
		// Reports whether two best-juniority substituents share a root; for example, suffix groups
		// with roots {2, 5, 2} give true.
		if (substituents.length < 2) return false;
		IntVector suffixLocants = new IntVector();
		for (int i = substituents.length; --i >= 0; ) {
			Part substituent = substituents[i];
			if (substituent == null) continue;
			if (substituent.suffixJuniority() != bestJuniority) continue;
			if (suffixLocants.indexOf(roots[i]) != -1) return true;
			suffixLocants.add(roots[i]);
		}
		return false;
	}

	void addSubstituent(int root, Part substituent) {
		addSubstituent(true, root, null, substituent);
	}

	void addPrefix(final String prefix) {
		// An anonymous Part without root atom supplies the fixed prefix text as its name; it is
		// added with hasRoot false and locant 0.
		addSubstituent(false, 0, null, new Part((MolAtom) null) {
			String getName() { return prefix; }
		});
	}

	private void addSubstituent(boolean hasRoot, int root, String extraLocant, Part substituent) {
		substituent.setParent(part);
		// A root of -900 is given the extra locant " ", and the later check then clears hasRoot
		// for it.
		if (root == -900) {
			extraLocant = " ";
		} else {
			// Any other negative root (a group or hetero locant) forces hasRoot true, and
			// Integer.MAX_VALUE forces it false.
			hasRoot |= root < 0;
			hasRoot &= root != Integer.MAX_VALUE;
		}

		// For example, root -3 with extra locant " " ends with hasRoot false, while root -3 with a
		// null extra locant keeps hasRoot true.
		hasRoot &= root >= 0 || extraLocant != " "; // extra locant " " needs no locants

		// Order of addition is kept here; sorting happens later in getSubstituents.
		if (substituents == null) substituents = new ArrayList();
		substituents.add(new Substituent(substituent, this, root, hasRoot, extraLocant));
		// Every change to the list resets the part's prefix name, so it is rebuilt from the
		// current substituents.
		part.resetPrefixName();
	}

	/**
	 * Rewrites and sorts the substituents, and returns their names in that order.
	 */
	List getSubstituents() {
		// Each call rewrites and re-sorts this.substituents in place. Callers then rely on
		// substituent(i) matching the i-th returned name, which printSubstituents and
		// sortMultipleSubstituents both do.
		if (substituents == null) return Collections.EMPTY_LIST;

		rewriteSubstituents();
		// The rewrite can remove every entry and null the list, hence the second check.
		if (substituents == null) return Collections.EMPTY_LIST;
		Substituent.sort(substituents);

		ArrayList substituentNames = new ArrayList(substituents.size());
		for (int i = 0; i < substituents.size(); i++) {
			substituentNames.add(substituent(i).getName());
		}
		return substituentNames;
	}

	private void rewriteSuffix() {
		if (suffixGroups == null) return;
		// Only a single suffix group on benzene is rewritten: an "amine", "aminium" or "aminide"
		// suffix becomes the retained name, which printPrefix appends in place of the usual parent
		// and suffix.
		if (endingCount == 1 && part.isBenzene()) {
			String suffixName = suffixGroup(0).getSuffixName(false);
			if (suffixName.equals("amine")) {
				retainedNameAndSuffix = "aniline";
			} else if (suffixName.equals("aminium")) {
				retainedNameAndSuffix = "anilinium";
			} else if (suffixName.equals("aminide")) {
				retainedNameAndSuffix = "anilinide";
			}
		}
	}

	private void rewriteSubstituents() {
		// Benzene with no suffix group, no ending and a single methoxy substituent is named
		// "anisole"; printPrefix then writes only that name.
		if (suffixGroups == null && ending == null && part.isBenzene() && substituents != null && substituents.size() == 1) {
			String substituentName = ((Substituent) substituents.get(0)).getName();
			if (substituentName.equals("methoxy")) {
				fullRetainedName = "anisole";
			}
		}
		rewriteChainSubstituents();
		removeIndirectSubstituents();
		findSubstituentsNamedAsSuffixes();
		// An emptied list goes back to null, keeping isEmpty and the null checks consistent.
		if (substituents != null && substituents.size() == 0) substituents = null; // not to mess with isEmpty
	}

	private void rewriteChainSubstituents() {
		if (!(part instanceof Chain)) return;
		// Applies only to chains that have suffix groups and at most one suffix locant.
		if (suffixGroups == null || (suffixLocants != null && suffixLocants.length > 1)) return;

		for (Iterator it = substituents.iterator(); it.hasNext(); ) {
			Substituent substituent = (Substituent) it.next();
			// An oxo substituent on the first suffix group's root atom is removed, and the ending
			// becomes "oyl" followed by that group's name.
			if (substituent.part.root == suffixGroup(0).root && substituent.getName() == "oxo") {
				it.remove();
				setEnding("oyl" + suffixGroup(0).getName());
			}
		}
	}

	private void removeIndirectSubstituents() {
		// First every substituent's part may mark others as toRemove via removeSubstituents, then
		// the marked ones are deleted. Two passes let each marking step see the full list.
		for (int i = substituents.size(); --i >= 0; ) {
			Substituent substituent = substituent(i);
			substituent.part.removeSubstituents(substituents);
		}

		for (int i = substituents.size(); --i >= 0; ) {
			Substituent substituent = substituent(i);
			if (substituent.toRemove) substituents.remove(i);
		}
	}

	private void findSubstituentsNamedAsSuffixes() {
		if (suffixGroups != null) return;
		// Only without suffix groups, for a chain whose radical atom is carbon and whose ending is
		// "yl". A substituent on the radical atom named oxo, sulfanylidene, imino and so on is
		// folded into the ending; for example, "yl" plus "oxo" gives "oyl".
		if (ending == "yl" && part instanceof Chain && part.radical.getAtno() == 6) {
			int radical = part.originalMolecule.indexOf(part.radical);
			for (int i = substituents.size(); --i >= 0; ) {
				Substituent s = substituent(i);
				if (s.root != radical) continue;

				String name = s.getName();
				String newEnding = null;
				if (name.equals("oxo")) {
					newEnding = "oyl";
				} else if (name.equals("sulfanylidene")) {
					newEnding = "thioyl";
				} else if (name.equals("imino")) {
					newEnding = "imidoyl";
				} else if (name.equals("hydrazinylidene")) {
					newEnding = "hydrazonoyl";
				} else if (name.equals("selanylidene")) {
					newEnding = "selenoyl";
				} else if (name.equals("telluranylidene")) {
					newEnding = "telluroyl";
				}
				// The folded ending then carries no locant, because omitSuffixLocant returns true
				// first.
				if (newEnding != null) {
					substituents.remove(i);
					this.ending = newEnding;
					omitSuffixLocant = true;
				}
			}
		}
	}

	void registerSuffix() {
		// When the carbon can be counted in the chain, "carbo" forms become the chain forms; for
		// example, "carboxylic acid" becomes "oic acid" and "carbaldehyde" becomes "al".
		String suffix = suffixGroup(0).getSuffixName();
		if (canRemoveCarboFromSuffix()) {
			if (suffix == "carboxylic acid") {
				suffix = "oic acid";
			} else if (suffix == "carboxylic acidium") {
				suffix = "oic acidium";
			} else if (suffix == "carboxylate") {
				suffix = "oate";
			} else if (suffix == "carbaldehyde") {
				suffix = "al";
			} else if (suffix == "carbothialdehyde"|| suffix == "carboselenaldehyde" || suffix == "carbotelluraldehyde") {
				// Cuts "carbo" and the final "dehyde": "carbothialdehyde" (16 characters) gives
				// substring(5, 10) = "thial", and "carboselenaldehyde" gives "selenal".
				suffix = suffix.substring(5, suffix.length() - 6);
			} else if (suffix == "carboximidic acid") {
				suffix = "imidic acid";
			} else if (suffix == "carbohydrazonic acid") {
				suffix = "hydrazonic acid";
			} else if (suffix == "carboperoxoic acid") {
				suffix = "peroxoic acid";
			} else if (suffix == "carbothioic S-acid") {
				suffix = "thioic S-acid";
			} else if (suffix == "carbothioic O-acid") {
				suffix = "thioic O-acid";
			} else if (suffix == "carboselenothioic S-acid") {
				suffix = "selenothioic S-acid";
			} else if (suffix == "carbodithioic acid") {
				suffix = "dithioic acid";
			} else if (suffix == "carboimidothioic acid") {
				suffix = "imidothioic acid";
			} else if (suffix == "carboxamide") {
				suffix = "amide";
			} else if (suffix == "carboxamidium") {
				suffix = "amidium";
			} else if (suffix == "carboxamidylium") {
				suffix = "amidylium";
			} else if (suffix == "carboximidamide") {
				suffix = "imidamide";
			} else if (suffix.startsWith("carbo") && (suffix.endsWith("acid") || suffix.endsWith("amide")|| suffix.endsWith("hydrazide")|| suffix.endsWith("oate") || suffix.startsWith("carbonitril"))) {
				suffix = suffix.substring(5);
			} else if (suffix.startsWith("carbonyl") && suffix.endsWith("ide")) {
				// Keeps the text from index 6 behind a new 'o'; for example, "carbonyl fluoride"
				// becomes "o" + "yl fluoride" = "oyl fluoride".
				suffix = 'o' + suffix.substring(6);
			}
		}
		setEnding(-1, suffix);
	}

	private boolean canRemoveCarboFromSuffix() {
		// Allowed only for a Chain with at most two suffix groups that contains at least one
		// carbon atom (atomic number 6).
		if (endingCount <= 2 && part instanceof Chain) {
			MolAtom[] chain = ((Chain) part).originalChain;
			for (int i = chain.length; --i >= 0; ) {
				if (chain[i].getAtno() == 6) return true;
			}
			return false;
		}
		return false;
	}

	private void addSuffixPrefix() {
		// Groups without a definition or without a suffix prefix leave suffixPrefix untouched.
		String suffixPrefix = suffixGroup(0).group == null ? null : suffixGroup(0).group.suffixPrefix;
		if (suffixPrefix == null) return;
		if (endingCount == 1) {
			this.suffixPrefix = suffixPrefix;
		} else {
			String head;
			// For several groups, a leading "N-" is expanded to one N per group, each followed by
			// Util.primes(i) for i from 0 to endingCount - 1 and separated by commas. The
			// multiplier for endingCount is then placed before the rest of the prefix.
			if (suffixPrefix.startsWith("N-")) {
				head = "N";
				suffixPrefix = suffixPrefix.substring(2);
			} else head = null;

			StringBuffer res = new StringBuffer();
			if (head != null) {
				for (int i = 0; i < endingCount; i++) {
					if (i > 0) res.append(',');
					res.append(head).append(Util.primes(i));
				}
				res.append('-');
			}
			res.append(Chem.diMultiplier(endingCount)).append(suffixPrefix);
			this.suffixPrefix = res.toString();
		}
	}

	void sortMultipleSubstituents(int[] locants) {
		// The names come in the same order as the locants passed in, so locants[k] belongs to name
		// k; locants must be at least as long as the name list.
		List substituents = getSubstituents();
		int i = 0;
		while (i < substituents.size()) {
			String name = (String) substituents.get(i);
			int start = i;
			while (++i < substituents.size() && name.equals(substituents.get(i))); // do nothing
			// Sorts the locants of each run of equal names. For example, names a, a, b with
			// locants {5, 2, 3} become {2, 5, 3}, so equal names compare the same whatever their
			// internal order.
			Arrays.sort(locants, start, i);
		}
	}

	/**
	 * Compares two numberings; returns a negative integer if numbering1 is better than
	 * numbering2, 0 if they are equally good, a positive integer otherwise.
	 */
	@Override
	int compare(int[] numbering1, int[] numbering2) {
		return compare(numbering1, null, numbering2, null);
	}

	/**
	 * Returns a negative result if numbering 1 is better than 2.
	 */
	int compare(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
		// The criteria run in a fixed order and return at the first difference, where a negative
		// result favours numbering1. The order is: saturation (only when the option puts it
		// first), the ending locant, cumulative suffix atoms, suffix group locants, all multiple
		// bonds, double bonds alone, substituent prefixes, stereo descriptors, and finally
		// saturation when it was not checked first.
		if (saturatedAtoms == null) {
			saturatedAtoms = Util.flatten(saturatedAtomGroups);
		}
		int[] saturatedLocants1 = Util.locants(numbering1, primes1, saturatedAtoms);
		int[] saturatedLocants2 = Util.locants(numbering2, primes2, saturatedAtoms);

		// Options.minimizeSaturatedAtomsFirst moves the indicated hydrogen and saturation criteria
		// from the final tie-breaks to the front.
		if (Options.minimizeSaturatedAtomsFirst) {
			int diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
			if (diff != 0) return diff;
		}

		int diff = compareRadicalLocants(numbering1, primes1, numbering2, primes2);
		if (diff != 0) return diff;

		if (!suffixes.isEmpty()) {
			// Atoms of "ylium" and "uide" suffixes come first, so they weigh most in the
			// point-to-point comparison.
			int atoms[] = getSuffixAtomsInLocantPriorityOrder();
			int[] l1 = getLocants(numbering1, primes1, atoms);
			int[] l2 = getLocants(numbering2, primes2, atoms);
			diff = Util.setComparison(l1, l2);
			if (diff != 0) return diff;

			diff = Util.pointToPointComparison(l1, l2);
			if (diff != 0) return diff;
		}
		diff = compareSuffixLocants(numbering1, primes1, numbering2, primes2);
		if (diff != 0) return diff;

		// Index 0 of these arrays holds the compound counter from getAllPositions, which is zero
		// minus one per non-consecutive bond. Because it is never positive, it sorts first as long
		// as every packed position is non-negative.
		long[] positions1 = getPositions(numbering1, primes1);
		long[] positions2 = getPositions(numbering2, primes2);
		// Fewer non-consecutive bonds win: a counter of -1 for numbering1 against 0 for numbering2
		// gives 1 + 0 = 1, so numbering2 is preferred.
		diff = (int) (-positions1[0] + positions2[0]);
		if (diff != 0) return diff;

		diff = Util.setComparison(positions1, positions2);
		if (diff != 0) return diff;

		// A second pass over double bonds alone gives them the lower locants when all multiple
		// bonds tie.
		positions1 = getPositions2(numbering1, primes1);
		positions2 = getPositions2(numbering2, primes2);
		diff = Util.setComparison(positions1, positions2);
		if (diff != 0) return diff;

		if (Options.minimizeSaturatedAtomsFirst) {
			diff = Util.setComparison(saturatedLocants1, saturatedLocants2);
			if (diff != 0) return diff;

			// Prime arrays exist only for primed numberings; the primes on the saturated atoms
			// then break remaining ties.
			if (primes1 != null) {
				diff = Util.setComparison(Util.apply(primes1, saturatedAtoms), Util.apply(primes2, saturatedAtoms));
				if (diff != 0) return diff;
			}
		}

		// substituent prefix locants
		getSubstituents();
		if (substituents != null) {
			// The same root list is mapped through both numberings, so s1[k] and s2[k] refer to
			// the same atom.
			int[] substituents1 = Substituent.getSortedRoots(this.substituents);
			int[] s1 = Util.locants(numbering1, primes1, substituents1);
			int[] s2 = Util.locants(numbering2, primes2, substituents1);

			diff = Util.setComparison(s1, s2);
			if (diff != 0) return diff;

			// locants of multiple substituents of the same name in numerical order
			sortMultipleSubstituents(s1);
			sortMultipleSubstituents(s2);

			diff = Util.pointToPointComparison(s1, s2);
			if (diff != 0) return diff;

			// extra locants in alphabetical order
			List extraLocants1 = sortExtraLocants(s1, numbering1);
			List extraLocants2 = sortExtraLocants(s2, numbering2);
			diff = Util.alphabeticalPointToPointComparison(extraLocants1, extraLocants2);
			if (diff != 0) return diff;
		}

		// stereo descriptor locants, then the descriptors
		int[][] stereoDescriptors1 = getStereoDescriptors(numbering1, primes1);
		int[][] stereoDescriptors2 = getStereoDescriptors(numbering2, primes2);
		int[] locants1 = stereoDescriptors1[0];
		int[] locants2 = stereoDescriptors2[0];
		int[] descriptors1 = stereoDescriptors1[1];
		int[] descriptors2 = stereoDescriptors2[1];
		diff = Util.pointToPointComparison(locants1, locants2);
		if (diff != 0) return diff;
		diff = Util.pointToPointComparison(descriptors1, descriptors2);
		if (diff != 0) return diff;

		if (!Options.minimizeSaturatedAtomsFirst) {
			diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
			if (diff != 0) return diff;

			diff  = Util.setComparison(saturatedLocants1, saturatedLocants2);
			if (diff != 0) return diff;

			if (primes1 != null) {
				diff = Util.setComparison(Util.apply(primes1, saturatedAtoms), Util.apply(primes2, saturatedAtoms));
				if (diff != 0) return diff;
			}
		}

		return 0;
	}

	private int[] getSuffixAtomsInLocantPriorityOrder() {
		// Scanned from the end, "ylium" and "uide" atoms are inserted at the front: for example,
		// [ium@3, ylium@5, uide@7] yields [5, 7, 3].
		IntVector res = new IntVector();
		for (int i = suffixes.size(); --i >= 0; ) {
			Suffix s = (Suffix) suffixes.get(i);
			// "ylium" and "uide" atoms come first
			if (s.suffix == "ylium" || s.suffix == "uide") {
				res.add(0, s.atom);
			} else {
				res.add(s.atom);
			}
		}
		return res.toArray();
	}

	/**
	 * With an odd number of saturated atoms, compares the lowest saturated locants
	 * (the indicated hydrogen); otherwise the numberings are equal here.
	 */
	private int compareIndicatedHydrogen(int[] saturatedLocants1, int[] saturatedLocants2) {
		// With an odd number of saturated atoms, one of them carries indicated hydrogen, so the
		// lowest locants are compared; {4, 1, 2} against {3, 2, 5} gives 1 - 2 = -1. The arrays
		// are sorted in place, and later set comparisons in compare reuse them.
		if (saturatedAtoms.length % 2 == 1) {
			Arrays.sort(saturatedLocants1);
			Arrays.sort(saturatedLocants2);
			return saturatedLocants1[0] - saturatedLocants2[0];
		} else {
			return 0;
		}
	}

	private int compareRadicalLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
		// endingLocant is an atom index, and -1 (as set by registerSuffix) means the ending has no
		// locant to compare.
		if (ending == null || endingLocant < 0) return 0;
		return Util.locant(endingLocant, numbering1, primes1) - Util.locant(endingLocant, numbering2, primes2);
	}

	private int compareSuffixLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
		// Compares the locant sets of the suffix group roots; without groups or without locants
		// this criterion ties.
		if (suffixGroups == null || suffixLocants == null) return 0;
		int[] l1 = Util.locants(numbering1, primes1, suffixLocants);
		int[] l2 = Util.locants(numbering2, primes2, suffixLocants);
		return Util.setComparison(l1, l2);
	}

	/**
	 * Returns the extra locants of the substituents in the order of the given locants.
	 */
	List sortExtraLocants(int[] locants, int[] numbering) {
		// Each non-negative locant is reduced to its plain number, and every substituent whose
		// root has that number in the numbering adds its extra locant, which may be null. A locant
		// that appears twice therefore adds its substituents twice.
		ArrayList res = new ArrayList();
		for (int i = 0; i < locants.length; i++) {
			int locant = locants[i];
			if (locant < 0) continue;
			locant = Util.getNumber(locant);
			for (int s = substituents.size(); --s >= 0; ) {
				Substituent sub = substituent(s);
				if (sub.root >= 0 && numbering[sub.root] == locant) {
					res.add(sub.extraLocant);
				}
			}
		}
		return res;
	}

	long[] getPositions2(int[] numbering, int[] primes) {
		// All double bonds, with no cis/trans filtering and no compound counter.
		return getPositions(bonds2, numbering, primes, false);
	}

	long[] getPositions(int[] numbering, int[] primes) {
		return getAllPositions(bonds2, bonds3, numbering, primes);
	}

	void analyseSaturatedAtoms(int[] numbering, int[] primes) {
		// Both vectors are recreated on each call, so repeated printing does not pile up locants.
		this.hydro = new IntVector();
		this.indicated = new IntVector();
		if (saturatedAtomGroups.size() == 0) return;

		for (Iterator it = saturatedAtomGroups.iterator(); it.hasNext(); ) {
			int[] saturatedAtoms = (int[]) it.next();
			int[] locants = Util.locants(numbering, primes, saturatedAtoms);
			Arrays.sort(locants);

			// When hydro prefixes are not used, every saturated locant becomes indicated hydrogen.
			// The rest of the loop body is then skipped for this group.
			if (part.noHydro() && !SaturationAnalyser.isSaturated(part.originalMolecule)) {
				for (int i = 0; i < locants.length; i++) {
					addIndicatedHydrogen(locants[i]);
				}
				continue;
			}

			// With an odd group size the lowest locant becomes indicated hydrogen and the rest
			// become hydro prefixes. For example, locants sorted to 1, 2, 4 give 1H plus hydro at
			// 2 and 4. A one-atom group gives only indicated hydrogen, and an even group gives
			// only hydro.
			int start = saturatedAtoms.length % 2;
			if (locants.length > 1) {
				for (int i = start; i < locants.length; i++) {
					addHydro(locants[i]);
				}
			}
			if (start == 1) addIndicatedHydrogen(locants[0]);
		}
	}

	/**
	 * Prints the prefixes: suffix prefix, substituents, hydro prefixes and indicated hydrogen.
	 * Returns true if a retained name was written.
	 */
	boolean printPrefix(int[] numbering, int[] primes, StringBuffer res) {
		// A full retained name replaces everything, including substituents and hydro prefixes.
		if (fullRetainedName != null) {
			res.append(fullRetainedName);
			return true;
		}
		if (suffixPrefix != null) {
			// Records where the suffix prefix starts, so appendSuffixLocant can later insert the
			// suffix locants in front of it in the same buffer.
			suffixPrefixStart = res.length();
			res.append(suffixPrefix);
		}
		StringBuffer mainPrefixes = new StringBuffer();
		// The group prefix and the stereo descriptors form the main prefixes, which
		// printSubstituents places among the substituents.
		String groupPrefix = suffixGroups == null ? null : suffixGroup(0).getPrefix();
		if (groupPrefix != null) mainPrefixes.append(groupPrefix);
		printStereoDescriptors(numbering, primes, mainPrefixes);
		printSubstituents(numbering, primes, mainPrefixes.toString(), res);

		analyseSaturatedAtoms(numbering, primes);
		// Hydro prefixes follow the substituents and come before indicated hydrogen.
		if (hydro.size() > 0) {
			Util.appendDash(res);
			int len = hydro.size();
			// For a molecule SaturationAnalyser reports as saturated, the locants are left out and
			// only the multiplier and "hydro" are written.
			if (!SaturationAnalyser.isSaturated(part.originalMolecule)) {
				hydro.sort();
				int[] hydro = this.hydro.toArray();
				for (int i = 0; i < len; i++) {
					if (i > 0) res.append(',');
					res.append(Util.locant(hydro[i]));
				}
				res.append('-');
			}
			res.append(Chem.diMultiplier(len)).append("hydro");
		}
		if (indicated.size() > 0) {
			Util.appendDash(res);
			// Each indicated hydrogen is written as its locant followed by 'H', comma separated
			// and closed by a dash.
			int[] indicated = this.indicated.toArray();
			for (int i = 0; i < indicated.length; i++) {
				if (i > 0) res.append(',');
				res.append(Util.locant(indicated[i]));
				res.append('H');
			}
			res.append('-');
		}

		if (retainedNameAndSuffix == null) return false;
		res.append(retainedNameAndSuffix);
		return true;
	}

	/**
	 * @return int[0] == { locants }, int[1] = { stereocode }
	 */
	private int[][] getStereoDescriptors(int[] numbering, int[] primes) {
		IntVector locants = new IntVector();
		IntVector descriptors = new IntVector();

		// When the part needs no locants, chiral locants are 0 and only the descriptors are kept.
		boolean canOmitChiralLocants = !part.needsLocants();

		for (int i = 0; i < chiralAtoms.size(); ) {
			int atom = chiralAtoms.get(i++);
			int chirality = chiralAtoms.get(i++);
			// insertSorted returns the slot of the new locant, and the descriptor is inserted at
			// the same slot, so the two vectors stay parallel.
			int locant = canOmitChiralLocants ? 0 : getLocant(numbering, primes, atom);
			int rank = Util.insertSorted(locant, locants);
			descriptors.add(rank, Chem.chiralStereoConstant(chirality));
		}

		// With cistrans true, getPositions returns only bonds marked 128 or 64, so every position
		// here carries a non-zero mark.
		boolean canOmitBondLocants = part.ignoreBonds() || noBondLocant();
		long[] positions = getPositions(bonds2, numbering, primes, true);
		for (int i = 0; i < positions.length; i++) {
			long position = positions[i];
			int locant1;
			if (canOmitBondLocants) {
				locant1 = 0;
			} else {
				// The top bits hold the first locant. The low two bits hold the mark: 0b10 (stereo
				// 128) becomes descriptor 0, and 0b11 becomes 1.
				locant1 = (int) (position >> 33);
			}
			int mark = ((int) position) & 3;
			if (mark != 0) {
				int rank = Util.insertSorted(locant1, locants);
				descriptors.add(rank, mark == 0b10 ? 0 : 1);
			}
		}

		return new int[][] { locants.toArray(), descriptors.toArray(), };
	}

	void printStereoDescriptors(int[] numbering, int[] primes, StringBuffer to) {
		int[][] locantsAndDescriptors = getStereoDescriptors(numbering, primes);
		int[] locants = locantsAndDescriptors[0];
		int[] descriptors = locantsAndDescriptors[1];

		// Nothing is written when there are no descriptors. Otherwise the whole list is wrapped as
		// "(", comma-separated entries and ")-", and locant 0 prints only the descriptor.
		for (int i = 0; i < locants.length; i++) {
			if (i == 0) to.append('(');
			int locant = locants[i];
			if (locant != 0) {
				to.append(Util.locant(locant));
			}
			to.append(Chem.stereoDescriptorString(descriptors[i]));
			if (i == locants.length - 1) to.append(")-"); else to.append(',');
		}
	}

	void printSubstituents(int[] numbering, StringBuffer res) {
		printSubstituents(numbering, null, null, res);
	}

	/**
	 * Prints the substituent prefixes in sorted order with their locants and multipliers.
	 *
	 * If mainPrefixes is not null, then it will be added right before the first substituent
	 * that is not followed by a space.
	 */
	void printSubstituents(int[] numbering, int[] primes, String mainPrefixes, StringBuffer res) {
		// Dropping the numbering makes getLocant return 0 for real atoms, so only group and hetero
		// locants are still written.
		if (!needsSubstituentLocants()) {
			numbering = null;
		}
		int i = 0;
		// Index of the first substituent after the last one that ended with a space; no separating
		// dash is written before it.
		int firstNonDetached = 0;
		// Toggles for each unlocated single substituent, so of three in a row only the second is
		// parenthesized.
		boolean useParenthesesAroundNonLocated = false;

		// Starts at -1, so the first hetero locant gets Util.primes(0), and each change to a
		// different hetero root adds one more prime.
		int Nprimes = -1;
		int lastHeteroLocant = 0;

		// i runs in step with the iterator, so substituent(i) is always the entry whose name was
		// just read.
		ListIterator it = getSubstituents().listIterator();
		while (it.hasNext()) {
			int start = i;
			int repeat = 1;
			String name = (String) it.next();
			IntVector locants = null;

			ArrayList extraLocants = new ArrayList();
			extraLocants.add(substituent(i).extraLocant);

			// Consecutive equal names with the same detached state merge into one multiplied
			// entry; the first different name is pushed back for the next round.
			while (it.hasNext()) {
				String nextName = (String) it.next();
				if (!nextName.equals(name) || substituent(start).isDetached() != substituent(i + 1).isDetached()) {
					it.previous();
					break;
				}
				i++;
				repeat++;

				// When the run's first entry has no root, only the repeat count grows.
				if (!substituent(start).hasRoot) continue;

				// The first entry's locant is added lazily, and later ones go in sorted. Their
				// extra locants are inserted at the same index so both lists stay aligned. A
				// locant of 0 means the numbering was dropped and is skipped.
				if (locants == null) {
					int index = substituent(i - 1).root;
					int locant = getLocant(numbering, primes, index);
					if (locant != 0) {
						locants = new IntVector();
						locants.add(locant);
					}
				}
				int index = substituent(i).root;
				int locant = getLocant(numbering, primes, index);
				if (locant == 0) continue;
				index = Util.insertSorted(locant, locants);
				if (extraLocants != null) {
					extraLocants.add(index, substituent(i).extraLocant);
				}
			}

			// one detached group on all the suffix groups ("dimethyl butanedioate") takes no
			// locants; different ones keep theirs ("1-ethyl 4-methyl butanedioate")
			boolean unlocated = start == 0 && substituent(start).isDetached()
					&& (i + 1 == substituents.size() || !substituent(i + 1).isDetached());
			if (unlocated) locants = null;

			boolean addParenthesis = false;
			boolean addSpace = false;
			int beforeSubstituents = res.length();
			// No locant list arises for a single substituent, or for a run whose locants are 0 or
			// that has no roots. Unlocated real roots print extra locants or toggle parentheses,
			// negative roots print group or hetero locants, and other roots print their number
			// when a numbering exists.
			if (locants == null) {
				if ((numbering == null || unlocated) && substituent(start).root >= 0) {
					if (extraLocants == null || extraLocants.get(0) == null) {
						if (start >= firstNonDetached) {
							addParenthesis = useParenthesesAroundNonLocated;
							useParenthesesAroundNonLocated = !useParenthesesAroundNonLocated;
						}
					} else {
						// Each extra locant " " turns into a trailing space instead of text; the
						// others are comma-joined and followed by one dash.
						for (int j = 0; j < repeat; j++) {
							String extraLocant = substituent(start + j).extraLocant;
							if (extraLocant != null) {
								if (extraLocant == " ") addSpace = true; else {
									if (j > 0) res.append(','); else
									if (start > firstNonDetached) res.append('-');
									res.append(extraLocant);
								}
							}
						}
						if (!addSpace) res.append('-');
					}
				} else {
					int root = substituent(i).root;
					// A negative root is a group locant if Util.groupLocantString knows it;
					// otherwise it is a hetero symbol followed by primes.
					if (root < 0) { // group or hetero locant
						String locant = Util.groupLocantString(root);
						if (locant == null) {
							if (root != lastHeteroLocant) {
								lastHeteroLocant = root;
								Nprimes++;
							}
							// Successive substituents on the same hetero root share its primes; a
							// different hetero root gets one prime more.
							locant = Part.heteroSymbol(root) + Util.primes(Nprimes);
						}
						if (locant == " ") {
							addSpace = true;
						} else {
							if (start > firstNonDetached) res.append('-');
							res.append(locant).append('-');
						}
					} else {
						// With the numbering dropped, nothing is written in front of the name.
						if (numbering != null) {
							if (i > firstNonDetached) res.append('-');
							int locant = getLocant(numbering, primes, root);
							res.append(Util.locant(locant)).append('-');

							if (extraLocants == null || extraLocants.get(0) == null) {
								// nothing to do
							} else if (extraLocants.get(0) == " ") {
								addSpace = true;
							} else {
								res.append((String) extraLocants.get(0)).append('-');
							}
						}
					}
				}
			} else {
				// A dash separates this entry from the previous one, except right after an entry
				// ended by a space.
				if (start > firstNonDetached) res.append('-');

				for (int l = 0; l < locants.size(); l++) {
					if (l > 0) res.append(',');
					int locant = locants.get(l);
					// Negative locants in a merged run are also written as group labels or as
					// primed hetero symbols.
					if (locant < 0) {
						String label = Util.groupLocantString(locant);
						if (label != null) {
							res.append(label);
						} else {
							if (locant != lastHeteroLocant) {
								lastHeteroLocant = locant;
								Nprimes++;
							}
							res.append(Part.heteroSymbol(locant)).append(Util.primes(Nprimes));
						}
					} else {
						res.append(Util.locant(locant));
						if (extraLocants == null || extraLocants.get(l) == null) {
							// nothing to do
						} else if (extraLocants.get(l) == " ") {
							addSpace = true;
						} else {
							res.append('-').append((String) extraLocants.get(l));
						}
					}
				}
				res.append('-');
			}

			// If every entry ends with a space, the main prefixes are still appended after the
			// loop.
			if (mainPrefixes != null && !addSpace) {
				// insert the main prefixes before the first substituent not followed by a space
				res.insert(beforeSubstituents, mainPrefixes);
				mainPrefixes = null;
			}

			// Names starting with a bracket get the complex multiplier as they are. "tert-butyl"
			// gets the simple multiplier and a dash. Names that need parentheses get the complex
			// multiplier and brackets. All others get the simple multiplier. A multiplied entry is
			// never put in alternating parentheses.
			if (repeat > 1) {
				if (hasParentheses(name)) {
					res.append(Chem.complexMultiplier(repeat));
					addParenthesis = false;
				} else if (name == "tert-butyl") {
					res.append(Chem.diMultiplier(repeat)).append('-');
				} else if (needsParentheses(name)) {
					res.append(Chem.complexMultiplier(repeat));
					name = Util.parenthesize(name);
					addParenthesis = false;
				} else {
					res.append(Chem.diMultiplier(repeat));
					addParenthesis = false;
				}
			} else if (addParenthesis && !hasParentheses(name)) {
				res.append('(');
			} else {
				addParenthesis = false;
			}

			res.append(name);
			if (addParenthesis) {
				res.append(')');
			} else if (addSpace) {
				res.append(' ');
				// After a space the next entry starts a new block, with no dash in front of it.
				firstNonDetached = i + 1;
			}
			i++;
		}

		if (mainPrefixes != null) res.append(mainPrefixes);
	}

	/**
	 * Assume that numbering[x] is the good locant for root x
	 */
	private static int getLocant(int[] numbering, int[] primes, int index) {
		// Negative indexes are already group or hetero locants and pass through unchanged; a null
		// numbering yields 0.
		if (index < 0) return index;
		if (numbering == null) return 0;
		// Primes are decoded from the primes array and combined with the plain number by
		// Util.locant.
		int prime = primes == null ? 0 : GeneralSpiroNamer.decode2(primes[index]);
		return Util.locant(numbering[index], prime);
	}

	/**
	 * Assume that locants[x] is the good locant for root x
	 */
	private static int[] getLocants(int[] numbering, int[] primes, int[] indexes) {
		int[] res = new int[indexes.length];
		for (int i = res.length; --i >= 0; ) {
			res[i] = getLocant(numbering, primes, indexes[i]);
		}
		return res;
	}

	/**
	 * Returns true if the substituent name starts with a parenthesis or bracket.
	 */
	boolean hasParentheses(String substituent) {
		// An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
		char start = substituent.charAt(0);
		return start == '(' || start == '[';
	}

	boolean needsParentheses(String substituent) {
		// For example, "decyl" or "2-methylpropyl" needs parentheses when multiplied.
		if (substituent.startsWith("dec")) return true;
		if (substituent.indexOf('-') != -1) return true;
		return false;
	}

	// AAAAAAAAAAAAAAAAAABBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBCC
	static long position(int atom1, int atom2, int[] numbering, int[] primes, long[] compound, int mark) {
		int locant1, locant2;
		if (numbering != null) {
			locant1 = getLocant(numbering, primes, atom1);
			locant2 = getLocant(numbering, primes, atom2);
		} else {
			locant1 = locant2 = 0;
		}
		// Swapping ensures locant1 <= locant2; locants 3 and 2 pack as (2 << 33) | (3 << 2) |
		// mark.
		if (locant2 < locant1) {
			int tmp = locant2;
			locant2 = locant1;
			locant1 = tmp;
		}
		// Each bond whose locants do not follow one another lowers the shared counter in
		// compound[0].
		if (compound != null && !consecutive(locant1, locant2)) compound[0]--;

		if (mark != 0) {
			// mark: 10 for stereo 128, 11 otherwise
			mark = mark == 128 ? 2 : 3;
		}
		
		// For example, locants 1 and 2 with mark 128 (packed as 2) give (1 << 33) | (2 << 2) | 2.
		long res =	((long) locant1) << 33 |
				((((long) locant2) & 0x7fffffffL) << 2) |
				((long) mark);
		return res;
	}

	static int getBondStereo(MolBond b) {
		// The bond's atoms are mapped back to the original molecule, and the stereo of the bond
		// joining them there is returned, or 0 when they are not bonded.
		MolAtom a1 = SubmoleculeBuilder.originalAtom(b.getAtom1());
		MolAtom a2 = SubmoleculeBuilder.originalAtom(b.getAtom2());
		b = (MolBond) a1.getEdgeTo(a2);
		int mark;
		if (b == null) {
			mark = 0;
		} else {
			mark = Canonicalizer.getStereo(b);
		}
		return mark;
	}

	long[] getPositions(IntVector bonds, int[] numbering, int[] primes, boolean cistrans) {
		// With cistrans true, only bonds whose mark is 128 or 64 are kept, and pseudo-positions
		// are added for stereo bonds to the parent, to substituents and to suffix groups. These
		// use the same atom for both ends, so their two locants are equal.
		int len = bonds.size()/2;
		LongVector positions = new LongVector();
		for (int i = 0; i < len; i++) {
			int atom1 = bonds.get(i*2);
			int atom2 = bonds.get(i*2 + 1);
			Molecule m = part.originalMolecule;
			MolAtom a1 = m.getAtom(atom1);
			MolAtom a2 = m.getAtom(atom2);
			MolBond b = (MolBond) a1.getEdgeTo(a2);
			int mark;
			if (b == null) {
				mark = 0;
			} else {
				mark = getBondStereo(b);
			}
			// Plain position lists (cistrans false) keep every bond, whatever its mark.
			if (!cistrans || cisOrTrans(mark)) positions.add(position(atom1, atom2, numbering, primes, null, mark));
		}

		// cis/trans stereo of the bond to the parent
		if (cistrans && !rootBondDescribedInParent && cisOrTrans(rootBondStereo)) {
			// The parent bond counts here only when the parent does not describe it itself.
			int radicalIndex = part.getRadicalIndex();
			positions.add(position(radicalIndex, radicalIndex, numbering, primes, null, rootBondStereo));
		}

		if (cistrans && substituents != null) {
			for (Iterator it = substituents.iterator(); it.hasNext(); ) {
				Substituent s = (Substituent) it.next();
				int mark = s.part.getParentRootBondStereo();
				if (!cisOrTrans(mark)) continue;
				positions.add(position(s.root, s.root, numbering, primes, null, mark));
			}
		}

		if (cistrans && suffixGroups != null) {
			for (int i = suffixGroups.size(); --i >= 0; ) {
				int mark = suffixGroup(i).getParentRootBondStereo();
				if (!cisOrTrans(mark)) continue;
				// Reads suffixLocants[i] for suffix group i, so these arrays must have matching
				// length whenever a suffix group carries cis/trans stereo.
				positions.add(position(suffixLocants[i], suffixLocants[i], numbering, primes, null, mark));
			}
		}

		// Sorting puts the positions in locant order for comparing and printing.
		long[] res = positions.toArray();
		Arrays.sort(res);
		return res;
	}

	static boolean cisOrTrans(int mark) {
		return mark == 128 || mark == 64;
	}

	/**
	 * @return Sorted positions of all bonds in bondsA and bondsB, plus one compound value
	 *   that is decremented for each bond with non-consecutive locants.
	 */
	static long[] getAllPositions(IntVector bondsA, IntVector bondsB, int[] numbering, int[] primes) {
		// Slot 0 is the compound counter, starting at 0, and each bond fills one slot after it.
		// The counter is decremented through the array passed to position.
		long[] positions = new long[(bondsA.size() + bondsB.size())/2 + 1];
		int n = 1;
		// Pairs are read from the end, so atom1 is the second atom of a pair; position orders the
		// locants anyway.
		for (int i = bondsA.size(); i > 0; ) {
			int atom1 = bondsA.get(--i);
			int atom2 = bondsA.get(--i);
			positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
		}
		for (int i = bondsB.size(); i > 0; ) {
			int atom1 = bondsB.get(--i);
			int atom2 = bondsB.get(--i);
			positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
		}
		Arrays.sort(positions);
		return positions;
	}

	/**
	 * Positions encoded by getPositions are sorted, then translated back to strings as ene/yne locants.
	 */
	String[] orderBonds(IntVector bonds, int[] numbering, int[] primes) {
		long[] positions = getPositions(bonds, numbering, primes, false);
		int len = positions.length;
		String[] res = new String[len];
		for (int i = 0; i < len; i++) {
			long position = positions[i];
			// The first locant is recovered from bits 33 and up.
			int locant1 = (int) (position >> 33);
			int locant2 = (int) ((position>>2) & 0x7fffffffL);
			// Restores the sign of the 31-bit second locant: 0x7fffffff becomes -1 once 0x80000000
			// is subtracted in int arithmetic.
			if (locant2 >= 0x40000000) {
				locant2 -= 0x80000000;
			}
			res[i] = bondString(locant1, locant2);
		}
		return res;
	}

	String bondString(int locant1, int locant2) {
		// Plain numbers and prime counts are separated, and primes are rewritten only when
		// present.
		int n1 = Util.getNumber(locant1);
		int n2 = Util.getNumber(locant2);
		int prime1 = Util.getPrime(locant1);
		int prime2 = Util.getPrime(locant2);
		String rep1 = Integer.toString(n1);
		if (prime1 > 0) rep1 += Util.primes(prime1);
		String rep2 = Integer.toString(n2);
		if (prime2 > 0) rep2 += Util.primes(prime2);
		// Following locants give only the first, for example "2" for 2 and 3; others give both,
		// for example "2(7)".
		if (consecutive(locant1, locant2)) {
			return rep1;
		} else {
			return rep1 + "(" + rep2 + ")";
		}
	}

	/**
	 * @return true if locant2 follows locant1 directly with the same primes, so the bond
	 *   can be written with the first locant only.
	 */
	static boolean consecutive(int locant1, int locant2) {
		// True for 4' and 5', false for 4 and 5' because the primes differ.
		return Util.getNumber(locant2) == Util.getNumber(locant1) + 1 &&
			Util.getPrime(locant1) == Util.getPrime(locant2);
	}

	/**
	 * Returns true if the multiple bonds need no locants.
	 */
	private boolean noBondLocant() {
		int nBonds = numberOfBonds();
		// Without counted bonds the answer is false, so the bond branch of printSuffix is not
		// taken.
		if (nBonds == 0) return false;
		// A single multiple bond in a one-bond molecule without cumulative suffixes needs no
		// locant.
		if (nBonds == 1 && suffixes.isEmpty() && part.originalMolecule.getBondCount() == 1) return true;
		return !part.needsLocants();
	}

	void printSuffix(int[] numbering, int[] primes, boolean ellide, boolean isHetero, StringBuffer res) {
		// Locants for bonds, cumulative suffixes and ending are all dropped when the part needs
		// none.
		if (!part.needsLocants()) numbering = null;

		if (noBondLocant()) {
			res.toString();
			// Without bond locants, "ene" is written if there is any double bond and "yne"
			// otherwise, and the ending then follows without a locant.
			res.append(bonds2.size() > 0 ? "ene" : "yne");
			printEnding(numbering, primes, false, isHetero, res);
			return;
		}
		if (!ellide) {
			// An 'a' is added for two or more double bonds, or for no double bonds and two or more
			// triple bonds.
			if (bonds2.size() > 2 || (bonds2.size() == 0) && bonds3.size() > 2) {
				res.append('a');
			}
		}

		// Marks where the bond text starts, so a following vowel can be detected for elision.
		int suffix = res.length();
		if (numberOfBonds() > 0) printBonds(numbering, primes, res);
		if (ellide && Util.startsWithVowel(res, suffix)) res.deleteCharAt(suffix - 2);
		printSuffixes(numbering, primes, res);
		printEnding(numbering, primes, true, isHetero, res);
	}

	private void printBonds(int[] numbering, int[] primes, StringBuffer res) {
		// Double bonds are written first as "-", comma-joined locants, "-", the multiplier and
		// "ene". The ending is shortened to "en" when triple bonds follow, and these are written
		// the same way with "yne".
		int count = bonds2.size()/2;
		if (count > 0) {
			res.append('-');
			String[] enes = orderBonds(bonds2, numbering, primes);
			for (int i = 0; i < count; i++) {
				res.append(enes[i]);
				if (i + 1 < count) res.append(',');
			}
			res.append('-');
			res.append(Chem.diMultiplier(count));
			if (bonds3.size() == 0) res.append("ene"); else res.append("en");
		}

		count = bonds3.size()/2;
		if (count > 0) {
			res.append('-');
			String[] ynes = orderBonds(bonds3, numbering, primes);
			for (int i = 0; i < count; i++) {
				res.append(ynes[i]);
				if (i + 1 < count) res.append(',');
			}
			res.append('-');
			res.append(Chem.diMultiplier(count));
			res.append("yne");
		}
	}

	/**
	 * Prints the cumulative suffixes in the order "ium", "ylium", "ide", "uide".
	 */
	void printSuffixes(int[] numbering, int[] primes, StringBuffer res) {
		if (suffixes.isEmpty()) return;

		// A single cumulative suffix on a chain of at most two atoms, with no ending, needs no
		// locant.
		boolean needLocants = part.needsLocants();
		if (needLocants && ending == null && suffixes.size() == 1 && part instanceof Chain && ((Chain) part).length() <= 2) {
			needLocants = false;
		}
		if (suffixes.size() > 1) {
			// Sorted by suffix rank, then by locant when a numbering is given; equal rank and
			// locant keep their order.
			Collections.sort(suffixes, new Comparator() {
				public int compare(Object o1, Object o2) {
					Suffix s1 = (Suffix) o1, s2 = (Suffix) o2;
					int diff = rank(s1.suffix) - rank(s2.suffix);
					if (diff != 0) return diff;
					if (numbering == null) return 0;
					if (primes == null) {
						diff = numbering[s1.atom] - numbering[s2.atom];
					} else {
						diff = Util.locant(numbering[s1.atom], primes[s1.atom]) - Util.locant(numbering[s2.atom], primes[s2.atom]);
					}
					return diff;
				}

				private int rank(String suffix) {
					if (suffix == "ium") return 1;
					if (suffix == "ylium") return 2;
					if (suffix == "ide") return 3;
					if (suffix == "uide") return 4;
					// Any suffix other than the four ranked ones throws an Error.
					throw new Error();
				}
			});
		}
		ListIterator it = suffixes.listIterator();

		while (it.hasNext()) {
			Suffix s = (Suffix) it.next();
			String suffix = s.suffix;
			String locants = null;
			if (needLocants) {
				locants = Util.locant(getLocant(numbering, primes, s.atom));
			}
			int repeat = 1;
			while (it.hasNext()) {
				s = (Suffix) it.next();
				// Runs of the same suffix are merged by reference comparison, and their locants
				// are comma-joined in sorted order.
				if (s.suffix != suffix) {
					it.previous();
					break;
				}
				repeat++;
				if (needLocants) locants += ',' + Util.locant(getLocant(numbering, primes, s.atom));
			}
			// Repeated "ylium" takes the complex multiplier in parentheses; all others take the
			// simple multiplier.
			if (repeat > 1 && suffix == "ylium") {
				suffix = Chem.complexMultiplier(repeat) + '(' + suffix + ')';
			} else {
				suffix = Chem.diMultiplier(repeat) + suffix;
			}

			// Without locants, for names that can take an alkyl form and end in "ane", a suffix
			// starting with "yl" removes the last two characters first.
			if (locants == null && canGiveAlkylName() && res.toString().endsWith("ane") && suffix.startsWith("yl")) {
				res.delete(res.length() - 2, res.length());
			}

			// A vowel-initial suffix removes a trailing vowel from the name before it.
			if (Util.isVowel(suffix.charAt(0))) {
				Util.removeTrailingVowel(res);
			}
			if (locants != null) {
				res.append('-').append(locants).append('-');
			}
			res.append(suffix);
		}
	}

	/** True without hetero atoms, or for a single Si, Ge, Sn or Pb atom. */
	private boolean canGiveAlkylName() {
		if (!HeteroAnalyser.hasHeteroAtoms(part.originalMolecule)) return true;
		if (part.originalMolecule.getAtomCount() > 1) return false;
		int atno = part.originalMolecule.getAtom(0).getAtno();
		return atno == 14 || atno == 32 || atno == 50 || atno == 82;
	}

	void printEnding(int[] numbering, int[] primes, boolean printLocant, boolean isHetero, StringBuffer res) {
		// A null ending and the marker " " both print nothing.
		if (ending == null) return;
		if (ending == " ") return;
		// Special benzene, amine, methane and ethane forms are written completely and end the
		// method.
		if (writeSpecialEndings(res)) return;
		String end = getMultipliedEnding();
		// An omitted locant means the multiplied ending is appended directly.
		if (omitSuffixLocant(isHetero, numbering)) {
			Util.appendRemovingVowel(end, res);
			return;
		}
		// The locant is printed for parts that are neither Chain nor Monocycle, for hetero parts,
		// when bonds or saturation are already located, when printLocantOne demands it, or when
		// the locant is not 1.
		if (!(part instanceof Chain) && !(part instanceof Monocycle) ||
			isHetero ||
			printLocant && (!saturatedAtomGroups.isEmpty() || !hasNoBonds()) ||
			printLocantOne() ||
			!locantOne(numbering)
		) {
			// For example, "propane" with ending "ol" drops its final 'e', gets "-1-" and then
			// "ol", giving "propan-1-ol".
			if (end != "" && Util.isVowel(end.charAt(0)) && Util.isVowel(res.charAt(res.length() - 1))) {
				res.deleteCharAt(res.length() - 1);
			}
			appendSuffixLocant(numbering, primes, res);
		} else if (hasNoBonds() && ending.startsWith("yl")) {
			// With the yl locant 1 implied and no bonds, the last three characters are dropped;
			// "ethane" becomes "eth" and then "ethyl".
			res.delete(res.length() - 3, res.length());
		}
		Util.appendRemovingVowel(end, res);
	}

	/**
	 * Returns true if locant 1 of the ending has to be printed.
	 */
	private boolean printLocantOne() {
		// Cumulative suffixes always force locant 1.
		if (!suffixes.isEmpty()) return true;
		// Complex parts with an empty ending, and "yl" endings, never print locant 1.
		if ((part.complex() && ending == "") || ending.startsWith("yl")) return false;
		if (Options.strictLocants) return true;
		// Short chains of one or two atoms and benzene omit locant 1 unless Options.strictLocants
		// is set.
		if (part instanceof Chain && ((Chain) part).chain.length <= 2) return false;
		if (part.isBenzene()) return false;
		return true;
	}

	private boolean locantOne(int[] numbering) {
		// Without suffix locants, the ending atom is tested, and a null numbering counts as locant
		// 1.
		if (suffixLocants == null) {
			return numbering == null || numbering[endingLocant] == 1;
		}
		// With suffix locants there must be exactly one, and it must be numbered 1.
		if (numbering == null) return false;
		return suffixLocants.length == 1 && numbering[suffixLocants[0]] == 1;
	}

	/**
	 * Writes special endings: "phenyl"/"phenol" instead of "benzenyl"/"benzenol", "benzoic acid" etc.
	 * for benzene, "amino"/"imino" for amine radicals, and "formyl"/"carbonyl"/"acetyl" style acyl names.
	 * Returns true if the ending was written.
	 */
	private boolean writeSpecialEndings(StringBuffer res) {
		// Works on the text written so far and rewrites the parent stem.
		String base = res.toString();
		if (base.endsWith("benzene")) {
			// For example, "benzene" with "yl" becomes "phenyl", and with one "ol" becomes
			// "phenol".
			if (ending.startsWith("yl") || (ending.equals("ol") && (suffixLocants == null || suffixLocants.length == 1))) {
				res.delete(res.length() - 7, res.length());
				res.append("phen");
				Util.appendRemovingVowel(getMultipliedEnding(), res);
				return true;
			}
			// A single carbo group on benzene drops "ene" and rewrites the ending field for good:
			// "benz" + "oic acid" gives "benzoic acid", and "carbaldehyde" gives "benzaldehyde".
			if ((ending == "carboxylic acid" || ending == "carboxylate" || ending == "carboxamide" || ending == "carboxamidium" || ending.startsWith("carbonitril") || ending == "carbohydrazide" || ending == "carbaldehyde") && endingCount == 1) {
				res.delete(res.length() - 3, res.length());
				if (ending == "carboxylic acid") {
					ending = "oic acid";
				} else if (ending == "carboxylate") {
					ending = "oate";
				} else if (ending == "carboxamide") {
					ending = "amide";
				} else if (ending == "carboxamidium") {
					ending = "amidium";
				} else if (ending.startsWith("carbonitril")) {
					// "carbonitrile" becomes "o" + "nitrile", giving "benzonitrile".
					ending = "o" + ending.substring(5);
				} else if (ending == "carbaldehyde") {
					ending = "aldehyde";
				} else {
					ending = "ohydrazide";
				}
				Util.appendRemovingVowel(getMultipliedEnding(), res);
				return true;
			}
		} else if (base.endsWith("amine") && (ending == "yl" || ending == "ylidene")) {
			res.delete(res.length() - 5, res.length());
			res.append(ending == "yl" ? "amino" : "imino");
			return true;
		}
		// "methane" with an "oyl" ending becomes "carbon" + "yl" when atom 0 has no hydrogens, and
		// "form" + "yl" otherwise.
		if (base.endsWith("methane") && ending.startsWith("oyl")) {
			res.delete(res.length() - 7, res.length());
			MolAtom a = SubmoleculeBuilder.originalAtom(part.originalMolecule.getAtom(0));
			if (a.getImplicitHcount() + a.getExplicitHcount() == 0) {
				res.append("carbon");
			} else {
				res.append("form");
			}
			res.append(ending.substring(1));
			return true;
		}
		// "ethane" with "oyl" becomes "acetyl".
		if (base.endsWith("ethane") && ending.startsWith("oyl")) {
			res.delete(res.length() - 6, res.length());
			res.append("acet").append(ending.substring(1));
			return true;
		}
		return false;
	}

	private void appendSuffixLocant(int[] numbering, int[] primes, StringBuffer res) {
		// A null numbering writes nothing, not even the dashes.
		if (numbering == null) return;

		res.append('-');
		// Without suffix groups, the ending atom's own locant is written.
		if (suffixGroups == null) {
			res.append(Util.locant(Util.locant(endingLocant, numbering, primes)));
		} else {
			// Suffix locants are sorted and comma-joined.
			int[] suffixLocants = Util.locants(numbering, primes, this.suffixLocants);
			Arrays.sort(suffixLocants);
			String suffixLocantString = suffixLocantString(suffixLocants);
			// When a suffix prefix was printed and substituents or saturation follow it, the same
			// locants are also inserted before that prefix, using the offset saved by printPrefix.
			if (suffixPrefix != null && (!saturatedAtomGroups.isEmpty() || substituents != null)) {
				res.insert(suffixPrefixStart, suffixLocantString + '-');
			}
			res.append(suffixLocantString);
		}
		res.append('-');
	}

	/**
	 * Returns the ending with its multiplier: "bis", "tris" etc. for "di..." acids, "imidamide",
	 * "olate" and "...ium" endings, "di", "tri" etc. otherwise.
	 */
	private String getMultipliedEnding() {
		// A single or unset count returns the ending unchanged.
		if (endingCount <= 1) return ending;

		int space = ending.lastIndexOf(' ');
		// "di...acid" endings take the complex multiplier, with the acid word kept outside the
		// parentheses.
		if (ending.endsWith(" acid") && ending.startsWith("di")) {
			return Chem.complexMultiplier(endingCount) + '(' + ending.substring(0, space) + ") acid";
		} else if (space != -1 && !ending.endsWith(" acid")) {
			StringBuffer res = new StringBuffer();
			String mult = Chem.diMultiplier(endingCount);
			res.append(mult).append(ending.substring(0, space));
			res.append(' ');
			res.append(mult).append(ending.substring(space + 1));
			return res.toString();
		} else if (ending == "imidamide" || ending == "olate" || ending.endsWith("ium")) {
			// These endings take the complex multiplier and parentheses.
			return Chem.complexMultiplier(endingCount) + '(' + ending + ')';
		} else {
			String end = Chem.diMultiplier(endingCount);
			// A multiplier ending in 'a' loses it before a vowel-initial ending.
			if (end.charAt(end.length() - 1) == 'a' && Util.isVowel(ending.charAt(0))) {
				end = end.substring(0, end.length() - 1);
			}
			end += ending;
			return end;
		}
	}

	private String suffixLocantString(int[] suffixLocants) {
		// A single locant needs no joining.
		if (suffixLocants.length == 1) return Util.locant(suffixLocants[0]);

		StringBuffer res = new StringBuffer();
		for (int i = 0; i < suffixLocants.length; i++) {
			if (i > 0) res.append(',');
			res.append(Util.locant(suffixLocants[i]));
		}
		return res.toString();
	}

	/**
	 * An unlocated suffix requires a group that needs no locant, at most two suffix groups, and a
	 * Chain part.
	 */
	private boolean hasUnlocatedSuffix() {
		return suffixGroups != null && suffixGroup(0).group != null && !suffixGroup(0).group.needLocant &&
			endingCount <= 2 && part instanceof Chain;
	}

	private boolean omitSuffixLocant(boolean isHetero, int[] numbering) {
		// The checks run in order: the explicit flag, then no groups (print the locant), then
		// groups without locants (omit it).
		if (this.omitSuffixLocant) return true;
		if (suffixGroups == null) return false;
		if (suffixLocants == null) return true;
		// From here on the suffix is unlocated: the locant is omitted when the part is not hetero
		// and has no bonds, or when a suffix atom is numbered 1.
		if (!hasUnlocatedSuffix()) return false;
		if (!isHetero && hasNoBonds()) return true;
		if (numbering != null) {
			for (int i = suffixLocants.length; --i >= 0; ) {
				if (numbering[suffixLocants[i]] == 1) return true;
			}
		}
		return false;
	}

	/**
	 * Atom index of the ending; -1 means it has none.
	 */
	int endingLocant = -1;
	private String retainedNameAndSuffix = null; // "aniline", "anilinium", "anilinide"
	/**
	 * Compared by reference to string literals throughout, so values must come from literals; " "
	 * means no printed ending.
	 */
	private String ending = null;
	private String fullRetainedName = null; // "anisole"
	/**
	 * Set when a substituent is folded into the ending, so the ending is printed without a locant.
	 */
	private boolean omitSuffixLocant = false;

	/**
	 * CharacteristicGroup entries chosen as suffixes, all with the same juniority; null when there
	 * are none.
	 */
	ArrayList suffixGroups;

	CharacteristicGroup someSuffixGroup() {
		if (suffixGroups == null || suffixGroups.size() == 0) return null;
		return suffixGroup(0);
	}

	CharacteristicGroup suffixGroup(int i) {
		return (CharacteristicGroup) suffixGroups.get(i);
	}

	int suffixGroupsJuniority() {
		return suffixGroup(0).suffixJuniority();
	}

	int endingCount = 0; // number of suffix groups with the best seniority
	/**
	 * Atom indexes of the suffix group roots; null when the groups carry no locants.
	 */
	int[] suffixLocants;

	String suffixPrefix; /* e.g. "N-..." */
	/**
	 * Buffer offset of the printed suffix prefix, valid only for the buffer that printPrefix
	 * wrote.
	 */
	int suffixPrefixStart;

	/**
	 * Stereo mark of the bond to the parent, which is added as a cis/trans position unless
	 * rootBondDescribedInParent is true.
	 */
	int rootBondStereo;
	boolean rootBondDescribedInParent;

	/**
	 * The locant is set first, which also resets the part's prefix name, and then the ending.
	 */
	public void setEnding(int loc, String ending) {
		setEndingLocant(loc);
		setEnding(ending);
	}

	void setEndingLocant(int loc) {
		endingLocant = loc;
		part.resetPrefixName();
	}

	void setEnding(String ending) {
		this.ending = ending;
	}

	/** The ending is not printed. */
	void noPrintedEnding() {
		// Marker ending that printEnding skips; it still counts as a non-null ending in isEmpty.
		this.ending = " ";
	}

	String getEnding() { return ending; }

	void setRootBond(MolBond rootBond, boolean describedInParent) {
		this.rootBondStereo = getBondStereo(rootBond);
		this.rootBondDescribedInParent = describedInParent;
	}

	int indirectSubstituents = 0;

	int getNumberOfSubstituents() { return getNumberOfSubstituents(-1); }
	/**
	 * A non-negative argument replaces the list size, -1 uses the list, and any other negative
	 * counts no substituents. For example, 2 substituents, suffix locants {3, 5} and one ylium
	 * give 2 + 2 + 1 = 5.
	 */
	int getNumberOfSubstituents(int numSubstituents) {
		int res = 0;
		if (numSubstituents >= 0) {
			res += numSubstituents;
		} else if (numSubstituents == -1 && substituents != null) {
			res += substituents.size();
		}
		// Suffix groups count once per locant, or once if they have none; without groups, an
		// ending that does not start with "yl" counts once.
		if (suffixGroups != null) {
			res += suffixLocants == null ? 1 : suffixLocants.length;
		} else if (ending != null && !ending.startsWith("yl")) {
			res++;
		}
		res += suffixes.size(); // "*ylium"
		return res;
	}

	int getNumberOfLocants() {
		// For example, 3 substituents with 1 indirect, an ending without groups and one double
		// bond give 3 - 1 + 1 + 1 = 4.
		int res = 0;
		if (substituents != null) res += substituents.size();
		res -= indirectSubstituents;
		if (suffixGroups != null) {
			res += suffixLocants == null ? 1 : suffixLocants.length;
		} else if (ending != null) {
			res ++;
		}
		res += suffixes.size();
		res += bonds2.size()/2;
		res += bonds3.size()/2;
		return res;
	}
}
