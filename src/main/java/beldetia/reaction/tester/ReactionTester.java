/*
 * Runs each reaction of an input file against the examples stored in its EXAMPLE property and
 * reports examples whose computed products differ from the expected ones. main checks the argument
 * layout, opens the optional output and log files, loads every reaction record and hands the list
 * to run; testReactions runs the same check into memory and returns the report as a string. run
 * groups the examples of each reaction by their reactant list and rebuilds one example reaction
 * per group. It feeds that group's reactants to a shared Reactor and compares product SMILES after
 * atom maps are cleared and hydrogens made implicit. Mismatch reports go to the output stream and
 * execution failures to the log stream.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * this class runs the reactions from the input file and compares the generated
 * products with example products
 */

public class ReactionTester {

    public static void main(String[] args) {
        // The "--help" check compares strings with ==, which tests identity, so "--help" will not
        // match normally and such a call depends on the argument count alone.
        if ((args.length < 1) ||
            (args[0] == "--help") ||
            ((args.length == 2)) ||
            ((args.length == 4)) ||
            ((args.length == 3) && !(args[1].equals("-o") || args[1].equals("-l"))) ||
            ((args.length == 5) && !((args[1].equals("-o") || args[1].equals("-l")) && (args[3].equals("-o") || args[3].equals("-l")))) ||
            (args.length > 5)) {
            // The accepted layouts are the input path alone or the input path followed by one or
            // two -o/-l pairs, giving 1, 3 or 5 arguments. For example, "in.rdf -l run.log -o
            // out.txt" passes, while "in.rdf -o" (2 arguments) prints help.
            printHelp();
            return;
        }
        PrintStream logStream = null;
        PrintStream outputStream = null;
        // The log file is opened in append mode with autoflush, so repeated runs accumulate in one
        // log; without -l, log text goes to standard output.
        if (((args.length == 3) && args[1].equals("-l")) ||
            ((args.length == 5) && (args[1].equals("-l") || args[3].equals("-l")))) {
            try {
                if (args[1].equals("-l")) {
                    logStream = new PrintStream(new FileOutputStream(args[2],
                                true), true);
                } else {
                    if (args[3].equals("-l")) {
                        logStream = new PrintStream(new FileOutputStream(args[4],
                                    true), true);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                System.out.println("Error: Can't open logfile, exiting.");
                return;
            }
        } else {
            logStream = System.out;
        }
        // Unlike the log, the output file is opened without append and so replaces earlier
        // results; without -o, it is standard output.
        if (((args.length == 3) && args[1].equals("-o")) ||
            ((args.length == 5) && (args[1].equals("-o") || args[3].equals("-o")))) {
            try {
                if (args[1].equals("-o")) {
                    outputStream = new PrintStream(new FileOutputStream(args[2]));
                } else {
                    if (args[3].equals("-o")) {
                        outputStream = new PrintStream(new FileOutputStream(args[4]));
                    }
                }
            } catch (FileNotFoundException fileNotFoundException1) {
                System.out.println("Error: Can't open logfile, exiting.");
                return;
            }
        } else {
            outputStream = System.out;
        }

        // The whole input is loaded before any reaction runs, so a read failure stops the program
        // with no partial results.
        List reactions = new LinkedList();
        try {
            FileInputStream fileInputStream = new FileInputStream(args[0]);
            MolImporter molimp = new MolImporter(fileInputStream);
            Molecule molecule = molimp.read();
            while (molecule != null) {
                // Non-reaction molecules are skipped.
                RxnMolecule rxnMolecule = RxnMolecule.getReaction(molecule);
                if (rxnMolecule != null) {
                    reactions.add(rxnMolecule);
                }
                molecule = molimp.read();
            }
            molimp.close();
            fileInputStream.close();
        } catch (IOException iOException) {
            logStream.println("Error: Can't load input, exiting.");
            iOException.printStackTrace(logStream);
            return;
        }

        // run the given reactions

        run(reactions, logStream, outputStream);

        logStream.close();
        outputStream.close();
    }

    private static void printHelp() {
        System.out.println("Reaction tester");
        System.out.println("Usage:");
        System.out.println(
                "ReactionTester <inputfile> [-o <outputfile>] [-l <logfile>]");
    }

    private static void run(List reactions, PrintStream logStream,
                            PrintStream outputStream) {
        // One Reactor is reused for all reactions, and setReaction replaces its reaction before
        // that reaction's examples are tried.
        Iterator r = reactions.iterator();
        Reactor react = new Reactor();
        // num is the 1-based position used to name reactions that have no NAME property.
        int num = 0;

        while (r.hasNext()) {
            num++;
            RxnMolecule reaction = (RxnMolecule)r.next();
            String reactionName = reaction.getProperty("NAME");

            try {
                react.setReaction(reaction);
            } catch (ReactionException ex) {
                logStream.println(
                        "Error: error while executing reaction " +
                        (reactionName == null ? "#" + num : "name " + reactionName) +
                        ", exiting...");
                ex.printStackTrace(logStream);
                // A reaction that the Reactor rejects ends the whole run, so later reactions are
                // not tested.
                return;
            }

            String example = reaction.getProperty("EXAMPLE");
            if (example != null) {
                // m counts the grouped example reactions processed so far and numbers them in
                // messages, so "example #2" is the second reactant group in first-seen order, not
                // necessarily the second raw example.
                int m = 0;

                // getting the examples from the rxn as smiles

                try {
                    MolImporter molimp = new MolImporter(new ByteArrayInputStream(example
                            .getBytes()));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    MolExporter mexp = new MolExporter(bos, "smiles:u");
                    // Keys are reactant SMILES each followed by "|", and values are the products
                    // collected from every example with that reactant list; LinkedHashMap keeps
                    // first-seen order so that example numbers follow the input.
                    Map reckuReaktusz = new LinkedHashMap();
                    Molecule mat = molimp.read();
                    while (mat != null) {
                        RxnMolecule rxn = RxnMolecule.getReaction(mat);
                        // For reactants CCO and CC(=O)O the key is "CCO|CC(=O)O|", and examples
                        // with the same reactants in the same order merge their products under it.
                        StringBuffer rVar = new StringBuffer();
                        for (int i = 0; i < rxn.getReactantCount(); i++) {
                            rVar.append(rxn.getReactant(i).toFormat("smiles:u") +
                                        "|");
                        }
                        List pLista = null;
                        if (!reckuReaktusz.containsKey(rVar.toString())) {
                            pLista = new ArrayList();
                        } else {
                            pLista = (List)reckuReaktusz.get(rVar.toString());
                        }
                        for (int i = 0; i < rxn.getProductCount(); i++) {
                            pLista.add(rxn.getProduct(i));
                        }
                        // Putting the list back matters only for a new key; for an existing key
                        // the same list was already extended in place.
                        reckuReaktusz.put(rVar.toString(), pLista);
                        mat = molimp.read();
                    }
                    Iterator iter = reckuReaktusz.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = (String)iter.next();
                        // split drops the trailing empty string, so "CCO|CC(=O)O|" yields just the
                        // two reactant SMILES.
                        String[] rSmilesek = key.split("\\|");
                        RxnMolecule rx = new RxnMolecule();
                        for (int i = 0; i < rSmilesek.length; i++) {
                            rx.addComponent(MolImporter.importMol(rSmilesek[i]), 0);
                        }
                        List termekek = (List)reckuReaktusz.get(key);
                        Iterator yt = termekek.iterator();
                        while(yt.hasNext()){
                            rx.addComponent((Molecule) yt.next(), 1);
                        }
                        // Each merged reaction is written as unique SMILES into the in-memory
                        // buffer, which is read back below as the set of examples actually tested.
                        mexp.write(rx);
                    }
                    mexp.close();

                    // génereáltuk az össze reaktust

                    molimp = new MolImporter(new ByteArrayInputStream(bos.toByteArray()));
                    RxnMolecule rxn;
                    mat = molimp.read();
                    while (mat != null) {
                        rxn = null;
                        rxn = RxnMolecule.getReaction(mat);
                        // Expected products are normalized the same way as the computed ones
                        // below, with atom maps cleared, hydrogens made implicit and the result
                        // written as unique SMILES, so equal structures give equal strings.
                        String[] products = new String[rxn.getProductCount()];
                        List productLista = new ArrayList();
                        for (int i = 0; i < products.length; i++) {
                            Molecule m1 = rxn.getProduct(i);
                            removeAtomMaps(m1);
                            m1.implicitizeHydrogens(255);
                            products[i] = m1.toFormat("smiles:u");
                            productLista.add(m1.toFormat("smiles:u"));
                        }
                        Molecule[] reactants = new Molecule[rxn.getReactantCount()];
                        for (int i = 0; i < reactants.length; i++) {
                            Molecule m4 = rxn.getReactant(i);
                            // Hydrogens are made implicit on the reactant objects themselves
                            // before they are handed to the Reactor.
                            m4.implicitizeHydrogens(255);
                            reactants[i] = rxn.getReactant(i);
                        }

                        List tmpProducts = new LinkedList();
                        try {
                            react.setReactants(reactants);
                            Molecule[] molecules;
                            // react returns one product set per call until it returns null. All
                            // sets are pooled, and each distinct product SMILES is kept once in
                            // first-seen order.
                            while ((molecules = react.react()) != null) {
                                for (int i = 0; i < molecules.length; i++) {
                                    removeAtomMaps(molecules[i]);
                                    molecules[i].implicitizeHydrogens(255);
                                    String productSmiles = molecules[i].toFormat(
                                            "smiles:u");
                                    if (!tmpProducts.contains(productSmiles))
                                        tmpProducts.add(productSmiles);
                                }
                            }
                            String[] productsarray = (String[])tmpProducts.toArray(new String[0]);
                            // Both arrays are sorted so the comparison ignores order. The expected
                            // array keeps any repeated SMILES while the computed list holds each
                            // only once, so equality requires the same distinct set with no
                            // repeated expected entries.
                            Arrays.sort(products);
                            Arrays.sort(productsarray);
                            if (!Arrays.equals(products, productsarray)) {
                                // A mismatch is a Warning when every expected product was
                                // produced, meaning the Reactor made extra products, and an Error
                                // when any expected product is missing.
                                outputStream.println((tmpProducts.containsAll(productLista) ? "Warning" : "Error") + " while testing reaction " +
                                                     (reactionName == null ? "#" + num :
                                                      "name " + reactionName) +
                                                     " example #" + (m + 1));
                                outputStream.println("Expected products:");

                                for (int i = 0; i < products.length; i++) {
                                    outputStream.println(products[i]);
                                }

                                outputStream.println("Calculated products:");
                                for (int i = 0; i < productsarray.length; i++) {
                                    outputStream.println(productsarray[i]);
                                }
                                outputStream.println();
                                outputStream.println("==========");
                            }

                        } catch (Exception ex) {
                            // A failure while running one example group is logged, and the loop
                            // continues with the next group.
                            logStream.println(
                                    "Error: error while executing reaction " +
                                    (reactionName == null ? "#" + num :
                                     "name " + reactionName) + ", skipping...");
                            ex.printStackTrace(logStream);
                        }
                        m++;

                        mat = molimp.read();
                    }
                } catch (IOException ex) {
                    // A failure to read or parse the example text stops the whole run.
                    logStream.println(
                            "Error: error while working with reaction " +
                            (reactionName == null ? "#" + num :
                             "name " + reactionName) + " example " + m +
                            ", exiting...");
                    ex.printStackTrace(logStream);
                    return;
                }

            } else {
                // A reaction without EXAMPLE is reported on the output stream rather than the log,
                // so testReactions treats it as a failed test.
                outputStream.println("Error! Reaction " +
                                     (reactionName == null ? "#" + num :
                                      "name " + reactionName) + " has no examples");
            }

        }
    }

    /**
     * Clearing each atom map to 0 keeps map numbers out of the SMILES, so mapped and unmapped
     * forms of one structure compare equal.
     */
    private static void removeAtomMaps(Molecule m1) {
        for (int j = 0; j < m1.getAtomCount(); j++) {
            m1.getAtom(j).setAtomMap(0);
        }
    }

    /**
     * Sends both log and result lines to one in-memory stream, so any text at all, including
     * warnings, means the test did not pass; only an empty report yields the success message.
     */
    public static String testReactions(List reactions) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(result);
        run(reactions, printStream, printStream);
        String resultString = result.toString();
        printStream.close();
        return (resultString.equalsIgnoreCase("")) ? "Test completed succesfully" : resultString;
    }
}
