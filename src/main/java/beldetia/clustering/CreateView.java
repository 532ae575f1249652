/*
 * Joins a whitespace-separated table to an SDfile by record number and writes the SD records whose
 * number appears in the table, with chosen table columns appended as data fields. main parses the
 * options into a CreateView, then run calls buildRecords, which reads the table header to locate
 * the id, data and condition columns, keeps the rows that pass the optional condition and sorts
 * them by id. createSDF then streams the SDfile record by record, numbering from 1, and
 * binary-searches each number among the sorted rows. SD records with no matching row are not
 * written. The sorted records vector is the state shared by the two phases, so buildRecords must
 * finish first.
 */
package beldetia.clustering;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.CLQ;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Simple tool to clustering output. 
 * It may be used to create SDFiles containing selected *properties* of compounds or classes.
 */
public class CreateView {

    private static final String nl = System.getProperty("line.separator");
    private static final String home = System.getProperty("user.home");

    private static final String helptext = "CreateView " + VersionInfo.JCHEM_VERSION + ", " +
            "(C) 1999-2008 BeldeTia Ltd." + nl +
            "Composing SDfiles from SDfiles and clustering output." + nl +
            "Usage:" + nl +
            "  crview [options]" + nl +
            "" + nl +
            "" +
            "Options: " + nl +
            " -h  --help                        this help message" + nl +
            " -s  --input-sdf < file>            input SDfile" + nl +
            " -t  --input-table < file>          input table (id values and other data)" + nl +
            " -o  --output-sdf < file>           output SDfile" + nl +
            " -i  --id-name <col>[:<count>]     name of columns storing the ids (indexes)." + nl +
            "                                   <count> is the occurence of the column." + nl +
            "                                   default: the id is the line number." + nl +
            " -d  --data-names <col1>:<col2>... name of columns to include in the SDfile" + nl +
            " -c  --condition \"<col><OP><cond>\" " +
            "condition checked. OP may be: =,<,>,<=,>=" + nl +
            "";

    /**
     * One kept table row: its id, and the values of the requested data columns in the order of
     * dataNames, with a slot left null when the row had no token at that column.
     */
    private class Record implements Comparable {

        int id;
        String[] data;

        public int compareTo(Object o) {
            int oid = ((Record) o).id;
            // Orders records by ascending id, which is the order Collections.sort produces and
            // Collections.binarySearch requires; for example this.id 3 against o.id 7 gives -1.
            return oid == id ? 0 : oid > id ? -1 : 1;
        }
    }
    private BufferedReader sdf;
    private BufferedReader table;
    private PrintStream out;
    /**
     * Filled and sorted by buildRecords, then only read by createSDF through binary search.
     */
    Vector records = null;
    String idName;
    /**
     * Which occurrence of idName in the header is the id column, 1 unless given as name:count.
     */
    int idOcc;
    String[] dataNames;
    String condName;
    String condOP;
    String condValue;

    private void run() throws IOException {

        records = buildRecords();
        createSDF();
    }

    private Vector buildRecords() throws IOException {

        records = new Vector();
        int index = 0;
        String line = null;
        int idIdx = -1;
        int[] dataIdxs = dataNames == null ? null : new int[dataNames.length];
        int condIdx = -1;
        int headerCounter = 0;

        // Once the id column is found, a blank line ends the table. Before that, and always when
        // no id name is given (idIdx stays -1), blank lines do not stop reading; without an id
        // name they go to the row branch and become records with all-null data, or are dropped
        // when a condition is set.
        while ((line = table.readLine()) != null && (!line.trim().equals("") || idIdx < 0)) {
            StringTokenizer st = new StringTokenizer(line);
            int tokenIdx = 0;
            // With an id name, lines count as header until the id column is located; without one,
            // only the first line is the header.
            if ((idName != null && idIdx < 0) || (idName == null && index == 0)) { // header line: find the column indexes
                // Column indexes are reset on every header line, so only the last header line read
                // decides where the data and condition columns are.
                if (dataIdxs != null) {
                    for (int i = 0; i < dataIdxs.length; i++) {
                        dataIdxs[i] = -1;
                    }
                }
                condIdx = -1;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (idName != null && token.equals(idName)) {
                        headerCounter += 1;
                        // headerCounter is not reset between lines, so with name:2 and one match
                        // per line the id column is taken from the second header line.
                        if (headerCounter == idOcc) {
                            idIdx = tokenIdx;
                        }
                    }
                    if (dataNames != null) {
                        for (int j = 0; j < dataNames.length; j++) {
                            if (token.equals(dataNames[j])) {
                                dataIdxs[j] = tokenIdx;
                            }
                        }
                    }
                    if (token.equals(condName)) {
                        condIdx = tokenIdx;
                    }
                    tokenIdx++;
                }
                // Fewer than idOcc matches so far keeps idIdx at -1, which makes the next line a
                // header line as well.
                if (headerCounter < idOcc){
                    idIdx = -1;
                }
            } else {
                // Without an id column the id is the line index; the header is index 0, so the
                // first data row gets id 1, matching the first SD record.
                int id = index;
                String[] data = dataIdxs == null ? null : new String[dataIdxs.length];
                boolean condOK = false;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // condIdx stays -1 when the condition column is missing from the header, so
                    // with an operator set no row passes.
                    if (condOP != null && tokenIdx == condIdx && checkCond(token, condOP, condValue)) {
                        condOK = true;
                    }
                    if (idName != null && tokenIdx == idIdx) {
                        // A non-integer id raises NumberFormatException, which main reports as an
                        // error.
                        id = Integer.parseInt(token);
                    }
                    if (dataIdxs != null) {
                        for (int j = 0; j < dataIdxs.length; j++) {
                            int dataIdx = dataIdxs[j];
                            if (tokenIdx == dataIdx) {
                                data[j] = token;
                            }
                        }
                    }
                    tokenIdx++;
                }
                // Rows are kept when no operator was parsed or the condition column matched;
                // duplicates of an id are all kept.
                if (condOP == null || condOK) {
                    Record r = new Record();
                    r.id = id;
                    r.data = data;
                    records.addElement(r);
                }

            }
            index++;
        }
        if (idName != null && idIdx < 0) {
            throw new IOException("Column " + idName + " not found.");
        }
        // Sorting is required by the binary search in createSDF.
        Collections.sort(records);
        return records;
    }

    private void createSDF() throws IOException {
        Record testRecord = new Record();
        StringBuffer sdfRecord;
        int index = 1;
        boolean isFirst = true;
        // testRecord is reused and only its id is set, since compareTo looks at nothing else. SD
        // records are numbered 1, 2, 3 in file order.
        while ((sdfRecord = getNextFromSDF()) != null) {
            testRecord.id = index++;
            // With duplicate ids, any one of the matching rows may be found, so only that row's
            // data is appended.
            int row = Collections.binarySearch(records, testRecord);
            if (row >= 0) {
                Record r = (Record) records.elementAt(row);
                // append data to the sdfrecord
                if (dataNames != null) {
                    for (int i = 0; i < dataNames.length; i++) {
                        // Null slots are skipped, so a row shorter than a data column's index adds
                        // no field for that name.
                        if (r.data[i] != null) {
                            sdfRecord.append("> <");
                            sdfRecord.append(dataNames[i]);
                            sdfRecord.append(">");
                            sdfRecord.append(nl);
                            sdfRecord.append(r.data[i]);
                            sdfRecord.append(nl);
                            sdfRecord.append(nl);
                        }
                    }
                }
                // print stored sdfrecord
                sdfRecord.append("$$$$");
                // A newline goes before every record after the first, so the output ends with $$$$
                // and no trailing line break.
                if (isFirst) {
                    isFirst = false;
                } else {
                    out.println();
                }
                out.print(sdfRecord.toString());
            }
        }
    }

    /**
     * Collects one SD record's lines up to, but excluding, the $$$$ line, each followed by the
     * platform line separator.
     */
    private StringBuffer getNextFromSDF() throws IOException {
        StringBuffer sb = new StringBuffer();
        String line = null;
        while ((line = sdf.readLine()) != null && !line.equals("$$$$")) {
            sb.append(line);
            sb.append(nl);
        }
        // Reaching end of file returns null even if lines were read, so text after the last $$$$
        // is not emitted.
        return line == null ? null : sb;
    }

    /**
     * Compares numerically when both strings parse as floats; if either does not, the comparison
     * falls back to String.compareTo. For example, value 9 against 10 with > is false numerically,
     * while abc against 10 with > compares as text and is true, since a sorts after 1.
     */
    private boolean checkCond(String value, String op, String expected) {
        float fa, fb;
        try {
            fa = Float.parseFloat(value);
            fb = Float.parseFloat(expected);

            if (op.equals("=")) {
                return fa == fb;
            } else if (op.equals(">")) {
                return fa > fb;
            } else if (op.equals("<")) {
                return fa < fb;
            } else if (op.equals(">=")) {
                return fa >= fb;
            } else if (op.equals("<=")) {
                return fa <= fb;
            }
        } catch (Throwable t) {
            // one of them is not float, compare them as string
            int res = value.compareTo(expected);
            if (op.equals("=")) {
                return res == 0;
            } else if (op.equals(">")) {
                return res > 0;
            } else if (op.equals("<")) {
                return res < 0;
            } else if (op.equals(">=")) {
                return res >= 0;
            } else if (op.equals("<=")) {
                return res <= 0;
            }
        }
        // Reached only for an operator outside the five handled ones.
        return false;
    }

    // main
    public static void main(String[] args) {

        Properties p = new Properties();
        CLQ clq = new CLQ(args, p);

        CLQ.Parameter verbose = null;
        SettingsHandler settingsHandler = null;
        try {
            settingsHandler = new SettingsHandler();
            // A failure to load settings is ignored and the tool goes on with the properties
            // already given to CLQ.
            p =settingsHandler.getSettings();
        } catch (Exception exc) {
            // error tolerant
        }
        try {
            // help
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                System.out.println(helptext);
                return;
            }
            //verbose
            verbose = clq.lookup("-v", "--verbose", "", 1, false, false);

            // the sd file
            CLQ.Parameter sdfile = clq.lookup("-s", "--input-sdf", "", 2, true, false);
            BufferedReader sdf = new BufferedReader(new InputStreamReader(new FileInputStream(sdfile.getString())));

            // data to put into sdf
            CLQ.Parameter clfile = clq.lookup("-t", "--table", "", 2, false, false);
            // Without the table option the table is read from standard input.
            InputStream is = clfile != null ? new FileInputStream(clfile.getString()) : System.in;
            BufferedReader table = new BufferedReader(new InputStreamReader(is));

            CLQ.Parameter idName = clq.lookup("-i", "--id-name", "", 2, false, false);
            CLQ.Parameter dataNames = clq.lookup("-d", "--data-names", "", 2, false, false);
            CLQ.Parameter cond = clq.lookup("-c", "--condition", "", 2, false, false);

            // output
            CLQ.Parameter outputfile = clq.lookup("-o", "--output-sdf", "", 2, false, false);
            // Without the output option the result goes to standard output.
            PrintStream out = outputfile != null ? new PrintStream(new FileOutputStream(outputfile.getString())) : System.out;

            // A non-null result from notUsed is reported as an unknown parameter before any work
            // is done.
            String s = clq.notUsed();
            if (s != null) {
                throw new Exception("Unknown or not supported parameter: " + s);
            }
            CreateView cv = new CreateView();
            cv.sdf = sdf;
            cv.table = table;
            cv.out = out;
            cv.idName = idName == null ? null : idName.getString();
            cv.idOcc = 1;
            // Splits name:count, for example cl:2 gives idName cl and idOcc 2. A colon at position
            // 0 is not treated as a separator, and cl: fails on the missing second token with the
            // invalid id column message.
            if (idName != null && cv.idName.indexOf(":")>0){
                
                StringTokenizer st = new StringTokenizer(cv.idName, ":");
                st.countTokens();
                cv.idName = st.nextToken();
                try{
                    cv.idOcc = Integer.parseInt(st.nextToken());
                }catch(Throwable t){
                    throw new Exception("The id column parameter is invalid.");
                }
            }
            if (dataNames == null) {
                cv.dataNames = null;
            } else {
                String names = dataNames.getString();
                // Colon-separated names, for example logP:mass gives two data columns, written in
                // that order.
                StringTokenizer st = new StringTokenizer(names, ":");
                int dataNameCount = st.countTokens();
                cv.dataNames = new String[dataNameCount];
                for (int i = 0; i < dataNameCount; i++) {
                    cv.dataNames[i] = st.nextToken();
                }
            }
            if (cond == null) {
                cv.condName = null;
            } else {
                String condString = cond.getString();
                // Two-character operators are tested first so that logP<=2.5 is read as <= rather
                // than =. Each test needs a column name before the operator, since an index of 0
                // is rejected.
                if (condString.indexOf(">=") > 0) {
                    cv.condOP = ">=";
                } else if (condString.indexOf("<=") > 0) {
                    cv.condOP = "<=";
                } else if (condString.indexOf("=") > 0) {
                    cv.condOP = "=";
                } else if (condString.indexOf(">") > 0) {
                    cv.condOP = ">";
                } else if (condString.indexOf("<") > 0) {
                    cv.condOP = "<";
                } else {
                    cv.condOP = null;
                }
                if (cv.condOP != null) {
                    // For logP<=2.5 the index is 4, giving condName logP and condValue 2.5. When
                    // no operator is found, condName and condOP stay null and every row is kept.
                    int index = condString.indexOf(cv.condOP);
                    cv.condName = condString.substring(0, index);
                    cv.condValue = condString.substring(index + cv.condOP.length());
                }
            }
            cv.run();
            System.exit(0);
        } catch (Throwable thr) {
            // Errors with a message print a one-line summary and a stack trace only in verbose
            // mode; either way the exit status is 1.
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
                if (verbose != null) {
                    thr.printStackTrace();
                }
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }// main
}
