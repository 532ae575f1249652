/*
 * Extends the installer parameters with the upgrade-only inputs: the old JChem home, the staging
 * schema login and the index-rebuild choice. loadParams picks these out of the loaded parameter
 * map by key. isOldJChem50OrLater checks the old home on disk, and checkStagingSchema requires the
 * staging schema to be empty.
 */
package beldetia.jchem.cartridge.install;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Handles parameters needed during upgrade.
 */
public class UpgradeParameters extends InstallParameters {
	
	public static final Logger logger =
		Logger.getLogger(UpgradeParameters.class.getName());
	
	public ParamProperties pathToOldJChem;
	public ParamProperties stagingSchema;
	public ParamProperties stagingSchemaPassword;
	public ParamProperties rebuildIndexes;
	
	/**
	 * The major version number of SQL*Plus.
	 */
	public int sqlPlusMajorVersion;
	
	public UpgradeParameters () throws Exception {
		super();
	}
		
	/**
	 * This version of the method adds the properties defined here.
	 */
	protected Map loadParams(String resourceName) throws IOException {
		// Each field is looked up by its key; a key missing from the resource leaves that field
		// null.
		Map params = super.loadParams(resourceName);
		pathToOldJChem = (ParamProperties) params.get("path.to.old.jchem");
		stagingSchema = (ParamProperties) params.get("staging.schema");
		stagingSchemaPassword = (ParamProperties) params.get("staging.password");
		rebuildIndexes = (ParamProperties) params.get("rebuild.indexes");
		return params;
	}
	
	/**
	 * During upgrading only checks that the jcart owner can log in.
	 */
	public void checkJCartOwnerLogin() throws SQLException {
		checkLogin(jcartOwnerLogin, jcartOwnerPassword);
	}

	public void checkStagingSchema() throws SQLException {
		checkSchemaIsEmpty(stagingSchema, stagingSchemaPassword);
	}

	/**
	 * Throws IllegalArgumentException when the path is not an existing directory, or when
	 * lib/jchem.jar is absent or is a directory. Returns true only when the cartridge properties
	 * file exists as a regular file.
	 */
	public boolean isOldJChem50OrLater() throws IOException  {
		File oldJChemHome = new File(pathToOldJChem.getUserInput());
		if (!oldJChemHome.exists() || !oldJChemHome.isDirectory())
			throw new IllegalArgumentException( oldJChemHome.getCanonicalPath()
					+ " doesn't either exist or is not a directory");
		File libDir = new File(oldJChemHome, "lib");
		File jchemJarFile = new File(libDir, "jchem.jar");
		if (!jchemJarFile.exists() || jchemJarFile.isDirectory())
			throw new IllegalArgumentException( oldJChemHome.getCanonicalPath()
					+ " doesn't appear to be a JChem home directory.");
		File cartProp = InstallParameters.jchemHomeToCartPropFile(
				new File(pathToOldJChem.getUserInput()));
		return cartProp.isFile();
	}

}
