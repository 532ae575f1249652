package beldetia.marvin.sketch.swing.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.awt.GraphicsEnvironment;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Actions that follow properties the sketch panel fires (selectionChanged, winmode). */
public class PropertyActionsTest {

    private SketchPanel panel;

    private void createSketcher(final Molecule m) throws Exception {
        // The sketcher's menus need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MSketchPane pane = new MSketchPane();
                pane.setMol(m);
                panel = (SketchPanel)pane.getMolPanel();
            }
        });
    }

    private void onEventThread(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    public void reactionFragmentActionsFollowTheSelection() throws Exception {
        Molecule rxn = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC");
        rxn.clean(2, null);
        createSketcher(rxn);
        // the actions are made when their menu is first shown, before anything is selected
        final Action merge = panel.getGUIModule().getActions().getAction("mergeReactionFrags");
        final Action split = panel.getGUIModule().getActions().getAction("splitReactionFrags");
        assertFalse(merge.isEnabled());

        // select both reactants, as a drag over them does
        onEventThread(new Runnable() {
            public void run() {
                MolEditor ed = panel.getEditor();
                RxnMolecule r = RxnMolecule.getReaction(ed.getMol());
                SelectionMolecule sel = ed.getSelectionMolecule();
                for (int i = 0; i < r.getReactantCount(); i++) {
                    for (int j = 0; j < r.getReactant(i).getAtomCount(); j++) {
                        MolEditor.selectNode(r.getReactant(i).getAtom(j), sel);
                    }
                }
                ed.invokeSelectionChangedEvent();
            }
        });
        assertTrue(merge.isEnabled());
        assertFalse(split.isEnabled());
        assertEquals("Reactant", merge.getValue("target"));

        onEventThread(new Runnable() {
            public void run() {
                panel.getEditor().unselect();
                panel.getEditor().invokeSelectionChangedEvent();
            }
        });
        assertFalse(merge.isEnabled());
    }

    @Test
    public void closeFollowsTheWindowMode() throws Exception {
        createSketcher(new Molecule());
        panel.setCloseEnabled(false);
        Action close = panel.getGUIModule().getActions().getAction("close");
        assertFalse(close.isEnabled());
        // leaving the window mode enables closing outside an applet
        onEventThread(new Runnable() {
            public void run() {
                panel.setWinmode(false);
            }
        });
        assertTrue(close.isEnabled());
    }
}
