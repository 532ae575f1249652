/*
 * Reads a stream of reaction records and prints one line for each record, giving its name and the
 * number of example structures stored in its EXAMPLE property. main picks the input and output
 * streams from the arguments. countExamples then reads each record, takes its label from getName
 * and its count from getExampleCount, which parses the property text as its own stream of
 * structures and counts them. Unnamed records share the count field, so their fallback labels are
 * numbered across the whole run.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the examples of each reaction in the input.
 */

public class ExampleCounter {

    /**
     * Number of unnamed records labelled so far; only getName advances it.
     */
    private int count;

    public ExampleCounter() {
        count = 0;
    }

    public static void main(String[] args) {
        Set switchs = new HashSet();
        InputStream is = System.in;
        OutputStream os = System.out;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-") && (isSwitchCorrect(args[i]))) {
                switchs.add(args[i]);
            }
        }
        if (!containsAllNeededSwitch(switchs)) {
            printHelp();
            return;
        }

        // -o consumes the next argument as the output path. Any other argument is opened as input,
        // so a later one replaces an earlier one, and with no such argument standard input is
        // read.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-h") || args[i].equals("--help")) {
                printHelp();
                return;
            } else if (args[i].equals("-o")) {
                try {
                    os = new FileOutputStream(args[++i]);
                } catch (FileNotFoundException e) {
                    System.err.println("Could not open output file. Exiting");
                    e.printStackTrace();
                    System.exit(1);
                }
            } else {
                try {
                    is = new FileInputStream(args[i]);
                } catch (FileNotFoundException e) {
                    System.err.println("Could not open input file. Exiting");
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }

        ExampleCounter counter = new ExampleCounter();

        try {
            counter.countExamples(is, os);
            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void countExamples(InputStream is, OutputStream os) throws Exception {
        MolImporter mi = new MolImporter(is);
        PrintWriter writer = new PrintWriter(os);
        Molecule mol;
        while ((mol = mi.read()) != null) {
            writer.println(getName(mol) + ": " + getExampleCount(mol));
            // Flushing after each line makes results appear while a long input is still being
            // read.
            writer.flush();
        }
        mi.close();
        writer.close();
    }

    /**
     * A record without EXAMPLE yields 0; otherwise every structure the importer reads from the
     * property text counts as one example.
     */
    private int getExampleCount(Molecule mol) throws Exception {
        int count = 0;
        String example = mol.getProperty("EXAMPLE");
        if (example != null) {
            InputStream is = new ByteArrayInputStream(example.getBytes());
            MolImporter mi = new MolImporter(is);
            while (mi.read() != null) {
                count++;
            }
            mi.close();
        }
        return count;
    }

    private String getName(Molecule mol) {
        String mol_name = mol.getProperty("NAME");
        if (mol_name == null) {
            // Pre-increment numbers fallback labels from 1: the first unnamed record becomes
            // "Reaction1" and the next "Reaction2", while named records leave the counter
            // untouched.
            return "Reaction" + (++count);
        } else {
            return mol_name;
        }
    }

    private static boolean isSwitchCorrect(String s) {
        return s.equals("-o");
    }

    private static boolean containsAllNeededSwitch(Set s) {
        return true;
    }

    private static void printHelp() {
        System.out.println("ExampleCounter");
        System.out.println("Usage:");
        System.out.println("exampleCount [<inputfile>] [-o outputfile]");
    }
}
