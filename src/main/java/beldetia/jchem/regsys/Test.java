/*
 * Command-line test driver that opens one database connection, then picks a task from the prefix
 * of the first argument and, when present, a second argument. With two arguments it registers
 * compounds from the temporary area ("registrar"), registers molecules from a structure file on
 * several threads ("multisdfreg") or on one thread with or without batch registration ("sdfreg",
 * "reg"), or loads salts or solvents into the final area. With exactly one argument it clears the
 * final area or creates the database with or without tautomer handling. Login, driver and URL
 * settings live in static fields shared with the per-thread connections.
 */
package beldetia.jchem.regsys;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.regsys.cmpdreg.BatchRegistration;
import beldetia.jchem.regsys.cmpdreg.CompoundRegistration;
import beldetia.jchem.regsys.cmpdreg.RegistrationInputRecord;
import beldetia.jchem.regsys.cmpdreg.admin.CompoundRegistrationAdministration;
import beldetia.jchem.regsys.cmpdreg.result.CompoundNotRegisteredOther;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistrationResult;
import beldetia.jchem.regsys.registrar.FinalAreaTasks;
import beldetia.jchem.regsys.registrar.TemporaryAreaTasks;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * The main class for testing
 */

public class Test {

    /**
     * Connection settings used both by the main handler and by every per-thread handler in the
     * multi-threaded mode; username is overwritten in main before any handler is built.
     */
    private static String driverName = "oracle.jdbc.driver.OracleDriver";
    private static String serverName = "10.0.0.30";
    private static String portNumber = "1521";
    private static String sid = "mydb";
    private static String url = "jdbc:oracle:thin:@" + serverName + ":" + portNumber + ":" + sid;
    private static String username = "compregsys";
    private static String password = "<password>";


    /**
     * With no arguments the program returns before loading the driver or opening any connection.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            return;
        }
        try {
            // A missing driver class is only printed; execution continues and the later connect
            // call is where the failure shows.
            Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // The login is picked from the last character of the first argument, so for example "reg2"
        // or "clear2" uses the alternate account while "reg" uses the default one.
        if (args[0].endsWith("2")) {
            username = "compregsys2";
        } else {
            username = "compregsys";
        }

        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(driverName);
        ch.setUrl(url);
        ch.setLoginName(username);
        ch.setPassword(password);
        try {
            // Connection failures are printed but not rethrown, so the selected task still runs
            // and fails on its first database call.
            ch.connect();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Start time goes to standard error; the "sdfreg" branch prints a second time after its
        // loop so the two can be compared.
        System.err.println((new Date(System.currentTimeMillis())).toString());

        if (args.length > 1) {

            // Order of these prefix tests matters: "registrar" also starts with "reg", so it must
            // be tested before the "reg" branch, and "multisdfreg" is tested before "sdfreg".
            if (args[0].startsWith("registrar")) {

                TemporaryAreaTasks tat = new TemporaryAreaTasks(ch);
                // The second argument "all" registers every non-duplicate compound; anything else
                // is parsed as a single integer compound ID, and a non-numeric value ends in a
                // printed NumberFormatException.
                if (args[1].startsWith("all")) {
                    try {
                        tat.registerAllNonDuplicateCompounds();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (RegistrationException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        tat.registerCompound(Integer.parseInt(args[1]));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (RegistrationException e) {
                        e.printStackTrace();
                    } catch (MolFormatException e) {
                        e.printStackTrace();
                    } catch (PropertyNotSetException e) {
                        e.printStackTrace();
                    }
                }
            } else if (args[0].startsWith("multisdfreg")) {
                try {
                    // One importer is shared by every thread; each thread reads from it through
                    // TestThread's lock, so each molecule is handed to one thread only.
                    MolImporter mi = new MolImporter(args[1]);
                    // Each worker gets its own connection handler, built with the same settings as
                    // the main one, so registrations on different threads do not share a
                    // connection.
                    ConnectionHandler[] chs = new ConnectionHandler[Runtime.getRuntime().availableProcessors()];
                    TestThread[] tts = new TestThread[Runtime.getRuntime().availableProcessors()];
                    for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                        try {
                            Class.forName(driverName);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        chs[i] = new ConnectionHandler();
                        chs[i].setDriver(driverName);
                        chs[i].setUrl(url);
                        chs[i].setLoginName(username);
                        chs[i].setPassword(password);
                        try {
                            chs[i].connect();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        // All threads are created and connected before any is started, so the
                        // timestamp below marks the start of registration rather than of
                        // connection setup.
                        tts[i] = new TestThread(mi, chs[i]);
                    }

                    System.out.println((new Date(System.currentTimeMillis())).toString());

                    for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                        tts[i].start();
                    }
                    for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                        // Joining every thread keeps main from returning until the whole file has
                        // been consumed.
                        tts[i].join();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (args[0].startsWith("sdfreg")) {
                CompoundRegistration cr = new CompoundRegistration(ch, null);
                BatchRegistration br = new BatchRegistration(ch);
                Vector v = new Vector();
                try {
                    MolImporter mi = new MolImporter(args[1]);
                    Molecule m = mi.read();
                    int i = 0;
                    while (m != null) {
                        // A molecule whose SMARTS form is empty is treated as an empty structure:
                        // a not-registered result is recorded and no registration is attempted.
                        if (m.toFormat("smarts").equals("")) {
                            v.add(new CompoundNotRegisteredOther("Empty structure"));
                        } else {
                            try {
                                // Each registration result is passed straight to batch
                                // registration; a batch failure is printed and the loop moves on
                                // to the next molecule.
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
                        i++;
                        // Progress is printed every tenth molecule, counting empty structures too,
                        // e.g. after molecules 10, 20, 30.
                        if (i % 10 == 0) {
                            System.out.println("Ready: " + i);
                        }
                        m = mi.read();
                    }
                } catch (MolFormatException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                System.err.println((new Date(System.currentTimeMillis())).toString());

                // Only list entries that are registration results get a running number; string
                // entries are printed as they are and do not advance the counter.
                int i = 0;
                for (Iterator iterator = v.iterator(); iterator.hasNext(); ) {
                    Object o = iterator.next();
                    if (o instanceof CompoundRegistrationResult) {
                        CompoundRegistrationResult a = (CompoundRegistrationResult) o;
                        i++;
                        System.out.print(i + ":");
                        a.printOut();
                    } else if (o instanceof String) {
                        String s = (String) o;
                        System.out.println(s);
                    }
                }

                try {
                    // Commit and close share one try block with an empty handler, so if the commit
                    // fails the connection is not closed and nothing is reported.
                    ch.getConnection().commit();
                    ch.close();
                } catch (SQLException e) {
                }

            } else {
                if (args[0].startsWith("reg")) {

                    CompoundRegistration cr = new CompoundRegistration(ch, null);
                    Vector v = new Vector();
                    try {
                        MolImporter mi = new MolImporter(args[1]);
                        Molecule m = mi.read();
                        int i = 0;
                        while (m != null) {
                            if (m.toFormat("smarts").equals("")) {
                                v.add(new CompoundNotRegisteredOther("Empty structure"));
                            } else {
                                try {
                                    // Successful registrations are stored in input order; a
                                    // registration that throws is printed and adds nothing to the
                                    // list.
                                    v.add(cr.register(new RegistrationInputRecord(m)));
                                } catch (RegistrationException e) {
                                    e.printStackTrace();
                                }
                            }
                            i++;
                            if (i % 10 == 0) {
                                System.out.println("Ready: " + i);
                            }
                            m = mi.read();
                        }
                    } catch (MolFormatException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    int i = 0;
                    for (Iterator iterator = v.iterator(); iterator.hasNext(); ) {
                        // Every element, including the empty-structure markers, is cast to
                        // CompoundRegistrationResult before printing.
                        CompoundRegistrationResult a = (CompoundRegistrationResult) iterator.next();
                        i++;
                        System.out.print(i + ":");
                        a.printOut();
                    }

                    try {
                        ch.getConnection().commit();
                        ch.close();
                    } catch (SQLException e) {
                    }

                } else if (args[0].startsWith("salt")) {
                    FinalAreaTasks fat = new FinalAreaTasks(ch);
                    try {
                        MolImporter mi = new MolImporter(args[1]);
                        Molecule m = mi.read();
                        int i = 0;
                        while (m != null) {
                            // Unlike the registration modes, an empty structure here ends the
                            // whole loop instead of being skipped.
                            if (m.toFormat("smarts").equals("")) {
                                break;
                            } else {
                                try {
                                    fat.addSalt(m);
                                } catch (Exception e) {
                                    // A failed salt is reported with its SMARTS and the loop
                                    // continues; errors from opening or reading the file fall to
                                    // the outer empty handler and end the task silently.
                                    System.err.println("Can not add salt: " + m.toFormat("smarts"));
                                }
                            }
                            i++;
                            if (i % 10 == 0) {
                                System.out.println("Ready: " + i);
                            }
                            m = mi.read();
                        }
                    } catch (Exception e) {
                    }
                } else if (args[0].startsWith("solvent")) {
                    FinalAreaTasks fat = new FinalAreaTasks(ch);
                    try {
                        MolImporter mi = new MolImporter(args[1]);
                        Molecule m = mi.read();
                        int i = 0;
                        while (m != null) {
                            if (m.toFormat("smarts").equals("")) {
                                break;
                            } else {
                                try {
                                    // The SMILES form is echoed before each solvent is added, so
                                    // the last line printed before a failure names the molecule
                                    // that caused it.
                                    System.out.println(m.toFormat("smiles"));
                                    fat.addSolvent(m);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.err.println("Can not add solvent: " + m.toFormat("smarts"));
                                }
                            }
                            i++;
                            if (i % 10 == 0) {
                                System.out.println("Ready: " + i);
                            }
                            m = mi.read();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // Single-argument commands; any other single argument only connects and prints the
            // start time.
            if (args.length == 1 && args[0].startsWith("clear")) {
                FinalAreaTasks fa = new FinalAreaTasks(ch);
                try {
                    fa.clearAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else if (args.length == 1 && args[0].startsWith("createnotautomer")) {
                CompoundRegistrationAdministration cra = new CompoundRegistrationAdministration(ch);
                try {
                    // The two create commands differ only in the first argument, false here and
                    // true in the tautomer variant below.
                    cra.createDatabase(false, 0, null, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else if (args.length == 1 && args[0].startsWith("createtautomer")) {
                CompoundRegistrationAdministration cra = new CompoundRegistrationAdministration(ch);
                try {
                    cra.createDatabase(true, 0, null, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
