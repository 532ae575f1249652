/*
 * Writes a cluster graph in the format chosen by one of four int constants; an unknown format
 * matches no case and writes nothing. The SDF path walks the graph level by level and stamps
 * cluster, count and parent properties onto each node before writing its molecule. The graph path
 * writes a small header and then the node tree in depth-first order. Only the SDF path reads the
 * options from setExportOptions.
 */
package beldetia.clustering.gui;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.MLevelEnumeration;
import beldetia.formats.MolExporter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

public class JKlustorExport {

    public static final int SMILES_FORMAT = 0;
    public static final int SDF_FORMAT = 1;
    public static final int DOT_FORMAT = 2;
    public static final int GRAPH_FORMAT = 3;

    /**
     * When true, the SDF export skips unmarked nodes.
     */
    private boolean exportMarkedOnly = false;
    private boolean exportElementCount = false;
    private boolean exportParentID = false;

    public JKlustorExport() {
    }

    public void setExportOptions(boolean markedOnly, boolean elementCount,
                                 boolean parentID) {
        exportMarkedOnly = markedOnly;
        exportElementCount = elementCount;
        exportParentID = parentID;
    }

    public void export(MGraph graph, int format, OutputStream out)
            throws IOException {
        switch (format) {
        case SMILES_FORMAT:
            exportToSmiles(graph, out);
            break;
        case SDF_FORMAT:
            exportToSDF(graph, out);
            break;
        case DOT_FORMAT:
            exportToDot(graph, out);
            break;
        case GRAPH_FORMAT:
            exportToGraph(graph, out);
            break;
        }
    }

    public void exportToSmiles(MGraph graph, OutputStream out)
            throws IOException {
    }

    public void exportToSDF(MGraph graph, OutputStream out) throws IOException {
        BufferedOutputStream bo = new BufferedOutputStream(out);
        MolExporter molExporter = new MolExporter(bo, "sdf");
        // Levels run from 1 to getDepth() inclusive, so a depth of 3 gives three enumeration
        // passes.
        for (int i = 1; i <= graph.getDepth(); i++) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(graph, i);
            while (levelEnum.hasMoreElements()) {
                MBaseNode next = levelEnum.nextNode();
                // Hidden nodes are never written, whatever the options say.
                if (!next.isHidden()) {
                    if (!exportMarkedOnly || next.isMarked()) {
                        if (next.hasChildren()) {
                            // Sets the properties on the node itself, so they stay on the graph
                            // after the export.
                            next.setProperty("ClusterID", String.valueOf(next
                                    .getID()));
                            // ElementCount is the number of visible children, and it is written
                            // only for nodes that have children.
                            if (exportElementCount)
                                next
                                        .setProperty("ElementCount",
                                                String.valueOf(next
                                                        .visibleChildCount()));
                        }
                        // Nodes on level 1 never get a ParentID, even with the option on.
                        if (i > 1)
                            if (exportParentID)
                                next.setProperty("ParentID", String
                                        .valueOf(next.getParent().getID()));
                        // Properties are turned into string properties before the molecule is
                        // taken for writing.
                        next.convertPropertiesToStringProperties();
                        molExporter.write(next.getMoleculeWithProperty());
                    }
                }
            }
        }
        // The exporter is closed before the buffer. Closing the buffer also closes the caller's
        // stream.
        molExporter.close();
        bo.close();
    }

    public void exportToDot(MGraph graph, OutputStream out) throws IOException {
    }

    public void exportToGraph(MGraph graph, OutputStream os) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(os);
        // The stream layout is a version byte of 1, then the next cluster ID, then the property
        // key count, each key with its type, and finally the node tree.
        out.writeByte(1); // version

        // basic data
        out.writeInt(graph.getNextClusterID());
        String[] propertyKeys = graph.getPropertyKeys();
        int[] propertyTypes = graph.getPropertyTypes();
        // Null keys are written as a count of 0 with no entries. Types are read at the same index
        // as keys, so the two arrays must be the same length.
        out.writeInt(propertyKeys == null ? 0 : propertyKeys.length);
        if (propertyKeys != null) {
            for (int i = 0; i < propertyKeys.length; i++) {
                out.writeObject(propertyKeys[i]);
                out.writeInt(propertyTypes[i]);
            }
        }

        Vector multiNodes = new Vector(10, 10);
        // The node walk starts at the root, and the same vector and Integer object, starting at 0,
        // go to every node.
        exportNodeDataToGraph(graph.getRootNode(), out, multiNodes, new Integer(
                0));
        out.flush();
        // Closing the object stream also closes the stream that was passed in.
        out.close();
    }

    private void exportNodeDataToGraph(MBaseNode node, ObjectOutputStream out,
            Vector multiNodes, Integer multiNodeSerial) throws IOException {

        // Each node record, in order, is: the node's own data, color, hidden flag, ID, marked
        // flag, content, child count, and then each child's Class followed by that child's record.
        // Any reader has to consume fields in exactly this order.
        node.saveNodeData(out, multiNodes, multiNodeSerial);

        out.writeInt(node.getColor());
        out.writeBoolean(node.isHidden());
        out.writeInt(node.getID());
        out.writeBoolean(node.isMarked());

        // No flag records whether content was written, because a null content is simply left out.
        if (node.getContent() != null) {
            out.writeObject(node.getContent());
        }

        int childCount = node.getChildCount();

        out.writeInt(childCount);

        for (int i = 0; i < childCount; i++) {
            MBaseNode child = node.getChild(i);
            // Each child's class is written before its data, so the node type is recorded ahead of
            // the record itself.
            out.writeObject(child.getClass());
            exportNodeDataToGraph(child, out, multiNodes, multiNodeSerial);
        }

    }

}
