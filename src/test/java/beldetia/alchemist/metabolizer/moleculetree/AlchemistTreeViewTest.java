package beldetia.alchemist.metabolizer.moleculetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.struc.Molecule;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class AlchemistTreeViewTest {

	private static AlchemistMoleculeTreeNode node(String id, String parentId) {
		Molecule mol = new Molecule();
		mol.setProperty("SYNTHESIS_CODE", id);
		mol.setProperty("METABOLIZER_PARENTSYNTHESISCODE", parentId);
		return new AlchemistMoleculeTreeNode(mol);
	}

	private static AlchemistMoleculeTreeNode virtual(String parentId) {
		AlchemistMoleculeTreeNode v = node("virtual" + parentId, parentId);
		return v;
	}

	/** A substrate with two metabolites, one of which waits to be metabolized. */
	private static class Provider implements AlchemistTreeViewDataProvider {
		AlchemistMoleculeTreeNode asked;

		public void open() {
		}

		public void close() {
		}

		public AlchemistMoleculeTreeNode[] getTreeData(AlchemistMoleculeTreeNode parentNode,
				AlchemistProgressMonitor progressMonitor) {
			if (parentNode == null) {
				return new AlchemistMoleculeTreeNode[] {node("s1", null), node("m1(s1)", "s1"),
						node("m2(s1)", "s1"), virtual("m2(s1)")};
			}
			asked = parentNode;
			// the metabolizer gives the parent again before its metabolites
			return new AlchemistMoleculeTreeNode[] {node(parentNode.getUniqueID(), null),
					node("m3(m2(s1))", parentNode.getUniqueID())};
		}

		public AlchemistMoleculeTreeNode[] addSubstrate(Molecule mol) {
			throw new UnsupportedOperationException();
		}

		public void removeSubstrate(String synthesisCode) {
			throw new UnsupportedOperationException();
		}

		public AlchemistMoleculeTreeNode[] updateSubstrate(String oldSynthesisCode, Molecule mol) {
			throw new UnsupportedOperationException();
		}
	}

	@Test
	public void nodesHangBelowTheirParentsAndExpandCollapse() {
		AlchemistTreeView view = new AlchemistTreeView();
		view.setDataProvider(new Provider());
		AlchemistMoleculeTreeNode root = (AlchemistMoleculeTreeNode) view.getModel().getRoot();
		assertEquals(1, root.getChildCount());
		AlchemistMoleculeTreeNode s1 = (AlchemistMoleculeTreeNode) root.getChildAt(0);
		assertEquals(2, s1.getChildCount());
		assertEquals("m2(s1)", ((AlchemistMoleculeTreeNode) s1.getChildAt(1)).getUniqueID());
		// the substrate is shown with its metabolites
		assertTrue(view.isExpanded(new TreePath(s1.getPath())));

		view.collapseAll();
		assertFalse(view.isExpanded(new TreePath(s1.getPath())));
		view.expandAll();
		assertTrue(view.isExpanded(new TreePath(s1.getPath())));
		// a node whose metabolites are not made yet stays collapsed
		AlchemistMoleculeTreeNode m2 = (AlchemistMoleculeTreeNode) s1.getChildAt(1);
		assertFalse(view.isExpanded(new TreePath(m2.getPath())));
	}

	@Test
	public void expandingAWaitingNodeLoadsItsMetabolites() throws Exception {
		final AlchemistTreeView view = new AlchemistTreeView();
		Provider provider = new Provider();
		view.setDataProvider(provider);
		AlchemistMoleculeTreeNode s1 = (AlchemistMoleculeTreeNode) ((AlchemistMoleculeTreeNode) view.getModel().getRoot()).getChildAt(0);
		final AlchemistMoleculeTreeNode m2 = (AlchemistMoleculeTreeNode) s1.getChildAt(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.expandPath(new TreePath(m2.getPath()));
			}
		});
		for (int i = 0; i < 100 && !m2.isChildrenLoaded(); i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		}
		assertSame(m2, provider.asked);
		assertTrue(m2.isChildrenLoaded());
		assertFalse(m2.isLoading());
		// the virtual child is replaced by the metabolite; the repeated parent is left out
		assertEquals(1, m2.getChildCount());
		assertEquals("m3(m2(s1))", ((AlchemistMoleculeTreeNode) m2.getChildAt(0)).getUniqueID());
		assertEquals(2, s1.getChildCount());
		assertTrue(view.isExpanded(new TreePath(m2.getPath())));
	}

	@Test
	public void excludedNodesLeaveTheIterationAndCanBeIncludedAgain() {
		AlchemistTreeView view = new AlchemistTreeView();
		view.setDataProvider(new Provider());
		AlchemistMoleculeTreeNode s1 = (AlchemistMoleculeTreeNode) ((AlchemistMoleculeTreeNode) view.getModel().getRoot()).getChildAt(0);
		view.setSelectionPath(new TreePath(((AlchemistMoleculeTreeNode) s1.getChildAt(0)).getPath()));
		view.excludeSelectedMolecules();
		assertEquals(2, count(view));
		view.includeSelectedMolecules();
		assertEquals(3, count(view));
	}

	private static int count(AlchemistTreeView view) {
		int n = 0;
		for (java.util.Iterator<Molecule> it = view.iterator(); it.hasNext(); it.next()) {
			n++;
		}
		return n;
	}
}
