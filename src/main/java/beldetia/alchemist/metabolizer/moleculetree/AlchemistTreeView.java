package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.metabolizer.MetabolizerCalculator;
import beldetia.metabolizer.MetabolizerException;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree view of metabolites: each substrate hangs below a hidden root and each
 * metabolite below the molecule it was formed from. The nodes are drawn as
 * molecule cells by {@link AlchemistMoleculeTreeCellRenderer}, which reads the
 * display settings from the client properties of this tree; every setting
 * change fires a property change under its property name.
 * <p>
 * A node whose only child is a virtual placeholder is expanded by asking the
 * data provider for its metabolites.
 */
public class AlchemistTreeView extends JTree {

	private static final long serialVersionUID = 1L;

	/**
	 * The node colour of the cell borders.
	 */
	public enum BorderType {
		NONE, ACCUMULATION, HIGHEST_ACCUMULATION, PRODUCTION
	}

	/**
	 * The text shown as the node caption.
	 */
	public enum NodeCaptionDataType {
		SYNTHESISCODE, EXACTMASS
	}

	private static final String ZOOM_FACTOR = "AlchemistTreeView_ZoomFactor";
	private static final String SHOW_MOLECULE = "AlchemistTreeView_ShowMolecule";
	private static final String SHOW_NODE_CAPTION = "AlchemistTreeView_ShowNodeCaption";
	private static final String NODE_CAPTION_DATA = "AlchemistTreeView_NodeCaptionData";
	private static final String SHOW_STATUSBAR = "AlchemistTreeView_ShowStatusbar";
	private static final String SHOW_BORDER = "AlchemistTreeView_ShowBorder";
	private static final String BORDER_TYPE = "AlchemistTreeView_BorderType";
	private static final String MINOR_LIMIT = "AlchemistTreeView_MinorMetaboliteLimit";
	private static final String MAJOR_LIMIT = "AlchemistTreeView_MajorMetaboliteLimit";
	private static final String SHOW_EXCLUDED = "AlchemistTreeView_ShowExluded";
	private static final String SHOW_STEP_LINES = "AlchemistTreeView_ShowStepLines";
	private static final String SHOW_NODE_LINES = "AlchemistTreeView_ShowNodeLines";
	private static final String MAGNIFIER_MODE = "AlchemistTreeView_MagnifierMode";
	private static final String DETAILED_MODE = "AlchemistTreeView_DetailedMode";

	private static final float DEFAULT_ZOOM = 1.0f;

	private static final float MINIMUM_ZOOM = 0.1f;

	/** The magnifier shows the molecule under the mouse at this many times the cell size. */
	private static final int MAGNIFICATION = 3;

	private static final int MAGNIFIER_SIZE = 100;

	private AlchemistTreeViewDataProvider dataProvider = null;

	private final AlchemistProgressMonitor progressMonitor = new AlchemistProgressMonitor();

	private final Set<AlchemistMoleculeTreeNode> loadingNodes = new HashSet<AlchemistMoleculeTreeNode>();

	/** Copies the progress of the monitor into the loading nodes while any node loads. */
	private final Timer loadingTimer = new Timer(200, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			synchronized (loadingNodes) {
				for (AlchemistMoleculeTreeNode node : loadingNodes) {
					node.setLoadPercentage(progressMonitor.getProgressPercent());
				}
			}
			repaint();
		}
	});

	private Map<String, String> reactionNameMap = new HashMap<String, String>();

	private String terminationCondition = null;

	private final JPopupMenu exportMenu = new JPopupMenu();

	private Point magnifierPoint = null;

	private AlchemistMoleculeTreeNode magnifiedNode = null;

	private Molecule magnifiedMolecule = null;

	public AlchemistTreeView() {
		super(new IterableDefaultTreeModel(new AlchemistMoleculeTreeNode("root")));
		setRootVisible(false);
		setShowsRootHandles(true);
		setRowHeight(0);
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setBackground(Color.WHITE);
		putClientProperty(ZOOM_FACTOR, Float.valueOf(DEFAULT_ZOOM));
		putClientProperty(SHOW_MOLECULE, Boolean.TRUE);
		putClientProperty(SHOW_NODE_CAPTION, Boolean.TRUE);
		putClientProperty(NODE_CAPTION_DATA, NodeCaptionDataType.SYNTHESISCODE);
		putClientProperty(SHOW_STATUSBAR, Boolean.FALSE);
		putClientProperty(SHOW_BORDER, Boolean.TRUE);
		putClientProperty(BORDER_TYPE, BorderType.ACCUMULATION);
		putClientProperty(MINOR_LIMIT, Float.valueOf(1));
		putClientProperty(MAJOR_LIMIT, Float.valueOf(10));
		putClientProperty(SHOW_EXCLUDED, Boolean.TRUE);
		putClientProperty(SHOW_STEP_LINES, Boolean.FALSE);
		putClientProperty(SHOW_NODE_LINES, Boolean.TRUE);
		putClientProperty("JTree.lineStyle", "Angled");
		putClientProperty(MAGNIFIER_MODE, Boolean.FALSE);
		putClientProperty(DETAILED_MODE, Boolean.FALSE);
		setCellRenderer(new AlchemistMoleculeTreeCellRenderer() {
			private final JPanel hidden = new JPanel();

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				// a hidden excluded node takes no room in the tree
				if (!isExcludedNodesVisible() && value instanceof AlchemistMoleculeTreeNode
						&& ((AlchemistMoleculeTreeNode) value).isExcluded()) {
					hidden.setPreferredSize(new Dimension(0, 0));
					return hidden;
				}
				return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			}
		});
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) event.getPath().getLastPathComponent();
				if (hasVirtualChild(node) && dataProvider != null) {
					if (!node.isLoading()) {
						loadChildren(event.getPath());
					}
					// the node is expanded when its metabolites are in the tree
					throw new ExpandVetoException(event);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
		MouseAdapter mouseHandler = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showExportMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				showExportMenu(e);
			}

			public void mouseMoved(MouseEvent e) {
				if (isMagnifierMode()) {
					magnifierPoint = e.getPoint();
					repaint();
				}
			}

			public void mouseExited(MouseEvent e) {
				if (magnifierPoint != null) {
					magnifierPoint = null;
					repaint();
				}
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	private boolean isTrue(String property) {
		return Boolean.TRUE.equals(getClientProperty(property));
	}

	/**
	 * Sets a display setting that changes the size of the cells and lays the
	 * rows out again.
	 */
	private void putSizeProperty(String property, Object value) {
		putClientProperty(property, value);
		// a changed row height setting makes the tree measure every row again
		setRowHeight(getRowHeight() == 0 ? -1 : 0);
		repaint();
	}

	private void putDisplayProperty(String property, Object value) {
		putClientProperty(property, value);
		repaint();
	}

	private IterableDefaultTreeModel getTreeModel() {
		return (IterableDefaultTreeModel) getModel();
	}

	private AlchemistMoleculeTreeNode getRoot() {
		return (AlchemistMoleculeTreeNode) getModel().getRoot();
	}

	private static boolean hasVirtualChild(AlchemistMoleculeTreeNode node) {
		return node.getChildCount() > 0
				&& ("virtual" + node.getUniqueID()).equalsIgnoreCase(((AlchemistMoleculeTreeNode) node.getChildAt(0)).getUniqueID());
	}

	// => data

	/**
	 * Shows the nodes of the provider: the substrates and what the provider
	 * gives for them.
	 */
	public void setDataProvider(AlchemistTreeViewDataProvider provider) {
		AlchemistMoleculeTreeNode[] nodes;
		try {
			nodes = provider.getTreeData(null, progressMonitor);
		} catch (IOException e) {
			AlchemistError.showError("Can not read the metabolites", e);
			nodes = new AlchemistMoleculeTreeNode[0];
		}
		setDataProvider(provider, nodes);
	}

	/**
	 * Shows the given nodes; the provider gives the metabolites of the nodes
	 * expanded later.
	 */
	public void setDataProvider(AlchemistTreeViewDataProvider provider, AlchemistMoleculeTreeNode[] nodes) {
		this.dataProvider = provider;
		applyTerminationCondition();
		setModel(new IterableDefaultTreeModel(new AlchemistMoleculeTreeNode("root")));
		addNodes(nodes);
		// the substrates are shown with their first metabolites
		for (int i = 0; i < getRoot().getChildCount(); i++) {
			AlchemistMoleculeTreeNode substrate = (AlchemistMoleculeTreeNode) getRoot().getChildAt(i);
			if (!hasVirtualChild(substrate) && substrate.getChildCount() > 0) {
				expandPath(new TreePath(substrate.getPath()));
			}
		}
	}

	/**
	 * Empties the tree and leaves the data provider; the owner of the provider
	 * closes it.
	 */
	public void close() {
		dataProvider = null;
		synchronized (loadingNodes) {
			loadingNodes.clear();
		}
		loadingTimer.stop();
		magnifiedNode = null;
		magnifiedMolecule = null;
		setModel(new IterableDefaultTreeModel(new AlchemistMoleculeTreeNode("root")));
		MetabolizerCalculator.getInstance().clear();
	}

	/**
	 * Adds the nodes below their parents, found by the parent synthesis code
	 * among the nodes in the tree and the nodes added before them. A node
	 * without a parent in the tree becomes a substrate; a node whose synthesis
	 * code is already in the tree is left out.
	 */
	public void addNodes(AlchemistMoleculeTreeNode[] nodes) {
		IterableDefaultTreeModel model = getTreeModel();
		synchronized (model) {
			Map<String, AlchemistMoleculeTreeNode> nodeMap = new HashMap<String, AlchemistMoleculeTreeNode>();
			Enumeration<?> e = getRoot().breadthFirstEnumeration();
			while (e.hasMoreElements()) {
				AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) e.nextElement();
				if (node != getRoot()) {
					nodeMap.put(node.getUniqueID(), node);
				}
			}
			for (int i = 0; i < nodes.length; i++) {
				if (nodeMap.containsKey(nodes[i].getUniqueID())) {
					continue;
				}
				AlchemistMoleculeTreeNode parent = nodes[i].getParentID() == null ? null : nodeMap.get(nodes[i].getParentID());
				if (parent == null) {
					parent = getRoot();
				}
				model.insertNodeInto(nodes[i], parent, parent.getChildCount());
				nodeMap.put(nodes[i].getUniqueID(), nodes[i]);
			}
		}
		updateAccumulations();
	}

	public void removeNodeFromParent(AlchemistMoleculeTreeNode node) {
		getTreeModel().removeNodeFromParent(node);
		updateAccumulations();
	}

	/**
	 * Hands the molecules of the tree (but the excluded ones) to the calculator
	 * that colours the borders and finds the major metabolites.
	 */
	private void updateAccumulations() {
		MetabolizerCalculator.getInstance().setAccumulations(getTreeModel());
		repaint();
	}

	/**
	 * The molecules of the non-excluded nodes, parents before children.
	 */
	public Iterator<Molecule> iterator() {
		return getTreeModel().iterator();
	}

	/**
	 * The molecules whose accumulation is within the major metabolite limit
	 * (a percent) of the highest accumulation of their tree.
	 */
	public Molecule[] getMajorMetabolites() {
		MetabolizerCalculator.getInstance().setAccumulations(getTreeModel());
		return MetabolizerCalculator.getInstance().calculateMajorMetabolites(getTreeModel(),
				((Float) getClientProperty(MAJOR_LIMIT)).floatValue() * 0.01f);
	}

	public AlchemistProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	/**
	 * Shows the node as loading, with the progress of the tree's monitor, or
	 * as loaded.
	 */
	public void setNodeLoading(AlchemistMoleculeTreeNode node, boolean loading) {
		synchronized (loadingNodes) {
			node.setLoading(loading);
			if (loading) {
				progressMonitor.reset();
				node.setLoadPercentage(0);
				loadingNodes.add(node);
				loadingTimer.start();
			} else {
				loadingNodes.remove(node);
				if (loadingNodes.isEmpty()) {
					loadingTimer.stop();
				}
			}
		}
		repaint();
	}

	/**
	 * Asks the data provider for the metabolites of the node at the path,
	 * off the event thread, and puts them in place of the virtual child.
	 */
	private void loadChildren(final TreePath path) {
		final AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) path.getLastPathComponent();
		final AlchemistTreeViewDataProvider provider = dataProvider;
		setNodeLoading(node, true);
		Thread loader = new Thread(new Runnable() {
			public void run() {
				AlchemistMoleculeTreeNode[] children = null;
				try {
					children = provider.getTreeData(node, progressMonitor);
				} catch (IOException e) {
					AlchemistError.showError("Can not read the metabolites", e);
				}
				final AlchemistMoleculeTreeNode[] result = children;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setNodeLoading(node, false);
						// the tree was emptied or replaced, or the node removed, while loading
						if (provider != dataProvider || result == null || node.getRoot() != getRoot()) {
							return;
						}
						AlchemistMoleculeTreeNode virtual = (AlchemistMoleculeTreeNode) node.getChildAt(0);
						addNodes(result);
						removeNodeFromParent(virtual);
						node.setChildrenLoaded(true);
						expandPath(path);
					}
				});
			}
		});
		loader.setPriority(Thread.NORM_PRIORITY - 1);
		loader.start();
	}

	// <= data

	// => substrates

	public void addSubstrate(Molecule mol) {
		addNodes(dataProvider.addSubstrate(mol));
	}

	/**
	 * Replaces the substrate of the synthesis code, and its metabolites, with
	 * the new molecule in the same place.
	 */
	public void updateSubstrate(String synthesisCode, Molecule mol) {
		AlchemistMoleculeTreeNode[] nodes = dataProvider.updateSubstrate(synthesisCode, mol);
		AlchemistMoleculeTreeNode old = findSubstrate(synthesisCode);
		int index = getRoot().getChildCount();
		if (old != null) {
			index = getRoot().getIndex(old);
			getTreeModel().removeNodeFromParent(old);
		}
		MetabolizerCalculator.getInstance().removeTreeData(synthesisCode);
		if (nodes.length > 0) {
			getTreeModel().insertNodeInto(nodes[0], getRoot(), index);
		}
		addNodes(nodes);
	}

	public void removeSubstrate(String synthesisCode) {
		dataProvider.removeSubstrate(synthesisCode);
		AlchemistMoleculeTreeNode node = findSubstrate(synthesisCode);
		if (node != null) {
			MetabolizerCalculator.getInstance().removeTreeData(synthesisCode);
			removeNodeFromParent(node);
		}
	}

	private AlchemistMoleculeTreeNode findSubstrate(String synthesisCode) {
		for (int i = 0; i < getRoot().getChildCount(); i++) {
			AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) getRoot().getChildAt(i);
			if (synthesisCode.equalsIgnoreCase(node.getUniqueID())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * The Chemical Terms expression that stops the metabolism of the nodes
	 * expanded from now on.
	 */
	public void setTerminationCondition(String condition) {
		this.terminationCondition = condition;
		applyTerminationCondition();
	}

	private void applyTerminationCondition() {
		if (dataProvider instanceof AlchemistTreeViewInteractiveDataProvider
				&& ((AlchemistTreeViewInteractiveDataProvider) dataProvider).getMetabolizer() != null) {
			try {
				((AlchemistTreeViewInteractiveDataProvider) dataProvider).getMetabolizer().setTermCondition(terminationCondition);
			} catch (MetabolizerException e) {
				AlchemistError.showError("Invalid termination condition", e);
			}
		}
	}

	/**
	 * The reaction names by reaction synthesis code, shown in the details of
	 * the nodes.
	 */
	public void setReactionNameMap(Map<String, String> reactionNameMap) {
		this.reactionNameMap = reactionNameMap;
	}

	// <= substrates

	// => exclusion

	public void excludeSelectedMolecules() {
		setSelectedExcluded(true);
	}

	public void includeSelectedMolecules() {
		setSelectedExcluded(false);
	}

	private void setSelectedExcluded(boolean excluded) {
		TreePath[] paths = getSelectionPaths();
		if (paths == null) {
			return;
		}
		for (int i = 0; i < paths.length; i++) {
			AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) paths[i].getLastPathComponent();
			if (excluded) {
				getTreeModel().excludeNode(node);
				if (!isExcludedNodesVisible()) {
					collapsePath(paths[i]);
				}
			} else {
				getTreeModel().includeNode(node);
			}
			getTreeModel().nodeChanged(node);
		}
		updateAccumulations();
	}

	public boolean isExcludedNodesVisible() {
		return isTrue(SHOW_EXCLUDED);
	}

	public void toggleExcludedNodesVisible() {
		boolean visible = !isExcludedNodesVisible();
		if (!visible) {
			// the metabolites of a hidden node are hidden with it
			Iterator<AlchemistMoleculeTreeNode> it = nodesOf(getRoot()).iterator();
			while (it.hasNext()) {
				AlchemistMoleculeTreeNode node = it.next();
				if (node.isExcluded()) {
					collapsePath(new TreePath(node.getPath()));
				}
			}
		}
		putSizeProperty(SHOW_EXCLUDED, Boolean.valueOf(visible));
	}

	private static List<AlchemistMoleculeTreeNode> nodesOf(AlchemistMoleculeTreeNode root) {
		List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();
		Enumeration<?> e = root.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			list.add((AlchemistMoleculeTreeNode) e.nextElement());
		}
		return list;
	}

	// <= exclusion

	// => expansion

	/**
	 * Expands every node whose metabolites are in the tree; nodes waiting to
	 * be metabolized stay collapsed.
	 */
	public void expandAll() {
		Iterator<AlchemistMoleculeTreeNode> it = nodesOf(getRoot()).iterator();
		while (it.hasNext()) {
			AlchemistMoleculeTreeNode node = it.next();
			if (node != getRoot() && node.getChildCount() > 0 && !hasVirtualChild(node)
					&& (isExcludedNodesVisible() || !node.isExcluded())) {
				expandPath(new TreePath(node.getPath()));
			}
		}
	}

	public void collapseAll() {
		List<AlchemistMoleculeTreeNode> nodes = nodesOf(getRoot());
		// children first, so that each collapsed node keeps its children collapsed
		for (int i = nodes.size() - 1; i >= 0; i--) {
			if (nodes.get(i) != getRoot()) {
				collapsePath(new TreePath(nodes.get(i).getPath()));
			}
		}
	}

	// <= expansion

	// => export

	/**
	 * Offers the exporters in the popup menu of the tree.
	 */
	public void addExporters(MoleculeTreeExporter[] exporters) {
		for (int i = 0; i < exporters.length; i++) {
			final MoleculeTreeExporter exporter = exporters[i];
			JMenuItem item = new JMenuItem(exporter.getExporterName());
			item.setToolTipText(exporter.getExporterDescription());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exportTreeData(exporter);
				}
			});
			exportMenu.add(item);
		}
	}

	private void showExportMenu(MouseEvent e) {
		if (e.isPopupTrigger() && exportMenu.getComponentCount() > 0) {
			int count = getSelectionCount();
			for (int i = 0; i < exportMenu.getComponentCount(); i++) {
				exportMenu.getComponent(i).setEnabled(count > 0);
			}
			exportMenu.show(this, e.getX(), e.getY());
		}
	}

	/**
	 * Asks for a file and a format and writes the export of the exporter into
	 * it.
	 */
	public void exportTreeData(MoleculeTreeExporter exporter) {
		AlchemistFileChooser chooser = new AlchemistFileChooser();
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setDialogTitle(exporter.getExporterName());
		FileFilter[] filters = exporter.getSupportedFileFilters();
		chooser.addFileFilters(filters);
		if (filters.length > 0) {
			chooser.setFileFilter(filters[0]);
		}
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		String format = "mrv";
		if (chooser.getFileFilter() instanceof MolFileFilter) {
			MolFileFilter filter = (MolFileFilter) chooser.getFileFilter();
			format = filter.getFormat();
			if (!file.getName().endsWith("." + filter.getExtension())) {
				file = new File(file.getPath() + "." + filter.getExtension());
			}
		}
		exporter.export(this, file, format);
	}

	// <= export

	// => display settings

	public void setMajorMetaboliteLimit(float limit) {
		putDisplayProperty(MAJOR_LIMIT, Float.valueOf(limit));
	}

	public void setMinorMetaboliteLimit(float limit) {
		putDisplayProperty(MINOR_LIMIT, Float.valueOf(limit));
	}

	/**
	 * Enlarges the cells by the given percent of their normal size.
	 */
	public void increaseZoom(int percent) {
		float zoom = ((Float) getClientProperty(ZOOM_FACTOR)).floatValue();
		putSizeProperty(ZOOM_FACTOR, Float.valueOf(zoom + percent / 100f));
	}

	/**
	 * Shrinks the cells by the given percent of their normal size, down to a
	 * tenth.
	 */
	public void decreaseZoom(int percent) {
		float zoom = ((Float) getClientProperty(ZOOM_FACTOR)).floatValue();
		putSizeProperty(ZOOM_FACTOR, Float.valueOf(Math.max(MINIMUM_ZOOM, zoom - percent / 100f)));
	}

	public void resetZoom() {
		putSizeProperty(ZOOM_FACTOR, Float.valueOf(DEFAULT_ZOOM));
	}

	public boolean isMoleculesVisible() {
		return isTrue(SHOW_MOLECULE);
	}

	public void toggleMoleculesVisible() {
		putSizeProperty(SHOW_MOLECULE, Boolean.valueOf(!isMoleculesVisible()));
	}

	public boolean isNodeCaptionVisible() {
		return isTrue(SHOW_NODE_CAPTION);
	}

	public void setNodeCaptionVisible(boolean visible) {
		putSizeProperty(SHOW_NODE_CAPTION, Boolean.valueOf(visible));
	}

	public NodeCaptionDataType getNodeCaptionDataType() {
		return (NodeCaptionDataType) getClientProperty(NODE_CAPTION_DATA);
	}

	public void setNodeCaptionDataType(NodeCaptionDataType type) {
		putDisplayProperty(NODE_CAPTION_DATA, type);
	}

	public boolean isNodeStatusBarVisible() {
		return isTrue(SHOW_STATUSBAR);
	}

	public void toggleNodeStatusBarVisible() {
		putSizeProperty(SHOW_STATUSBAR, Boolean.valueOf(!isNodeStatusBarVisible()));
	}

	public boolean isNodeBorderVisible() {
		return isTrue(SHOW_BORDER);
	}

	public void setNodeBorderVisible(boolean visible) {
		putDisplayProperty(SHOW_BORDER, Boolean.valueOf(visible));
	}

	public void toggleNodeBorderVisible() {
		setNodeBorderVisible(!isNodeBorderVisible());
	}

	public BorderType getBorderType() {
		return (BorderType) getClientProperty(BORDER_TYPE);
	}

	public void setBorderType(BorderType type) {
		putDisplayProperty(BORDER_TYPE, type);
	}

	public boolean isNodeLinesVisible() {
		return isTrue(SHOW_NODE_LINES);
	}

	public void toggleNodeLinesVisible() {
		boolean visible = !isNodeLinesVisible();
		putClientProperty("JTree.lineStyle", visible ? "Angled" : "None");
		putDisplayProperty(SHOW_NODE_LINES, Boolean.valueOf(visible));
	}

	public boolean isSeparatorLinesVisible() {
		return isTrue(SHOW_STEP_LINES);
	}

	public void toggleSeparatorLinesVisible() {
		putDisplayProperty(SHOW_STEP_LINES, Boolean.valueOf(!isSeparatorLinesVisible()));
	}

	public boolean isMagnifierMode() {
		return isTrue(MAGNIFIER_MODE);
	}

	public void toggleMagnifierMode() {
		magnifierPoint = null;
		putDisplayProperty(MAGNIFIER_MODE, Boolean.valueOf(!isMagnifierMode()));
	}

	/**
	 * In detailed mode the tooltip of a node tells its reaction and values.
	 */
	public boolean isDetailedMode() {
		return isTrue(DETAILED_MODE);
	}

	public void toggleDetailedMode() {
		boolean detailed = !isDetailedMode();
		if (detailed) {
			ToolTipManager.sharedInstance().registerComponent(this);
		} else {
			ToolTipManager.sharedInstance().unregisterComponent(this);
		}
		putDisplayProperty(DETAILED_MODE, Boolean.valueOf(detailed));
	}

	// <= display settings

	// => painting

	@Override
	public String getToolTipText(MouseEvent event) {
		if (!isDetailedMode()) {
			return null;
		}
		TreePath path = getPathForLocation(event.getX(), event.getY());
		if (path == null) {
			return null;
		}
		AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) path.getLastPathComponent();
		String code = node.getUniqueID();
		String reaction = null;
		// a metabolite's code is the reaction code followed by the parent code in brackets
		if (code != null && code.indexOf('(') > 0) {
			String reactionCode = code.substring(0, code.indexOf('('));
			reaction = reactionNameMap.containsKey(reactionCode) ? reactionNameMap.get(reactionCode) : reactionCode;
		}
		StringBuffer text = new StringBuffer("<html><b>" + code + "</b>");
		if (reaction != null) {
			text.append("<br>Reaction: " + reaction);
		}
		text.append("<br>Level: " + node.getSynthesisLevel());
		text.append("<br>Exact mass: " + node.getProperty("EXACT_MASS"));
		text.append("<br>Production: " + node.getProduction());
		text.append("<br>Accumulation: " + node.getAccumulation());
		if (node.isExcluded()) {
			text.append("<br>Excluded");
		}
		text.append("</html>");
		return text.toString();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (isSeparatorLinesVisible()) {
				paintStepLines(g2);
			}
			if (isMagnifierMode() && magnifierPoint != null) {
				paintMagnifier(g2);
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Draws a line before each metabolic step: at the left side of the
	 * leftmost cell of each depth.
	 */
	private void paintStepLines(Graphics2D g2) {
		Map<Integer, Integer> stepX = new HashMap<Integer, Integer>();
		for (int row = 0; row < getRowCount(); row++) {
			TreePath path = getPathForRow(row);
			Rectangle bounds = getPathBounds(path);
			if (bounds == null) {
				continue;
			}
			Integer depth = Integer.valueOf(path.getPathCount());
			if (!stepX.containsKey(depth) || stepX.get(depth).intValue() > bounds.x) {
				stepX.put(depth, Integer.valueOf(bounds.x));
			}
		}
		g2.setColor(Color.LIGHT_GRAY);
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {4f, 4f}, 0f));
		Rectangle clip = g2.getClipBounds();
		int top = clip == null ? 0 : clip.y;
		int bottom = clip == null ? getHeight() : clip.y + clip.height;
		for (Map.Entry<Integer, Integer> step : stepX.entrySet()) {
			if (step.getKey().intValue() > 2) {
				int x = step.getValue().intValue() - 2;
				g2.drawLine(x, top, x, bottom);
			}
		}
	}

	/**
	 * Draws the molecule under the mouse enlarged beside the mouse.
	 */
	private void paintMagnifier(Graphics2D g2) {
		TreePath path = getPathForLocation(magnifierPoint.x, magnifierPoint.y);
		if (path == null) {
			return;
		}
		AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) path.getLastPathComponent();
		if (node != magnifiedNode) {
			magnifiedNode = node;
			magnifiedMolecule = node.getMolecule();
		}
		float zoom = ((Float) getClientProperty(ZOOM_FACTOR)).floatValue();
		int size = (int) (MAGNIFIER_SIZE * zoom * MAGNIFICATION);
		int x = magnifierPoint.x + 16;
		int y = magnifierPoint.y + 16;
		Rectangle visible = getVisibleRect();
		if (x + size > visible.x + visible.width) {
			x = Math.max(visible.x, magnifierPoint.x - size - 16);
		}
		if (y + size > visible.y + visible.height) {
			y = Math.max(visible.y, magnifierPoint.y - size - 16);
		}
		g2.setColor(Color.WHITE);
		g2.fillRect(x, y, size, size);
		AlchemistMoleculePainter.drawMolecule(x + 2, y + 2, magnifiedMolecule, g2, size - 4, size - 4);
		g2.setColor(Color.DARK_GRAY);
		g2.drawRect(x, y, size - 1, size - 1);
	}

	// <= painting
}
