/*
 * Writes clustering results as tab-separated rows: a running row number, the molecule id, the
 * cluster id, the cluster size, an optional centroid mark and the neighbour count. A dashed rule
 * is printed before every row whose cluster size is 1.
 */
package beldetia.clustering;

import java.io.PrintStream;

/**
 * @see ResultPrintStream
 */
public class VerboseResultPrintStream extends ResultPrintStream {


    VerboseResultPrintStream(PrintStream ps) {
        super(ps);
    }


    /**
     * The tc column holds the cluster size; the centr column appears only when printCentroid is
     * set.
     */
    public void printHeader(boolean printCentroid) {
        ps.println("idx\tid\tclid\t" + "tc" + "\t" + (printCentroid ? "centr\t" : "") + "neigh");
    }


    public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) {
        if (clustersize == 1)
            ps.println("-----------------------------------------------------------------------------");
        // index is incremented before printing, so it numbers rows across both process methods.
        ps.println((++index) + "\t" + id + "\t" + clusterid + "\t" + clustersize + "\t" + (centroid ? "@" : "") + "\t" + numofneighbours);
    }


    public void process(int id, int clusterid, int clustersize, int numofneighbours) {
        if (clustersize == 1)
            ps.println("-----------------------------------------------------------------------------");
        ps.println((++index) + "\t" + id + "\t" + clusterid + "\t" + clustersize + "\t" + numofneighbours);
    }
}
