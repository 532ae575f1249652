/*
 * Calibrates the function cost of jc_compare on a subset of rows. The actual time comes from
 * running a count over rows whose key is below the current threshold. The planned time comes from
 * EXPLAIN PLAN of the same statement under a trial function CPU cost, so each tuning step writes
 * cost factors, re-plans and reads plan_table.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FuncCalibrator extends Calibrator
{
    JCartLogger logger = JCartLogger.getLogger(FuncCalibrator.class);


    public FuncCalibrator(String structTable, String pkCol, String structCol, String queries, String options,
            String lessThanIds, double startParam)
    throws Exception
    {
        super(structTable, pkCol, structCol, queries, options, lessThanIds, startParam);
        // An initial function cost is written as soon as CalibData exists, so the session in
        // DbContext must already be set.
        setVolatileCostEstimation(100000D);
    }


    protected int getPlannedTime()
    throws Exception
    {
        // Removes rows left by earlier plans.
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
        // The three binds fill, in order, the key threshold, the query structure and the options.
        sql = (new StringBuilder("explain plan for select count(*) from (select ")).append(calibData.structCol).
              append(" from ").append(calibData.structTable).append(" where ").append(calibData.pkCol).append(" < ?) a").
              append(" where jc_compare(").append(calibData.structCol).
              append(", ?, ?) = 1").toString();
        if (logger.isDebugEnabled())
            logger.debug((new StringBuilder("getPlannedTime: sql=")).append(sql).toString());
        pstmt = getConnection().prepareStatement(sql);
        try
        {
            int paramIdx = 1;
            pstmt.setInt(paramIdx++, calibData.getLessThanId());
            pstmt.setString(paramIdx++, calibData.getQuery());
            pstmt.setString(paramIdx++, calibData.options);
            pstmt.execute();
        }
        finally
        {
            DbContext.closeStatement(pstmt);
        }
        return getTimeFromPlanTable();
    }


    protected int getActualTime()
    throws Exception
    {
        String sql = (new StringBuilder("select count(*) from (select ")).append(calibData.structCol).
              append(" from ").append(calibData.structTable).append(" where ").append(calibData.pkCol).append(" < ?) a").
              append(" where jc_compare(").append(calibData.structCol).
              append(", ?, ?) = 1").toString();
        if (logger.isDebugEnabled())
            logger.debug((new StringBuilder("getActualTime: sql=")).append(sql).toString());
        ResultSet rset = null;
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try
        {
            int paramIdx = 1;
            pstmt.setInt(paramIdx++, calibData.getLessThanId());
            pstmt.setString(paramIdx++, calibData.getQuery());
            pstmt.setString(paramIdx++, calibData.options);
            // Timing covers execution and reading the single row; the count itself is discarded.
            long start = System.currentTimeMillis();
            rset = pstmt.executeQuery();
            if (!rset.next())
                throw new Exception("No row result set");
            rset.getInt(1);
            if (rset.next())
                throw new Exception("Too many rows in result set");
            long end = System.currentTimeMillis();
            // Milliseconds are truncated to whole seconds, so 2999 ms gives 2 and any run under
            // one second measures 0.
            int actualTime = (int) ((end - start) / 1000L);
            if (logger.isDebugEnabled())
                logger.debug((new StringBuilder("actual time: ")).append(actualTime).append(" sec(s)").toString());
            return actualTime;
        }
        finally
        {
            DbContext.closeStatement(pstmt);
        }
    }


    protected void setVolatileCostEstimation(double newCost)
    throws Exception
    {
        // Costs above 1e21 raise an exception, which ends the tuning run.
        if (newCost > 1e21D)
            throw new Exception((new StringBuilder("new cost to high: ")).append(newCost).toString());
        // The trial cost goes into the function CPU slot, while the index factors stay at 4000,
        // 1000 and 0.
        setVolatileCostEstimation("COMPARE", 4000D, DEFAULT_NETWORK_COST, 0.0D, newCost, 0.0D, DEFAULT_NETWORK_COST);
    }
}
