/*
 * Lets a part hold substituent parts in one array. Each added part gets this part as its parent,
 * and the cached prefix name is reset after every addition.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

abstract class SubstituablePart extends Part {
    SubstituablePart(Molecule m) {
        super(m);
    }

    SubstituablePart(MolAtom root) {
        super(root);
    }

    Part[] substituents;

    void addSubstituents(List substituents) {
        // A null list is ignored.
        if (substituents == null) {
            return;
        }
        addSubstituents((Part[])substituents.toArray(new Part[substituents.size()]));
    }

    void addSubstituents(Part[] newSubstituents) {
        for (int i = newSubstituents.length; --i >= 0; ) {
            newSubstituents[i].setParent(this);
        }
        // On the first call the passed array itself is stored; later calls allocate a new array
        // with the old entries followed by the new ones.
        if (substituents == null) {
            substituents = newSubstituents;
        }
        else {
            Part[] oldSubstituents = substituents;
            substituents = new Part[oldSubstituents.length + newSubstituents.length];
            System.arraycopy(oldSubstituents, 0, substituents, 0, oldSubstituents.length);
            System.arraycopy(newSubstituents, 0, substituents, oldSubstituents.length, newSubstituents.length);
        }
        resetPrefixName();
    }

    /**
     * The root argument is not used here.
     */
    void addSubstituent(Part substituent, int root) {
        addSubstituents(new Part[] {substituent});
    }
}
