package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Extension of the DefaultTreeModel that provides an iterator over the molecules
 * in the tree as well as a couple of methods related to tree manipulation.
 * 
 */
public class IterableDefaultTreeModel extends DefaultTreeModel implements beldetia.metabolizer.Iterable {

    private static final long serialVersionUID = 2752967107353917372L;

    /**
     * Iterator that only iterates on the non-excluded nodes and returns their
     * reactions. Any modification of the tree (change in parent-child relations
     * or change in any node's excluded state) makes it throw a
     * {@link ConcurrentModificationException}. Removals are not supported.
     */
    private class TreeNodeIterator implements Iterator<Molecule>{

        /**
         * Queue of non-excluded nodes already returned that have non-excluded children; they are
         * visited in the order found, so the walk is breadth-first below the root.
         */
        private List<AlchemistMoleculeTreeNode> parentList = null;
        
        private AlchemistMoleculeTreeNode parentNode = null;
        
        /**
         * Index of the next child of parentNode to examine; a node is returned only after this is
         * advanced past it.
         */
        private int childIndex = 0;
        
        /**
         * Snapshot of modificationCount taken at construction; any later insert, remove or
         * exclusion change makes next() throw.
         */
        private long modificationId = 0;
        
        /**
         * Creates a new iterator
         * @param model the {@link DefaultTreeModel} to iterate over.
         */
        public TreeNodeIterator(DefaultTreeModel model){
            parentList = new ArrayList<AlchemistMoleculeTreeNode>();
            // The root itself is never returned; iteration starts with its children.
            this.parentNode = (AlchemistMoleculeTreeNode)model.getRoot();
            this.modificationId = modificationCount;
        }
        
        /**
         * Returns <code>true</code> if the iterator has more molecules. (In 
         * other words, returns <code>true</code> if {@link #next()} would 
         * return an molecule rather than throwing an exception.)
         * @return <code>true</code> if the iterator has more molecules.
         */
        public boolean hasNext() {
            boolean result = true;
            // A non-empty queue is taken to mean more elements, even though every child of a
            // queued node could still be excluded, in which case next() throws
            // NoSuchElementException.
            if (parentList.size() <= 0) {
                result = false;
                for (int i = childIndex; i < parentNode.getChildCount() && !result; i++) {
                    if (!((AlchemistMoleculeTreeNode)parentNode.getChildAt(i)).isExcluded()) {
                        // at least one non-excluded node remained -> we will try to find it in the next step.
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Returns the next molecule in the iteration.
         * @return the next molecule in the iteration.
         */
        public Molecule next() {
            boolean keepSearching = true;
            AlchemistMoleculeTreeNode node = null;
            while (keepSearching) {
                // Checked on every loop pass, so a change made between calls to next() is detected
                // before any node is read.
                if (modificationCount != modificationId) {
                    throw new ConcurrentModificationException();
                }
                if (childIndex >= parentNode.getChildCount()) {
                    // Only one parent is dropped per pass; if the dequeued parent has no children
                    // left, getChildAt below is reached with childIndex 0.
                    if (parentList.size() > 0) {
                        parentNode = parentList.remove(0);
                        childIndex = 0;
                    } else {
                        throw new NoSuchElementException();
                    }
                }
                node = (AlchemistMoleculeTreeNode)parentNode.getChildAt(childIndex);
                childIndex++;
                if (!node.isExcluded()) {
                    keepSearching = false;
                    // Only nodes with a non-excluded, non-virtual child are queued, so virtual
                    // children are never returned through this path.
                    if (isNodeRealParent(node)) {
                        parentList.add(node);
                    }
                }
            }
            // Returns the node's reaction, not its molecule, as the class comment states.
            return node.getReaction();
        }

        /**
         * Not supported, throws an {@link UnsupportedOperationException}
         * exception if invoked.
         */
        public void remove() throws UnsupportedOperationException{
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iterator that only iterates on the non-excluded nodes. Any modification
     * of the tree (change in parent-child relations or change in any node's
     * excluded state) makes it throw a
     * {@link ConcurrentModificationException}. Removals are not supported.
     */
    private class TreeNodeIterator2 implements Iterator<AlchemistMoleculeTreeNode>{

        /**
         * Same breadth-first queue as in TreeNodeIterator; the two classes differ only in
         * returning the node instead of its reaction.
         */
        private List<AlchemistMoleculeTreeNode> parentList = null;
        
        private AlchemistMoleculeTreeNode parentNode = null;
        
        private int childIndex = 0;
        
        private long modificationId = 0;
        
        /**
         * Creates a new iterator
         * @param model the {@link DefaultTreeModel} to iterate over.
         */
        public TreeNodeIterator2(DefaultTreeModel model){
            parentList = new ArrayList<AlchemistMoleculeTreeNode>();
            this.parentNode = (AlchemistMoleculeTreeNode)model.getRoot();
            this.modificationId = modificationCount;
        }
        
        /**
         * Returns <code>true</code> if the iterator has more nodes. (In 
         * other words, returns <code>true</code> if {@link #next()} would 
         * return a node rather than throwing an exception.)
         * @return <code>true</code> if the iterator has more nodes.
         */
        public boolean hasNext() {
            boolean result = true;
            // Same rule as TreeNodeIterator.hasNext(): a queued parent counts as a remaining
            // element without checking its children.
            if (parentList.size() <= 0) {
                result = false;
                for (int i = childIndex; i < parentNode.getChildCount() && !result; i++) {
                    if (!((AlchemistMoleculeTreeNode)parentNode.getChildAt(i)).isExcluded()) {
                        // at least one non-excluded node remained -> we will try to find it in the next step.
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Returns the next node in the iteration.
         * @return the next node in the iteration.
         */
        public AlchemistMoleculeTreeNode next() {
            boolean keepSearching = true;
            AlchemistMoleculeTreeNode node = null;
            while (keepSearching) {
                if (modificationCount != modificationId) {
                    throw new ConcurrentModificationException();
                }
                if (childIndex >= parentNode.getChildCount()) {
                    if (parentList.size() > 0) {
                        parentNode = parentList.remove(0);
                        childIndex = 0;
                    } else {
                        throw new NoSuchElementException();
                    }
                }
                node = (AlchemistMoleculeTreeNode)parentNode.getChildAt(childIndex);
                childIndex++;
                if (!node.isExcluded()) {
                    keepSearching = false;
                    // Queued after being returned, so the node's children follow all its remaining
                    // siblings.
                    if (isNodeRealParent(node)) {
                        parentList.add(node);
                    }
                }
            }
            return node;
        }

        /**
         * Not supported, throws an {@link UnsupportedOperationException}
         * exception if invoked.
         */
        public void remove() throws UnsupportedOperationException{
            throw new UnsupportedOperationException();
        }
    }

    
    /**
     * Starts at the lowest long so the full range is used before it wraps; iterators compare it
     * for equality only.
     */
    private long modificationCount = Long.MIN_VALUE;
    
    public IterableDefaultTreeModel(TreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }

    public IterableDefaultTreeModel(TreeNode root) {
        super(root);
    }

    /**
     * Returns a new iterator over the molecules of the tree.
     * @return a new iterator over the molecules of the tree.
     */
    public Iterator<Molecule> iterator(){
        return new TreeNodeIterator(this);
    }

    public Iterator<AlchemistMoleculeTreeNode> nodeIterator(){
        return new TreeNodeIterator2(this);
    }

    /**
     * Checks whether the given node is an real parent node or a virtual parent 
     * node. A real parent node has at least one non-virtual and non-excluded 
     * child node.
     * @param parent the node to be checked
     * @return <code>true</code> if the node has at least one non-virtual and 
     * non-excluded child.
     */
    public boolean isNodeRealParent(AlchemistMoleculeTreeNode parent){
        boolean result = false;
        if (parent.getChildCount() > 0) {
            // A first child whose ID equals "virtual" plus the parent's ID, ignoring case, marks a
            // placeholder child; such a parent is never real, whatever its other children are.
            if (("virtual" + parent.getUniqueID()).equalsIgnoreCase(((AlchemistMoleculeTreeNode)parent.getChildAt(0)).getUniqueID())) {
                return false;
            } else {
                // make sure there is at least a non excluded node, otherwise
                // the node is not rendered as a folder node in the tree!
                int i = 0;
                while (i < parent.getChildCount() && !result) {
                    // if the node is not excluded the tree view renders the node as a folder -> result is true.
                    result = !((AlchemistMoleculeTreeNode)parent.getChildAt(i)).isExcluded();
                    i++;
                }
                return result;
            }
        } else {
            return false;
        }
    }

    /**
     * Determines whether the given node is on the deepest path or not. The 
     * node is on the deepest path if it is not excluded and no other 
     * non-excluded sibling has a children depth greater than or equal to its 
     * own.
     * @param node the node to be checked
     * @return <code>true</code> if the node is in a deepest path, 
     * <code>false</code> otherwise.
     */
    public boolean isNodeInDeepestPath(AlchemistMoleculeTreeNode node){
        if (node.isExcluded()) {
            return false;
        }
        boolean result = true;
        int depth = node.getChildrenDepth();
        
        // Assumes the node has a parent; calling this on the root would fail on getParent().
        Enumeration siblingNodes = node.getParent().children();
        while (siblingNodes.hasMoreElements() && result) {
            AlchemistMoleculeTreeNode nextSibling = (AlchemistMoleculeTreeNode)siblingNodes.nextElement();
            if (!nextSibling.equals(node)){
                // A tie in depth also clears the result, so when two non-excluded siblings share
                // the greatest depth neither is on the deepest path.
                if (nextSibling.getChildrenDepth() >= depth) {
                    if (!nextSibling.isExcluded()) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the subtree height starting from the given node: one more than the 
     * greatest children depth of its non-excluded children, or 0 for excluded 
     * nodes and leafs.
     * @param parent the parent node where the subtree height search starts.
     * @return the height of the subtree.
     */
    public int getSubTreeHeight(AlchemistMoleculeTreeNode parent){
        int resultHeight = 0;
        if (parent.isExcluded()) {
            resultHeight = 0;
        } else if (isNodeRealParent(parent)) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)parent.getChildAt(i);
                if (!node.isExcluded()){
                    // Uses each child's stored children depth rather than recursing; for example,
                    // non-excluded children of depths 2 and 4 give a height of 5.
                    if (node.getChildrenDepth() > resultHeight){
                        resultHeight = node.getChildrenDepth();
                    }
                }
            }
            resultHeight++;    
        } else {
            // other node is a leaf
            resultHeight = 0;
        }
        return resultHeight;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index){
        // Wraps from MAX_VALUE back to MIN_VALUE instead of overflowing. An iterator could miss a
        // change only if exactly 2^64 modifications happened while it was open.
        if (modificationCount != Long.MAX_VALUE) {
            modificationCount++;
        } else {
            modificationCount = Long.MIN_VALUE; // reset to the smallest value!
        }
        // The counter is bumped before the structural change, so an iterator sees the new count on
        // its next step.
        super.insertNodeInto(newChild, parent, index);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void removeNodeFromParent(MutableTreeNode node){
        if (modificationCount != Long.MAX_VALUE) {
            modificationCount++;
        } else {
            modificationCount = Long.MIN_VALUE; // reset to the smallest value!
        }
        super.removeNodeFromParent(node);
    }
    
    /**
     * Sets the node excluded flag.
     * @param node
     * @param excluded
     */
    private synchronized void setNodeExcluded(AlchemistMoleculeTreeNode node, boolean excluded){
        // Exclusion changes count as modifications because they change which nodes the iterators
        // return.
        if (modificationCount != Long.MAX_VALUE) {
            modificationCount++;
        } else {
            modificationCount = Long.MIN_VALUE; // reset to the smallest value!
        }
        node.setExcluded(excluded);
    }
    
    /**
     * Sets the node excluded and changes the modification count so that all 
     * iterators which are based on the tree will eventually raise an 
     * {@link ConcurrentModificationException} exception.
     * @param node the node to use
     */
    public void excludeNode(AlchemistMoleculeTreeNode node) {
        // Skipping an unchanged flag avoids invalidating open iterators for no reason.
        if (!node.isExcluded()) {
            setNodeExcluded(node, true);
        }
    }

    /**
     * Sets the node included and changes the modification count so that all 
     * iterators which are based on the tree will eventually raise an 
     * {@link ConcurrentModificationException} exception.
     * @param node the node to use
     */
    public void includeNode(AlchemistMoleculeTreeNode node) {
        // Invalidates open iterators only when the flag really changes.
        if (node.isExcluded()) {
            setNodeExcluded(node, false);
        }
    }

}
