/*
 * Walks the visible nodes that sit a fixed number of levels below a root node, in sibling order
 * and left to right. The walk is lazy: hasMoreElements and nextElement both run searchNextElement
 * only when no look-ahead result is pending, so calling hasMoreElements repeatedly does not skip
 * nodes. Siblings form a ring through getFollower, so the search detects the end of a sibling
 * group by coming back to the parent's first child, then climbs up and descends again to the
 * target depth.
 */
package beldetia.clustering;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the not hidden nodes at a given level under a root node
 */
public class MLevelEnumeration implements Enumeration{

    private MGraph graph;
    private MBaseNode rootNode;
    private int level;
    /**
     * Last node handed out; while it is null, the next search starts from the root instead of from
     * nextElement.
     */
    private MBaseNode currentElement = null;
    private MBaseNode nextElement = null;
    /**
     * True while nextElement holds a search result that has not been returned yet.
     */
    private boolean nextFound = false;
    private int searchDepth;

    public MLevelEnumeration(MGraph graph, int level) {
        this.graph = graph;
        rootNode = null;
        this.level = level;
    }

    public MLevelEnumeration(MGraph graph, MBaseNode rootNode, int level) {
        this.graph = graph;
        this.rootNode = rootNode;
        this.level = level;
    }
    public synchronized boolean hasMoreElements() {
        if (!nextFound)
            searchNextElement();
        return nextElement != null;
    }

    public synchronized Object nextElement() throws NoSuchElementException {
        if (!nextFound)
            searchNextElement();

        if (nextElement == null) {
            throw new NoSuchElementException();
        } else {
            // Clearing the flag makes the next call search onward from the node just returned.
            nextFound = false;
            currentElement = nextElement;
            return nextElement;
        }
    }

    /**
     * @return next node in the iteration
     */
    public MBaseNode nextNode() throws NoSuchElementException {
        Object next=nextElement();
        return next==null ? null : (MBaseNode)next;
    }

    private void searchNextElement() {
        nextFound = true;
        if (currentElement == null) {
            if (rootNode==null){
                if (level<1) {
                    nextElement = null;
                    return;
                }
                // With no root given, the parent of the first top-level cluster is used, so the
                // walk spans the whole graph.
                rootNode=graph.getTopLevelCluster(0).getParent();
            }
            // Levels outside 1 to the graph depth below the root yield an empty enumeration, e.g.
            // root depth 0 and graph depth 3 allow levels 1 to 3.
            if (level<1 || level>graph.getDepth()-rootNode.getDepth()) {
                nextElement = null;
                return;
            }
            nextElement = rootNode;

            for (int i = 1; i <= level; ++i)
                nextElement = nextElement.getFirstChild();
            if (!nextElement.isHidden())
                return;
        }
        do {
            nextElement = nextElement.getFollower();
            // Landing on the first child again means this sibling ring is exhausted, so the walk
            // moves to the parent's next sibling, repeating for each exhausted level.
            while (
                nextElement != rootNode.getFollower() &&
                nextElement == nextElement.getParent().getFirstChild()){
                nextElement = nextElement.getParent().getFollower();
                if (nextElement == rootNode.getFollower())break;
                while (nextElement.isHidden() &&
                    nextElement != nextElement.getParent().getFirstChild()) {
                    nextElement = nextElement.getFollower();

                }
            }
            // Climbing out past the root lands on the root's follower, which marks the end of the
            // walk.
            if (nextElement == rootNode.getFollower()) {
                nextElement = null;
                return;
            }
            // After climbing, the walk goes back down through first children to the requested
            // depth; the outer loop repeats while the node reached is hidden.
            while(nextElement.getDepth() < level+rootNode.getDepth())
                nextElement = nextElement.getFirstChild();
        }while (nextElement.isHidden()) ;
    }
}
