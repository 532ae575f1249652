/*
 * Prints clustering results as tab-separated text, either as whole rows through process or value
 * by value through setInt and setFloat, with writeln ending each row.
 */
package beldetia.clustering;

import java.io.PrintStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Writes out the clustering results to a PrintStream object.
 */
public class ResultPrintStream implements ResultProcessor {	
	protected PrintStream ps = null;
	protected int index = 0;
	protected int col = 0;
	protected NumberFormat nf = new DecimalFormat("#0.0000");
	protected boolean isFormating = true;
	protected long start = System.currentTimeMillis();
	
	ResultPrintStream (PrintStream ps) {
		this.ps = ps;			
	}

    public void setFormating (boolean isFormating) {
    	this.isFormating = isFormating; 
    }
    
	public void printHeader(boolean printCentroid) {		
		// The centroid column appears only when requested, matching the rows of the five-argument
		// process.
		ps.println("id\tclid" + (printCentroid ? "\tcentr" : ""));
	}

	public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException {
		// The last column holds @ for the cluster centre and is empty for other members.
		ps.println(id + "\t" + clusterid + "\t" + (centroid ? "@" : ""));
	}

	
	public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {		
		ps.println(id + "\t" + clusterid);
	}

    public void setInt(int value) throws SQLException {	    
		// A tab goes before every value except the first in a row, so values 3 and 7 print as 3,
		// tab, 7.
		if (col++>0) {			
			ps.print("\t");
		}
		ps.print(value);
	}	
	
	public void setFloat(float value) throws SQLException {
		if (col++>0) {			
			ps.print("\t");
		}
		// With formatting on, a float prints with four decimals, e.g. 0.5 as 0.5000.
		if (isFormating) {
			ps.print(nf.format(value));
		} else {
			ps.print(value);
		}
	}	
		
	public void writeln() throws SQLException {		
		ps.println();
		col = 0;
	}
		
	public void writeHeader(String line) {		
		ps.println(line);
	}	
	
}
