/*
 * Starts R-logic editing through the panel's doRlogic. It is enabled only if the editor allows a
 * molecule that holds a single MolAtom(115), and this check runs again whenever the panel changes.
 * The popup offers this same instance only for an empty context selection on a simple molecule.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RLogicAction extends AbstractSketchAction implements PopupActionProvider {

    public RLogicAction() {
    }

    public RLogicAction(SketchPanel panel) {
        super(panel);
        init();
    }

    private void init() {
        MolAtom ma = new MolAtom(115);
        setEnabled(getEditor().isAllowed(new Molecule(null, ma)));
    }

    /**
     * The enabled state depends on the panel's editor, so it is computed again after the panel is
     * replaced.
     */
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        init();
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doRlogic();
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument selection = lookupSelectionDocument(context);
        // Returns the shared instance rather than a copy; null means no popup entry is provided.
        if (selection.isEmpty() && getEditor().getSelectionDocument().isSimpleMolecule()) return this;
        return null;
    }
}
