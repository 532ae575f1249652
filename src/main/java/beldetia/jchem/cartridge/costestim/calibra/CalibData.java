/*
 * Holds the table and column names, SQL option string and starting parameter for one calibration
 * run, together with two cursors over the query list and the id-threshold list. The calibrators
 * read the current pair through getQuery and getLessThanId, and Calibrator.calibrate moves the
 * cursors with incIdIndex and incQueryIndex after each tuning pass.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.util.JCartUtil;

public class CalibData
{
    public String structTable = "plain_nci";
    public String pkCol = "id";
    public String structCol = "structure";
    public String[] queries = new String[]{"c1ccccc1", "Clc1ccccc1"};
    public String options = "t:s";
    public int[] lessThanIds = new int[]{10000, 2000, 1000, 500, 100};

    /**
     * Both cursors start at 0 and only move forward; nothing here resets them, so one CalibData
     * serves one sweep.
     */
    private int queryIndex;
    private int idIndex;

    public double startParam;

    public CalibData(String structTable, String pkCol, String structCol, String[] queries, String options,
            int[] lessThanIds, double startParam)
    {
        this.structTable = structTable;
        this.pkCol = pkCol;
        this.structCol = structCol;
        this.queries = queries;
        this.options = options;
        this.lessThanIds = lessThanIds;
        this.startParam = startParam;
    }


    public CalibData(String structTable, String pkCol, String structCol, String queries,
                     String options, String lessThanIds, double startParam) {
        this.structTable = structTable;
        this.pkCol = pkCol;
        this.structCol = structCol;
        this.queries = JCartUtil.parseStringList(queries, ";");
        this.options = options;
        this.lessThanIds = JCartUtil.parseIntList(lessThanIds, ";");
        this.startParam = startParam;
    }

    public boolean incQueryIndex()
    {
        // Returns false without moving when already on the last entry, so for a non-empty array
        // the index never passes the end.
        if (queryIndex == queries.length - 1)
            return false;
        queryIndex++;
        return true;
    }


    public boolean incIdIndex()
    {
        if (idIndex == lessThanIds.length - 1)
            return false;
        idIndex++;
        return true;
    }


    /**
     * Both arrays must be non-empty, because these getters index them directly and toString calls
     * them too.
     */
    public String getQuery()
    {
        return queries[queryIndex];
    }


    public int getLessThanId()
    {
        return lessThanIds[idIndex];
    }


    public String toString()
    {
        return "CalibData[structTable=" + structTable + ",pkCol=" + pkCol +
               ",structCol=" + structCol + ",query=" + getQuery() + ",lessThanId=" + getLessThanId() + "]";
    }


}
