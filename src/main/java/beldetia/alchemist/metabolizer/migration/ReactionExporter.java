/*
 * Labels parent-to-child transformations with the reaction rule they match, run from the command
 * line. main checks the switch/value pairs and opens the streams. It then hands them to export,
 * and afterwards closes each stream in its own try so that one failed close does not skip the
 * rest. export builds a numbered rule library and indexes the input molecules by their ID_MOL
 * property. For each parent/child line of the mapping file, it builds a mapped reaction, searches
 * it against every rule, and writes it both as MRV and as a tab-separated line prefixed with the
 * found ID and name.
 */
package beldetia.alchemist.metabolizer.migration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.sss.search.ReactionSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tool for adding reaction_ID and reaction name property to
 * transformation file
 *
 * Required switches: -o -O -m -M -r [-l]
 */

public class ReactionExporter {

    /**
     * Property on library rules that holds the rule name; rules split by product get "/index"
     * appended.
     */
    public static final String NAME = "NAME";

    /**
     * Property set on each written reaction to the matched rule name or to a marker.
     */
    public static final String REACTION_NAME = "REACTION NAME";

    /**
     * Marker for reactions that no rule matches; the tabbed output also puts it in the name column
     * of ambiguous reactions.
     */
    public static final String NOT_FOUND = "NOT FOUND";

    /**
     * Marker for a reaction matched by rules with two or more distinct REACTION_ID values.
     */
    public static final String AMBIGOUS = "AMBIGOUS";

    /**
     * Numeric rule ID, assigned in load order in export and copied onto matched reactions.
     */
    private static final String REACTION_ID = "REACTION_ID";

    /**
     * Property that keys each input molecule; columns 0 and 5 of the mapping file are looked up
     * against it.
     */
    public static final String ID_MOL = "ID_MOL";

    public static void main(String[] args) {
        // Arguments come as switch/value pairs, so only even indexes are checked; an unknown
        // switch prints help and stops.
        Set<String> switches = new HashSet<String>();
        for (int i = 0; i < args.length; i = i + 2) {
            if (!isSwitchCorrect(args[i])) {
                printHelp();
                return;
            }
            switches.add(args[i]);
        }
        // check useless arguments
        if (args.length >= 10
                && !args[0].equals("--help")
                && args.length % 2 != 1
                && containsAllNeededSwitch(switches)) {
            // Reached only with the five required switches and an even count of at least ten, so
            // every switch has a value.
            OutputStream logStream = null;
            OutputStream output = null;
            OutputStream tabbedOutput = null;
            InputStream moleculeIS = null;
            InputStream mapping = null;
            InputStream library = null;

            // Twelve arguments means a sixth pair, searched for -l; the log opens in append mode,
            // and with ten arguments errors go to standard error.
            if (args.length == 12) {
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
            // Streams are opened in argument order, so a repeated switch replaces the earlier
            // stream.
            try {
                for (int i = 0; i < args.length; i = i + 2) {
                    if (args[i].equals("-o"))
                        output = new FileOutputStream(args[i + 1]);
                    else if (args[i].equals("-m"))
                        moleculeIS = new FileInputStream(args[i + 1]);
                    else if (args[i].equals("-M"))
                        mapping = new FileInputStream(args[i + 1]);
                    else if (args[i].equals("-r"))
                        library = new FileInputStream(args[i + 1]);
                    else if (args[i].equals("-O"))
                        tabbedOutput = new FileOutputStream(args[i + 1]);
                }
            } catch (IOException e) {
                System.out.println("Error: Can't open input/output files, exiting.");
                return;
            }
            // export does not close the streams it is given; they are closed below.
            export(moleculeIS, mapping, library, output, tabbedOutput, logStream);
            try {
                tabbedOutput.close();
            } catch (IOException e) {
                System.err.println("Error: Can't close tabbedOutput");
            }
            try {
                library.close();
            } catch (IOException e) {
                System.err.println("Error: Can't close library");
            }
            try {
                output.close();
            } catch (IOException e) {
                System.err.println("Error: Can't close output");
            }
            try {
                logStream.close();
            } catch (IOException e) {
                System.err.println("Error: Can't close logStream");
            }
            try {
                moleculeIS.close();
            } catch (IOException e) {
                System.err.println("Error: Can't close molecules input");
            }
            try {
                mapping.close();
            } catch (IOException e) {
                System.err.println("Error: Can't close mapping input");
            }
        } else {
            printHelp();
        }
    }

    private static void export(InputStream moleculesIn, InputStream mappingIn, InputStream libraryIn, OutputStream output, OutputStream tabbedOutput, OutputStream logStream) {
        // Neither writer flushes automatically, so each error path flushes logWriter before
        // returning.
        PrintWriter logWriter = new PrintWriter(logStream);
        PrintWriter tabbedOut = new PrintWriter(tabbedOutput);
        List<RxnMolecule> library = new ArrayList<RxnMolecule>();
        try {
            MolImporter libraryImporter = new MolImporter(libraryIn);
            RxnMolecule rxn;
            while ((rxn = (RxnMolecule) libraryImporter.read()) != null) {
                // A single-product rule gets the previous entry's ID plus one, or "1" when it
                // comes first.
                if (rxn.getProductCount() == 1) {
                    rxn.setProperty(REACTION_ID, library.size() == 0 ? "1" : String.valueOf(Integer.valueOf(library.get(library.size() - 1).getProperty(REACTION_ID)) + 1));
                    library.add(rxn);
                } else {
                    // A rule with several products is split into one-reactant, one-product rules
                    // that share the next ID, so matching two of them is not counted as ambiguous.
                    // Example: after ID 3, a rule X with two products becomes X/0 and X/1, both ID
                    // 4, and the next single-product rule gets 5. Only reactant 0 is used.
                    int ID_MOL = library.size() == 0 ? 1 : Integer.parseInt(library.get(library.size() - 1).getProperty(REACTION_ID)) + 1;
                    for (int i = 0; i < rxn.getProductCount(); i++) {
                        RxnMolecule rxnE = new RxnMolecule();
                        rxnE.addComponent(rxn.getReactant(0), 0);
                        rxnE.addComponent(rxn.getProduct(i), 1);
                        rxnE.setProperty(NAME, rxn.getProperty(NAME) + "/" + i);
                        rxnE.setProperty(REACTION_ID, String.valueOf(ID_MOL));
                        // Only split rules are aromatized here; single-product rules are stored as
                        // read.
                        rxnE.aromatize();
                        library.add(rxnE);
                    }
                }
            }

            libraryImporter.close();
        } catch (IOException e) {
            logWriter.println("Error: Could not load library, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        }

        MolImporter moleculeImporter;
        try {
            moleculeImporter = new MolImporter(moleculesIn);
        } catch (IOException e) {
            logWriter.println("Error: Can't open molecules input, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        }
        MolExporter out;
        try {
            out = new MolExporter(output, "mrv");
        } catch (Exception e) {
            logWriter.println("Error: Can't open output file, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        }
        // A repeated ID_MOL value keeps the molecule read last.
        Map<String, Molecule> molecules = new HashMap<String, Molecule>();
        try {
            Molecule m;
            while ((m = moleculeImporter.read()) != null) {
                molecules.put(m.getProperty(ID_MOL), m);
            }
        } catch (IOException e) {
            logWriter.println("Error while reading molecules input, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        }
        // Mapping lines are tab-separated, with parent ID in column 0 and child ID in column 5; a
        // line with fewer columns throws and ends the run through the catch below.
        BufferedReader reader = new BufferedReader(new InputStreamReader(mappingIn));
        int exportedCount = 0;
        int hitCount = 0;
        int ambigousCount = 0;
        String[] line = null;
        RxnMolecule rxn = null;
        try {
            String inputLine = reader.readLine();
            String previousLine;
            while (inputLine != null) {
                // A new search and mapper per line, so no target or mapping state carries over
                // between lines.
                ReactionSearch rs = new ReactionSearch();
                AutoMapper mapper = new AutoMapper();
                mapper.setStepCountLimit(10000);

                line = inputLine.split("\t");
                rxn = new RxnMolecule();
                // Lines naming an unknown parent or child produce no output and are not counted.
                if (molecules.containsKey(line[0]) && molecules.containsKey(line[5])) {
                    rxn.addComponent(molecules.get(line[0]).cloneMolecule(), 0);
                    rxn.addComponent(molecules.get(line[5]).cloneMolecule(), 1);
                    rxn.clean(2, null);
                    // PARENT and CHILD let other tools key the reaction as PARENT>>CHILD.
                    rxn.setProperty("PARENT", line[0]);
                    rxn.setProperty("CHILD", line[5]);
                    // Atom mapping must succeed before searching; on failure rConverted stays
                    // false and the line is dropped uncounted.
                    boolean rConverted = true;
                    try {
                        mapper.map(rxn);
                    } catch (AutoMapperException e) {
                        rConverted = false;
                    }
                    // reactions that can't be mapped are skipped
                    if (rConverted) {
                        rxn.aromatize();
                        rs.setTarget(rxn);
                        rs.getSearchOptions().setReactionUnpairedMapMatching(false);
                        boolean hit = false;
                        boolean ambigous = false;

                        String fetchedReactionId = "";
                        String fetchedReactionName = "";
                        // Every rule is tried even after a hit: the first match supplies ID and
                        // name, and any later match with a different REACTION_ID marks the
                        // reaction ambiguous.
                        for (int j = 0; j < library.size(); j++) {
                            Molecule reactionRule = library.get(j);
                            rs.setQuery(reactionRule);
                            int[] map = rs.findFirst();
                            if (map != null && !hit) {
                                hit = true;
                                fetchedReactionId = reactionRule.getProperty(REACTION_ID);
                                fetchedReactionName = reactionRule.getProperty(NAME);
                                rxn.setProperty(REACTION_ID, fetchedReactionId);
                            } else if (map != null && hit && rxn.getProperty(REACTION_ID) != null && !rxn.getProperty(REACTION_ID).equalsIgnoreCase(reactionRule.getProperty(REACTION_ID))) {
                                ambigous = true;
                            }
                        }

                        if (!ambigous && hit) {
                            rxn.setProperty(REACTION_ID, fetchedReactionId);
                            rxn.setProperty(REACTION_NAME, fetchedReactionName);
                            hitCount++;
                        } else if (ambigous) {
                            rxn.setProperty(REACTION_ID, AMBIGOUS);
                            rxn.setProperty(REACTION_NAME, AMBIGOUS);
                            ambigousCount++;
                        } else if (!hit) {
                            rxn.setProperty(REACTION_ID, NOT_FOUND);
                            rxn.setProperty(REACTION_NAME, NOT_FOUND);
                        }

                        // Columns are ID, name, then the original line; an ambiguous reaction
                        // reads AMBIGOUS in the ID column but NOT FOUND in the name column.
                        // Example: a hit on rule 7 named N gives "7\tN\t" followed by the input
                        // line.
                        String entry = rxn.getProperty(REACTION_ID) + "\t" + (rxn.getProperty(REACTION_ID).equalsIgnoreCase(NOT_FOUND) || rxn.getProperty(REACTION_ID).equalsIgnoreCase(AMBIGOUS) ? NOT_FOUND : fetchedReactionName) + "\t" + inputLine + "\n";
                        tabbedOut.write(entry);
                        // exportedCount includes unmatched and ambiguous reactions, so the
                        // unmatched number is exportedCount minus the other two counts.
                        exportedCount++;
                        out.write(rxn);
                    }
                }
                // The loop below always reads at least one line, because the current line matches
                // itself. A pair that reappears on non-adjacent lines is processed again.
                previousLine = new String(inputLine);
                String previousProductID = previousLine.split("\t")[5];
                String previousParentID = previousLine.split("\t")[0];
                // Only one line per parent-child pair is examined; the following lines of the same pair are skipped, since the search depends only on the reaction
                while (inputLine != null && inputLine.split("\t")[5].equals(previousProductID) && inputLine.split("\t")[0].equals(previousParentID)) {
                    inputLine = reader.readLine();
                }
            }
            // The counts are printed only when the whole mapping file was read.
            out.close();
            tabbedOut.flush();
            tabbedOut.close();
            System.out.println("Reactions exported: " + exportedCount);
            System.out.println("Hit count: " + hitCount);
            System.out.println("Ambigous count: " + ambigousCount);
        } catch (Exception e) {
            // On any failure, the partial outputs are closed and the SMILES of the reaction in
            // progress is printed to help locate the failing line.
            tabbedOut.flush();
            tabbedOut.close();
            System.out.println(rxn.toFormat("smiles"));
            try {
                out.close();
                output.close();
            } catch (IOException e1) {
            }
            e.printStackTrace();
            logWriter.println("Error while reading mapping file, exiting. Only partial results computed.");
            e.printStackTrace(logWriter);
            logWriter.flush();
        }
    }

    /**
     * Prints help
     */
    private static void printHelp() {
        System.out.println("Reaction exporter");
        System.out.println("Usage:");
        System.out.println("ReactionExporter -m <moleculefile> -M <mappingfile> -o <outputfile> -O <tabbedOutput> -r <reactionLibrary> [-l <logfile>]");
    }

    /**
     * Tells if switch are correct
     *
     * @param sw
     * @return true: appropriate switch, otherwise false
     */
    private static boolean isSwitchCorrect(String sw) {
        // -l is accepted here but is not among the switches containsAllNeededSwitch requires.
        return sw.equals("-o") ||
                sw.equals("-O") ||
                sw.equals("-m") ||
                sw.equals("-M") ||
                sw.equals("-r") ||
                sw.equals("-l");
    }

    /**
     * Tells if switches contain the needed switches
     *
     * @param switches
     * @return true: contains  else false
     */
    private static boolean containsAllNeededSwitch(Set<String> switches) {
        // Only presence is checked; order and repeats are not.
        return switches.contains("-o") &&
                switches.contains("-O") &&
                switches.contains("-m") &&
                switches.contains("-M") &&
                switches.contains("-r");

    }
}
