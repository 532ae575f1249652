package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.WrongPassword;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.sockprot.SocketTunnelDispatcherL1;
import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.util.concurrent.util.LogUtil;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cartridge server and its administration service. The program
 * <code>AdminImpl [--no-pwprompt] start|status|stop</code> (started by the Bootstrapper) either
 * runs the server, serving the directory's stub on the configured port (jchem.server.port) to
 * each connection, or asks the running server for its status or to stop. Without
 * --no-pwprompt the admin password is read from the console, otherwise from the configuration.
 */
public class AdminImpl implements Admin {

    private static final Logger logger = Logger.getLogger(AdminImpl.class.getName());

    /** The socket of the directory while the server runs; the stop command closes it. */
    private static ServerSocket serverSocket;

    /**
     * Runs "status" or "stop". When no adminPassword is configured, no password is asked for, but
     * only a caller on this machine is served: the installer writes none and the Bootstrapper's
     * stop must still work.
     */
    public void execute(char[] password, String command) throws RemoteException, WrongPassword {
        try {
            String adminPassword = JChemCartProperties.getInstance().getAdminPassword();
            if (adminPassword == null ? !isLocalCaller() : !Arrays.equals(adminPassword.toCharArray(), password)) {
                throw new WrongPassword();
            }
            executeUc(command);
        } catch (WrongPassword e) {
            throw e;
        } catch (Throwable t) {
            RmiImplUtil.handleError(logger, t);
        }
    }

    /** True for a call from this machine, or for one that does not come over RMI. */
    private static boolean isLocalCaller() throws Exception {
        try {
            return NetworkInterface.getByInetAddress(InetAddress.getByName(RemoteServer.getClientHost())) != null;
        } catch (ServerNotActiveException e) {
            return true;
        }
    }

    private void executeUc(String command) throws IOException {
        if (command.equals("stop")) {
            logger.info("Stopping JChem Server");
            if (serverSocket != null) {
                serverSocket.close();
            }
        } else if (!command.equals("status")) {
            throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    /** Runs the server until the stop command. */
    static void start() throws Exception {
        JChemCartProperties props = JChemCartProperties.getInstance();
        int port = Integer.parseInt(props.getProperty("jchem.server.port", "1099"));
        DirectoryImpl dir = DirectoryImpl.getInstance();
        serverSocket = new ServerSocket(port);
        dir.export();
        try {
            int tunnelPort = SocketTunnelDispatcherL1.getInstance().connect();
            Remote stub = RemoteObject.toStub(dir);
            System.out.println("JChem Server " + VersionInfo.JCHEM_VERSION + " started on port " + port
                    + ", tunnel port " + tunnelPort);
            while (!serverSocket.isClosed()) {
                try {
                    writeStub(serverSocket.accept(), stub);
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        logger.warning(e.getMessage() + ":\n" + LogUtil.stackTrace(e));
                    }
                }
            }
            SocketTunnelDispatcherL1.getInstance().shutdown();
            // the stop call returns to its caller before the services go
            while (!UnicastRemoteObject.unexportObject(dir.get(Directory.ADMIN_SERVER), false)) {
                Thread.sleep(50);
            }
        } finally {
            serverSocket.close();
            dir.unexport();
        }
    }

    private static void writeStub(Socket s, Remote stub) throws IOException {
        try {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(stub);
            out.flush();
        } finally {
            s.close();
        }
    }

    /** Sends "status" or "stop" to the server of the configuration; returns what to tell. */
    static String control(String command, char[] password) throws Exception {
        JChemCartProperties props = JChemCartProperties.getInstance();
        String where = props.getProperty("jchem.server.host", "localhost") + ":"
                + props.getProperty("jchem.server.port", "1099");
        RmiDirectory.clearRemoteRefCache();
        Directory dir;
        try {
            dir = RmiDirectory.locate(new RmiServerDesc(where));
        } catch (ConnectException e) {
            return "JChem Server is not running at " + where;
        }
        ((Admin) dir.get(Directory.ADMIN_SERVER)).execute(password, command);
        if (command.equals("stop")) {
            return "JChem Server at " + where + " stopped";
        }
        return "JChem Server " + VersionInfo.JCHEM_VERSION + " is running at " + where;
    }

    private static char[] readPassword() throws IOException {
        Console console = System.console();
        if (console != null) {
            return console.readPassword("Admin password: ");
        }
        System.out.print("Admin password: ");
        String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
        return line == null ? new char[0] : line.toCharArray();
    }

    public static void main(String[] args) {
        boolean prompt = true;
        String command = "start";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-pwprompt")) {
                prompt = false;
            } else {
                command = args[i];
            }
        }
        try {
            if (command.equals("start")) {
                start();
                System.out.println("JChem Server stopped");
            } else {
                String pw = JChemCartProperties.getInstance().getAdminPassword();
                char[] password = prompt ? readPassword() : pw == null ? null : pw.toCharArray();
                System.out.println(control(command, password));
            }
            System.exit(0);
        } catch (WrongPassword e) {
            System.err.println("Wrong admin password");
        } catch (Throwable t) {
            System.err.println("JChem Server " + command + ": " + t);
            logger.log(Level.SEVERE, t.getMessage(), t);
        }
        System.exit(1);
    }
}
