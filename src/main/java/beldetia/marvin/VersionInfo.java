/*
 * Reads the version, major version and build date once, at class loading, from two properties
 * files on the classpath. Any value whose file or key cannot be read becomes unknown. It also
 * computes a flag for accepted Java runtimes, and main prints the version with the build date.
 */
package beldetia.marvin;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {


    /**
     * Set once in the static block and exposed only through buildDate().
     */
    private static final String build_date;

    private static final String versionFileName = "/beldetia/marvin/version.properties";
    private static final String buildDateFileName =   "/beldetia/marvin/build_date.properties";
    public static String MARVIN_VERSION;
    public static String MARVIN_MAJOR_VERSION;

    
    public static String buildDate(){
        return build_date;
    }
    

    static {
        // read the properties files
       String ver = null;
       String mver = null;
       // Any failure while loading, including a missing resource, is swallowed; values not read
       // stay null and become unknown below.
       try{
           InputStream is = VersionInfo.class.getResourceAsStream(versionFileName);
           Properties p = new Properties();
           p.load(is);
           
           ver = p.getProperty("VERSION");
           mver = p.getProperty("MAJOR_VERSION");
       }
       catch (Throwable thw){
           // ignored, falls back to "unknown"
       }
       if (ver == null){
           ver = "unknown";
       }
        if (mver == null){
           mver = "unknown";
       }
       MARVIN_VERSION = ver;
       MARVIN_MAJOR_VERSION = mver;       
        
       String bdate = null;
       // Read separately, so a missing build date file does not affect the version values already
       // set.
       try{
           InputStream is = VersionInfo.class.getResourceAsStream(buildDateFileName);
           Properties p = new Properties();
           p.load(is);
           
           bdate = p.getProperty("BUILD_DATE");                 
       }
       catch (Throwable thw){
           // ignored, falls back to "unknown"
       }
       if (bdate == null){
           bdate = "unknown";
       }
       
       build_date = bdate;
       
    }

     
    /**
     * java.version is compared as a string, character by character, against 1.4.2, and the vendor
     * must match one of the listed names, the second only on Mac OS X.
     */
    public static final boolean IS_SUPPORTED_JAVA =  System.getProperty("java.version").compareTo("1.4.2") >= 0 &&
            (System.getProperty("java.vendor").equals("Sun Microsystems Inc.") ||
            (System.getProperty("os.name").equals("Mac OS X") &&
            System.getProperty("java.vendor").equals("Apple Computer, Inc."))
            );


    /**
     * Prints the version and build date, with unknown standing in for any value that could not be
     * read.
     */
    public static void main(String[] args) {

        System.out.println("\nMarvin version: " + MARVIN_VERSION + " (build: " + buildDate() + ")");

    }
}
