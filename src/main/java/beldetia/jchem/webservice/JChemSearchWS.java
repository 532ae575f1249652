package beldetia.jchem.webservice;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.Exporter;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.TransferException;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.interop.core.InteropJChemSearch;
import beldetia.jchem.interop.core.search.SearchOptionsAdapter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The JChemSearchWS class is the actual webservice that searches a database for structures.
 */
public class JChemSearchWS {
	
	private WSLicense wslicense = new WSLicense();
	
	/*
	 * getConnection and getStructureTableNames return a ConnectionHandlerId which the client passes
	 * to the other services.
	 * 
	 * The ConnectionHandlerId stays in server memory. The client calls the close() method with this ConnectionHandlerId
	 * to free the resources. If it is not freed the data stays in server memory which may cause performance issues.
	 * To avoid this, every connection has a timer; expired connections are closed when a new search is created.
	 * 
	 * The typical usage scenario of JChem Web Services is as follows:
	 *     1st call: getConnection (or getStructureTableNames)
	 *     returns: ConnectionHandlerId.
	 *       
	 *     2nd call: beginSearch(ConnectionHandlerId)
	 *     returns: SearchId
	 *     
	 *     3rd call: getResultCount(SearchId)
	 *     returns: 100  (nof molecules found)
	 *     
	 *     4th call: getHitsAndData(SearchId, 0, 30) 
	 *     returns: mol0, mol1, ... mol29.
	 *     
	 *     5th call: getHitsAndData(SearchId, 30, 30) 
	 *     returns: mol30, mol31, ... mol59. 
	 *     
	 *     6th call: getHitsAndData(SearchId, 60, 30) 
	 *     returns: mol60, mol61, ... mol89. 
	 *     
	 *     7th call: endSearch(SearchId) 
	 *     returns: nothing, frees the resources on server side.
	 *     
	 *     8th call: build a new search: call 1st ...
	 *     
	 *     etc.
	 *     
	 *     last call: close(ConnectionHandlerId) 
	 *     returns: nothing, frees the resources on the server side.
	 * 
	 * 
	 * For each instance we need to hold:
	 *     - connectionHandlers to close them when close is called.
	 *     - searches to close them when close is called
	 *     - connectionHandlerIDs to searchIDs
	 */	
	// Map<ConnectionHandlerId, ConnectionHandler>
	private Map<String, ConnectionHandler> connectionHandlers = Collections.synchronizedMap(new HashMap<String, ConnectionHandler>());
	
	// Map<SearchId, JChemSearch>
	private Map<String, JChemSearch> searches = Collections.synchronizedMap(new HashMap<String, JChemSearch>());
	
	// Map<ConnectionHandlerId, Set<SearchIDs>>, to close child searches on a close request:
	private Map<String, Set<String>> connectionHandlerIdToSearchIdSet = Collections.synchronizedMap(new HashMap<String, Set<String>>());
	
	// Map<searchId, connectionHandlerId>, to easily find the connectionhandler that the search run on:
	private Map<String, String> searchIdToConnectionHandler = Collections.synchronizedMap( new HashMap<String, String>());
	
	// Map<SearchID, List<Integer>>, to hold the hits collected so far in progressive searches
	private Map<String, List<Integer>> growingHitsMap = Collections.synchronizedMap(new HashMap<String, List<Integer>>());
	
	/**
	 * 
	 *	Internal class to hold the timeout value
	 * of a JChem Web Service connection.
	 * 
	 */
	private class ConnectionTimer {
		long timeout;
		long lastAccess;
	}
	
	// Timeout values:
	private long DEFAULT_JCHEMSEARCH_TIMEOUT = 3600000; // 1hour in milliseconds
	private long connectionTimeout = DEFAULT_JCHEMSEARCH_TIMEOUT;
	
	// Map<ConnectionHandlerId, Timer>:
	private Map<String, ConnectionTimer> connectionTimers = Collections.synchronizedMap(new HashMap<String, ConnectionTimer>());
	
	/*
	 * A random number generator, used to generate connectionHandlerIds and searchIds
	 */
    private Random randomNumGenerator = new SecureRandom();
	
	/**
	 * This method creates a ConnectionHandler that is later referenced by a ConnectionHandlerID value.
	 * 
	 * The parameters are the same as you would use them in a normal JChem application.
     *
	 * @return the connection handler id. If the method can not create a connection it will throw an 
	 * exception.
	 * 
	 * @param driver Database drivers db.properties. Example: driver=oracle.jdbc.OracleDriver
	 * @param url Database url.  Example: url=jdbc:oracle:thin:@dbhost.example:1521:MYDB
	 * @param username Database login name.
	 * @param password Password.
	 * @param propertyTable This is the name of the Database table that holds the
	 * JChem database properties. Example: propertyTable=CHEM_DB_PROPERTIES
	 *
     * @throws SQLException indicates that anything has gone wrong with the communication with the database.
     * @throws ClassNotFoundException indicates that the database driver class has not been found.
     * @throws InstantiationException indicates that the database driver has not been instantiated correctly.
     * @throws IllegalAccessException indicates that the access to the database driver class is illegal.
	 */
	public String getConnection(String driver, String url, String username, String password, String propertyTable) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		wslicense.checkLicense();
		String connectionHandlerId = createConnection(driver, url, username, password, propertyTable);
		initializeTimer(connectionHandlerId);
		return createGetConnectionResult(connectionHandlerId);
	}

	/**
	 * creates the xml response:
	 * @param connectionHandlerId
	 * @return the xml response text.
	 */
	private String createGetConnectionResult(String connectionHandlerId) {	
		return "<ConnectionHandlerId>" + connectionHandlerId + "</ConnectionHandlerId>";
	}

	/**
	 * This method creates a ConnectionHandler that
	 * provides database connection to a service.
	 *  
	 * @param driver
	 * @param url
	 * @param username
	 * @param password
	 * @param propertyTable
	 * @return the id of the new connection handler
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private String createConnection(String driver, String url, String username, String password, String propertyTable) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException {

		ConnectionHandler conn = new ConnectionHandler();

		conn.setDriver(driver);
		conn.setLoginName(username);
		conn.setUrl(url);
		conn.setPassword(password);

		if ((null == propertyTable) || (propertyTable.trim().equals(""))) {
			System.out.println("Setting it with null");
			conn.setPropertyTable("JChemProperties");
		} else {
			conn.setPropertyTable(propertyTable);
			System.out.println("Setting property table with " + propertyTable);
		}

		conn.connect();

		String connectionHandlerId = createNewId("connectionHandlerID");

		// add connection into data structure; the timer is added in initializeTimer
		synchronized (connectionHandlers) {
			//Map<ConnectionHandlerId, ConnectionHandler>
			connectionHandlers.put(connectionHandlerId, conn);
		}
		return connectionHandlerId;
	}

	/**
	 * create timer and add it into the connection timers
	 * @param connectionHandlerId
	 */
	private void initializeTimer(String connectionHandlerId) {
		ConnectionTimer timer = new ConnectionTimer();
		timer.timeout = this.connectionTimeout;
		timer.lastAccess = System.currentTimeMillis();

		synchronized (connectionTimers) {
			connectionTimers.put(connectionHandlerId, timer);
		}
	
		System.out.println("set timer with timeout=" + timer.timeout + "\n and last Access=" +  timer.lastAccess);

		
	}
	
	/**
     * This service is a parallel function to the java function JChemSearch.getStructureTableNames
     * It returns a connectionHandler for the database connection, and a list of the structure tables.
     * For each structure table it reports of the name and type of the table columns.
     * 
     * Note the caller should use the connectionHandler to perform tasks that require the connectionHandler, like
     * browse the the database or perform a structure search.   
     * 		
     * @param driver The JDBC driver class name for the database, like "oracle.jdbc.driver.OracleDriver".
     * @param url The URL for JDBC connection, for example "jdbc:postgresql://HOST:PORT/DBNAME".
     * @param username The name of the connection user.
     * @param password The password of the connection user.
     * @param propertyTable The name of the database table that stores the JChem database properties. Optional.
     * If this parameter is null or empty, the "JChemProperties" table is used.
     * 
     * @return the xml response with the connection handler id and the structure tables.
     */
    public String getStructureTableNames(String driver, String url, String username, String password, String propertyTable) throws SQLException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
    	wslicense.checkLicense();
    	String connectionHandlerId = createConnection(driver, url, username, password,
    			propertyTable);
    	
    	initializeTimer(connectionHandlerId);
    	//create standard result.
    	String structureTableNames = this.createGetStructureTableInfoResponse(connectionHandlerId);
    	// add Connection Handler Id into standard result
    	String[] structureTableNamesArray = structureTableNames.split("<Tables>");
    	StringBuffer resultSB = new StringBuffer(structureTableNamesArray[0]);
    	resultSB.append(this.createGetConnectionResult(connectionHandlerId));
    	resultSB.append("<Tables>");
    	resultSB.append(structureTableNamesArray[1]);
    	return resultSB.toString();
    }

    /**
     * This service creates an xml response that describes the structure tables of the connection.
     * @param connectionHandlerId is the Id that the client gets after calling getConnection or getStructureTableNames
     * @return xml string representing the getStructureTableInfo response.
     */
    public String getStructureTableInfo( String connectionHandlerId) throws SQLException  {
    	wslicense.checkLicense();
    	resetTimer(connectionHandlerId);
    	return createGetStructureTableInfoResponse(connectionHandlerId);
    }

	/**
	 * Starts an asynchronous search and returns its id.
	 * @param connectionHandlerId
     * @param tableName The name of the table to search.
     * @param queryMolecule Structure query string
     * @param queryOptions the search options
	 * @return the xml response holding the search id
	 */
    public String beginSearch( String connectionHandlerId, String tableName, String queryMolecule, String queryOptions ) 
        throws MolFormatException, DatabaseSearchException, SQLException, IOException, PropertyNotSetException, ConnectionHandlerIDNotFoundException  {
		wslicense.checkLicense();
		resetTimer(connectionHandlerId);
		boolean isCompleteSearch = false;
		String searchId = initializeSearch(connectionHandlerId, tableName, queryMolecule, queryOptions, isCompleteSearch);
		
		return createBeginSearchResponse(searchId);
    }
	
    /**
     * Record the search in the searches data structure.
     * @param jcs
     * @return the new search id
     */
	private String recordSearch(JChemSearch jcs) {
		String searchId = createNewId("searchID" );
		synchronized (searches) {
			//Map<SearchId, JChemSearch>
			searches.put(searchId, jcs);
		}
		return searchId;
	}
	
	private void linkSearchToConnection(String connectionHandlerId, String searchId) {
		synchronized (connectionHandlerIdToSearchIdSet) {
			// Map<ConnectionHandlerId, Set<SearchIDs>>, to close child searches on a close request:
			if (connectionHandlerIdToSearchIdSet.containsKey(connectionHandlerId)) {
				Set<String> searchIdList = connectionHandlerIdToSearchIdSet.get(connectionHandlerId);
				searchIdList.add(searchId);
			} else {
				Set<String> searchIdSet = Collections.synchronizedSet(new HashSet<String>());
				searchIdSet.add(searchId);
				connectionHandlerIdToSearchIdSet.put(connectionHandlerId, searchIdSet);
			}
		}

		synchronized(searchIdToConnectionHandler) {
			// Map<String, String> --> search Id ---> connectionhandler Id
			searchIdToConnectionHandler.put(searchId, connectionHandlerId);			
		}

	}	
	
    
    /**
     * This service returns the number of hits the search produced.
     * 
     * @param searchId
     */
    public String getResultCount( String searchId) throws SearchIDNotFoundException {
    	wslicense.checkLicense();	
    	
    	resetTimerBySearchId(searchId);
    	JChemSearch jcs = searches.get(searchId);
    	int resultCount = 0;
    	if (null != jcs) {
    		while (jcs.isRunning()) {
    			Thread.yield();
    		}
    		
    		resultCount = jcs.getResultCount();
    		return "<ResultCount>" + resultCount + "</ResultCount>";
    	}
    	throw new SearchIDNotFoundException("SearchID: " + searchId + " not found.");    	
    }

   
    /** This is the service that returns molecules (and data).
     * 
     * @param searchId the id returned by beginSearch or runCompleteSearch
     * @param beginIndex this is the starting index of the hits.  It is used as a way to get a fixed number of hits (count)
     * starting at a specific place in the row. This starts at 0.
     * @param count The number of hits to return
     * @param outputFormat The format the molecules are returned in, for example MOL or MRV. "empty" omits the molecules.
     * @param dataFieldNames Space separated list of the data fields returned with each hit.
     * This parameter may be null or empty String.
     * @param hitColorAndAlignmentOptions
     * @return the hits as xml rows.
     */
    public String getHitsAndData( String searchId, int beginIndex, int count,
                          String outputFormat, String dataFieldNames, String hitColorAndAlignmentOptions ) 
    	throws SearchException, SupergraphException, DatabaseSearchException, SQLException, IOException, PropertyNotSetException, InterruptedException, SearchIDNotFoundException, InvalidInputException {
    	
    	wslicense.checkLicense();
    	
    	resetTimerBySearchId(searchId);
    	
    	JChemSearch jcs = searches.get(searchId);
    	if (null == jcs) {
    		System.out.println("Cannot find SearchId=" + searchId);
    		throw new SearchIDNotFoundException("Search Id=" + searchId + " was not found");
    	} else {
    		
    		if (beginIndex < 0) {
    			throw new InvalidInputException("The beginIndex = " + beginIndex + " is less than 0");
    		}
    		
    		int[] cd_ids = null; 
    		// Check if search is still running:
    		if (jcs.isRunning()) { 
    			if (jcs.getRunMode() == JChemSearch.RUN_MODE_ASYNCH_COMPLETE) {
    				while (jcs.isRunning()) {
    					Thread.yield();
    				}
    				cd_ids = jcs.getResults();
    			} else if (jcs.getRunMode() == JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE) {
    				// we get the hits from the growing List. 
    				int totalSize = beginIndex + count;
    				cd_ids = getHitsFromAsynchProgressive(jcs, searchId, totalSize);
    			}
    			
    		} else {
    			// Search must have completed, give the results over to the caller.
    			cd_ids = jcs.getResults();
    		}

    		int[] input_cd_ids = null;
    		if (null == cd_ids) {
    			System.out.println("cd_ids is null.");
    			return createXMLResults(null, null, null, null, null);
    		} else {
    			System.out.println(" cd_ids has " + cd_ids.length + " results.");
    			if (beginIndex >= cd_ids.length) {
    				return createXMLResults(null, null, null, null, null);
    			}
        		if (beginIndex + count > cd_ids.length) {
    				int inputSize = cd_ids.length - beginIndex;
    				input_cd_ids = new int[ inputSize];
    				System.arraycopy(cd_ids, beginIndex, input_cd_ids, 0, inputSize);
    			} else {
    				int inputSize = count;
    				input_cd_ids = new int[ inputSize];
    				System.arraycopy(cd_ids, beginIndex, input_cd_ids, 0, count);
    			}
    		}

        ArrayList dataFieldOutput = new ArrayList(input_cd_ids.length);
        HitColoringAndAlignmentOptions colorAlignOptions = parseHitColoringAndAlignmentOptions(hitColorAndAlignmentOptions);

        ArrayList<String> dataFieldInputList = parseDataFieldNames(dataFieldNames);

        Molecule[] moleculeResult = jcs.getHitsAsMolecules(input_cd_ids, colorAlignOptions, dataFieldInputList, dataFieldOutput );

        ArrayList<String> dissimilarityIndexList = null;
        // search type 3 is the dissimilarity search
        if (jcs.getSearchOptions().getSearchType() == SearchConstants.SIMILARITY) {
        	dissimilarityIndexList = getDissimilarityIndexList( jcs, beginIndex, input_cd_ids.length);
        }
        
        String xmlResult = createXMLResults(moleculeResult, outputFormat, dataFieldInputList, dataFieldOutput, dissimilarityIndexList) ;
        	
    	return xmlResult;
    	}
    }
    
    
	private ArrayList<String> getDissimilarityIndexList(JChemSearch jcs,
			int beginIndex, int numMolecules) {
		ArrayList<String> result = new ArrayList<String>(numMolecules);
        for (int i = 0; i < numMolecules; i++) {
        	result.add(String.valueOf(jcs.getDissimilarity(beginIndex + i)));
        }
		
		return result;
	}

	/**
     * To reset the timer we find the corresponding connection handler so we can get
     * the corresponding timer of the this connection.
     * @param searchId
     */
    private void resetTimerBySearchId(String searchId) {
    	String connectionHandlerId = searchIdToConnectionHandler.get(searchId);
    	if (null != connectionHandlerId) {
    		resetTimer(connectionHandlerId);
    	}
    }
    
    /**
     * This will reset the timer by updating the lastAccess value.
     * @param connectionHandlerId
     */
    private void resetTimer( String connectionHandlerId) {
    	ConnectionTimer timer = connectionTimers.get(connectionHandlerId);
    	if (null != timer) {
    		timer.lastAccess = System.currentTimeMillis();
    	}
    }


	// Collects hits of a running progressive search until totalSize hits are available or no more hits come.
	private int[] getHitsFromAsynchProgressive(JChemSearch jcs, String searchId, int totalSize) throws InterruptedException {
		int[] result = null;
		synchronized (jcs) {
			if (jcs.isRunning()) {
				//get the list so far:
				List<Integer> growingHitList = new ArrayList<Integer>();
				if (growingHitsMap.containsKey(searchId)) {
					growingHitList = growingHitsMap.get(searchId);
				}
					// get new hits... and append them to the growing list
					while ((growingHitList.size() < totalSize) && jcs.hasMoreHits()) {
						growingHitList.add(jcs.getNextHit());
					}
					result = new int[growingHitList.size()];
					for (int i = 0; i < result.length; i++) {
						result[i] = growingHitList.get(i);
					}
					if (jcs.isRunning()) {
						// if the search is still running, update the map with the hit list.
						synchronized (growingHitsMap) {
							growingHitsMap.put(searchId, growingHitList);	
						}
					} else {
						// remove the hit list from the Map
						synchronized (growingHitsMap) {
							growingHitsMap.remove(searchId);			
						}						
					}
			} else {
				// Search has already completed. Give the results to the caller.
				result = jcs.getResults();
			}
		}
		return result;
	}
	

	/**
     * This service runs the entire search and retrieves molecules from the result set.
     * This service is a combination of beginSearch, getResultCount, getHitsAndData in one.
     * 
     * Parameters:
     * connectionHandlerId	The connection handler ID of database connection.
     * tableName			The name of the table to search.
     * queryMolecule		Structure query string
     * queryOptions			
     * beginIndex			This is the starting index of the hits.  It is used as a way to get a fixed number of hits (count)
     * 						starting at a specific place in the hit list. This starts at 0, which is at the first hit.
     * count				Size of the chunk User want to retrieve from the search.
     * outputFormat			The molecules returned format, for example MOL or MRV.
     * dataFieldNames		Space separated list of the data fields returned with each hit. 
     * 						This parameter may be null or empty String.
     * hitColorAndAlignmentOptions
     * 
     * Returns: the search result from search and the getHitsAndData
     * 
     * @param connectionHandlerId
     * @param tableName
     * @param queryMolecule
     * @param queryOptions
     * @param beginIndex
     * @param count
     * @param outputFormat
     * @param dataFieldNames
     * @param hitColorAndAlignmentOptions
     */
    public String runCompleteSearch( String connectionHandlerId, String tableName, String queryMolecule, String queryOptions,
            int beginIndex, int count, String outputFormat, String dataFieldNames, String hitColorAndAlignmentOptions ) throws SQLException, SearchException, SupergraphException, DatabaseSearchException, IOException, PropertyNotSetException, InterruptedException, SearchIDNotFoundException, ConnectionHandlerIDNotFoundException, InvalidInputException {
    	wslicense.checkLicense();
		resetTimer(connectionHandlerId);
		
		// get the text blocks from the other methods, called in series.
		
		StringBuffer resultSB = new StringBuffer();
		
		boolean isCompleteSearch = true;
		String searchId = initializeSearch(connectionHandlerId, tableName, queryMolecule, queryOptions, isCompleteSearch);
		String searchResponse = createBeginSearchResponse(searchId);
		String resultCountResponse = getResultCount(searchId);
		String hitResponse = getHitsAndData(searchId, beginIndex, count, outputFormat, dataFieldNames, hitColorAndAlignmentOptions);
		
		resultSB.append("<Complete>");
		resultSB.append(searchResponse);
		resultSB.append(resultCountResponse);
		resultSB.append(hitResponse);
		resultSB.append("</Complete>");
		
		return resultSB.toString();
	}

    /**
     * Create a JChemSearch search, and setup internal data structures to record it.
     * 
     * @param connectionHandlerId
     * @param tableName
     * @param queryMolecule
     * @param queryOptions
     * @param isCompleteSearch
     * @return the new search id
     */
    private String initializeSearch(String connectionHandlerId,
			String tableName, String queryMolecule, String queryOptions,
			boolean isCompleteSearch) throws MolFormatException, DatabaseSearchException, SQLException, IOException, PropertyNotSetException, ConnectionHandlerIDNotFoundException {
    	
		JChemSearch jcs = createSearch(connectionHandlerId, tableName, queryMolecule, queryOptions, isCompleteSearch);
		String searchId = recordSearch(jcs);
		linkSearchToConnection(connectionHandlerId, searchId);

		return searchId;
	}

	/**
     * This service exports the entire hit list of the search as a string.
     * 
     * @param searchId
     * @param outputFormat
     * @param endLineChar
     * @param dataFieldNames
     */
    public String exportResult( String searchId, String outputFormat, String endLineChar, String dataFieldNames) throws TransferException, SearchIDNotFoundException  {
        wslicense.checkLicense();
        resetTimerBySearchId(searchId);
        JChemSearch jcs = searches.get(searchId);
        if (jcs == null) {
            throw new SearchIDNotFoundException("SearchID="+searchId+" Not Found");
        }
        String tableName = jcs.getStructureTable();
        Exporter exp = new Exporter();
        exp.setConnectionHandler(jcs.getConnectionHandler());
        exp.setTableName(tableName);
        exp.setFieldList(dataFieldNames);
        exp.setConditions(null);
        while (jcs.isRunning()) {
            Thread.yield();
        }
        int[] hits = jcs.getResults();
        exp.setIDList(hits);
        OutputStream outs = new ByteArrayOutputStream();
        exp.setOutputStream(outs);
        exp.setFormat(parseOutputFormat(outputFormat));
        exp.setDefaults(true);
        exp.setEol(endLineChar);
        exp.setDelimiter(null);
        exp.setQuotation(null);
        exp.setJtfWithStructure(true);
        
        try {
            exp.writeAll();
            return outs.toString();
        } finally {
            try {
                outs.flush();
                outs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is to get information about the properties of the web service.
     * 
     * @return an XML-like string containing information about JChem Libraries
     */
    public String getVersionInfo() {
    	wslicense.checkLicense();
    	StringBuffer resultSB = new StringBuffer();  
    	  
    	String jchemVersion = VersionInfo.JCHEM_VERSION;
    	String javaVendor = System.getProperty("java.vendor");
    	String javaVmName = System.getProperty("java.vm.name");
    	String javaVersion = System.getProperty("java.version");
    	String osArch = System.getProperty("os.arch"); 
    	String osName = System.getProperty("os.name");
    	String osVersion = System.getProperty("os.version");
    	
        resultSB.append("<Info>\n")
    		.append("<JChem>\n")
    			.append("<Version>").append(jchemVersion).append("</Version>\n")
    		.append("</JChem>\n")
    		
    		.append("<Java>\n")
				.append("<Vendor>").append(javaVendor).append("</Vendor>\n")
				.append("<VmName>").append(javaVmName).append("</VmName>\n")				
				.append("<Version>").append(javaVersion).append("</Version>\n")
			.append("</Java>\n")

			.append("<Os>\n")
				.append("<Arch>").append(osArch).append("</Arch>\n")
				.append("<Name>").append(osName).append("</Name>\n")
				.append("<Version>").append(osVersion).append("</Version>\n")
			.append("</Os>\n")

		.append("</Info>\n");
        return resultSB.toString();              	
    }
        
	/**
	 * This service will close the connection and close any searches that the connection created.
	 * 
	 * @param connectionHandlerId
	 * @throws SQLException
	 */
	public void close(String connectionHandlerId) throws SQLException {
		// search Map<ConnectionHandler,SearchID> and close all searches with this connectionHandler.
		if (connectionHandlerIdToSearchIdSet.containsKey(connectionHandlerId)) {
			// get the search ID's of the connection and end all of them
			Set<String> searchIDSet = connectionHandlerIdToSearchIdSet.get(connectionHandlerId);
			if (null != searchIDSet) {
				List<String> searchesToRemove = new ArrayList<String>();
				synchronized (searchIDSet) {
					// First copy all search ids into one data structure... this avoids concurrent modification when endSearch modifies the set.
					for (String searchId : searchIDSet) {
						searchesToRemove.add(searchId);
					}			
				}
				// This loop finishes open searches, and deletes the searches from the data structures.
				for (String searchId : searchesToRemove) {
					// endSearch removes the searchId from the set of the connection.
					endSearch(searchId);
				}
			}
			// remove the search id set of the connection.
			synchronized (connectionHandlerIdToSearchIdSet) {
				connectionHandlerIdToSearchIdSet.remove(connectionHandlerId);
			}
		}
		
		// remove connection from data structures:
		ConnectionHandler connectionHandler = connectionHandlers.get(connectionHandlerId);
		if (null == connectionHandler) {
			System.out.println("Cannot find connectionHandler ID" + connectionHandlerId + ".");
		} else {
			connectionHandler.close();
		}

		synchronized(connectionHandlers) {
			connectionHandlers.remove(connectionHandlerId);
		}
		
		// remove timer from data structures:
		synchronized(connectionTimers) {
			connectionTimers.remove(connectionHandlerId);			
		}
		
	}

	/**
	 * This service removes the search, waits for it to finish and
	 * unlinks it from its connection.
	 * 
	 * This method needs to be called on the result of a "beginSearch"
	 * call to free up server side resources.
	 * 
	 * @param searchId
	 */
	public void endSearch(String searchId) {

		// get the search:
		JChemSearch jcs = searches.get(searchId);
		
		// remove the above search from the corresponding data structure.
		synchronized (searches) {
			searches.remove(searchId);
		}

		// wait for the search to finish:
		if (jcs != null) {
			while (jcs.isRunning()) {
				Thread.yield();
			}
		}
		
		// get the searchId -> connectionHandlerId mapping:
		String connectionHandlerId = searchIdToConnectionHandler.get(searchId);
		// we still have the searchId, so it was registered...
		if (null != connectionHandlerId) {
			Set<String> searchIdSet = connectionHandlerIdToSearchIdSet.get(connectionHandlerId);
			// could be that this searchID was already removed...
			if (searchIdSet != null) {
				synchronized (searchIdSet) {
					searchIdSet.remove(searchId);
				}
			}
		}
	}
    
    
    
    
    
    // Various helper methods::
    
    private ArrayList<String> parseDataFieldNames(String dataFieldNames) {
		ArrayList<String> result = new ArrayList<String>(); 
		
		if (null == dataFieldNames || dataFieldNames.trim().equals("")) {
			return result;
		} else {
			String[] names = dataFieldNames.split(" ");
			for (int i = 0; i < names.length; i++) {
				String nameToAdd = names[i].trim();
				if (!nameToAdd.equals("")) {
					result.add(nameToAdd);
				}
				
			}
			return result;
		}
	}
    
    

	private String createGetStructureTableInfoResponse(String connectionHandlerId) throws SQLException {
		ConnectionHandler conn = connectionHandlers.get(connectionHandlerId);

		DatabaseProperties dbProps = new DatabaseProperties(conn);		

		StringBuffer resultSB = new StringBuffer();
		resultSB.append("<Root>\n")
			.append("<ConnectionHandlerId>").append(connectionHandlerId).append("</ConnectionHandlerId>\n")
			.append("<Tables>\n");
				Vector tableNamesList = dbProps.getStructureTableNames();
				Iterator iterator = tableNamesList.iterator();
				while (iterator.hasNext()) {
					String tableName = (String) iterator.next();
					String tableType = TableTypeConstants.TABLE_TYPE_NAMES[dbProps.getTableType(tableName)];

					resultSB.append("<Table>")
						.append("<TableName>" + tableName + "</TableName>\n")
						.append("<TableType>" + tableType + "</TableType>\n");
		
						ArrayList<Integer> fieldTypes = new ArrayList<Integer>();
						ArrayList<String> fieldNames = getColumnNamesAndTypes(tableName, conn, dbProps, fieldTypes);
						resultSB.append("<Columns>");
						if (null != fieldNames) {
							for (int i = 0; i < fieldNames.size(); i++) {
								resultSB.append("<Column>\n")
									.append("<ColumnName>").append(fieldNames.get(i)).append("</ColumnName>\n")
									.append("<ColumnType>").append(fieldTypes.get(i)).append("</ColumnType>\n")
								.append("</Column>\n");
							}
						}
						resultSB.append("</Columns>")
					.append("</Table>");
				}
			resultSB.append("</Tables>\n")
		.append("</Root>\n");
		return resultSB.toString();
	}

	/**
	 * takes the table, returns the column names, and also sets the col types
	 * the type parameter is an Array List. (used as the list will automatically
	 * be filled and expanded upon addition of elements.)
	 */
	private ArrayList<String> getColumnNamesAndTypes(String structureTableName, ConnectionHandler ch, DatabaseProperties props, ArrayList<Integer> fieldTypes) {
		ArrayList<String> tempFieldNames = null;
		int[] sqlIntTypes = null;
		try {
			tempFieldNames = DatabaseTools.getFieldNames(ch, structureTableName, null);
			sqlIntTypes = DatabaseTools.getFieldTypes(ch, structureTableName);
		} catch (SQLException e) {
			e.printStackTrace();
			System.err.println("Possible Table Corruption.  Returning empty table data for " + structureTableName);
			return null;
		}
		// populate the types
		for (int i = 0; i < sqlIntTypes.length; i++) {
			fieldTypes.add(new Integer(sqlIntTypes[i]));
		}
		return tempFieldNames;
	}
	
	private String createXMLResults( Molecule[] moleculeResult, String outputFormat, ArrayList<String> dataFieldInputList, ArrayList dataFieldValuesList, ArrayList<String> dissimilarityIndexList) {
		if (null != moleculeResult && null != dataFieldValuesList && moleculeResult.length != dataFieldValuesList.size()) {
			return "Molecule Result and Data Field Values List sizes do not match.";
		}
        if (null != moleculeResult && null != dissimilarityIndexList && moleculeResult.length != dissimilarityIndexList.size()) {
            return "Molecule Result and Dissimilarity Index List sizes do not match.";
        }
		
		StringBuffer resultSB = new StringBuffer();
		resultSB.append("<Rows>\n");
			if (null != moleculeResult) {
				for (int i = 0; i < moleculeResult.length; i++) {

					resultSB.append("<Row>");

					Molecule tempMol = moleculeResult[i];
					// the "empty" format means the user needs only the data, not the molecule:
					if (!("empty".equals(outputFormat.toLowerCase()))) {
						resultSB.append("<Molecule>");
						resultSB.append(tempMol.toFormat(outputFormat));
						resultSB.append("</Molecule>");
					}
			
					if (null != dissimilarityIndexList) {
						resultSB.append("<DissimilarityIndex>");
						resultSB.append(dissimilarityIndexList.get(i));
						resultSB.append("</DissimilarityIndex>");
					}
					
					Object[] dataFieldValues = (Object[]) dataFieldValuesList.get(i);
					for (int j = 0; j < dataFieldValues.length; j++) {
						String colName = StringEscapeUtils.escapeXml(dataFieldInputList.get(j));
						
						resultSB.append("<" + colName + ">").append(StringEscapeUtils.escapeXml(String.valueOf(dataFieldValues[j]))).append("</" + colName + ">");
					}


					resultSB.append("</Row>\n");
				}
			}
		resultSB.append("</Rows>");
		return resultSB.toString();
	}
	
	private HitColoringAndAlignmentOptions parseHitColoringAndAlignmentOptions(String visualOptions) {
		HitColoringAndAlignmentOptions result = null;
		if ((null != visualOptions) && (visualOptions.trim() != "")) {
			result = new HitColoringAndAlignmentOptions();

			try {
				InteropJChemSearch.setOptions(result, visualOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

    /**
     * Generate a new id String by adding the input prefix with an integer. 
     * 
     * @param prefix
     * @return prefix + id (integer)
     */
    private String createNewId(String prefix) {
        int id = this.randomNumGenerator.nextInt();
        return prefix + id;
    }
    
    private String createBeginSearchResponse(String searchId) {
        return "<SearchId>" + searchId + "</SearchId>";
    }
	
	private JChemSearchOptions parseSearchOptions(String options) {
		JChemSearchOptions jcso = new JChemSearchOptions();
        SearchOptionsAdapter searchOptionsAdapter = new SearchOptionsAdapter();
        searchOptionsAdapter.setOptions(jcso, options);
		return jcso;
	}

	// maps the format name to the Exporter format code, -1 if unknown
	private int parseOutputFormat(String outputFormat) {
		if (outputFormat != null) {
			String trimmedFormat = outputFormat.trim();

			if (trimmedFormat.equals("MOLFILE")) {
				return 1;				

			} else if (trimmedFormat.equals("SDFILE")) {
				return 2;
				
			} else if (trimmedFormat.equals("SMILES")) {
				return 3;
			
			} else if (trimmedFormat.equals("JTF")) {
				return 4;
				
			} else if (trimmedFormat.equals("RDFILE")) {
				return 5;
				
			} else if (trimmedFormat.equals("MRV")) {
				return 6;
				
			} else if (trimmedFormat.equals("RXNFILE")) {
				return 7;
			}
		}
		return -1;
	}
	
	private JChemSearch createSearch(String connectionHandlerId, String tableName, String queryMolecule, String queryOptions, boolean completeMode) 
	    throws MolFormatException, DatabaseSearchException, SQLException, IOException, PropertyNotSetException, ConnectionHandlerIDNotFoundException {

		// Look at data structure for all elements and close if they have expired:
		closeExpiredConnections();
		
		// find connectionhandler based on ID:
		ConnectionHandler connectionHandler = connectionHandlers.get(connectionHandlerId);
		if (null == connectionHandler) {
			System.out.println("Will not create Search.  Cannot find connectionHandler ID="+connectionHandlerId);
            throw new ConnectionHandlerIDNotFoundException("Cannot find connectionHandler ID="+connectionHandlerId);
		}

		JChemSearch jcs = new JChemSearch();		
		jcs.setInfoToStdError(true);

		JChemSearchOptions jcso = parseSearchOptions(queryOptions);
		
		jcs.setConnectionHandler( connectionHandler );
		jcs.setStructureTable( tableName );
		jcs.setQueryStructure( queryMolecule );
		jcs.setSearchOptions( jcso );
		
		int jcsRunMode = extrapolateRunMode( completeMode, jcso, jcs.getOrder());
		jcs.setRunMode( jcsRunMode );
		jcs.run();
		
		return jcs;
	}

	private int extrapolateRunMode(boolean isCompleteMode, JChemSearchOptions jcso, int orderBy) {
		if (isCompleteMode) {
			return JChemSearch.RUN_MODE_SYNCH_COMPLETE;
		}

		// non-complete searches always run asynchronously to completion
		return JChemSearch.RUN_MODE_ASYNCH_COMPLETE;
	}
	
	private void closeExpiredConnections() throws SQLException {
		// iterate over the connection timers, and see if it needs to be closed.
		List<String> connectionsToClose = new ArrayList<String>();
		
		synchronized(connectionTimers) {
			Set<String> keys = connectionTimers.keySet();
			for (String connectionHandlerId : keys) {
				ConnectionTimer timer = connectionTimers.get(connectionHandlerId);
				long currentTime = System.currentTimeMillis();
				if (currentTime - timer.lastAccess > timer.timeout) {
					// collected here, closed after the iteration:
					connectionsToClose.add(connectionHandlerId);
				}
			}
		}
		
		for (String connToClose : connectionsToClose) {
			System.out.println("Closing expired connID="+connToClose);
			close(connToClose);
		}
		
	}

	/**
	 * Change default connection timeout into the input value. Do not affect existing connections. It is in milliseconds.
	 * @param timeout
	 */
	public void setConnectionTimeout(long timeout) {
		this.connectionTimeout = timeout;
	}

	/**
	 * This service adds structures and optional metadata data into an existing
	 * structure table. The structure has to be described in the JChem
	 * properties table.
	 * 
	 * @param connectionHandlerId
	 * @param tableName
	 *            is the table that will get the added structure.
	 * @param structure
	 *            is one single molecule described in records such as SDfile,
	 *            MOL, SMILES etc.
	 * @param additionalColumns
	 *            is an optional parameter with a list of columns as String to
	 *            add the value.
	 * @param additionalValues
	 *            is an optional, but if you set the parameter
	 *            additionalColumns, it is mandatory. The list of additional
	 *            values are in a comma separated String and they must match the order of the
	 *            column names in additionalColumns.
	 */
	public String addStructures(String connectionHandlerId, String tableName, String structure, String additionalColumns, String additionalValues) throws ConnectionHandlerIDNotFoundException, SQLException, PropertyNotSetException {
		wslicense.checkLicense();
		resetTimer(connectionHandlerId);
		// get connection
		ConnectionHandler connectionHandler = connectionHandlers.get(connectionHandlerId);
		if (null == connectionHandler) {
			System.out.println("Will not create Search.  Cannot find connectionHandler ID=" + connectionHandlerId);
			throw new ConnectionHandlerIDNotFoundException("Cannot find connectionHandler ID=" + connectionHandlerId);
		}
		// mode 1: insert
		UpdateHandler uh = new UpdateHandler(connectionHandler, UpdateHandler.INSERT, tableName, additionalColumns);
		try {
			uh.setStructure(structure);
			List<String> additionalValuesList = parseAdditionalValues(additionalValues);
			if (additionalValuesList != null) {
				for (int i = 0; i < additionalValuesList.size(); i++) {
					Object value = additionalValuesList.get(i);
					uh.setValueForAdditionalColumn(i + 1, value);
				}
			}
			uh.execute();
		} finally {
			uh.close();
		}
		return null;
	}

	/**
	 * Change string into a List of string by comma.
	 * 
	 * @param additionalValues
	 * @return the values, or null if the input is null
	 */
	private List<String> parseAdditionalValues(String additionalValues) {
		if (additionalValues == null) {
			return null;
		}
		String[] valuesArray = additionalValues.split(",");
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < valuesArray.length; i++) {
			String value = valuesArray[i];
			result.add(value);
		}
		return result;
	}

	/**
	 * This service removes a structure from a database. The structure has to be
	 * described in the JChem properties table.
	 * @param connectionHandlerId
	 * @param tableName
	 *            is the table the structure is removed from.
	 * @param cd_id
	 *            this is the ID of the structure in relation to the tableName.
	 */
	public String removeStructures(String connectionHandlerId, String tableName, int cd_id) throws ConnectionHandlerIDNotFoundException, SQLException {
		wslicense.checkLicense();
		resetTimer(connectionHandlerId);
		// get connection
		ConnectionHandler connectionHandler = connectionHandlers.get(connectionHandlerId);
		if (null == connectionHandler) {
			System.out.println("Will not create Search.  Cannot find connectionHandler ID=" + connectionHandlerId);
			throw new ConnectionHandlerIDNotFoundException("Cannot find connectionHandler ID=" + connectionHandlerId);
		}

		System.out.println("Deleting cd_id=" + cd_id);
		UpdateHandler.deleteRow(connectionHandler, tableName, cd_id);

		return null;
	}

	/**
	 * This service modifies an existing row in a table. The row is identified with
	 * the cd_id. The structure has to be described in the JChem properties
	 * table. Modification means that additionalColumns set or reset their values.
	 *  
	 * @param connectionHandlerId
	 * 			the id of the existing connection. The timer of the connection will be reset.
	 * @param tableName
	 *            is the name of the table where the data is updated.
	 * @param cdID
	 * 			The row to be updated is identified by cd_id.
	 * @param structure
	 *            is one single molecule described in records such as SDfile,
	 *            MOL, SMILES etc.
	 * @param additionalColumns
	 *            List of columns as string
	 * @param additionalValues
	 * 			List of values in comma separated list as string to set the additionalColumns. 
	 */
	public String editStructures(String connectionHandlerId, String tableName, int cdID, String structure, String additionalColumns, String additionalValues) throws ConnectionHandlerIDNotFoundException, SQLException, PropertyNotSetException {
		wslicense.checkLicense();
		resetTimer(connectionHandlerId);
		// get connection
		ConnectionHandler connectionHandler = connectionHandlers.get(connectionHandlerId);
		if (null == connectionHandler) {
			System.out.println("Will not create Search.  Cannot find connectionHandler ID=" + connectionHandlerId);
			throw new ConnectionHandlerIDNotFoundException("Cannot find connectionHandler ID=" + connectionHandlerId);
		}
		// mode 0: update
		UpdateHandler uh = new UpdateHandler(connectionHandler, UpdateHandler.UPDATE, tableName, additionalColumns);
		try {
			uh.setID(cdID);
			uh.setStructure(structure);
			List<String> additionalValuesList = parseAdditionalValues(additionalValues);
			if (additionalValuesList != null) {
				for (int i = 0; i < additionalValuesList.size(); i++) {
					Object value = additionalValuesList.get(i);
					uh.setValueForAdditionalColumn(i + 1, value);
				}
			}
			uh.execute();
		} finally {
			uh.close();
		}
		
		return null;
	}
	
	

}
