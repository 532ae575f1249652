/*
 * Turns a list of cd_id hits into a ResultSet of row ids by building a SELECT with cd_id IN lists
 * over the index table. The ids arrive either as bytes, decoded 4 bytes per id or as
 * comma-terminated decimals, or as an int array. prepareExec reads nextCount ids starting at the
 * inherited idArrayIdx and runs the query as a ref cursor. getNrRemainingRowids reports how many
 * ids remain, and it reports zero once the array is released or termTime has passed.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;

public class CdIdResultSet extends ResultSetBase {

    private static JCartLogger logger = JCartLogger.getLogger(CdIdResultSet.class);
    /**
     * Hit ids; only the first cdIdArrayLength entries are valid, and the array can be longer when
     * a buffer is reused.
     */
    private int[] cdIdArray;
    private int cdIdArrayLength;
    /**
     * Wall-clock deadline in milliseconds compared with System.currentTimeMillis; once it is past,
     * no more rows are reported.
     */
    private long termTime;
    /**
     * Closed and cleared by getNrRemainingRowids when the results are exhausted or the deadline
     * has passed.
     */
    Statement previousStatement;
    
    public CdIdResultSet(String idxTblQName, boolean isJChemTable, byte[] data, long termTime) throws Exception {
        super(idxTblQName, isJChemTable, data);
        this.termTime = termTime;
    }
    
    public CdIdResultSet(String idxTblQName, boolean isJChemTable, int[] hits, long termTime) throws Exception {
        super(idxTblQName, isJChemTable, hits);
        this.termTime = termTime;
    }
    
    public static CdIdResultSet createCdIdResultSet(SearchInfo searchInfo, byte[] result, long termTime) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("createCdIdResultSet: result size="+result.length);
        }
	    String baseTableQName = searchInfo.getBaseSchemaName()+"."+searchInfo.getBaseTableName();
	    // True when the base table itself is the index table, ignoring case, e.g. base "S"."T"
	    // gives "S.T", which equals index "s.t"; the query then selects rowid directly.
	    boolean isJChemTable = baseTableQName.equalsIgnoreCase(searchInfo.getIndexTableQName());
	    return new CdIdResultSet(searchInfo.getIndexTableQName(), isJChemTable, result, termTime);
    }
    
    public static CdIdResultSet createCdIdResultSet(TableOpInfo tableOpInfo, int[] hits, long termTime) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("createCdIdResultSet: hit count="+hits.length);
        }
	    String baseTableQName = tableOpInfo.getBaseSchemaName()+"."+tableOpInfo.getBaseTableName();
	    boolean isJChemTable = baseTableQName.equalsIgnoreCase(tableOpInfo.getIndexTableQName());
	    return new CdIdResultSet(tableOpInfo.getIndexTableQName(), isJChemTable, hits, termTime);
    }
    
    // Parses comma-terminated decimal ids
    protected void createIdArray_(byte[] data) throws SQLException {
        // Two passes: counting commas gives the id count, e.g. "12,7," yields 2 ids, and any
        // digits after the last comma are not stored. The 1024*1024-entry buffer is reused unless
        // more ids arrive.
        cdIdArrayLength = 0;
        if (cdIdArray == null) {
            cdIdArray = new int[1024*1024];
        }
        int counter = 0;
        for (int i=0;i<data.length;i++) {
            if (data[i]==',') {
                counter++;
            }
        }
        int resultCount = counter;
        if (cdIdArray == null ||
                cdIdArray.length < resultCount) {
                
            JFunctions.trace(this.getClass().getName()+": Allocate new buffer of "+cdIdArray.length+" bytes");
            cdIdArray = new int[resultCount];
            System.gc();
        }
        
        cdIdArrayLength = resultCount;
        int value = 0;
        counter = 0;
        for (int i=0;i<data.length;i++) {
            if (data[i]==',') {
                cdIdArray[counter++] = value;
                value = 0;
            }
            else {
                // Accumulates decimal digits, e.g. "12," gives 1 and then 12. Every non-comma byte
                // is treated as a digit.
                value = value*10+(data[i]-'0');
            }
        }
        
    }

    protected void createIdArray(byte[] data) {
        if (logger.isDebugEnabled()) {
            logger.debug("createIdArray: data.length="+data.length);
        }
        // One id per 4 bytes, and leftover bytes are ignored, e.g. 10 bytes give 2 ids; position
        // is an id index passed to getFingerprintInInt.
        cdIdArray = new int[data.length/4];
        cdIdArrayLength = cdIdArray.length;
        for (int position=0;position<cdIdArrayLength;position++) {
            cdIdArray[position] = JFunctions.getFingerprintInInt(data, position);
        }
    }
    
    protected void createIdArray(int[] hits) {
        // The caller's array is kept as is, not copied, so later changes to it are visible here.
        cdIdArray = hits;
        cdIdArrayLength = cdIdArray.length;
    }
    
    public ResultSet prepareExec(int nextCount) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: BEGIN");
        }
        OracleConnection oconn = (OracleConnection)DbContext.getSession().getConnection();
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: setting create statement as ref cursor ON...");
        }
        // Ref-cursor mode is on only while the statement is created and run, and it is switched
        // off again right after.
        oconn.setCreateStatementAsRefCursor(true);
        ResultSet rs = null;
        rs = resultSetFromStatement(oconn, nextCount);
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: setting create statement as ref cursor ON...");
        }
        oconn.setCreateStatementAsRefCursor(false);
        // When this batch ends exactly at the last id, e.g. idArrayIdx 2000 plus nextCount 500
        // with 2500 ids, the array is released. idArrayIdx is not advanced here.
        if (idArrayIdx+nextCount == cdIdArrayLength) {
            this.cdIdArray = null;
            System.gc();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: END");
        }
        return rs;
    }
     
    protected ResultSet resultSetFromStatement(Connection conn, int nextCount) throws SQLException  {  
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: about to createStatement...");
        }
        String sql = createStatementString(nextCount);
        // The statement is left open because the returned result set depends on it.
        Statement statement = conn.createStatement();
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: exec' query");
        }        
        ResultSet rs = statement.executeQuery(sql);
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: query exec'd");
	    }
        return rs;
    }
    
    /**
     * Needs count of at least 1 and idArrayIdx+count no greater than cdIdArrayLength. Oracle
     * allows at most 1000 expressions per IN list, so the ids are split; for count 2500 the query
     * has IN lists of ids 0-999, 1000-1999 and 2000-2499 joined by OR.
     */
    public String createStatementString(int count) {
        if (logger.isDebugEnabled()) {
            logger.debug("createStatementString count="+count);
        }
        String idxTblBaseName = JFunctions.oracleObjectBaseName(idxTblQName);
        String ridColName = "rid";
        String hint = "/*+INDEX ("+idxTblQName+" "+idxTblBaseName+"_jcp) */";
        // For an index table, the query selects the rid column with a hint naming the index
        // "<table>_jcp"; for the JChem table itself, it selects rowid with no hint.
        if (this.isJChemTable) {
            ridColName = "rowid";
            hint = "";
        }
	    StringBuffer sb = new StringBuffer("select "+
	                                            hint+
	                                            ridColName+
	                                            " from "+
	                                            idxTblQName+
	                                            " where cd_id in ("+
                                                cdIdArray[idArrayIdx+0]);
	    //Starts a new IN list after every 1000 ids
        for (int ix=0;ix<count-1;ix++) {
            if ((ix+1)%1000 == 0) {
                sb.append(") OR cd_id in ("+cdIdArray[idArrayIdx+ix+1]);
            }
            else {
	            sb.append(", "+cdIdArray[idArrayIdx+ix+1]);
	        }
        }
        sb.append(")");
        if (logger.isDebugEnabled()) {
            logger.debug("createStatementString END");
        }
        return sb.toString();
    }

    public int getNrRemainingRowids() {
        int nr = 0;
        boolean termTimePassed = System.currentTimeMillis()>termTime;
        // A released array or a passed deadline ends the results: the pending statement is closed
        // and 0 is returned.
        if (cdIdArray == null || termTimePassed) {
            try {
                if (previousStatement != null) {
                    previousStatement.close();
                    previousStatement = null;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids: cdIdArrayLength="+cdIdArrayLength+", idArrayIdx="+idArrayIdx);
            }
            // For example, 2500 ids with idArrayIdx 2000 leaves 500.
            nr = cdIdArrayLength-idArrayIdx;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids: returning "+nr);
        }
        return nr;
    }
    
    /**
     * After this, getNrRemainingRowids returns 0.
     */
    public void cleanup() throws Exception {
        this.cdIdArray = null;
    }
}
