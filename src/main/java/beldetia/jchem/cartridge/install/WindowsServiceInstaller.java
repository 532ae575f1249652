/*
 * Builds and runs prunsrv command lines that install, update, delete or probe the Windows service
 * for the JChem server. Each public operation first calls initCommand, which resolves the install
 * directory and the prunsrv executable from the working directory and starts the argument list.
 * Service options are then appended, and the list goes to RuntimeUtils.exec together with an exit
 * code. installOrUpdateService reads jcartDir and prunSrv, so it relies on initCommand having set
 * them during the same call.
 */
package beldetia.jchem.cartridge.install;

import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsServiceInstaller {

    private static final Logger logger =
        Logger.getLogger(WindowsServiceInstaller.class.getName());

    public static final String SRV_DESCRIPTION = "JChem Server";
    private InstallParameters ip;

    /**
     * Null until initCommand runs, then reset from user.dir on every command; later paths such as
     * conf, logs and lib are resolved against it.
     */
    private File jcartDir;
    private File prunSrv;

    public WindowsServiceInstaller(InstallParameters ip) {
        this.ip = ip;
    }

    public void installService()
         throws IOException, InterruptedException {
        installOrUpdateService("I");
    }

    public void upgradeService()
         throws IOException, InterruptedException {
        installOrUpdateService("U");
    }

    /**
     * discrim is "I" or "U", which turns the first argument into //IS//name or //US//name; install
     * passes exit code 0 to execCommand and update passes 6.
     */
    private void installOrUpdateService(String discrim)
         throws IOException, InterruptedException {
        ArrayList argList = initCommand();
        argList.add("//" + discrim + "S//" + ip.serviceName.getUserInput());
        argList.add("--DisplayName=" + ip.serviceDisplayName.getUserInput());
        argList.add("--Install=" + prunSrv.getCanonicalPath());
        String javaHome = System.getProperty("java.home");
        File jvmDll = new File(javaHome + "\\bin\\server\\jvm.dll");
        // The check runs before any process is started, so a JRE without bin\server\jvm.dll fails
        // with IllegalArgumentException and leaves the service untouched.
        if (!jvmDll.exists()) {
            throw new IllegalArgumentException(jvmDll.getCanonicalPath() +
                                               " not found. JAVA_HOME must point " +
                                               "to a JDK instead of a JRE.");
        }
        argList.add("--JavaHome=" + javaHome);
        argList.add("--Jvm=" + jvmDll.getCanonicalPath());
        // the config file location is passed as a system property
        File confDir = new File(jcartDir, "conf");
        File jcartPropFile = new File(confDir, "jcart.properties");
        // Procrun separates JvmOptions with '#', so this yields three JVM options: -Xrs, the
        // Oracle home and the absolute path of conf\jcart.properties.
        argList.add("--JvmOptions=-Xrs#-Doracle.home=" + ip.oracleHome.getUserInput() +
                    "#-Dbeldetia.jchem.cartridge.config.file=" +
                    jcartPropFile.getCanonicalPath());
        // The jar is looked up one level above the install directory, e.g. jcartDir
        // C:\jchem\cartridge gives C:\jchem\lib\jchem.jar.
        File jchemLibDir = new File(jcartDir.getParentFile(), "lib");
        File jchemJar = new File(jchemLibDir, "jchem.jar");
        argList.add("--Classpath=" + jchemJar.getCanonicalPath());
        argList.add("--StartMode=jvm");
        argList.add("--StopMode=jvm");
        argList.add("--StartClass=beldetia.jchem.cartridge.server.Bootstrapper");
        argList.add("--StartParams=start");
        argList.add("--StartPath=" + jcartDir.getCanonicalPath());
        argList.add("--StopClass=beldetia.jchem.cartridge.server.Bootstrapper");
        argList.add("--StopParams=stop");
        argList.add("--StopPath=" + jcartDir.getCanonicalPath());
        File stdout = new File(new File(jcartDir, "logs"), "server.stdout");
        // An empty log file is created if absent; createNewFile throws IOException when the logs
        // directory does not exist, which aborts the install before prunsrv runs.
        if (!stdout.exists()) {
            stdout.createNewFile();
        }
        argList.add("--StdOutput=" + stdout.getCanonicalPath());
        File stderr = new File(new File(jcartDir, "logs"), "server.stderr");
        if (!stderr.exists()) {
            stderr.createNewFile();
        }
        argList.add("--StdError=" + stderr.getCanonicalPath());
        execCommand(argList, discrim.equals("I") ? 0 : 6);
    }

    public void removeService()
         throws IOException, InterruptedException {
        ArrayList argList = initCommand();
        argList.add("//DS//" + ip.serviceName.getUserInput());
        execCommand(argList, 0);
    }

    /**
     * Probes by updating only the description; returns true when the command succeeds with exit
     * code 6 and false on any exception, which is logged at INFO with the service name.
     */
    public boolean probeService()
         throws IOException, InterruptedException {
        ArrayList argList =
        initCommand();
        argList.add("//US//" + ip.serviceName.getUserInput());
        argList.add("--Description=" + SRV_DESCRIPTION);
        try {
            execCommand(argList, 6);
            return true;
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Windows Service probe for " +
                       ip.serviceName.getUserInput() + " failed", e);
            }
            return false;
        }
    }

    /**
     * Returns a new list holding only the canonical prunsrv path, and as a side effect sets
     * jcartDir and prunSrv for the caller.
     */
    private ArrayList initCommand()
         throws IOException {
        ArrayList argList = new ArrayList();

        // user.dir is where java was invoked
        String userDir = System.getProperty("user.dir");

        jcartDir = new File(userDir);
        prunSrv = new File(jcartDir, "prunsrv");

        argList.add(prunSrv.getCanonicalPath());
        return argList;
    }

    private void execCommand(ArrayList argList, int exitCode)
         throws IOException, InterruptedException {
        String[] args = new String[argList.size()];
        argList.toArray(args);
        RuntimeUtils.exec(args, exitCode);
    }

}
