/*
 * Builds a three-column browser of linked molecule views: molecules loaded from a file, their
 * toxic fragments, and the parents of a chosen fragment. Only the left view is loaded directly,
 * through setToxicityFile. Selecting a molecule parses the text of its TOXICOPHORES property into
 * the middle view. Selecting a fragment parses its TOXIC_PARENTS property into the right view. The
 * constructor wires both listeners and builds the layout, and getPanel returns the finished
 * container for embedding.
 */
package beldetia.alchemist.toxicity;

import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AlchemistToxicityBrowser {

	/**
	 * Left column, the only view filled from a file.
	 */
	private AlchemistMoleculeView moleculeView = new AlchemistMoleculeView(1, 1,
        false);
	/**
	 * Middle column, refilled each time the selection in moleculeView changes.
	 */
	private AlchemistMoleculeView toxicFragmentView = new AlchemistMoleculeView(1, 1,
		false);
	/**
	 * Right column, refilled from the fragment selection; no listener is attached to it, so the
	 * chain ends here.
	 */
	private AlchemistMoleculeView toxicParentView = new AlchemistMoleculeView(1, 1, false);
	private JPanel panel = new JPanel();

        /**
         * Reacts only to events named "SelectedMoleculeChanged"; other property changes of the
         * view are ignored.
         */
        private PropertyChangeListener moleculeSelectionChangeListener = new PropertyChangeListener() {
                                                                               public void propertyChange( PropertyChangeEvent event )
                                                                               {
                                                                                   if ( event.getPropertyName() ==
                                                                                        "SelectedMoleculeChanged" )
                                                                                   {
                                                                                       handleMoleculeSelectionChange
                                                                                           (
                                                                                               moleculeView,
                                                                                               toxicFragmentView,
                                                                                               "TOXICOPHORES" );
                                                                                   }
                                                                               }
                                                                           };

        /**
         * Second link of the chain: fragment selection drives the parent view in the same way.
         */
        private PropertyChangeListener toxicFragmentSelectionChangeListener = new PropertyChangeListener() {
                                                                                  public void propertyChange( PropertyChangeEvent event )
                                                                                  {
                                                                                      if ( event.getPropertyName() ==
                                                                                           "SelectedMoleculeChanged" )
                                                                                      {
                                                                                          handleMoleculeSelectionChange
                                                                                              (
                                                                                                  toxicFragmentView,
                                                                                                  toxicParentView,
                                                                                                  "TOXIC_PARENTS" );
                                                                                      }
                                                                                  }
                                                                              };

        /**
         * retrieves the selected molecule from sourceView 
         * reads the 'propertyKey' property 
         * and loads it to target view
         */
        private void handleMoleculeSelectionChange( AlchemistMoleculeView sourceView, AlchemistMoleculeView targetView,
                                                    String propertyKey )
        {
            // Null when nothing is selected, which leads to the target view being cleared.
            Molecule molecule = sourceView.getSelectedMolecule();
            // The property holds molecule file text that is parsed again as a stream; a molecule
            // without this property has no such molecules.
            String mols = molecule == null ? null : molecule.getProperty( propertyKey );
            // Both branches clear the target first, so molecules from an earlier selection never
            // stay next to new ones.
            if ( mols != null )
            {
                targetView.clear();
                // The property text is turned into bytes with the platform default charset before
                // import.
                targetView.importMolecules( new ByteArrayInputStream( mols.getBytes() ) );
            }
            else
            {
                targetView.clear();
            }
            
        }

        public AlchemistToxicityBrowser()
	{
            initialize();
	}
        
        private void initialize()
        {
            // Listeners are registered before any file is imported, so the first selection already
            // updates the next column.
            moleculeView.addPropertyChangeListener( moleculeSelectionChangeListener );
		toxicFragmentView.addPropertyChangeListener( toxicFragmentSelectionChangeListener );

		JLabel moleculesLabel = new JLabel("Molecules", JLabel.CENTER);


		// Each column stacks its label above its view in a BorderLayout.
		JPanel moleculesPanel = new JPanel(new BorderLayout());
		moleculesPanel.add(moleculesLabel, BorderLayout.NORTH);
		moleculesPanel.add(moleculeView, BorderLayout.CENTER);

		JLabel toxicFragmentsLabel = new JLabel("Toxic fragments", JLabel.CENTER);
		JPanel toxicFragmentsPanel = new JPanel(new BorderLayout());
		toxicFragmentsPanel.add(toxicFragmentView, BorderLayout.CENTER);
		toxicFragmentsPanel.add(toxicFragmentsLabel, BorderLayout.NORTH);


		JLabel toxicParentsLabel = new JLabel("Toxic fragment parents", JLabel.CENTER);
		JPanel toxicParentsPanel = new JPanel(new BorderLayout());
		toxicParentsPanel.add(toxicParentView, BorderLayout.CENTER);
		toxicParentsPanel.add(toxicParentsLabel, BorderLayout.NORTH);

		// The X-axis box places the three columns left to right in the order the selection flows.
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(moleculesPanel);
		panel.add(toxicFragmentsPanel);
		panel.add(toxicParentsPanel);

        }
        
        public void setToxicityFile( File file )
        {
        	// Passes the absolute path to the String overload; file must be non-null.
        	setToxicityFile(file.getAbsolutePath());
        }
        
        public void setToxicityFile( String path )
        {
            validate();
            // Loads the left column only; the middle and right columns fill in through the
            // selection listeners.
            moleculeView.importMolecules( path );
        }
        
        private void validate()
        {
            
        }
        
         public JPanel getPanel()
         {
            // Returns the same panel instance on every call; it is built once in initialize.
            return panel;
         }
}
