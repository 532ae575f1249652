package beldetia.marvin.sketch.swing;

import beldetia.struc.Molecule;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
* Toggle button with an attached molecule and a description.
 */
public class SketchToggleButton extends JToggleButton {
    //Molecule attached to the button
    Molecule mol = null;
    //Description of the button
    String desc = null;
    
    /**
     * Without a molecule, getMol returns null until setMol is called.
     */
    public SketchToggleButton(String label) {
       super(label);
    }

    public SketchToggleButton(String label, Molecule mol) {
       super(label);
       setMol(mol);
    }

	public SketchToggleButton(Icon icon, Molecule mol) {
        super(icon);
        setMol(mol);
    }

    
    public Molecule getMol() {
        return mol;
    }

    /**
     * The reference is stored as given, so changes to the molecule show through the button.
     */
    public void setMol(Molecule mol) {
        this.mol = mol;
    }
    
    public void setDescription(String d) {
        desc = d;
    }

    public String getDescription() {
        return desc;
    }

}
