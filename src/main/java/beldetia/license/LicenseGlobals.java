/*
 * Shared string constants naming products, calculator plugins and bundled components; the values
 * are the exact strings LicenseConverter compares against and emits as technical license products,
 * so changing one changes which licenses match.
 */
package beldetia.license;

public class LicenseGlobals {
  /**
   * Product names, matching the entries of LicenseConverter's products array except IQSAR and 3D
   * QSAR.
   */
  public static final String MARVIN_APPLETS = "Marvin Applets";
  public static final String MARVIN_BEANS = "Marvin Beans";
  public static final String INSTANT_JCHEM = "Instant JChem";
  public static final String JCHEM = "JChem Base";
  public static final String CARTRIDGE = "JChem Cartridge";
  public static final String STANDARDIZER = "Standardizer";
  public static final String SCREEN = "Screen";
  public static final String REACTOR = "Reactor";
  public static final String FRAGMENTER = "Fragmenter";
  public static final String JKLUSTOR = "JKlustor";
  public static final String METABOLIZER = "Metabolizer";
  /**
   * IQSAR and 3D QSAR have no bundle routine, so convert turns each into a single entry.
   */
  public static final String IQSAR = "IQSAR";
  public static final String QSAR = "3D QSAR";
  public static final String MARKUSH_SEARCH = "Markush Search";
  public static final String NAME_TO_STRUCTURE = "Name to Structure";
  public static final String STRUCTURE_TO_NAME = "Structure to Name";
  public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
  public static final String CALCULATIONS_PACK = "Calculations Pack";
  public static final String SOAP = "Web Services Server";
  
  /**
   * The protonation plugin group.
   */
  public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
  
  /**
   * The partitioning plugin group.
   */
  public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
  
  /**
   * The charge plugin group.
   */public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group"; 
  
  /**
   * The isomers plugin group.
   */
  public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group"; 
  
  /**
   * The conformation plugin group.
   */
  public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group"; 

  /**
   * The geometry plugin group.
   */  
  public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";  
  
  /**
   * The huckel analysis plugin
   */
  public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
  
  /**
   * The refractivity plugin
   */  
  public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
  
  /**
   * The HBDA plugin
   */
  public static final String HBDA_PLUGIN = "HBDA Plugin";
  
  /**
   * The Markush enumeration plugin
   */
  public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
  
  /**
   * Not in LicenseConverter's plugins array, so addCalculatorPlugins never adds it.
   */
  public static final String SOLUBILITY_PLUGIN = "Solubility Plugin";
  
  /**
   * Included in the plugin set that addCalculatorPlugins grants.
   */
  public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";
  
  public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";
  
  /*
   * Components
   */
  public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
  /**
   * Bundled components, e.g. Screen adds Molecular Descriptors and Pharmacophore Recognition
   * alongside itself.
   */
  public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
  public static final String SYNTHESIZER = "Synthesizer";
  public static final String RGROUP_DECOMPOSITION = "R-Group Decomposition";
  public static final String OPTIMIZE_METRICS = "Optimize Metrics";
  public static final String LIBRARY_MCS = "Library MCS";
  /**
   * Lower-case "search" matters, since names are compared and emitted exactly.
   */
  public static final String MOLSEARCH = "Structure search";

}
