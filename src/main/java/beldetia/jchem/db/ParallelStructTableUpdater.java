package beldetia.jchem.db;

import beldetia.formats.MolImporter;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.concurrent.InputProducer;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Imports the molecule records of an input producer into a structure table through an
 * UpdateHandler, counting the imported, duplicate, empty and failed records.
 */
public class ParallelStructTableUpdater {

    private PrintStream infoStream = null;
    private int commitInterval = 1;
    private volatile boolean canceled = false;

    private int processed = 0;
    private int imported = 0;
    private int duplicates = 0;
    private int empty = 0;
    private final ArrayList duplicateIDs = new ArrayList();
    private final IntArray importedIDs = new IntArray();

    /**
     * Checks a commit interval.
     * @param commitInterval the number of records committed together
     * @throws IllegalArgumentException if the interval is less than 1
     */
    public static void checkCommitInterval(int commitInterval) {
        if (commitInterval < 1) {
            throw new IllegalArgumentException("The commit interval must be at least 1: "
                    + commitInterval);
        }
    }

    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    public void setCommitInterval(int commitInterval) {
        checkCommitInterval(commitInterval);
        this.commitInterval = commitInterval;
    }

    public void cancel() {
        canceled = true;
    }

    /**
     * Imports the records of molSource (MolRecord objects) into the table.
     * @param maxCount the number of records to process at most, -1 for all
     */
    public void importFile(ConnectionHandler conh, String tableName, InputProducer molSource,
            ProgressWriter pw, TableInfo tableInfo, boolean isHaltAtError,
            boolean areDuplicateStructuresAllowed, boolean setChiralFlag,
            boolean allowEmptyStructures, boolean printDuplicates, boolean printNonDuplicates,
            PrintStream os, FileInfo fileInfo, boolean doNotImport, boolean storeDuplicates,
            boolean storeImported, int maxCount) throws Exception {
        // the table columns filled from the file, in the order of the additional columns
        List<FieldInfo> columns = new ArrayList<FieldInfo>();
        StringBuffer columnNames = new StringBuffer();
        Enumeration e = tableInfo.elements();
        while (e.hasMoreElements()) {
            FieldInfo fi = (FieldInfo) e.nextElement();
            // the columns that the updater fills itself are connected to "[...]" markers
            if (fi.isConnected() && !fi.isChemTermBased() && !fi.getOtherName().startsWith("[")) {
                if (columns.size() > 0) {
                    columnNames.append(',');
                }
                columnNames.append(fi.getName());
                columns.add(fi);
            }
        }
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, tableName,
                columnNames.toString());
        uh.setDuplicateFiltering(!areDuplicateStructuresAllowed);
        uh.setEmptyStructuresAllowed(allowEmptyStructures);
        uh.setSetChiralFlag(setChiralFlag);
        uh.setImportDisabled(doNotImport);
        boolean manualCommit = !conh.getConnection().getAutoCommit();
        int uncommitted = 0;
        try {
            while (!canceled && (maxCount < 0 || processed < maxCount) && molSource.hasNext()) {
                MolRecord rec = (MolRecord) molSource.getNext();
                processed++;
                try {
                    Molecule mol = MolImporter.importMol(rec.getMolfile());
                    if (mol == null || mol.getNodeCount() == 0) {
                        if (!allowEmptyStructures) {
                            empty++;
                            continue;
                        }
                    }
                    uh.setInputMolecule(mol);
                    uh.setStructure(rec.getMolfile());
                    for (int i = 0; i < columns.size(); i++) {
                        FieldInfo fi = columns.get(i);
                        String value = null;
                        for (int j = 0; j < rec.getFieldCount(); j++) {
                            FieldData fd = rec.getField(j);
                            if (fd.getName().equalsIgnoreCase(fi.getOtherName())) {
                                value = fd.getValue();
                            }
                        }
                        uh.setValueForAdditionalColumn(i + 1,
                                TypeConverter.convert(value, fi.getType()), fi.getType());
                    }
                    int id = uh.execute(true);
                    if (id < 0) {
                        duplicates++;
                        if (storeDuplicates) {
                            duplicateIDs.add(Integer.valueOf(-id));
                        }
                        if (printDuplicates) {
                            print(os, rec);
                        }
                    } else {
                        if (!doNotImport) {
                            imported++;
                            uncommitted++;
                            if (storeImported) {
                                importedIDs.add(id);
                            }
                        }
                        if (printNonDuplicates) {
                            print(os, rec);
                        }
                    }
                    if (manualCommit && uncommitted >= commitInterval) {
                        conh.getConnection().commit();
                        uncommitted = 0;
                    }
                } catch (Exception ex) {
                    if (isHaltAtError) {
                        throw ex;
                    }
                    String msg = "Record " + processed + " not imported: " + ex.getMessage();
                    if (pw != null) {
                        pw.log(ProgressWriter.ERROR, msg, ex);
                    }
                    if (infoStream != null) {
                        infoStream.println(msg);
                    }
                }
                if (pw != null) {
                    pw.setProgress(processed);
                    if (pw.isCanceled()) {
                        canceled = true;
                    }
                }
            }
        } finally {
            uh.close();
        }
    }

    private static void print(PrintStream os, MolRecord rec) {
        if (os != null) {
            os.print(rec.getMolfile());
            os.flush();
        }
    }

    public ArrayList getDuplicateIDs() {
        return duplicateIDs;
    }

    public IntArray getImportedIDs() {
        return importedIDs;
    }

    public int getDuplicates() {
        return duplicates;
    }

    public int getEmpty() {
        return empty;
    }

    public int getProcessed() {
        return processed;
    }

    public int getImported() {
        return imported;
    }
}
