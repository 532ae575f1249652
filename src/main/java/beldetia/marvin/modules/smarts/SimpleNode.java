package beldetia.marvin.modules.smarts;

/**
 * Parse-tree node shared by the SMARTS atom and bond parsers. id indexes the parser's jjtNodeName
 * table.
 */
public class SimpleNode implements Node {

    /**
     * The parent node.
     */
    protected Node parent;

    /**
     * Child nodes.
     */
    protected Node[] children;

    /**
     * The node ID.
     */
    protected int id;

    protected SmartsAtomTreeParser parser;

    //the value of the node
    protected String value = null;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(SmartsAtomTreeParser p, int i) {
        this(i);
        parser = p;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /**
     * Adds a child to the node.
     *
     * @param n Child to add.
     * @param i Index of the child
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            // The array grows to exactly i+1 slots, and skipped indices stay null. Example: adding
            // at 0 and then at 3 gives length 4, with slots 1 and 2 null.
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        // Counts array slots, including null gaps left by jjtAddChild.
        return (children == null) ? 0 : children.length;
    }

    public String toString(boolean isBondExpression) {
        // id must be in range for the chosen table, or this throws ArrayIndexOutOfBoundsException.
        String nodeName = isBondExpression ?
                SmartsBondTreeParserTreeConstants.jjtNodeName[id] :
                SmartsAtomTreeParserTreeConstants.jjtNodeName[id];
        return nodeName + " " + getValue();
    }

    public String toString(String prefix, boolean isBondExpression) {
        return prefix + toString(isBondExpression);
    }

    /**
     * Outputs the tree starting from the actual node.
     *
     * @param prefix The prefix of the current line.
     */
    public void dump(String prefix, final boolean isBondExpression) {
        System.out.println(toString(prefix, isBondExpression));
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                SimpleNode n = (SimpleNode) children[i];
                // Null slots left by gaps in jjtAddChild are skipped.
                if (n != null) {
                    n.dump(prefix + " ", isBondExpression);
                }
            }
        }
    }

    /**
     * Returns the string value of the node.
     *
     * @return String value of the node.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the string value of the node.
     *
     * @param val String value of the node.
     */
    public void setValue(String val) {
        value = val;
    }

    /**
     * Returns the ID of the node.
     *
     * @return ID of the node.
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the ID of the node.
     *
     * @param newId New ID of the node.
     */
    public void setId(int newId) {
        id = newId;
    }

    /**
     * Compares two Nodes. Returns true if the nodes are equal, false otherwise.
     * Compares the ID, value and children recursively of the two SMARTSBondTree
     * nodes and their children (potentially the whole tree). True if all
     * components are equal.
     *
     * @param t1 First node.
     * @param t2 Second node.
     * @return True if the nodes are equal.
     */
    public static boolean compareSMARTSBondTrees(SimpleNode t1, SimpleNode t2) {
        // check id and value
        if ((t1.getId() != t2.getId()) ||
            (t1.getValue() == null ? t2.getValue() != null
                                   : !t1.getValue().equals(t2.getValue())) ||
            (t1.jjtGetNumChildren() != t2.jjtGetNumChildren())) {
            // Here a null value matches only a null value. equals, by contrast, treats null as the
            // empty string.
            return false;
        }
        // check all children recursively
        for (int i = 0; i < t1.jjtGetNumChildren(); i++) {
            // Children are compared position by position, so the same children in another order
            // are unequal.
            if (!compareSMARTSBondTrees((SimpleNode)(t1.jjtGetChild(i)),
                                        (SimpleNode)(t2.jjtGetChild(i)))) {
                return false;
            }
        }
        // all components equal
        return true;
    }

    /**
     * This class assumes the SimpleNode is SMARTSAtomExpression type. Returns
     * the SMARTS atom expression
     * which the SMARTSAtomExpression object represents. The SMARTS atom
     * expression is in the default `Marvin' form, eg
     * [C;X4!H2]
     *
     * @return The SMARTS expression which this object represents, or null if
     *         it can't construct expression of the tree.
     */
    public String toSmartsAtom() {

        // 2 is used when the top node is not an AND with an OR child, so every AND is written by
        // plain concatenation. Example: AND(C, X4) gives [CX4], while AND(A, OR(B, C)) gives
        // [A;B,C]. A null result yields null.
        String s = toSmartsAtomRecursive(
                hasAndOr() ?
                0 : 2); // 0 means ';' is the top level AND separator,
        // needed when AND and OR nodes alternate.
        return s != null ? "[" + s + "]" : null;
    }

    /**
     * Recursive helper method for toSMARTSAtom(). Returns the SMARTS atom
     * expression
     * which the SMARTSAtomExpression object represents. The SMARTS atom
     * expression is in the default Marvin form, eg
     * [C;X4!H2]
     *
     * @param andLevel If 0 then ';' is a separator; otherwise ''.
     * @return The SMARTS expression which this object represents, or null if
     *         it can't construct expression of the SMARTS atom.
     */
    private String toSmartsAtomRecursive(int andLevel) {
        // recursively call this method on all of the child nodes and
        // concatenate the results
        String s, retVal = null;
        // Only the top-level AND can see andLevel 0. AND and OR pass andLevel+1 down, so deeper
        // ANDs always concatenate and bind tighter than ','. Example: OR(AND(A, B), C) gives AB,C.
        // Ids without a case return null and are dropped together with their subtree.
        switch (id) {
            case 1:
                // we are at the AND level
                s = andLevel == 0 ? ";" : "";
                retVal = toSmartsAtomProcessChildren(s, "", andLevel + 1);
                break;
            case 2:
                // we are at the OR level
                s = ",";
                retVal = toSmartsAtomProcessChildren(s, "", andLevel + 1);
                break;
            case 4:
                // we are at the NOT level
                retVal = toSmartsAtomProcessChildren("", "!", andLevel);
                break;
            case 5:
                // we are at the elementSymbol level
                if ("H".equals(value)) {
                    retVal = "H1";
                } else if ("h".equals(value)) {
                    retVal = "h1";
                } else {
                    retVal = value;
                }
                break;
            case 6:
                // we are at the ATOMIC_NUM number level
                if ("H".equals(value)) {
                    retVal = "#1A";
                } else {
                    retVal = value;
                }
                break;
            case 7:
                // we are at the integer level
                retVal = value;
                break;
            case 8:
                // we are at the SMARTS query level
                retVal = "$(" + value + ")";
                break;
            case 9:
                // we are at the atom map level
                retVal = value == null ? null : ":" + value;
                break;
        } // switch
        return retVal;
    } // toSMARTSAtomRecursive

    /**
     * Joins the non-null child results after prefix, with separator only between them. Returns
     * null when the buffer stays empty, so the parent drops this branch.
     */
    private String toSmartsAtomProcessChildren(String separator, String prefix,
                                               int andLevel) {
        StringBuffer buffer = new StringBuffer(prefix);
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            String childValue = ((SimpleNode)jjtGetChild(i)).
                    toSmartsAtomRecursive(andLevel);
            if (childValue != null) {
                if (buffer.length() > 0) {
                    buffer.append(separator);
                }
                buffer.append(childValue);
            }
        }
        return buffer.length() == 0 ? null : buffer.toString();
    }

    /**
     * Returns true if this is an AND node that has an OR child, e.g.
     * [A;B,C] or [A,B;C].
     *
     * @return boolean having AND-OR in this node.
     */
    private boolean hasAndOr() {
        if (getId() == 1) {
            for (int i = 0; i < jjtGetNumChildren(); i++) {
                SimpleNode child = (SimpleNode)jjtGetChild(i);
                if (child.getId() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the i-th child, or its grandChildIndex-th child if the i-th
     * child is an "AND" node.
     *
     * @param i               index of the child
     * @param grandChildIndex index of the grandchild in the argument
     * @return the i-th child or the ngrandChildIndex-th grandchild of the i-th
     *         child if the child is an "AND" tree
     */
    public SimpleNode getANDGrandChild(int i, int grandChildIndex) {
        SimpleNode child = (SimpleNode)jjtGetChild(i);
        if (child.getId() != 1) {
            return child;
        }
        return (SimpleNode)child.jjtGetChild(grandChildIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SimpleNode) {
            SimpleNode other = (SimpleNode)obj;
            String otherV = other.getValue();
            if (otherV == null) {
                otherV = "";
            }
            String thisV = getValue();
            if (thisV == null) {
                thisV = "";
            }
            if (other.getId() == getId() &&
                otherV.equals(thisV) &&
                other.jjtGetNumChildren() == jjtGetNumChildren()) {
                for (int i = 0; i < jjtGetNumChildren(); ++i) {
                    if (!jjtGetChild(i).equals(other.jjtGetChild(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
