/*
 * Holds the options and helpers shared by the clustering tools: where results go (a database
 * insert through ResultDBWriter, or text through ResultPrintStream), where statistics go, the
 * dimension count, fingerprint size, per-dimension weights and ID generation. Weights are kept
 * with an extra leading slot fixed at 1.0. setWeights adds that slot, getWeights strips it, and
 * checkWeights checks the length against dimensions plus one, so dimensions must be set before
 * checkWeights runs. Static helpers build a ConnectionHandler from command-line parameters,
 * optionally connect it, and save settings through SettingsHandler.
 */
package beldetia.clustering;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public abstract class Common {

    // options
    boolean onlyStat = false;
    boolean statsNeeded = false;
    int dimensions = 0;
    int fpSize = 0;
    float[] weights = null;
    boolean generateID = false;

    /**
     * Defaults to standard output. setOutput(File) points it at the result file, so statistics and
     * results share that file, while setOutput(PrintStream) leaves it unchanged.
     */
    PrintStream statStream = System.out;
    static final String lineSep = System.getProperty("line.separator");
    static final String homeDir  = System.getProperty("user.home");
    /**
     * Resolved once, when the class loads, to an absolute path under the directory DotfileUtil
     * reports.
     */
    static final String configFile = new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    // variables
    long startMemory = 0;
    /**
     * getElapsedTime measures from this millisecond timestamp. It starts at 0, so it must be
     * assigned before elapsed times mean anything.
     */
    long startTime = 0;

    ResultProcessor output = null;

    InputStream input = null;

    SpaceDBLoader db_input = null;


    /**
     *  @param con      Connection for the output database
     *  @param insertSQL        The prepared SQL statement for the insertion
     *  of the calculate values
     */
    public void setOutput(Connection con, String insertSQL) throws SQLException {
        // Replaces any earlier output object without closing it.
        this.output = new ResultDBWriter(con,insertSQL);
    }

    /**
     *  @param file     The file for the output (tab separated)
     */

    public void setOutput(File file) throws FileNotFoundException    {
        PrintStream fStream = null;
        try {
            fStream = new PrintStream(new FileOutputStream(file));
        } catch (FileNotFoundException e)   {
            // Rethrown so the caller learns that the file could not be opened for writing.
            throw e;
        } catch (IOException e) {}
        this.output = new ResultPrintStream(fStream);
        // Statistics are redirected to the same file, so they are mixed in with the result lines.
        this.statStream = fStream;
    }

    /**
     *  @param fileName     The name of the file for the output
     *  (@see <a href="Common.html#setOutput(java.io.File)" > setOutput(File) </a>)
     */

    public void setOutput(String fileName) throws FileNotFoundException {
        this.setOutput(new File(fileName));
    }

    /**
     *  @param ps       The PrintStream for the output data
     *  @see java.io.PrintStream
     */

    public void setOutput(PrintStream ps)   {
        // Unlike the file variant, this leaves statStream where it was.
        this.output = new ResultPrintStream(ps);
    }

    /**
     *  @param b        if true, generate ID for the molecule.
     *  (ID is used in output only)
     */

    public void setIdGeneration(boolean b)  {
        this.generateID = b;
    }

    public boolean getIdGeneration()    {
        return this.generateID;
    }

    public void setOnlyStat(boolean b)  {
        this.onlyStat = b;
    }

    public boolean isOnlyStat() {
        return this.onlyStat;
    }

    public void setStatNeeded(boolean b)    {
        this.statsNeeded = b;
    }

    public boolean isStatNeeded()   {
        return this.statsNeeded;
    }

    public void setDimensions(int dim)  {
        this.dimensions = dim;
    }

    public int getDimensions()  {
        return this.dimensions;
    }

    public void setFpSize(int fpSize)  {
        this.fpSize = fpSize;
    }

    public int getFpSize()  {
        return this.fpSize;
    }


    public void setWeights(float[] weights) {
        // Shifts the caller's values up by one and puts 1.0 in slot 0; for example, {0.5, 2.0} is
        // stored as {1.0, 0.5, 2.0}. A null argument fails with NullPointerException on
        // weights.length.
        this.weights = new float[weights.length + 1];
        for(int x = 0; x < weights.length; x++)
            this.weights[x + 1] = weights[x];
        this.weights[0] = 1.0f;
    }

    /**
     * Returns a copy without the leading slot. It returns null when no weights are set, or when
     * only the leading slot exists, for example after setWeights was given an empty array.
     */
    public float[] getWeights()    {
        if(this.weights == null) return null;
        if(this.weights.length < 2) return null;
        float[] result = new float[this.weights.length - 1];
        for(int x = 0; x < result.length; x++)
            result[x] = this.weights[x + 1];
        return result;
    }


    public long getStartTime()  {
        return this.startTime;
    }

    public long getElapsedTime()    {
        return System.currentTimeMillis() - this.startTime;
    }

    /**
     *  @param pst      Where to put the statistics
     */
    public void setStatStream(PrintStream pst)  {
        this.statStream = pst;
    }

    public PrintStream getStatStream()  {
        return this.statStream;
    }

    /** STATIC HELPER FUNCTIONS */

    /**
     * @param props     The properties to save
     */

    static void saveConfig(Properties props) throws IOException {
        SettingsHandler sh = new SettingsHandler();
        sh.save(props);
    }

    /** Opens a connection using a ConnectionHandler.
      * The connection handler gets its parameters from the CLQ
      * @see beldetia.util.ConnectionHandler
      * @return ConnectionHandler to connect to the db (from clq parameters).
      */

    static ConnectionHandler openConn(CLQ clq)
        throws ArgumentException, SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Builds the handler from the parameters and then connects; any driver-loading or SQL
        // failure propagates to the caller.
        ConnectionHandler conh = getConnectionHandler(clq);
        conh.connect();
        return conh;
    }

    /**
     * Each of the five connection settings is looked up by short flag, long flag and settings key.
     */
    static ConnectionHandler getConnectionHandler(CLQ clq) throws ArgumentException {

        // retrieving connection parameters
        CLQ.Parameter driver =
            clq.lookup("-d","--driver","connection.jdbcDriver",2,true,true);
        CLQ.Parameter url =
            clq.lookup("-u","--dburl","connection.jdbcUrl",2,true,true);
        CLQ.Parameter login =
            clq.lookup("-l","--login","connection.login",2,true,true);
        CLQ.Parameter pwd =
            clq.lookup("-p","--password","connection.password",2,true,true);
        CLQ.Parameter prop =
            clq.lookup("-P","--proptable","connection.propertyTable",2,true,true);


        ConnectionHandler conh = new ConnectionHandler();

        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        // Only the property table has a fallback; driver, URL, login and password are passed on as
        // returned, even when null.
        if(propTable == null)
            propTable = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
        conh.setPropertyTable(propTable);

        return conh;
    }

    void checkWeights() throws IllegalArgumentException    {

        // The count includes the fixed leading slot. For example, with dimensions 3, wnum is 4, so
        // weights set from 2 values (length 3) fail with "Expected: 3 Specified:2".
        int wnum = 1 + this.dimensions;

        // With no weights given, every dimension and the leading slot get 1.0, so this path always
        // passes the length check below.
        if(this.weights == null)    {
            this.weights = new float[wnum];
            for(int i = 0; i < wnum; i++)
                this.weights[i] = 1.0f;
        }

        if(this.weights.length != wnum)    {
            throw new IllegalArgumentException("Incorrect number of weights.\nExpected: " +
            (wnum - 1) + "  Specified:" +
            (this.weights.length - 1) );
        }
    }

}
