package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The FileToSQLHandler class imports the records of a molecular file
 * into an EXISTING SQL table.
 * 
 * <p>
 * The setInfoStream method sets the stream passed to the table updater
 * for information messages.
 * </p>
 */

public class FileToSQLHandler {
	
	private static Log log = LogFactory.getLog( FileToSQLHandler.class );
	    
	/* Descriptive fields */
	ConnectionHandler conh;
	Connection con;
	String tableName, lineSeparator;
	boolean autoIncImport;
	
	private ParallelStructTableUpdater pstu = new ParallelStructTableUpdater();

	public static final String CD_SMILES_FORMAT = "cxsmiles";
	
	private PrintStream infoStream = null;
	
    public FileToSQLHandler( ConnectionHandler conh, String tableName ) {
        this.conh = conh;
        con  = conh.getConnection();
        this.tableName = tableName;
    }
    
    public void setInfoStream( PrintStream st ) { infoStream = st; }
        
    private ImportFileHandler createImportFileHandler(InputStream is, TableInfo tableInfo) throws Exception
    {
    	Vector legalFieldNames;
    	Enumeration e;
    	FieldInfo fieldInfo;
    	legalFieldNames = new Vector( 10 );
    	
    	e = tableInfo.elements();
    	while( e.hasMoreElements() )
    	{
    		fieldInfo = ( FieldInfo )e.nextElement();
    		// Only connected fields that are not ChemTerms-based can be filled from the file; they
    		// are keyed by otherName.
    		if ( fieldInfo.isConnected() && !fieldInfo.isChemTermBased() )
    			legalFieldNames.addElement( fieldInfo.getOtherName() );
    	}

    	return new ImportFileHandler( is, legalFieldNames );
    }
    
    
    
    /**
	 * Imports records from file into the database.
	 * 
	 * @param is Input stream to read the file from
	 * @param pw Object used to make available monitoring information about import process's state
	 * @param dbOptions Database options
	 * @param tableInfo Contains information about the structure of the database table we want to import into.
	 * @param format The format of the input's file records
	 * @param fileInfo Contains informations related to the input file. 
	 * @param isHaltAtError Whether the import process must halt at occurrence of any error
	 * @param areDuplicateStructuresAllowed Whether duplicate structures are allowed to be
	 * 		imported into the database or not.
	 * @param setChiralFlag Whether the chiral flags of the molecules to be imported should
	 * 		be set or not.
	 * @param allowEmptyStructures Whether empty structures are allowed to be imported
	 * 		into the database or not.
	 * @param os Stream where the table updater writes trace information
	 * @throws Exception
	 * @return The number of molecules imported into the database.
	 */
    public int importFile( InputStream is, ProgressWriter pw, DatabaseOptions dbOptions,
    			TableInfo tableInfo, int format, FileInfo fileInfo,
    			boolean isHaltAtError, boolean areDuplicateStructuresAllowed,
    			boolean setChiralFlag, boolean allowEmptyStructures,
    			boolean printDuplicates, boolean printNonDuplicates, PrintStream os, 
    			boolean doNotImport, boolean storeDuplicates, boolean storeImported) throws Exception {
    	
    	ImportFileHandler ifh = createImportFileHandler( is, tableInfo );
    	FileMolSource molSource = new FileMolSource( ifh );
    	pstu.setInfoStream( infoStream );
    	int commitInterval = getCommitInterval();
    	// commit in batches instead of after every record
    	boolean flipAutoCommit = conh.getConnection().getAutoCommit() && commitInterval > 1;
    	if ( flipAutoCommit ) conh.getConnection().setAutoCommit( false );
    	try {
    		pstu.setCommitInterval( commitInterval );
    		pstu.importFile( conh, tableName, molSource, pw, tableInfo, isHaltAtError,
    			areDuplicateStructuresAllowed, setChiralFlag, allowEmptyStructures,
    			printDuplicates, printNonDuplicates, os, fileInfo, doNotImport, storeDuplicates,
    			storeImported, -1 );
    	} finally {
    		// The commit runs in finally, so rows already written are committed even when the
    		// import throws, and auto-commit is then restored.
    		if ( flipAutoCommit ) {
    			conh.getConnection().commit();
    			conh.getConnection().setAutoCommit( true );
    		}
    	}
    	return pstu.getImported();
    }
    
    private int getCommitInterval() throws SQLException {
    	DatabaseProperties dbProps = new DatabaseProperties( conh );
    	return DatabaseOptions.getCommitInterval( dbProps );
    }

    
    public void stop() {
        pstu.cancel();
    }
    
    
    public ArrayList getDuplicateIDs() {
    	return pstu.getDuplicateIDs();
    }
    
    
    public IntArray getImportedIDs() {
    	return pstu.getImportedIDs();
    }
    
    public int getDuplicates(){
    	return pstu.getDuplicates();
    }
    
    
    public int getEmpty(){ 
    	return pstu.getEmpty();
    }
    
    
    public int getProcessed(){
    	return pstu.getProcessed();
    }
    
    
    public int getImported() {
    	return pstu.getImported();
    }
    
    
    
    
    
	/**
	 * Iterates over the content of a file and returns the records.
	 * 
	 */
	private class FileMolSource extends ConcurrentIteratorAdapter implements InputProducer {

		private ImportFileHandler ifh;
	
		/**
		 * constructor
		 * @param ifh handler to process the file records
		 */
		public FileMolSource( ImportFileHandler ifh ) {
			this.ifh = ifh;
		}
		
	
		@Override
		protected Object removeNext() throws InterruptedException, ExecutionException {
			try {
				Object next = ifh.getRecord();
				if ( next != null ) return next;
				// A null record ends the input; POISON tells the concurrent consumers to stop.
				return POISON;
			} catch (Exception e) {
				if ( log.isErrorEnabled() ) {
					log.error( "error", e );
				}
				// Wrapped unchecked so the failure reaches the consumer through the iterator.
				throw new RuntimeException( e );
			}
		}
	
	}    
}
