/*
 * Writes large character and binary values into Oracle LOB columns of one table row, using the
 * Oracle JDBC LOB types. getCLOB fills a temporary CLOB from a string. updateBigLOBs locks the row
 * with a SELECT ... FOR UPDATE and streams each field's value into the locator returned for its
 * column. It runs inside a transaction that it opens by turning off auto-commit.
 */
package beldetia.jchem.db;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class UpdateHandlerOracle {
    /**
     * Builds a temporary CLOB holding clobData. On failure the message goes to stderr, the LOB
     * is freed and an SQLException is thrown.
     */
    static public Clob getCLOB(Connection con, String clobData) throws SQLException {
        CLOB tempClob=null;
        try {
            // The temporary LOB is written through its character stream and closed again before it
            // is returned.
            tempClob=CLOB.createTemporary(con, true, 1);
            tempClob.open(1);
            
            Writer tempClobWriter=tempClob.getCharacterOutputStream();
            tempClobWriter.write(clobData);
            tempClobWriter.flush();
            tempClobWriter.close();
            tempClob.close();
        }
        catch(Exception exp) {
            // createTemporary may itself have failed and left tempClob null, so only a LOB that
            // was allocated gets freed.
            if (tempClob != null) {
                tempClob.freeTemporary();
            }
            System.err.println("Exception thrown in getCLOB method of " +
                "given status : " + exp.getMessage());
            throw new SQLException("Exception thrown in getCLOB method: " + exp.getMessage(), exp);
        }
        return tempClob;
    }

    
    /**
     * bigLOBs holds UpdateHandler.Field items, and their order sets both the select list and the
     * column index used to fetch each locator. A CLOB field takes a byte[], String or Clob value,
     * and every other type is written as a BLOB from a String or byte[].
     */
    static public void updateBigLOBs(Connection con,ArrayList bigLOBs,String tableName,int id) throws SQLException, IOException {

        // unwrap to the innermost physical connection
        Connection retrievedConnection = null;
        // Each pass asks the metadata for its connection, and the loop stops once it gets back the
        // same object. con then ends as the innermost connection, whose result sets are cast to
        // OracleResultSet.
        do {
            if (retrievedConnection != null) {
                con = retrievedConnection;
            }
            retrievedConnection= con.getMetaData().getConnection();
        }	while (retrievedConnection!= con);

        // The FOR UPDATE lock and the LOB writes need an open transaction, so auto-commit stays
        // off until the writes finish.
        boolean prevAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        
        Statement stmt = con.createStatement();
        String sql = "select ";
        int count = 0;
        for (int x = 0; x < bigLOBs.size(); x++) {
            UpdateHandler.Field field = (UpdateHandler.Field) bigLOBs.get(x);
            if (count++ != 0) {
                sql += ",";
            }
            sql += field.name;
        }
        // With fields a and b, table T and id 5, this builds "select a,b from T where cd_id=5 for
        // update".
        sql += " from " + tableName + " where cd_id=" + id + " for update";
        ResultSet rs = stmt.executeQuery(sql);
        boolean success = true;
        if (rs.next()) {
            for (int x = 0; x < bigLOBs.size(); x++) {
                UpdateHandler.Field field = (UpdateHandler.Field) bigLOBs.get(x);
                OutputStream outstream = null;

                if (field.type == Types.CLOB) {
                    // Column x + 1 holds field x because the select list was built in the same
                    // order.
                    CLOB clob = ((OracleResultSet) rs).getCLOB(x + 1);

                    Writer writer = clob.getCharacterOutputStream();
                    String str = null;
                    if (field.value instanceof byte[]) {
                        str = new String((byte[]) field.value,
                                         "ASCII");

                        writer.write(str, 0, str.length());
                    } else if (field.value instanceof String) {
                        str = (String) field.value;
                        writer.write(str, 0, str.length());
                    } else if (field.value instanceof Clob) {
                        Clob clobVal = (Clob) field.value;
                        Reader reader = clobVal.getCharacterStream();
                        int read = 0;
                        char[] buffer = new char [4096];
                        // A Clob source is copied in chunks of 4096 characters until read returns
                        // -1.
                        while ((read = reader.read(buffer)) != -1) {
                            writer.write(buffer, 0, read);
                        }
                    }
                    writer.flush();
                    writer.close();
                } else {
                    BLOB blob = ((OracleResultSet) rs).getBLOB(x + 1);

                    outstream = blob.getBinaryOutputStream();
                    byte[] bytes = null;
                    if (field.value instanceof String) {
                        bytes = ((String) field.value).getBytes("ASCII");
                    } else {
                        bytes = (byte[]) field.value;
                    }
                    outstream.write(bytes);
                    outstream.flush();
                    outstream.close();
                }
            }
        } else {
            // When no row has this cd_id, nothing is written, and an SQLException follows once the
            // statement is closed.
            success = false;
        }
        rs.close();
        stmt.close();
        // Auto-commit is turned back on only if it was on before, and turning it on commits the
        // LOB writes.
        if (prevAutoCommit) con.setAutoCommit(true);
        if (!success) throw new SQLException("ERROR: JChem could not set " +
                                             "LOB values in table "+ tableName +" cd_id="+id);
    }
}
