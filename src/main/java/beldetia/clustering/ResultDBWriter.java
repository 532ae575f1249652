/*
 * Writes clustering results as rows of one prepared SQL statement, binding its parameters by
 * position and running one update per row.
 */
package beldetia.clustering;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class writes the result of the clustering to a database table.
 */
public class ResultDBWriter implements ResultProcessor {
	PreparedStatement pstmt;		
	int index = 0;
	int col = 0;
	long start = System.currentTimeMillis();
	
	ResultDBWriter (Connection conn, String sql) throws SQLException {
		pstmt = conn.prepareStatement(sql);
	}

    public void printHeader(boolean printCentroid) {		
	}

	/**
	 * Binds the id, the cluster id and the centroid flag (1 or 0) to parameters 1 to 3; the
	 * cluster size and neighbour count are not written.
	 */
	public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException {
		pstmt.setInt(1, id);
		pstmt.setInt(2, clusterid);
		pstmt.setInt(3, centroid ? 1 : 0);
		pstmt.executeUpdate();		
	}
	
	public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
		pstmt.setInt(1, id);
		pstmt.setInt(2, clusterid);			
		pstmt.executeUpdate();	
	}

    /**
     * Pre-increment matches JDBC's 1-based parameters: the first setInt after writeln binds
     * parameter 1.
     */
    public void setInt(int value) throws SQLException {				
		pstmt.setInt(++col, value);		
	}	
	
	public void setFloat(float value) throws SQLException {				
		pstmt.setFloat(++col, value);		
	}	
			
	/**
	 * Resetting the counter makes the next row start again at parameter 1.
	 */
	public void writeln() throws SQLException {
		pstmt.executeUpdate();
		col = 0;
	}	
	
	public void writeHeader(String line) {		
	}

	protected void finalize() {
		try {
			pstmt.close();			
		} catch (SQLException exc) {
			exc.printStackTrace();
		}
	}
}
