package beldetia.metabolizer;

import beldetia.util.DotfileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * RMI server that registers itself under a configurable name and keeps a list of the remote jobs
 * registered with it.
 */
public class MetabolizerExecutor implements Remote, Executor {

    /** all jobs that active currently */
    private List jobs = new LinkedList();
    
    private PrintStream logStream;
    private String serverName;

    /**
     * If there is no property file , then the values are the default values
     */
    private void useDefaults() {
        logStream = System.out;
        serverName = MetabolizerConstants.DEFAULT_SERVER_NAME;
    }
    
    /**
     * Initialize the application; created the logger and tried to create the server identifier string, if these process failed, then used the default values
     *
     */
    private void initialize() {

        Properties p = new Properties();
        try {
            // A missing or unreadable property file lands in the catch below, so both fields fall
            // back to the defaults.
            FileInputStream fis = new FileInputStream(DotfileUtil.getDotFile(MetabolizerConstants.PERSISTENT_PROPERTY_FILENAME));
            p.load(fis);
            if (p.containsKey(MetabolizerConstants.LOG_FILE_PATH)) {
                // Opens the log in append mode with auto-flush, so restarts keep earlier entries
                // and each line reaches the file at once.
                logStream = new PrintStream(new FileOutputStream(p.getProperty(MetabolizerConstants.LOG_FILE_PATH), true),true);
            } else {
                logStream = System.out;
            }
            if (p.containsKey(MetabolizerConstants.SERVER_NAME)) {
                serverName = p.getProperty(MetabolizerConstants.SERVER_NAME);
            } else {
                serverName = MetabolizerConstants.DEFAULT_SERVER_NAME;
            }
            
        } catch (IOException e) {
            System.out.println(MetabolizerConstants.PROPERTY_LOAD_ERROR);
            e.printStackTrace(System.out);
            useDefaults();
        }
    }

    
    
    public MetabolizerExecutor() {
        initialize();
    }

    /**
     * runs the calculator server
     */
    public void startService() {
        try {
        	// A registry that cannot be created is only logged; the rebind below is still
        	// attempted against the standard port.
        	RegistryService.getInstance().createRegistry(java.rmi.registry.Registry.REGISTRY_PORT);
        } catch (RemoteException e) {
            logStream.println(MetabolizerConstants.PROPERTY_LOAD_ERROR);
            e.printStackTrace(logStream);
        }
        
        // A second executor is built here and exported, so this one's job list is not the one
        // remote callers reach.
        MetabolizerExecutor executor = new MetabolizerExecutor();
        try {
            // Port 0 exports on any free port with a dynamic proxy stub, so no generated _Stub
            // class is needed.
            Remote stub = UnicastRemoteObject.exportObject(executor, 0);
            // Rebind replaces any object already bound under the same name instead of failing.
            LocateRegistry.getRegistry(java.rmi.registry.Registry.REGISTRY_PORT).rebind(serverName, stub);
        } catch (RemoteException re) {
            logStream.println(MetabolizerConstants.SERVER_REGISTER_ERROR);
            re.printStackTrace(logStream);
        }
    }

    /** implements the Executor registerJob method */
    public void registerJob(Remote job) {
        jobs.add(job);
        System.out.println(jobs.size());
    }

    /** implements the Executor unregisterJob method */
    public void unregisterJob(Remote job) {
        // Removes only the first equal entry, so a job registered twice stays listed once.
        if (jobs.contains(job)) {
            jobs.remove(job);
        }
        System.out.println(jobs.size());
    }

    /**
     * The main entry point of the metabolizer computator server, meant to be with no arguments.
     */
    public static void main(String args[]) {
        MetabolizerExecutor executor = new MetabolizerExecutor();
        executor.startService();
    }
}
