/*
 * Builds the compound-registration schema through the given ConnectionHandler. createDatabase
 * first ensures the property table exists. It then drops and recreates the registered tables, a
 * Temp-suffixed mirror set and the shared tables, and pairs each relational table with a sequence
 * named with a _SEQ suffix. Drop errors are ignored, while create errors are printed and recorded
 * in createFailure; the last recorded error is thrown once every table has been attempted.
 */
package beldetia.jchem.regsys.cmpdreg.admin;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.regsys.RegistrationException;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * This class collects the methods which deal with database handling during
 * administration of the database that is used for compound registration.
 */
public class CompoundRegistrationAdministration {

    public static final int LIBRARY_MODULE = 0;
    public static final int PLATES_MODULE = 1;
    public static final int OTHER_MODULE = 2;
    /**
     * The handler used by this instance.
     */
    private ConnectionHandler ch;
    
    /**
     * Holds the most recent SQLException from a create step during the current createDatabase
     * call. A later failure overwrites an earlier one, so only the last is thrown and the earlier
     * ones are only printed.
     */
    private SQLException createFailure;
    
    public CompoundRegistrationAdministration(ConnectionHandler conh) {
        ch = conh;
    }
    
    public void setDataSource(DataSource dataSource) {
        
    }
    
    public DataSource getDataSource() {
        return null;
    }
    
    public void setBusinessLogicOptions(BusinessLogicOptions businessLogicOptions) throws RegistrationException {
        
    }
    
    public BusinessLogicOptions getBusinessLogicOptions() {
        return null;
    }
    
    public void setCompoundRegistrationOptions(CompoundRegistrationOptions compoundRegistrationOptions) throws RegistrationException {
                
    }
    
    public CompoundRegistrationOptions getCompoundRegistrationOptions() {
        return null;
    }
    
    
    
    
    /**
     * Creates the tables and sequences for using compound registration.
     * Drops the existing ones if necessary.
     * @param tautomerDuplicateChecking
     * @throws SQLException
     */
    public void createDatabase(boolean tautomerDuplicateChecking, int depth, String[] levelNames, int[] initialModules) throws SQLException {
        // Cleared first so that a failure recorded by an earlier call on this instance is not
        // thrown again.
        createFailure = null;
        // The property table is created only when it is missing and is never dropped. An error
        // here is printed but not recorded, so it cannot make this method throw.
        createPropertyTable(ch);
        // Components references StructuralUnits, so it and its sequence are dropped before that
        // table.
        try {
            // Both drops share one try, so if the table drop fails, the sequence drop is skipped.
            // Any error is ignored because the objects may not exist yet.
            ch.getConnection().createStatement().executeUpdate("DROP TABLE Components CASCADE CONSTRAINTS");
            ch.getConnection().createStatement().executeUpdate("DROP SEQUENCE Components_SEQ");
        } catch (SQLException e) {
            
        }
        // This table and StructuralUnitsTemp below get the same extra columns and the caller's
        // tautomer duplicate-checking flag.
        dropThenCreateStructureTable(ch, tautomerDuplicateChecking, "StructuralUnits", ", PrimaryRegistrationID VARCHAR2(30), PrimaryFlag NUMBER(1), SaltFlag NUMBER(1), SolventFlag NUMBER(1), AuxFlag NUMBER(1), ReagentFlag NUMBER(1), SaltCode VARCHAR2(5), SolventCode VARCHAR2(5), AuxCode VARCHAR2(5), ReagentCode VARCHAR2(5)");
        // Referenced tables come before the tables that name them: Compounds before Components,
        // Batches, MixtureItems and RegistrationIDs, and Batches and Lots before LotItems. A
        // REFERENCES clause needs its target table to exist when CREATE TABLE runs.
        dropThenCreateRelationalTable(ch, "Compounds", "CD_ID NUMBER(10) PRIMARY KEY NOT NULL, CD_STRUCTURE BLOB");
        dropThenCreateRelationalTable(ch, "OriginalStructures", "CD_ID NUMBER(10) PRIMARY KEY NOT NULL, CD_STRUCTURE BLOB");
        dropThenCreateRelationalTable(ch, "Components", "ComponentID NUMBER(10) PRIMARY KEY NOT NULL, CompoundID NUMBER(10) REFERENCES Compounds, StructuralUnitID NUMBER(10) REFERENCES StructuralUnits, ComponentType VARCHAR2(10), ComponentQuantity NUMBER(10)");
        dropThenCreateRelationalTable(ch, "Batches", "BatchID NUMBER(10) PRIMARY KEY NOT NULL, CompoundID NUMBER(10) REFERENCES Compounds, BatchLabel VARCHAR2(30), ProjectID NUMBER(10), ProducerID NUMBER(10), LabNotebookID NUMBER(10), Amount NUMBER(10), Purity NUMBER(10), AnalythicalMethod VARCHAR2(30)");
        dropThenCreateRelationalTable(ch, "Lots", "LotID NUMBER(10) PRIMARY KEY NOT NULL, LotLabel VARCHAR2(30), BarCode VARCHAR2(30), VialType VARCHAR2(30), Brutto NUMBER(10), Tara NUMBER(10)");
        dropThenCreateRelationalTable(ch, "LotItems", "LotItemID NUMBER(10) PRIMARY KEY NOT NULL, BatchID NUMBER(10) REFERENCES Batches, LotID NUMBER(10) REFERENCES Lots, BatchQuantity NUMBER(10)");
        
        // The Temp set mirrors the registered tables, but only ComponentsTemp and LotItemsTemp
        // keep a foreign key, each to another Temp table. ComponentsTemp also has an extra
        // one-character Type column.
        dropThenCreateStructureTable(ch, tautomerDuplicateChecking, "StructuralUnitsTemp", ", PrimaryRegistrationID VARCHAR2(30), PrimaryFlag NUMBER(1), SaltFlag NUMBER(1), SolventFlag NUMBER(1), AuxFlag NUMBER(1), ReagentFlag NUMBER(1), SaltCode VARCHAR2(5), SolventCode VARCHAR2(5), AuxCode VARCHAR2(5), ReagentCode VARCHAR2(5)");
        dropThenCreateRelationalTable(ch, "CompoundsTemp", "CD_ID NUMBER(10) PRIMARY KEY NOT NULL, CD_STRUCTURE BLOB");
        dropThenCreateRelationalTable(ch, "OriginalStructuresTemp", "CD_ID NUMBER(10) PRIMARY KEY NOT NULL, CD_STRUCTURE BLOB");
        dropThenCreateRelationalTable(ch, "ComponentsTemp", "ComponentID NUMBER(10) PRIMARY KEY NOT NULL, CompoundID NUMBER(10) REFERENCES CompoundsTemp, StructuralUnitID NUMBER(10), Type VARCHAR2(1), ComponentType VARCHAR2(10), ComponentQuantity NUMBER(10)");
        dropThenCreateRelationalTable(ch, "BatchesTemp", "BatchID NUMBER(10) PRIMARY KEY NOT NULL, CompoundID NUMBER(10), BatchLabel VARCHAR2(30), ProjectID NUMBER(10), ProducerID NUMBER(10), LabNotebookID NUMBER(10), Amount NUMBER(10), Purity NUMBER(10), AnalythicalMethod VARCHAR2(30)");
        dropThenCreateRelationalTable(ch, "LotsTemp", "LotID NUMBER(10) PRIMARY KEY NOT NULL, LotLabel VARCHAR2(30), BarCode VARCHAR2(30), VialType VARCHAR2(30), Brutto NUMBER(10), Tara NUMBER(10)");
        dropThenCreateRelationalTable(ch, "LotItemsTemp", "LotItemID NUMBER(10) PRIMARY KEY NOT NULL, BatchID NUMBER(10), LotID NUMBER(10) REFERENCES LotsTemp, BatchQuantity NUMBER(10)");
        
        // Each shared table follows its targets: Aliases after OriginalStructures, RegistrationIDs
        // after Compounds, Batches and Lots, AttachedFiles after RegistrationIDs, PlateItems after
        // Lots and Plates, and Data after Batches.
        dropThenCreateRelationalTable(ch, "Aliases", "AliasID NUMBER(10) PRIMARY KEY NOT NULL, OriginalStructureID NUMBER(10) REFERENCES OriginalStructures, Alias VARCHAR2(30)");
        // MixtureItems references the registered Compounds, not CompoundsTemp.
        dropThenCreateRelationalTable(ch, "MixtureItems", "MixtureItemID NUMBER(10) PRIMARY KEY NOT NULL, CompoundRegistrationID VARCHAR2(30), CompoundID NUMBER(10) REFERENCES Compounds, CompoundPercentage NUMBER(4,2)");
        dropThenCreateRelationalTable(ch, "RegistrationIDs", "RegistrationID NUMBER(10) PRIMARY KEY NOT NULL, CorporateRegistrationID VARCHAR2(30), CompoundRegistrationID NUMBER(10) REFERENCES Compounds, BatchID NUMBER(10) REFERENCES Batches, LotID NUMBER(10) REFERENCES Lots");
        dropThenCreateRelationalTable(ch, "AttachedFiles", "AttachedFileID NUMBER(10) PRIMARY KEY NOT NULL, RegistrationID NUMBER(10) REFERENCES RegistrationIDs, AttachedFileName VARCHAR2(30), AttachedFileURL VARCHAR2(30), AttachedFile BLOB");
        dropThenCreateRelationalTable(ch, "Producers", "ProducerID NUMBER(10) PRIMARY KEY NOT NULL, ProducerName VARCHAR2(30), ProducerType VARCHAR2(30), ProducerLocation VARCHAR2(100), ProducerDetails VARCHAR2(100)");
        dropThenCreateRelationalTable(ch, "Plates", "PlateID NUMBER(10) PRIMARY KEY NOT NULL, PlateLabel VARCHAR2(30), PlateType VARCHAR2(30), BarCode VARCHAR2(30)");
        dropThenCreateRelationalTable(ch, "PlateItems", "PlateItemID NUMBER(10) PRIMARY KEY NOT NULL, LotID NUMBER(10) REFERENCES Lots, PlateID NUMBER(10) REFERENCES Plates, PlateRow NUMBER(10), PlateColumn NUMBER(10)");
        dropThenCreateRelationalTable(ch, "Data", "DataID NUMBER(10) PRIMARY KEY NOT NULL, BatchID NUMBER(10) REFERENCES Batches, DataName VARCHAR2(30), Data VARCHAR2(100)");
        dropThenCreateRelationalTable(ch, "RegistrationTask", "ID NUMBER(10) PRIMARY KEY NOT NULL, UserID NUMBER(10), TaskStartTime DATE");
        // Reached only after every table has been attempted. A recorded failure is thrown before
        // the commit, so the commit runs only when no create step failed; statements already run
        // are not undone here.
        if (createFailure != null) {
            throw createFailure;
        }
        
        try {
            // A failing commit is printed rather than thrown, so the method still returns
            // normally.
            ch.getConnection().commit();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }
    
    private void createPropertyTable(ConnectionHandler ch) {
        try {
            if (!DatabaseProperties.propertyTableExists(ch)) {
                DatabaseProperties.createPropertyTable(ch);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Drops and recreates one structure table through UpdateHandler, using options built here from
     * the caller's name, extra columns and tautomer flag.
     */
    private void dropThenCreateStructureTable(ConnectionHandler ch, boolean tautomerDuplicateChecking, String tableName, String extraColumnDefinitions) {
        // the table may not exist yet
        try {
            UpdateHandler.dropStructureTable(ch, tableName);
        } catch (SQLException e) {
            
        }
        
        StructureTableOptions sto = new StructureTableOptions();
        sto.name = tableName;
        sto.extraColumnDefinitions = extraColumnDefinitions;
        // Column type, table type, standardizer and fingerprint size are the same for every
        // structure table built here: 0, 0, null and 8.
        sto.structureColumnType = 0;
        sto.tableType = 0;
        sto.standardizerConfig = null;
        sto.fp_numberOfInts = 8;
        sto.tautomerDuplicateChecking = tautomerDuplicateChecking;
        // A failed create is printed and recorded, and createDatabase then throws it.
        try {
            UpdateHandler.createStructureTable(ch, sto);
        } catch (SQLException se) {
            se.printStackTrace();
            createFailure = se;
        }
    }
    
    /**
     * For tableName Lots, this runs DROP TABLE Lots CASCADE CONSTRAINTS, then DROP SEQUENCE
     * Lots_SEQ, then CREATE TABLE Lots(columnsOptions) and CREATE SEQUENCE Lots_SEQ, each on a new
     * Statement.
     */
    private void dropThenCreateRelationalTable(ConnectionHandler ch, String tableName, String columnsOptions) {
        Statement st;
        // the table and its sequence may not exist yet
        try {
            st = ch.getConnection().createStatement();
            // CASCADE CONSTRAINTS also removes foreign keys in other tables that point here, so
            // the table can be dropped while tables referencing it still exist. If this drop
            // throws, the sequence drop below is skipped, and a remaining sequence then makes
            // CREATE SEQUENCE fail and be recorded.
            st.executeUpdate("DROP TABLE " + tableName + " CASCADE CONSTRAINTS");
            st = ch.getConnection().createStatement();
            st.executeUpdate("DROP SEQUENCE " + tableName + "_SEQ");
        } catch (SQLException e) {
            
        }
        try {
            st = ch.getConnection().createStatement();
            // If CREATE TABLE fails, the sequence is not created either. The exception is printed
            // and recorded, and createDatabase still attempts the later tables.
            st.executeUpdate("CREATE TABLE " + tableName + "(" + columnsOptions + ")");
            st = ch.getConnection().createStatement();
            st.executeUpdate("CREATE SEQUENCE " + tableName + "_SEQ");
        } catch (SQLException e) {
            e.printStackTrace();
            createFailure = e;
        }
    }

    
}
