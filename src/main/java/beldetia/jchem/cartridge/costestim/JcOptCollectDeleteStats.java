/*
 * Manages optimizer statistics for the table behind a cartridge index through Oracle's dbms_stats
 * package: collectIdxStats gathers them and deleteTableStats removes them. Both resolve the
 * qualified index table name with JFunctions.getIdxTableQName, strip the schema prefix and run an
 * anonymous PL/SQL block on the DbContext session. Each statement is released in a finally block.
 * A separate private path times a jc_contains count query and stores the hit count with its
 * elapsed time in a per-index "_jcs" table. That table is created on demand, then updated or
 * inserted by hit count.
 */
package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DBSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class JcOptCollectDeleteStats {
	private static final JCartLogger logger = JCartLogger.getLogger(JcOptCollectDeleteStats.class);
	
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private JcOptCollectDeleteStats() {
    }
	
    
    /**
     * Only the index arguments reach gatherTableStats, and progressSerial is never changed, so the
     * method returns 0 whenever it does not throw.
     */
    public static int collectIdxStats(String idxSchema, String idxName, String idxPartition, 
    		String tblSchema, String tblName, String colName, String tblPartition) 
    throws Exception {
        int progressSerial = 0; 
        
        JcOptCollectDeleteStats.gatherTableStats(idxSchema, idxName, idxPartition);
        
        return progressSerial;
    }
    
    private static void gatherTableStats(String idxSchema, String idxName, String idxPartition) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("gatherTableStats: idxSchema=" + idxSchema + 
                    ", idxName=" + idxName + 
                    ", idxPartition=" + idxPartition);
        }
        
        // The last argument is false here and true in deleteTableStats.
        String idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition, false);
        if (logger.isDebugEnabled()) {
            logger.debug("gatherTableStats: idxTblQName=" + idxTblQName);
        }
        
        // A null name means there is no index table, so the method returns without touching
        // statistics.
        if (idxTblQName == null) {
            return;
        }
        
        // With no dot, indexOf gives -1 and substring(0) keeps the whole name; "S.IDX_T" gives
        // "IDX_T".
        int dotPos = idxTblQName.indexOf('.');
        String idxTblBaseName = idxTblQName.substring(dotPos+1);
        if (logger.isDebugEnabled()) {
            logger.debug("gatherTableStats: idxSchema=" + idxSchema + "." + idxTblBaseName);
        }

        // Schema and table are bound separately because gather_table_stats takes the owner and the
        // table name as two parameters.
        String sql = "BEGIN dbms_stats.gather_table_stats(?, ?); END;";
        DBSession s = DbContext.getSession();
        PreparedStatement ps = s.prepareStatement(sql);
        try {
            ps.setString(1, idxSchema);
            ps.setString(2, idxTblBaseName);
            ps.execute();
        } finally {
            s.releaseStatement(ps);
        }
    }

    
    /**
     * Builds the statistics table name. Schema "S", index "IDX" and partition "P1" give
     * "S.IDX_P1_jcs", and a null partition gives "S.IDX_jcs".
     */
    private static String getIdxStatTblName(String idxSchema,
            String idxName, String idxPartition) {
        String qIdxStatTblName = idxSchema + "." + idxName;
        if(idxPartition != null) {
            qIdxStatTblName += "_" + idxPartition;
        }
        qIdxStatTblName+="_jcs";
        return qIdxStatTblName;
    }

    /**
     * Table and column names are concatenated into the SQL and only the search query is bound.
     */
    private static void searchRecordStats(String qTblName, String colName,
            String tblPartition, String query, String qIdxStatTblName
            ) throws Exception {   
        String sql = "SELECT count(*) FROM " + qTblName  
        		     + " where jc_contains(" + colName + ", ?) = 1";

        DBSession s = DbContext.getSession();       
        PreparedStatement ps = s.getConnection().prepareStatement(sql);
        try {
            ps.setString(1, query);
            // The timing brackets executeQuery only, so the recorded milliseconds exclude fetching
            // the count.
            long start = System.currentTimeMillis();
            ResultSet rs = ps.executeQuery();
            long end = System.currentTimeMillis();
            // count(*) without GROUP BY returns exactly one row, so a single next() positions on
            // it.
            rs.next();
            int hitCount = rs.getInt(1);            
            recordStats(hitCount, end - start, qIdxStatTblName);
        } finally {
            s.releaseStatement(ps);
        }
    }

    /**
     * Records the calculated stats 
     * @param hitCount
     * @param time
     * @param qIdxStatTblName
     * @throws Exception 
     */
    private static void recordStats(int hitCount, long time, String qIdxStatTblName) throws Exception {
        // The table must exist before hasHitStat queries it, hence this order.
        checkCreateStatTable(qIdxStatTblName);
        insertOrUpdateHitStat(hitCount, time, qIdxStatTblName);
    }

    private static void checkCreateStatTable(String qIdxStatTblName) throws Exception {
        String sql = null;
        DBSession dbSession = DbContext.getSession();

        // CREATE TABLE runs only when the table is missing, and it is prepared without caching.
        if (!JFunctions.tableExists(qIdxStatTblName)) {
            sql = "CREATE TABLE " + qIdxStatTblName
                    + " (hitcount NUMERIC(18,0), time NUMERIC(18,0))";

            PreparedStatement ps = dbSession.prepareStatementNoCache(sql);
            try {
                ps.execute();
            } finally {
                dbSession.releaseStatement(ps);
            }
        }
    }

    /**
     * A hit count already present has its time overwritten, so repeating a hit count does not add
     * another row.
     */
    private static void insertOrUpdateHitStat(int hitCount, long time,
            String qIdxTblName) throws Exception {
        boolean hasStat = hasHitStat(hitCount, qIdxTblName);
        String sql = null;

        if (hasStat) {
            sql = "UPDATE " + qIdxTblName + " SET time = ? WHERE hitcount = ?";
        } else {
            // Columns are listed as (time, hitcount) to match the UPDATE's bind order, so the same
            // setLong(1) and setInt(2) serve both statements.
            sql = "INSERT INTO " + qIdxTblName + " (time, hitcount)"
                    + " VALUES" + "(?,?)";
        }

        DBSession dbSession = DbContext.getSession();
        PreparedStatement ps = dbSession.prepareStatement(sql);

        try {
            ps.setLong(1, time);
            ps.setInt(2, hitCount);
            ps.execute();
        } finally {
            dbSession.releaseStatement(ps);
        }
    }

    private static boolean hasHitStat(int hitCount, String qIdxTblName) throws Exception {
        String sql = "SELECT count(*) FROM " + qIdxTblName
                + " WHERE hitcount = ?";
        int count = 0;

        DBSession dbSession = DbContext.getSession();
        PreparedStatement ps = dbSession.prepareStatement(sql);
        try {
            ps.setInt(1, hitCount);
            ResultSet rs = ps.executeQuery();
            rs.next();
            count = rs.getInt(1);
            // True when at least one row has this hit count.
            return count > 0;
        } finally {
            dbSession.releaseStatement(ps);
        }
        
    }

    public static void deleteTableStats(String idxSchema, String idxName, String idxPartition) throws Exception {
        // The schema prefix is stripped as in gatherTableStats, and delete_table_stats gets the
        // owner and the base table name.
        String idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition, true);
        int dotPos = idxTblQName.indexOf('.');
        String idxTblBaseName = idxTblQName.substring(dotPos+1);

        String sql = "BEGIN dbms_stats.delete_table_stats(?, ?); END;";
        DBSession s = DbContext.getSession();
        PreparedStatement ps = s.prepareStatement(sql);
        try {
            ps.setString(1, idxSchema);
            ps.setString(2, idxTblBaseName);
            ps.execute();
        } finally {
            s.releaseStatement(ps);
        }
    }

}
