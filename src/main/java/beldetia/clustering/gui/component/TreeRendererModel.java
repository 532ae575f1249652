package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.MWrapNode;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The model that should be assignet to a TreeRenderer which is the table cell
 * renderer that's used for displaying the clustering hierarchy
 *
 */
public class TreeRendererModel implements TreeModel {
    /** The root element of the tree */
    private MWrapNode root;
    /** The EventListenerList containing the TreeModelListener for the model */
    private EventListenerList listenerList = new EventListenerList();

    /**
	 * A TreeRendererModel is set from a MGraph. The root node is unseen as the
	 * jTree cannot handle more top level nodes.
	 */
    public TreeRendererModel(MGraph graph) {
        // The shared parent of the first top-level cluster is wrapped as the single root, so every
        // top-level cluster becomes its child; a graph with no clusters gives a null root.
        root = graph.getTopLevelClusterCount() == 0 ? null :
            new MWrapNode(graph.getTopLevelCluster(0).getParent());
    }

    /**
     * After this, getRoot returns null, and the sort methods cast and dereference the root without
     * a check.
     */
    public void onRemove() { root = null; }


    /** Adds a listener to the model */
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    /** Removes a listener from the model */
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

 	/**
     * {@inheritDoc}
     */
    public Object getRoot() {
        return root;
    }

    /**
     * {@inheritDoc}
     */
    public int getChildCount(Object parent) {
        // Every node handed to this model must be an MWrapNode, or the cast throws
        // ClassCastException.
        return ((MWrapNode)parent).getChildCount();
    }

	/**
     * {@inheritDoc}
     */
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    /**
     * {@inheritDoc}
     */
    public Object getChild(Object parent, int index) {
        return ((MWrapNode)parent).getChild(index);
    }

    /**
     * {@inheritDoc}
     */
    public int getIndexOfChild(Object parent, Object child) {
        int numOfChildren = ((MWrapNode)parent).getChildCount();
        for (int i = 0; i < numOfChildren; i++) {
            // Children are matched by identity, not equals, so a wrapper that is equal but not the
            // same instance yields -1.
            if (child == ((MWrapNode)parent).getChild(i)) return i;
        }
        // -1 is the TreeModel result for a child not found under parent.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

	/**
	 * Sorts the node's sublist according to the given property.
	 * @param propertyKey Property that should be sorted by
	 */
    public void sortByProperty(String propertyKey) {
        ((MWrapNode)getRoot()).sortRecursively(propertyKey);
    }

	/**
	 * Sort clusters by cluster size, leaf nodes remain unmoved.
	 */
    public void sortBySize() {
        ((MWrapNode)getRoot()).sortRecursivelyBySize();
    }
}
