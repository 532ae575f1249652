/*
 * Molecule modifier with a no-argument constructor, so the configuration can create it by name; it
 * starts with a limit of 2 and the flag false.
 */
package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.MoleculeModifier;

import java.util.Vector;

public class DeleteFragmentModifier extends MoleculeModifier implements FragmentBasedStrategyObject
{
	private int maxFragmentsToDelete;

	private boolean incompatibleParentReplaceable;

	public DeleteFragmentModifier()
	{
		maxFragmentsToDelete = 2;
		incompatibleParentReplaceable = false;
	}

	@Override
	public int generateOffspring(Vector parents, Vector offspring)
	{
		return 0;
	}

}
