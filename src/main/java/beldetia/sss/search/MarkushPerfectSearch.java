package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Perfect Markush search: query and target are each flattened into a graph union before matching,
 * and the added comparator checks that matched atoms share R-group membership, repeating-unit
 * groups and multicenter counts.
 */
public class MarkushPerfectSearch extends StructureSearch{

    //perfect markush comparator
    public class MarkushPerfectComparator extends MolComparator {

        //contain the Rgroup number for every atom, -2 for atoms of the root structure
        int qRgNo[] = null;
        int tRgNo[] = null;
        //String array which contains every atom with its repeating-sgroup number and the size of this group
        String qSg[] = null;
        String tSg[] = null;

        @Override
        public boolean compareAtoms(int ai1, int ai2) {
            int a1 = getOrigQueryAtom(ai1);
            int a2 = getOrigTargetAtom(ai2);
            //r atoms only match same rgroup
            int qrgno = qRgNo[a1];
            int trgno = tRgNo[a2];
            if (qrgno != trgno)
                return false;
            //repeating sgroups only match same sgroups
            if (!qSg[a1].equalsIgnoreCase(tSg[a2]))
                return false;
            MolAtom ma1 = sub.atoms[a1];
            MolAtom ma2 = atoms[a2];
            //multicenters sgroup only match same multicenters sgroups
            //multicenters has been converted to he pseudo atom: "multipos_multicenter"
            if (ma1.getMaxRepetitions() != ma2.getMaxRepetitions())
                return false;
            return true;
        }

        public void setQuery(Molecule q) {
            super.setQuery(q);
            // Uses the fields set by the outer setQuery, so the outer class must convert and store
            // the diagrams before this comparator's query is set.
            qRgNo = getRgroupNumbers(queryMarkushDiagram, q.getAtomCount());
            qSg = getSgroupProperties(queryMarkushDiagramNonConv, q.getAtomCount());
        }

        public void setTarget(Molecule t) {
            super.setTarget(t);
            // A null target leaves the previous target arrays in place.
            if (t != null) {
                tRgNo = getRgroupNumbers(targetMarkushDiagram, t.getAtomCount());
                tSg = getSgroupProperties(targetMarkushDiagramNonConv, t.getAtomCount());
            }
        }

        /**
         * Atom order is assumed to be the root's atoms first, then each R-group member in group
         * order; the array length must cover all of them or indexing overflows.
         */
        private int[] getRgroupNumbers(Molecule m, int atomCount) {
            int[] rgNums = new int[atomCount];
            int ac = 0;
            //main-root
            Molecule root;
            if (m instanceof RgMolecule)
                root = ((RgMolecule)m).getRoot();
            else root = m;
            //every root atom has a '-2'
            ac += setMolRno(rgNums, root, 0, -2);
            //other rgroup defs got the number of their rgroup
            if (m instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule)m;
                int rgroupCount = rgm.getRgroupCount();
                for (int i=0; i<rgroupCount; i++) {
                    int id = rgm.getRgroupId(i);
                    int rgroupMemberCount = rgm.getRgroupMemberCount(i);
                    for (int j=0; j<rgroupMemberCount; j++) {
                        Molecule rdef = rgm.getRgroupMember(i, j);
                        // ac carries the running offset; e.g. root of 6 atoms and members of 3 and
                        // 2 atoms fill indices 0-5, 6-8 and 9-10.
                        ac += setMolRno(rgNums, rdef, ac, id);
                    }
                }
            }
            return rgNums;
        }

        /**
         * Fills atomCount slots from startIdx with rgNo and returns the count so callers can
         * advance the offset.
         */
        private int setMolRno(int[] rgNums, Molecule m, int startIdx, int rgNo) {
            int ac = m.getAtomCount();
            for(int j=0; j<ac; j++)
                rgNums[startIdx+j] = rgNo;
            return ac;
        }

        /**
        * create a String which contains every atom with its repeating-sgroup number and the size of this group
        * ->this kind of string is needed for PerfectSearch comparator
        * @param m molecule (query/target) which contains the repeating-sgroups
        * @return String[] which contains every atom with its repeating-sgroup number and the size of this group
        */
        private String[] getSgroupProperties(Molecule m, int aCount) {
            String ret[] = new String[aCount];
            ArrayList<Sgroup> sgl = new ArrayList<Sgroup>();
            for (int i = 0; i < m.getSgroupCount(); i++) {
                if (m.getSgroup(i) instanceof RepeatingUnitSgroup)
                    sgl.add(m.getSgroup(i)); // only repeating-sgroup is needed
            }
            Sgroup sg[] = new Sgroup[sgl.size()];
            sgl.toArray(sg);

            // Atoms are read from the non-converted diagram, so aCount must not exceed that
            // molecule's atom count.
            for (int j=0; j<aCount; j++) {
                    MolAtom ma = m.getAtom(j);
                    ArrayList<String> al = new ArrayList<String>();
                    for ( int i = 0; i < sg.length; i++ ) {
                        if (sg[i].hasAtom(ma))
                            al.add(""+sg[i].getSubscript() + sg[i].getConnectivity()); // store all sgroup info
                    }
                    ret[j] = "";
                    if (al.size() > 0) {
                        // Sorting makes the key independent of sgroup order, so equal group sets
                        // give equal strings.
                        Collections.sort(al); // all sgroups need to be sorted
                        for ( int i = 0; i < al.size(); i++ ) {
                            ret[j] += al.get(i);
                        }
                        // The trailing count separates, e.g., one group from two groups whose
                        // texts concatenate the same way.
                        ret[j] += al.size();
                    }
            }
            return ret;
    }
}

    /**
     * original stored target molecule diagrama
     */
    private Molecule targetMarkushDiagram = null;

    /**
     * copy of the target molecule diagram taken before multicenters were converted to pseudoatoms (q:convertMultpositionBond)
     * this is needed to compare multicenter query to another multicenter query
     */
    private Molecule targetMarkushDiagramNonConv = null;

    /**
     * MOLGRAPHUNION from target molecule
     */
    private MoleculeGraph targetOrigUnion;

    /**
     * original stored query molecule diagram
     */
    private Molecule queryMarkushDiagram = null;

    /**
     * copy of the query molecule diagram taken before multicenters were converted to pseudoatoms (q:convertMultpositionBond)
     * this is needed to compare multicenter query to another multicenter query
     */
    private Molecule queryMarkushDiagramNonConv = null;

    /**
     * MOLGRAPHUNION from query molecule
     */
    private MoleculeGraph queryOrigUnion;

    /**
     * Alias given to converted multicenter pseudo atoms.
     */
    public final String MULTIPOS_PSEUDO = "multipos_multicenter";

    /**
     * Default constructor.
     */
    MarkushPerfectSearch() {
        // Fixed undefined R-atom handling value 0 for perfect matching.
        searchOptions.setUndefinedRAtom(0);
        
    }


    // prepare target molecule
    public void setTarget(Molecule mol) {
        targetMarkushDiagram = mol;
        // Must run before the graph union is taken, since conversion replaces the stored diagram
        // used below.
        convertMultipositionBonds(false);
        if (mol != null) {
           targetOrigUnion = mol.getGraphUnion();
           super.setTarget(makeMolecule(targetOrigUnion));
        } else super.setTarget(null);
    }

    private Molecule makeMolecule(MoleculeGraph oldUnion) {
        Molecule newUnion = new Molecule();
        oldUnion.clonecopy(newUnion);
        return newUnion;
    }

    // prepare target molecule
    public void setTarget(Molecule mol, int[] exclude) {
        // The exclude list is ignored.
        setTarget(mol);
    }

    // prepare query molecule
    public void setQuery(Molecule mol) {
        queryMarkushDiagram = mol;
        // No null check here, so a null query fails in the conversion clone.
        convertMultipositionBonds(true);
        queryOrigUnion = mol.getGraphUnion();
        super.setQuery(makeMolecule(queryOrigUnion));
    }




    /**
     * Both searcher and query use init mode 0.
     */
    protected void selectInitMode() {
        int im = 0;
        setInitMode(im);

        // the query's target init indicator is detached while its init mode is set
        InitializationIndicator save_ti = sub.targetInit;
        // The query's targetInit is cleared only around its setInitMode call and then restored, so
        // that call runs without it.
        sub.targetInit = null;
        sub.setInitMode(im);
        sub.targetInit = save_ti;
    }

    /**
     * Create comparator objects.
     */
    protected void createMolComparators() {
        super.createMolComparators();
        addComparator(new MarkushPerfectComparator());
    }

    protected void initSearch() throws SearchException {
            // The comparator maps through stored query indices, so the query order must stay
            // fixed.
            searchOptions.setKeepQueryOrder(true); // stored query order is mandatory for perfect search
            super.initSearch();
    }

    /**
     * Converts multicenter bond centers to one pseudo-object to make the comparision
     * with other (possibly markush-) multicenter bonds easier.
     * @param processQuery Identifies if the query is to be processed
     */
    private void convertMultipositionBonds(boolean processQuery) {
        if (processQuery)
            queryMarkushDiagramNonConv = queryMarkushDiagram.cloneMolecule();
        else {
             // A null target leaves both diagrams null and skips conversion.
             if(null==targetMarkushDiagram) { targetMarkushDiagramNonConv = targetMarkushDiagram;return;}
             targetMarkushDiagramNonConv = targetMarkushDiagram.cloneMolecule();
        }
        Molecule molToProc = processQuery ? queryMarkushDiagram : targetMarkushDiagram;
        boolean hasChanged = false;
        if (molToProc instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)molToProc;
            hasChanged |= convertMultiposInMol(rgMol.getRoot());
            for(int r = 0; r < rgMol.getRgroupCount(); r++)
                for (int rM = 0; rM < rgMol.getRgroupMemberCount(r); rM++)
                    hasChanged |= convertMultiposInMol(rgMol.getRgroupMember(r, rM));
        }
        else hasChanged |= convertMultiposInMol(molToProc);

        if (hasChanged) {
            if (processQuery)
                queryMarkushDiagram = molToProc;
            else targetMarkushDiagram = molToProc;
        }
        else { // use default NonConv if nothing has been changed
            // Without multicenters both fields refer to the same molecule instead of keeping a
            // separate copy.
            if (processQuery)
                queryMarkushDiagramNonConv = queryMarkushDiagram;
            else targetMarkushDiagramNonConv = targetMarkushDiagram;
        }
    }

    /**
     * Converts multicenter bond centers in the internal format to one pseudo-object.
     * @param molToProc The molecule to convert
     * @return True if the molecule has multicenter bond center and conversion has been done, false if nothing has been converted
     */
    private boolean convertMultiposInMol(Molecule molToProc) {
        boolean hasMultipos = false;
        for (int i = 0; i < molToProc.getAtomCount(); i++) {
            MolAtom multiCenterA = molToProc.getAtom(i);
            // Atomic number 118 marks a multicenter bond center here; it becomes a pseudo atom
            // with number 117.
            if (multiCenterA.getAtno() == 118) { // multicenter bond center
                int bondType = MolBond.SINGLE;
                hasMultipos = true;
                multiCenterA.setAtno(117); // pseudo atom
                multiCenterA.setAliasstr(MULTIPOS_PSEUDO);
                boolean isCoord = false;
                MolAtom bondOtherEnd = multiCenterA;
                for (int b = 0; b < multiCenterA.getBondCount(); b++) {
                    // Bond type 9 is treated as coordinate; the last such bond decides the new
                    // bonds' start atom and type.
                    if (multiCenterA.getBond(b).getType() == MolBond.COORDINATE) { // coordinate bond
                        isCoord = true;
                        bondOtherEnd = multiCenterA.getBond(b).getOtherAtom(multiCenterA);
                        bondType = 9;
                    }
                }
                // Assumes every multicenter atom lies in a multicenter sgroup; a null result would
                // throw.
                MulticenterSgroup msg = molToProc.findContainingMulticenterSgroup(multiCenterA);
                for (int msgI = 0; msgI < msg.getAtomCount(); msgI++) { //add a bond from the original multicenter-bond center to all the list of atom from the conained multicenter SGroup
                    MolAtom msgA = msg.getAtom(msgI);
                    // Links the center (or the coordinate partner) directly to every atom the
                    // multicenter spans.
                    MolBond bond = new MolBond(bondOtherEnd, msgA, bondType);
                    molToProc.add(bond);
                }
                if(isCoord) {
                    //if the original bond center was a node with a coordinate, then remove that pseudo node
                    molToProc.removeNode(multiCenterA); //remove atom
                    i--; // the next atom now occupies slot i
                }
            }
        }
        return hasMultipos;
    }
}
