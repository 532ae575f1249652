package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Provides basis methods for maniculation tree in MGraph.
 * This class can save and load itself in a
 * ObjectInputStream and ObjectOutputStream.
 */
public class MBaseNode {
    /**
     * Children form a circular singly linked ring through follower; the parent keeps only
     * lastChild. The tree fields are transient and travel only through saveNode and loadNode.
     */
    protected transient MGraph parentGraph = null;
    protected transient MBaseNode parent = null;
    protected transient MBaseNode lastChild = null;
    /**
     * A node outside any ring is its own follower, so ring walks that stop on returning to the
     * start end at once.
     */
    protected transient MBaseNode follower = this;
    protected transient boolean mark = false;
    /**
     * Bit set of colors: color c is bit 1<<c. Java uses only the low five bits of c, so colors are
     * 0..31.
     */
    protected transient int colorNode = 0;//maximum limit 4*8
    protected transient boolean hidden = false;
    protected transient boolean newnode = false;
    protected transient int id = 0;

    public MBaseNode() {

    }
    public MBaseNode(MGraph g){
        this();
        setGraph(g);
    }

    protected void finalize() throws Throwable {
	super.finalize();
        parentGraph = null;
        parent = null;
        follower = null;
        lastChild = null;

    }
    /**
     * Call this when this node become detached from graph to make garbage collection.
     */
    public void onRemove() {
        // Only this node's links are cleared; its children still name it as parent.
        parentGraph = null;
        parent = null;
        follower = null;
        lastChild = null;
    }
    public boolean isAttached(){
        return parentGraph != null;
    }

    /**
     * Returns the parent node
     * @return
     */
    public MBaseNode getParent() {
        return parent;
    }

    public MGraph getGraph() {
        return parentGraph;
    }

    /**
     * Returns the first child of this node
     * @return
     */
    public MBaseNode getFirstChild() {

        // The ring closes from the last child back to the first, so the last child's follower is
        // the first child.
        return lastChild == null ? null : lastChild.getFollower();
    }
    /**
     * Returns the first not hidden child of this node
     * @return
     */
    public MBaseNode getFirstVisibleChild() {
        if (lastChild == null) {
            return null;
        }
        MBaseNode firstChild = getFirstChild();
        if (!firstChild.isHidden()) {
            return firstChild;
        }
        //search next until notHidden
        for (MBaseNode tmp = firstChild.getFollower(); tmp!=firstChild; tmp = tmp.getFollower()) {
            if (!tmp.isHidden())
                return tmp;
        }
        //all children are hidden
        return null;
    }

    /**
     * Returns the last child node of this
     * @return
     */
    public MBaseNode getLastChild() {
        return lastChild == null ? null : lastChild;
    }
    /**
     * Returns the last not hidden child of this node
     * @return
     */
    public MBaseNode getLastVisibleChild() {

        MBaseNode firstNotHiddenChild = getFirstVisibleChild();

        if (firstNotHiddenChild == null){
            return null;    //not found
        }
        //search next until notHidden
        MBaseNode lastNotHiddenChild=firstNotHiddenChild;
        // Visible followers are walked until the ring returns to the first visible child; the last
        // one seen is the answer. With one visible child the loop body never runs.
        MBaseNode tmp = firstNotHiddenChild.getVisibleFollower();
        for (; tmp != firstNotHiddenChild; tmp = tmp.getVisibleFollower()) {
            lastNotHiddenChild=tmp;
        }

        return lastNotHiddenChild;
    }

    /**
     * Returns the i'th child of this node for 0<=i<getChildCount()
     * @param num
     * @return
     */
    public MBaseNode getChild(int num) {
        int tmpnum = num;
        if ((tmpnum < 0) || (tmpnum >= getChildCount())) {
            return null;
        }
        // The walk starts at the first child, so the cost grows with num, after getChildCount()
        // has already walked the whole ring.
        MBaseNode chld = getFirstChild();
        while (tmpnum > 0) {
            chld = chld.getFollower();
            tmpnum--;
        }
        return chld;
    }


    /**
     * Returns the next node on this level in the tree
     * @return
     */
    public MBaseNode getFollower() {
        return follower;
    }

    /**
     * Goes round the ring to the next not hidden sibling. If all others are hidden, it returns
     * this node, or null when this node is hidden too.
     */
    public MBaseNode getVisibleFollower() {
        MBaseNode tmp = getFollower();
        for (; tmp != this; tmp = tmp.getFollower()) {
            if (!tmp.isHidden()) {
                return tmp;
            }
        }
        return isHidden() ? null : this;
    }

    protected void setParent(MBaseNode newParent) {
        parent = newParent;
    }
    /**
     * Calculate the depth of this node in the tree structure
     * The level of the roots are 0
     * @return  depth of this node
     */
    public int getDepth() {
        int depth = 0;
        MBaseNode tmp = this;
        while (tmp.getParent() != null) {
            depth++;
            tmp = tmp.getParent();
        }
        return depth;
    }

    protected void setGraph(MGraph g) {
        parentGraph = g;


        // Only a non null graph is pushed down, recursively through every descendant; setting null
        // leaves the children's graph as it was.
        if ((parentGraph != null) && (lastChild != null)) {
            lastChild.setGraph(parentGraph);
            MBaseNode tmp = lastChild.getFollower();
            while (tmp != lastChild) {
                tmp.setGraph(parentGraph);
                tmp = tmp.getFollower();
            }
        }
    }

    /**
     * Finds followNode's predecessor, the sibling whose follower is followNode, and inserts after
     * it. The parent's lastChild is unchanged, so inserting before the first child makes this node
     * the new first child.
     */
    protected void putBefore(MBaseNode followNode) {
        if (followNode != null) {
            MBaseNode tmp = followNode;
            while ((tmp != null) && (tmp.follower != followNode)) {
                tmp = tmp.getFollower();
            }
            putAfter(tmp);
        }
    }

    protected void putAfter(MBaseNode prevNode) {
        if (prevNode != null) {
            // Splices this node into prevNode's ring and takes its parent and graph. This node's
            // old follower is overwritten, so it must not still be linked into another ring. The
            // parent's lastChild is updated by addChild, not here.
            follower = prevNode.follower;
            prevNode.follower = this;

            setParent(prevNode.parent);
            setGraph(prevNode.getGraph());

        }
    }

    /**
     * Adds child node to this node in the tree structure
     * @param child New child to add
     * @return      the added child
     */
    public MBaseNode addChild(MBaseNode child) {
        // New children always go after the current last child and then become lastChild.
        if (lastChild != null) {
            child.putAfter(lastChild);
        }
        else {
            // The first child forms a ring of one.
            child.setParent(this);
            child.follower = child;
            child.setGraph(getGraph());
        }
        lastChild = child;

        return child;
    }

    /**
     * Mark this node
     * Status of marked nodes can check with isMarked()
     */
    public void mark() {
        // Hidden nodes are never marked. The graph is called only when the flag changes, and it
        // must be set at that point.
        if(isHidden())return;
        if (!mark) {
            mark = true;
            getGraph().attachToMarkedList(this);
        }
    }

    /**
     * Unmark this node
     */
    public void unmark() {
        if(hidden)return;
        if (mark) {
            mark = false;
            getGraph().unattachFromMarkedList(this);
        }
    }

    public void unmarkNoRemove() {
        // Clears the flag only; the graph's marked list still holds this node.
        mark = false;
    }
    /**
     * @return  true if this node is marked
     */
    public boolean isMarked() {
        return mark;
    }

    public boolean isNewnode() {
        return newnode;
    }
    public void setNewnode(boolean newnode) {
        this.newnode = newnode;
    }

    /**
     * @return null
     */
    public Object	getContent(){
        return null;
    }

    /**
     * @return null
     */
    public Molecule	getMolecule(){
        return null;
    }
    public Molecule	getMoleculeWithProperty(){
        return null;
    }
    /**
     * Sets the parent's colors to the OR of all its children's colors, then repeats up to the
     * root. Example: siblings with 0b001 and 0b100 give the parent 0b101. A removal needs this
     * full recompute because another sibling may still hold the removed bit.
     */
    protected void setParentColor(){
        if (getParent()==null)return;
        int colr=0;
        colr|=getColor();
        MBaseNode tmp = getFollower();
        while (tmp!=this){
            colr|=tmp.getColor();
            tmp=tmp.getFollower();
        }
        getParent().colorNode=colr;
        getParent().setParentColor();
    }
    /**
     * @return color bitSet
    */
    public int getColor(){
        return colorNode;
    }
    /**
     * @return true if has color
    */
    public boolean hasColor(int color){
        return (colorNode & (1<<color))!=0;
    }
    /**
     * Set a color bit
    */
    public void setColor(int color){
        // If the bit is already set, the other bits stay. Otherwise the whole set is replaced by
        // this single bit.
        if (!hasColor(color)){
            colorNode=1<<color;
            setParentColor();
        }
    }
    /**
     * add a color bit
    */
    public void addColor(int color){
        // Adding only grows the set, so each ancestor can OR the bit in without a sibling
        // recompute.
        colorNode|=1<<color;
        addParentColor(color);
    }
    protected void addParentColor(int color){
        if (getParent()!=null){
            getParent().addColor(color);
        }
    }
    /**
     * Remove a color
    */
    public void removeColor(int color){
        if (hasColor(color)){
            colorNode&=(~(1<<color));
            setParentColor();
        }
    }
    /**
     * Clear all color
    */
    public void clearColor(){
        if (colorNode!=0){
            colorNode=0;
            setParentColor();
        }
    }
    protected void hideAllChildren(){
        // hide() recurses, so the whole subtree is hidden; marks are left unchanged.
        MBaseNode tmp = lastChild;
        if (tmp == null) {
            return;
        }
        tmp.hide();
        tmp=tmp.getFollower();
        while (tmp != lastChild) {
            tmp.hide();
            tmp = tmp.getFollower();
        }
    }
    public void hide(){
        hidden = true;
        hideAllChildren();
    }
    /**	Hides each not hidden child of this node which is not marked,
    else observes the marked child's children and performs hiding there.
    */
    public void hideUnmarkedNodesUnder(){
        MBaseNode firstNotHiddenChild = getFirstVisibleChild();
        if (firstNotHiddenChild == null){
            return;    //not found
        }else {
            // A marked child stays visible and is searched in turn. An unmarked child is hidden
            // with its whole subtree.
            if(!firstNotHiddenChild.isMarked()) {
                firstNotHiddenChild.hide();
            }else {
                firstNotHiddenChild.hideUnmarkedNodesUnder();
            }
            MBaseNode next=firstNotHiddenChild.getFollower();
            while(next!=firstNotHiddenChild){
                // Hidden siblings are skipped, so their marked descendants stay hidden.
                if (!next.isHidden()){
                    if(!next.isMarked()) {
                        next.hide();
                    }else{
                        next.hideUnmarkedNodesUnder();
                    }
                }
                next=next.getFollower();
            }
        }
    }


    public void show() {
        // Unhides this node and every ancestor, so the path to the root becomes visible; children
        // stay hidden.
        hidden = false;
        if (getParent()!=null)
            getParent().show();
	}
    public boolean isHidden() {
        return hidden;
    }

    public boolean hasChildren(){
        return getLastChild() != null;
    }
    public boolean hasVisibleChildren(){
        return visibleChildCount() > 0;
    }
    protected int getValidChildCount(int level){
        // Counts the nodes exactly level steps below this one; level 0 counts this node as 1. For
        // level above 0 every node on the way must have a child, since lastChild is not checked.
        // Example: a root whose two children have 3 and 2 children gives 5 for level 2.
        if (0==level) return 1;

        int num = lastChild.getValidChildCount(level - 1);
        MBaseNode tmp = lastChild.getFollower();
        while (tmp != lastChild) {
            num += tmp.getValidChildCount(level - 1);
            tmp = tmp.getFollower();
        }
        return num;
    }

    /**
     * Returns the number of children of this node in the tree structure
     * Iterative search
     * @return  number of children
     */
    public int getChildCount() {
        if(lastChild == null)
            return 0;

        return getValidChildCount(1);
    }
    public int numberOfChildren(int level){
        // Negative levels, and levels that would go below the graph's depth, give 0.
        if(getDepth()+level<=getGraph().getDepth() && level>=0){
            return getValidChildCount(level);
        }else {
            return 0;
        }
    }
    protected int numberOfNotHiddenChildrenValid(int level){
        // Only nodes at the target level are tested for hidden; inner nodes are descended either
        // way.
        if (0==level)  return isHidden() ? 0:1;

        int num = lastChild.numberOfNotHiddenChildrenValid(level - 1);
        MBaseNode tmp = lastChild.getFollower();
        while (tmp != lastChild) {
            num += tmp.numberOfNotHiddenChildrenValid(level - 1);
            tmp = tmp.getFollower();
        }
        return num;
    }
    /**
     * Returns the number of newnode children of this node in specific depth (level)
     * Iterative search
     * @return  number of children
     */
    public int getNewNodeChildrenCount(int level) {
        // The same rule applies as in getValidChildCount: every node above the target level must
        // have a child.
        if (0 == level) return isNewnode() ? 1 : 0;

        int num = lastChild.getNewNodeChildrenCount(level - 1);
        MBaseNode tmp = lastChild.getFollower();
        while (tmp != lastChild) {
            num += tmp.getNewNodeChildrenCount(level - 1);
            tmp = tmp.getFollower();
        }
        return num;
    }
    /**
     * Returns the number of not hidden children of this node in the tree structure
     * Iterative search
     * @return  number of children
     */
    public int visibleChildCount() {
        if(lastChild == null)   return 0;
        return numberOfNotHiddenChildrenValid(1);
    }
    public int visibleChildCount(int level) {
        int depth=getDepth();
        int GraphDepth=getGraph().getDepth();
        if(depth+level<=GraphDepth && level>=0){
            return numberOfNotHiddenChildrenValid(level);
        }else {
            return 0;
        }
    }
    /**
     * Count the leaf colusters
     * */
    public int getLeafNodeCount(){
        // The level reaches from this node down to the graph's depth, so only visible nodes at the
        // deepest level are counted.
        int depthGraph = getGraph().getDepth();
        return visibleChildCount(depthGraph - getDepth());
    }
    public int getLeafNodeCount(int level){
        return numberOfNotHiddenChildrenValid(level);
    }
    public void markLevelUnder(int level) {
        // Marks only nodes exactly level steps below. Branches that end earlier, and negative
        // levels, are left alone.
        if (level==0){
            mark();
        } else if (level>0 && lastChild != null) {
            MBaseNode firstChild =getFirstChild();
            MBaseNode tmp= firstChild ;
            tmp.markLevelUnder(level-1);
            for(tmp=tmp.getFollower();tmp!=firstChild;tmp=tmp.getFollower()){
                tmp.markLevelUnder(level-1);
            }
        }
    }
    public void unmarkLevelUnder(int level) {
        if (level==0){
            unmark();
        } else if (level>0 && lastChild != null) {
            MBaseNode firstChild =getFirstChild();
            MBaseNode tmp= firstChild ;
            tmp.unmarkLevelUnder(level-1);
            for(tmp=tmp.getFollower();tmp!=firstChild;tmp=tmp.getFollower()){
                tmp.unmarkLevelUnder(level-1);
            }
        }
    }
    /**
     * Set a ID number of this node
     * @param newID to set
     */
    public void setID(int newID) {
        id = newID;
    }

    /**
     *
     * @return this nodes id
     */
    public int getID() {
        return id;
    }

    /**
     * String representation of this node
     * @return String
     */
    public String whoamI(){
        // Builds the path of sibling indexes from the root, each counted from the parent's first
        // child. Example: the first child of the root's third child gives "root,2,0".
        String who ="";
        if (parent!=null){
            MBaseNode tmp = parent.getFirstChild();
            int num = 0;
            while (tmp != this) {
                tmp = tmp.getFollower();
                num++;
            }
            who=parent.whoamI() + "," + num;

        }else who="root";
        return who;
    }
    protected void loadNodeData(ObjectInputStream in, java.util.Vector multiNodes)
            throws java.io.IOException, java.lang.ClassNotFoundException{
        // Fields are read in the order saveNodeData writes them: color, hidden, id, mark. A marked
        // node rejoins the graph's marked list only if the graph is already set.
        colorNode = in.readInt();
        hidden = in.readBoolean();
        id = in.readInt();

        mark = in.readBoolean();
        if(parentGraph!=null && mark)
            parentGraph.attachToMarkedList(this);
    }
    private void loadNodeChildren(ObjectInputStream in, java.util.Vector multiNodes)
            throws java.io.IOException, java.lang.ClassNotFoundException{
       int numOfChldrn = in.readInt();
        for (int i = 0; i < numOfChldrn; i++) {
            MBaseNode insertNode;
            try{
                // Each child is preceded by its Class object. It must be an MBaseNode subtype and
                // is built through its no argument constructor. Any failure becomes
                // ClassNotFoundException, keeping only the message.
                Class tp=(Class)in.readObject();
                if (tp == null || !MBaseNode.class.isAssignableFrom(tp)) {
                    throw new java.lang.ClassNotFoundException(
                            "Not a node class: " + (tp == null ? null : tp.getName()));
                }
                insertNode = (MBaseNode)tp.newInstance();
            } catch(Exception ex) {
                throw new java.lang.ClassNotFoundException(ex.getMessage());
            }
            // The child is linked first so that it already has this node's parent and graph while
            // its own data loads, which its mark registration needs.
            addChild(insertNode);
            insertNode.loadNode(in, multiNodes);
        }
    }
    /**
     * Load a node from stream
    */
    public void loadNode(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException{
        // Stream layout per node: node data, child count, then for each child its Class and its
        // node, recursively.
        loadNodeData(in, multiNodes);
        loadNodeChildren(in, multiNodes);
    }

    public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException{

        out.writeInt( colorNode);
        out.writeBoolean(hidden);
        out.writeInt(id);
        out.writeBoolean(mark);
    }
    private void saveNodeChildren(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException{
        int numOfChldrn = getChildCount();

        // This count tells loadNodeChildren how many children follow.
        out.writeInt(numOfChldrn);
        for(int i = 0 ; i < numOfChldrn; i++){
            MBaseNode childi = getChild(i);
            out.writeObject(childi.getClass());
            childi.saveNode(out, multiNodes, actualSerialForMultiNodes);
        }
    }
    public void saveNode(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException{
        saveNodeData(out,multiNodes,actualSerialForMultiNodes);
        saveNodeChildren(out,multiNodes,actualSerialForMultiNodes);
    }

    public int getPropertyCount(){return 0;}
    public String getPropertyKey(int i){return null;}
    public String getProperty(String key){return null;}
    public Object getPropertyObject(String key){return null;}
    public void setProperty(String key,String value){}
    public void setPropertyObject(String key,Object value){}
    public void convertPropertiesToStringProperties(){}

     public boolean isMultiNode(){
        return this instanceof MultiNode;
    }
    /**
     * Create a node of the same kind. Not copy this node's children
     * @return copy of this node
    */
    public MBaseNode copy(){
        // Only the kind is copied; the new node has no links, graph, colors, id or flags.
        MBaseNode copy = new MBaseNode();
        return copy;
    }
}
