package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * A source of metabolite molecules, such as a metabolic tree, that the
 * calculator walks through under the source's own lock.
 */
public interface Iterable {

    /**
     * @return an iterator over the molecules
     */
    Iterator<Molecule> iterator();
}
