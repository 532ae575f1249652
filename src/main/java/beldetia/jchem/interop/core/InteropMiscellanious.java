package beldetia.jchem.interop.core;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolConverter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.Similarity;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains some miscellaneous helper functions of the interop package.
 */

public class InteropMiscellanious {

    private static Log log = LogFactory.getLog(InteropMiscellanious.class);

    /**
     * Some molecular table type specific parameters.
     */
    public static class MolPropQueryParams {
        private int tableType = -1;
        private String stdrConfig;
        private String stdrConfigParam;
        private int fpProps[];
        private boolean compressTarget;
        private int nrStructFPCols;
        private String structFPConfig;
        private String flags;
        //for import:
        private boolean haltOnBadFormat;
        private String userDefColMap[][];
        public String molDescList[][];
        
        private boolean isMarkush;

        public boolean isHaltOnBadFormat() {
            return haltOnBadFormat;
        }

        public void setHaltOnBadFormat(boolean haltOnBadFormat) {
            this.haltOnBadFormat = haltOnBadFormat;
        }

        public String getFlags() {
            return flags;
        }

        public void setFlags(String flags) {
            this.flags = flags;
        }

        public String getStdrConfig() {
            return stdrConfig;
        }

        public void setStdrConfig(String stdrConfig) {
            this.stdrConfig = stdrConfig;
        }

        public String getStdrConfigParam() {
            return stdrConfigParam;
        }

        public void setStdrConfigParam(String stdrConfigParam) {
            this.stdrConfigParam = stdrConfigParam;
        }

        /**
         * @return array with [0]=int_count*bit_per_int, [1]=bit_count,
         * [2]=pattern_length
         */
        public int[] getFpProps() {
            return fpProps;
        }

        public void setFpProps(int[] fpProps) {
            this.fpProps = fpProps;
        }

        /**
         * toString implementation for debug purposes, does not contain all
         * fields.
         *
         * @return a String containing some field's of this instance
         */
        public String toString() {
            // This reads fpProps elements 0 to 2, so it throws if fpProps is null or shorter than
            // three entries.
            return getClass().getName() + "[stdrConfig=" + stdrConfig
                    + ", stdrConfigParam=" + stdrConfigParam
                    + ", fpProps=[" + fpProps[0]
                    + ", " + fpProps[1] + ", " + fpProps[2] + "]]";
        }

        public int getNrStructFPCols() {
            return nrStructFPCols;
        }

        public void setNrStructFPCols(int nrStructFPCols) {
            this.nrStructFPCols = nrStructFPCols;
        }

        public String getStructFPConfig() {
            return structFPConfig;
        }

        public void setStructFPConfig(String structFPConfig) {
            this.structFPConfig = structFPConfig;
        }

        public int hashCode() {
            if (structFPConfig != null) {
                return structFPConfig.hashCode();
            }
            // The fallback hash is built from fpProps elements 0 to 2, so an array shorter than
            // three entries throws here. Instances with a non-null structFPConfig hash by that
            // string alone.
            return (fpProps[0] + ";" + fpProps[1] + ";" + fpProps[2]).hashCode();
        }

        /**
         * This acts as the pool key in fpMakerCache, so any field compared here must also be
         * reflected by hashCode. A non-MolPropQueryParams argument, null included, falls through
         * to true. tableType, flags, compressTarget and isMarkush are not compared.
         */
        public boolean equals(Object obj) {
            if (obj instanceof MolPropQueryParams) {
                MolPropQueryParams other = (MolPropQueryParams) obj;
                // Both fpProps arrays must be non-null; a null on either side throws
                // NullPointerException.
                if (fpProps.length != other.fpProps.length) {
                    return false;
                }
                for (int ix = 0; ix < fpProps.length; ix++) {
                    if (fpProps[ix] != other.fpProps[ix]) {
                        return false;
                    }
                }
                // for debug purposes:
                if (log.isDebugEnabled()) {
                    StringBuffer b = new StringBuffer();
                    b.append("this.stdrConfig=").append(stdrConfig);
                    b.append(", other.stdrConfig=").append(other.stdrConfig);
                    b.append(", this.stdrConfigParam=").append(stdrConfigParam);
                    b.append(", other.stdrConfigParam=").append(other.stdrConfigParam);
                    b.append(", this.nrStructFPCols=").append(nrStructFPCols);
                    b.append(", other.nrStructFPCols=").append(other.nrStructFPCols);
                    b.append(", this.structFPConfig=").append(structFPConfig);
                    b.append(", other.structFPConfig=").append(other.structFPConfig);

                    log.debug(b.toString());
                }

                if (!eq(stdrConfig, other.stdrConfig)) {
                    return false;
                }
                if (!eq(stdrConfigParam, other.stdrConfigParam)) {
                    return false;
                }
                if (nrStructFPCols != other.nrStructFPCols) {
                    return false;
                }
                if (!eq(structFPConfig, other.structFPConfig)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Null-tolerant equality: two nulls are equal, one null is unequal, otherwise
         * Object.equals decides.
         */
        private boolean eq(Object a, Object b) {
            if ((a == null) && (b != null)) {
                return false;
            }
            if ((b == null) && (a != null)) {
                return false;
            }
            if ((a == null) && (b == null)) {
                return true;
            }
            return a.equals(b);
        }

        public boolean isCompressTarget() {
            return compressTarget;
        }

        public void setCompressTarget(boolean compressTarget) {
            this.compressTarget = compressTarget;
        }

        public synchronized String[][] getUserDefColMap() {
            return this.userDefColMap;
        }

        public synchronized void setUserDefColMap(String[][] userDefColMap) {
            this.userDefColMap = userDefColMap;
        }

        public String[][] getMolDescList() {
            return this.molDescList;
        }

        public void setMolDescList(String[][] molDescList) {
            this.molDescList = molDescList;
        }

        public int getTableType() {
            return tableType;
        }

        public void setTableType(int tableType) {
            this.tableType = tableType;
        }

        public boolean isMarkush() {
            return isMarkush;
        }

        public void setMarkush(boolean isMarkush) {
            this.isMarkush = isMarkush;
        }
    }

    /**
     * @param userDefColMapString string describing the mappings
     * @param mol                 import source structure
     * @return [column name[field's value on the supplied molecule],...]
     */
    public static String[][] getXColNamesAndValues(String userDefColMapString,
                                                   Molecule mol) {
        String[][] userDefColMap = null;
        // OptUtil.createField2ColNameMap gives null when there is no mapping.
        userDefColMap = OptUtil.createField2ColNameMap(userDefColMapString);
        if (log.isDebugEnabled() && userDefColMap != null) {
            log.debug(userDefColMap.length + " element(s) in userDefColMap");
        }
        String[][] xColNamesAndValues = null;
        if (userDefColMap == null) {
            return xColNamesAndValues;
        }
        ArrayList l = new ArrayList();
        // Each entry is read as {fieldName, colName}. The result keeps the input order and holds
        // {colName, propValue}, and propValue may be null when the molecule lacks that property.
        for (int i = 0; i < userDefColMap.length; i++) {
            String[] m = userDefColMap[i];
            String fieldName = m[0];
            String colName = m[1];
            String propValue = mol.getProperty(fieldName);
            if (log.isDebugEnabled()) {
                log.debug("fieldName=" + fieldName + ", colName=" + colName
                        + ", propValue=" + propValue);
            }
            l.add(new String[]{colName, propValue});
        }
        xColNamesAndValues = new String[l.size()][];
        for (int i = 0; i < xColNamesAndValues.length; i++) {
            xColNamesAndValues[i] = (String[]) l.get(i);
        }
        if (log.isDebugEnabled()) {
            log.debug(xColNamesAndValues.length
                    + " element(s) in xColNamesAndValues");
        }
        return xColNamesAndValues;
    }

    /**
     * To enforce the structure type restriction like disabling the insertion of
     * any query/reaction/Markush structure.
     *
     * @param tableType the table storing mode
     * @param mol       the molecule to be inserted
     * @throws Exception the molecular table type don't allow to insert this type
     *                   of structure
     */
    protected static void checkTableType(int tableType, Molecule mol)
            throws Exception {
        // Table type 0 refuses query and Markush structures. Type 1 accepts only reactions, and
        // reactions are also allowed in type 2. No other type accepts a reaction.
        if ((tableType == TableTypeConstants.TABLE_TYPE_MOLECULES) &&
                (mol.isQuery() || Supergraph.isMarkushMolecule(mol))) {
            throw new UpdateHandlerException(
                    "Inserting a query or Markush structure is not allowed for the type of this table");
        }
        boolean reaction = mol.isReaction();
        if (reaction && (tableType != TableTypeConstants.TABLE_TYPE_REACTIONS) &&
                (tableType != TableTypeConstants.TABLE_TYPE_ANY_STRUCTURES)) {
            throw new UpdateHandlerException(
                    "Inserting reactions not allowed for the type of this table");
        }
        if ((tableType == TableTypeConstants.TABLE_TYPE_REACTIONS) && !reaction) {
            throw new UpdateHandlerException(
                    "Only reactions can be stored in this table");
        }
    }

    /**
     * Generates the fingerprint to be stored in the database for the molecular
     * table types.
     *
     * @param molPropQueryParams the parameters to drive the fingerprint
     *                           generation, the following fields are used:
     *                           <ul>
     *                           <li>{@link InteropMiscellanious.MolPropQueryParams#setFpProps(int[])}</li>
     *                           <li>{@link InteropMiscellanious.MolPropQueryParams#setStdrConfig(String)}</li>
     *                           <li>{@link InteropMiscellanious.MolPropQueryParams#setNrStructFPCols(int)}</li>
     *                           <li>{@link InteropMiscellanious.MolPropQueryParams#setStructFPConfig(String)}</li>
     *                           <li>{@link InteropMiscellanious.MolPropQueryParams#setTableType(int)}</li>
     *                           </ul>
     * @param mol                the molecule to index
     * @param tableType          the molecular table type: 0|1|2|3
     * @return the fingerprint data in int[] format
     * @throws Exception errors during fingerprint generation
     */
    protected static int[] getFingerprints(
            final MolPropQueryParams molPropQueryParams, Molecule mol,
            int tableType) throws Exception {
        if (log.isDebugEnabled()) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < molPropQueryParams.getFpProps().length; i++) {
                int fpp = molPropQueryParams.getFpProps()[i];
                b.append("fp_props").append(i).append("=").append(fpp).append(
                        ",");
            }
            log.debug(b.toString());
        }
        
        Supergraph superGraph = null;
        // The Markush flag is written back into the shared params object before the fingerprint
        // maker is looked up. isMarkush is not part of equals or hashCode, so it does not change
        // which pool is chosen.
        boolean isMarkush = Supergraph.isMarkushMolecule(mol);
        molPropQueryParams.setMarkush(isMarkush);
        // A Supergraph is built only for type 3 tables. A Markush molecule in any other table type
        // leaves superGraph null, and the molecule itself is fingerprinted below.
        if (isMarkush && (tableType == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES)) {
            try {
                superGraph = new Supergraph(mol);
            } catch (SupergraphException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }

        CombinedFingerprint cFP = getCreateCombinedFPMaker(molPropQueryParams);
        Molecule molToCalcFpOn = null;
        if (superGraph != null) {
            molToCalcFpOn = superGraph;
        } else {
            molToCalcFpOn = mol;
        }
        // The last argument is true for every table type except 3.
        int[] fp = cFP.getCombinedFingerprint(molToCalcFpOn, null, false, false,
                (tableType != TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES));
        // The maker is recycled only on success. If getCombinedFingerprint throws, this pooled
        // item is not returned to the cache.
        recycleFpMaker(molPropQueryParams, cFP);
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fp.length; i++) {
                int j = fp[i];
                sb.append("fp").append(i).append("=").append(j).append(",");
            }
            log.debug(sb.toString());
        }
        return fp;
    }

    /**
     * Standardizes the incoming structure using a pooled standardizer.
     *
     * @param mol           the incoming molecule
     * @param stdrConfig    provides the standardization instructions
     * @param stdrOptionals passed on to the table standardization
     * @throws Exception any standardization related exception
     */
    public static void standardize(Molecule mol, final String stdrConfig,
                                   final boolean stdrOptionals)
            throws Exception {
        // The standardizer is borrowed from a pool keyed by stdrConfig. The finally block returns
        // it under the same key even when standardization fails. Without a configuration the
        // table's default standardization is done.
        Standardizer standardizer = (stdrConfig == null) ? null : Pools.getCreateStandardizer(stdrConfig);
        try {
            TableInfo.standardize(mol, standardizer, stdrOptionals);
        } finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }
    
    public static void standardize(final MolPropQueryParams molPropQueryParams,
                                   Molecule mol) throws Exception {
        String stdrConfig = molPropQueryParams.getStdrConfig();
        String stdrParam = molPropQueryParams.getStdrConfigParam();
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            // Optional steps run only when stdrParam equals "tru". A null stdrParam throws
            // NullPointerException there. The output-format string that standardize returns is
            // discarded here, and only the in-place change to mol is kept.
            standardize(standardizer, mol, stdrParam, null);
        } finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }

    /**
     * Standardizes the incoming structure using the supplied standardizer
     * configuration.
     *
     * @return standardized molstring in the desired format
     * @throws Exception any standardization related exception
     */
    public static String standardize(final String target,
                                     final String stdrConfig,
                                     final String outFormat) throws Exception {
        Molecule mol = new MolHandler(target).getMolecule();
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            standardizer.standardize(mol);
            // A null outFormat reuses the format the molecule was read from.
            String format = outFormat == null ? mol.getInputFormat()
                    : outFormat;
            return mol.toFormat(format);
        } finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }

    /**
     * Standardizes the supplied structure.
     *
     * @param standardizer pooled standardizer object to reuse
     * @param mol          structure to be standardized
     * @param param        standardizer parameter string; optional steps are
     *                     applied only if it equals "tru"
     * @param outFormat    the output format of the returned molstring
     * @return the standardized molstring
     * @throws Exception any standardization related exception
     */
    public static String standardize(Standardizer standardizer, Molecule mol,
                                     String param, String outFormat) throws Exception {
        // Only the exact string "tru" turns on optional steps. Any other value, including "true",
        // leaves them off, and a null param throws.
        boolean stdrOptionals = param.equals("tru");
        TableInfo.standardize(mol, standardizer, stdrOptionals);
        String format = outFormat == null ? mol.getInputFormat() : outFormat;
        return mol.toFormat(format);
    }

    /**
     * Standardizes the supplied structure.
     *
     * @param standardizer     pooled standardizer object to reuse
     * @param mol              structure to be standardized
     * @param stdrOptionals    passed on to the table standardization
     * @param outFormat        the output format of the returned molstring
     * @return the standardized molstring
     * @throws Exception any standardization related exception
     */
    public static String standardize(Standardizer standardizer, Molecule mol,
                                     boolean stdrOptionals, String outFormat)
            throws Exception {
        TableInfo.standardize(mol, standardizer, stdrOptionals);
        String format = outFormat == null ? mol.getInputFormat() : outFormat;
        return mol.toFormat(format);
    }

    /**
     * Standardizes the supplied structure.
     *
     * @param structure        source structure
     * @param stdrConfig       provides the standardization instructions
     * @param cleaningTemplate filename of templates to be used in cleaning
     * @param outFormat        the output format of the returned molstring
     * @return the standardized molstring
     * @throws Exception any standardization related exception
     */
    public static String standardize(String structure, String stdrConfig,
                                     boolean stdrOptionals, String cleaningTemplate,
                                     String outFormat) throws Exception {
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            MolHandler mh = new MolHandler(structure);
            // The literal string "null" counts as no template, the same as null or empty.
            if ((cleaningTemplate != null) && (cleaningTemplate.length() > 0)
                    && !cleaningTemplate.equals("null")) {
                standardizer.setCleanTemplates(JcUtil.importMolecules(
                        cleaningTemplate, false));
            }
            return standardize(standardizer, mh.getMolecule(), stdrOptionals,
                    outFormat);
        } finally {
            // Clean templates are cleared before recycling so that the next borrower of this
            // pooled standardizer does not inherit them. This runs even when no template was set.
            standardizer.setCleanTemplates(null);
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }

    /**
     * Gets the dissimilarity of the two molecules basing on the supplied
     * molecular descriptor (md) configuration.
     *
     * @param query          the query structure to calculate md on
     * @param stdrConfig     used if the query structure must be standardized
     * @param targetData     the source target md data
     * @param mdSettings     to configure the molecular descriptors
     * @param mdScreenConfig to configure the search
     * @return the dissimilarity between the query md and the supplied target md
     * @throws Exception errors during the molecular descriptor operations
     */
    public static double getMdSimilarity(final String query,
                                         final String stdrConfig, final byte[] targetData,
                                         final String mdSettings, final String mdScreenConfig)
            throws Exception {
        MolecularDescriptor targetMd = MolecularDescriptor
                .newInstanceFromXML(mdSettings);
        // Both descriptors come from the same mdSettings, so the query and target are comparable.
        // The screening configuration is applied only to the query side.
        targetMd.fromData(targetData);
        MolecularDescriptor queryMd = MolecularDescriptor
                .newInstanceFromXML(mdSettings);
        if ((mdScreenConfig != null) && (mdScreenConfig.length() > 0)
                && !(mdScreenConfig.equalsIgnoreCase("null"))) {
            queryMd.setScreeningConfiguration(mdScreenConfig);
        }
        Molecule queryMolecule = null;
        try {
            MolHandler mh_q = new MolHandler(query);
            // for queries on md tables:
            if ((stdrConfig != null) && (stdrConfig.length() > 0)
                    && !stdrConfig.equals("null")) {
                Standardizer standardizer = Pools
                        .getCreateStandardizer(stdrConfig);
                TableInfo.standardize(mh_q, standardizer, true);
                // This recycle is not in a finally block, so a standardization exception leaves
                // the standardizer out of its pool.
                Pools.recycleStandardizer(stdrConfig, standardizer);
            }
            queryMolecule = mh_q.getMolecule();
        } catch (MolFormatException molformExc) {
            if (log.isErrorEnabled()) {
                log.error("Molformat problem with: '" + query + "'");
            }
            throw molformExc;
        }
        queryMd.generate(queryMolecule);
        // The value is the dissimilarity of the two descriptors, despite the method name.
        return queryMd.getDissimilarity(targetMd);
    }

    /**
     * Gets the chemfp similarity between two structures based on the provided
     * parameters. During the similarity calculation the default fp properties
     * (represented by - 1) are converted to the ones used on fp generation
     * time.
     *
     * @param tableType        molecular table type: 0|1|2|3
     * @param targetFp         if provided, this value will be used as target fp and
     *                         the <target> parameter can be null
     * @param target           the target molstring
     * @param targetStdrNeeded if true the target will be standardized before the
     *                         similarity calculation; meaningful only in case of
     *                         structural table
     * @param query            the query molstring
     * @param fpProps          fingerprint properties: bit counts and length
     * @param stdrConfig       configuration string for standardization
     * @return the similarity in [0,1]
     * @throws Exception any similarity calculation related exception
     */
    public static double getChemFpSimilarity(final int tableType,
                                             int[] targetFp, final String target,
                                             final boolean targetStdrNeeded, final String query,
                                             final int[] fpProps, final String stdrConfig,
                                             final String dissimMetric) throws Exception {
        double similarity = -1.0;
        // checkFpProps may overwrite fpProps in place with table defaults, so the caller's array
        // is changed.
        checkFpProps(fpProps, tableType);
        // Type 1, the reaction table, uses reaction fingerprints and the optional metric. Every
        // other table type uses a Tanimoto similarity over chemical fingerprints.
        if (tableType == TableTypeConstants.TABLE_TYPE_REACTIONS) {
            similarity = getReactionSimilarity(targetFp, target, query,
                    fpProps, stdrConfig, true, dissimMetric);
        } else {
            similarity = getTanimoto(target, targetStdrNeeded, targetFp, query,
                    true, fpProps, stdrConfig, true);
        }
        return similarity;
    }

    /**
     * fp_props is laid out as [0]=length, [1]=bit count, [2]=bond count. The result is 1 minus the
     * dissimilarity under the chosen metric.
     */
    public static double getReactionSimilarity(int[] fp, String target,
                                               String query, final int[] fp_props, String stdrConfig, boolean stdrOptionals,
                                               String dissimilarityMetric) throws Exception {
        ReactionFingerprint queryRf = new ReactionFingerprint();
        RFParameters params = new RFParameters();
        params.setBitCount(fp_props[1]);
        params.setBondCount(fp_props[2]);
        params.setLength(fp_props[0]);
        queryRf.setParameters(params);
        MolHandler mh_q = new MolHandler(query);
        standardize(mh_q.getMolecule(), stdrConfig, stdrOptionals);
        queryRf.generate(mh_q.getMolecule());
        // The target fingerprint is cloned from the query so that it carries the same parameters
        // before it is filled from the structure or from stored data.
        ReactionFingerprint targetRf = (ReactionFingerprint) queryRf.clone();
        if (fp == null) {
            MolHandler mh_t = null;
            // The "{jc_strd!}" prefix is removed before parsing. The target is still standardized
            // afterwards either way.
            if (target.startsWith("{jc_strd!}")) {
                target = target.substring("{jc_strd!}".length());
                mh_t = new MolHandler(target);
            } else {
                mh_t = new MolHandler(target);
            }
            standardize(mh_t.getMolecule(), stdrConfig, stdrOptionals);
            targetRf.generate(mh_t.getMolecule());
        } else {
            // A stored fingerprint is used as is. In that case target is ignored and may be null.
            targetRf.fromData(FingerprintHandler.getFingerprintInBytes(fp));
        }
        int metricIndex = queryRf.getDefaultMetricIndex();
        // A null, empty or "null" metric name keeps the fingerprint's default metric.
        if ((dissimilarityMetric != null) && (dissimilarityMetric.length() > 0)
                && !dissimilarityMetric.equalsIgnoreCase("null")) {
            metricIndex = queryRf.getMetricIndex(dissimilarityMetric);
        }
        double dissimilarity = queryRf.getDissimilarity(targetRf, metricIndex);
        return 1.0 - dissimilarity;
    }

    /**
     * Gets the tanimoto similarity between the query fp and a fp generated
     * based on the <target> and <targetFp> parameters. If both are given then
     * the target structure is discarded. To convert default fp properties
     * call {@link InteropMiscellanious#checkFpProps(int[], int)} first.
     *
     * @param target           the target molstring
     * @param targetStdrNeeded if true the target will be standardized before the
     *                         similarity calculation
     * @param targetFp         if provided, this value will be used as target fp and
     *                         the <target> parameter can be null
     * @param query            the query molstring
     * @param fpProps          fingerprint properties: bit counts and length
     * @param stdrConfig       configuration string for standardization
     * @return the similarity in [0,1]
     * @throws Exception any similarity calculation related exception
     */
    public static double getTanimoto(String target, boolean targetStdrNeeded,
                                     int[] targetFp, String query, boolean queryStdrNeeded,
                                     int[] fpProps, String stdrConfig, boolean stdrOptionals)
            throws Exception {
        byte[] fp_q = null;
        try {
            if (targetFp == null) {
                MolHandler mh_t = new MolHandler(target);
                if (targetStdrNeeded) {
                    standardize(mh_t.getMolecule(), stdrConfig, stdrOptionals);
                }

                // fpProps[0] holds a bit length, so it is divided by 32 to get ints. For example,
                // 1024 bits gives 32 ints. A length that is not a multiple of 32 is truncated.
                targetFp = mh_t.generateFingerprintInInts(fpProps[0] / 32,
                        fpProps[1], fpProps[2]);
            }
            MolHandler mh_q = new MolHandler(query);
            // The query is always standardized, whatever queryStdrNeeded says.
            standardize(mh_q.getMolecule(), stdrConfig, stdrOptionals);
            fp_q = mh_q.generateFingerprintInBytes(fpProps[0] / 32, fpProps[1],
                    fpProps[2]);
        } catch (MolFormatException molformExc) {
            String errStruct = query;
            // After a target fingerprint has been generated, targetFp is no longer null, so a
            // parse failure at that point is attributed to the query.
            if (targetFp == null) {
                errStruct = target;
            }
            if (log.isErrorEnabled()) {
                log.error("Molformat problem with: '" + errStruct + "'",
                        molformExc);
            }
            throw molformExc;
        }
        return Similarity.getTanimoto(fp_q, FingerprintHandler
                .getFingerprintInBytes(targetFp));
    }

    /** This section contains a cache which manages pools for storing
     * Combined Fingerprint generators, i.e. generators of fingerprints based on
     * supergraph, or a combination of atom/bond counting and structural
     * fingerprints. The pools are keyed by the MolPropQueryParams.
     */
    private static CombinedFpMakerCache fpMakerCache = new CombinedFpMakerCache();

    /**
     * This builds a new CombinedFingerprint for a params key that has no pooled item yet. It
     * borrows a standardizer from Pools, and that standardizer is never recycled here.
     */
    private static class CombinedFpMakerCache extends CachedPools {
        public Object createPoolItem(Object key) throws Exception {
            MolPropQueryParams molPropQueryParams = (MolPropQueryParams) key;
            String structFPConfig = molPropQueryParams.getStructFPConfig();
            String stdrConfig = molPropQueryParams.getStdrConfig();
            int numBits = molPropQueryParams.getFpProps()[0];
            
            // fpProps[0] is a bit count and is turned into an int count for the fingerprint
            // constructor.
            int intCount = FingerprintHandler.translateBitCountToIntCount(numBits);
            
            int tableType = molPropQueryParams.getTableType();
            int reactionTableType = 1;
            boolean reactionTable = (tableType == reactionTableType);
            
            return new CombinedFingerprint(
                    molPropQueryParams.getNrStructFPCols(),
                    structFPConfig,
                    Pools.getCreateStandardizer(stdrConfig),
                    intCount,
                    molPropQueryParams.getFpProps()[2],
                    molPropQueryParams.getFpProps()[1], reactionTable);
        }
    }

    /**
     * Gets a fingerprint generator from the pool cache.
     *
     * @param molPropQueryParams import properties to decide on the type of the
     *                           returned fingerprint generator pool
     * @return possibly reused CombinedFingerprint object
     * @throws Exception errors happening during fingerprint pool creation
     */
    private static CombinedFingerprint getCreateCombinedFPMaker(
            final MolPropQueryParams molPropQueryParams) throws Exception {
        return (CombinedFingerprint) fpMakerCache
                .getCreatePoolItem(molPropQueryParams);
    }

    /**
     * Returns a fingerprint generator to the pool cache.
     *
     * @param key import properties defining fingerprint pool type which should
     *            be recycled
     * @param obj possibly reused CombinedFingerprint object
     */
    private static void recycleFpMaker(Object key, Object obj) {
        fpMakerCache.recyclePoolItem(key, obj);
    }

    /**
     * Method to check and if necessary modify fingerprint property array
     * given during molecular table creation (cartridge) or searching/updating
     * object (interop). In case the fingerprint length in bits is -1 then
     * table specific default values for length, bit_count and pattern_length
     * are replacing the incoming values.
     *
     * @param fp_props  an array with properties of the new fingerprints
     * @param tableType the molecular table type
     */
    public static void checkFpProps(int[] fp_props, int tableType) {
        if (log.isDebugEnabled()) {
            log.debug("fp_props[0]=" + fp_props[0] + ", tableType="
                    + tableType);
        }
        // Only a length of -1 triggers the defaults, and then all three values are replaced.
        // tableType indexes the default arrays, so it must fall within their bounds.
        if (fp_props[0] == -1) {
            int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
            int pat_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
            int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
            // The default is stored in ints and converted to bits. For example, 16 ints gives 512
            // bits.
            fp_props[0] = fp_size * 32; // bits/int
            fp_props[1] = fp_bit;
            fp_props[2] = pat_length;
        }
        if (log.isDebugEnabled()) {
            log.debug("fp_props[0]=" + fp_props[0]);
        }
    }


    /**
     * Calls {@link #molconvert(byte[], String, String)}
     * with the second parameter equal to {@code null}.
     *
     * @param query  structure in any format
     * @param format target format
     * @return byte array containing result
     * @throws MolFormatException
     * @throws IOException
     */
    public static byte[] molconvert(byte[] query, String format)
            throws MolFormatException, IOException {
        // The two-argument form passes the format as the options string and lets the input format
        // be detected.
        return molconvert(query, null, format);
    }

    /**
     * Invokes molconvert
     *
     * @param query       structure
     * @param inputFormat structure's format
     * @param options     options for molconvert
     * @return byte array containing result
     * @throws MolFormatException
     * @throws IOException
     */
    public static byte[] molconvert(byte[] query, String inputFormat,
                                    String options) throws MolFormatException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(query);

        // The options string is split on whitespace into molconvert arguments. A null options
        // string throws here.
        StringTokenizer st = new StringTokenizer(options);
        ArrayList optionList = new ArrayList();
        while (st.hasMoreTokens()) {
            optionList.add(st.nextToken());
        }
        String[] args = (String[]) optionList.toArray(new String[optionList
                .size()]);

        MolInputStream molInStream = new MolInputStream(bais, inputFormat);
        try {
            MolConverter mc = MolConverter.createMolConverter(molInStream,
                    baos, args, null, null);
            try {

                // A null converter means no conversion runs and the output stays empty.
                if (mc != null) {
                    mc.convert();
                }
            } catch (InternalError ie) {
                // Only X11-related InternalErrors are turned into an exception with advice; any
                // other InternalError is swallowed. An InternalError with no message throws
                // NullPointerException here.
                if (ie.getMessage().indexOf("X11") != -1) {
                    throw new RuntimeException("To enable image generation,"
                            + " restart Tomcat with the system property"
                            + " 'java.awt.headless' set to 'true'");
                }
            }
        } finally {
            if (molInStream != null) {
                molInStream.close();
            }
        }

        // Any options string that contains "smiles" in any letter case gets its trailing CR and LF
        // bytes stripped. An output made only of newlines becomes empty.
        if (options.toLowerCase().indexOf("smiles") != -1) {
            // removing trailing CR, LF
            byte ba[] = baos.toByteArray();
            int arrayLength = ba.length;
            int ix = arrayLength - 1;
            while (ix > -1 && (ba[ix] == '\n' || ba[ix] == '\r')) {
                ix--;
            }
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            baos1.write(ba, 0, ix + 1);
            return baos1.toByteArray();
        }
        return baos.toByteArray();
    }

    public static void main(String[] args) throws Exception {
    	MolHandler mh = new MolHandler("c1ccccc1");
    	System.out.println(CxsmilesExport.canBeDescribedByCxsmiles(mh.getMolecule()));
    }

}
