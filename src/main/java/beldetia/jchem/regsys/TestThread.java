/*
 * Worker thread that pulls molecules from a shared importer and registers each non-empty one, then
 * passes the result to batch registration on its own connection. Reads are serialized through a
 * static lock, and a static counter reports overall progress with elapsed milliseconds since the
 * class was loaded.
 */
package beldetia.jchem.regsys;

import beldetia.formats.MolImporter;
import beldetia.jchem.regsys.cmpdreg.BatchRegistration;
import beldetia.jchem.regsys.cmpdreg.CompoundRegistration;
import beldetia.jchem.regsys.cmpdreg.RegistrationInputRecord;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistrationResult;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;

/**
 * This class is only for testing
 */

public class TestThread extends Thread {
    private MolImporter privmi;
    private ConnectionHandler ch;
    /**
     * Shared across all threads: count of processed molecules, the lock guarding the importer, and
     * the reference time for elapsed output.
     */
    private static int count = 0;
    private static Object lock = new Object();
    private static long starttime = System.currentTimeMillis();

    /**
     * The static lock, not the instance monitor, is what serializes reads across threads, since
     * each thread has its own instance.
     */
    private synchronized Molecule read() throws IOException {
        synchronized (lock) {
            return privmi.read();
        }
    }

    public TestThread(MolImporter mi, ConnectionHandler conh) {
        privmi = mi;
        ch = conh;
    }

    /**
     * Prints a line every 1000 molecules, e.g. "3000 41234" meaning 3000 done in that many
     * milliseconds.
     */
    public static void writeout() {
        count++;
        if (count % 1000 == 0) {
            System.out.println();
            System.out.println("" + count + " " + (System.currentTimeMillis() - starttime));
        }
    }

    public void run() {
        try {
            CompoundRegistration cr = new CompoundRegistration(ch, null);
            BatchRegistration br = new BatchRegistration(ch);
            Molecule m = read();
            while (m != null) {
                if (!m.toFormat("smarts").equals("")) {
                    try {
                        CompoundRegistrationResult crr = cr.register(new RegistrationInputRecord(m));
                        try {
                            br.register(crr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (RegistrationException e) {
                        e.printStackTrace();
                    }
                }
                // Called for empty structures too, so the count reflects molecules read, not
                // molecules registered.
                writeout();
                m = read();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
