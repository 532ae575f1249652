package beldetia.jchem.cartridge.server;

import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.util.RuntimeUtils;
import beldetia.util.concurrent.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Bootstrapper for the server: launches the server administration
 * process in a separate VM.
 * 
 */
public class Bootstrapper {
	
	public static final Logger logger = Logger.getLogger(Bootstrapper.class.getName());
	
    public static Map envvars;
	
	private static String getServerProperty(String key) throws IOException
	{
		return JChemCartProperties.getInstance().getProperty(key);
	}
	
	private static String getLogConfigClassName()
	{
		return "beldetia.jchem.cartridge.util.LoggingConfigurator";
	}
	
    /**
     * Pointing java.util.logging at the configurator class and then re-reading the configuration
     * makes this control process log the same way as the child VM, which gets the same class
     * through -Djava.util.logging.config.class.
     */
    private static void initLogConfig() throws SecurityException, IOException {
        System.setProperty("java.util.logging.config.class",
        getLogConfigClassName());
        LogManager.getLogManager().readConfiguration();
    }    
	
    /**
     * Launches the server control utility using the current working
     * directory.
     */
    public static RuntimeUtils.Procezz serverControl(String command) 
    throws IOException {
        
        // Passing both as null means serverControl takes the working directory from user.dir and
        // uses its parent as the JChem home.
        return serverControl(null, null, command);
        
    }
    
    /**
     * Launches the server administration
     * program, with the specified home directory. Unless the configuration
     * file is given as a system property, it can be found in
     * <tt>workDir</tt>/conf.
     * 
     * @param jchemHome The home directory of the JChem installation
     * (presuming that the main JAR can be found in the
     * <tt>lib</tt> subdirectory).
     * @param workDir The working directory of the JChem Cartridge Server.
     * @param command The command to pass to the <tt>AdminImpl</tt>.
     * @return the started process.
     */
    public static RuntimeUtils.Procezz serverControl(File jchemHome,
        File workDir, String command) throws IOException {
        // Add VM and server parameters
        // Oracle JDBC driver: either put it on the CLASSPATH yourself
        // or set the oracle.home property
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("server control command: " + command + ", jchemHome: " + jchemHome + ", current working directory: " + workDir);
        }
        
        // Defaults are filled in before anything else, because workDir is needed to derive
        // jchemHome, to find conf/jcart.properties and to set the child's working directory.
        if (workDir == null) {
            workDir = new File(System.getProperty("user.dir"));
        }
        // The JChem home is taken as the parent of the working directory, so a working directory
        // of /opt/jchem/cartridge gives /opt/jchem, and the jar is then expected at
        // /opt/jchem/lib/jchem.jar. A root working directory has no parent, so jchemHome becomes
        // null.
        if (jchemHome == null) {
            // we guess jchemHome by going one level up...
            jchemHome = workDir.getParentFile();
        }
        
        ArrayList argList = new ArrayList();
        // What java bin should be used?
        String javaHome = getServerProperty("java.home");
        // The Java home is resolved in this order: the server property java.home, then the
        // JAVA_HOME environment variable, then the java.home of this VM. An empty string counts as
        // unset at every step.
        if (javaHome == null 
            || javaHome.length() == 0) {
            // The environment overrides the system...
            javaHome = RuntimeUtils.getEnvVar("JAVA_HOME");
        }
        if (javaHome == null
            || javaHome.length() == 0) {
            javaHome = System.getProperty("java.home");
        }
        if (javaHome == null 
            || javaHome.length() == 0) {
                throw new RuntimeException("Java home could not be determined");
        }
        String javaExeBaseName = "java";
        // On Windows the child is started with javaw.exe, which has no console window. Other
        // platforms use the plain java launcher.
        if (RuntimeUtils.isWindows()) {
            javaExeBaseName = "javaw.exe";
        }
        argList.add(javaHome + File.separator + "bin"
            + File.separator + javaExeBaseName);
        argList.add("-server");
        if (RuntimeUtils.isWindows()) {
            // -Xrs is added only on Windows. It keeps the child VM from handling OS signals
            // itself, so a console logoff is less likely to stop it.
            argList.add("-Xrs");
        }
        
        // Java heap size (memory usage)
        String javaHeapSize = getServerProperty("jcserver.maxmem");
        // The heap size is taken from jcserver.maxmem first and from JAVA_HEAP_SIZE second. If
        // neither is set, launching fails, because -Xmx is always passed. A value such as 512m
        // becomes -Xmx512m.
        if (javaHeapSize == null
            || javaHeapSize.length() == 0) {
            javaHeapSize = RuntimeUtils.getEnvVar("JAVA_HEAP_SIZE"); 
        }
        
        if (javaHeapSize == null
            || javaHeapSize.length() == 0) {
            throw new RuntimeException(
                "Either the JAVA_HEAP_SIZE environment variable "
                + "or the jcserver.maxmem property should be set.");
        }
        argList.add("-Xmx" + javaHeapSize);
        
        // Add server XX options
        addXXOptions(argList);

        // set the configuration file
        String serverConfigFilePath = System.getProperty(
            "beldetia.jchem.cartridge.config.file");
        File serverConfigFile = null;
        // The config file path is made canonical before it is passed on, so the child finds it
        // even though the child's working directory may not match this process's.
        if (serverConfigFilePath == null) {
            File confDir = new File(workDir, "conf");
            serverConfigFile = new File(confDir, "jcart.properties");
        } else {
            serverConfigFile = new File(serverConfigFilePath);
        }
        argList.add("-Dbeldetia.jchem.cartridge.config.file=" + serverConfigFile.getCanonicalPath());
        // The child uses the same logging configurator class that initLogConfig installs in this
        // process.
        argList.add("-Djava.util.logging.config.class=" + getLogConfigClassName());
        argList.add("-Djava.awt.headless=true");
        
        // Add global system properties (starting with sysprop.)
        addMiscSysProps(argList);
        
        // The order of the arguments matters. VM options and -D properties must come before
        // -classpath and the main class, and everything after the main class goes to AdminImpl as
        // program arguments, with the command last.
        argList.add("-classpath");
        argList.add(createClasspath(jchemHome));
        
        // Add main class
        argList.add("beldetia.jchem.cartridge.rmi.impl.AdminImpl");
        // Means that we do database-based user verification
        argList.add("--no-pwprompt");
        // start/stop/status
        argList.add(command);
        
        String[] cmdarray = new String[argList.size()];
        argList.toArray(cmdarray);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(command + "-ing server process...");
        }
        // The child's standard output and error are sent to this process's System.out and
        // System.err.
        RuntimeUtils.Procezz p = 
            RuntimeUtils.startProcess(cmdarray, workDir, 
            System.out, System.err);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Server process " + command + "-ed.");
        }
        return p;
    }
    
    /**
     * Reads the system properties to be added to the VM
     * while launching the server (targeted as -D...). The system property
     * name will be the remaining portion after removing the sysprop. prefix
     * from the property name, followed by the property value.
     * 
     * @param argList The command builder list.
     */
    private static void addMiscSysProps(ArrayList argList) 
        throws IOException {
        String sysPropPrefix = "sysprop.";
        Properties serverProps = JChemCartProperties.getInstance();
        Enumeration e = serverProps.propertyNames();
        while(e.hasMoreElements()) {
            String pname = (String)e.nextElement();
            // Each server property named sysprop.<name> becomes -D<name>=<value>. For example,
            // sysprop.foo=bar gives -Dfoo=bar. The values are passed as they are, without
            // trimming.
            if (pname.startsWith(sysPropPrefix)) {
                argList.add("-D" + pname.substring(sysPropPrefix.length()) 
                    + "=" + serverProps.getProperty(pname));
            }
        }
    }
    
    
    /**
     * Reads the XX options to be added to the VM
     * while launching the server (targeted as -XX:...). The XX option name 
     * will be the remaining portion after removing the xx.opt. prefix from 
     * the property name, optionally followed by the property value.
     * 
     * @param argList The command builder list.
     */
    private static void addXXOptions(ArrayList argList) throws IOException {
        String xxOptPrefix = "xx.opt.";
        Properties serverProps = JChemCartProperties.getInstance();
        Enumeration e = serverProps.propertyNames();
        while(e.hasMoreElements()) {
            String pname = (String)e.nextElement();
            // Each property named xx.opt.<name> becomes -XX:<name>. A value that is not blank is
            // appended as =value, so xx.opt.MaxPermSize=256m gives -XX:MaxPermSize=256m, while an
            // empty value gives a bare flag. Properties are read in enumeration order, so the
            // order of the options is not fixed.
            if (pname.startsWith(xxOptPrefix)) {
                String optString = "-XX:" + pname.substring(xxOptPrefix.length());
                String pvalue = serverProps.getProperty(pname);
                if (pvalue != null
                    && pvalue.trim().length() > 0) {
                    optString += "=" + pvalue;
                }
                argList.add(optString);
            }
        }
    }
    
    private static String createClasspath(File jchemHome) throws IOException {
        StringBuffer cp = new StringBuffer();
        
        // The classpath is built in this order: jchem.jar, then the Oracle JDBC driver (only when
        // this VM cannot load it), then xclasspath.
        cp.append(getJChemJarPath(jchemHome).getCanonicalPath())
            .append(File.pathSeparator);
        
        // oracle.jdbc.OracleDriver?
        try {
            // The driver path is appended only when this process cannot load the driver itself.
            // When this VM can load it, the separator added after jchem.jar is left trailing and
            // no driver jar is added.
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (ClassNotFoundException cnf) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("No Oracle JDBC driver found on classpath");
            }
            appendJdbcDriverPath(cp);
        }
        
        // finally we add the extra class path entries, if any
        String xclasspath = getServerProperty("xclasspath");
        // xclasspath is appended as given, after a separator, so it may hold several entries
        // already separated by the platform separator.
        if (xclasspath != null) {
            cp.append(File.pathSeparator)
               .append(xclasspath);     
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Using classpath: " + cp.toString());
        }
        return cp.toString();
    }
    
    private static void appendJdbcDriverPath(StringBuffer cp) throws IOException {
        String jdbcDriverPath = getServerProperty("jdbc.driver.path");
        String oracleHomeS = getServerProperty("oracle.home");
        
        // oracle.home is looked up as a server property, then as a system property. The
        // ORACLE_HOME environment variable is consulted only when no jdbc.driver.path is
        // configured.
        if (oracleHomeS == null
            || oracleHomeS.length() == 0) {
            oracleHomeS = System.getProperty("oracle.home");
        }
        
        // An explicit jdbc.driver.path is used as it is, and no Oracle home is needed in that
        // case.
        if (jdbcDriverPath == null
            || jdbcDriverPath.length() == 0) {
            if (oracleHomeS == null
                || oracleHomeS.length() == 0) {
                oracleHomeS = RuntimeUtils.getEnvVar("ORACLE_HOME"); 
            }
            if (oracleHomeS == null
                || oracleHomeS.length() == 0) {
                throw new RuntimeException("Either the ORACLE_HOME environment "
                    + "variable or the oracle.home property must be set");
            }
            File oracleHome = new File(oracleHomeS);
            
            File oraJdbcDir = new File(oracleHome, "jdbc");
            File jdbcLibDir = new File(oraJdbcDir, "lib");
            if (!jdbcLibDir.isDirectory()) {
                throw new RuntimeException(jdbcLibDir + " doesn't exist "
                    + "or is not a directory");
            }
            
            File ojdbc5 = new File(jdbcLibDir, "ojdbc5.jar");
            File ojdbc14 = new File(jdbcLibDir, "ojdbc14.jar");
            
            File jdbcFile = null;            
            // ojdbc5.jar is preferred, and ojdbc14.jar is used only when ojdbc5.jar is missing. If
            // neither is present, launching stops with an error.
            if (ojdbc5.isFile()) {
                jdbcFile = ojdbc5;
            } else {
                if (!ojdbc14.isFile()) {
                    throw new RuntimeException("Neither " + ojdbc5.getCanonicalPath() 
                        + " nor " + ojdbc14.getCanonicalPath() + " exists");
                }
                jdbcFile = ojdbc14;
            }
            jdbcDriverPath = jdbcFile.getCanonicalPath();
        } 
        cp.append(jdbcDriverPath);
    }
    
    private static File getJChemJarPath(File jchemHome) throws IOException {
        File jchemJar = null;
            
        File jclib = new File(jchemHome, "lib");
        jchemJar = new File(jclib, "jchem.jar");
        // A missing jchem.jar fails here, before any process is started.
        if (!jchemJar.exists()) {
            throw new RuntimeException("No such file: " 
                + jchemJar.getCanonicalPath() + ".");
        }
        return jchemJar;
    }
    
    public static void main(String[] args) {
        int childExitValue = 0;
        try {
            // args:
            // --srv-work-dir <dir>? (default: working directory)
            // start|status|stop (default: start)
            
            String serverWorkingDirectoryPath = System.getProperty("user.dir");
            
            // The argument after --srv-work-dir is taken as the directory. If --srv-work-dir is
            // the last argument, ++i runs past the end of args and the launch ends in the catch
            // block with exit code 1.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("--srv-work-dir")) {
                    serverWorkingDirectoryPath = args[++i];
                }
            }
            
            // The command is always the last argument, so with only "--srv-work-dir dir" the
            // directory name itself becomes the command.
            String cmd = "start";
            if (args.length > 0) {
                cmd = args[args.length - 1];
            }
            File serverWorkingDirectory = 
                new File(serverWorkingDirectoryPath).getCanonicalFile();
            // Unless given as a system property, this process reads its settings (and its logging
            // configuration) from the same file as the server VM: <tt>workDir</tt>/conf.
            if (System.getProperty(JChemCartProperties.CONFIG_FILE_KEY) == null) {
                System.setProperty(JChemCartProperties.CONFIG_FILE_KEY,
                    new File(new File(serverWorkingDirectory, "conf"), "jcart.properties").getPath());
            }
            initLogConfig();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Server control process started");
            }
            RuntimeUtils.Procezz p = serverControl(
                null, serverWorkingDirectory, cmd);
            // The shutdown hook is registered only for start, so when this control process is
            // terminated it runs the stop command on the same working directory.
            ShutdownThread hook = null;
            if (cmd.equals("start")) {
                hook = new ShutdownThread(serverWorkingDirectory);
                Runtime.getRuntime().addShutdownHook(hook);
            
            }
            // Waiting for the child keeps this process alive for the server's whole lifetime, so
            // the shutdown hook stays meaningful.
            int exitValue = p.waitFor();
            // The child has ended (stopped, or its start failed): the hook would stop another server.
            if (hook != null) {
                Runtime.getRuntime().removeShutdownHook(hook);
            }
            // A nonzero exit code from the child is logged and becomes the exit code of this
            // process.
            if (exitValue != 0) {
                childExitValue = exitValue;
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Server process exited with code: " 
                        + exitValue);
                }
                System.exit(exitValue);
            }
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(throwable.getMessage() + ":\n" 
                    + LogUtil.stackTrace(throwable));
            }
            // The exit code is 1 for failures that happen before the child finishes. The child's
            // code is used when a nonzero code was already recorded.
            int myExitValue = 1;
            if (childExitValue != 0) {
                myExitValue = childExitValue;
            }
            System.exit(myExitValue);
        }
    }
    

    
    /**
     * Stops the server when the control process shuts down.
     */
    private static class ShutdownThread extends Thread {
        private File serverWorkingDirectory;
        public ShutdownThread(File serverWorkingDirectory) {
            this.serverWorkingDirectory = serverWorkingDirectory;
        }
        /**
         * The stop command starts a new VM and returns without waiting for it to finish.
         */
        public void run() {
            try {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Server shutdown thread started");
                }
                
                serverControl(null, serverWorkingDirectory, "stop");
            } catch (Throwable throwable) {
                // A shutdown hook shouldn't throw anything
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(throwable.getMessage() + ":\n" 
                        + LogUtil.stackTrace(throwable));
                }
                
            }
        }
    }
}
