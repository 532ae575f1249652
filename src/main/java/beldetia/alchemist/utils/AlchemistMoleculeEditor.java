/*
 * Builds a molecule editing panel on top of an inherited card-layout holder, adding a sketch card
 * with an empty Molecule next to the inherited view card. When the toolbar is enabled, it adds a
 * north panel with add, remove and edit buttons and apply and cancel buttons under the sketch, all
 * built from inherited actions. showEditor and hideEditor switch between the two cards, hide or
 * show the toolbar, fire "Alchemist_Enable" on the shared notifier and disable or enable this
 * panel to match.
 */
package beldetia.alchemist.utils;

import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.SwingPropertyChangeSupport;

public class AlchemistMoleculeEditor extends AbstractAlchemistMoleculeEditor
{
	private JPanel			sketchPanel			= null;
	private JPanel			buttonHolderPanel	= null;
	private JButton			applyEditButton		= null;
	private JButton			cancelEditButton	= null;
	private JButton			addMoleculeButton	= null;
	private JButton			editMoleculeButton	= null;
	private JButton			removeMoleculeButton = null;
	private JPanel			northPanel = null;
	private JToolBar		toolBar = null;
	public static final String	PROPERTY_KEY_EXAMPLE_EDITED	= "ReactionExampleEditor_ExampleEdited";
	public static final String	PROPERTY_KEY_EXAMPLE_ADDED	= "ReactionExampleEditor_ExampleAdded";
	private static final long	serialVersionUID			= 3614400467166560723L;

	public AlchemistMoleculeEditor(int w, int h, boolean isToolbarVisible, SwingPropertyChangeSupport notifier)
	{
		// Uses a default spacing of 15 in both directions.
		this(w, h, 15, 15, isToolbarVisible, notifier);
	}

	public AlchemistMoleculeEditor(int width, int height, int nSpaceX, int nSpaceY, boolean isToolbarVisible, SwingPropertyChangeSupport notifier)
	{
		super(height, width, nSpaceX, nSpaceY, notifier, new MSketchPane());
		// Must be set before initialize, because initialize and getSketchPanel decide from it
		// whether to add the toolbar and the apply/cancel buttons.
		this.isToolbarVisible = isToolbarVisible;
    	initialize();
	}

	private void initialize()
	{

		if (isToolbarVisible)
		{
			add(getNorthPanel(), BorderLayout.NORTH);
		}
		// The card is registered under the panel's name, which showEditor later uses to switch to
		// it; getSketchPanel builds the panel once, so both calls return the same one.
		holderPanel.add(getSketchPanel(), getSketchPanel().getName());
	}

	private JPanel getSketchPanel()
	{
		if (sketchPanel == null) 
		{
			sketchPanel = new JPanel();
			sketchPanel.setLayout(new BorderLayout());
			sketchPanel.setName("sketchPanel");
			sketchPanel.add(sketch, BorderLayout.CENTER);
			// The sketch starts with an empty Molecule.
			sketch.setMol(new Molecule());
			if (isToolbarVisible)
			{
				sketchPanel.add(getButtonHolderPanel(), BorderLayout.SOUTH);
			}
		}
		return sketchPanel;
	}

	private JPanel getButtonHolderPanel() 
	{
		if (buttonHolderPanel == null) 
		{
			buttonHolderPanel = new JPanel();
			buttonHolderPanel.setOpaque(false);
			buttonHolderPanel.setLayout(new BoxLayout(buttonHolderPanel, BoxLayout.X_AXIS));
			// Each button takes its behaviour from an inherited action, and setText replaces the
			// label that action supplies.
			applyEditButton = new JButton(APPLY_MOLECULE_EDIT_ACTION);
			applyEditButton.setText("Apply");
			cancelEditButton = new JButton(CANCEL_MOLECULE_EDIT_ACTION);
			cancelEditButton.setText("Cancel");
			buttonHolderPanel.add(applyEditButton);
			buttonHolderPanel.add(cancelEditButton);
		}
		return buttonHolderPanel;
	}

    private JPanel getNorthPanel()
    {
        if (northPanel == null)
        {
            northPanel = new JPanel();
            northPanel.setLayout(new BorderLayout());
            northPanel.add(getToolBar(), BorderLayout.NORTH);
            // The toolbar sits above the inherited top panel, and both are hidden together while
            // editing.
            northPanel.add(getTopPanel(), BorderLayout.CENTER);
        }
        return northPanel;
    }

	private JToolBar getToolBar()
	{
		if (toolBar == null)
		{
			
			toolBar = new JToolBar();
			toolBar.add(getAddMoleculeButton());
			toolBar.add(getRemoveMoleculeButton());
			toolBar.add(getEditMoleculeButton());
			toolBar.setFloatable(false);
            toolBar.setRollover(true);
            toolBar.setBorder(null);
		}
		return toolBar;
	}

	/**
	 * Needs sketchPanel already built, which initialize ensures. It fires "Alchemist_Enable" from
	 * true to false, so listeners on the shared notifier receive the change, and then it disables
	 * this panel.
	 */
	protected void showEditor()
	{
		((CardLayout)holderPanel.getLayout()).show(holderPanel, sketchPanel.getName());
		if (isToolbarVisible)
		{
			getNorthPanel().setVisible(false);
		}
		if (notifier != null)
		{
			notifier.firePropertyChange("Alchemist_Enable", true, false);
    	}
		setEnabled(false);
	}

	/**
	 * Switches back to the card registered under the view's name and reverses each step of
	 * showEditor, firing the notifier change from false to true.
	 */
	protected void hideEditor()
	{
		((CardLayout)holderPanel.getLayout()).show(holderPanel, view.getName());
		if (isToolbarVisible)
		{
			getNorthPanel().setVisible(true);
		}
		if (notifier != null)
		{
			notifier.firePropertyChange("Alchemist_Enable", false, true);
    	}
		setEnabled(true);
	}

    private JButton getAddMoleculeButton() 
    {
        if (addMoleculeButton == null)
        {
        	addMoleculeButton = new JButton(ADD_MOLECULE_ACTION);
        	addMoleculeButton.setToolTipText("Add a molecule to the list");
        	addMoleculeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addmolecule.gif")));
        }
        return addMoleculeButton;
    }

    private JButton getEditMoleculeButton() 
    {
        if (editMoleculeButton == null)
        {
        	editMoleculeButton = new JButton(EDIT_MOLECULE_ACTION);
        	editMoleculeButton.setToolTipText("Edit the selected molecule");
        	editMoleculeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/editmolecule.gif")));
        }
        return editMoleculeButton;
    }

    private JButton getRemoveMoleculeButton() 
    {
        if (removeMoleculeButton == null)
        {
        	removeMoleculeButton = new JButton(REMOVE_MOLECULE_ACTION);
        	removeMoleculeButton.setToolTipText("Removes the selected molecule from the list");
        	removeMoleculeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removemolecule.gif")));
        }
        return removeMoleculeButton;
    }
}
