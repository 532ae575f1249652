/*
 * Contract for a molecule source the player can iterate, run as a Runnable, and show or hide; the
 * settings dialog switches between these and passes each one the user settings.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.Iterator;

public interface StructureStream extends Iterator, Runnable
{

	public void setVisible(boolean visible);

	public boolean isVisible();

	public void exit();
	
	public void setCanceller(Canceller canceller);
	
	public void setMolecule(Molecule sourceMolecule);

	public void setUserSettings(UserSettings userSettings);

	public String getLabel();

	
}
