/*
 * Shows and edits a reaction's example molecules in a panel that wraps a molecule editor.
 * refreshInformations reads the EXAMPLE property text from a reaction and imports it into the
 * editor, and it clears the editor when the reaction or the property is null. The property-change
 * support built here is handed to the molecule editor and has the owning ReactionEditorPanel as
 * listener, so the editor's events reach that panel. The selected state, the molecules and the
 * editing actions pass straight through from the molecule editor.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Editor for reaction examples.
 */

public class ReactionExampleEditor {

     public static final String PROPERTY_KEY_EDIT_MODE_CHANGED = "ReactionExampleEditor_EditModeChanged";

	private static final long serialVersionUID = -9086064109602939575L;

    private AlchemistMoleculeEditor moleculeEditor = null;
    private final ReactionEditorPanel reactionEditorPanel;
    
    private SwingPropertyChangeSupport propertyChangeSupport = null;

    
    public JPanel getExamplePanel() {
        return examplePanel;
    }


    private JPanel examplePanel = new JPanel();


    ReactionExampleEditor(ReactionEditorPanel reactionEditorPanel) {
        this.reactionEditorPanel = reactionEditorPanel;
            // Has to exist before the molecule editor is constructed, because the editor takes it
            // as an argument.
            propertyChangeSupport = new SwingPropertyChangeSupport(this);
            moleculeEditor = new AlchemistMoleculeEditor(1,1, false, propertyChangeSupport);
        
        initialize();
    }



    private void initialize() {

        // From here on, events fired through this support reach the owning panel.
        propertyChangeSupport.addPropertyChangeListener(reactionEditorPanel);
        
        examplePanel.setLayout(new BorderLayout());
        examplePanel.add(moleculeEditor, BorderLayout.CENTER);
    }

    public void clearInformations() {
        moleculeEditor.clear();
    }
      

    /**
     * Synchronized, so two refreshes on one instance cannot interleave their import or clear
     * calls.
     */
    public synchronized void refreshInformations(Molecule ms)    {
        String ex = getExamples(ms);
        if (ex != null)    {

            // getBytes uses the platform default charset when it encodes the stored example text.
            ByteArrayInputStream bas = new ByteArrayInputStream(ex.getBytes());
            moleculeEditor.importMolecules(bas);

        } else    {
            moleculeEditor.clear();
        }
    }

    public boolean isExampleSelected(){
    	return moleculeEditor.isMoleculeSelected();
    }
    
    private  String getExamples(Molecule originalReaction) {        
        if (originalReaction == null)
            return null;
        else {
            // Missing property gives null, which makes refreshInformations clear the editor.
            if (originalReaction.getProperty(Properties.PROPERTY_EXAMPLE) != null) {
                return originalReaction.getProperty(Properties.PROPERTY_EXAMPLE);
            }
        }
        return null;
    }

    public Molecule[] getMolecules(){
    	return moleculeEditor.getMolecules();
    }
    
    /**
     * Returns the molecule editor's own action object, so enabling or firing it acts on that
     * editor.
     */
    public AbstractAction getADD_MOLECULE_ACTION(){
    	return moleculeEditor.getADD_MOLECULE_ACTION();    	
    }
    public AbstractAction getAPPLY_MOLECULE_EDIT_ACTION(){
    	return moleculeEditor.getAPPLY_MOLECULE_EDIT_ACTION();
    }
    public AbstractAction getCANCEL_MOLECULE_EDIT_ACTION(){
    	return moleculeEditor.getCANCEL_MOLECULE_EDIT_ACTION();
    }
    public AbstractAction getEDIT_MOLECULE_ACTION(){
    	return moleculeEditor.getEDIT_MOLECULE_ACTION();
    }
    public AbstractAction getREMOVE_MOLECULE_ACTION(){
    	return moleculeEditor.getREMOVE_MOLECULE_ACTION();
    }
    
}
