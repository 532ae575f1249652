/*
 * Describes the extra columns an index table is given for each table type, and reads the columns
 * an index table actually has from Oracle's all_tab_cols view. Both sides are held as
 * ColumnDescriptor objects with JDBC type codes and sizes, so expected and actual lists can be
 * compared with equals. toString renders a column in Oracle DDL form. The dictionary queries use
 * the current DbContext session's connection and leave it open.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexTableColSuppport
{
    /**
     * Used only by ColumnDescriptor.equals, at FINEST level.
     */
    private static Logger logger = Logger.getLogger(IndexTableColSuppport.class.getName());
    /**
     * Each table type gets some subset of the below list.
     * MISC columns have no actual named literal value, rather
     * they are used in positional referencing with table type-dependent
     * positions...
     */
    public static final ColumnDescriptor[] ALL_MISC_COLUMNS = new ColumnDescriptor[]
        {
                new ColumnDescriptor("cd_markus", Types.BLOB),
                new ColumnDescriptor("cd_smarts", Types.BLOB),
                new ColumnDescriptor("cd_smiles", Types.VARCHAR, 1000),
                new ColumnDescriptor("cd_formula", Types.VARCHAR, 100),
                new ColumnDescriptor("cd_sortable_formula", Types.VARCHAR, 255),
                new ColumnDescriptor("cd_molweight", Types.FLOAT),
                new ColumnDescriptor("cd_hash", Types.NUMERIC, 10, null, true),
                new ColumnDescriptor("cd_flags", Types.VARCHAR, 20),
        };
    
    // First entry of each row is the table type, the rest are indices into ALL_MISC_COLUMNS
    public static final int[][] MISC_COLS_BY_TABLETYPE =
        {
            {2, 2, 3, 4, 5, 6, 7 },
            {0, 2, 3, 4, 5, 6, 7 },
            {1, 2, 3, 4, 5, 6, 7 },
            {3, 0, 2, 3, 4, 5, 6, 7 },
            {4, 1, 3, 4, 5, 6, 7 }
        };
    
    /**
     * Table types are the first column in the array MISC_COLS_BY_TABLETYPE
     */
    public static ColumnDescriptor[] getMiscColumnDefs(int tableType)
    {
        // Scans the rows for one whose first entry matches, then maps the remaining entries
        // through ALL_MISC_COLUMNS. Example: type 4 has row {4, 1, 3, 4, 5, 6, 7}, giving
        // CD_SMARTS, CD_FORMULA, CD_SORTABLE_FORMULA, CD_MOLWEIGHT, CD_HASH and CD_FLAGS. The
        // returned array is new, but its elements are the shared constant descriptors, whose
        // fields are public.
        for(int i = 0; i < MISC_COLS_BY_TABLETYPE.length; i++)
        {
            int[] colDefIndices = MISC_COLS_BY_TABLETYPE[i];
            if(colDefIndices[0] == tableType)
            {
                ColumnDescriptor[] colDefs = new ColumnDescriptor[colDefIndices.length - 1];
                for(int j = 1; j < colDefIndices.length; j++)
                {
                    int colDefIndex = colDefIndices[j];
                    colDefs[j - 1] = ALL_MISC_COLUMNS[colDefIndex];
                }
                return colDefs;
            }
        }
        // Only the types 0 to 4 that head a row are known.
        throw new IllegalArgumentException("Unknown table type: " + tableType);
    }
    
    
    public static class ColumnDescriptor
    {
        public String colName;
        /**
         * Types.OTHER and -1 remain when the ResultSet constructor meets a type it does not map,
         * or a type it reads no size for.
         */
        public int colType = Types.OTHER;
        public int colSize = -1;
        public String dfltValue;
        public boolean notNull;
        
        public ColumnDescriptor(String name, int type, int size, String dfltValue, boolean notNull)
        {
            // Always stored uppercase, matching the column names in the Oracle dictionary
            colName = name.toUpperCase();
            colType = type;
            colSize = size;
            this.dfltValue = dfltValue;
            this.notNull = notNull;
        }
        
        public ColumnDescriptor(String name, int type, int size)
        {
            this(name, type, size, null, false);
        }
        
        public ColumnDescriptor(String name, int type)
        {
            this(name, type, -1, null, false);
        }
        
        /**
         * Builds a descriptor from one all_tab_cols row. BLOB, NUMBER, VARCHAR2 and FLOAT are
         * mapped to JDBC types, with DATA_PRECISION as the size for NUMBER and DATA_LENGTH for
         * VARCHAR2. Other types keep Types.OTHER, which toString rejects. The name is kept as the
         * dictionary returns it, not uppercased.
         */
        public ColumnDescriptor(ResultSet rs) throws SQLException
        {
            colName = rs.getString("COLUMN_NAME");
            String typeStr = rs.getString("DATA_TYPE");
            if(typeStr.equals("BLOB"))
                colType = Types.BLOB;
            else if(typeStr.equals("NUMBER"))
            {
                colType = Types.NUMERIC;
                // getInt gives 0 when the precision is SQL NULL, so such a column gets size 0.
                colSize = rs.getInt("DATA_PRECISION");
            }
            else if(typeStr.equals("VARCHAR2"))
            {
                colType = Types.VARCHAR;
                colSize = rs.getInt("DATA_LENGTH");
            }
            else if(typeStr.equals("FLOAT"))
                colType = Types.FLOAT;
            
            // The default is read as raw bytes and decoded with the platform charset; when
            // readBytes returns null, dfltValue stays null.
            byte[] dfltValueAsBytes = DatabaseTools.readBytes(rs, "DATA_DEFAULT");
            if(dfltValueAsBytes != null)
                dfltValue = new String(dfltValueAsBytes);
            // Oracle reports NULLABLE as "N" for NOT NULL columns.
            notNull = rs.getString("NULLABLE").equals("N");
        }
        
        /**
         * All five fields must match, and names compare case-sensitively. Example: cd_hash as
         * NUMERIC size 10 NOT NULL equals a dictionary row with name CD_HASH, type NUMBER,
         * precision 10, NULLABLE "N" and no default.
         */
        public boolean equals(Object obj)
        {
            if(!(obj instanceof ColumnDescriptor))
            {
                if(logger.isLoggable(Level.FINEST))
                    logger.finest("Other object is instance of " + obj.getClass().getName() + ", returning false");
                return false;
            }
            ColumnDescriptor other = (ColumnDescriptor)obj;
            boolean retVal = other.colName.equals(colName) &&
                    other.colType == colType &&
                    other.colSize == colSize &&
                    dfltValuesEqual(other.dfltValue, dfltValue) &&
                    other.notNull == notNull;
            if(logger.isLoggable(Level.FINEST))
                logger.finest("returning " + retVal);
            return retVal;
        }

        /**
         * Two null default values are equal; otherwise both must be non-null
         * and equal as strings.
         */
        private boolean dfltValuesEqual(String dfltValue2, String dfltValue3)
        {
            if(dfltValue2 == null && dfltValue3 == null)
                return true;
            if(dfltValue2 == null && dfltValue3 != null)
                return false;
            if(dfltValue2 != null && dfltValue3 == null)
                return false;
            
            return dfltValue2.equals(dfltValue3);
        }

        public String toString()
        {
            // Writes the name and type, then a space, the default with its own leading space, and
            // NOT NULL. Example: cd_hash gives "CD_HASH NUMBER(10,0)  NOT NULL" with two spaces,
            // and cd_molweight gives "CD_MOLWEIGHT FLOAT " with a trailing space.
            StringBuffer buffer = new StringBuffer();
            buffer.append(colName).append(" ");
            switch(colType)
            {
            case Types.VARCHAR: 
                buffer.append("VARCHAR2(").append(colSize).append(")");
                break;
            case Types.NUMERIC:
                buffer.append("NUMBER(").append(colSize).append(",0)");
                break;
            case Types.BLOB:
                buffer.append("BLOB");
                break;
            case Types.FLOAT:
                buffer.append("FLOAT");
                break;
            default:
                throw new IllegalArgumentException("Unexpected SQL type: " + colType);
            }
            buffer.append(" ");
            if(dfltValue != null)
                buffer.append(" ").append(dfltValue);
            if(notNull)
                buffer.append(" NOT NULL");

            return buffer.toString();
        }
        
    }
    
    public static ArrayList getActualColDefList(JCartIndexDescriptor idesc) throws SQLException
    {
        String owner = idesc.indexSchemaName;
        String tableName = idesc.idxTableName;
        ArrayList actualColDefList = new ArrayList();
        // Owner and table name are uppercased before binding, and there is one descriptor per
        // returned row, in whatever order the query yields, since it has no ORDER BY. Closing the
        // statement also closes its result set.
        String sql = "select * from all_tab_cols where owner = ? and table_name = ?";
        Connection conn = DbContext.getSession().getConnection();
        ResultSet rs = null;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try
        {
            pstmt.setString(1, owner.toUpperCase());
            pstmt.setString(2, tableName.toUpperCase());
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                actualColDefList.add(new ColumnDescriptor(rs));
            }
        }
        finally
        {
            pstmt.close();
        }
        
        return actualColDefList;
    }
    
    public static ArrayList getExistingColNames(JCartIndexDescriptor idesc) throws SQLException
    {
        String owner = idesc.indexSchemaName;
        String tableName = idesc.idxTableName;
        ArrayList actualColNameList = new ArrayList();
        // The same lookup as getActualColDefList, but returning only the column names, as strings
        // spelled as the dictionary holds them.
        String sql = "select column_name from all_tab_cols where owner = ? and table_name = ?";
        Connection conn = DbContext.getSession().getConnection();
        ResultSet rs = null;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try
        {
            pstmt.setString(1, owner.toUpperCase());
            pstmt.setString(2, tableName.toUpperCase());
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                actualColNameList.add(rs.getString(1));
            }
        }
        finally
        {
            pstmt.close();
        }
        
        return actualColNameList;
    }
    
}
