/*
 * Finds, for each compound loaded from a text stream or an SQL query, the other compounds whose
 * distance is at or below a threshold, and writes one line per compound listing them. The main
 * method turns command-line options and stored settings into setter calls, then run loads the
 * space, calls calcNeighbours and writes through the output processor. calcNeighbours checks each
 * unordered pair once, adds it to both neighbour lists and, when statistics are requested,
 * accumulates the minimum, maximum and mean distance in instance fields that are never reset
 * between calls. A setInput call must come before run.
 */
package beldetia.clustering;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class determine the nearest neighbor compounds with respect
 * to a descriptor-based distance in the standard Jarp text output format.
 * For commandline arguments run <code>java beldetia.clustering.NearestNeighbors -h</code>
 */
public class NearestNeighbors extends Common {
	
    /**
     * Sum of the gathered pairwise distances; calcNeighbours then divides it by the pair count, so
     * it ends as the mean.
     */
    float avgDist = 0;
    
    /**
     * Starts at the smallest positive float so that the first gathered distance replaces it.
     */
    float maxDist = Float.MIN_VALUE;
    
    /**
     * Starts at the largest float so that the first gathered distance replaces it.
     */
    float minDist = Float.MAX_VALUE;
    
	/**
	 * Cutoff distance, inclusive; it is 1 unless setThreshold is called.
	 */
	float threshold = 1;
	
	/**
	 * Filled by run from the chosen loader; calcNeighbours relies on run having loaded it.
	 */
	ChemicalSpace space = null;
	
	
	/**
	 * Constructor 
	 */
	public NearestNeighbors() {				
	}
					
	
	/**
	 * Selects database input and clears the stream, because run uses the stream whenever it is
	 * non-null.
	 */
	public void setInput(ConnectionHandler conh, String querySQL) throws SQLException {
		this.input = null;
		this.db_input = new SpaceDBLoader (conh, querySQL);						
	}
				
					
	/**
	 * Each stream overload clears the database loader. A file is opened here, so a missing file
	 * fails at this call rather than in run.
	 */
	public void setInput (File file) throws FileNotFoundException {				
		this.input = new FileInputStream(file);
		this.db_input = null;		
	}
	
	public void setInput (String fileName) throws FileNotFoundException {
		this.input = new FileInputStream(fileName);
		this.db_input = null;		
	}
	
	
	public void setInput (InputStream is) {				
		this.input = is;
		this.db_input = null;		
	}		
	
	/**
	 * Sets the maximum dissimilarity of two compounds
	 * to be neighbours of each other.
	 * @param threshold sets the user-defined cutoff distance
	 */
	public void setThreshold (float threshold) {		
		this.threshold = threshold;
	}	
	
	/**
	 * Returns the threshold value.
	 * @return returns user-defined cutoff distance
	 */
	public float getThreshold () {
		return this.threshold;
	}
				
	//Collects the neighbours within the threshold distance for every compound
	synchronized void calcNeighbours(float threshold) {
				
		// A dimension count of zero means compounds carry only a binary fingerprint, so a cheap
		// value from the two brightness counts is tried before the full distance.
		if (space.getDim() == 0) {//case of bitwise fingerprint:
			
			for (int i=0; i<space.size(); i++) {			
				ACompoundInTheSpace c = (ACompoundInTheSpace)space.elementAt(i);	
				int cb = c.fingerprint().brightness();
				
				// Starting j at i+1 visits each unordered pair once: n(n-1)/2 checks, e.g. 10 for
				// n=5.
				for (int j=i+1; j<space.size(); j++) {
					ACompoundInTheSpace q = (ACompoundInTheSpace)space.elementAt(j);
					int qb = q.fingerprint().brightness();
					int min = cb<qb ? cb : qb;					
					// Pre-filter: with cb=10 and qb=40, min is 10 and lb = 1 - 10/(10+40-10) =
					// 0.75, so at threshold 0.5 the pair is skipped without calling
					// space.distance.
					float lb = 1 - (float)min / (cb + qb - min);					
					
					// With statistics requested the filter is bypassed so that every pair enters
					// the minimum, maximum and mean.
					if (lb <= threshold || statsNeeded) {
			            float dist = space.distance(q, c);
						
			            // The exact distance is tested again because passing the pre-filter alone
			            // does not make the pair neighbours.
			            if (dist <= threshold) {
			                // Adding to both lists keeps the relation symmetric although each pair
			                // is visited once.
			                c.neighbours().add(q);
			                q.neighbours().add(c);			                
			            }                
			            
			            if (statsNeeded) {
			                avgDist += dist;
			                if (dist < minDist) {
			                    minDist = dist;
			                }		
			                if (dist > maxDist) {
			                    maxDist = dist;
			                }
			            }			
					}			
				}
			}
		
		} else {//case of general descriptor space:
			
		    // No fingerprint filter applies here, so every pair's distance is computed.
		    for (int i=0; i<space.size(); i++) {
			
			    ACompoundInTheSpace c = (ACompoundInTheSpace)space.elementAt(i);		
			
    			for (int j=i+1; j<space.size(); j++) {
				
	    			ACompoundInTheSpace q = (ACompoundInTheSpace)space.elementAt(j);
		    		float dist = space.distance(q, c);
					
			    	if (dist <= threshold) {
				    	c.neighbours().add(q);
					    q.neighbours().add(c);			                
    				}                
				    if (statsNeeded) {
				        avgDist += dist;
				        if (dist < minDist) {
				            minDist = dist;
				        }		
				        if (dist > maxDist) {
    				        maxDist = dist;
	    			    }
				    }			
   			    }
		    }

		}
		
		// Turns the sum into a mean over n(n-1)/2 pairs: a sum of 4.0 over 5 compounds gives
		// 4.0/10 = 0.4.
		avgDist /= space.size()*(space.size()-1)/2;
		
		
		for (int i=0; i<space.size(); i++) {
			ACompoundInTheSpace c = (ACompoundInTheSpace)space.elementAt(i);
			// Spare capacity is released once no more neighbours will be added, and each list is
			// then sorted by the compounds' natural ordering, which is the order run writes.
			c.neighbours().trimToSize();			
			Collections.sort(c.neighbours());											
		}						
		
	
	}

	
	/* (non-Javadoc)
	 * @see beldetia.clustering.Common#run()
	 */
	public void run() throws ClusteringException, IOException, SQLException, InvalidLicenseKeyException {
		startTime = System.currentTimeMillis();
		SpaceLoader loader;
		// The weights and the fingerprint size are checked here as well, so callers that bypass
		// main get the same error before any input is read.
		checkWeights();
		if (fpSize % 32 != 0) {
			throw new ClusteringException("Binary fingerprint size must be dividable by 32");
		}
		if (input != null) {
			loader = new SpaceInputStream(input);
		} else {
			loader = db_input;
		}		
		space = loader.loadSpace(fpSize, dimensions, weights, !generateID);				

		long minMemory = startMemory;
		
		/* calculating the neighbour lists sorted
        according to increasing distance */
		long neibTime = System.currentTimeMillis();
		calcNeighbours(threshold);
		neibTime = System.currentTimeMillis() - neibTime;

		// One row per compound in space order: its id, then each neighbour's position in the space
		// plus one, so the first compound is written as 1.
		for (Iterator sit=space.iterator(); sit.hasNext(); ) {			
			ACompoundInTheSpace c = (ACompoundInTheSpace)sit.next();
			output.setInt(c.getId());
			for (Iterator nit=c.neighbours().iterator(); nit.hasNext(); ) {
				ACompoundInTheSpace neib = (ACompoundInTheSpace)nit.next();
				output.setInt(neib.getIndex()+1);
			}
			output.writeln();
		}
		
				
		long timeWriten = System.currentTimeMillis();
	}
		

	/**
	 * @param args command line arguments
	 */
	public static void main(String[] args) {		
		
		ConnectionHandler conh = null;
		
		long startMemory = 0;
		long startTime = System.currentTimeMillis();
		CLQ.Parameter verbose = null;
		Properties p = new Properties ();
		SettingsHandler settingsHandler = null;
		NearestNeighbors nn = new NearestNeighbors();
		
		// A failure to load settings is ignored and leaves empty properties.
		try {
			settingsHandler = new SettingsHandler ();
			p = settingsHandler.getSettings ();
		} catch (IOException exc) {
		}
		CLQ clq = new CLQ(args, p);

		try {
			if (clq.lookup("-h", "--help", "", 1, false, false) != null) {					
                System.out.println(helptext);
                return;
            }
            
            verbose = clq.lookup("-v", "--verbose", "", 1, false, false);
            
            if (verbose != null) {
                System.err.println("NNeib started at "+new Date());
                // Garbage collection runs before free memory is read so that the start figure
                // leaves out collectable objects.
                Runtime.getRuntime().gc();
                startMemory = Runtime.getRuntime().freeMemory();
				System.err.println("Free memory at start: "+startMemory+" bytes ");
            }
						
			CLQ.Parameter inputfile = clq.lookup("-i", "--input", "", 2, false, false);
			CLQ.Parameter inputquery = clq.lookup("-q", "--query", "", 2, false, false);
			CLQ.Parameter genid = clq.lookup("-g", "--generate-id", "", 1, false, false);
			// Standard input is the default; -i and -q select a file or a query, and giving both
			// is rejected.
			if (inputfile == null && inputquery == null) {				
				nn.setInput(System.in);				
			} else if (inputfile != null && inputquery != null) {
				throw new ArgumentException("Ambiguous input");				
			} else if (inputfile != null) {				
				nn.setInput(inputfile.getString());				
			} else if (inputquery != null) {
				 conh = openConn(clq);
				 nn.setInput(conh, inputquery.getString());
			}						  
			
			CLQ.Parameter dimensions = clq.lookup("-m", "--dimensions", "", 2, false, false);			
			// May also come from the stored fingerprint.size setting; 1024 passes and 1000 is
			// rejected.
			CLQ.Parameter fpsize = clq.lookup("-f", "--fingerprint-size", "fingerprint.size", 2, true, true);
			if (fpsize.getInt() % 32 != 0) {
				throw new ArgumentException("Binary fingerprint size must be dividable by 32");
			}
			// Without -m the weights array is empty. Each weight defaults to 1 without -w, so -m 3
			// gives {1,1,1}.
			int wnum = (dimensions != null) ? dimensions.getInt() : 0;
            CLQ.Parameter pweights = clq.lookup("-w","--weights","", wnum+1, false, false);
            float [] weights = new float [wnum];
            for (int i=0; i<wnum; i++) {
                weights[i] = pweights != null ? (float)pweights.getDouble(i) : 1;
            }
            // The result is discarded, so this option is accepted but has no effect here.
            clq.lookup("-willett","--willett","",1,false,false);

			CLQ.Parameter outputfile = clq.lookup("-o", "--output", "", 2, false, false);
									
			if (outputfile == null) {				
				nn.setOutput(System.out);				
			} else {				
				nn.setOutput(outputfile.getString());	
			}
						
			CLQ.Parameter threshold = clq.lookup("-t", "--threshold", "NearestNeighbors.threshold", 2, true, true);								
			CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);
			
			// Settings are saved before the unused-option check, so a run rejected for an unknown
			// option has still saved them.
			if (store != null) {
				settingsHandler.save(p);
			}
			
			String s; 			
			if ((s=clq.notUsed()) != null) {
				throw new ArgumentException ("Unknown or unnecessary parameter: " + s);
			}
			
			nn.setDimensions (dimensions != null ? dimensions.getInt() : 0);
			nn.setFpSize( fpsize != null ? fpsize.getInt() : 0 );
			nn.setWeights(weights);
			nn.setThreshold( threshold == null ? 0: (float)threshold.getDouble() );
			nn.setIdGeneration(genid != null);
						
			nn.run();
			
			if (verbose != null) {
				System.err.println("NNeib finished at "+new Date());
			    System.err.println("Elapsed time: "+nn.getElapsedTime()/1000+" sec.");
			}
			
			System.exit(0);
			
		} catch (InvalidLicenseKeyException exi) {			
			System.err.println(exi.getMessage());			
			System.exit(1);
		} catch (Throwable thr) {
	    	// The stack trace is printed always when the throwable has no message, but otherwise
	    	// only in verbose mode.
	    	if (thr.getMessage() != null) {	    	
			    System.err.println("Error: " + thr.getMessage());
			    if (verbose != null) {
			    	thr.printStackTrace();
			    }
	    	} else {
	    		System.err.println("Unknown error");
	    		thr.printStackTrace();
	    	}	    	
    		System.exit(1);
	    }					
	}		
	
	static private final String helptext = 
		"NNeib "+VersionInfo.JCHEM_VERSION+", (C) 1999-2008 Example Corp." + lineSep +
		"Generates nearest neighbor list for Jarp." + lineSep +
		"Usage:" + lineSep +
		"  nneib [options]" + lineSep +
		"" + lineSep +
		"General options: " + lineSep +
		"  -h  --help                    this help message" + lineSep +		
		"  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
	    "  -u  --dburl <url>             URL of database" + lineSep +
	    "  -l  --login <login>           login name" + lineSep +
	    "  -p  --password <password>     password" + lineSep +
	    "  -s  --saveconf                save settings into" + lineSep + "\"" + configFile + "\"" + lineSep +
	    "" + lineSep +
	    "Input options (default: standard input):" + lineSep +
	    "  -i  --input <filepath>        input file to cluster (text file input)" + lineSep +
	    "  -q  --query <sql>             SQL query for reading input " + lineSep +
	    "                                (database input)" + lineSep +
	    "" + lineSep +
	    "Output options (default: standard output):" + lineSep +
	    "  -o  --output <filepath>       output text file" + lineSep +
	    "  -v  --verbose                 verbose output" + lineSep +
	    "" + lineSep +
	    "Data properties" + lineSep +
	    "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
	    "  -f  --fingerprint-size <bits> binary fingerprint size in bits." + lineSep +
	    "                                fpsize should be a multiple of 32"  + lineSep +
	    "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep +
	    "  -g  --generate-id             generate id for each compound." + lineSep +
	    "" + lineSep +
	    "Clustering conditions" + lineSep +	    
	    "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " + lineSep;

}
