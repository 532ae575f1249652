/*
 * Wraps a molecule that can be printed, copied out and given named properties.
 */
package beldetia.marvin.modelling.util;

import beldetia.struc.Molecule;

public interface MoleculeEncapsulator {
	public String toString();
	public Molecule getMoleculeWithExtraProperties();
	public void setProperty(String key,Object o);
}
