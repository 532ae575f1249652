/*
 * Extracts structural frameworks from a molecule, such as the Bemis–Murcko reduction, ring
 * systems, SSSR or CSSR rings, the largest ring or ring system, and pairwise maximum common
 * substructures. It does this by building a chain of small operations from the plugin's option
 * fields and running them in order on one shared molecule. Options arrive through setters or
 * setParameters, and each of these empties the chain, so the next run() rebuilds it from the
 * current fields. run() checks the license, builds the chain if it is empty, and runs it; the host
 * hands each operation the molecule left by the one before, and the operation either edits that
 * molecule in place or replaces it with setResultMolecule. After the run, getResultMolecule and
 * getResult return whatever molecule the last operation left, and getResultAsString writes it in
 * the chosen format.
 */
package beldetia.marvin.calculations;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.SSS;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Properties;
import java.util.Vector;

/**
 * The Structural Frameworks Plugin implements various chemical structure
 * related algorithms in a flexible plugin. The plugin returns a single molecule
 * as result, but the result molecule can (and usually does) have several
 * fragments.
 *
 * Chains of operations are supported to allow assembly of more complex
 * algorithms from simpler ones.
 */
public class StructuralFrameworksPlugin
    extends CalculatorPlugin
{
    /** Defines the type of the main operation to be executed. Can be any of keep, bemismurcko, allringsystems, largestringsystem, sssr, cssr, largestring, mcs.
     */
    public enum FrameworkTypes {
        /** Use Bemis Murcko Framework */
        bemismurcko,
        /** Use allringsystems */
        allringsystems,
        /** Use largestringsystem */
        largestringsystem,
        /** Use sssr */
        sssr,
        /** Use cssr */
        cssr,
        /** Use largestring */
        largestring,
        /** Use mcs */
        mcs,
        /** Use keep */
        keep
    };

    // main parameters
    private FrameworkTypes ft = null;

    /**
     * Single result type name; getResultTypes returns this array, and getTypeString lowercases
     * whatever type object it is given.
     */
    private Object[] types = {"structure"};

    // the operations of this plugin are stored in the chain of this host
    private OperationHostImpl host = null;

    // Main Operation (BMF) parameters
    boolean keepSingleForAcyclic = true;

    // Object Parameters
    boolean lfin = false;
    /**
     * Together with lfin above, these flags are read only when getHost builds the chain. lfin and
     * lfout keep the largest fragment before and after the main operation, prunein and pruneout
     * flatten atoms and bonds, oeqcheck drops matching fragments at the end, and hydrogenize and
     * dehydrogenize choose the argument of the hydrogen step.
     */
    boolean lfout = false;
    boolean prunein = false;
    boolean pruneout = false;
    boolean oeqcheck = false;
    boolean hydrogenize = false;
    boolean dehydrogenize = false;
    /**
     * Format name passed to Molecule.toFormat in getResultAsString; it is not checked when set.
     */
    String format = "sdf";

    /**
     * Optional sink for progress messages; when it is null, setInputMolecule, run,
     * getResultMolecule and setParameters print nothing.
     */
    private VerbosePrinter verb = null;

    /**
     * Creates a new instance.
     */
    public StructuralFrameworksPlugin(){
    }

    public void setVerbosePrinter(final VerbosePrinter verb) {
        this.verb = verb;
    }

    /**
     * Hands the molecule to the host, creating the host if needed, without building the chain. The
     * host keeps this same object, so the hydrogen, prune and Bemis–Murcko steps change it
     * directly. Setting input while the host is running throws UnsupportedOperationException.
     */
    @Override
    protected void setInputMolecule(final Molecule mol) throws PluginException {
        if (this.verb != null) {
            this.verb.verbose("Set input molecule");
            this.verb.verbose(mol);
        }
        getHost(false).setInputMolecule(mol);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRepeat() {
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void standardize(final Molecule mol) {
        // After the base standardization, S-groups are ungrouped so that the operations work on
        // one plain atom graph.
        super.standardize(mol);
        mol.ungroupSgroups();
    }

    /**
     * Checks the license before any work, then builds the chain if the last parameter change
     * emptied it, and runs it. The host's run only returns true or throws, so a failing operation
     * surfaces as an exception rather than as false.
     */
    @Override
    public boolean run() throws PluginException {
        if (this.verb != null) {
            this.verb.verbose("run()");
        }
        checkLicense();
        return getHost(true).run();
    }

    /**
     * Returns the molecule the host holds: the last operation's result after a run, or the input
     * itself if run has not been called. With no input set, the host throws
     * UnsupportedOperationException.
     */
    @Override
    public Molecule getResultMolecule() throws PluginException {
        if (this.verb != null) {
            this.verb.verbose("Return result molecule");
        }
        return getHost(false).getInputMolecule();
    }


    @Override
    public boolean handlesMultiFragmentMolecules() {
        // Answers true because several operations here split the molecule into fragments
        // themselves.
        return true;
    }

    /**
     * Empties the existing chain so the next getHost(true) rebuilds it from the current option
     * fields. It does nothing before the host exists, and the host throws if this is called during
     * a run.
     */
    private void newParameterSet() {
        if (this.host != null) {
            this.host.clearOpChain();
        }
    }

    /**
     * Creates the host lazily. When buildChain is true and the chain is empty, it appends
     * operations in a fixed order: largest input fragment, hydrogen step, input pruning, main
     * operation, output pruning, largest output fragment, duplicate removal. Callers that only
     * read or set the molecule pass false, so the chain is built only at run time from the fields
     * as they are then.
     */
    private OperationHostImpl getHost(final boolean buildChain) {
        if (this.host == null) {
            this.host = new OperationHostImpl();
        }
        if (buildChain && this.host.opChainSize() == 0) {
            // Keeping only the largest fragment would leave MCS with a single fragment, which
            // MCSOperation rejects, so lfin is ignored for the mcs type.
            if (lfin && ft != FrameworkTypes.mcs) {
                this.host.addOp(new KeepLargestFragmentOperation());
            }
            // dehydrogenize wins when both hydrogen options are set. Input pruning and
            // Bemis–Murcko also force hydrogenize(false), the same step that dehydrogenize adds.
            if (dehydrogenize || prunein || ft == FrameworkTypes.bemismurcko) {
                this.host.addOp(new HydrogenizeOperation(false));
            } else if (hydrogenize) {
                this.host.addOp(new HydrogenizeOperation(true));
            }
            // Bemis–Murcko always gets a pruned input, so every atom is carbon and every bond
            // single before terminal atoms are stripped.
            if (prunein || ft == FrameworkTypes.bemismurcko) {
                this.host.addOp(new PruneTypesOperation());
            }

            // A null type, as before setType or a type parameter is given, behaves like keep: no
            // main operation is added, so only the pre- and post-steps run.
            switch (ft == null ? FrameworkTypes.keep : ft) {
            case allringsystems:
                this.host.addOp(new AllRingSystemOperation());
                break;
            case bemismurcko:
                this.host.addOp(new BemisMurckoOperation(keepSingleForAcyclic));
                break;
            case cssr:
                this.host.addOp(new CSSROperation());
                break;
            case sssr:
                this.host.addOp(new SSSROperation());
                break;
            case largestring:
                this.host.addOp(new LargestRingOperation());
                break;
            case largestringsystem:
                this.host.addOp(new LargestRingSystemOperation());
                break;
            case mcs:
                this.host.addOp(new MCSOperation());
                break;
            default:
                // nop;
            }

            // The prune step is added at most once: it is skipped here when prunein or
            // Bemis–Murcko already added it before the main operation.
            if (pruneout && !prunein && ft != FrameworkTypes.bemismurcko) {
                this.host.addOp(new PruneTypesOperation());
            }
            if (lfout)  {
                this.host.addOp(new KeepLargestFragmentOperation());
            }
            // Duplicate removal is added last, after lfout, so it compares the final fragments.
            if (oeqcheck) {
                this.host.addOp(new RemoveEQOperation());
            }
        }
        return this.host ;
    }

    /**
     * Sets the keep single atom parameter. If true atoms with no bonds will not
     * be removed (as a special exception to BMCFs).  Default ist true.
     * @param b if true atoams with no bonds will not be removed.
     */
    public void setKeepSingleAtom(final boolean b) {
        // Like every setter below, this empties the chain before storing the value, so the change
        // takes effect at the next run.
        newParameterSet();
        this.keepSingleForAcyclic = b;
    }
    /**
     * Sets the output format.  Default is sdf
     * @param f specifies the output format.
     */
    public void setFormat(final String f) {
        newParameterSet();
        this.format = f;
    }
    /**
     * Specifies if the input should be checked for single connectivity.  Default is false.
     * @param b if true keep the largest component only.
     */
    public void setLfin(final boolean b) {
        newParameterSet();
        this.lfin = b;
    }
    /**
     *  Specifies if the final result(s) whould be checked for single connectivity.   Default is false.
     * @param b if true keep the largest component only.
     */
    public void setLfout(final boolean b) {
        newParameterSet();
        this.lfout = b ;
    }
    /**
     * Specifies the type of the main  operation to be executed. Can be any of keep, bemismurcko, allringsystems, largestringsystem, sssr, cssr, largestring, mcs.
     */
    public void setType(final FrameworkTypes ft) {
        // A null type is accepted and is treated as keep when the chain is built.
        newParameterSet();
        this.ft = ft;
    }
    /**
     * Specifies if the input molecule should be pruned.  Default is false.
     * @param b if true prune the input molecule.
     */
    public void setPruneIn(final boolean b) {
        newParameterSet();
        this.prunein = b;
    }

    /**
     * Specifies if the final result(s) should be pruned.
     * @param b if true prune the result(s).
     */
    public void setPruneOut(final boolean b) {
        newParameterSet();
        this.pruneout = b;
    }
    /**
     * Specifies if the input molecule should be hydrogenized.  Default is false.
     * @param b if true hydrogenize the input molecule.
     */
    public void setHydrogenize(final boolean b) {
        newParameterSet();
        this.hydrogenize = b;
    }

    /**
     * Specifies if the input molecule should be dehydrogenized.  Default is false.
     * @param b if true dehydrogenize the input molecule.
     */
    public void setDehydrogenize(final boolean b) {
        newParameterSet();
        this.dehydrogenize = b;
    }

    /**
     * Specifies if the final result(s) should be checked for equallity.
     * @param b if true check the result(s) for equallity.
     */
    public void setOeqcheck(final boolean b) {
        newParameterSet();
        this.oeqcheck = b;
    }

    /**
     * Base parameters are applied first, then the chain is emptied and each known key is parsed in
     * turn. Absent keys leave the current field values, so settings from earlier setter calls
     * survive.
     */
    @Override
        public void setParameters(final Properties params) throws PluginException {
        if (this.verb != null) {
            this.verb.verbose("Set parameters");
            this.verb.verbose(params);
        }
        super.setParameters(params);
        newParameterSet();

        // Boolean options accept true or false in any letter case; any other value throws
        // PluginException. Options parsed before the bad one stay changed: for example, an invalid
        // lfout value leaves keepsingleatom and lfin already applied.
        String s = params.getProperty("keepsingleatom");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.keepSingleForAcyclic = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.keepSingleForAcyclic = false;
            } else {
                throw new PluginException("Parameter value for --keepsingleatom \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }

        s = params.getProperty("lfin");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.lfin = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.lfin = false;
            } else {
                throw new PluginException("Parameter value for --lfin \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }

        s = params.getProperty("lfout");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.lfout = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.lfout = false;
            } else {
                throw new PluginException("Parameter value for --lfout \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }

        s = params.getProperty("prunein");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.prunein = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.prunein = false;
            } else {
                throw new PluginException("Parameter value for --prunein \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("pruneout");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.pruneout = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.pruneout = false;
            } else {
                throw new PluginException("Parameter value for --pruneout \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }

        s = params.getProperty("hydrogenize");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.hydrogenize = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.hydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --hydrogenize \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("dehydrogenize");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.dehydrogenize = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.dehydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --dehydrogenize \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }

        s = params.getProperty("oeqcheck");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                this.oeqcheck = true;
            } else if (s.equalsIgnoreCase("false")) {
                this.oeqcheck = false;
            } else {
                throw new PluginException("Parameter value for --oeqcheck \""
                                          +s
                                          +"\" invalid. Use \"true\" or \"false\".");
            }
        }
        // The format string is stored as given and is used only when a result is converted to a
        // string.
        s = params.getProperty("format");
        if (s != null) {
            this.format = s;
        }

        s = params.getProperty("type");
        if (s != null) {
            // Types are matched by prefix, so a value such as bmf2 still selects Bemis–Murcko.
            // largestringsystem must be tested before largestring, because it also starts with
            // largestring. A value that matches no prefix leaves the current type unchanged
            // without an error.
            if(s.startsWith("bmf") || s.startsWith("bemismurcko")) {
                setType(FrameworkTypes.bemismurcko);
            } else if (s.startsWith("mcs")) {
                setType(FrameworkTypes.mcs);
            } else if (s.startsWith("largestringsystem")) {
                setType(FrameworkTypes.largestringsystem);
            } else if (s.startsWith("largestring")) {
                setType(FrameworkTypes.largestring);
            } else if (s.startsWith("allringsystems")) {
                setType(FrameworkTypes.allringsystems);
            } else if (s.startsWith("sssr")) {
                setType(FrameworkTypes.sssr);
            } else if (s.startsWith("cssr")) {
                setType(FrameworkTypes.cssr);
            } else if (s.startsWith("keep")) {
                setType(FrameworkTypes.keep);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLicensed() {
        return super.isLicensed();
    }

    /**
     * Asks the shared LicenseHandler to check this product name against the inherited license
     * environment; run calls this before building or running the chain.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(getProductName(), this.licenseEnvironment);
    }

    @Override
    public String getProductName() {
        return "Structural Frameworks Plugin";
    }

    @Override
    public int getResultDomain(final Object type) {
        // Every result type maps to the molecule domain, matching the single result returned by
        // getResult.
        return MOLECULE;
    }

    @Override
    public Object[] getResultTypes() {
        return this.types;
    }

    @Override
    public int getResultCount() {
        return 1;
    }

    /**
     * Returns the same molecule as getResultMolecule, without the verbose message; getResult(type,
     * index) ignores both arguments because there is only one result.
     */
    public Molecule getResult() {
        return getHost(false).getInputMolecule();
    }
    
    
    @Override
    public Object getResult(final Object type, final int index) throws PluginException {
        return getResult();
    }

    @Override
    public String getResultAsString(final Object type, final int index, final Object result) throws PluginException {
        // Writes a Molecule result in the format set by setFormat or the format parameter, sdf by
        // default; any other kind of result throws PluginException.
        if (result instanceof Molecule) {
            Molecule mol = (Molecule)result;
            return mol.toFormat(this.format);
        } else {
            throw  new PluginException("Cannot convert result to String: " +result);
        }
    }

    @Override
    public String getTypeString(final Object type) {
        return type.toString().toLowerCase();
    }

    /**
     * Keeps one fragment out of each group of matching fragments. The input is split into
     * fragments, later fragments matched from an earlier one are set to null, and the atoms and
     * bonds of the remaining fragments are gathered into one new molecule. Example: fragments A, B
     * and A2, where A2 matches A, give a result holding A and B.
     */
    private static class RemoveEQOperation implements Operation {
        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(final OperationHost host) throws PluginException {
            Molecule in = host.getInputMolecule();

            Molecule[] frags = in.convertToFrags();
            Molecule res = new Molecule();
            SSS sss = new SSS();
            sss.setSSSMode(true);
            // The outer index stops one short of the end because each fragment is compared only
            // with later ones.
            for (int i = 0; i < frags.length - 1; i++) {
                // A fragment already removed as a match is skipped as a query; the earlier
                // fragment it matched has already been compared with every later fragment.
                if (frags[i] == null) {
                    continue;
                }
                sss.setQuery(frags[i]);
                for (int j = i+1; j < frags.length; j++) {
                    if (frags[j] == null) {
                        continue;
                    }
                    // Only fragments with equal atom and bond counts are searched, so a hit maps
                    // onto every atom of the target. A smaller fragment contained in a larger one
                    // is therefore kept.
                    if (frags[i].getAtomCount() != frags[j].getAtomCount() || frags[i].getBondCount() != frags[j].getBondCount()) {
                        continue;
                    }

                    sss.setTarget(frags[j]);
                    if (sss.findFirst()) {
                        frags[j] = null;
                    }
                }
            }
            // Atoms and bonds of the remaining fragments are added in fragment order, so the
            // result again holds several fragments.
            for (int i = 0; i < frags.length; i++) {
                if (frags[i] != null) {
                    for (int k = 0; k < frags[i].getAtomCount(); k++) {
                        res.add(frags[i].getAtom(k));
                    }
                    for (int k = 0; k < frags[i].getBondCount(); k++) {
                        res.add(frags[i].getBond(k));
                    }
                }
            }
            // Inputs with 2D or 3D coordinates are cleaned with dimension 2 after reassembly;
            // inputs without coordinates skip this step.
            if (in.getDim() == 2 || in.getDim() == 3) {
                res.clean(2, "");
            }
            host.setResultMolecule(res);
        }
    }


    /**
     * Needs at least two fragments. It runs an MCS search for every pair i < j and adds the atoms
     * and bonds of each found common structure to one result. Three input fragments give three
     * pairs; a pair without a hit adds nothing.
     */
    private static class MCSOperation implements Operation {
        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(final OperationHost host) throws PluginException {
            Molecule in = host.getInputMolecule();
            Molecule[] frags = in.convertToFrags();
            // The check counts the fragments actually present, which is why getHost leaves out the
            // lfin step for this type.
            if (frags.length < 2) {
                throw new PluginException("MCS needs two fragments");
            }
            Molecule res = new Molecule();
            SSS sss = new SSS();
            sss.setMCSMode(true);
            for (int i = 0; i < frags.length - 1; i++) {
                sss.setQuery(frags[i]);
                for (int j = i+1; j < frags.length; j++) {
                    sss.setTarget(frags[j]);
                    if (sss.findFirst()) {
                        Molecule m = sss.getResultAsMolecule();
                        for (int k = 0; k < m.getAtomCount(); k++) {
                            res.add(m.getAtom(k));
                        }
                        for (int k = 0; k < m.getBondCount(); k++) {
                            res.add(m.getBond(k));
                        }
                    }
                }
            }
            if (in.getDim() == 2 || in.getDim() == 3) {
                res.clean(2, "");
            }
            host.setResultMolecule(res);
        }
    }

    /**
     * Repeatedly strips atoms that have exactly one bond, until none remain, leaving the rings and
     * the chains that link them. Atoms with no bonds are also removed unless keepSingle is set. It
     * edits the host molecule in place and never calls setResultMolecule.
     */
    private static class BemisMurckoOperation implements Operation {

        boolean keepSingle = false;
        public BemisMurckoOperation(final boolean keepSingle) {
            this.keepSingle= keepSingle;
        }

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(final OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            boolean found = true;
            // Each removal restarts the scan at index 0, because removeNode shifts the indices of
            // later atoms and may leave a neighbour with a single bond.
            while (found) {
                found = false;
                for (int i = 0; !found && i < m.getAtomCount(); i++) {
                    int bci = m.getAtom(i).getBondCount();
                    // Example: methylbenzene loses its methyl carbon, after which all six ring
                    // atoms have two bonds and the loop ends.
                    if (bci == 1) {
                        m.removeNode(i);
                        found = true;
                    } else if (!keepSingle && bci == 0) {
                        // Example: ethane loses one carbon; the other then has no bonds and stays
                        // only when keepSingle is true. An acyclic molecule therefore ends as one
                        // atom or as an empty molecule.
                        m.removeNode(i);
                        found = true;
                    }
                }
            }
        }
    }

    /**
     * Reduces the molecule in place to a bare graph: every atom becomes atomic number 6 with flags
     * cleared, and every bond becomes type 1 with flags cleared.
     */
    private static class PruneTypesOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }
        public static void prune(final Molecule m) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom ai = m.getAtom(i);
                // carbon
                ai.setAtno(6);
                ai.setFlags(0);
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond bi = m.getBond(i);
                bi.setFlags(0);
                // single bond
                bi.setType(1);
            }
        }
        @Override
        public void run(final OperationHost host) throws PluginException {
            prune(host.getInputMolecule());
        }
    }

    /**
     * Calls hydrogenize with the flag fixed when the chain was built: true for the hydrogenize
     * option, and false for dehydrogenize, prunein or Bemis–Murcko. The molecule is changed in
     * place.
     */
    private static class HydrogenizeOperation implements Operation {

        private boolean b = false;
        public HydrogenizeOperation(final boolean b) {
            this.b = b;
        }

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(final OperationHost host) throws PluginException {
            host.getInputMolecule().hydrogenize(this.b);
        }
    }

    /**
     * Replaces the host molecule with its fragment that has the most atoms.
     */
    private static class KeepLargestFragmentOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }
        @Override
        public void run(final OperationHost host) throws PluginException {
            Molecule[] frags = host.getInputMolecule().convertToFrags();
            int ms = 0;
            int msi = -1;
            for (int i = 0; i < frags.length; i++) {
                int si = frags[i].getAtomCount();
                // The strict comparison keeps the earliest fragment on a tie: atom counts 6, 9, 9
                // give index 1.
                if (si > ms) {
                    ms = si ;
                    msi = i;
                }
            }
            // When no fragment has any atoms, msi stays -1 and an empty molecule is returned
            // instead of indexing the array.
            host.setResultMolecule(msi < 0 ? new Molecule() : frags[msi]);
        }
    }

    // collect ring systems from SSSR
    private static int[][] findRingSystems(final Molecule m) {
        // Groups SSSR rings into systems in which rings sharing at least one atom belong together.
        // Fused and spiro rings therefore merge, while rings joined only through a chain stay
        // apart. procs marks rings already placed; each pass of the outer loop seeds a new atom
        // set rs and grows it until no unplaced ring touches it.
        Vector<int[]> ret = new Vector<int[]>();
        BitSet procs = new BitSet();
        int[][] sssr = m.getSSSR();

        boolean found = true;
        while (found) {
            found = false;
            BitSet rs = new BitSet();
            // Seed step: the first unplaced ring starts a new system, and found records that one
            // existed, which keeps the outer loop going.
            for (int i = 0; i < sssr.length; i++) {
                if (!procs.get(i)) {
                    procs.set(i);
                    found = true;

                    for (int j = 0; j < sssr[i].length; j++) {
                        rs.set(sssr[i][j]);
                    }
                    break;
                }
            }
            boolean found2 = true;
            while (found2) {
                found2 = false;
                // Absorbs one touching ring per scan and then restarts. A ring that touches only a
                // ring added later is therefore still picked up on a later scan.
                for (int i = 0; i < sssr.length; i++) {
                    if (!procs.get(i)) {
                        for (int j = 0; j < sssr[i].length; j++) {
                            // Sharing a single atom is enough to merge. For example, naphthalene's
                            // two rings share two atoms and form one ten-atom set, while
                            // biphenyl's rings share none and form two six-atom sets.
                            if (rs.get(sssr[i][j])) {
                                found2 = true;
                                break;
                            }
                        }
                        if (found2) {
                            procs.set(i);
                            for (int j = 0; j < sssr[i].length; j++) {
                                rs.set(sssr[i][j]);
                            }
                            break;
                        }
                    }
                }
            }
            ret.add(U.collectSets(rs));
        }
        int[][] r = new int[ret.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = ret.get(i);
        }
        return r ;
    }

    // build a substructure
    private static Molecule select(final Molecule m, final int[][] sel) {
        // Copies each index set in sel into a separate fragment of a new molecule, keeping only
        // atomic numbers, coordinates (2D or 3D, following the source) and bond types. An atom
        // listed in several sets is copied once per set. For naphthalene's two SSSR rings, the
        // result is two unconnected six-atom rings, twelve atoms in total.
        Molecule res = new Molecule();
        // For each atom, the connection table lists its neighbours' indices; the bond table gives
        // the bond index for a pair of atom indices.
        int[][] mct = m.getCtab();
        int[][] mbt = m.getBtab();
        for (int i = 0; i < sel.length; i++) {
            // ns maps position j in the current set to the index of the copied atom in res, which
            // is needed to attach the copied bonds.
            int[] ns = new int[sel[i].length];
            for (int j = 0; j < sel[i].length; j++) {
                MolAtom aj = m.getAtom(sel[i][j]);
                MolAtom na = new MolAtom(aj.getAtno());
                if (m.getDim()== 2) {
                    na.setXY(aj.getX(), aj.getY());
                } else if (m.getDim() == 3) {
                    na.setXYZ(aj.getX(), aj.getY(), aj.getZ());
                }
                res.add(na);
                ns[j] = res.indexOf(na);
            }
            for (int j = 0; j < sel[i].length; j++) {
                int aj = sel[i][j];
                int naj = ns[j];
                for (int k = 0; k < mct[aj].length; k++) {
                    int ak = mct[aj][k];
                    // Each bond is met from both of its ends; taking it only from the end whose
                    // neighbour index is not larger adds it exactly once.
                    if (ak > aj) {
                        continue;
                    }
                    // Bonds to atoms outside the current set are dropped, so each copy holds only
                    // bonds between selected atoms.
                    int idx = U.indexOf(sel[i], ak);
                    if (idx < 0) {
                        continue;
                    }
                    int nak = ns[idx];
                    MolBond mb = m.getBond(mbt[aj][ak]);
                    MolBond nb = new MolBond(res.getAtom(naj), res.getAtom(nak), mb.getType());
                    res.add(nb);
                }
            }
        }
        // The result keeps the source dimension and, when the source has coordinates, is cleaned
        // with dimension 2.
        res.setDim(m.getDim());
        if (m.getDim() != 0) {
            res.clean(2, null);
        }
        return res;
    }

    /**
     * Operation to extract the rings of a molecule according to
     * SSSR regulations.
     */
    public static class SSSROperation implements Operation {
        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }
        @Override
        public void run(final OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            // Each smallest ring becomes its own fragment through select, so fused rings come out
            // as separate copies.
            host.setResultMolecule(select(m, m.getSSSR()));
        }
    }

    public static class CSSROperation implements Operation {
        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }
        @Override
        public void run(final OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            // Same as the SSSR operation, but uses the ring list from getCSSR.
            host.setResultMolecule(select(m, m.getCSSR()));
        }
    }

    public static class AllRingSystemOperation implements Operation {
        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }
        @Override
        public void run(final OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            // Each ring system found becomes one fragment of the result.
            int[][] rs = findRingSystems(m);
            host.setResultMolecule(select(m, rs));
        }
    }

    public static class LargestRingSystemOperation implements Operation {
        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }
        @Override
        public void run(final OperationHost host) throws PluginException {
            // get input:
            Molecule m = host.getInputMolecule();
            int[][] rs = findRingSystems(m);

            // An empty system list gives an empty molecule.
            if (rs == null || rs.length == 0) {
                host.setResultMolecule(new Molecule());
                return ;
            }
            // get index max
            int ms = -1;
            // Picks the ring system with the most atoms, the first one on a tie. Because ms starts
            // at -1, even an entry with no atoms gives mi a valid index.
            int mi =-1;
            for (int i = 0; i < rs.length; i++) {
                if (rs[i].length > ms) {
                    ms= rs[i].length;
                    mi = i;
                }
            }
            // build subgraph from largest ring system:
            host.setResultMolecule(select(m, new int[][] { rs[mi] }));
        }
    }

    public static class LargestRingOperation implements Operation {
        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }
        @Override
        public void run(final OperationHost host) throws PluginException {
            // get input:
            Molecule m = host.getInputMolecule();
            // Picks the SSSR ring with the most atoms, the first on a tie: sizes 5, 6, 6 give the
            // first six-membered ring. No rings at all give an empty molecule.
            int[][] rr = m.getSSSR();
            if (rr == null || rr.length == 0) {
                host.setResultMolecule(new Molecule());
                return;
            }
            // get index max
            int ms = -1;
            int mi =-1;
            for (int i = 0; i < rr.length; i++) {
                if (rr[i].length > ms) {
                    ms= rr[i].length;
                    mi = i;
                }
            }
            // build subgraph from largest ring:
            host.setResultMolecule(select(m, new int[][] { rr[mi] }));
        }
    }
    /**
     * Holds the one molecule passed along the chain and enforces the call order. Input must be set
     * before run, and during a run each operation may fetch the molecule once and replace it at
     * most once, only after fetching it. If an operation does not replace it, the next operation
     * gets the same object, including any in-place edits.
     */
    private static class OperationHostImpl implements OperationHost {
        /**
         * The state is noinput until the first setInputMolecule, finished between runs, and
         * running while the chain executes.
         */
        private enum outerStates {
            noinput,
            running,
            finished
        };
        private outerStates ostate = outerStates.noinput;
        Molecule molecule = null;
        /**
         * Flags for the current operation: mget is set once it has fetched the molecule, and rset
         * once it has stored a result. run clears both before each operation.
         */
        boolean mget = false;
        boolean rset = false;

        private Vector<Operation> opchain = null;

        /**
         * Rejects new input during a run; otherwise it stores the reference and moves to finished,
         * the state that run requires.
         */
        public void setInputMolecule (final Molecule m) {
            if (ostate == outerStates.running) {
                throw  new UnsupportedOperationException();
            } else {
                this.ostate = outerStates.finished;
                this.molecule  = m;
            }
        }

        /**
         * Keeps the list object but empties it, so opChainSize returns 0 and getHost rebuilds the
         * chain.
         */
        public void clearOpChain() {
            if (this.ostate == outerStates.running) {
                throw  new UnsupportedOperationException();
            }
            if (opchain != null) {
                opchain.clear();
            }
        }

        public int opChainSize() {
            if (opchain == null) {
                return 0;
            } else {
                return this.opchain.size();
            }
        }

        public void addOp(final Operation o) {
            if (this.opchain == null) {
                this.opchain = new Vector<Operation>();
            }
            this.opchain.add(o);
        }

        /**
         * Requiring finished blocks runs before any input is set, and also blocks a nested run
         * started from inside an operation.
         */
        public boolean run() throws PluginException {
            // fail if ostate is not finished
            if (this.ostate != outerStates.finished) {
                throw  new UnsupportedOperationException();
            }
            this.ostate = outerStates.running;
            try {
                if (opchain != null) {
                    for (int i = 0; i < this.opchain.size(); i++) {
                        this.mget = false;
                        this.rset = false;
                        Operation o = this.opchain.get(i);
                        o.run(this);
                    }
                }
            } finally {
                // Returns to finished even when an operation throws, so input can be set and the
                // chain run again after a failure.
                this.ostate = outerStates.finished;
            }
            return true;
        }

        public Molecule getInputMolecule() {
            return getInputMolecule(false);
        }

        public int getInputFragmentCount() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setResultMolecule(final Molecule m) {
            // Rejected outside a run, before the current operation has fetched its input, or on a
            // second call within the same operation.
            if((this.ostate != outerStates.running) ||
               !mget || rset) {
                throw  new UnsupportedOperationException();
            }
            this.rset = true;
            this.molecule = m;
        }

        public void addResultFragment(final Molecule m) {
            throw  new UnsupportedOperationException("Not supported yet.");

        }

        public Molecule getInputMolecule(final boolean cloneRequested) {
            // Outside a run, any number of reads is allowed once input is set; during a run, only
            // the first read of each operation succeeds. A clone request always throws.
            if ((ostate != outerStates.finished && ostate
                 != outerStates.running) || (mget && ostate
                                             == outerStates.running) || cloneRequested) {
                throw  new UnsupportedOperationException();
            }
            mget = true;
            return this.molecule;
        }

        public Molecule[] getInputMoleculeFragments(final boolean cloneRequested) {
            throw  new UnsupportedOperationException("Not supported yet.");
        }

        public Molecule getInputFragment(final int index, final boolean cloneRequested) {
            throw  new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Interface to a shared medium between operations representing the
     * molecule the operations work on.
     */
    public interface OperationHost {
        /**
         * getInputMolecule gives the molecule left by the previous operation; setResultMolecule
         * replaces it for the next operation and for the final result.
         */
        Molecule getInputMolecule();
        Molecule getInputMolecule(boolean cloneRequested);
        Molecule[] getInputMoleculeFragments(boolean cloneRequested);
        int getInputFragmentCount();
        Molecule getInputFragment(int index, boolean cloneRequested);
        void setResultMolecule(Molecule m);
        void addResultFragment(Molecule m);
    }

//  Interface to an operation component to run within chains on an operationhost
public interface Operation {
    /**
     * Every operation in this file returns true here. run receives the host and must keep its
     * order of calls: fetch the molecule once, then set at most one result.
     */
    boolean handleMultiFragmentMolecule();
    void run(OperationHost host) throws PluginException;
}

    /**
     * Receives messages as Objects: strings, the input Molecule, or the parameter Properties.
     */
    public interface VerbosePrinter {
        void verbose(Object message);
    }
}
