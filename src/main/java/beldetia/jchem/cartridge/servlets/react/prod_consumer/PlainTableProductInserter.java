package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inserts the synthesized molecules into a plain database table.
 * BLOB and CLOB product columns are filled in through a select for update.
 */
public class PlainTableProductInserter extends DbInsertConsumer {

    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(PlainTableProductInserter.class);

    /* the name of the table column intended to hold the products */
    protected String productColName;
    /**
     * For BLOB and CLOB product columns this inserts an empty LOB placeholder; for other types it
     * inserts the structure directly.
     */
    protected PreparedStatement psInsertEmpty;
    /**
     * Prepared only when isLob() is true, otherwise null.
     */
    protected PreparedStatement psSelectForUpdate;
    /**
     * java.sql.Types codes read in getColTypes(). productIdColType stays 0 when there is no
     * product ID column.
     */
    protected int productColType;
    protected int productIdColType;



    public PlainTableProductInserter(String userId, String tableName, 
            String outFormat, String productColName,
            String productIdColName, SynthCodeInfo synthCodeInfo) throws Exception {
        super(userId, tableName, outFormat, productIdColName, synthCodeInfo);
        // Checked before turnOn() because every SQL statement is built from this name.
        if (productColName == null) {
            throw new NullPointerException("The name of the product column must not be null");
        }
        this.productColName = productColName;        
        turnOn();
    }


    /**
     * Turns on the Consumer.
     * Opens a database connection and sets up the database for the data insertion.
     * @throws Exception if an error occurs during the database settings
     * @see beldetia.jchem.cartridge.servlets.JCartConnectionManager#createConnectionHandler(String, String, boolean)
     */
    public void turnOn() throws Exception {
        ch = JCartConnectionManager.getInstance().createConnectionHandler(
                userId, null, true);
        // The column types must be known first: isLob() and the VALUES clause of the insert depend
        // on productColType.
        getColTypes();
        createPreparedStatements();
    }


    /**
     * determines the types of the product and product ID columns.
     */
    protected void getColTypes() throws Exception {

        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("SELECT ").append(productColName);
        if (productIdColName != null) {
            sqlBuffer.append(", ").append(productIdColName);
        }
        // "WHERE 1 = 2" matches no rows, so the query only yields column metadata. Column 1 is the
        // product and column 2 the ID, following the select list.
        sqlBuffer.append(" FROM ").append(tableName).append( " WHERE 1 = 2");
        ResultSet rs = null;
        Statement stmt = ch.getConnection().createStatement();
        try {
            rs = stmt.executeQuery(sqlBuffer.toString());        
            ResultSetMetaData rsMetaData = rs.getMetaData();
            productColType = rsMetaData.getColumnType(1);
            if (productIdColName != null) {
                productIdColType = rsMetaData.getColumnType(2);
            }
        } finally {
            // A failure closing the ResultSet is remembered so that the statement is still closed
            // before the error is rethrown.
            Throwable error = null;

            try {
                if (rs != null) { rs.close(); }
            } catch (Throwable tbl) {
                error = tbl;
                if (log.isErrorEnabled()) {
                    log.error("error", tbl);
                }
            }
            stmt.close();            
            if (error != null) {
                throw new RuntimeException(error);
            }
        }
    }


    /**
     * Creates the prepared statements for insert and select for update operations.
     */
    protected void createPreparedStatements() throws Exception {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("INSERT INTO ").append(tableName);
        sqlBuffer.append(" (").append(productColName);
        if (productIdColName != null) {
            sqlBuffer.append(", ");
            sqlBuffer.append(productIdColName);
        }
        sqlBuffer.append(") VALUES(");
        // LOB columns get an Oracle empty_blob() or empty_clob() placeholder instead of a bind
        // parameter; their content is written afterwards through the select for update.
        switch (productColType) {
            case java.sql.Types.BLOB:
                sqlBuffer.append("empty_blob()");
                break;
            case java.sql.Types.CLOB:
                sqlBuffer.append("empty_clob()");
                break;
            default:
                sqlBuffer.append("?");
                break;
        }
        if (productIdColName != null ) {
            sqlBuffer.append(", ?");
        }
        sqlBuffer.append(")");
        if (log.isDebugEnabled()) {
            log.debug(sqlBuffer.toString());    
        }
        // Without an ID column the new row can only be found again through the key generated by
        // the insert.
        if (isLob() && productIdColName == null) {
            psInsertEmpty = ch.getConnection().prepareStatement(sqlBuffer.toString(),
                    Statement.RETURN_GENERATED_KEYS);
        } else {
            psInsertEmpty = ch.getConnection().prepareStatement(sqlBuffer.toString());
        }
        if (isLob()) {            
            // Example: for a CLOB column MOL in table T with ID column PID, the statements are
            // "INSERT INTO T (MOL, PID) VALUES(empty_clob(), ?)" and "SELECT MOL FROM T WHERE PID
            // = ? FOR UPDATE". Without an ID column, the generated key is compared with ROWID.
            String pkColName = productIdColName != null ? productIdColName : "ROWID";
            String sql = "SELECT " + productColName
                         + " FROM " + tableName
                         + " WHERE " + pkColName + " = ? FOR UPDATE";
            if (log.isDebugEnabled()) {
                log.debug(sql);
            }
            psSelectForUpdate = ch.getConnection().prepareStatement(sql);
        }        
    }


    /**
     * Commits, closes the database connection and cleans up objects.
     */
    public void cleanup() throws Exception {
        // The order is commit, then the statements, then the connection. Every failure except the
        // final connection close is recorded, a later one replaces an earlier one, and the last is
        // rethrown.
        Throwable error = null;
        try {
            if (ch != null) {
                ch.getConnection().commit();
            }
        } catch (Throwable tbl) {
            error = tbl;
            if (log.isErrorEnabled()) {
                log.error("error", tbl);
            }
        }
        try {
            if (psInsertEmpty != null) {
                psInsertEmpty.close();
                psInsertEmpty = null;
            }
        } catch (Throwable tbl) {
            error = tbl;
            if (log.isErrorEnabled()) {
                log.error("error", tbl);
            }            
        }
        try {
            if (psSelectForUpdate != null) {
                psSelectForUpdate.close();
                psSelectForUpdate = null;
            }
        } catch (Throwable tbl) {
            error = tbl;
            if (log.isErrorEnabled()) {
                log.error("error", tbl);
            }            
        }
        if (ch != null) {
            ch.getConnection().close();
            ch = null;
            if (log.isDebugEnabled()) {
                log.debug("Connection(Handler) closed");
            }
        }
        if (error != null) {
            throw new RuntimeException(error);
        }
    }


    /**
     * Inserts a product and its product ID into the table.
     * LOB product columns are written after the row has been inserted.
     * @param product the molecule to be inserted in the table
     * @param productId the ID of the product
     */
    @Override
    public void insertProduct(Molecule product, String productId) throws Exception {
        String struct = product.toFormat(outFormat);
        // Parameter positions shift: a LOB product has no parameter, so the product ID becomes
        // parameter 1.
        int paramIdx = 1;
        if (!isLob()) {            
            psInsertEmpty.setObject(paramIdx++, struct, productColType);
        }
        if (productIdColName != null) {            
            psInsertEmpty.setObject(paramIdx++, productId, productIdColType);
        }
        psInsertEmpty.execute();
        if (isLob()) {
            int pkColType = productIdColType;
            if (productIdColName != null) {
                psSelectForUpdate.setObject(1, productId, pkColType);
            } else {
                ResultSet keys = psInsertEmpty.getGeneratedKeys();
                try {
                    keys.next();
                    // Only the first generated key column is used.
                    psSelectForUpdate.setObject(1, keys.getObject(1));
                } finally {
                    keys.close();
                }
            }
            ResultSet rs = psSelectForUpdate.executeQuery();
            try {
                rs.next();
                if (productColType == java.sql.Types.BLOB) {
                    writeStructureToBlob(rs, struct);
                } else {
                    writeStructureToClob(rs, struct);
                }
            } finally {
                rs.close();
            }
        }
    }


    /**
     * Writes a string to a BLOB. Sets the value in the column named with productColName in the ResultSet rs.
     * @param rs ResultSet
     * @param structure the string, that will be written to the Blob.
     * @throws Exception if an error occurs
     */
    protected void writeStructureToBlob(ResultSet rs, String structure) throws Exception {
        // The casts below require the Oracle JDBC driver; other drivers' LOBs fail with a
        // ClassCastException.
        Blob blob = rs.getBlob(productColName);
        //casting to oracle Blob class.
        oracle.sql.BLOB oraBlob = (oracle.sql.BLOB)blob;
        // open the BLOB object for read/write
        oraBlob.open(oracle.sql.BLOB.MODE_READWRITE);
        try {
            OutputStream outstream = oraBlob.getBinaryOutputStream();
            try {
                // A null structure writes zero bytes and leaves the empty BLOB. getBytes() uses
                // the JVM's default charset, so the stored bytes depend on it.
                byte buffer[] = new byte[0];
                if (structure != null) {
                    buffer = structure.getBytes();
                }
                outstream.write(buffer);
            }  finally  {
                outstream.close();
            }            
        } finally {
            oraBlob.close();
        }
    }



    /**
     * Writes a string to a CLOB. Sets the value in the column named with productColName in the ResultSet rs.
     * @param rs ResultSet
     * @param structure the string, that will be written to the Clob.
     * @throws Exception if an error occurs
     */
    protected void writeStructureToClob(ResultSet rs, String structure) throws Exception {
        Clob clob = rs.getClob(productColName);        
        //casting to oracle Clob class.
        oracle.sql.CLOB oraClob = (oracle.sql.CLOB)clob;
        // open the CLOB object for read/write
        oraClob.open(oracle.sql.CLOB.MODE_READWRITE);
        try {
            Writer writer = oraClob.getCharacterOutputStream();
            try {
                // Unlike the BLOB path, a null structure is not handled; Writer.write(null) throws
                // a NullPointerException.
                writer.write(structure);
            } finally {
                writer.close();
            }
        } finally {
                oraClob.close();
        }
    }


    /**
     * 
     * @return true if the product column is either BLOB or CLOB.
     */
    protected boolean isLob() {
         // createPreparedStatements and insertProduct both branch on this, so productColType must
         // not change after turnOn().
         return productColType == java.sql.Types.BLOB ||
                productColType == java.sql.Types.CLOB; 
    }

}
