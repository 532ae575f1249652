/*
 * Turns an index into the parallel genericsNames and genericsHelpTexts tables into a Swing action
 * and toggle button that put a single generic atom into the sketch editor. createGenericsAction
 * builds a one-atom molecule that carries the name as its alias and wraps it in a
 * GenericGroupAction. createGenericsButton adds a tooltip to that action's button and registers it
 * in a ButtonGroup supplied by the caller. When the action fires, it asks the panel's editor for a
 * sketch mode over that molecule and switches the panel to it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

/**
 * Factory class creating {@link Action} for generic atom creation.
 * The actions can be created by {@link #createGenericsAction(int)} and can be
 * attached to components.
 */
public class GenericsActionFactory {

	/**
	 * Indices into genericsNames and genericsHelpTexts; each even index is followed by its H
	 * variant, e.g. A=0 maps to "A" and AH=1 to "AH", while G_ (10) and GH_ (11) map to "G*" and
	 * "GH*".
	 */
	public static final int A = 0;
	public static final int AH = 1;
	public static final int Q = 2;
	public static final int QH = 3;
	public static final int M = 4;
	public static final int MH = 5;
	public static final int X = 6;
	public static final int XH = 7;
	public static final int G = 8;
	public static final int GH = 9;
	public static final int G_ = 10;
	public static final int GH_ = 11;
	public static final int ACY = 12;
	public static final int ACH = 13;
	public static final int CYC = 14;
	public static final int CYH = 15;
	public static final int ABC = 16;
	public static final int ABH = 17;
	public static final int AHC = 18;
	public static final int AHH = 19;
	public static final int CBC = 20;
	public static final int CBH = 21;
	public static final int CHC = 22;
	public static final int CHH = 23;
	public static final int CXX = 24;
	public static final int CXH = 25;
	public static final int AYL = 26;
	public static final int AYH = 27;
	public static final int ALK = 28;
	public static final int ALH = 29;
	public static final int AEL = 30;
	public static final int AEH = 31;
	public static final int AOX = 32;
	public static final int AOH = 33;
	public static final int ARY = 34;
	public static final int ARH = 35;
	public static final int CAL = 36;
	public static final int CAH = 37;
	public static final int CEL = 38;
	public static final int CEH = 39;
	public static final int HAR = 40;
	public static final int HAH = 41;
	
	private static final String ANY_GROUP 		= "Any group";
	private static final String ALKOXY	 		= "Alkoxy";	
	private static final String CYCLIC 			= "Cyclic";
	private static final String CARBO			= "Carbocyclic";
	private static final String ACYCLIC 		= "Acyclic";
	private static final String HETERO 			= "Heterocyclic";
	private static final String CARB 			= "Carbacyclic";
	private static final String CYCLOALKYL 		= "Cycloalkyl";
	private static final String HETERO_ACYCLIC 	= "Hetero acyclic";
	private static final String CYCLOALKENYL	= "Cycloalkenyl";
	private static final String ALKYL			= "Alkyl";
	private static final String ARYL			= "Aryl";
	private static final String ALKENYL			= "Alkenyl";
	private static final String HETERO_ARYL 	= "Hetero aryl";
	private static final String ALKYNYL			= "Alkynyl";
	private static final String NO_CARBON		= "No carbon";
	
	/**
	 * Used both as the atom alias and as the action text; must stay index-aligned with the
	 * constants above and with genericsHelpTexts, 42 entries each.
	 */
	public static String[] genericsNames = {
		"A","AH","Q","QH","M","MH","X","XH","G","GH","G*","GH*","ACY",
		"ACH","CYC","CYH","ABC","ABH","AHC","AHH","CBC","CBH","CHC",
		"CHH","CXX","CXH","AYL","AYH","ALK","ALH","AEL","AEH","AOX","AOH",
		"ARY","ARH","CAL", "CAH", "CEL", "CEH", "HAR", "HAH"
	};
		   
	/**
	 * One tooltip per entry of genericsNames at the same index; the atom pairs differ by whether
	 * hydrogen is included, while each group pair shares one text.
	 */
	public static String[] genericsHelpTexts = new String [] {
		"Any atom except hydrogen", "Any atom",
		"Any atom except carbon and hydrogen", "Any atom except carbon",
		"Any metal", "Any metal or hydrogen",
		"Any halogen", "Any halogen or hydrogen", 
		"Any group", "Any group",
		"Any group", "Any group",
		"Acyclic", "Acyclic", 
		"Cyclic", "Cyclic",
		"Carbacyclic", "Carbacyclic",
		"Hetero acyclic", "Hetero acyclic",  
		"Carbocyclic", "Carbocyclic",
		"Heterocyclic", "Heterocyclic",
		"No carbon", "No carbon",
		"Alkynyl", "Alkynyl",
		"Alkyl", "Alkyl",
		"Alkenyl", "Alkenyl",
		"Alkoxy", "Alkoxy", 
		"Cycloalkyl", "Cycloalkyl",
		"Cycloalkenyl", "Cycloalkenyl",
		"Aryl", "Aryl", 
		"Hetero aryl", "Hetero aryl"
	};
	
	/**
	 * Supplies the editor to every action built here and is also handed to each action, which
	 * keeps its own reference.
	 */
	private SketchPanel panel;
	
	/**
	 * Holds one prebuilt molecule and reuses that same instance every time it is activated.
	 */
	private class GenericGroupAction extends AbstractAction {
		private Molecule mol = null;
		private final SketchPanel panel;

		public GenericGroupAction(String text, Molecule mol, SketchPanel panel) {
			super(text);
			this.mol = mol;
			this.panel = panel;
		}

		/**
		 * @return the mol
		 */
		public Molecule getMol() {
			return mol;
		}

		/**
		 * @param mol the mol to set
		 */
		public void setMol(Molecule mol) {
			this.mol = mol;
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// The editor builds the mode for this action's molecule; it is installed on the panel
			// only after the molecule has been repositioned below.
			SketchMode sm = panel.getEditor().createSM(mol, false, panel);
			// The molecule is moved to its own computed center on every activation, before the
			// mode is set.
			DPoint3 dot = mol.calcCenter();
			mol.setLocation(dot);
			panel.setSketchMode(sm, false, false, true, true);
		}
	}
	
	public GenericsActionFactory(SketchPanel panel) {
		this.panel = panel;
	}
	
	/**
	 * Builds a fresh atom on each call, so two actions for the same index never share a molecule;
	 * an index outside 0..41 fails with ArrayIndexOutOfBoundsException at the name lookup. The
	 * atom gets the fixed atom number 117 and the name as alias, and the AtomSM is created only to
	 * obtain the molecule that holds the atom.
	 */
	public Action createGenericsAction(int genericsIdx) {
		MolAtom  atom = new MolAtom(0);
        atom.setAtno(117);
        atom.setAliasstr(genericsNames[genericsIdx]);
        AtomSM sm = new AtomSM(panel.getEditor(), atom);
        return new GenericGroupAction(genericsNames[genericsIdx], sm.getMol(), panel);
	}
	
	/**
	 * Adding the button to buttonGroup makes it mutually exclusive with every other button in that
	 * group; the same index selects both the action and the tooltip.
	 */
	public JToggleButton createGenericsButton(int genericsIdx, ButtonGroup buttonGroup) {
		JToggleButton button = new JToggleButton(createGenericsAction(genericsIdx));
		button.setMargin(new Insets(2, 2, 2, 2));
		button.setToolTipText(genericsHelpTexts[genericsIdx]);
		buttonGroup.add(button);
		return button;
	}
	
}
