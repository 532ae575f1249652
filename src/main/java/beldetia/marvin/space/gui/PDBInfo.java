package beldetia.marvin.space.gui;

import beldetia.struc.MacroMolecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Dialog window to display general information on a {@link MacroMolecule PDB molecule}.
 * @see MacroMolecule
 */
public class PDBInfo extends MSpaceDialog {

	
	private static final String NL = System.getProperty("line.separator");

	/**
	 * button to close the dialog */
	JButton close;
	/**
	 * the pdb molecule to display info about */
	MacroMolecule mm = null;
	/**
	 * text document to store the pdb info */
	Document doc = null;
	/**
	 * the attributes for the top-level and for bold decoration */
	SimpleAttributeSet[] attrs = null;

	/**
	 * Creates a new <code>PDBInfo</code> dialog for the given macro molecule component.
	 * @param parent the parent component
	 * @param mm the component to display info about
	 * @throws Exception if the text document cannot be created
	 */
	public PDBInfo(Component parent, MacroMolecule mm) throws Exception {
		// getAncestorOfClass returns null when parent has no enclosing Frame, so the dialog may be
		// created without an owner.
		super((Frame)SwingUtilities.getAncestorOfClass(Frame.class,parent), "Macromolecule Information");
		this.mm = mm;
		// The content is built before pack() so the dialog is sized to it, and it is placed only
		// after pack() so the placement uses the final size.
		createGUI();
		pack();
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Inserts a string at the end of the document, using simple attributes.
	 * @param s the text to insert*/
	private void insert(String s) throws Exception {
		// Appending at getLength() keeps the text in call order; attrs must already be filled,
		// which createGUI does before the first insert.
		doc.insertString(doc.getLength(), s, attrs[0]);		
	}
	
	/**
	 * Inserts a string at the end of the document, using bold attributes.
	 * @param s the text to insert*/
	private void insertBold(String s) throws Exception {
		doc.insertString(doc.getLength(), s, attrs[1]);
	}
	
	/**
	 * Creates the GUI of the dialog and displays the info.
	 * @throws Exception if the text document cannot be created
	 */
	private void createGUI() throws Exception {

		JLabel name = new JLabel(mm.getName());
		name.setFont(name.getFont().deriveFont(Font.BOLD));
		name.setHorizontalAlignment(JLabel.CENTER);
		
		// create a new JTextPane with styled document for inserting bold text
		final JTextPane textPane = new JTextPane();
		StyledDocument styledDoc = textPane.getStyledDocument();
		// Only an AbstractDocument is accepted; any other document type fails construction with
		// the declared exception.
		if (styledDoc instanceof AbstractDocument) {
			doc = (AbstractDocument)styledDoc;
		} else {
			throw new Exception("Error creating abstract document");			
		}
		attrs = new SimpleAttributeSet[2];
		attrs[0] = new SimpleAttributeSet();
		// The bold set starts as a copy of the plain set, so the two differ only in boldness.
		attrs[1] = new SimpleAttributeSet(attrs[0]);
		StyleConstants.setBold(attrs[1], true);

		// insert the header info, with the labels in bold
		insertBold("Header: ");
		// Each label is bold and its value plain, one per line; a null value appears as the text
		// "null".
		insert(mm.getHeader() + NL);
		insertBold("Title: ");
		insert(mm.getTitle() + NL);
		insertBold("Source: ");
		insert(mm.getSource() + NL);
		insertBold("Keywords: ");
		insert(mm.getKeywords() + NL);
		insertBold("Exp. data: ");
		insert(mm.getExpData() + NL);
		insertBold("Author: ");
		insert(mm.getAuthor() + NL);

		// go through the components and add info on them
		MacroMolecule.ComponentIterator componentIterator = mm.getIterator();
		while (componentIterator.hasNext()) {
			MacroMolecule.Component c = componentIterator.next();
			// Every component line starts with its bold name; components that are neither polymers
			// nor hetero components get only the name.
			insertBold(c.getName());
			if (c instanceof MacroMolecule.Polymer) {
				insert(": " + c.getAtomCount() + " atom(s)");

				// Bond and hydrogen counts are added only when nonzero.
				if (c.getBondIterator(true).getCount() > 0)
					insert(", " + c.getBondIterator(true).getCount() + " bond(s)");
				if (c.getHydrogenCount() > 0)
					insert(", " + c.getHydrogenCount() + " hydrogens");

				MacroMolecule.Polymer poly = (MacroMolecule.Polymer)c;
				// Continuation lines are indented by three spaces under the component name.
				insert(NL + "   " + poly.getResidueCount() + " residues, ");
				insert(poly.getSequenceResidueCount() + " sequence residues");

				if (c instanceof MacroMolecule.Protein) {
					
					MacroMolecule.Protein p = (MacroMolecule.Protein)c;
					MacroMolecule.Protein.HelixIterator helixIterator = p.getHelixIterator();
					int helixCount = 0;
					// The helix count comes only from stepping through the iterator; sheets and
					// turns below are counted the same way.
					while (helixIterator.hasNext()) {
						helixIterator.next();
						helixCount++;
					}
					insert(NL + "   " + helixCount + " helices, ");

					MacroMolecule.Protein.SheetIterator sheetIterator = p.getSheetIterator();
					int sheetCount = 0;
					while (sheetIterator.hasNext()) {
						sheetIterator.next();
						sheetCount++;
					}
					insert(sheetCount + " sheets, ");

					MacroMolecule.Protein.TurnIterator turnIterator = p.getTurnIterator();
					int turnCount = 0;
					while (turnIterator.hasNext()) {
						turnIterator.next();
						turnCount++;
					}
					insert(turnCount + " turns");

				}

			} else if (c instanceof MacroMolecule.HeteroComponent) {
				MacroMolecule.HeteroComponent hc = (MacroMolecule.HeteroComponent)c;
				if (hc.isLigand()) {
					insert(": " + c.getAtomCount() + " atom(s)");
					if (c.getBondIterator(true).getCount() > 0)
						insert(", " + c.getBondIterator(true).getCount() + " bond(s)");
					if (c.getHydrogenCount() > 0)
						insert(", " + c.getHydrogenCount() + " hydrogens");
					
				} else if (hc instanceof MacroMolecule.Water) {
					// For water the atom count is shown with the label "molecule(s)".
					insert(": " + c.getAtomCount() + " molecule(s)");
				}
			}
			insert(NL);
		}

		// Moves the caret back to the start so the pane opens at the top of the text.
		textPane.setCaretPosition(0);
		textPane.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(textPane);
		scrollPane.setPreferredSize(new Dimension(500, 400));

		close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// dispose() also releases the window's native resources, not only hiding it.
				setVisible(false);
				dispose();
			}
		});

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(name);
		mainPanel.add(scrollPane);
		mainPanel.add(close);
		setContentPane(mainPanel);
	}
}
