/*
 * Drives cost-factor calibration: for each query and id threshold it times the real query, then
 * uses FineTuner to find the cost value at which the optimizer's planned time matches that
 * measurement. Subclasses supply the actual and planned timings and turn one tuned number into a
 * full set of volatile cost factors; test links these to FineTuner by setting the cost before
 * asking for a plan. calibrateAndStore and main both run index calibration and then function
 * calibration on the session held by DbContext, which must be set before either calibrator is
 * built, since their constructors already write cost factors.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.costestim.JcOptCosts;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public abstract class Calibrator implements TuningDataTester
{
    private static JCartLogger logger = JCartLogger.getLogger(Calibrator.class);

    /**
     * Fixed network cost, used in the third and sixth fields of the stored cost string and in
     * FuncCalibrator's cost settings.
     */
    public static final double DEFAULT_NETWORK_COST = 1000;

    protected CalibData calibData;

    public Calibrator(String structTable, String pkCol, String structCol,
            String queries, String options, String lessThanIds,
            double startParam)
    {
        calibData = new CalibData(structTable, pkCol, structCol, queries, options, lessThanIds, startParam);
    }


    public double calibrate() throws Exception
    {
        TuningData tuningResult = null;
        // One pass per step: incIdIndex is tried first, and once it returns false each further
        // pass only advances the query and keeps the last threshold, so 5 ids and 2 queries give 5
        // + 1 = 6 passes. Every pass restarts from startParam with result -1 and a tolerance of
        // one second around the measured time.
        do
        {
            int at = getActualTime();
            TuningTarget tt = new TuningTarget(at, 1);
            TuningData startData = new TuningData(calibData.startParam, -1);
            FineTuner ft = new FineTuner(tt, startData, this);
            tuningResult = ft.tune();
            record(tuningResult);
        } while (calibData.incIdIndex() || calibData.incQueryIndex());
        // Only the last pass's tuned value is returned; the earlier passes are only logged by
        // record.
        return tuningResult.param;
    }


    protected abstract int getActualTime() throws Exception;


    protected abstract int getPlannedTime() throws Exception;


    protected abstract void setVolatileCostEstimation(double newCost) throws Exception;


    public void test(TuningData tuningData) throws Exception
    {
        // The cost must be in place before the plan is made, because the planned time read back is
        // the optimizer's estimate under that cost.
        double newCost = tuningData.param;
        setVolatileCostEstimation(newCost);
        tuningData.result = getPlannedTime();
    }


    protected int getTimeFromPlanTable() throws Exception
    {
        // Exactly one row with id 0 must exist, which is why the getPlannedTime implementations
        // empty plan_table before each EXPLAIN PLAN.
        String sql = "select time from plan_table where id = 0";
        ResultSet rset = null;
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try
        {
            rset = pstmt.executeQuery();
            if (!rset.next()) throw new Exception("No appropriate row in plan table");
            int pt = rset.getInt(1);
            if (rset.next()) throw new Exception("Too many rows in plan table with id = 0");
            if (logger.isDebugEnabled()) logger.debug("Planned time: " + pt + " sec(s)");
            return pt;
        }
        finally
        {
            // Under JDBC rules, closing the statement also closes rset.
            DbContext.closeStatement(pstmt);
        }

    }


    private void record(TuningData td) throws Exception
    {
        logger.info(calibData + ": " + td);
    }


    protected Connection getConnection() throws SQLException
    {
        return DbContext.getSession().getConnection();
    }


    void setVolatileCostEstimation(String opName, double idxCpuCost, double idxIoCost, double idxNetCost,
                                          double funcCpuCost, double funcIoCost, double funcNetCost) throws Exception
    {
        // With a ClientSideSession the factors are set through a stored procedure on the
        // connection; any other session calls JcOptCosts.setVolatileCostEstimation with the same
        // arguments. The order is name, then index CPU, I/O and network, then function CPU, I/O
        // and network.
        if (DbContext.getSession() instanceof ClientSideSession)
        {
            String sql = "call jchem_opti_pkg.set_volatile_cost_factors(?, ?, ?, ?, ?, ?, ?)";
            if (logger.isDebugEnabled()) logger.debug("setting volatile cost estimations: sql=" + sql);
            PreparedStatement pstmt = DbContext.prepareStatement(sql);
            try
            {
                int paramIdx = 1;
                pstmt.setString(paramIdx++, opName);
                pstmt.setDouble(paramIdx++, idxCpuCost);
                pstmt.setDouble(paramIdx++, idxIoCost);
                pstmt.setDouble(paramIdx++, idxNetCost);
                pstmt.setDouble(paramIdx++, funcCpuCost);
                pstmt.setDouble(paramIdx++, funcIoCost);
                pstmt.setDouble(paramIdx++, funcNetCost);
                pstmt.execute();
            }
            finally
            {
                DbContext.closeStatement(pstmt);
            }

        }
        else JcOptCosts.setVolatileCostEstimation(opName, idxCpuCost, idxIoCost, idxNetCost, funcCpuCost, funcIoCost, funcNetCost);
    }


    public static void calibrateAndStore(String structTable, String pkCol, String structCol, String queries,
            String options, String lessThanIds, double idxStartParam, double funcStartParam)
            throws Exception
    {
        Calibrator c = new IdxCalibrator(structTable, pkCol, structCol, queries, options, lessThanIds, idxStartParam);
        double idxResult = c.calibrate();
        c = new FuncCalibrator(structTable, pkCol, structCol, queries, options, lessThanIds, funcStartParam);
        double funcResult = c.calibrate();
        // The six semicolon-separated factors follow the numeric argument order of
        // setVolatileCostEstimation. For example, idxResult 2.5 and funcResult 30000 give
        // 4000;2.5;1000.0;30000.0;0.0;1000.0, since appending a double adds .0.
        JcMetaDataFunctions.setMasterProperty(
                null,
                "cost.factors.COMPARE.default",
                (new StringBuilder("4000;")).append(idxResult).append(";").append(DEFAULT_NETWORK_COST).append(";").
                append(funcResult).append(";0.0;").append(DEFAULT_NETWORK_COST)
                        .toString());
    }


    private static Connection createTestConnection(String host, int port, String dbName, String userName,
                                                   String password) throws Exception {
        // Builds the thin-driver host:port:name form, e.g. host db1, port 1521 and name ORCL give
        // jdbc:oracle:thin:@db1:1521:ORCL.
        String url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbName;
        Class.forName("oracle.jdbc.OracleDriver");
        if (logger.isDebugEnabled()) logger.debug("Connecting to " + url + "...");
        Connection conn = DriverManager.getConnection(url, userName, password);
        // With auto-commit off, changes made on this connection stay uncommitted unless something
        // commits them.
        conn.setAutoCommit(false);
        return conn;
    }


    private static void setLogLevelOnConnection(String logger, int level) throws Exception
    {
        PreparedStatement pstmt =
                DbContext.prepareStatement("call jcart_logger.set_log_level(?, ?)");

        try
        {
            // Inside this method the parameter logger shadows the static field of the same name.
            pstmt.setString(1, logger);
            pstmt.setInt(2, level);
            pstmt.execute();
        }
        finally
        {
            DbContext.close(null, pstmt);
        }
    }


    private static void setCursorSharingOnConnection(String csMode) throws Exception
    {
        PreparedStatement pstmt =
                DbContext.prepareStatement("alter session set cursor_sharing = " + csMode);

        try
        {
            pstmt.execute();
        }
        finally
        {
            DbContext.close(null, pstmt);
        }
    }


    public static void main(String[] args)
    {
        String[] propNames = new String[]{
                "db.host", "db.port", "db.name",
                "db.user", "db.password",
                "struct.table", "pk.col", "struct.col", "search.queries",
                "search.options", "less.than.ids",
                "idx.start.param", "func.start.param",
        };
        try
        {
            // A single argument is read as a properties file path, and its values are copied into
            // args in propNames order, which must match the positional reads below. A missing
            // numeric property becomes null and makes parseInt or parseDouble throw, and fewer
            // than 13 positional arguments end in an index error; both are caught below.
            if (args.length == 1)
            {
                Properties props = new Properties();
                InputStream inStream = new FileInputStream(args[0]);
                try
                {
                    props.load(inStream);
                }
                finally
                {
                    inStream.close();
                }
                args = new String[propNames.length];
                for (int i = 0; i < propNames.length; i++)
                    args[i] = props.getProperty(propNames[i]);
            }
            int argIdx = 0;
            String host = args[argIdx++];
            int port = Integer.parseInt(args[argIdx++]);
            String dbName = args[argIdx++];
            String userName = args[argIdx++];
            String password = args[argIdx++];
            String structTable = args[argIdx++];
            String pkCol = args[argIdx++];
            String structCol = args[argIdx++];
            String queries = args[argIdx++];
            String options = args[argIdx++];
            String lessThanIds = args[argIdx++];
            double idxStartParam = Double.parseDouble(args[argIdx++]);
            double funcStartParam = Double.parseDouble(args[argIdx++]);

            JCartLogger.setLevel("beldetia.jchem.cartridge.costestim", 3);

            ClientSideSession css = new ClientSideSession(createTestConnection(host, port, dbName, userName, password));
            DbContext.setSession(css);
            setLogLevelOnConnection("beldetia", 3);
            setCursorSharingOnConnection("similar");

            Calibrator c = new IdxCalibrator(structTable, pkCol, structCol, queries, options, lessThanIds, idxStartParam);
            double idxResult = c.calibrate();
            c = new FuncCalibrator(structTable, pkCol, structCol, queries, options, lessThanIds, funcStartParam);
            double funcResult = c.calibrate();

            // Unlike calibrateAndStore, main only prints an UPDATE statement carrying the same
            // six-factor value; it is not executed here.
            String cmdString =
                    (new StringBuilder("update jc_idx_property set prop_value = '4000;")).append(idxResult).append(
                            ";").append(DEFAULT_NETWORK_COST).append(";").append(funcResult).append(
                            ";0.0;").append(DEFAULT_NETWORK_COST).append(
                            "' where prop_name = 'cost.factors.COMPARE.default'").toString();
            System.out.println(cmdString);
        } catch (Throwable tbl)
        {
            // Any failure, including bad arguments, is printed, and main then returns normally.
            tbl.printStackTrace();
        }
    }

}
