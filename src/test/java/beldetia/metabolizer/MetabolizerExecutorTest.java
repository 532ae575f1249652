package beldetia.metabolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server runs as its program does, on the standard registry port, which it uses only while
 * this test runs; the test is skipped when another program holds that port.
 */
public class MetabolizerExecutorTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Process server;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static boolean portIsFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String nextCount() throws InterruptedException {
        String line;
        do {
            line = lines.poll(20, TimeUnit.SECONDS);
        } while (line != null && !line.matches("\\d+"));
        return line;
    }

    @Test(timeout = 60000)
    public void clientRegistersAndUnregistersAJob() throws Exception {
        Assume.assumeTrue(portIsFree(Registry.REGISTRY_PORT));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Djava.rmi.server.hostname=127.0.0.1", "-Duser.home=" + home.getRoot(),
                MetabolizerExecutor.class.getName()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        lines.add(line.trim());
                    }
                } catch (IOException e) {
                    // the server is gone
                }
            }
        };
        reader.setDaemon(true);
        reader.start();

        Executor executor = null;
        long deadline = System.currentTimeMillis() + 20000;
        while (executor == null) {
            assertTrue("the server is not registered", System.currentTimeMillis() < deadline);
            try {
                executor = (Executor) LocateRegistry.getRegistry("127.0.0.1", Registry.REGISTRY_PORT)
                        .lookup(MetabolizerConstants.DEFAULT_SERVER_NAME);
            } catch (RemoteException e) {
                Thread.sleep(200); // the registry is not up yet
            } catch (NotBoundException e) {
                Thread.sleep(200);
            }
        }
        Remote job = new Remote() {
        };
        Remote stub = UnicastRemoteObject.exportObject(job, 0);
        try {
            executor.registerJob(stub);
            assertEquals("1", nextCount());
            executor.unregisterJob(stub);
            assertEquals("0", nextCount());
        } finally {
            UnicastRemoteObject.unexportObject(job, true);
        }
    }
}
