package beldetia.clustering;

/** A simple interface implemented by all cluster classes.
 */
public interface Cluster {

	/**
	 * Identifier of the cluster.
	 */
	public int getId();
	
}
