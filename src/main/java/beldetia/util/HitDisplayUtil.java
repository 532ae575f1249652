package beldetia.util;

import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;

public class HitDisplayUtil
{
    /**
     * Setseq value that the reset pass in color clears back to 0 on bonds.
     */
    public static final int SEQ_RESTORE = 0x3F;
    /**
     * Name of the query property read from each target atom; its value is the index of the
     * matching query atom, or a negative number for atoms outside the hit.
     */
    public static final String PROP_ALIGNHIT = "alignHit";

    /**
     * Put hit to the same coordinates as the hit on the scaffold.
     * @param scaffold the scaffold molecule
     * @param molToAlign the molecule to reorient
     * @return the re-oriented hit (can be the same object as molToAlign)
     */
    public static Molecule getScaffoldOrientatedHit(Molecule scaffold,
            Molecule molToAlign)
    {
        // With no scaffold there is nothing to align to, so the target is returned unchanged.
        if (scaffold == null)
        {
            return molToAlign;
        }
        return getScaffoldOrientatedHit(scaffold, molToAlign,
                createHitList(scaffold, molToAlign));
    }

    /**
     * Analyzes molecule and creates a hit-list based on molecule properties that
     * marks search hits.
     *
     * @param query the query molecule
     * @param target the target molecule
     * @return hit atom list
     */
    private static int[] createHitList(Molecule query, Molecule target)
    {
        // Indexed by query atom and holding target atom indices. Query atoms that no target atom
        // claims keep -1, which marks them as absent.
        int[] hit = new int[query.getAtomCount()];
        Arrays.fill(hit, -1);
        for (int i = target.getAtomCount() - 1; i >= 0; i--)
        {
            int n = target.getAtom(i).getQPropAsInt(PROP_ALIGNHIT);
            // A property value at or above the query atom count throws
            // ArrayIndexOutOfBoundsException. If two target atoms carry the same value, the lower
            // target index wins, because the loop runs backwards.
            if (n > -1)
            {
                hit[n] = i;
            }
        }
        return hit;
    }

    /**
     * Put hit to the same coordinates as the hit on the scaffold.
     *
     * @param query the query molecule (a.k.a. the scaffold)
     * @param target the target molecule
     * @param hit the atom list that aligns the target onto the query
     * @return the re-oriented hit (can be the same object as target)
     */
    public static Molecule getScaffoldOrientatedHit(Molecule query,
            Molecule target, int[] hit)
    {
        // A null hit list skips alignment, and the target keeps its own coordinates.
        if (hit != null)
        {
            MolAligner aligner = new MolAligner();
            aligner.setPatternMolecule(query);
            aligner.setTargetMolecule(target);
            MolAligner.AlignmentResult alignment =
                    aligner.calculate(hit);
            // Rotates the target in place, so the caller's molecule is changed and the same object
            // is returned.
            aligner.rotate(alignment);
        }
        return target;
    }

    /**
     * Colors the hit using the hit list stored in the atom properties of the
     * hit molecule. Does nothing if the substructure is null.
     */
    public static void color(Molecule substructure,
            Molecule hit, HitColoringAndAlignmentOptions options)
    {
        if (substructure != null)
        {
            color(substructure, hit, createHitList(substructure, hit), options);
        }
    }

    /**
     * Colors the hit based on the method defined in the given options: sets
     * setseq of the hit atoms and bonds to 1 within a document whose set
     * colors are taken from the options.
     * If a molecular atom found and it is within a super atom sgroup, the super
     * atom will be marked as hit atom as well. Also bonds being within the
     * substructure will be marked as hit, those that are stick out from the hit
     * will be marked as a potential hit but they will be colored as non-hit.
     * <br/><br/>
     * NOTE: if the hit atoms and bonds were already in the document, their
     * setseq value will be overwritten.
     *
     * @param substructure the substructure
     * @param hit the target of the search: the hit molecule
     * @param hitAtoms the hit atom array specifying the hit (array of indices
     * into the atom array of <code>hit</code>)
     * @param options hit alignemnt and coloring options
     */
    public static void color(Molecule substructure, Molecule hit,
            int[] hitAtoms, HitColoringAndAlignmentOptions options)
    {
        // With coloring off, neither the molecule nor its sgroup states are touched.
        if (!options.coloring)
        {
            return;
        }

        // Expansion states are saved per sgroup index so that they can be restored after
        // expandSgroups. This relies on expanding not adding, removing or reordering sgroups.
        int sgCount = hit.getSgroupCount();
        int[] sgStates = new int[sgCount];
        for (int x = 0; x < sgCount; x++)
        {
            Sgroup sg = hit.getSgroup(x);
            sgStates[x] = sg.getXState();
        }
        
        hit.expandSgroups();

        //color the substructure on the hit
        MDocument doc = new MDocument(hit);
        doc.setAtomSetRGB(0, options.nonHitColor.getRGB());
        doc.setAtomSetRGB(1, options.hitColor.getRGB());
        if (hit.getDim() == 3)
        {
            doc.setBondSetRGB(1, options.nonHitColor3D.getRGB());
        }
        else
        {
            doc.setBondSetRGB(1, options.nonHitColor.getRGB());
        }

        // Negative entries mean a query atom with no match and are skipped.
        for (int y = 0; y < hitAtoms.length; y++)
        {
            if (hitAtoms[y] >= 0)
            {
                MolAtom atom = hit.getAtom(hitAtoms[y]);
                atom.setSetSeq(1);
                // A hit atom inside a superatom group also marks the superatom itself, so the hit
                // is still visible when the group is contracted again.
                for (int x = 0; x < sgCount; x++)
                {
                    Sgroup sg = hit.getSgroup(x);
                    if (sg instanceof SuperatomSgroup
                            && sg.hasAtom(atom))
                    {
                        ((SuperatomSgroup)sg).getSuperAtom().setSetSeq(1);
                    }
                }                
            }
        }

        //all the bonds that are part of the search hit, but there are no atoms
        //corresponding to them in the substructure, are retrieved and marked
        ArrayList nhb = getNonHitBonds(substructure, hit, hitAtoms);
        for (int y = 0; y < nhb.size(); y++)
        {
            MolBond bond = (MolBond) nhb.get(y);
            // Only bonds still at 0 are raised to set 1, so a setseq assigned earlier is not
            // overwritten.
            if (bond.getSetSeq() == 0) //== not colored explicitly
            {
                bond.setSetSeq(1);
            }
        }

        //reset
        for (int i = 0; i < hit.getBondCount(); i++)
        {
            MolBond bond = hit.getBond(i);
            // This catches bonds left at SEQ_RESTORE and returns them to the default set.
            if (bond.getSetSeq() == SEQ_RESTORE)
            {
                bond.setSetSeq(0);
            }
        }

        // Restoring the saved states runs last, after all setseq changes were made on the expanded
        // structure.
        for (int x = 0; x < sgCount; x++)
        {
            hit.getSgroup(x).setXState(sgStates[x]);
        }
    }

    /**
     * Collects those bonds in the target which approach the substructure part
     * of the target. Not all of these bonds are part of the hit, most of them
     * don't.
     *
     * @param query the query molecule
     * @param target the target molecule
     * @param hit the hit atom array
     * @return the list {@link MolBond}s that wander from the hit part of the
     * target. Note: not all of these bonds are part of the hit.
     */
    protected static ArrayList getNonHitBonds(Molecule query,
            Molecule target, int[] hit)
    {
        ArrayList result = new ArrayList();
        int n = target.getBondCount();
        int qNum = query.getAtomCount();
        for (int k = 0; k < n; k++)
        {
            MolBond b = target.getBond(k);
            int a1 = target.indexOf(b.getAtom1());
            int a2 = target.indexOf(b.getAtom2());
            // A target atom that is not in the hit gives -1 here. The modulo keeps that -1,
            // because Java's % keeps the sign of the dividend, so -1 still means "outside the
            // hit".
            int qa1 = ArrayTools.indexInArray(hit, a1) % qNum;
            int qa2 = ArrayTools.indexInArray(hit, a2) % qNum;
            // A bond is kept if at least one end lies outside the hit or the query has no bond
            // between the two mapped atoms, and every end that is in the hit has a query neighbour
            // that is matched. For example, a bond from a hit atom to a non-hit atom qualifies
            // when that hit atom has a matched neighbour.
            if ((qa1 == -1 || qa2 == -1 || query.getBtab()[qa1][qa2] == -1) &&
                (qa1 == -1 || hasNeighbourInHit(query, qa1, hit)) &&
                (qa2 == -1 || hasNeighbourInHit(query, qa2, hit)))
            {
                result.add(b);
            }
        }
        return result;
    }

    /**
     * Check if the given atom whose index is <code>index</code> has any
     * neighbour which is part of the <code>hit[]</code> array.
     *
     * @param mol the molecule
     * @param index the atomic index of an atom in <code>mol</code>
     * @param hit the hit atom array specifying the hit
     * @return true if atom <code>index</code> is adjacent with an atom that is
     * part of the hit; false if none of its neighbours belongst to the hit
     * array
     */
    private static boolean hasNeighbourInHit(Molecule mol, int index,
            int[] hit)
    {
        MolAtom atom = mol.getAtom(index);
        int bondCount = atom.getBondCount();
        for (int x = 0; x < bondCount; x++)
        {
            CNode neighbour = atom.getLigand(x);
            int idx = mol.indexOf(neighbour);
            // The neighbour is indexed in the query, so the hit array must be at least as long as
            // the query's atom count.
            if (hit[idx] >= 0)
            {
                return true;
            }
        }
        return false;
    }

    static MolAligner initRotate(Molecule template, Molecule target)
    {

        // A 0D molecule has no usable coordinates, so it is first cleaned in 2D to give the
        // aligner positions to work with.
        if(target.getDim() == 0)
            target.clean(2,null);

        if(template.getDim() == 0)
            template.clean(2,null);

        MolAligner mal = new MolAligner();
        mal.setPatternMolecule(template);
		mal.setTargetMolecule(target);


        return mal;
    }
}
