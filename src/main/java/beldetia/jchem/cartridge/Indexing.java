/*
 * Implements the index lifecycle procedures: create, alter, rebuild and drop an index, fetch its
 * statistics, and suspend and resume its updates. Each public entry point parses a comma-separated
 * name=value parameter string with CxOptions and resolves index metadata through
 * JcMetaDataFunctions or JCartIndexDescriptor. It then hands the heavy work to a request object
 * sent through getRmiTunnel().process. Per-schema metadata is created on demand by
 * initMetadataMaybe and removed once indexDrop leaves the master table empty. That metadata is a
 * master property table, the JCHEMIDX_SEQ sequence and the jc_idx_udop table. Suspension is
 * tracked in the static suspendedIndexList map and in a per-index "_jsu" log table, so
 * resumeIndexUpdate expects an earlier suspendIndexUpdate unless forceResume names a session.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.MolDescInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleResultSet;

/**
 * Indexing procedures
 */
public class Indexing extends JFunctions {

  /**
   * Used only for the debug trace of user names in indexRebuild.
   */
  private static final JCartLogger logger = JCartLogger.getLogger(Indexing.class);

  /**
   * Always qualified with the index schema; initMetadataMaybe creates it and cleanUpMetadata drops
   * it.
   */
  public static final String IDXSEQ = "JCHEMIDX_SEQ";
  public static final String IDX_PARAM_DUPFILTER = "duplicateFiltering";
  public static final String IDX_PARAM_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering";
  public static final String IDX_PARAM_DUPFILTER_TAUTOMER = "tautomerDuplicateFiltering";

  /**
   * Maps getIndexName keys, built from upper-cased parts such as "CHEM.IDX" or "CHEM.IDX_P1", to
   * the userString passed to suspendIndexUpdate. Only the presence of a key marks an index as
   * suspended, so a null userString still counts. Entries are removed only by resumeIndexUpdate.
   */
  private static Map suspendedIndexList = new HashMap();

  /**
   * Creates a JChem cartridge index.
   */
  public static int indexCreate(String idxSchema, String idxName, String idxPartition,
                                String tblSchema, String tblName, String tblPartition,
                                String colName, String param)
          throws Exception {
    // Delegates to the private overload; the public procedure never sets the rebuild flag.
    return indexCreate(idxSchema, idxName, idxPartition, tblSchema, tblName, tblPartition, colName, param, false);
  }

  /**
   * Takes one of two paths after parsing param. For a JChem-generated structure table it only
   * writes master properties and checks that the table is registered in the properties table. For
   * any other table it drops any index of the same name, ensures the schema metadata, commits, and
   * sends an IndexCreateInfo through the tunnel. Options that apply only to ordinary tables are
   * rejected with an exception on the JChem-table path. These are TABLESPACE, STORAGE,
   * ABSOLUTESTEREO, the fingerprint settings, STD_CONFIG, STRUCTURALFP_CONFIG and tableType.
   * Returns 0 on success.
   */
  private static int indexCreate(String idxSchema, String idxName, String idxPartition,
                                 String tblSchema, String tblName, String tblPartition,
                                 String colName, String param, boolean rebuild)
          throws Exception {

    // Split the parameter string
    String[] allowedOptions = {"JCHEMPROPERTIESTABLE", "TABLESPACE", "STORAGE", "DEBUGLEVEL",
                              "ABSOLUTESTEREO",
                              "FP_SIZE", "FP_BIT", "PAT_LENGTH", "STD_CONFIG",
                              "REGENERATETABLE", "BUILDTYPE", "PASSWORD",
                              "STRUCTURALFP_CONFIG", "HALTONBADFORMAT", "HALTONERROR",
                              "TABLETYPE",
                              "AUTOCALCCT", "AUTOCALCCTWCN",
                              "DUPLICATEFILTERING", "TDF", "EXCLUSIVEDF"};
    // Only these two options may appear more than once; their values are later read as lists with
    // getValueList.
    String[] repeatableOptions = {"AUTOCALCCT", "AUTOCALCCTWCN"};

    // A 22-character name passes and a 23-character name is rejected, before any database work is
    // done.
    if (idxName.length() > 22) {
      throw new Exception("Please, use an index name less than 23 characters long. The" +
              " maximum length of JChem Cartridge index names is currently 22 characters.");
    }

    String absStereoStr;
    // The default properties table is JChemProperties in the index schema; for example idxSchema
    // "CHEM" gives "CHEM.JChemProperties".
    String jcptName = idxSchema + ".JChemProperties";
    boolean isJChemTable = false;
    CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, param, ",", '=');
    String s;
    s = jcOptions.getStringValue("JCHEMPROPERTIESTABLE");
    if (s != null) {
      jcptName = s;
      int dotPos = jcptName.indexOf('.');
      // A value without a dot is prefixed with the session's real user, so "props" becomes
      // "<realUser>.props". A value containing a dot is used as given.
      if (dotPos == -1) {
        jcptName = DbContext.getSession().getRealUser() + "." + jcptName;
      }
    }

    // Whether the base table is a JChem-generated table registered in jcptName decides which
    // branch runs below and which options are allowed.
    isJChemTable = isJChemTable(jcptName, tblSchema + "." + tblName);

    String stdConfig = getStandardizerConfig(null, null, isJChemTable);  // standardizer configuration

    // The flag arrives as a string and is converted with Boolean semantics, so anything other than
    // a case-insensitive "true" yields false. ABSOLUTESTEREO may override it below.
    absStereoStr = getAbsStereoFlag(null, null, false, null);
    boolean absoluteStereo = new Boolean(absStereoStr).booleanValue();

    String tablespaceName = null;
    String storageClose = null;
    s = jcOptions.getStringValue("TABLESPACE");
    if (s != null) {
      if (isJChemTable) {
        throw new IllegalArgumentException("The TABLESPACE parameter can not be " +
                " specified with JChem tables");
      }
      tablespaceName = s;
    }

    s = jcOptions.getStringValue("STORAGE");
    if (s != null) {
      if (isJChemTable) {
        throw new IllegalArgumentException("The STORAGE parameter can not be " +
                " specified with JChem tables");
      }
      storageClose = s;
    }

    s = jcOptions.getStringValue("ABSOLUTESTEREO");
    if (s != null) {
      if (isJChemTable) {
        throw new IllegalArgumentException("The absoluteStereo parameter can not be " +
                " specified with JChem tables");
      }
      // Only reached when ABSOLUTESTEREO is present; otherwise the value from getAbsStereoFlag is
      // kept.
      absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", absoluteStereo);
    }

    // The value -1 marks an unset fingerprint setting. The ordinary-table branch turns unset
    // settings into a null fp_props array.
    int fp_size = -1;
    int fp_bit = -1;
    int pat_length = -1;
    String structFpConfig = null;
    int debug = 0;
    boolean haltOnBadFormat = true;

    String sFpSize = jcOptions.getStringValue("FP_SIZE");
    String sFpBit = jcOptions.getStringValue("FP_BIT");
    String sPatLength = jcOptions.getStringValue("PAT_LENGTH");
    // The three fingerprint options are all-or-nothing. For example, FP_SIZE and FP_BIT without
    // PAT_LENGTH throws, while giving none of them keeps the defaults.
    if (
      (sFpSize != null && (sFpBit == null || sPatLength == null)) ||
              (sFpBit != null && (sFpSize == null || sPatLength == null)) ||
              (sPatLength != null && (sFpSize == null || sFpBit == null))) {
      throw new Exception("If any of the fingerprint properties (FP_SIZE, FP_BIT," +
              " PAT_LENGTH) are specified, all them should be specified.");
    }
    if (sFpSize != null) {
      if (isJChemTable) {
        throw new Exception("Index is being creating on a JChem structure table." +
                " Fingerprint properties cannot be defined" +
                " in the parameters string.");
      }
      // Parsed with Integer.parseInt, so a non-numeric value fails with NumberFormatException.
      fp_size = Integer.parseInt(sFpSize);
      fp_bit = Integer.parseInt(sFpBit);
      pat_length = Integer.parseInt(sPatLength);
    }

    s = jcOptions.getStringValue("STD_CONFIG");
    // An explicit STD_CONFIG replaces the default standardizer configuration; it is refused for
    // JChem-generated tables.
    if (s != null) {
      if (isJChemTable) {
        throw new IllegalArgumentException("The parameter STD_CONFIG cannot be used " +
                " for tables that have been generated by JChem.");
      }
      stdConfig = s;
    } else {
      stdConfig = getStandardizerConfig(null, null, isJChemTable);
    }

    s = jcOptions.getStringValue("REGENERATETABLE");
    // Only the literal "true", in any case, requests regeneration; any other value leaves the
    // table alone.
    if (s != null && s.equalsIgnoreCase("true")) {
      if (!isJChemTable) {
        throw new IllegalArgumentException("The option REGENERATETABLE can be specified only with a"
                + " JChem generated tabel.");
      }
      // Regeneration is sent only when checkTableVersion fails with a message containing
      // "regenerate". Any other failure propagates, and a table that passes the check is left as
      // is.
      try {
        JFunctions.checkTableVersion(jcptName, tblSchema + "." + tblName);
      } catch (Exception e) {
        if (e.getMessage().indexOf("regenerate") == -1) {
          throw e;
        }
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.tableName = tblSchema + "." + tblName;
        jcTableInfo.jcPropTableName = jcptName;
        jcTableInfo.userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
        jcTableInfo.operation = JcTableInfo.REGENERATE;
        JFunctions.getRmiTunnel().process(jcTableInfo);
      }
    }

    s = jcOptions.getStringValue("STRUCTURALFP_CONFIG");
    if (s != null) {
      if (isJChemTable) {
        throw new Exception("Index is being creating on a JChem structure table." +
                " Configuration for structural keys cannot be defined" +
                " as an index parameter.");
      }
      structFpConfig = s;
    }

    // haltOnError is read with the haltOnBadFormat result as its default, so it takes precedence
    // when both are given; with neither, the value stays true.
    haltOnBadFormat = jcOptions.getBoolValue("haltOnBadFormat", haltOnBadFormat);
    haltOnBadFormat = jcOptions.getBoolValue("haltOnError", haltOnBadFormat);
    String tableTypeString = jcOptions.getStringValue("tableType");
    // A tableType option is refused for JChem structure tables, whose type is set when the table
    // is created.
    if (tableTypeString != null && isJChemTable && isJChemTable) {
      throw new Exception("In the case of JChem structure tables, table type should be" +
              " specified during table creation.");
    }

    // check for JChem generated TABLE
    if (isJChemTable) {
      // Runs before any master property is written, so an outdated JChem table fails the create
      // without leaving master entries.
      checkTableVersion(jcptName, tblSchema + "." + tblName);
    }

    if (isJChemTable) {
      // create the index metadata tables if needed
      initMetadataMaybe(idxSchema);

      String idxQName = getIdxQName(idxSchema, idxName, idxPartition);
      // The master table links the qualified index name plus ".JChemProperties" to the properties
      // table; the debug level is stored as a string.
      JcMetaDataFunctions.setMasterProperty(idxSchema, idxQName + ".JChemProperties", jcptName);
      JcMetaDataFunctions.setMasterProperty(idxSchema, idxQName + ".debuglevel", "" + debug);

      // check validity of JChem table
      try {
        // The value read here is discarded; the call only checks that the table is registered. On
        // failure a RuntimeException names the table and the properties table, and the master
        // entries written above remain.
        JcMetaDataFunctions.getJChemPropertyForIndex(
                jcptName, tblSchema + "." + tblName, true, "fingerprint.numberOfBits");
      } catch (Exception ex) {
        ex.printStackTrace();
        String msg = tblName + " is not a valid JChem table, it is not registered in " +
                jcptName + ". [" + ex.getMessage() + "]";
        System.err.println(msg);
        throw new RuntimeException(msg);
      }

    } else {
      // FP_SIZE is multiplied by 32 before it is sent, so FP_SIZE=16 gives a first element of 512.
      // After the all-or-nothing check, a -1 here means none of the three settings was given, and
      // the array becomes null.
      int[] fp_props = new int[]{fp_size * 32, fp_bit, pat_length};
      if (fp_size == -1 || fp_bit == -1 || pat_length == -1) {
        fp_props = null;
      }

      // Any earlier index of this name is dropped first. That drop can remove the schema metadata
      // when it was the last index, which is why initMetadataMaybe runs after it.
      indexDrop(idxSchema, idxName, idxPartition, tblSchema, tblName);

      // create the index metadata tables if needed
      initMetadataMaybe(idxSchema);

      // commit the changes done so far
      DbContext.getSession().getConnection().commit();

      // Null, not an empty array, is passed when AUTOCALCCT is absent; the same holds for
      // AUTOCALCCTWCN below.
      String[] ctArray = null;
      ArrayList ctlist = jcOptions.getValueList("AUTOCALCCT");
      if (ctlist != null) {
        ctArray = new String[ctlist.size()];
        ctlist.toArray(ctArray);
      }

      String[] ctWcnArray = null;
      ArrayList ctWcnList = jcOptions.getValueList("AUTOCALCCTWCN");
      if (ctWcnList != null) {
        ctWcnArray = new String[ctWcnList.size()];
        ctWcnList.toArray(ctWcnArray);
      }

      // Flags are OR-ed together: DUPLICATEFILTERING sets ON and TDF sets TAUTOMER independently.
      // EXCLUSIVEDF adds EXCLUSIVE only together with DUPLICATEFILTERING, so EXCLUSIVEDF=true
      // alone leaves NONE.
      int duplicateFilteringFlags = IndexingInfo.DUPLICATE_FILTERING_NONE;
      boolean duplicateFiltering = jcOptions.getBoolValue("DUPLICATEFILTERING", false);
      if (duplicateFiltering) {
        duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_ON;
      }

      boolean tautomerDuplicateFiltering = jcOptions.getBoolValue("TDF", false);
      if (tautomerDuplicateFiltering) {
        duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_TAUTOMER;
      }

      boolean uniqueLikeDuplicateFiltering = jcOptions.getBoolValue("EXCLUSIVEDF", false);
      if (duplicateFiltering && uniqueLikeDuplicateFiltering) {
        duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_EXCLUSIVE;
      }

      // index does not yet exist, create it
      UserInfo userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
      // Carries every setting parsed above; this method itself creates no index table and
      // delegates building the index to the tunnel.
      IndexCreateInfo info = new IndexCreateInfo(tblSchema, tblName, idxSchema, idxName, idxPartition,
              null, jcptName, userInfo, colName, duplicateFilteringFlags, tablespaceName, stdConfig,
              fp_props, tblPartition, structFpConfig, absoluteStereo,
              storageClose, haltOnBadFormat, tableTypeString,
              ctArray, ctWcnArray);
      getRmiTunnel().process(info);
    }

    return 0;
  }

  /**
   * Creates the master table, the index sequence and the user defined operator table
   * of the schema if they do not exist yet.
   */
  public static void initMetadataMaybe(String idxSchema) throws Exception {

    // An existing master table is validated with checkMasterTableStructure. A new one gets a
    // unique prop_name, so each property name can occur only once.
    String masterTable = JcMetaDataFunctions.getMasterIdxTableName(idxSchema);
    if (!tableExists(masterTable)) {
      String stmt = "CREATE TABLE " + masterTable + "(" +
              "prop_name VARCHAR2(" + 4000 + ") unique, " +
              "prop_value VARCHAR2(" + 50 + "), " +
              "prop_value_ext LONG RAW" + // maximum 2GB per property
              ")";
      execDDLStatement(stmt);
    } else {
      JcMetaDataFunctions.checkMasterTableStructure(idxSchema);
    }

    // Each of the three objects is checked and created on its own, so a schema that lacks only one
    // of them gets just that one.
    if (!sequenceExists(idxSchema, IDXSEQ)) {
      String stmt = "CREATE SEQUENCE " + idxSchema + "." + IDXSEQ + " INCREMENT BY 1" +
              " START WITH 1";
      execDDLStatement(stmt);
    }

    if (!tableExists(idxSchema + ".jc_idx_udop")) {
      String stmt = "CREATE TABLE " + idxSchema + ".jc_idx_udop(" +
              "op_name VARCHAR2(4000), class_name VARCHAR2(4000), " +
              "delim VARCHAR2(4000), param_list VARCHAR2(4000)" +
              ")";
      execDDLStatement(stmt);
    }
  }

  /**
   * Removes the master table, the JCHEMIDX_SEQ sequence and the jc_idx_udop table.
   */
  private static void cleanUpMetadata(String idxSchema) throws Exception {
    // index seems to be the last one of the schema, drop the property table and the sequence
    String stmt;
    // Error 942 on this drop ends the method; any other SQL error propagates.
    stmt = "DROP TABLE " + JcMetaDataFunctions.getMasterIdxTableName(idxSchema);
    try {
      execDDLStatement(stmt);
    } catch (SQLException sqlE) {
      if (sqlE.getErrorCode() == 942) {
        return;
      } else {
        throw sqlE;
      }
    }

    try {
      stmt = "DROP SEQUENCE " + idxSchema + "." + IDXSEQ;
      execDDLStatement(stmt);
    } catch (SQLException sqlE) {
      if (sqlE.getErrorCode() == 2289) {
        return;
      } else {
        throw sqlE;
      }
    }

    try {
      stmt = "drop table " + idxSchema + ".jc_idx_udop";
      execDDLStatement(stmt);
    } catch (SQLException sqlE) {
      if (sqlE.getErrorCode() == 942) {
        return;
      } else {
        throw sqlE;
      }
    }

  }

  /**
   * Creates a log table for the index idxTableName
   */
  public static void createUpdateLogTable(String idxTableQName) throws Exception {
    // The log table is the index table name plus "_UL", so "S.T" gives "S.T_UL"; the CREATE fails
    // if that table already exists.
    String sql = "CREATE TABLE " + getUpdateLogTableName(idxTableQName) +
            " (update_id number(10), update_info varchar2(20))";
    execDDLStatement(sql);
  }


  /**
   * Drops the log table for the index idxTableName.
   * No commit is performed
   */
  public static void dropUpdateLogTable(String idxTableQName) throws Exception {
    String sql = "DROP TABLE " + getUpdateLogTableName(idxTableQName);
    try {
      execDDLStatement(sql);
    } catch (SQLException sqle) {
      // Error 942 is swallowed so that dropping a log table that was never created still succeeds.
      if (sqle.getErrorCode() != 942) {
        throw sqle;
      }
    }
  }

  /**
   * returns the name of log table for the index table idxTableQName
   */
  public static String getUpdateLogTableName(String idxTableQName) {
    return idxTableQName + "_UL";
  }

  /**
   * Creates a log sequence for the index idxTableName
   */
  public static void createUpdateLogSequence(String idxTableQName) throws Exception {
    // The sequence is the index table name plus "_USQ", for example "S.T_USQ", and its numbering
    // starts at 1.
    String sql = "CREATE SEQUENCE " + getUpdateLogSeqName(idxTableQName) + " INCREMENT BY 1 " +
            "START WITH 1";
    execDDLStatement(sql);
  }


  /**
   * Drops the sequence used by the index idxTableName
   * No commit is performed
   */
  static void dropUpdateLogSequence(String idxTableQName) throws Exception {
    String sql = "DROP SEQUENCE " + getUpdateLogSeqName(idxTableQName);
    try {
      execDDLStatement(sql);
    } catch (SQLException sqle) {
      // Only error 2289 is swallowed here; any other SQL error propagates.
      if (sqle.getErrorCode() != 2289) {
        throw sqle;
      }
    }
  }


  /**
   * returns the name of the log sequence for the index idxTableName
   */
  public static String getUpdateLogSeqName(String idxTableQName) {
    return idxTableQName + "_USQ";
  }

  public static void completeIndexTable(String idxTblQName) throws Exception {
    String stmt;
    // The index name is the qualified table name plus "hx", so "S.T" gives "S.Thx" on column
    // cd_hash.
    stmt = "CREATE INDEX " + idxTblQName + "hx ON " + idxTblQName + "(cd_hash)";
    execDDLStatement(stmt);
  }

  public static void createIdxUpdateSuspendLogTable(String idxSchema, String idxName, String idxPartition) throws Exception {
    // The table is named by generateSuspUpdateTableQName. The jcsessionid column lets
    // resumeIndexUpdate apply and delete only one session's logged rows.
    String logTableName = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
    String stmt = "CREATE TABLE " + logTableName + "(" +
            "rid VARCHAR2(100), dmltype NUMERIC(1,0), " +
            "is_duplicate NUMERIC(1,0), jcsessionid VARCHAR2(100)" +
            ")";
    execDDLStatement(stmt);

  }

  public static void dropIdxUpdateSuspendLogTable(String idxSchema, String idxName, String idxPartition) throws Exception {
    String logTableName = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
    String stmt = "DROP TABLE " + logTableName;
    try {
      execDDLStatement(stmt);
    } catch (SQLException sqle) {
      // Both 942 and 2289 are tolerated here; any other code propagates.
      if (sqle.getErrorCode() == 942) {
        // table does not exist
      } else if (sqle.getErrorCode() != 2289) {
        throw sqle;
      }
    }
  }

  /**
   * Partition exchange including indexes is not supported; always throws.
   *
   * @param globalIdxSchema JChem index owner schema name
   * @param globalIdxName   JChem index name
   */
  public static int exchangePartitions(String localIdxSchema,
                                       String localIdxName, String localIdxPartition, String globalIdxSchema, String globalIdxName)
          throws Exception {
    throw new UnsupportedOperationException("ALTER TABLE EXCHANGE PARTITION is not " +
            "supported with the INCLUDING INDEXES CLAUSE");
  }

  /**
   * Drop all the objects for the table and drop the entry from the master table
   * It does not raise an exception even if it does not find the index
   */
  public static int indexDrop(String idxSchema, String idxName, String idxPartition,
                              String tblSchema, String tblName)
          throws Exception {
    PreparedStatement ps = null;
    OracleResultSet rset = null;

    // Without a master table the schema has no index metadata, so the method returns 0 and does
    // nothing.
    String masterTable = JcMetaDataFunctions.getMasterIdxTableName(idxSchema);
    if (!tableExists(masterTable)) {
      return 0;
    }

    String idxTableQName = getIdxTableQName(idxSchema, idxName, idxPartition);
    boolean isJChemTable = false;
    // A null index-table name is taken to mean the index is on a JChem-generated table. The base
    // table name is then used in its place and is never dropped.
    if (idxTableQName == null) {
      // index table does not exist, then it is a JChem table
      isJChemTable = true;
      idxTableQName = tblSchema + "." + tblName;
    }

    // drop the index table, its sequence, the update log table and sequence
    // and the suspend log table

    if (!isJChemTable) {
      // Each drop tolerates a missing object, so an index that was only partly created can still
      // be dropped.
      try {
        execDDLStatement("DROP TABLE " + idxTableQName);
      } catch (SQLException sqle) {
        if (sqle.getErrorCode() != 942) {
          throw sqle;
        }
      }
      try {
        // The index data sequence is the index table name plus "_SQ".
        execDDLStatement("DROP SEQUENCE " + idxTableQName + "_SQ");
      } catch (SQLException sqle) {
        if (sqle.getErrorCode() != 2289) {
          throw sqle;
        }
      }
      dropUpdateLogTable(idxTableQName);
      dropUpdateLogSequence(idxTableQName);
      dropIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
    }

    // get the name of the properties table
    String jc_name = null;
    try {
      jc_name = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }

    // removing molecule descriptors
    if (jc_name != null) {
      UserInfo uInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
      MolDescInfo info = new MolDescInfo(tblSchema, tblName, idxSchema, idxName, idxPartition,
              idxTableQName, jc_name, uInfo, null, null, true, null, MolDescInfo.MDDESC_OP_DEL_ALL, -1);
      getRmiTunnel().process(info);
    }

    if (jc_name != null && !isJChemTable) {
      // delete property entries
      String stmt = "DELETE " + jc_name + " WHERE prop_name LIKE ? OR prop_name LIKE ?";
      ps = DbContext.getSession().prepareStatement(stmt);
      try {
        ps.setString(1, "%idxtable." + idxTableQName.toUpperCase() + ".%");
        ps.setString(2, "update." + idxTableQName.toUpperCase() + ".%");
        ps.execute();
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      } finally {
        DbContext.closeStatement(ps);
        ps = null;
      }
    }

    // Drop the index by index name regardless of the status..
    // because for broken index entry we will not have metadata for the jchem table.
    String stmt = "DELETE " + masterTable + " WHERE prop_name LIKE ?";
    // For schema "chem" and index "idx" the pattern is "CHEM.IDX.%", so every master property of
    // the index goes regardless of its status.
    String propNameLike = (idxSchema + "." + idxName).toUpperCase() + ".%";
    try {
      ps = DbContext.getSession().prepareStatement(stmt);
      ps.setString(1, propNameLike);
      ps.execute();
    } finally {
      DbContext.closeStatement(ps);
      ps = null;
    }

    // When the dropped index was the schema's last, the count is 0 and cleanUpMetadata removes the
    // schema-wide objects. A later create rebuilds them through initMetadataMaybe.
    stmt = "SELECT count(*) FROM " + masterTable;
    try {
      ps = DbContext.getSession().prepareStatement(stmt);
      rset = (OracleResultSet) ps.executeQuery();
      // count(*) always returns exactly one row, so the result of next() is not checked.
      rset.next();
      if (rset.getInt(1) == 0) {
        cleanUpMetadata(idxSchema);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      System.err.println("Error while dropping index");
      throw ex;
    } finally {
      DbContext.close(rset, ps);
      ps = null;
    }

    return 0;
  }

  /**
   * Alters the index according to alterOption:
   * 0 alters the index using params, 1 does nothing and returns -1,
   * 2 rebuilds the index; any other option is rejected.
   */
  public static int indexAlter(String idxSchema, String idxName, String idxPartition,
                               String tblSchema, String tblName, String tblPartition,
                               String colName, String params, int alterOption)
          throws Exception {
    switch (alterOption) {
      case 1:
        return -1;
      case 0:
        // Only the four CT options may repeat; ADDMDDESC and DELMDDESC are single-valued and
        // handled in indexAlterMD.
        String[] allowedOptions = {
                "resumeIndexUpdate", "addAutoCalcCt", "delAutoCalcCt",
                "addAutoCalcCtWcn", "delAutoCalcCtWcn", "ADDMDDESC", "DELMDDESC"};
        String[] repeatableOptions = {
                "addAutoCalcCt", "delAutoCalcCt", "addAutoCalcCtWcn", "delAutoCalcCtWcn"};
        CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, params, ",", '=');

        // Resolved once and reused: the tunnel request gets the descriptor, and indexAlterMD gets
        // its properties table and table kind.
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName);
        UserInfo userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);

        String[] addCts = null;
        String[] delCts = null;
        String[] addCtsWcn = null;
        String[] delCtsWcn = null;

        List addCtList = jcOptions.getValueList("addAutoCalcCt");
        // An absent or empty list gives a null array, so a call without addAutoCalcCt sends addCts
        // as null; the same holds for the three lists below.
        if (addCtList != null && addCtList.size() > 0) {
          addCts = new String[addCtList.size()];
          addCtList.toArray(addCts);
        }
        List delCtList = jcOptions.getValueList("delAutoCalcCt");
        if (delCtList != null && delCtList.size() > 0) {
          delCts = new String[delCtList.size()];
          delCtList.toArray(delCts);
        }
        List addCtWcnList = jcOptions.getValueList("addAutoCalcCtWcn");
        if (addCtWcnList != null && addCtWcnList.size() > 0) {
          addCtsWcn = new String[addCtWcnList.size()];
          addCtWcnList.toArray(addCtsWcn);
        }
        List delCtWcnList = jcOptions.getValueList("delAutoCalcCtWcn");
        if (delCtWcnList != null && delCtWcnList.size() > 0) {
          delCtsWcn = new String[delCtWcnList.size()];
          delCtWcnList.toArray(delCtsWcn);
        }
        // The CT request is always sent, even with all four arrays null, and before any descriptor
        // change in indexAlterMD.
        AlterIndexInfo aii = new AlterIndexInfo(tblSchema, tblName, idesc, colName, userInfo,
                null, true, null, delCts, addCts, delCtsWcn, addCtsWcn);
        JFunctions.getRmiTunnel().process(aii);

        indexAlterMD(idxSchema, idxName, idxPartition,
                tblSchema, tblName, tblPartition,
                colName, params, alterOption, idesc.jcptName, idesc.isJChemTable, jcOptions);

        return 0;

      case 2:
        return indexRebuild(idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, params);

      // Option 5 gets its own message naming it; every other unlisted value falls to default.
      case 5:
        throw new IllegalArgumentException("Illegal option for ALTER INDEX: AlterIndexUpdBlockRefs");

      default:
        throw new IllegalArgumentException("Illegal option for ALTER INDEX: " + alterOption);
    }
  }

  /**
   * Handles at most one descriptor operation per call. ADDMDDESC is checked first and returns, so
   * DELMDDESC is honoured only when ADDMDDESC is absent. Returns 0 in every case.
   */
  private static int indexAlterMD(String idxSchema, String idxName, String idxPartition,
                                  String tblSchema, String tblName, String tblPartition,
                                  String colName, String params, int alterOption,
                                  String jc_name, boolean isJChemTable, CxOptions jcOptions
  )
          throws Exception {
    String s;

    // Adding molecule descriptors for JChem structure table column
    // usage: ADDMDDESC=<value>
    s = jcOptions.getStringValue("ADDMDDESC");
    if (s != null) {
      if (isJChemTable) {
        // On JChem tables the passed column name is replaced with cd_structure; the same happens
        // for DELMDDESC below.
        colName = "cd_structure";
      }
      // Get the physical table name
      String idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition);
      UserInfo uInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
      MolDescInfo info = new MolDescInfo(tblSchema, tblName, idxSchema, idxName, idxPartition,
              idxTblQName, jc_name, uInfo, colName, null, true, s, MolDescInfo.MDDESC_OP_ADD, -1);
      getRmiTunnel().process(info);
      return 0;
    }

    // Droping molecule descriptors from JChem structure table column
    // usage: DELMDDESC=<value>
    s = jcOptions.getStringValue("DELMDDESC");
    if (s != null) {
      if (isJChemTable) {
        colName = "cd_structure";
      }
      // Get the physical table name
      String idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition);
      UserInfo uInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
      MolDescInfo info = new MolDescInfo(tblSchema, tblName, idxSchema, idxName, idxPartition,
              idxTblQName, jc_name, uInfo, colName, null, true, s, MolDescInfo.MDDESC_OP_DEL, -1);
      getRmiTunnel().process(info);
      return 0;
    }

    return 0;
  }

  private static int indexRebuild(String idxSchema, String idxName, String idxPartition,
                                  String tblSchema, String tblName, String colName, String param)
          throws Exception {
    if (logger.isDebugEnabled()) {
      logger.debug("User name: " +
              DbContext.getSession().getConnection().getMetaData().getUserName() +
              ", real user: " + DbContext.getSession().getRealUser());
    }

    JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
            idxSchema, idxName, idxPartition, tblSchema, tblName, colName);

    // Rebuild is available only for indexes on ordinary tables; the check runs before any option
    // is parsed.
    if (idxDescriptor.isJChemTable) {
      throw new IllegalArgumentException("ALTER INDEX REBUILD is not supported for JChem" +
              " structure tables.");
    }

    boolean upgradeOnly = false;
    boolean skipAutoCalcCt = false;
    boolean skipRecalc = false;
    String tablespaceName = null;
    String storageClose = null;

    String[] allowedOptions = {
            "UPGRADEONLY", "SKIPAUTOCALCCT", "SKIPRECALC", "TABLESPACE"
            , "STORAGE", "ABSOLUTESTEREO"
    };
    // Unlike indexCreate, no option here may repeat.
    CxOptions jcOptions = new CxOptions(allowedOptions, param, ",", '=');
    String s;

    s = jcOptions.getStringValue("UPGRADEONLY");
    if (s != null) {
      // Only "y", in any case, enables a flag; "yes" or "true" leave it false. The same holds for
      // the next two options.
      upgradeOnly = (s.toLowerCase().equals("y"));
    }
    s = jcOptions.getStringValue("SKIPAUTOCALCCT");
    if (s != null) {
      skipAutoCalcCt = (s.toLowerCase().equals("y"));
    }
    s = jcOptions.getStringValue("SKIPRECALC");
    if (s != null) {
      skipRecalc = (s.toLowerCase().equals("y"));
    }

    // With upgradeOnly, only indexes whose compatibility value is 1 are rebuilt; others are traced
    // and the method returns 0 untouched.
    if (upgradeOnly && idxDescriptor.getIdxCompatibility() != 1) {
      String msg = "Index " + idxDescriptor.indexSchemaName.toUpperCase() +
              "." + idxDescriptor.indexName.toUpperCase() +
              " is not going to be rebuilt " +
              "as the parameter 'upgradeOnly=y' has been specified " +
              "and this index is not eligible for upgrade.";
      trace(msg);
      return 0;
    }
    // Skipping recalculation requires compatibility value 0; otherwise the method throws before
    // any request is sent.
    if (skipRecalc && idxDescriptor.getIdxCompatibility() != 0) {
      throw new IllegalArgumentException("Cannot skip index data recalculation due to" +
              " differing table versions");
    }

    s = jcOptions.getStringValue("TABLESPACE");
    if (s != null) {
      tablespaceName = s;
    }

    s = jcOptions.getStringValue("STORAGE");
    if (s != null) {
      storageClose = s;
    }

    UserInfo userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);

    TableOpInfo tableOpInfo = new TableOpInfo(tblSchema, tblName, idxDescriptor, userInfo);

    // The table type is read from the properties table and passed on as a string.
    int tableType = JcMetaDataFunctions.getTableType(idxDescriptor.jcptName, idxDescriptor.idxTableQName, false);

    IndexRebuildInfo indexRebuildInfo = new IndexRebuildInfo
            (
                    tableOpInfo, colName, idxPartition,
                    true, String.valueOf(tableType), tablespaceName,
                    storageClose, skipRecalc, skipAutoCalcCt
            );
    getRmiTunnel().process(indexRebuildInfo);

    // ABSOLUTESTEREO is applied only after the rebuild request, by writing the absoluteStereo
    // property directly, with false as the default given to getBoolValue.
    s = jcOptions.getStringValue("ABSOLUTESTEREO");
    if (s != null) {
      boolean absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", false);
      JcMetaDataFunctions.setJChemPropertyForIndex(idxDescriptor.jcptName,
              idxDescriptor.idxTableQName, false,
              "absoluteStereo",
              String.valueOf(absoluteStereo));
    }

    // The update counter is bumped last, after the rebuild and any property change.
    incrementUpdateCounter(idxDescriptor.idxTableQName, idxDescriptor.jcptName, false);
    return 0;
  }

  private static void checkCreateSortableFormulaColumn(JCartIndexDescriptor idxDescriptor) throws Exception {

    // The false condition returns no rows but still exposes the table's column metadata.
    String sql = "select * from " + idxDescriptor.idxTableQName + " where 1 = 2";
    ResultSet rs = null;
    PreparedStatement pstmt = DbContext.prepareStatement(sql);
    try {
      rs = pstmt.executeQuery();
      ResultSetMetaData rsmeta = rs.getMetaData();
      int colCount = rsmeta.getColumnCount();
      for (int i = 1; i <= colCount; i++) {
        // Names are compared case-insensitively. Returning here skips the ALTER, so repeated calls
        // add the column only once.
        if (rsmeta.getColumnName(i).toLowerCase().equals("cd_sortable_formula")) {
          // column already exists - nothing to do
          return;
        }
      }
    } finally {
      DbContext.close(rs, pstmt);
    }

    sql = "alter table " + idxDescriptor.idxTableQName + " add (cd_sortable_formula varchar2(500))";
    JFunctions.execDDLStatement(sql);
  }

  public static String getIndexStatistics(String idxSchema, String idxName, String idxPartition) throws Exception {
    boolean jchemTable = false;
    // A null properties table means the index is unknown, and that is reported before any other
    // lookup.
    String jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
    if (jcptName == null) {
      throw new IllegalArgumentException("Invalid index name: " + idxSchema + "." + idxName);
    }
    // The lookup runs first with false. Only when that finds no index table is it retried with
    // true and the index treated as one on a JChem structure table.
    String idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition, false);
    trace("idxTblQName(1)=" + idxTblQName);
    if (idxTblQName == null) {
      // no index table: the index is on a JChem structure table
      jchemTable = true;
      idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition, true);
      trace("idxTblQName(2)=" + idxTblQName);
    }

    // The request gets the table name without its schema, so "S.T" becomes "T"; a name without a
    // dot is used whole.
    int dotPos = idxTblQName.indexOf('.');
    String indexTableName = idxTblQName;
    if (dotPos != -1) {
      indexTableName = idxTblQName.substring(dotPos + 1);
    }

    UserInfo userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
    FetchIndexStats info = new FetchIndexStats(idxSchema, idxName, idxPartition,
            indexTableName, jcptName, userInfo, jchemTable);
    return (String) getRmiTunnel().process(info);
  }

  /**
   * Suspends updating the specified JChem index in the current session.
   * The suspended updates are applied when resumeIndexUpdate is called.
   *
   * @param idxSchema     the schema name of the JChem cartridge index
   * @param idxName       the name of the JChem cartridge index
   * @param idxPartition  the name of the JChem cartridge index partition (local indexes)
   * @param userString    a string specify by the user to easily identify his/her session
   * @return always null
   */
  public static String suspendIndexUpdate(String idxSchema, String idxName, String idxPartition, String userString)
          throws Exception {
    if (idxSchema == null) {
      throw new NullPointerException("The index owner's schema must not be null!");
    }
    if (idxName == null) {
      throw new NullPointerException("The index name must not be null!");
    }

    // Upper-casing makes the key match the one built by isIdxUpdateSuspended and
    // resumeIndexUpdate, so ("chem","idx",null) becomes "CHEM.IDX".
    idxSchema = idxSchema.toUpperCase();
    idxName = idxName.toUpperCase();
    if (idxPartition != null) {
      idxPartition = idxPartition.toUpperCase();
    }

    // The log table is created once and reused; a second suspend only replaces the userString
    // stored in the map.
    if (! tableExists(generateSuspUpdateTableQName(idxSchema, idxName, idxPartition))) {
      createIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
    }
    suspendedIndexList.put(getIndexName(idxSchema, idxName, idxPartition), userString);

    // Commits the table creation together with any other pending work of the session.
    DbContext.getSession().getConnection().commit();
    return null;
  }

  public static String getIndexName(String idxSchema, String idxName, String idxPartition) {
    // ("S","I","P") gives "S.I_P" and ("S","I",null) gives "S.I". No upper-casing happens here, so
    // callers must pass upper-cased parts to match map keys.
    String name = idxSchema + "." + idxName;
    if (idxPartition != null) {
      name += "_" + idxPartition;
    }
    return name;
  }

  public static boolean isIdxUpdateSuspended(String idxSchema, String idxName, String idxPartition) throws Exception {
    if (idxSchema == null) {
      throw new NullPointerException("The index owner's schema must not be null!");
    }
    if (idxName == null) {
      throw new NullPointerException("The index name must not be null!");
    }

    idxSchema = idxSchema.toUpperCase();
    idxName = idxName.toUpperCase();
    if (idxPartition != null) {
      idxPartition = idxPartition.toUpperCase();
    }

    // Checks key presence only, so an index suspended with a null userString still reports true.
    return suspendedIndexList.keySet().contains(getIndexName(idxSchema, idxName, idxPartition));
  }

  public static void logSuspendedIdxUpdate(
          String idxSchema, String idxName, String idxPartition, String rid, int dmlType)
          throws Exception {
    String logTable = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
    // Each row is tagged with the current session id, so resumeIndexUpdate can select and delete
    // rows by session.
    String myId = DbContext.getSession().getJcId();
    // is_duplicate is not set by this insert and stays null.
    String sql = "INSERT INTO " + logTable + " (rid, dmltype, jcsessionid) VALUES(?,?,?)";
    PreparedStatement pstmt = DbContext.prepareStatement(sql);
    try {
      pstmt.setString(1, rid);
      pstmt.setInt(2, dmlType);
      pstmt.setString(3, myId);
      pstmt.execute();
    } finally {
      DbContext.closeStatement(pstmt);
    }
  }

  /**
   * Resumes JChem index update for the specified cartridge index.
   * The logged updates are applied to the index, the corresponding rows are removed
   * from the suspend log table and a db commit is issued.
   *
   * @param idxSchema  the schema name of the JChem cartridge index
   * @param idxName    the name of the JChem cartridge index
   * @param idxPartition  the name of the JChem cartridge index partition
   * @param options may contain:
   * <ul>
   *  <li> forceResume -- the id of the session whose logged updates should be resumed,
   *       required if the index update is not suspended in the current session
   *  <li> reportProcedure -- the name of a procedure passed on to the index update
   *  </ul>
   */
  public static void resumeIndexUpdate(String idxSchema, String idxName, String idxPartition, String options)
          throws Exception {
    String RESUME_OPT_FORCE = "forceResume";
    String RESUME_OPT_REPPROC = "reportProcedure";

    String tblSchema = null;
    String tblName = null;
    String colName = null;
    String tblPartition = null;

    if (idxSchema == null) {
      throw new NullPointerException("The index owner's schema must not be null!");
    }
    if (idxName == null) {
      throw new NullPointerException("The index name must not be null!");
    }

    idxSchema = idxSchema.toUpperCase();
    idxName = idxName.toUpperCase();
    if (idxPartition != null) {
      idxPartition = idxPartition.toUpperCase();
    }

    String[] allowedOptions = {RESUME_OPT_FORCE, RESUME_OPT_REPPROC};
    CxOptions jcOptions = new CxOptions(allowedOptions, options);

    String reportProcedure = jcOptions.getStringValue(RESUME_OPT_REPPROC);

    // Only the index table name is checked for null; jcptName is passed on as found.
    String jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
    String idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);
    if (idxTblQName == null) {
      throw new IllegalArgumentException("Invalid index name: " + idxSchema + "." + idxName);
    }

    // get this session's id and check if this index has been suspended
    String sessionIdToResume = DbContext.getSession().getJcId();
    // If this index is not marked suspended in the map, a non-empty forceResume value replaces the
    // current session id, so another session's logged rows are applied. A missing or empty value
    // throws.
    if (! isIdxUpdateSuspended(idxSchema, idxName, idxPartition)) {
      String forceResume = jcOptions.getStringValue(RESUME_OPT_FORCE);
      if (forceResume == null || forceResume.length() <= 0) {
        throw new Exception("Update of this index is not suspended in this session");
      } else {
        sessionIdToResume = forceResume;
      }
    }

    // The base table name must contain a dot: "S.T" splits into schema "S" and table "T", while a
    // name without a dot makes substring(0, -1) throw.
    String baseTblQName = JcMetaDataFunctions.getBaseTableQName(idxSchema, idxName);
    int dotPos = baseTblQName.indexOf('.');
    tblSchema = baseTblQName.substring(0, dotPos);
    tblName = baseTblQName.substring(dotPos + 1);
    colName = JcMetaDataFunctions.getIndexedColName(idxSchema, idxName);

    dotPos = idxTblQName.indexOf('.');
    String indexTableName = idxTblQName;
    if (dotPos != -1) {
      indexTableName = idxTblQName.substring(dotPos + 1);
    }

    // Commits pending work before the update request is built and sent.
    DbContext.getSession().getConnection().commit();

    JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
            idxSchema, idxName, idxPartition, tblSchema, tblName, colName);

    int duplicateFiltering = JcMetaDataFunctions.getDuplicateFiltering(idxDescriptor);

    UserInfo userInfo = new UserInfo(DbContext.getSession().getRealUser(), null);
    // Null when the index is not in the map, as in a forced resume of another session.
    String userString = (String) suspendedIndexList.get(getIndexName(idxSchema, idxName, idxPartition));
    IndexUpdateInfo info = new IndexUpdateInfo(
            tblSchema, tblName, idxSchema, idxName, idxPartition, indexTableName, jcptName,
            userInfo, colName, tblPartition, duplicateFiltering,
            reportProcedure, sessionIdToResume, userString);
    // update the index entries
    getRmiTunnel().process(info);

    // remove these rows from the log table
    String idxUpdSuspLogTblName = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
    // The rows are deleted only after the tunnel call returns, so an update that throws leaves
    // them in place for a later resume.
    String sql = "DELETE FROM " + idxUpdSuspLogTblName + " WHERE jcsessionid = ?";
    PreparedStatement pstmt = DbContext.prepareStatement(sql);
    try {
      pstmt.setString(1, sessionIdToResume);
      pstmt.execute();
    } finally {
      DbContext.closeStatement(pstmt);
    }

    // Clears the suspended mark. For a forced resume the key may be absent, and remove then
    // changes nothing.
    suspendedIndexList.remove(getIndexName(idxSchema, idxName, idxPartition));

    // Makes the deletion of the log rows durable together with the index update.
    DbContext.getSession().getConnection().commit();
  }

  public static String generateSuspUpdateTableQName(String idxSchema, String idxName, String idxPartition) throws Exception {
    // Builds the name like getIndexName and appends "_jsu", so ("S","I","P") gives "S.I_P_jsu"; no
    // upper-casing happens here.
    String suspUpdateQName = idxSchema + "." + idxName;
    if (idxPartition != null) {
      suspUpdateQName += "_" + idxPartition;
    }
    suspUpdateQName += "_jsu";

    return suspUpdateQName;
  }

}
