/*
 * An ether whose substituent is known at construction; removeSubstituents flags every list entry
 * wrapping that same part, since getName already spells the substituent out inside the ether
 * prefix.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Iterator;

class EtherSubstituent extends Ether {
	EtherSubstituent(MolAtom root, MolAtom atom, Part substituent) {
		super(root, atom);
		setSubstituent(substituent);
	}

	EtherSubstituent(MolAtom root, MolAtom atom, MolAtom atom2, Part substituent) {
		super(root, atom, atom2);
		setSubstituent(substituent);
	}

	@Override
	void removeSubstituents(ArrayList substituents) {
		Iterator it = substituents.iterator();
		while(it.hasNext()) {
			Substituent s = (Substituent)it.next();
			if(s.part == getSubstituent()) {
				s.toRemove = true;
			}
		}
	}
}
