/*
 * Collects statistics for one structure table: row count, SMILES lengths before and after
 * compression, Markush count, and how dark the chemical fingerprint is (its share of set bits).
 * getPrintableStats stores the connection handler and table name, calls init to reset every
 * counter and read the fingerprint column layout, then picks a row-reading strategy by database
 * type. Each strategy passes every row to addRow, which updates the counter fields. The
 * no-argument getPrintableStats then formats those fields. Because the results live in instance
 * fields, each run must start with init.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;
import beldetia.util.NumberUtil;
import beldetia.util.SmilesCompressor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class collects statistics about a database table
 */
public class TableStatistics
{
    private ConnectionHandler conh;
    Connection con;

    String tableName;
    String tableVersion;
    DatabaseProperties dbProp;

    /**
     * Number of int columns that hold the chemical fingerprint, read from FingerprintHandler in
     * init.
     */
    int cfpColumnCount;
    int cfpBitLength;
    /**
     * Fingerprint columns fetched per row: the chemical fingerprint columns plus the structural
     * fingerprint columns, in that order.
     */
    int fpColumnCount;

    int rdbms;

    SmilesCompressor smilesCompressor;

    //collected information

    private long smilesLengthSum;
    private int nullSmilesCount;
    private int rowCount;
    private int markushCount;

    private long compressedSmilesLengthSum;

    /**
     * The min fields start at Integer.MAX_VALUE in init, so the first row always replaces them;
     * with no rows they stay at that value with cd_id 0.
     */
    private int cfpBitsMax;
    private int cfpBitsMax_id;
    private int cfpBitsMin;
    private int cfpBitsMin_id;
    private long cfpBitsSum;

    /**
     * One counter per darkness range of 100 / BUCKET_COUNT percent, filled by addRow.
     */
    private int[] cfpPercentageBuckets;

    /**
     * True if the statistics are collected for an index table
     */
    private boolean indexTable = false;

    private static final int BUCKET_COUNT = 10;

    /**
     * The flag is passed to every FingerprintHandler lookup, so the column counts and settings are
     * read for an index table when it is true.
     */
    public TableStatistics(boolean indexTable) {
        this.indexTable = indexTable;
    }

    public TableStatistics() {
        this(false);
    }

    /**
     * Collects and prints the statistics for a table
     */
    public void collectStatisitcs(ConnectionHandler conh, String tableName) throws SQLException {
        // Writes the report to standard output.
        System.out.print(getPrintableStats(conh, tableName));
    }

    private void init() throws SQLException {
        con = conh.getConnection();
        dbProp = new DatabaseProperties(conh);
        smilesCompressor = new SmilesCompressor();

        // From here on the schema-qualified name is used in every query and in the version
        // property key.
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        cfpColumnCount = FingerprintHandler.getNumberOfInts(conh, tableName, indexTable);
        // Integer.SIZE is 32, so 16 fingerprint columns give 512 bits.
        cfpBitLength = cfpColumnCount * Integer.SIZE;
        fpColumnCount = cfpColumnCount + FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
        rdbms = DatabaseOptions.getDBMSType(con);

        smilesLengthSum = 0;
        nullSmilesCount = 0;
        rowCount = 0;
        markushCount = 0;

        // The key is "table.<name>.version", with an "idx" prefix when the DatabaseProperties
        // instance has its own indexTable flag set.
        tableVersion = dbProp.getProperty((dbProp.indexTable ? "idx" : "") + "table." + tableName + ".version");
        compressedSmilesLengthSum = 0;

        cfpBitsMax = 0;
        cfpBitsMax_id = 0;
        cfpBitsMin = Integer.MAX_VALUE;
        cfpBitsMin_id = 0;
        cfpBitsSum = 0;

        cfpPercentageBuckets = new int[BUCKET_COUNT];
    }


    /**
     * Collects the statistics for a table. Returns a printable string.
     */
    public String getPrintableStats(ConnectionHandler conh, String tableName) throws SQLException {
        this.conh = conh;
        this.tableName = tableName;
        init();

        // MySQL and HSQLDB are read in blocks of rows; every other database is read with one
        // query.
        if (rdbms == DatabaseOptions.MYSQL) {
            collectMySQL();
        }
        else if (rdbms == DatabaseOptions.HSQLDB) {
            collectHSQLDB();
        }
        else {
            collect();
        }

        return getPrintableStats();
    }

    /**
     * Generates the printable statistics
     */
    private String getPrintableStats() throws SQLException {
        StringWriter sw = new StringWriter();
        PrintWriter pwriter = new PrintWriter(sw);

        pwriter.println("\nStatistics for table: " + tableName);
        pwriter.println("--------------------");
        pwriter.println("Version: " + tableVersion);
        pwriter.println("Row count: " + rowCount);
        pwriter.println("NULL SMILES count: " + nullSmilesCount);

        // With no non-null SMILES this is zero; 0.0/0 gives NaN, which the int cast turns into 0,
        // so the average prints as 0.0.
        int smilesCount = rowCount - nullSmilesCount;
        pwriter.println("Average SMILES length: " + getAverageString(smilesLengthSum, smilesCount));
        pwriter.println("Average compressed SMILES length: " + getAverageString(compressedSmilesLengthSum, smilesCount));

        pwriter.println("Markush structure count: " + markushCount + " (" + getPercentString(markushCount, rowCount) + "%)");

        //write out settings

        int numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);
        int numberOfOnes = FingerprintHandler.getNumberOfOnes(conh, tableName, indexTable);
        int numberOfEdges = FingerprintHandler.getNumberOfEdges(conh, tableName, indexTable);

        pwriter.println("\nFingerprint settings:\n");
        pwriter.println("Length (bits): " + numberOfBits +
                       "\nPattern length: " + numberOfEdges +
                       "\nBits set per pattern: " + numberOfOnes);

        pwriter.println();

        //write out CFP statistics
        pwriter.println("Min. CFP darkness: " + getPercentString(cfpBitsMin, cfpBitLength) + "%" +
                     "\t  cd_id: " + cfpBitsMin_id);
        pwriter.println("Max. CFP darkness: " + getPercentString(cfpBitsMax, cfpBitLength) + "%" +
                     "\t  cd_id: " + cfpBitsMax_id);
        // The cast to long comes before the multiplication, so 512 bits times 5,000,000 rows
        // cannot overflow int.
        pwriter.println("Avg. CFP darkness: " + getPercentString(cfpBitsSum, (long)cfpBitLength * rowCount) + "%");

        pwriter.println("\nChemical Fingerpint distribution:");
        pwriter.println("--------------------------------");
        for (int x = 0; x < BUCKET_COUNT; x++) {
            // With 10 buckets, x = 3 gives the range "30% - 40%".
            int lowLimit = 100 * x / BUCKET_COUNT;
            int highLimit = 100 * (x+1) / BUCKET_COUNT;

            pwriter.println(lowLimit + "% - " + highLimit + "% : " + getPercentString(cfpPercentageBuckets[x], rowCount) + " %");
        }

        return sw.toString();
    }

    /**
     * Returns the string representation of an average.
     */
    private String getAverageString(long sum, long count) {
        double avg = (double)sum / count;
        //cut off decimals
        avg = (int)(avg*100)/100.0;
        return "" + avg;
    }

    /**
     * Returns the string presentation of a percentage.
     */
    private String getPercentString(long count, long totalCount) {
        // For example, count 1 of total 3 gives 33.333..., which is truncated to 33.33.
        double percent = 100.0*count/totalCount;
        //cut off decimals
        percent = (int)(percent*100)/100.0;
        return "" + percent;
    }

    private void collect() throws SQLException {
        /*
         * Selects every row in the given table and collect the
         * statistics for it. Fetches all rows with a single query.
         */
        Statement stmt = con.createStatement();
        // Asks the driver to fetch rows in batches of 2000 rather than all at once.
        DatabaseOptions.setFetchSize(stmt, 2000, rdbms);

        String qstring = getQueryString(true);
        ResultSet rs = stmt.executeQuery(qstring);

        int[] intFP = new int[fpColumnCount];

        while (rs.next()) {
            int cd_id = rs.getInt(1);
            for (int i = 0; i < fpColumnCount; i++) {
                // The column order matches getQueryString(true): cd_id, then fingerprint columns 2
                // to fpColumnCount+1, then the SMILES and the flags.
                intFP[i] = rs.getInt(i+2); //+2 because the 1st column is the PK
            }
            String smiles = rs.getString(fpColumnCount + 2);
            String flags = rs.getString(fpColumnCount + 3);

            addRow(cd_id, smiles, intFP, flags);
        }
        rs.close();
        stmt.close();
    }

    /**
     * Selects 1000 rows from the given table at a time and collect
     * the statistics for them.
     */
    private int collectMySQL() throws SQLException {
        int status = 0;
        int blockSize = 1000;

        Statement stmt = con.createStatement();
        // On an empty table MIN returns one row holding NULL, which getInt reads as 0. The loop
        // then runs once over [0, 1000) and finds nothing.
        ResultSet rs = stmt.executeQuery("SELECT MIN(CD_ID) FROM " + tableName);
        if (!rs.next()) {
            throw new SQLException("Can't get lowest CD_ID");
        }
        int minid = rs.getInt(1);
        rs.close();

        rs = stmt.executeQuery("SELECT MAX(CD_ID) FROM " + tableName);
        if (!rs.next()) {
            throw new SQLException("Can't get highest CD_ID");
        }
        int maxid = rs.getInt(1);
        rs.close();
        stmt.close();

        int current_id = minid;

        String qstring = getQueryString(true);
        // The half-open range [current_id, current_id + blockSize) makes consecutive blocks
        // neither overlap nor skip ids. Gaps in cd_id just give empty blocks.
        qstring += " WHERE CD_ID>=? AND CD_ID<?";

        PreparedStatement pstmt = con.prepareStatement(qstring);
        DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);
        int[] intFP = new int[fpColumnCount];

        while (current_id <= maxid) {
            pstmt.setInt(1, current_id);
            pstmt.setInt(2, current_id + blockSize);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                int cd_id = rs.getInt(1);
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i+2); //+2 because the 1st column is the PK
                }
                String smiles = rs.getString(fpColumnCount + 2);
                String flags = rs.getString(fpColumnCount + 3);

                addRow(cd_id, smiles, intFP, flags);
            }
            rs.close();
            current_id += blockSize;
        }
        pstmt.close();

        return status;
    }

    /**
     * Selects at most 1024 rows with a CD_ID above the highest one seen so far
     * at a time and collect the statistics for them.
     */
    private synchronized int collectHSQLDB() throws SQLException {
        int status = 0;

        int blockSize = 1024;
        // Keyset paging: each query asks only for ids above the highest one seen so far, in id
        // order.
        PreparedStatement pstmt = con.prepareStatement(getQueryString(true) + " WHERE cd_id>? ORDER BY cd_id");
        DatabaseOptions.setFetchSize(pstmt, blockSize, rdbms);
        // Limits each page to blockSize rows, so a page never holds more than 1024 rows.
        pstmt.setMaxRows(blockSize);
        int[] intFP = new int[fpColumnCount];

        int maxId = 0;
        boolean success;
        do {
            int cd_id = 0;
            pstmt.setInt(1, maxId);
            ResultSet rs = pstmt.executeQuery();
            // The loop stops after the first query that returns no rows.
            success = false;

            while (rs.next()) {
                success = true;
                cd_id = rs.getInt(1);
                // Rows arrive in ascending order, so this keeps maxId at the last id read, which
                // becomes the lower bound of the next page.
                if (cd_id > maxId) {
                    maxId = cd_id;
                }
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i+2); //+2 because the 1st column is the PK
                }
                String smiles = rs.getString(fpColumnCount + 2);
                String flags = rs.getString(fpColumnCount + 3);

                addRow(cd_id, smiles, intFP, flags);
            }
            rs.close();
        } while (success);

        pstmt.close();

        return status;
    }

    private void addRow(int cd_id, String smiles, int[] intFP, String flags) {
        rowCount++;

        //handle smiles
        try {
            byte[] bytes = null;

            if (smiles != null) {
                smilesLengthSum += smiles.length();
                bytes = smiles.getBytes("ASCII");
                // Only the compressed byte length is kept; the compressed bytes themselves are
                // discarded.
                bytes = smilesCompressor.compress(bytes);
                compressedSmilesLengthSum += bytes.length;
            }
            else {
                nullSmilesCount++;
            }
        }
        catch (UnsupportedEncodingException e) {}

        //handle chemical fingerprint
        int cfpBitCount = getBitCount(intFP, 0, cfpColumnCount - 1);

        // Only the chemical fingerprint columns (0 to cfpColumnCount-1) are counted, not the
        // structural ones.
        cfpBitsSum += cfpBitCount;

        //set percentage bucket
        int idx = (int)Math.ceil(BUCKET_COUNT * (double)cfpBitCount / cfpBitLength);
        // The bucket number is ceil(10 * bits / bitLength). For example, 100 of 512 bits gives
        // ceil(1.95) = 2, the 10-20% bucket, and a full fingerprint gives 10. Zero bits give 0,
        // which is moved into the first bucket.
        if (idx == 0) {
            //if the fingerprint has 0 bits
            idx = 1;
        }
        // The bucket number runs from 1 to BUCKET_COUNT, hence the -1 to get the array index.
        cfpPercentageBuckets[idx - 1]++;

        //set cfpBitsMax
        if (cfpBitCount > cfpBitsMax) {
            // The strict comparison keeps the first cd_id seen when several rows tie for the
            // maximum; the same holds for the minimum below.
            cfpBitsMax = cfpBitCount;
            cfpBitsMax_id = cd_id;
        }

        //set cfpBitsMin
        if (cfpBitCount < cfpBitsMin) {
            cfpBitsMin = cfpBitCount;
            cfpBitsMin_id = cd_id;
        }

        //set markush flag
        boolean isMarkush = flags != null && flags.indexOf('m') != -1;
        // A row counts as Markush when its flags contain 'm'; null flags never count.
        if (isMarkush) {
            markushCount++;
        }

    }

    /**
     * Counts bits in a subarray of an integer array
     * @param start first integer to check
     * @param end last integer to check
     */
    private int getBitCount(int[] intFP, int start, int end) {
        // Both bounds are inclusive, so callers pass end = length - 1.
        int count = 0;
        for (int x = start; x <= end; x++) {
            count += getBitCount(intFP[x]);
        }
        return count;
    }

    /**
     * Counts bits in an integer (using boolean array conversion)
     */
    private int getBitCount(int i) {
        // The count is the number of true entries in the array that NumberUtil returns for the
        // value.
        boolean[] bits = NumberUtil.intToBooleanArray(i);
        int count = 0;
        for (int x = 0; x < bits.length; x++) {
            if (bits[x]) {
                count++;
            }
        }

        return count;
    }

    /**
     * With two fingerprint columns this builds "SELECT cd_id,cd_fp1,cd_fp2,cd_smiles,cd_flags FROM
     * <table>". Passing false drops cd_id and shifts every column index by one; the shown callers
     * all pass true.
     */
    private String getQueryString(boolean idNeeded) {
        StringBuffer sb = new StringBuffer( "SELECT " );
        if( idNeeded ) {
            sb.append( "cd_id" );
            sb.append( "," );
        }
        for( int i=0; i<fpColumnCount; i++ ) {
            sb.append( "cd_fp" );
            sb.append( i+1 );
            sb.append( "," );
        }
        sb.append( "cd_smiles" );
        sb.append( "," );
        sb.append( "cd_flags" );
        sb.append( " FROM " );
        sb.append( tableName );

        return sb.toString();
    }
}
