/*
 * Describes one structure index or JChem table: the qualified index table name, the property table
 * name, the base table and column, plus settings loaded on demand. Instances come only from the
 * static get methods. Each call builds a fresh descriptor, which runs the metadata lookups, and
 * returns the cached one from one of two static maps if both validityTimestamp values are equal
 * and non-null; otherwise it stores the fresh one. initExtraData fills the stereo, standardizer
 * and fingerprint settings, while getTableType and getIdxCompatibility query once and keep their
 * result in the instance.
 */
package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JCartIndexDescriptor {

    /**
     * The key is built from the arguments as passed, before defaulting: get("S.T", null) is keyed
     * "S.T.null" while the descriptor's jcptName becomes "JChemProperties".
     */
    private static final Map byTableName = new HashMap(); // maps tableName.jcptName -> descriptor
    /**
     * A null partition is written into the key as "null", for example "S.IDX.null".
     */
    private static final Map byIndexName = new HashMap(); // maps schema.index.partition -> descriptor

    public String jcptName;
    public boolean isJChemTable;
    public String baseTableSchema;
    public String baseTableName;
    public String indexSchemaName;
    public String indexName;
    public String indexPartitionName;
    public String colName;
    public String idxTableQName;
    public String idxTableName;
    public Integer idxTableType;
    public boolean absoluteStereo;
    public String standardizerConfig;
    public ArrayList mdNames;
    public int[] fingerPrintProps;
    public int structuralFpColCount;
    public String validityTimestamp;
    /**
     * Stays null until getIdxCompatibility first runs; reset clears it so the server is asked
     * again.
     */
    private Integer idxCompatibility;

    /**
     * @param jchemTableName tableName or schemaName.tableName
     */
    private JCartIndexDescriptor(String jchemTableName, String jcptName)
    throws Exception {
        isJChemTable = true;
        if (jcptName == null || jcptName.equals("")) {
            jcptName = "JChemProperties";
        }
        this.jcptName = jcptName;
        // Only the first dot splits: "SCOTT.MOLS" gives schema SCOTT and table MOLS, and "MOLS"
        // alone takes the schema from the session's real user.
        int dotPos = jchemTableName.indexOf('.');
        if (dotPos == -1) {
            baseTableSchema = DbContext.getSession().getRealUser();
        }
        else {
            baseTableSchema = jchemTableName.substring(0, dotPos);
            jchemTableName = jchemTableName.substring(dotPos + 1);
        }
        baseTableName = jchemTableName;
        idxTableQName = baseTableSchema + '.' + jchemTableName;
        // Loaded here so that get() can compare it with the cached descriptor's timestamp.
        validityTimestamp = JcMetaDataFunctions.getJChemPropertyForIndex(jcptName,
            idxTableQName, isJChemTable, "validityTimestamp");
    }

	private JCartIndexDescriptor(String idxSchema, String idxName,
	String idxPartition, String baseTableSchema, String baseTableName,
	String colName) throws Exception {
        init0(idxSchema, idxName, idxPartition, baseTableSchema,
            baseTableName, colName);
    }

    private JCartIndexDescriptor(TableOpInfo tableInfo) throws Exception {
        this(tableInfo.getIndexSchemaName(), tableInfo.getIndexName(),
        tableInfo.getIndexPartition(), tableInfo.getBaseSchemaName(),
        tableInfo.getBaseTableName(), null);
    }

	private void init0(String idxSchema, String idxName, String idxPartition,
	String baseTableSchema, String baseTableName, String colName)
	throws Exception {
        indexSchemaName = idxSchema;
        indexName = idxName;
        indexPartitionName = idxPartition;
        idxTableQName = JFunctions.getIdxTableQName(idxSchema, idxName,
            idxPartition, false);
        // A null from the index lookup means the name refers to a JChem table, which needs the
        // other lookup below.
        isJChemTable = (idxTableQName == null);
        if (isJChemTable) {
            idxTableQName = JFunctions.getIdxTableQNameForJcTable(idxSchema,
                idxName, idxPartition);
        }
        // Normalize idxTableQName to uppercase:
        idxTableQName = idxTableQName.toUpperCase();
        int dotPos = idxTableQName.indexOf('.');
        // With no dot, indexOf gives -1 and the substring starts at 0, so the whole name is kept;
        // "S.IDX_T" gives "IDX_T".
        idxTableName = idxTableQName.substring(dotPos + 1);
        jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
        this.baseTableSchema = baseTableSchema;
        this.baseTableName = baseTableName;
		if (colName != null) {
			// Double quotes become spaces and the ends are trimmed, so "\"MOL\"" gives MOL.
			this.colName = colName.replace('"', ' ').trim();
		}
        validityTimestamp = JcMetaDataFunctions.getJChemPropertyForIndex(jcptName,
            idxTableQName, isJChemTable, "validityTimestamp");
    }

    /**
     * idxTableQName, idxTableName and structuralFpColCount keep their values.
     */
    public void reset() {
        jcptName = null;
        isJChemTable = false;
        baseTableSchema = null;
        baseTableName = null;
        indexSchemaName = null;
        indexName = null;
        indexPartitionName = null;
		colName = null;
        idxTableType = null;
        absoluteStereo = false;
        standardizerConfig = null;
        mdNames = null;
        fingerPrintProps = null;
        idxCompatibility = null;
        validityTimestamp = null;
    }

    public void initExtraData() throws Exception {
        standardizerConfig = JFunctions.getStandardizerConfig(jcptName,
            idxTableQName, isJChemTable);
        String absStereoFlag = JFunctions.getAbsStereoFlag(jcptName,
            idxTableQName, true, null);
        // The match ignores case, so "TRUE" also sets the flag, and any other text clears it.
        absoluteStereo = absStereoFlag.equalsIgnoreCase("true");
        fingerPrintProps = JFunctions.getFpPropsFromJP(jcptName,
            idxTableQName, isJChemTable);
        structuralFpColCount = JFunctions.getNumStructFpCols(jcptName,
            idxTableQName, isJChemTable);
    }

    public int getTableType() throws Exception {
        if (idxTableType == null) {
            // The result is kept, so later calls do not query again until reset clears it.
            idxTableType = new Integer(JcMetaDataFunctions.getTableType(
                jcptName, idxTableQName, isJChemTable));
        }
        return idxTableType;
    }

    public int getIdxCompatibility() throws Exception {
        if (idxCompatibility == null) {
            TableOpInfo tableOpInfo = new TableOpInfo(baseTableSchema,
                baseTableName, indexSchemaName, indexName, indexPartitionName,
                idxTableQName, jcptName, new UserInfo(
                DbContext.getSession().getRealUser(), null)
            );
            // The compatibility value comes from the RMI server registered as
            // "MiscellaniousServer", using a TableOpInfo built from this descriptor.
            Miscellanious misc = (Miscellanious) RmiDirectory.getServer("MiscellaniousServer");
            idxCompatibility = new Integer(misc.idxCompatibility(
                tableOpInfo, isJChemTable));
        }
        return idxCompatibility;
    }

    @Override
    public String toString() {
        return getClass().getName() +
            "[jcptName = " + jcptName +
            ", isJChemTable = " + isJChemTable +
            ", tableSchemaName = " + baseTableSchema +
            ", tableName = " + baseTableName +
            ", indexSchemaName = " + indexSchemaName +
            ", indexName = " + indexName + ", " +
            "indexPartitionName = " + indexPartitionName +
            ", colName = " + colName +
            ", idxTableType = " + idxTableType +
            ",  absoluteStereo = " + absoluteStereo +
            ", standardizerConfig = " + standardizerConfig +
            ", mdNames = " + mdNames +
            ", fingerPrintProps  = " + fingerPrintProps +
            "]";
    }

    /*
     * static get methods
     */

    public static JCartIndexDescriptor get(String tn, String jcptName)
    throws Exception {
        // Built on every call, even when the cached entry is returned. A null timestamp never
        // matches, so such an entry is replaced on each call.
        JCartIndexDescriptor newDesc = new JCartIndexDescriptor(
            tn, jcptName);
        String key = tn + '.' + jcptName;
        JCartIndexDescriptor cached = (JCartIndexDescriptor) byTableName.get(key);
        if (cached != null &&
            cached.validityTimestamp != null &&
            cached.validityTimestamp.equals(newDesc.validityTimestamp)
        ) {
            return cached;
        }
        byTableName.put(key, newDesc);
        return newDesc;
    }

	public static JCartIndexDescriptor get(String idxSchema, String idxName,
	String idxPartition) throws Exception {
        return get(idxSchema, idxName, idxPartition, null, null, null);
    }

	public static JCartIndexDescriptor get(String idxSchema, String idxName,
	String idxPartition, String baseTableSchema, String baseTableName,
	String colName) throws Exception {
		Map map = byIndexName;
        JCartIndexDescriptor newDesc = new JCartIndexDescriptor(idxSchema,
            idxName, idxPartition, baseTableSchema, baseTableName, colName);
        String key = idxSchema + '.' + idxName + '.' + idxPartition;
        JCartIndexDescriptor cached = (JCartIndexDescriptor) map.get(key);
        if (cached != null &&
            cached.validityTimestamp != null && cached.validityTimestamp.
            equals(newDesc.validityTimestamp)
        ) {
            return cached;
        }
        map.put(key, newDesc);
        return newDesc;
    }

    public static JCartIndexDescriptor get(TableOpInfo tableInfo)
    throws Exception {
        // Base table and column are passed as null, so a freshly built result has them null, while
        // a cached hit keeps the values from an earlier call.
        return get(tableInfo.getIndexSchemaName(), tableInfo.getIndexName(),
            tableInfo.getIndexPartition(), null, null, null);
    }

}
