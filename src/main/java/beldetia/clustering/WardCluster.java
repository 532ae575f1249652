package beldetia.clustering;

import java.util.Iterator;
import java.util.LinkedList;

final class WardCluster extends LinkedList implements Cluster {

	//***************************
	// instance data
	//***************************

	private int id;
	private int size = 0;
	private ACompoundInTheSpace centroid = null;

	//***************************
	// public operations
	//***************************

	/**
	 * Constructor.
	 * @param seed the first compound of the cluster
	 */
	public WardCluster(ACompoundInTheSpace seed, int id) {
		this.id = id;
		add(seed);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Overrides LinkedList.toString; also assigns this cluster to the
	 * element compounds
	 * @return String
	 */
	public String toString() {
	  String s = new String();
	  s = s.concat("Cluster ").concat(String.valueOf(id)).concat(" : ");
	  Iterator i = iterator();
	  while (i.hasNext()) {
	    ACompoundInTheSpace cmp = (ACompoundInTheSpace)i.next();
	    cmp.setCluster(this);
	    s = s.concat(String.valueOf(cmp.getIndex())).concat(", ");
	  }
	  return s;
	}

	/**
	 * Assign current cluster to all element compounds
	 */
	public void setCluster() {
	  Iterator i = iterator();
	  while (i.hasNext()) {
		ACompoundInTheSpace cmp = (ACompoundInTheSpace)i.next();
	    cmp.setCluster(this);
	  }
	}

	/**
	 * This sums the Ward distances from c to every member of the cluster, including c itself if it
	 * is a member.
	 */
	public double distance(ACompoundInTheSpace c, float fingerprintWeight) {
		Iterator i = iterator();
		double dist = 0;
		while (i.hasNext()) {
			ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
			dist += c.wardDistance(ac, fingerprintWeight);
		}
		return dist;
	}

	/**
	 * sum of the distances in the cluster
	 * from a certain centroid candidate (Min)
	 *
	 * @return centroid compound in the cluster
	 */

	public ACompoundInTheSpace findCentroid(float fingerprintWeight) {
		Iterator i = iterator();
		ACompoundInTheSpace c = null;
		double min = 0;

		// initial value for min
		if (i.hasNext()) {
			ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
			distance(ac, fingerprintWeight);
			c = ac;
			min = distance(c, fingerprintWeight);
		}
		while (i.hasNext()) {
			ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
			double dist = distance(ac, fingerprintWeight);
			if (dist < min) {
				c = ac;
				min = dist;
			}
		}
		return c;
	}


	/**
	 * The result is cached on first call, so later changes to the weight or to the members are
	 * ignored.
	 */
	public ACompoundInTheSpace getCentroid(float fingerprintWeight) {
		if (centroid == null) {
			centroid = findCentroid(fingerprintWeight);
		}
		return centroid;
	}

}
