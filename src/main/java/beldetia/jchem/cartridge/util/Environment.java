/*
 * Collects the host JVM vendor and versions plus the JChem library versions when it is
 * constructed, and hands them out through getters and a text summary. The JChem versions are read
 * by reflection from static fields, and any failure there aborts construction. The JDBC driver
 * version needs a database connection, so getDescription fetches it on its first call and caches
 * it. getInstance lazily shares one instance.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates Information on Runtime Environment.
 */
public class Environment {
    private static Log log = LogFactory.getLog(Environment.class);

    /**
     * checkJavaVmVendor matches these as prefixes of java.vm.vendor.
     */
    public final static String[] SUPPORTED_JAVAVM_VENDORS = new String[]{
        "Sun Microsystems Inc.",
        "Hewlett-Packard Company"
        };
    /**
     * Compared as a string by checkJavaVmVersion.
     */
    public final static String REQUIRED_JAVAVM_VERSION = "1.4.2";

    private static Environment instance;

    
    /**
     * Synchronized, so concurrent first calls create only one shared instance.
     */
    static synchronized public Environment getInstance() {
        if(instance == null) {
            instance = new Environment();
        }

        return instance;
    }

    /**
     * Copied from system properties by identifyHostJvm, so each value is null if the property is
     * unset.
     */
    private String vmVersion, javaVersion, vmVendor;
    private String jchemVersion;
    private int jchemIndexVersion;
    private String jdbcDriverVersion;

    
    /**
     * Gathers Information on the host Java VM and the JChem version.
     */
    public Environment() {
        identifyHostJvm();
        identifyJChemVersion();
    }
    
    
    private void identifyHostJvm() {
        vmVendor = System.getProperty("java.vm.vendor");
        javaVersion = System.getProperty("java.version");
        vmVersion = System.getProperty("java.vm.version");

        if(log.isDebugEnabled())
            log.debug("java.vm.vendor=" + vmVendor + ", java.version=" + javaVersion + ", java.vm.version=" + vmVersion);
    }
    
    
    /**
     * Reads JCHEM_VERSION and JCHEM_TABLE_VERSION as static fields of beldetia.jchem.VersionInfo.
     * A missing class, a missing field or a wrong type is logged and rethrown as a
     * RuntimeException, which makes the constructor fail.
     */
    private void identifyJChemVersion() {
        try {
            Class vinfo = Class.forName("beldetia.jchem.VersionInfo");
            Field jcVersionField = vinfo.getField("JCHEM_VERSION");
            Object jcVersion = jcVersionField.get(null);
            jchemVersion = (String)jcVersion;
            Field jcTableVersionField = vinfo.getField("JCHEM_TABLE_VERSION");
            jchemIndexVersion = jcTableVersionField.getInt(null);
        } catch (final Throwable throwable) {
            if (log.isErrorEnabled()) {
                log.error("error", throwable);
            }
            throw new RuntimeException("Problem identifying versions", throwable);
        }

    }


    /**
     * Throws an Exception if host JVM is not as required.
     */
    private void checkJavaVmVendor() {
        // Collects the names already tried, which is every supported vendor by the time the loop
        // reaches the throw, so the error lists them all.
        StringBuffer unMatchedVendor = new StringBuffer();
        for(int ix = 0; ix < SUPPORTED_JAVAVM_VENDORS.length; ix++) {
            String supportedVmVendor = SUPPORTED_JAVAVM_VENDORS[ix];
            if(vmVendor.startsWith(supportedVmVendor)) {
                return;
            }

            if(unMatchedVendor.length() > 0) {
                unMatchedVendor.append(", ");
            }

            unMatchedVendor.append(supportedVmVendor);
        }

        throw new RuntimeException("Java VM vendor " + vmVendor + " does not match any of " + unMatchedVendor.toString());
    }


    /**
     * Throws an Exception if the host JVM is older than required.
     */
    private void checkJavaVmVersion() {
        // String.compareTo works character by character, not numerically. "1.5.0" passes because
        // '5' sorts after '4', while "1.4.1" fails at its last digit.
        if(vmVersion.compareTo(REQUIRED_JAVAVM_VERSION) < 0) {
            String s = vmVersion + ", required Java VM version: " + REQUIRED_JAVAVM_VERSION + " or newer";
            throw new RuntimeException(s);
        }
    }

  

    /**
     * Synchronized with itself, so two callers cannot both open a connection to fill
     * jdbcDriverVersion. Once it is non-null, no further connection is made.
     */
    synchronized public String getDescription(String userName) throws Exception {
        if(jdbcDriverVersion == null) {
            identifyJdbcDriverVersion(userName);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Java VM vendor: " + vmVendor).append("\n");
        sb.append("Java version: " + javaVersion).append("\n");
        sb.append("Java VM version: " + vmVersion).append("\n");
        sb.append("JChem version: " + jchemVersion).append("\n");
        sb.append("JChem Index version: " + jchemIndexVersion).append("\n");
        sb.append("JDBC driver version: " + jdbcDriverVersion).append("\n");

        return sb.toString();
    }


    private void identifyJdbcDriverVersion(String userName) throws Exception {
        // The connection is closed in the finally block even when reading the metadata fails. An
        // exception from here propagates out of getDescription and leaves the version null, so a
        // later call retries.
        Connection conn = JCartConnectionManager.getInstance().createConnectionHandler(userName, null, true).getConnection();
        try {
            DatabaseMetaData metaData = conn.getMetaData();

            jdbcDriverVersion = metaData.getDriverVersion();
            if(log.isInfoEnabled()) {
                log.info("JDBC driver version: " + jdbcDriverVersion);
            }
        } finally {
            conn.close();
        }
    }


    public String getVmVersion() {
        return vmVersion;
    }


    public String getJavaVersion() {
        return javaVersion;
    }


    public String getVmVendor() {
        return vmVendor;
    }


    public String getJchemVersion() {
        return jchemVersion;
    }


    public int getJchemIndexVersion() {
        return jchemIndexVersion;
    }


    public String getJdbcDriverVersion() {
        return jdbcDriverVersion;
    }

}
