/*
 * Checks whether a Reactor driven by a reaction query reproduces each target reaction read from a
 * file, and prints one line per qualifying target. `main` reads the query and builds one tester;
 * `run` then keeps a target only if the query hits it and the part of the target outside the hit
 * is unchanged. For such a target it runs the reactor on the target's reactants until a produced
 * reaction is a duplicate match of the target. `perfectSearcher` is shared. `isIdentityOutsideHit`
 * sets its query and target, so `run` must set the query to the target reaction afterwards, before
 * the reactor loop.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.io.MolExportException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Reactor;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs the Reactor with a reaction query on the reactants of target reactions and
 * checks whether the reactor reproduces the target reactions.
 */
public class ReactorTester {

    private static final String lineSep = System.getProperty("line.separator");

    private final static String OUTFORM = "ORIM";
    private MolSearch perfectSearcher = null;
    private MolSearch reactionSearcher = null;
    private Reactor reactor = null;
    /**
     * Reused for every target and sized to the query's reactant count, so only that many leading
     * reactants of each target are passed to the reactor.
     */
    private Molecule[] reactants = null;

    private static final String helptext =
        "ReactorTester " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2008 Acme Labs Inc." +
        lineSep + "Reactor tester." + lineSep +
        "Usage:" + lineSep +
        "  java beldetia.reaction.tester.ReactorTester <reaction query> <targets>" +
        lineSep +
        "  java beldetia.reaction.tester.ReactorTester <reaction query> <targets> <result order>" +
        lineSep +
        "       result order:" +
        lineSep +
        "       O: original reaction SMILES" +
        lineSep +
        "       R: reactor result reaction SMILES" +
        lineSep +
        "       I: molecule index in input file" +
        lineSep +
        "       M: matching data (Y/N)" +
        lineSep +
        "       default: ORIM" +
        lineSep;

    /**
     * The duplicate searcher gets no query here; `run` and `isIdentityOutsideHit` set both its
     * query and target for each use.
     */
    public ReactorTester(RxnMolecule qrxn) throws Exception {
        this.perfectSearcher = new MolSearch();
        this.perfectSearcher.setSearchType(SearchConstants.DUPLICATE);

        this.reactionSearcher = new MolSearch();
        this.reactionSearcher.setQuery(qrxn);

        this.reactor = new Reactor();
        this.reactor.setReaction(qrxn);

        int rcount = qrxn.getReactantCount();
        this.reactants = new Molecule[rcount];
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println(helptext);
            return;
        }

        MolImporter qimp = ConfigTools.getQueryMolImporter(args[0]);
        RxnMolecule qrxn = RxnMolecule.getReaction(qimp.read());
        if (qrxn == null) {
            System.out.println("Query is not a reaction.");
            return;
        }
        qimp.close();
        // Letters are upper-cased, so "mi" behaves like "MI"; any letter other than O, R, I, M
        // prints nothing but still gets a separator.
        String outform = args.length > 2 ? args[2].toUpperCase() : OUTFORM;

        MolImporter timp = ConfigTools.getTargetMolImporter(args[1]);

        ReactorTester tester = new ReactorTester(qrxn);
        tester.run(timp, outform);
    }

    public void run(MolImporter timp, String outform) throws Exception {
        int k = 0;
        Molecule tmol = null;
        while ((tmol = timp.read()) != null) {
            k++;
            RxnMolecule trxn = RxnMolecule.getReaction(tmol);
            if (trxn == null) {
                continue;
            }
            this.reactionSearcher.setTarget(trxn);
            int[] hit = this.reactionSearcher.findFirst();
            // Targets the query does not hit, or whose atoms outside the hit change, produce no
            // output line.
            if (hit == null || !isIdentityOutsideHit(trxn, hit)) {
                continue;
            }

            for (int i = 0; i < this.reactants.length; i++) {
                this.reactants[i] = trxn.getReactant(i);
            }
            // Must come after `isIdentityOutsideHit`, which left the fused reactant part as this
            // searcher's query.
            this.perfectSearcher.setQuery(trxn);

            this.reactor.setReactants(this.reactants);
            boolean matching = false;
            Molecule[] products = null;
            RxnMolecule result = null;
            // Each `react()` call returns the next product set, or null when none remain. If no
            // set matches, `result` keeps the last generated reaction, printed with M = N. If none
            // was generated, R prints "-".
            while ((products = this.reactor.react()) != null) {
                result = this.reactor.createReaction(products);
                this.perfectSearcher.setTarget(result);
                if (this.perfectSearcher.isMatching()) {
                    matching = true;
                    break;
                }
            }

            String smi1 = null;
            String smi2 = null;
            try {
                smi1 = trxn.exportToFormat("smiles");
            } catch (MolExportException e) {
                // An export failure puts the exception message in the SMILES column instead of
                // aborting the run.
                smi1 = e.getMessage();
            }
            try {
                smi2 = (result != null ? result.exportToFormat("smiles") : "-");
            } catch (MolExportException e) {
                smi2 = e.getMessage();
            }

            /*
             * Output
             */
            int len = outform.length();
            StringBuffer line = new StringBuffer();
            // No separator before the first column, a space before the second and tabs after that;
            // "ORIM" gives "O R<tab>I<tab>M".
            for (int i = 0; i < len; i++) {
                if (i > 1) {
                    line.append("\t");
                } else if (i == 1) {
                    line.append(" ");
                }
                switch (outform.charAt(i)) {
                case 'I':
                    line.append(k);
                    break;
                case 'M':
                    line.append(matching ? "Y" : "N");
                    break;
                case 'O':
                    line.append(smi1);
                    break;
                case 'R':
                    line.append(smi2);
                    break;
                default:
                }
            }
            System.out.println(new String(line));
        }
        timp.close();
    }

    /**
     * <p>Decides whether the part of a reaction outside a search hit is left
     * unchanged by the reaction.</p>
     *
     * <p>The hit atoms are marked, bonds between hit atoms are removed, then
     * hit atoms left without bonds are removed. The remaining reactant and
     * product parts are fused and compared with a perfect search.</p>
     *
     * @param rxn reaction, kept unchanged (a clone is modified)
     * @param hit result of an earlier search, defines the inside atoms
     * @return the reactant and product parts outside the hit are identical
     */
    private boolean isIdentityOutsideHit(RxnMolecule rxn, int[] hit) throws SearchException {
        // Works on a clone because `trxn` is reused afterwards as the reactant source and as the
        // duplicate query.
        RxnMolecule mol = (RxnMolecule) rxn.clone();
        /*
         * remove inside atoms and bonds
         */
        ArrayList del = new ArrayList();
        // Atom maps serve as inside/outside markers, so any existing maps on the clone are
        // overwritten with 0 first.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).setAtomMap(0);
        }
        // Negative entries, for query atoms left unmatched, mark nothing.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                mol.getAtom(hit[i]).setAtomMap(1);
            }
        }
        // Bonds are collected first and removed afterwards, so the bond indices do not shift
        // during the loop.
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = mol.getBond(i);
            if (bond.getAtom1().getAtomMap() == 1 && bond.getAtom2().getAtomMap() == 1) {
                del.add(bond);
            }
        }
        Iterator it = del.iterator();
        while (it.hasNext()) {
            MolBond bond = (MolBond) it.next();
            mol.removeEdge(bond);
        }
        del.clear();
        // Hit atoms still bonded to an outside atom are kept, so the attachment points of the
        // outside part stay in the comparison.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtomMap() == 1 && atom.getBondCount() == 0) {
                del.add(atom);
            }
        }
        it = del.iterator();
        while (it.hasNext()) {
            MolAtom atom = (MolAtom) it.next();
            mol.removeNode(atom);
        }

        // 0: reactant side, 1: product side
        Molecule reactant = ReactionUtil.fuseStructures(mol, 0);
        Molecule product = ReactionUtil.fuseStructures(mol, 1);
        // Nothing left on either side counts as identical; an outside part on only one side does
        // not.
        if (reactant == null) {
            return product == null;
        } else if (product == null) {
            return false;
        }
        // Duplicate search of the outside reactant part against the outside product part.
        this.perfectSearcher.setQuery(reactant);
        this.perfectSearcher.setTarget(product);
        return this.perfectSearcher.isMatching();
    }

}
