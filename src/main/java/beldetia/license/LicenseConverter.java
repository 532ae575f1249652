/*
 * Expands one License into a list of TechnicalLicense entries, each pairing a product name with an
 * environment and carrying the license's expiration, which LicenseStateChecker copies onto it.
 * convert picks a bundle routine by exact match on the software name, and the routine adds the
 * main product plus any bundled components and plugins, some under fixed environment names.
 * Software with no routine yields a single entry. Every routine appends to one static list, which
 * convert clears first and returns as is, so each result is overwritten by the next call.
 */
package beldetia.license;

import java.util.ArrayList;

public class LicenseConverter {
  /**
   * Same product name strings as the product constants in LicenseGlobals, held as an array.
   */
  static String[] products = new String[] { "Marvin Applets", "Marvin Beans",
      "Instant JChem","JChem Base","JChem Cartridge",
      "Standardizer","Screen","Reactor","Fragmenter", "JKlustor", "Metabolizer",
      "Markush Search", "Name to Structure", "Structure to Name", "JChem for Excel",
      "Calculations Pack", "Web Services Server" };
  
  /**
   * addCalculatorPlugins walks these 12 names in this order, adding one technical license per
   * name.
   */
  static String[] plugins = new String[] {
    "Protonation Plugin Group", 
    "Partitioning Plugin Group",
    "Charge Plugin Group",
    "Isomers Plugin Group",
    "Conformation Plugin Group",
    "Geometry Plugin Group",
    "Huckel Analysis Plugin",
    "Refractivity Plugin",
    "HBDA Plugin",
    "Markush Enumeration Plugin",
    "IUPAC Naming Plugin",
    "Structural Frameworks Plugin"
  };
  
  /**
   * Shared result list; convert returns this list itself, not a copy, so a caller's list is
   * emptied and refilled by the next convert.
   */
  private static ArrayList<TechnicalLicense> technicalLicenses = new ArrayList<TechnicalLicense>();

  /**
   * Synchronized because every helper writes to the shared static list; the helpers are private
   * and reached only through this method.
   */
  public static synchronized ArrayList<TechnicalLicense> convert(License lic) {
    // Without clearing, entries from earlier conversions would pile up in the shared list.
    technicalLicenses.clear();
    String integration = lic.getRestriction("Integrated With");
    // A missing "Integrated With" restriction becomes an empty string, so the environment passed
    // on is never null.
    integration = integration == null ? "" : integration;
    if (lic.getSoftware().equals("Screen")) {
      convertScreenLicense(lic, integration);
    } else if (lic.getSoftware().equals("Reactor")) {
      convertReactorLicense(lic, integration);
    } else if (lic.getSoftware().equals("JKlustor")) {
      convertJKlustorLicense(lic, integration);
      
    } else if (lic.getSoftware().equals("Standardizer")) {
      convertStandardizerLicense(lic, integration);
      
    } else if (lic.getSoftware().equals("Fragmenter")) {
      convertFragmenterLicense(lic, integration);
    } else if (lic.getSoftware().equals("Metabolizer")) {
      convertMetabolizerLicense(lic, integration);
      
    } else if (lic.getSoftware().equals("Partitioning Plugin Group")) {
      addTechnicalLicense(lic, "Partitioning Plugin Group", integration);
      // Partitioning also grants the Isomers group, under its own fixed environment rather than
      // the licensee's integration.
      addTechnicalLicense(lic, "Isomers Plugin Group", "LicenseEnvironmentForPartitioningPluginGroup");
      
    } else if (lic.getSoftware().equals("JChem Base")) {
      convertJChemBaseLicense(lic, integration);
      
    } else if (lic.getSoftware().equals("JChem Cartridge")) {
      convertJChemCartridgeLicense(lic, integration);
      
    } else if (lic.getSoftware().equals("Instant JChem")) {
      convertIJCLicense(lic, integration);
      
    } else if(lic.getSoftware().equals("JChem for Excel")) {
      convertJChemForExcelLicense(lic, integration);
      
    } else if(lic.getSoftware().equals("Markush Search")) {
      convertMarkushSearchLicense(lic, integration);
      
    } else if(lic.getSoftware().equals("Calculations Pack")) {
      convertCalculationsPackLicense(lic, integration);
      
    } else {
      // Unmatched software gives exactly one entry, e.g. "Marvin Beans" becomes ("Marvin Beans",
      // integration).
      addTechnicalLicense(lic, lic.getSoftware(), integration);
    }
    
    return technicalLicenses;
  }
  
  /**
   * Entries appear in the list in call order, each with the expiration of the source license.
   */
  private static void addTechnicalLicense(License lic, String product, String environment) {
    TechnicalLicense tlic = new TechnicalLicense(product, environment);
    LicenseStateChecker.setExpirationTime(lic, tlic);
    technicalLicenses.add(tlic);
  }
  
  /**
   * Always adds four entries; a "Professional" edition adds Optimize Metrics as a fifth.
   */
  private static void convertScreenLicense(License lic, String env) {
    addTechnicalLicense(lic, "Screen", env);
    addTechnicalLicense(lic, "Molecular Descriptors", env);
    addTechnicalLicense(lic, "Pharmacophore Recognition", env);
    addTechnicalLicense(lic, "Structure search", env);
    String bsp = lic.getRestriction("B/S/P/E");
    // The edition is read from "B/S/P/E" first, falling back to "B/S/P" when that restriction is
    // absent.
    if (bsp == null) bsp = lic.getRestriction("B/S/P");
    // Exact, case-sensitive match; a null or any other edition skips the extra entry.
    if (bsp != null && bsp.equals("Professional")) {
      addTechnicalLicense(lic, "Optimize Metrics", env);
    }
  }
  
  /**
   * Non-Professional gives one entry; Professional gives 1 + 4 + 12 plugins = 17, including a
   * second Reactor entry under the "JChem Cartridge" environment.
   */
  private static void convertReactorLicense(License lic, String env) {
    addTechnicalLicense(lic, "Reactor", env);
    String bsp = lic.getRestriction("B/S/P/E");
    if (bsp == null) bsp = lic.getRestriction("B/S/P");
    if (bsp != null && bsp.equals("Professional")) {
      addTechnicalLicense(lic, "Reactor", "JChem Cartridge");
      addTechnicalLicense(lic, "Synthesizer", env);
      addTechnicalLicense(lic, "Standardizer", "ReactorLicenseEnvironmentForProfessionalUse");
      addTechnicalLicense(lic, "Structure search", "ReactorLicenseEnvironmentForProfessionalUse");
      addCalculatorPlugins(lic, "ReactorLicenseEnvironmentForProfessionalUse", false);      
    }
  }
  
  private static void convertJKlustorLicense(License lic, String env) {
    addTechnicalLicense(lic, "JKlustor", env);
    addTechnicalLicense(lic, "Molecular Descriptors", env);
    
    String bsp = lic.getRestriction("B/S/P/E");
    if (bsp == null) bsp = lic.getRestriction("B/S/P");
    // Here the bonus applies only to "Standard", turning 2 entries into 6; "Professional" gets
    // just the 2.
    if (bsp != null && bsp.equals("Standard")) {
      addTechnicalLicense(lic, "Pharmacophore Recognition", env);
      addTechnicalLicense(lic, "R-Group Decomposition", env);
      addTechnicalLicense(lic, "Library MCS", env);
      addTechnicalLicense(lic, "Structure search", env);
    }
  }
  
  private static void convertStandardizerLicense(License lic, String env) {
    addTechnicalLicense(lic, "Standardizer", env);
    addTechnicalLicense(lic, "Isomers Plugin Group", "StandardizerLicenseEnvironment");
  }
  
  private static void convertFragmenterLicense(License lic, String env) {
    addTechnicalLicense(lic, "Fragmenter", env);
    addTechnicalLicense(lic, "R-Group Decomposition", env);
    addTechnicalLicense(lic, "Structure search", env);
  }
  
  /**
   * Before adding entries, hands the "Search/Min" restriction, possibly null, to the LicenseReader
   * singleton; lic.getSoftware() here is always "JChem Base".
   */
  private static void convertJChemBaseLicense(License lic, String env) {
    LicenseReader.getInstance().setJChemSearchPerMin(lic.getRestriction("Search/Min"));
    addTechnicalLicense(lic, lic.getSoftware(), env);
    addTechnicalLicense(lic, "Structure search", env);
  }
  
  private static void convertJChemCartridgeLicense(License lic, String env) {
    addTechnicalLicense(lic, "JChem Cartridge", env);
    addTechnicalLicense(lic, "Structure search", env);
  }
  
  private static void convertJChemForExcelLicense(License lic, String env) {
    addTechnicalLicense(lic, "JChem for Excel", env);
    addTechnicalLicense(lic, "Structure search", env);
    addTechnicalLicense(lic, "R-Group Decomposition", "RGroupModuleInternalUsageWithJChemForExcel");
    addTechnicalLicense(lic, "JChem Base", "JChemForExcelLicenseEnvironment");
    // Together: 4 entries plus 12 plugins = 16.
    addCalculatorPlugins(lic, "JChemForExcelLicenseEnvironment", false);
  }
  
  private static void convertIJCLicense(License lic, String env) {
    addTechnicalLicense(lic, "Instant JChem", env);
    addTechnicalLicense(lic, "Standardizer", "InstantJChemLicenseEnvironment");
    addTechnicalLicense(lic, "JChem Base", "InstantJChemLicenseEnvironment");
    addTechnicalLicense(lic, "Structure search", env);
    // Unlike Screen and Reactor, only "B/S/P/E" is read, with no fallback to "B/S/P".
    String bsp = lic.getRestriction("B/S/P/E");
    if (bsp != null && bsp.equals("Professional")) {
      // Professional adds the Calculations Pack bundle (14 entries) and 11 more plugins under the
      // Instant JChem environment, for 4 + 14 + 11 = 29 entries.
      convertCalculationsPackLicense(lic, env);
      addCalculatorPlugins(lic, "InstantJChemLicenseEnvironment", true);
    }
  }
  
  private static void convertMarkushSearchLicense(License lic, String env) {
    addTechnicalLicense(lic, "Markush Search", env);
    addTechnicalLicense(lic, "Structure search", env);
  }
  
  /**
   * Gives 1 + 1 + 12 = 14 entries; the main entry takes the caller's environment, which for
   * Instant JChem is that license's integration.
   */
  private static void convertCalculationsPackLicense(License lic, String env) {
    addTechnicalLicense(lic, "Calculations Pack", env);
    addTechnicalLicense(lic, "Standardizer", "CalculationsPackEnvironmentForInternalUsages");
    addCalculatorPlugins(lic, "CalculationsPackEnvironmentForInternalUsages", false);
  }
  
  /**
   * Gives 4 + 12 = 16 entries, all bundled ones under one fixed environment.
   */
  private static void convertMetabolizerLicense(License lic, String env) {
    addTechnicalLicense(lic, "Metabolizer", env);
    addTechnicalLicense(lic, "Reactor", "MetabolizerLicenseEnvironmentForInternalUsages");
    addTechnicalLicense(lic, "Standardizer", "MetabolizerLicenseEnvironmentForInternalUsages");
    addTechnicalLicense(lic, "Structure search", "MetabolizerLicenseEnvironmentForInternalUsages");    
    addCalculatorPlugins(lic, "MetabolizerLicenseEnvironmentForInternalUsages", false);
  }
  
  private static void addCalculatorPlugins(License lic, String env, boolean exceptCPG) {
    for (int i=0; i < plugins.length; i++) {
      // When exceptCPG is true only the Conformation group is skipped, so 11 of the 12 plugins are
      // added.
      if (exceptCPG && plugins[i].equals("Conformation Plugin Group"))continue;
      addTechnicalLicense(lic, plugins[i], env);
    }
  }

}
