package beldetia.clustering;

import java.sql.SQLException;

/**
 * General interface for result writing of clustering.
 * It contains methods for processing ntermediate and result data of the clustering
 * algorithms in the Jarp program family. If specialised processing of result data is required,
 * implement this interface and use it in the clustering objects.
 */
public interface ResultProcessor {
		
	/**
	 * Process the tab-separated rows of cluster processing. Every row consits of the identifier of the processed
	 * cluster the number of elements in the cluster, the center of the cluster, and the number of neighbors.
	 * The data processing can be an output in a DB format with tampering the data in the database
	 * or a simple output in a text file, etc. The format of the output is determined in the class
	 * @param id database label of the compound represented in the cluster
	 * @param clusterid label of the cluster (unique inside the partitioning)
	 * @param clustersize size of the cluster
	 * @param centroid wether the given element is the center element of the cluster
	 * @param numofneighbours number of neigbour elements in the surrounding of the compound
	 */
	public void process (int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException;
	

	/**
	 * Process the tab-separated rows of cluster processing. Every row consits of the identifier of the processed
	 * cluster the number of elements in the cluster, the center of the cluster, and the number of neighbors.
	 * The data processing can be an output in a DB format with tampering the data in the database
	 * or a simple output in a text file, etc. The format of the output is determined in the class
	 * @param id database label of the compound represented in the cluster
	 * @param clusterid label of the cluster (unique inside the partitioning)	 
	 * @param clustersize size of the cluster
	 * @param numofneighbours number of neigbour elements in the surrounding of the compound
	 */
	public void process (int id, int clusterid, int clustersize, int numofneighbours) throws SQLException;

	
	/**
	 * Builds a row one value at a time; values fill the columns in call order until writeln ends
	 * the row.
	 */
	public void setInt(int value) throws SQLException;
	public void setFloat(float value) throws SQLException;
	/**
	 * Ends the current row and starts the next one at the first column again.
	 */
	public void writeln() throws SQLException;

    /**
     * Initialize the output for the clustering results. print out
     * the general headers.
     */	
	public void printHeader(boolean printCentroid);
	
    
    /**
     * Write out a general header line whioch is tampered in the output file / result
     * @param line row of the file or result
     */	
	public void writeHeader(String line);
}
