package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * Imports a molecule file into an existing structure table (command line import).
 * Call the setters, then init(), optionally skip(), then importMols().
 */
public class Importer {

    private ConnectionHandler conh;
    private String input;
    private String tableName;
    private int linesToCheck = 0;
    private boolean haltOnError = false;
    private boolean duplicateImportAllowed = true;
    private boolean emptyStructuresAllowed = true;
    private boolean setChiralFlag = false;
    private String fieldConnections;
    private PrintStream infoStream;
    private boolean printDuplicates = false;
    private boolean printNonDuplicates = false;
    private PrintStream output;
    private boolean diff = false;

    private TableInfo tableInfo;
    private FileInfo fileInfo;
    private InputStream is;
    private ImportFileHandler ifh;
    private final ParallelStructTableUpdater pstu = new ParallelStructTableUpdater();

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setInput(String fileName) {
        this.input = fileName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** @param n the number of records checked for field names, 0 for all */
    public void setLinesToCheck(int n) {
        this.linesToCheck = n;
    }

    public void setHaltOnError(boolean halt) {
        this.haltOnError = halt;
    }

    public void setDuplicateImportAllowed(boolean allowed) {
        this.duplicateImportAllowed = allowed;
    }

    public void setEmptyStructuresAllowed(boolean allowed) {
        this.emptyStructuresAllowed = allowed;
    }

    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    /**
     * @param connections file field and table field pairs, like "MOLNAME=NAME;PH=PH_VAL";
     *        fields not given here are paired by identical names
     */
    public void setFieldConnections(String connections) {
        this.fieldConnections = connections;
    }

    public void setInfoStream(PrintStream st) {
        this.infoStream = st;
    }

    /**
     * @param matching write the duplicates to os
     * @param nonMatching write the non-duplicates to os
     * @param diff import nothing, only look for duplicates
     */
    public void setOutputOptions(boolean matching, boolean nonMatching, OutputStream os,
            boolean diff) {
        this.printDuplicates = matching;
        this.printNonDuplicates = nonMatching;
        this.output = (os instanceof PrintStream) ? (PrintStream) os : new PrintStream(os, true);
        this.diff = diff;
    }

    /**
     * Reads the field names of the file, connects them to the table columns and opens the file
     * for the import.
     */
    public void init() throws Exception {
        Properties settings = new Properties();
        tableInfo = TableInfo.getTableInfo(conh, settings, tableName);
        InputStream fis = new FileInputStream(input);
        try {
            fileInfo = ImportFileHandler.collectFileInfo(fis, null, linesToCheck);
        } finally {
            fis.close();
        }
        if (fieldConnections != null) {
            StringTokenizer st = new StringTokenizer(fieldConnections, ";");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("Invalid field connection: " + pair);
                }
                String fileField = pair.substring(0, eq).trim().toUpperCase();
                String tableField = pair.substring(eq + 1).trim();
                FieldInfo fi = tableInfo.getFieldByName(tableField);
                if (fi == null) {
                    throw new IllegalArgumentException("No such column in " + tableName + ": "
                            + tableField);
                }
                settings.setProperty("import.ConnectFields.Field." + fi.getName(), fileField);
            }
        }
        tableInfo.autoConnectFieldsForImport(fileInfo.fieldNames, settings);
        Vector legalFieldNames = new Vector();
        Enumeration e = tableInfo.elements();
        while (e.hasMoreElements()) {
            FieldInfo fi = (FieldInfo) e.nextElement();
            if (fi.isConnected() && !fi.isChemTermBased()) {
                legalFieldNames.addElement(fi.getOtherName());
            }
        }
        is = new FileInputStream(input);
        ifh = new ImportFileHandler(is, legalFieldNames);
    }

    /** Skips the next n records of the file. */
    public void skip(int n) throws Exception {
        for (int i = 0; i < n && ifh.getRecord() != null; i++) {
        }
    }

    /**
     * Imports the remaining records of the file.
     * @return the number of imported structures
     */
    public int importMols() throws Exception {
        pstu.setInfoStream(infoStream);
        int commitInterval = DatabaseOptions.getCommitInterval(new DatabaseProperties(conh));
        boolean flipAutoCommit = conh.getConnection().getAutoCommit() && commitInterval > 1;
        if (flipAutoCommit) {
            conh.getConnection().setAutoCommit(false);
        }
        try {
            pstu.setCommitInterval(commitInterval);
            pstu.importFile(conh, tableName, new RecordSource(), null, tableInfo, haltOnError,
                    duplicateImportAllowed, setChiralFlag, emptyStructuresAllowed,
                    printDuplicates, printNonDuplicates, output, fileInfo, diff, false, false,
                    -1);
        } finally {
            if (flipAutoCommit) {
                conh.getConnection().commit();
                conh.getConnection().setAutoCommit(true);
            }
            is.close();
        }
        return pstu.getImported();
    }

    public int getDuplicates() {
        return pstu.getDuplicates();
    }

    public int getStructCount() {
        return pstu.getProcessed();
    }

    public int getEmptyStructures() {
        return pstu.getEmpty();
    }

    /** The records of the file. */
    private class RecordSource extends ConcurrentIteratorAdapter implements InputProducer {
        @Override
        protected Object removeNext() throws InterruptedException, ExecutionException {
            try {
                Object next = ifh.getRecord();
                return (next != null) ? next : POISON;
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }
    }
}
