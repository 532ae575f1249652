/*
 * Supplies per-operator optimizer cost factors. getCostFactor maps an operator to its sloppy name
 * and first checks a static in-memory map filled by setVolatileCostEstimation. It then falls back
 * to master properties, trying an index-specific key in the index schema and then a default key in
 * the cartridge owner schema. It picks the index or function CostFactors and its cpu, io or net
 * component, then scales the value by the search options. storeDefaultCostFactors writes the
 * built-in defaults under the same "cost.factors.<sloppy>.default" keys the lookup reads.
 */
package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.util.HashMap;
import java.util.Map;

public class JcOptCosts {
    /**
     * Positions match COST_TYPE_INDEX and COST_TYPE_FUNC, and getCostFactor matches the caller's
     * string against these entries.
     */
    public static final String[] COST_TYPE_STRINGS = new String[] {"index", "func"};
    public static final int COST_TYPE_INDEX = 0;
    public static final int COST_TYPE_FUNC  = 1;
    
    /**
     * Indexed by the RESOURCE_ constants; names must match exactly and in lower case.
     */
    public static final String[] RESOURCE_STRINGS = new String[] {"cpu", "io", "net"};
    public static final int RESOURCE_CPU     = 0;
    public static final int RESOURCE_IO      = 1;
    public static final int RESOURCE_NETWORK = 2;

    private static final JCartLogger logger = JCartLogger.getLogger(JcOptCosts.class);
    
    /**
     * Holds the single built-in entry: COMPARE with index factors 1.5e6, 0.5, -1 and function
     * factors 1e7, 0, 0.
     */
    public static final OperatorCostFactors defaultCostEstimations[] = new OperatorCostFactors[] {
        new OperatorCostFactors("COMPARE", new CostFactors(1.5e6, 0.5, -1.), new CostFactors(1.e7, 0.0, 0.0))
    };

    /**
     * Keyed by sloppy operator name. A later entry for the same name replaces the earlier one, and
     * entries take priority over stored properties.
     */
    private static final Map<String, Object> costEstimationCache = new HashMap<>();
    
    private JcOptCosts() {
    }

    private static void cache(OperatorCostFactors ocf) {
        String opName = ocf.getOpName().getSloppyName();
        costEstimationCache.put(opName, ocf);
        if (logger.isDebugEnabled()) {
            logger.debug("costEstimation set for " + opName);
        }
    }
    
    /**
     * Volatile because the factors go only into the static map, not into master properties.
     */
    public static void setVolatileCostEstimation(String opName, 
            double idxCpuCost, double idxIoCost, double idxNetCost,
            double funcCpuCost, double funcIoCost, double funcNetCost) {
        if (logger.isDebugEnabled()) {
            logger.debug("setVolatileCostEstimation(" +
                    "opName=" + opName + ", " + 
                    idxCpuCost + ", " + idxIoCost + ", " + idxNetCost + ", " + 
                    funcCpuCost + ", " + funcIoCost + ", " + funcNetCost +
                    ")");
        }
        OperatorCostFactors ocf = new OperatorCostFactors(opName, 
                new CostFactors(idxCpuCost, idxIoCost, idxNetCost), 
                new CostFactors(funcCpuCost, funcIoCost, funcNetCost));
        
        cache(ocf);
    }

    /**
     * Any resource other than "cpu", "io" or "net" throws IllegalArgumentException.
     */
    private static double getCostFactor(CostFactors c, String resource) {
        if(resource.equals(JcOptCosts.RESOURCE_STRINGS[JcOptCosts.RESOURCE_CPU])){
            return c.getCpuCost();
        } else if(resource.equals(JcOptCosts.RESOURCE_STRINGS[JcOptCosts.RESOURCE_IO])) {
            return c.getIoCost();
        } else if(resource.equals(JcOptCosts.RESOURCE_STRINGS[JcOptCosts.RESOURCE_NETWORK])) {
            return c.getNetworkCost();
        } else {
            throw new IllegalArgumentException("Unknown resource type: " + resource);
        }
    }

    public static double getCostFactor(String costType, String opName,
            String options, 
            String resource,
            String idxSchema, String idxName) throws Exception {
        
        if(logger.isDebugEnabled()) {
            logger.debug("getCostFactor(" +
                    "costType=" + costType + ", " + 
                    "opName=" + opName + ", " + 
                    "options=" + options + ", " + 
                    "resource=" + resource + ", " + 
                    "idxSchema=" + idxSchema + ", " + 
                    "idxName=" + idxName + 
                    ")");
        }
            
        // EQUALS is costed as a JC_COMPARE search of type "p"
        String sloppy = SloppyOperatorName.getMatchingSloppy(opName);
        // Both opName and options are replaced, so options the caller passed for EQUALS are
        // dropped.
        if(sloppy.equals("EQUALS")) {
            opName = "JC_COMPARE";
            options = "t:p";
        }
        
        // -1 marks that no factors were found and is returned unscaled.
        double cf = -1;
        OperatorCostFactors ocf = getCostFactorsFromCache(opName);
        if(ocf == null) {
            ocf = getStoredCostFactorFrom(opName, idxSchema, idxName);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Found cached cost factors");
            }
        }
        if(ocf == null) {
            cf = -1;
        } else {
            // Cost type is matched against COST_TYPE_STRINGS; anything else is logged and thrown.
            if(costType.equals(JcOptCosts.COST_TYPE_STRINGS[JcOptCosts.COST_TYPE_INDEX])) {
                cf = getCostFactor(ocf.getIndexCosts(), resource);
            } else if(costType.equals(JcOptCosts.COST_TYPE_STRINGS[JcOptCosts.COST_TYPE_FUNC])) {
                cf = getCostFactor(ocf.getFuncCosts(), resource);
            } else {
                String errMsg = "Uknown cost type: " + costType;
                if (logger.isErrorEnabled()) {
                    logger.error(errMsg);
                }
                throw new IllegalArgumentException(errMsg);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Found persistent cost factor: " + cf);
            }
        }
        // A real factor equal to -1, such as the default COMPARE index network cost, also skips
        // scaling.
        if (cf != -1 && options != null) {
            CxOptions jcOptions = new CxOptions(options);
            // For search type "p" an index factor is cut to three quarters, so 1.5e6 becomes
            // 1.125e6.
            if (costType.equals("index")) {                
                String searchType = jcOptions.getStringValue("t");
                if ("p".equalsIgnoreCase(searchType)) {
                    cf = 0.75 * cf;
                }
            }
            // apply costType Options
            String costOptString = jcOptions.getStringValue(costType + "Cost");
            if (costOptString != null) {
                // A non-numeric value throws NumberFormatException.
                double costOption = Double.parseDouble(costOptString);
                cf = cf * costOption;
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("getCostFactor(...) returning " + cf + "...");
        }
        return cf;
    }

    private static OperatorCostFactors getCostFactorsFromCache(String opName) {
        String sloppy = SloppyOperatorName.getMatchingSloppy(opName);
        return (OperatorCostFactors)costEstimationCache.get(sloppy);
    }

    /**
     * For operator COMPARE, schema S and index I, the first key is "cost.factors.<sloppy>.S.I",
     * read from S; the ".default" key is read from the owner schema.
     */
    private static OperatorCostFactors getStoredCostFactorFrom(String opName,
            String idxSchema, String idxName) throws Exception {
        String keyRoot = getKeyRoot(opName);
        String idxSpecKey = keyRoot + "." + idxSchema + "." + idxName;
        String costFactorsStr = JcMetaDataFunctions.getMasterProperty(idxSchema, idxSpecKey);
        if(costFactorsStr == null) {
            String defaultKey = keyRoot + ".default";
            costFactorsStr = JcMetaDataFunctions.getMasterProperty(DbContext.getCartOwnerSchema(), defaultKey);
        }
        if(costFactorsStr == null){
            if (logger.isInfoEnabled()) {
                logger.info("No cost factor at all for " + keyRoot);
            }
            return null;
        } else {
            return new OperatorCostFactors(opName, costFactorsStr);
        }
    }
    
    /**
     * Each value is stored as ocf.toString(), the string that getStoredCostFactorFrom later passes
     * to the OperatorCostFactors constructor.
     */
    public static void storeDefaultCostFactors() throws Exception {
        for (int i = 0; i < defaultCostEstimations.length; i++) {
            OperatorCostFactors ocf = defaultCostEstimations[i];
            String key = getKeyRoot(ocf.getOpName().getSloppyName())
                + ".default";
            String value = ocf.toString();
            JcMetaDataFunctions.setMasterProperty(DbContext.getCartOwnerSchema(), key, value);
        }
    }
    
    private static String getKeyRoot(String opName) {
        return "cost.factors." + SloppyOperatorName.getMatchingSloppy(opName);
    }

    /**
     * Prints 10000.0, from 1.0E7 divided by 1e3.
     */
    public static void main(String[] args) {
        System.out.println(Double.parseDouble("1.0E7")/1.e3);
    }

}
