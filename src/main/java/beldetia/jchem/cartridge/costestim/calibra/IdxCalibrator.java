/*
 * Calibrates the index I/O cost used for jc_compare over the whole table. The actual time is the
 * wall time of a count query, and the planned time is the optimizer estimate from EXPLAIN PLAN
 * under a trial index I/O cost. The id thresholds in CalibData do not enter these statements, so
 * passes that differ only in threshold run the same SQL.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class IdxCalibrator extends Calibrator
{
    private static JCartLogger logger = JCartLogger.getLogger(IdxCalibrator.class);


    public IdxCalibrator(String structTable, String pkCol, String structCol, String queries,
                         String options, String lessThanIds, double startParam)
            throws Exception
    {
        super(structTable, pkCol, structCol, queries, options, lessThanIds, startParam);
        // Writes initial factors with function CPU cost 1e12, so the session must be set first.
        setVolatileCostEstimation("COMPARE", 4000D, 0.0D, DEFAULT_NETWORK_COST, 1e12D, 0.0D, DEFAULT_NETWORK_COST);
    }


    protected int getPlannedTime()
            throws Exception
    {
        String sql = "delete from plan_table";
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try
        {
            pstmt.execute();
        }
        finally
        {
            DbContext.closeStatement(pstmt);
        }
        String query = calibData.getQuery();
        String options = calibData.options;
        // query and options are placed in the SQL as quoted literals rather than bound, so the
        // statement runs through a plain Statement.
        sql = (new StringBuilder("explain plan for select count(*) from ")).append(calibData.structTable).append(" where jc_compare(").append(calibData.structCol).append(", '").append(escapeLiteral(query)).append("', '").append(escapeLiteral(options)).append("') = 1").toString();
        if (logger.isDebugEnabled())
            logger.debug((new StringBuilder("getPlannedTime: sql=")).append(sql).append(" (query=").append(query).append(", options=").append(options).toString());
        Statement stmt = getConnection().createStatement();
        try
        {
            stmt.execute(sql);
        }
        finally
        {
            stmt.close();
        }
        return getTimeFromPlanTable();
    }


    // Doubles single quotes so the value can be placed inside an SQL string literal.
    private static String escapeLiteral(String value)
    {
        // A null value stays null, and StringBuilder appends it as the text null between the
        // quotes.
        return value == null ? null : value.replace("'", "''");
    }


    protected int getActualTime() throws Exception
    {
        // The first run is not timed; only the second run's wall time counts, truncated to whole
        // seconds.
        executeActualQuery();
        long start = System.currentTimeMillis();
        executeActualQuery();
        long end = System.currentTimeMillis();
        int actualTime = (int) ((end - start) / 1000L);
        if (logger.isDebugEnabled())
            logger.debug((new StringBuilder("actual time: ")).append(actualTime).append(" sec(s)").toString());
        return actualTime;
    }


    private void executeActualQuery() throws Exception
    {
        String sql = (new StringBuilder("select count(*) from ")).append(calibData.structTable).append(" where jc_compare(").append(calibData.structCol).append(", ?, ?) = 1").toString();
        if (logger.isDebugEnabled())
            logger.debug((new StringBuilder("getActualTime: sql=")).append(sql).toString());
        ResultSet rset = null;
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try
        {
            pstmt.setString(1, calibData.getQuery());
            pstmt.setString(2, calibData.options);
            rset = pstmt.executeQuery();
            if (!rset.next())
                throw new Exception("No row result set");
            // The count is read but not used; exactly one row is required.
            rset.getInt(1);
            if (rset.next())
                throw new Exception("Too many rows in result set");
        }
        finally
        {
            DbContext.closeStatement(pstmt);
        }
    }

    protected void setVolatileCostEstimation(double newCost)
            throws Exception
    {
        // The trial cost becomes the index I/O factor, function CPU stays at 1e12, and both
        // network factors are 0.
        setVolatileCostEstimation("COMPARE", 4000D, newCost, 0.0D, 1e12D, 0.0D, 0.0D);
    }
}
