package beldetia.alchemist.metabolizer.moleculetree;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;

import javax.swing.tree.TreePath;

import org.junit.Test;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.struc.Molecule;

public class AlchemistTreeViewTest {

    private static AlchemistMoleculeTreeNode node(String id, String parentID) {
        AlchemistMoleculeTreeNode n = new AlchemistMoleculeTreeNode(id);
        n.setParentID(parentID);
        return n;
    }

    /** Metabolites loaded for a substrate removed meanwhile do not come back as substrates. */
    @Test(timeout = 60000)
    public void metabolitesOfRemovedSubstrateAreDropped() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final AlchemistTreeViewDataProvider provider = new AlchemistTreeViewDataProvider() {
            public void open() {}
            public void close() {}
            public AlchemistMoleculeTreeNode[] getTreeData(AlchemistMoleculeTreeNode parent, AlchemistProgressMonitor m) {
                if (parent == null) {
                    return new AlchemistMoleculeTreeNode[] {node("S", null), node("virtualS", "S")};
                }
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return new AlchemistMoleculeTreeNode[] {node("M", "S")};
            }
            public AlchemistMoleculeTreeNode[] addSubstrate(Molecule mol) { return null; }
            public void removeSubstrate(String code) {}
            public AlchemistMoleculeTreeNode[] updateSubstrate(String code, Molecule mol) { return null; }
        };
        final AlchemistTreeView view = new AlchemistTreeView();
        final AlchemistMoleculeTreeNode[] substrate = new AlchemistMoleculeTreeNode[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                view.setDataProvider(provider);
                substrate[0] = (AlchemistMoleculeTreeNode) ((AlchemistMoleculeTreeNode) view.getModel().getRoot()).getChildAt(0);
                view.expandPath(new TreePath(substrate[0].getPath()));
                view.removeSubstrate("S");
            }
        });
        release.countDown();
        while (substrate[0].isLoading()) {
            Thread.sleep(10);
        }
        // the loaded nodes are placed in the same event as the loading mark is cleared
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(0, ((AlchemistMoleculeTreeNode) view.getModel().getRoot()).getChildCount());
    }
}
