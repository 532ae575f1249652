package beldetia.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* This is a helper class for easy access to basic <code>Metabolizer</code> tasks. Its
* main purpose is to export all possible metabolites of a molecule to an output stream
* in desired format.
* <pre>
* // this example writes out generated metabolites in SDF format
* import java.io.*;
* ...
* MetabolizerUtilities metUtil = new MetabolizerUtilities();
* metUtil.generateMetabolites(metabolizer, new File("metabolites.sdf"),
*                            "sdf", "product");
* </pre>
* <p>
* If you would like to categorize metabolites by synthesis step when the file has been
* written, use the synthesis deep computing feature.
* <pre>
* ...
* MetabolizerUtilities metUtil = new MetabolizerUtilities();
* metUtil.generateMetabolitesWithChildDepth(metabolizer, new File("metabolites.sdf"),
*                            "sdf", "product");
* </pre>
* 
* Synthesis deep is calculated from child metabolites to parents, i.e, if metabolite1
* has child1, so if we have not yet counted child1 then we count metabolite1 below child1
*
*/
public class MetabolizerUtilities {
    /**
     * It indicates that the calculation is canceled.
     */
    private boolean canceled = false;

    /**
     * Creates a new MetabolizerUtilities instance.
     */
    public MetabolizerUtilities() {
    }

    /**
     * Determines whether metabolite generation is canceled.
     * @return <code>true</code> if calculation is canceled
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets whether metabolite generation is canceled.
     * @param canceled <code>true</code> if metabolite generation is canceled
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Sets whether metabolite generation is canceled to <code>true</code>.
     */
    public void cancel() {
        setCanceled(true);
    }

    /**
     * Generates all possible metabolites for the given metabolizer and writes the
     * result to the given output file.
     *
     * @param metabolizer the <code>Metabolizer</code> instance
     * @param outputFile the output file where the metabolites were written
     * @param outputFormat the format of the generated file, e.g. "sdf"
     * @param outputType the type of the generated file, it can be "product" or "reaction",
     * that means whether products or reactions are exported
     * @exception MetabolizerException if main exception occurs
     * @see File
     */
    public void generateMetabolites(Metabolizer metabolizer, File outputFile,
                                    String outputFormat, String outputType) throws MetabolizerException {
        try {
            // The stream is closed only on success; if generation throws, it stays open until
            // garbage collection.
            OutputStream outputStream = new FileOutputStream(outputFile);
            generateMetabolites(metabolizer, outputStream, outputFormat, outputType);
            outputStream.close();
        } catch (IOException ex) {
            throw new MetabolizerException(ex);
        }
    }

    /**
     * Generates all possible metabolites for the given metabolizer and writes the
     * result to the given output stream.
     *
     * @param metabolizer the <code>Metabolizer</code> instance
     * @param outputStream the output stream where the metabolites were written
     * @param outputFormat the format of the generated file, e.g. "sdf"
     * @param outputType of the output stream, it can be "product" or "reaction"
     * @exception MetabolizerException if main exception occurs
     * @see File
     */
    public void generateMetabolites(Metabolizer metabolizer, OutputStream outputStream,
                                    String outputFormat, String outputType) throws MetabolizerException {
        try {
            boolean isReactionsType = outputType.equals("reaction");

            MolExporter exporter = new MolExporter(outputStream, outputFormat);

            // Each level is drained until the metabolizer reports it ended, then the metabolizer
            // advances with nextLevel; canceling stops at the next check and skips the remaining
            // metabolites and levels.
            while (metabolizer.hasMoreLevel() && !canceled) {
                while (!metabolizer.isCurrentLevelEnded() && !canceled) {
                    Molecule[] nextMetabolites = metabolizer.next();
                    // A null array from next() means nothing to write for this step, and the loop
                    // keeps asking until the level ends.
                    if (nextMetabolites != null) {
                        for (int i = 0; (i < nextMetabolites.length) && !canceled;
                             i++) {
                            // In "reaction" mode, or for plain molecules, the result is written as
                            // it is; any other outputType string counts as product mode.
                            if (isReactionsType ||
                                    !(nextMetabolites[i] instanceof RxnMolecule)) {
                                exporter.write(nextMetabolites[i]);
                            } else {
                                // In product mode only the first product of a reaction is written,
                                // so further products are dropped.
                                RxnMolecule rxnMol = (RxnMolecule) nextMetabolites[i];
                                // The reaction's properties, such as SYNTHESIS_CODE and
                                // METABOLIZER_SYNTHESISLEVEL, are copied onto the product first so
                                // that generateChildDepth and generateMajorMetabolites can still
                                // read them.
                                copyProperties(rxnMol, rxnMol.getProduct(0));
                                exporter.write(rxnMol.getProduct(0));
                            }
                        }
                    }
                }
                metabolizer.nextLevel();
            }
            // Closing the exporter is assumed to leave the caller's stream usable, so the flush
            // afterwards is still needed for stream callers.
            exporter.close();
            outputStream.flush();
        } catch (Exception ex) {
            throw new MetabolizerException(ex);
        }
    }

    /**
     * Generates all possible metabolites for the given metabolizer and counts the SynthesisDeep.
     * It writes the result to the given output file.
     *
     * @param metabolizer the <code>Metabolizer</code> instance
     * @param outputFile the output file where the metabolites were written
     * @param outputFormat the format of the generated file, e.g. "sdf"
     * @param outputType the type of the generated file, it can be "product" or "reaction",
     * that means whether products or reactions are exported
     * @exception MetabolizerException if main exception occurs
     */
    public void generateMetabolitesWithChildDepth(Metabolizer metabolizer,
                                                  File outputFile, String outputFormat, String outputType)
            throws MetabolizerException {
        // Depth can only be computed after every metabolite has been written, because the input is
        // read twice (see seekRecord), so results go to a temporary file first.
        File tempFile = generateMetabolitesToTempFile(metabolizer, outputFormat,
                                                      outputType);
        generateChildDepth(tempFile, outputFile, outputFormat);
    }

    /**
     * Generates all possible metabolites for the given metabolizer and counts the SynthesisDeep.
     * It writes the result to the given output stream.
     *
     * @param metabolizer the <code>Metabolizer</code> instance
     * @param outputStream the output stream where the metabolites were written
     * @param outputFormat the format of the generated file, e.g. "sdf"
     * @param outputType the type of the generated file, it can be "product" or "reaction",
     * that means whether products or reactions are exported
     * @exception MetabolizerException if main exception occurs
     */
    public void generateMetabolitesWithChildDepth(Metabolizer metabolizer,
                                                  OutputStream outputStream, String outputFormat, String outputType)
            throws MetabolizerException {
        File tempFile = generateMetabolitesToTempFile(metabolizer, outputFormat,
                                                      outputType);
        try {
            // A SeekableInputStream is needed because generateChildDepth rewinds to record 0 for a
            // second pass.
            InputStream inputStream = new SeekableInputStream(tempFile);
            generateChildDepth(inputStream, outputStream, outputFormat);
        } catch (IOException ex) {
            throw new MetabolizerException(ex);
        }
    }

    /**
     * Generates all possible metabolites for the given metabolizer and counts the SynthesisDeep.
     * It writes the result to the given <code>MolExporter</code>.
     *
     * @param metabolizer the <code>Metabolizer</code> instance
     * @param exporter the <code>MolExporter</code> where the metabolites were written
     * @param outputFormat the format of the generated file, e.g. "sdf"
     * @param outputType the type of the generated file, it can be "product" or "reaction",
     * that means whether products or reactions are exported
     * @exception MetabolizerException if main exception occurs
     */
    public void generateMetabolitesWithChildDepth(Metabolizer metabolizer,
                                                  MolExporter exporter, String outputFormat, String outputType)
            throws MetabolizerException {
        try {
            // This temporary file is not marked deleteOnExit, unlike the one made by
            // generateMetabolitesToTempFile.
            File tempFile = File.createTempFile("metabolizer", "temp");

            generateMetabolitesWithChildDepth(metabolizer, tempFile, outputFormat,
                                              outputType);

            MolImporter importer = new MolImporter(tempFile.getAbsolutePath());
            Molecule tempMol = null;
            while ((tempMol = importer.read()) != null) {
                exporter.write(tempMol);
            }
            importer.close();
            tempFile.delete();
        } catch (IOException ex) {
            throw new MetabolizerException(ex);
        }
    }

    private File generateMetabolitesToTempFile(Metabolizer metabolizer,
                                               String outputFormat, String outputType) throws MetabolizerException {
        File tempFile;
        try {
            tempFile = File.createTempFile("metabolizer", "temp");
            // The file is removed only when the JVM exits, so long-running callers collect one
            // file per call until then.
            tempFile.deleteOnExit();
        } catch (IOException ex) {
            throw new MetabolizerException(ex);
        }
        generateMetabolites(metabolizer, tempFile, outputFormat, outputType);
        return tempFile;
    }


    /**
     * Calculates the deep of synthesis step. Deep is calculated from child metabolites to parents,
     * i.e, if metabolite1 has child1, so if we have not yet counted child1 then we count metabolite1 below child1.
     * 
     * @param inputFile input file
     * @param outputFile the <code>File</code> which will store the deep informations
     * @param outputFormat the format of the input and output format, e.g. "sdf"
     * @throws MetabolizerException if main exception occurs
     * @see File
     */
    public void generateChildDepth(File inputFile, File outputFile, String outputFormat)
            throws MetabolizerException {
        try {
            InputStream inputStream = new SeekableInputStream(inputFile);
            OutputStream outputStream = new FileOutputStream(outputFile);
            generateChildDepth(inputStream, outputStream, outputFormat);
            outputStream.close();
        } catch (IOException ex) {
            throw new MetabolizerException(ex);
        }
    }

    /**
     * Calculates the deep of synthesis step. Deep is calculated from child metabolites to parents,
     * i.e, if metabolite1 has child1, so if we have not yet counted child1 then we count metabolite1 below child1.
     * 
     * @param inputStream input stream from which the file is loaded
     * @param outputStream the <code>OutputStream</code> which will store the deep informations
     * @param outputFormat the format of the output stream, e.g. "sdf"
     * @throws MetabolizerException if main exception occurs
     * @see MolExporter
     */
    public void generateChildDepth(InputStream inputStream, OutputStream outputStream,
                                   String outputFormat) throws MetabolizerException {
        try {
            // Both maps are keyed by synthesis code and hold decimal strings: synthesisCodes keeps
            // the greatest child depth found, synthesisLevel keeps each code's level.
            Map synthesisCodes = new HashMap();
            Map synthesisLevel = new HashMap();
            MolImporter importer = new MolImporter(inputStream);
            Molecule tempMol = null;
            // The first pass only builds depths; molecules are not written yet, because a parent
            // may appear before its deepest descendant.
            while ((tempMol = importer.read()) != null && !canceled) {
                String parentCode = tempMol.getProperty(
                        "METABOLIZER_PARENTSYNTHESISCODE");
                synthesisLevel.put(tempMol.getProperty(
                        "SYNTHESIS_CODE"),
                                   tempMol.getProperty(
                        "METABOLIZER_SYNTHESISLEVEL"));
                // A parent that already has an entry is not walked again, so only the first child
                // seen under it starts a walk up its ancestors.
                if ((parentCode != null) &&
                        (!synthesisCodes.containsKey(parentCode))) {
                    // A direct parent starts at depth 1 whatever the levels are.
                    synthesisCodes.put(parentCode, "1");
                    // The walk ends when no parentheses remain, since the code then becomes "".
                    // Each step keeps the text between the first '(' and the last ')', which peels
                    // one enclosing layer.
                    while (!parentCode.equals("") && !canceled) {
                        // step to the enclosing parent code between '(' and ')'
                        parentCode = parentCode.indexOf(40) != -1 &&
                                     parentCode.indexOf(41) != -1 ?
                                     parentCode.substring(parentCode.indexOf(40) + 1,
                                                          parentCode.lastIndexOf(41)) : "";
                        // An ancestor that has no depth entry or no recorded level is skipped, but
                        // the walk still climbs further.
                        if (parentCode.equals("") ||
                                !synthesisCodes.containsKey(parentCode) ||
                                !synthesisLevel.containsKey(parentCode)) {
                            continue;
                        }
                        // An ancestor's depth is raised to this molecule's level minus the
                        // ancestor's level. For example, level 5 under an ancestor at level 2
                        // gives depth 3 if the stored depth was less than 3. A missing or
                        // non-numeric level throws and ends in MetabolizerException.
                        if (Integer.parseInt((String) synthesisCodes.get(parentCode)) <
                                (Integer.parseInt(tempMol.getProperty(
                                        "METABOLIZER_SYNTHESISLEVEL")) -
                                 Integer.parseInt((String) synthesisLevel.get(
                                        parentCode)))) {
                            synthesisCodes.put(parentCode,
                                               String.valueOf(Integer.parseInt(tempMol.getProperty(
                                    "METABOLIZER_SYNTHESISLEVEL")) -
                                              Integer.parseInt((String) synthesisLevel.get(
                                    parentCode))));
                        }
                    }
                }
            }
            // Rewind for the second pass, which writes every molecule with its depth.
            importer.seekRecord(0, null);

            MolExporter exporter = new MolExporter(outputStream, outputFormat);
            while ((tempMol = importer.read()) != null && !canceled) {
                String synthesisCode = tempMol.getProperty(
                        "SYNTHESIS_CODE");
                if (synthesisCode != null) {
                    // -1 marks a molecule that no later molecule named as a parent, that is, a
                    // leaf with no children.
                    tempMol.setProperty("CHILDDEPTH",
                                        (synthesisCodes.containsKey(synthesisCode)) ?
                                        (String) synthesisCodes.get(synthesisCode) : "-1");
                }
                exporter.write(tempMol);
            }
            importer.close();
            exporter.close();
            outputStream.flush();
        } catch (Exception ex) {
            throw new MetabolizerException(ex);
        }

    }

    /**
     * Generates all major metabolites and writes them to the given output stream.
     *
     * @param metabolizer the <code>Metabolizer</code> instance
     * @param outputStream the output stream where the metabolites were written
     * @param outputFormat the format of the generated file, e.g. "sdf"
     * @param outputType the type of the output stream, it can be "product" or "reaction",
     * that means whether products or reactions are exported
     * @param accumulationThreshold the tolerance used to select the major metabolites
     * @exception MetabolizerException if main exception occurs
     * @see OutputStream
     */
    public void generateMajorMetabolites(Metabolizer metabolizer,
                                         OutputStream outputStream, String outputFormat, String outputType,
                                         float accumulationThreshold) throws MetabolizerException {
        try {
            MolExporter exporter = new MolExporter(outputStream, outputFormat);
            generateMajorMetabolites(metabolizer, exporter, outputFormat, outputType,
                                     accumulationThreshold);
            exporter.close();
            outputStream.flush();
        } catch (IOException ex) {
            throw new MetabolizerException(ex);
        }
    }

    /**
     * Generates all major metabolites with the given output format and type.
     *
     * @param metabolizer the <code>Metabolizer</code> instance
     * @param exporter the <code>MolExporter</code> where metabolites were written
     * @param outputFormat the format of the generated file, e.g. "sdf"
     * @param outputType the type of the output stream, it can be "product" or "reaction",
     * that means whether products or reactions are exported
     * @param accumulationThreshold the tolerance used to select the major metabolites
     * @exception MetabolizerException if main exception occurs
     * @see MolExporter
     */
    public void generateMajorMetabolites(Metabolizer metabolizer,
                                         MolExporter exporter, String outputFormat, String outputType,
                                         float accumulationThreshold) throws MetabolizerException {
        File tempFile = generateMetabolitesToTempFile(metabolizer, outputFormat,
                                                      outputType);
        // Only molecules whose SYNTHESIS_CODE appears in the calculator's major list for this
        // threshold are kept.
        List majorSynthesisCodes = MetabolizerCalculator.getInstance().
                                   getMajorMetaboliteSynthesisCodeList(accumulationThreshold);
        try {
            MolImporter importer = new MolImporter(tempFile.getAbsolutePath());
            Map majorMetabolites = new HashMap();
            Molecule tempMol;
            Molecule majorMetabolite;
            while (((tempMol = importer.read()) != null) && !canceled) {
                String synthesisCode = tempMol.getProperty(
                        "SYNTHESIS_CODE");
                if ((synthesisCode != null) &&
                        majorSynthesisCodes.contains(synthesisCode)) {
                    // Structures are merged by their SMILES string, so the same metabolite reached
                    // along different paths becomes one record.
                    String keySmiles = tempMol.toFormat("smiles:q");
                    if (majorMetabolites.containsKey(keySmiles)) {
                        majorMetabolite = (Molecule) majorMetabolites.get(keySmiles);

                        // On a merge, the accumulations are summed and the codes are joined with
                        // spaces. Properties that describe a single path are cleared, because they
                        // no longer fit the merged record.
                        float accumulation = Float.parseFloat(majorMetabolite.getProperty(
                                "ACCUMULATION")) +
                                             Float.parseFloat(tempMol.getProperty(
                                                "ACCUMULATION"));
                        majorMetabolite.setProperty(
                                "ACCUMULATION",
                                String.valueOf(accumulation));
                        majorMetabolite.setProperty(
                                "SYNTHESIS_CODE",
                                majorMetabolite.getProperty(
                                        "SYNTHESIS_CODE") +
                                        " " + tempMol.getProperty(
                                        "SYNTHESIS_CODE"));
                        majorMetabolite.setProperty("PRODUCTION", null);
                        majorMetabolite.setProperty("METABOLIZER_PARENTSYNTHESISCODE",
                                                    null);
                        majorMetabolite.setProperty("SPEED_CATEGORY", null);
                        majorMetabolite.setProperty("STABILITY", null);
                        majorMetabolite.setProperty("TRANSMISSIVITY", null);
                        majorMetabolite.setProperty("CHILDDEPTH", null);
                        majorMetabolite.setProperty("METABOLIZER_SYNTHESISLEVEL",
                                                    null);
                    } else {
                        // The first occurrence is kept as the record that later duplicates merge
                        // into.
                        majorMetabolites.put(keySmiles, tempMol);
                    }
                }
            }
            importer.close();
            // HashMap values come out in no defined order, so the output order is not the input
            // order.
            for (Iterator it = majorMetabolites.values().iterator(); it.hasNext();) {
                exporter.write((Molecule) it.next());
            }
        } catch (IOException ex) {
            throw new MetabolizerException(ex);
        }
    }

    /**
     * Copies all properties from source molecule to destination molecule.
     *
     * @param source the source molecule
     * @param destination the destination molecule
     */
    public static void copyProperties(Molecule source, Molecule destination) {
        // Keys already on the destination are overwritten, while destination keys missing from the
        // source are kept.
        String[] keys = source.properties().getKeys();
        for (int i = 0; i < keys.length; ++i) {
            destination.setProperty(keys[i], source.getProperty(keys[i]));
        }
    }
}
