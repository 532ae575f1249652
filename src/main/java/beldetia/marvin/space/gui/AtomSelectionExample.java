/*
 * Opens a frame holding a MarvinSpace 3D canvas and loads one molecule file into it. Each time the
 * graphic scene reports a "selection" property change, it prints the index, atomic number and
 * symbol of every selected atom of that molecule. All work happens in the constructor; main only
 * creates the frame.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MoleculeComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JFrame;

public class AtomSelectionExample extends JFrame{

	// MarvinSpace canvas
	MSpaceEasy mspace;
	
	MoleculeComponent mc = null;

	public static void main(String[] args) {
		new AtomSelectionExample();
	}

	public AtomSelectionExample(){
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setSize(500, 500);
		this.setTitle("MarvinSpace Atom Selection Example");
		
		/*
		 * Create MSpaceEasy object
		 */
		try {
			mspace = new MSpaceEasy(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mspace.setSize(500,500);
		mspace.addCanvas(this.getContentPane());

		try{
			
			/*
			 * Open molecule
			 */
			ArrayList mols = mspace.openMolecule("C:/data/mol/1ETR_lig.mol"); //change file name to point to an existing mol/sdf file
			// Only the first returned component is watched; an empty result throws here, the catch
			// below prints it, and no listener is registered.
			mc = (MoleculeComponent) mols.get(0);
		
			/* 
			 * add listener
			 */
			mspace.getGraphicScene().addPropertyChangeListener(
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							if (!evt.getPropertyName().equals("selection"))
								return;
							// One flag per atom index; the separator line is printed after every
							// selection event, even when nothing is selected.
							boolean[] atomSelections = mc.getAtomSelections();
							for(int i=0; i<atomSelections.length; i++){
								if(atomSelections[i])
									System.out.println(i + "th atom is selected: " + mc.getSelectedAtom(i).getAtno() + " " + mc.getSelectedAtom(i).getSymbol());
							}
							System.out.println("=============");
						}
					});
		}
		catch(Exception ex){
			
			ex.printStackTrace();
		}

		// pack sizes the frame to the preferred size of its content, replacing the earlier
		// setSize.
		this.pack();
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}
}
