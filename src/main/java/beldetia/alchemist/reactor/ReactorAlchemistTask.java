/*
 * Runs the chosen reaction over molecules read from one file per reactant and writes either the
 * products or whole reactions to an output file, counting each write. initializeTask runs first:
 * it resets the flags and counter, reads the output path and type, and scans every reactant file
 * to return the expected number of iterations. calculate then takes the reaction and options from
 * the shared state and feeds reactant tuples to a Reactor in combinatorial or sequential order,
 * adding one to current per tuple. finished builds the summary text from current,
 * exportedReactions and the elapsed time. canceled is checked inside every loop, so setting it
 * stops the work at the next check.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.reaction.Reactor;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReactorAlchemistTask extends AlchemistTask {

    private AlchemistState state = null;

    /**
     * Counts one per product molecule in product mode and one per reaction in reaction mode, which
     * is why the summary label depends on productsNeeded.
     */
    private long exportedReactions = 0;

    private String outputFilePath = null;

    private boolean productsNeeded;

    /**
     * The reaction built from the latest product set, exposed through getCurrentReaction; it is
     * updated in both output modes.
     */
    private RxnMolecule currentReaction;
    
    public long getExportedReactions() {
        return this.exportedReactions;
    }

    ReactorAlchemistTask(AlchemistState state) {
        this.state = state;
    }

    protected void finished() {
        statMessage = canceled ? "Process has been canceled.\n\n" : "Process completed.\n\n";
        statMessage += "Reactions done: \t" + current + "\n" + 
        (productsNeeded ? "Produtcs exported: \t" : "Reactions exported: \t") + exportedReactions + "\n"
                + "Time elapsed: \t\t" + calcTime() + "\n";
    }

    protected void calculate() {
        MolExporter exporter = null;
        try {
            RxnMolecule reaction = RxnMolecule.getReaction((Molecule)state.getProperty(ReactorInputPanel.PROPERTY_KEY_SELECTED_REACTION));
            String multipleProcMode = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_MULTIPLE_PROC_MODE);
            String outputType = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_TYPE);
            // Plain "smiles" is replaced by the "smiles:q" option string; any other format string
            // is passed on unchanged.
            String outputFormat = ((String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_FORMAT)).equals("smiles") ? "smiles:q" : (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_FORMAT);

            Reactor reactor = new Reactor();

            // if there's a product standardization then set it
            if (((File)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE)).exists()) {
                reactor.setProductStandardizer(new Standardizer((File)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE)));
            }

            // set reaction and options
            reactor.setOutputReactionMappingStyle((Integer)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_MAPPING_STYLE));
            reactor.setReverse((Boolean)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_REVERSED));
            reactor.setSingle((Boolean)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_UNAMBIGOUS));
            reactor.setIgnoreRules((Integer)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_IGNORE));
            reactor.setReaction(reaction);

            // open readers
            String[] reactantNames = (String[])state.getProperty(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY);

            // Readers are created in the order of the file names, which the reactant page asks the
            // user to match to the order in the reaction scheme.
            MolImporter[] importers = new MolImporter[reaction.getReactantCount()];
            for (int i = 0; i < reactantNames.length; i++) {
                importers[i] = new MolImporter(reactantNames[i]);
            }

            Molecule[] reactants = new Molecule[reaction.getReactantCount()];

            // open writer
            exporter = new MolExporter(new FileOutputStream(outputFilePath), outputFormat);

            // Structures are cleaned with clean(2, null) before writing only when the output
            // format is not SMILES-based.
            boolean toClean = outputFormat.startsWith("smiles") ? false : true;

            boolean[] reactantFinished = new boolean[reaction.getReactantCount()];

            // Indexed by product position; only positions marked true are written.
            boolean[] incProducts = (boolean[])state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_INCLUDED_PRODUCTS);

            // Combinatorial mode works like an odometer over the files, so every combination of
            // records is reacted. The first loop loads record one of each file. If a file yields
            // nothing, the run is marked canceled and an error is shown. Example: files of 2 and 3
            // records give (a1,b1), (a2,b1), (a1,b2), (a2,b2), (a1,b3), (a2,b3), which is 6
            // tuples, the same as the product computed in initializeTask.
            if (multipleProcMode.equalsIgnoreCase("Combinatorial")) {
                for (int i = 0; i < reactants.length; i++) {
                    if (canceled)
                        break;
                    Molecule mol = importers[i].read();
                    if (mol != null) {
                        reactants[i] = mol;
                    } else {
                        canceled = true;
                        try {
                            if (exporter != null) {
                                exporter.close();
                            }
                        } catch (IOException ex1) {
                        }
                        AlchemistError.showError("Reactor failed. Could not read correctly reactant file #" + (i + 1));
                    }
                }

                while (!done && !canceled) {
                    reactor.setReactants(reactants);
                    Molecule[] products;
                    // react returns one product array per way the reaction applies to the current
                    // reactants, and null when there are no more.
                    while ((products = reactor.react()) != null) {
                        if (canceled)
                            break;
                        currentReaction = reactor.createReaction(products);
                        if (outputType.equalsIgnoreCase("Product")) {
                            // write out products
                            for (int i = 0; i < products.length; i++) {
                                if (canceled)
                                    break;
                                if (incProducts[i]) {
                                    if (toClean) {
                                        products[i].clean(2, null);
                                    }
                                    exporter.write(products[i]);
                                    exportedReactions++;
                                }
                            }
                        } else {
                            // write out reactions
                            RxnMolecule rxn = new RxnMolecule();
                            for (int i = 0; i < currentReaction.getReactantCount(); i++) {
                                if (canceled)
                                    break;
                                rxn.addComponent(currentReaction.getReactant(i), 0);
                            }
                            for (int i = 0; i < currentReaction.getProductCount(); i++) {
                                if (canceled)
                                    break;
                                if (incProducts[i]) {
                                    rxn.addComponent(currentReaction.getProduct(i), 1);
                                }
                            }
                            if (toClean) {
                                rxn.clean(2, null);
                            }
                            exporter.write(rxn);
                            exportedReactions++;
                        }
                    }
                    // check readers
                    int i = 0;
                    boolean newFileDone = false;
                    while ((i < reactants.length) && !newFileDone) {
                        if (canceled)
                            break;
                        Molecule mol = importers[i].read();
                        if (mol != null) {
                            reactants[i] = mol;
                            newFileDone = true;
                        } else {
                            String fileName = importers[i].getFileName();
                            importers[i].close();
                            importers[i] = new MolImporter(fileName);
                            reactants[i] = importers[i].read();
                            i++;
                        }
                        // True only when every reader wrapped in the same pass, so after (a2,b3)
                        // both readers rewind, i reaches 2 and the loop ends.
                        done = i == reactants.length;
                    }
                    current++;
                }
            } else {
                // (multipleProcMode == Sequential)
                Molecule mol = new Molecule();
                while (!done && !canceled) {
                    // 1. read new reactants; an exhausted reader keeps the last molecule read
                    boolean done = true;
                    for (int i = 0; i < reactants.length; i++) {
                        if (canceled)
                            break;
                        if (!reactantFinished[i]) {
                            Molecule newMol = importers[i].read();
                            if (newMol != null) {
                                // mol is shared across positions, so only a new record updates
                                // the slot; when one file ends, its slot keeps its own last record.
                                mol = newMol;
                                reactants[i] = mol;
                            } else {
                                reactantFinished[i] = true;
                            }
                        }
                        done = done && reactantFinished[i];
                    }
                    // Copied into the field so the outer loop condition and the inherited state
                    // see the end.
                    this.done = done;

                    // The round in which every reader is finished breaks before reacting, so it
                    // produces no output and does not add to current.
                    if (done || canceled)
                        break;

                    // 2. perform reaction
                    reactor.setReactants(reactants);
                    Molecule[] products;
                    while ((products = reactor.react()) != null) {
                        if (canceled)
                            break;
                        currentReaction = reactor.createReaction(products);

                        if (outputType.equalsIgnoreCase("Product")) {
                            // write out products
                            for (int i = 0; i < products.length; i++) {
                                if (canceled)
                                    break;
                                if (incProducts[i]) {
                                    if (toClean) {
                                        products[i].clean(2, null);
                                    }
                                    exporter.write(products[i]);
                                    exportedReactions++;
                                }
                            }
                        } else {
                            // write out reactions
                            RxnMolecule rxn = new RxnMolecule();
                            for (int i = 0; i < currentReaction.getReactantCount(); i++) {
                                if (canceled)
                                    break;
                                rxn.addComponent(currentReaction.getReactant(i), 0);
                            }
                            for (int i = 0; i < currentReaction.getProductCount(); i++) {
                                if (canceled)
                                    break;
                                if (incProducts[i]) {
                                    rxn.addComponent(currentReaction.getProduct(i), 1);
                                }
                            }
                            if (toClean) {
                                rxn.clean(2, null);
                            }
                            exporter.write(rxn);
                            exportedReactions++;
                        }
                    }
                    current++;
                }
            }

            // Only the normal path reaches here and closes the writer and all readers.
            exporter.close();
            for (int i = 0; i < importers.length; i++) {
                importers[i].close();
            }

        } catch (Exception ex) {
            // Any exception marks the run canceled, so finished reports it as canceled. The writer
            // is closed quietly before the error is shown.
            canceled = true;
            try {
                if (exporter != null) {
                    exporter.close();
                }
            } catch (IOException ex1) {
            }
            AlchemistError.showError("Reactor failed", ex);
        }
    }

    /**
     * Returns the iteration count. Sequential mode returns the largest file's record count, and
     * combinatorial mode returns the product of all counts. Example: counts 2, 3 and 4 give 4 or
     * 24. A file that fails to open keeps a count of 0, which makes the combinatorial result 0.
     */
    protected long initializeTask() {
        done = false;
        canceled = false;

        outputFilePath = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_PATH);

        exportedReactions = 0;

        productsNeeded = ((String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_TYPE)).equalsIgnoreCase("Product"); 
                
        String[] reactantNames = (String[])state.getProperty(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY);
        long[] recordCounts = new long[reactantNames.length];

        // get record counts
        for (int i = 0; i < reactantNames.length; i++) {
            try {
                MDocSource mdoc = new MolImporter(reactantNames[i]);
                // Every record is skipped first so that getRecordCountMax covers the whole file.
                while (mdoc.skipRecord())
                    ;
                recordCounts[i] = mdoc.getRecordCountMax();
                mdoc.close();
            } catch (Exception ex) {
                AlchemistError.showError(ex);
            }
        }

        // get number of iterations
        long iterations = 0;

        if (((String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_MULTIPLE_PROC_MODE)).equalsIgnoreCase("Sequential")) {
            // Sequential:
            for (int i = 0; i < recordCounts.length; i++) {
                iterations = Math.max(recordCounts[i], iterations);
            }
        } else {
            // Combinatorial:
            iterations = 1;
            for (int i = 0; i < recordCounts.length; i++) {
                iterations *= recordCounts[i];
            }
        }

        return iterations;
    }

    public String getOutputFilePath() {
        return this.outputFilePath;
    }

    public boolean isProductsNeeded() {
        return this.productsNeeded;
    }
    
    public RxnMolecule getCurrentReaction() {
        return this.currentReaction;
    }
    
    /**
     * Returns a fresh task on the same shared state, with all counters and flags at their initial
     * values.
     */
    public Object clone() {
        return new ReactorAlchemistTask(state);
    }
}
