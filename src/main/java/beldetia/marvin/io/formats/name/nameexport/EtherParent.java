/*
 * Names two parts joined through a heteroatom when either one may become the parent: setParent
 * makes the other part this ether's substituent, and getName throws until setParent has run.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EtherParent extends Ether {
	Part part1;
	Part part2;
	Part parent;
	MolAtom globalOxygenAtom;

	public EtherParent(Molecule m, MolAtom root, int atno, Part part1, Part part2, MolAtom globalOxygenAtom) {
		super(m, atno);
		this.root = root;
		this.part1 = part1;
		this.part2 = part2;
		this.globalOxygenAtom = globalOxygenAtom;
	}

	@Override
	void setParent(Part parent) {
		// Any argument other than part1 makes part2 the parent and part1 the substituent.
		if(part1 == parent) {
			this.parent = part1;
			setSubstituent(part2);
		} else {
			this.parent = part2;
			setSubstituent(part1);
		}
		if(getSubstituent() instanceof SimplePart) {
			setRadicalFromRoot((SimplePart)getSubstituent(), globalOxygenAtom);
		}
	}

	/**
	 * Scans the substituent's atoms from the last index down and marks the first one whose
	 * original atom bonds to globalRoot, passing that bond's type; with no such bond nothing is
	 * marked.
	 */
	private void setRadicalFromRoot(SimplePart substituent, MolAtom globalRoot) {
		Molecule m = substituent.originalMolecule;
		int i = m.getAtomCount();
		while(--i >= 0) {
			MolAtom candidate = m.getAtom(i);
			MolBond b = (MolBond)SubmoleculeBuilder.originalAtom(candidate).getEdgeTo(globalRoot);
			if(b != null) {
				substituent.setRadical(candidate, b.getType());
				break;
			}
		}
	}

	@Override
	String getName() {
		if(parent == null) {
			throw new Error("Unset parent for ether");
		}
		return super.getName();
	}

}
