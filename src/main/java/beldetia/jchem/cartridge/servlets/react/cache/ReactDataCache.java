/*
 * Builds and pools Reactor setups for reaction strings through one shared instance. popReactData
 * derives a key from the reaction string and the option values, then reuses a pooled
 * CachedReactData for that key or builds a new one. Callers hand the item back with pushReactData.
 * Building reads the options into a Reactor: the method and duplicate handling, and standardizers
 * given inline or fetched by SQL over the user's connection. It then sets the reaction, imported
 * as a query molecule or else passed as a string, followed by the reverse, single-result and
 * ignored-rule flags.
 */
package beldetia.jchem.cartridge.servlets.react.cache;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.react.InteropReactorConsts;
import beldetia.jchem.cartridge.servlets.react.JCartReactOption;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.reaction.Reaction;
import beldetia.reaction.Reactor;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;
import beldetia.util.DatabaseTools;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReactDataCache extends CachedPools implements InteropReactorConsts {

    private static Log log = LogFactory.getLog(ReactDataCache.class);

    private static ReactDataCache instance = new ReactDataCache();

    public static ReactDataCache getInstance() {
        return instance;
    }

    /**
     * Returns null instead of building an item, because construction needs the user ID and options
     * that only popReactData receives. popReactData builds the data itself when the pool gives
     * back null.
     */
    @Override
    protected Object createPoolItem(Object key) throws Exception {
        return null;
    }

    /**
     * Callers must return the result with pushReactData after use. Reactant ID tags are set from
     * the current options on both the new path and the reused path.
     */
    public CachedReactData popReactData(String reactionString, CxOptions options, String userId) throws Exception {
        String key = createReactDataKey(reactionString, options);
        CachedReactData rData = (CachedReactData) getCreatePoolItem(key);
        if (rData == null) {
            if (log.isDebugEnabled()) {
                log.debug("Creating cached data for reaction: " + reactionString + ": (" + key + ")");
            }
            rData = createCachedReactData(reactionString, options, userId);
            // The key is stored on the item so that pushReactData can recycle it under the same
            // pool entry.
            rData.setKey(key);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Found cached data for reaction: " + reactionString);
            }
        }
        // IDs are not part of the key, so reset it every time.
        rData.getSynthCodeInfo().setReactantIdTags(options);
        return rData;
    }

    public void pushReactData(CachedReactData rData) {
        recyclePoolItem(rData.getKey(), rData);
    }

    /**
     * Options are visited in JCartReactOption.getAll() order, and unset ones add nothing. For a
     * reaction string R with only options X=v and Y=w set, the key is "R~X:v~Y:w". Two requests
     * that differ only in reactant IDs or output format share one entry.
     */
    private String createReactDataKey(String reactionString, CxOptions jcOptions) {
        StringBuffer buffer = new StringBuffer(reactionString);
        JCartReactOption[] allOptions = JCartReactOption.getAll();
        for (int i = 0; i < allOptions.length; i++) {
            JCartReactOption opt = allOptions[i];
            // Reactant IDs and output format are left out of the key.
            if (opt == JCartReactOption.REACTANT_IDS || opt == JCartReactOption.OUTFORMAT) {
                continue;
            }
            String strValue = opt.getStringValue(jcOptions);
            if (strValue != null) {
                buffer.append("~");
                buffer.append(opt.getName()).append(":").append(strValue);
            }
        }
        return buffer.toString();
    }

    private CachedReactData createCachedReactData(String reactionString, CxOptions options, String userId)
            throws Exception {
        // The EXTRACT option is parsed as a comma-separated integer list and passed to the reactor
        // as product indexes.
        String prodIdxList = JCartReactOption.EXTRACT.getStringValue(options);
        int[] prodIdxArr = JCartUtil.parseIntList(prodIdxList, ",");
        Standardizer standardizer = getStandardizer(userId, options, JCartReactOption.STANDARDIZER);
        boolean permuteReactants = JCartReactOption.PERMUTE_REACTANTS.getBooleanValue(options, false);
        // The method is resolved before the reactor is built, so a conflict with permuteReactants
        // fails before any other setup is done.
        int method = getMethod(options, permuteReactants);
        Reactor reactor = new Reactor();
        reactor.setLicenseEnvironment("JChem Cartridge");
        reactor.setProductIndexes(prodIdxArr);
        if (standardizer != null) {
            reactor.setStandardizer(standardizer);
        }
        // The raw string shows whether the option was given at all, and the boolean gives its
        // value, defaulting to false. Only an explicitly given false conflicts with the combined
        // method.
        String allowDuplProdString = JCartReactOption.ALLOW_DUPL_PRODUCTS.getStringValue(options);
        boolean allowDuplProducts = JCartReactOption.ALLOW_DUPL_PRODUCTS.getBooleanValue(options, false);
        // The combined-product-set method always turns transform on and duplicate filtering off
        // (0). Other methods filter duplicates (1) unless they are allowed.
        if (method == METHOD_COMBINED_PRODUCTSET) {
            reactor.setTransform(true);
            if (allowDuplProdString != null && !allowDuplProducts) {
                throw new IllegalArgumentException(JCartReactOption.ALLOW_DUPL_PRODUCTS.getName()
                        + " cannot be set to 'n', if " + JCartReactOption.METHOD + " is set to 'a'");
            }
            reactor.setDuplicateFiltering(0);
        } else {
            reactor.setDuplicateFiltering(allowDuplProducts ? 0 : 1);
        }
        reactor.setOutputReactionMappingStyle(getOutputReactionMappingStyle(options));
        // The reaction is first tried as an importable molecule. Only when that import fails with
        // IOException is the raw string handed to the reactor, with the reaction ID attached when
        // one is given.
        if (!setReactionWithoutSmartsRules(reactor, reactionString, options, standardizer, method)) {
            String reactionId = SynthCodeInfo.getReactionId(null, options);
            if (reactionId == null) {
                reactor.setReactionString(reactionString);
            } else {
                reactor.setReactionString(reactionString, reactionId);
            }
        }
        Standardizer prodStandizer = getStandardizer(userId, options, JCartReactOption.PRODUCT_STANDARDIZER);
        if (prodStandizer != null) {
            reactor.setProductStandardizer(prodStandizer);
        }
        reactor.setReverse(JCartReactOption.REVERSE.getBooleanValue(options, false));
        reactor.setSingle(JCartReactOption.UNAMBIGUOUS_REACTIONS.getBooleanValue(options, false));
        reactor.setIgnoreRules(getIgnoreRules(options));
        // This must come after the reaction is set, because the reactant count is read from the
        // reactor here.
        SynthCodeInfo synthCodeInfo = new SynthCodeInfo(options, reactor.getReactantCount());
        synthCodeInfo.setComponentIDPropertyNames(reactor);
        CachedReactData rData = new CachedReactData();
        rData.setReactor(reactor);
        rData.setSynthCodeInfo(synthCodeInfo);
        rData.setPermuteReactants(permuteReactants);
        rData.setMethod(method);
        rData.setOutputType(getOutputType(options));
        rData.setIgnoreErrors(JCartReactOption.IGNORE_ERRORS.getBooleanValue(options, false));
        rData.setRemoveDuplProdRefs(JCartReactOption.REMOVE_DUPL_PROD_REFS.getBooleanValue(options, false));
        return rData;
    }

    /**
     * Reads the single-character METHOD option in either case. An absent option or 'n' gives
     * normal, 'f' fuses reactants and 'a' combines product sets. Values longer than one character
     * and any other character go to throwBadOptionValueException. 'f' and 'a' throw
     * IllegalArgumentException when permuteReactants is on.
     */
    protected int getMethod(CxOptions options, boolean permuteReactants) {
        int method = METHOD_NORMAL;
        char[] methodChar = JCartReactOption.METHOD.getValue(options);
        if (methodChar != null) {
            // METHOD can be only 'n','f','a'.
            if (methodChar.length > 1) {
                CxOptions.throwBadOptionValueException(methodChar, JCartReactOption.METHOD.getName());
            }
            switch (methodChar[0]) {
            case 'n':
            case 'N':
                method = METHOD_NORMAL;
                break;
            case 'f':
            case 'F':
                if (permuteReactants) {
                    throw new IllegalArgumentException("The permuteReactants option cannot be turned on with method \"fuse reactants\"") ;
                }
                method = METHOD_FUSEREACTANTS;
                break;
            case 'a':
            case 'A':
                if (permuteReactants) {
                    throw new IllegalArgumentException("The permuteReactants option cannot be turned on with method \"combine product sets\"") ;
                }
                method = METHOD_COMBINED_PRODUCTSET;
                break;
            default:
                CxOptions.throwBadOptionValueException(methodChar, JCartReactOption.METHOD.getName());
            }
        }
        return method;
    }

    /**
     * The option value needs a prefix, matched in any case. "config:" takes the rest as the
     * configuration text, "sql:" runs the rest as a query to fetch it, and any other prefix
     * throws. For example, "SQL:select cfg from t" runs "select cfg from t". An unset option
     * returns null, and callers then leave that standardizer unset on the reactor.
     */
    protected Standardizer getStandardizer(String userId, CxOptions options, JCartReactOption type) throws Exception {
        Standardizer standardizer = null;
        String stdrString = type.getStringValue(options);
        if (stdrString != null) {
            String directCfg = "config:";
            String sqlCfg = "sql:";
            String cfg = null;
            if (stdrString.toLowerCase().startsWith(directCfg)) {
                cfg = stdrString.substring(directCfg.length());
            } else if (stdrString.toLowerCase().startsWith(sqlCfg)) {
                String sql = stdrString.substring(sqlCfg.length());
                cfg = resolveSqlConfig(userId, sql);
            } else {
                throw new IllegalArgumentException("Standardizer option with invalid prefix: '" + stdrString + "'. ");
            }
            if (cfg != null) {
                standardizer = new Standardizer(cfg);
            }
        }
        return standardizer;
    }

    /**
     * Runs the query on a connection created for the user and decodes column 1 of the first row as
     * US-ASCII text. Further rows are ignored, and an empty result throws
     * IllegalArgumentException. The statement and then the connection are closed in finally
     * blocks, even when the query fails.
     */
    protected String resolveSqlConfig(String userId, String sql) throws Exception {
        String config = null;
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(userId, userId, true);
        Connection conn = ch.getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    throw new IllegalArgumentException(sql + " for " + JCartReactOption.STANDARDIZER.getName()
                            + ":config: returned no result");
                }
                config = new String(DatabaseTools.readBytes(rs, 1), "US-ASCII");
            } finally {
                ps.close();
            }
        } finally {
            conn.close();
            if (log.isDebugEnabled()) {
                log.debug("Connection closed");
            }
        }
        return config;
    }

    /**
     * Returns true when the string imports as a molecule and has been set on the reactor as a
     * Reaction. Returns false so the caller uses setReactionString instead. An imported molecule
     * that is not a reaction throws rather than falling back.
     */
    protected boolean setReactionWithoutSmartsRules(Reactor reactor, String reactionString, CxOptions options,
            Standardizer standardizer, int method) throws Exception {
        Molecule mol = null;
        try {
            mol = importReaction(reactionString);
        } catch (IOException io) {
            // Not importable as a molecule; the caller falls back to setReactionString.
            return false;
        }
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new Exception("Not a reaction molecule: " + reactionString);
        }
        String reactionId = SynthCodeInfo.getReactionId(rxn, options);
        Reaction reaction = createReaction(reactionId);
        // The second argument is true for the fuse-reactants and combined-product-set methods and
        // false for the normal method.
        reaction.setReaction(rxn, (method == METHOD_FUSEREACTANTS || method == METHOD_COMBINED_PRODUCTSET));
        reactor.setReaction(reaction);
        return true;
    }

    /**
     * Reads the string's US-ASCII bytes with query mode on and returns the first molecule read.
     */
    protected static Molecule importReaction(String reactionString) throws Exception {
        InputStream is =new ByteArrayInputStream(reactionString.getBytes("US-ASCII"));
        MolInputStream mis = new MolInputStream(is);
        MolImporter mi = new MolImporter(mis);
        mi.setQueryMode(true);
        return mi.read();
    }

    protected Reaction createReaction(String reactionId) {
        Reaction reaction = null;
        if (reactionId == null) {
            reaction = new Reaction();
        } else {
            reaction = new Reaction(reactionId);
        }
        return reaction;
    }

    /**
     * Builds a bit mask from the letters r (1), s (2) and t (4) found anywhere in the option
     * value. For example, "rt" gives 1|4 = 5. Other letters are ignored, and an unset option gives
     * 0.
     */
    protected int getIgnoreRules(CxOptions options) {
        int rulesToIgnore = 0;
        String str = JCartReactOption.IGNORE_RULES.getStringValue(options);
        if (str != null) {
            if (str.indexOf("r") != -1)
                rulesToIgnore |= 1;
            if (str.indexOf("s") != -1)
                rulesToIgnore |= 2;
            if (str.indexOf("t") != -1)
                rulesToIgnore |= 4;
        }
        return rulesToIgnore;
    }

    /**
     * An absent value or "products" in any case gives OUTPUT_TYPE_PRODUCTS, and "reaction" gives
     * OUTPUT_TYPE_REACTION. Any other value throws IllegalArgumentException naming the option.
     */
    protected int getOutputType(CxOptions options) {
        JCartReactOption outputTypeOpt = JCartReactOption.OUTPUT_TYPE;
        String typeString = outputTypeOpt.getStringValue(options);
        if (typeString == null) {
            return OUTPUT_TYPE_PRODUCTS;
        }
        if (typeString.compareToIgnoreCase("products") == 0) {
            return OUTPUT_TYPE_PRODUCTS;
        }
        if (typeString.compareToIgnoreCase("reaction") == 0) {
            return OUTPUT_TYPE_REACTION;
        }
        throw new IllegalArgumentException("Invalid value for " + outputTypeOpt.getName() + ": " + typeString);
    }

    /**
     * Maps "changing", "complete" and "matching", in any case, to 1, 2 and 3. An unset option or
     * any other value leaves 0.
     */
    protected int getOutputReactionMappingStyle(CxOptions options) {
        int mappingStyle = 0; // the default mapping style.
        String mapStyleString = JCartReactOption.OUT_REACTION_MAPSTYLE.getStringValue(options);
        if (mapStyleString == null) {
            return mappingStyle;
        }
        if (mapStyleString.equalsIgnoreCase("changing")) {
            mappingStyle = 1;
        } else if (mapStyleString.equalsIgnoreCase("complete")) {
            mappingStyle = 2;
        } else if (mapStyleString.equalsIgnoreCase("matching")) {
            mappingStyle = 3;
        }
        return mappingStyle;
    }

    /**
     * Standalone check that imports a fixed reaction string in query mode the same way
     * importReaction does. It prints the molecule to standard error, or prints the stack trace and
     * exits with status 1 on failure.
     */
    public static void main(String[] args) {
        String reactionString = "[#6:3][C:2]([#17,#35:6])=[O:1].[H:7][N:4]([#1,#6:8])[#1,#6:5]>>[#6:3][C:2](=[O:1])[N:4]([#1,#6:8])[#1,#6:5].[#17,#35:6][H:7]";
        Molecule mol = null;
        try {
            InputStream is =new ByteArrayInputStream(reactionString.getBytes("US-ASCII"));
            MolInputStream mis = new MolInputStream(is);
            MolImporter mi = new MolImporter(mis);
            mi.setQueryMode(true);
            mol = mi.read();            
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.err.println("mol=" + mol);
    }
}
