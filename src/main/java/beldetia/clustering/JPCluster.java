/*
 * Represents one cluster as a vector of compounds in a chemical space. Adding a member points the
 * compound back at this cluster and drops the cached centroid. getCentroid lazily picks the member
 * whose summed space distance to all members is smallest, so it recomputes only after a change.
 */
package beldetia.clustering;

import java.util.Iterator;
import java.util.Vector;

final class JPCluster extends Vector implements Cluster {

    private static int idseed = 1;
    private int id;
    private int size = 0;
    private ACompoundInTheSpace centroid = null;
    private ChemicalSpace space = null;

    public JPCluster(ChemicalSpace space, ACompoundInTheSpace seed, int id) {
        this.space = space;
        this.id = id;
        // The seed goes through add, so it is linked to this cluster like any later member.
        add(seed);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A klaszter összes pontját eldobja,
     * és a klaszter mõködéshez szükséges belsõ strukcúrákat stb. törli.
     */
    public void clear() {
        // Each member's neighbour data is cleared before the members are removed from the vector.
        Iterator t = iterator();
        while (t.hasNext()) {
            ((ACompoundInTheSpace) t.next()).clearNeighbours();
        }
        super.clear();
    }

    /**
     * Sum, not average, of the space distances from c to every member, including c itself if it is
     * a member; an empty cluster gives 0.
     */
    public double distance(ACompoundInTheSpace c) {
        Iterator i = iterator();
        double dist = 0;
        while (i.hasNext()) {
            ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
            dist += space.distance(c, ac);
        }
        return dist;
    }

    public ACompoundInTheSpace getCentroid() {
        if (centroid == null) {
            centroid = findCentroid();
        }
        return centroid;
    }

    private ACompoundInTheSpace findCentroid() {
        Iterator i = iterator();
        ACompoundInTheSpace c = null;
        double min = Double.MAX_VALUE;
        // Strict less-than keeps the earliest member on ties; an empty cluster yields null.
        while (i.hasNext()) {
            ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
            double dist = distance(ac);
            if (dist < min) {
                c = ac;
                min = dist;
            }
        }
        return c;
    }

    /**
     * A klaszterhez hozzáadja az objektumot.
     **/
    public boolean add(Object compound) {
        ((ACompoundInTheSpace) compound).setCluster(this);
        // A new member changes every distance sum, so the cached centroid must be recomputed on
        // the next getCentroid call.
        centroid = null;
        return super.add(compound);
    }
}
