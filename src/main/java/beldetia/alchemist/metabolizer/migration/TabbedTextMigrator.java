/*
 * Prepends a reaction-name column to a tab-separated text, taking the names from an MRV file of
 * labelled transformations. main checks the switch/value pairs, with -m, -t and -o required and -l
 * optional, then opens the streams and calls export. export maps each transformation's
 * PARENT>>CHILD key to its REACTION NAME property. It then copies every text line, prefixed by the
 * name matched through columns 0 and 5, or by an empty column when none matches.
 */
package beldetia.alchemist.metabolizer.migration;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TabbedTextMigrator {


    public static void main(String[] args) {
        Set<String> switches = new HashSet<String>();
        // Arguments come as switch/value pairs, so only even indexes are checked; an unknown
        // switch prints help and stops.
        for (int i = 0; i < args.length; i = i + 2) {
            if (!isSwitchCorrect(args[i])) {
                printHelp();
                return;
            } else {
                switches.add(args[i]);
            }
        }
        // Three required pairs give six arguments; eight means a fourth pair, searched for -l.
        if (args.length >= 6
                && !args[0].equals("--help")
                && args.length % 2 != 1
                && containsAllNeededSwitch(switches)) {
            FileInputStream tabbedFile = null;
            FileInputStream mrvOut = null;
            FileOutputStream output = null;
            OutputStream logStream = null;

            // The log opens in append mode; with six arguments errors go to standard error.
            if (args.length == 8) {
                try {
                    for (int i = 0; i < args.length; i = i + 2) {
                        if (args[i].equals("-l"))
                            logStream = new FileOutputStream(args[i + 1], true);
                    }
                } catch (FileNotFoundException e) {
                    System.out.println("Error: Can't open logfile, exiting.");
                    return;
                }
            } else {
                logStream = System.err;
            }
            try {
                // Streams are opened in argument order, so a repeated switch replaces the earlier
                // stream.
                for (int i = 0; i < args.length; i = i + 2) {
                    if (args[i].equals("-o"))
                        output = new FileOutputStream(args[i + 1]);
                    else if (args[i].equals("-m"))
                        mrvOut = new FileInputStream(args[i + 1]);
                    else if (args[i].equals("-t"))
                        tabbedFile = new FileInputStream(args[i + 1]);
                }
            } catch (IOException e) {
                System.out.println("Error: Can't open input/output files, exiting.");
                return;
            }

            export(mrvOut, tabbedFile, output, logStream);
        } else {
            printHelp();
        }
    }

    private static void export(InputStream mrvInput, InputStream tabbedFile, OutputStream tabbedOut, OutputStream logStream) {
        // The log writer flushes automatically on println, so no explicit flush follows the logged
        // traces.
        PrintWriter logWriter = new PrintWriter(logStream, true);
        PrintWriter tabbedWriter = new PrintWriter(tabbedOut);
        Map<String, String> nameMap = new HashMap<String, String>();
        // A failure while reading the MRV is logged and the text is still processed with the names
        // read so far; lines without a name get an empty first column.
        try {
            MolImporter mi = new MolImporter(mrvInput);
            Molecule m;
            while ((m = mi.read()) != null) {
                // A repeated key keeps the last name; a transformation without REACTION NAME
                // stores null, which the concatenation below writes as the text "null".
                nameMap.put(m.getProperty("PARENT") + ">>" + m.getProperty("CHILD"), m.getProperty("REACTION NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace(logWriter);
        }

        BufferedReader tabbedReader = new BufferedReader(new InputStreamReader(tabbedFile));
        try {
            String line = null;
            while ((line = tabbedReader.readLine()) != null) {
                // Columns 0 and 5 hold parent and child; a line with fewer than six columns throws
                // and ends the copy.
                String[] split = line.split("\t");
                String key = split[0] + ">>" + split[5];

                if (nameMap.containsKey(key)) {
                    String name = nameMap.get(key);
                    // Example: key P>>C mapped to N gives "N\t" plus the line; unmatched lines get
                    // an empty first column, so every line gains one column.
                    tabbedWriter.write(name + "\t" + line+"\n");
                }else{
                    tabbedWriter.write("\t" + line+"\n");
                }
            }
        } catch (Exception e) {
            // Lines already written are flushed before returning on error.
            tabbedWriter.flush();
            e.printStackTrace(logWriter);
            return;
        }
        tabbedWriter.flush();
    }

    private static void printHelp() {
        System.out.println("TabbedTextMigrator");
        System.out.println("Usage:");
        System.out.println("TabbedTextMigrator -m <moleculefile> -t <tabbedtextfile> " +
                "-o <outputfile> [-l <logfile>]");
    }

    /**
     * Tells if switch are correct
     *
     * @param sw
     * @return true: appropriate switch, otherwise false
     */
    private static boolean isSwitchCorrect(String sw) {
        // -l is accepted but optional; containsAllNeededSwitch does not require it.
        return sw.equals("-t") ||
                sw.equals("-o") ||
                sw.equals("-m") ||
                sw.equals("-l");
    }

    /**
     * Tells if switches contain the needed switches
     *
     * @param switches
     * @return true: contains  else false
     */
    private static boolean containsAllNeededSwitch(Set<String> switches) {
        return switches.contains("-o") &&
                switches.contains("-m") &&
                switches.contains("-t");
    }
}
