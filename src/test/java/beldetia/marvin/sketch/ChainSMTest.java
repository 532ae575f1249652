package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ChainSMTest {

    /** A click on a bond in chain mode edits it and reports the change to the canvas. */
    @Test
    public void clickOnABondReportsTheEdit() throws Exception {
        // The sketcher needs a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        final Molecule ethane = MolImporter.importMol("CC");
        final int[] ret = new int[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MSketchPane pane = new MSketchPane();
                pane.setMol(ethane);
                MolEditor ed = ((SketchPanel)pane.getMolPanel()).getEditor();
                ed.setSketchMode(new ChainSM(ed), false);
                ed.setPointedObject(new BondPO(ed.getMol().getBond(0)));
                ret[0] = ed.command(MolEditor.BUTTONDOWN, 0);
                ret[1] = ed.getMol().getBond(0).getType();
            }
        });
        assertEquals(MolBond.DOUBLE, ret[1]);
        assertEquals(2, ret[0]);
    }

    /** A pointer on the first atom of the chain still gives the chain atoms real coordinates. */
    @Test
    public void pointerOnTheFirstAtomGivesRealCoordinates() {
        Molecule chain = BondSM.createBondMol(1, new MolAtom(6), new MolAtom(6));
        ChainSM.regenerateChain(chain, new DPoint3(0, 0, 0), new CTransform3D(), new CTransform3D());
        assertFalse(Double.isNaN(chain.getAtom(1).getX()));
    }
}
