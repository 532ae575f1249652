/*
 * A sketch mode that carries a molecule template on the pointer and puts it into the edited
 * molecule when the user clicks or releases the button. getMol returns the 2D or 3D variant the
 * editor needs, cached in the template's properties, and moveTo moves the template or its whole
 * document to a point. On release, if the floating copy is hidden and a symmetric ring template
 * points at an atom or bond, a clone is aligned and turned to the lowest CleanUtil badness, then
 * joined through MolJoin. Pressing and releasing shift switches to and from a child mode with
 * contracted S-groups.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** SketchMode corresponding to a molecule that is immediately
    attached to the cursor as the sketch mode is set. */

public class MoleculeSM extends SketchMode {

    
    private static final long serialVersionUID = 879978814934682047L;
    /**
     * Transient because writeObject and readObject write and read it by hand after a version byte.
     */
    protected transient Molecule molecule; // The molecule floating on the cursor
    /**
     * Set only by the package constructor; modkeyChange switches back to this mode when shift is
     * released.
     */
    private SketchMode parentSketchMode=null;

    public MoleculeSM(MolEditor e, Molecule m) {
        super(e);
        molecule = m;
    }

    MoleculeSM(SketchMode parent, Molecule m) {
        this(parent.getEditor(), m);
        parentSketchMode = parent;
    }

    public MoleculeSM(MoleculeSM so) {
        super(so);
        // Clones through cloneMol so the copy does not move the source's molecule;
        // parentSketchMode is not copied and stays null.
        molecule = cloneMol(so.molecule);
    }

    /**
     * Leaves molecule null.
     */
    protected MoleculeSM(MolEditor e) { // for derived classes which do not need molecule
        super(e);
    }

    public boolean containedObjectEquals(SketchMode o) {
        // Compares molecules by identity, so two modes holding distinct but identical molecules
        // are not equal.
        return (o != null && o instanceof MoleculeSM)
            && ((MoleculeSM)o).molecule == molecule;
    }

    public Object clone() {
        return new MoleculeSM(this);
    }

    /**
     * Picks "mol3d" or "mol2d" from the template's properties by editor dimension and returns that
     * cached variant if present. Otherwise it reads the matching "...cmd" string, clones the
     * template, applies the command and caches the clone. An unrecognized command still caches an
     * unchanged clone.
     */
    public Molecule getMol()    {
        Molecule mdef = molecule;
        MolEditor ed = getEditor();

        int dim = ed.getMolDim();
        final MPropertyContainer mprops = mdef.properties();
        Molecule m = (Molecule)mprops.getObject((dim==3)?"mol3d":"mol2d");
        if (m != null) 
            return m;

        String cmd = mprops.getString((dim==3)?"mol3dcmd":"mol2dcmd");
        if (cmd != null) {
            // Example: in 2D the command " z=0 " trims to "z=0", so the clone gets Z set to 0 on
            // every atom and dimension 2, and is stored under "mol2d" so later calls return it at
            // once.
            cmd = cmd.trim();
            m = mdef.cloneMolecule(); // extra copying could be avoided
            if (dim == 3) {
                if (cmd.equals("clean"))
                    m.clean(3, null);
                mprops.setObject("mol3d", m);
            } else {
                if (cmd.equals("z=0")) {
                    for (int i = 0; i < m.getAtomCount(); i++)
                        m.getAtom(i).setZ(0);
                    m.setDim(2);
                } else if (cmd.equals("clean"))
                    m.clean(2, null);
                mprops.setObject("mol2d", m);
            }
        }

        // Reached with null only when no cached variant and no command exist, so the template
        // itself is returned.
        if (m == null)
            m = mdef;

        return m;
    }

    public void setMol(Molecule m)    {
		molecule = m;
	}

    public void moveTo(final DPoint3 o) {
        moveTo(o, molecule);
    }

    public static Molecule cloneMol(Molecule m){
        // A molecule in a document is copied through its document's main molecule rather than
        // through its own clone method.
        MDocument d = m.getDocument();
        if (d != null) {
            return d.cloneMainMolecule();
        }
        return (Molecule)m.clone();
    }

    /**
     * Moves an object to a location. If the molecule belongs to a document,
     * the whole document is shifted, otherwise only the molecule.
     * @param o the coordinate to move the molecule to
     * @param m the molecule representing the object
     */
    public static void moveTo(final DPoint3 o, Molecule m){
        // The shift is target minus current location; transforming the document instead of the
        // molecule moves its other objects along with it.
        MDocument d = m.getDocument();
        final CTransform3D t = new CTransform3D();
        final DPoint3 o0 = m.getLocation();
        // Example: location (1,2,0) and target (4,6,0) give a translation of (3,4,0).
        t.setTranslation(o.x - o0.x, o.y - o0.y, o.z - o0.z);
        if(d == null){
            m.transform(t);
        }
        else{
            d.transform(t);
        }
        // moveCorners gets only the x and y parts of the shift.
        for(int i = 0; i < m.getAtomCount(); i++){
            m.getAtom(i).moveCorners(o.x - o0.x, o.y - o0.y);
        }
    }

    public boolean isFloatingObjectPainted() {
        // A template that is a bond floats only while the editor drags bonds along.
        MolBond bond = molecule.isBond() ? molecule.getBond(0) : null;
        if (super.isFloatingObjectPainted()
            && (bond == null || getEditor().isBondDraggedAlong())) {
            // For a symmetric ring, the floating copy is hidden whenever an edited atom or bond is
            // near the pointer, so buttonUp can merge the ring there instead.
            if (molecule.isRing() && molecule.isSymmetric()) {
                // a ring cannot be put anywhere
                return !isAtomOrBondPointed(getEditor().getPiece());
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Pointing at atoms is allowed exactly when the floating object is hidden, so pointing and
     * floating never both apply.
     */
    public boolean canPointToAtom() {
        return !isFloatingObjectPainted();
    }

    public boolean canPointToBond() {
        return !isFloatingObjectPainted();
    }

    public void hilitJoins(final MolJoin j, final MolPainter p, final MoleculeGraph m, final MoleculeGraph frag,
                           final double sr, final Graphics2D g) {
        if (isFloatingObjectPainted()) {
            j.hilitJoins(p,m,frag,sr,g); // frag is piece
        }
    }

	public int buttonDown(boolean dblClick, int modifiers) {
        final MolEditor medit = getEditor();
		// Clears the selection before placing, even when nothing is placed; the return value is
		// always 1.
		medit.edit0(MolEditor.UNSELECTALL);
        if (isFloatingObjectPainted()) {
            medit.putPiece();
        }
        return 1;
    }

    public int buttonUp(int modifiers, boolean doHist) {
        final MolEditor med = getEditor();
        // In persistent move mode this returns 0 at once, with no history entry and the dragged
        // flag left as it is.
        if (med.isMoveModePersistent()) {
            return 0;
        }

        final Object molLock = med.getMol().getLock();
        int ret = 0;
		// All edits run while holding the edited molecule's lock.
		synchronized(molLock){
            if (isFloatingObjectPainted()) {
                // The fragment is joined only after a real drag with a non-empty fragment;
                // clearing it and resetting move mode happen in every case.
                if (med.isDragged() && !med.getCurfrag().isEmpty()) {
                    med.join(med.getCurfragJoin(),med.getCurfrag(),1);
					med.restoreNonReactionIfPossible();
                }
                med.clearCurfrag();
                med.setMoveMode(0, false);
                med.jointAtom = null;
                ret = 2;
            } else {
                PointedObject po;
                // Merging needs a pointed object and a symmetric ring template; any other pointed
                // type leaves ret at 0.
                if ((po = med.getPointedObject()) != null
                    && molecule.isRing() && molecule.isSymmetric()) {
                    // merge this ring with the target
                    final Molecule mol = med.getMol();
                    // The clone keeps the template unchanged for later clicks.
                    final Molecule ring = molecule.cloneMolecule(); // ring is always cloned
                    final CTransform3D trot = med.getPainter().getRTransformRef();
                    if (po instanceof AtomPO) {
                        final MolAtom a = ((AtomPO)po).getAtom();
                        mergeRingWithAtom(mol, ring, a, trot);
                        ret = 2;
                    } else 
                        if (po instanceof BondPO) {
                            final MolBond b = ((BondPO)po).getBond();
                            mergeRingWithBond(mol, ring, b, trot);
                            ret = 2;
                        }
                }
            }
		}
        // ret is 2 only when something was placed or merged, so a click that changes nothing adds
        // no history entry.
        if (doHist && ret != 0) {
            med.historize();
        }

        // Reset on every path after the persistent-move check.
        med.dragged=false;
        return ret;
    }

    public boolean pointerMove(int modifiers) {
        final MolEditor med = getEditor();
        if (isFloatingObjectPainted()) {
            // While the template floats nothing counts as pointed; returning true always asks for
            // a repaint.
            med.setPointedObject(null);
        } else {
            med.pntAB(false);
        }
        return true; // dirty
    }

    public boolean pointerDrag(int modifiers) {
        final MolEditor med = getEditor();
        // Returns exactly the result of moveOrRotateCurfrag.
        if (med.moveOrRotateCurfrag(true)) {
            return true;
        }
        return false;
    }

    /**If a sketchmode should act when something is dragged to the sketcher area yet button is not hold down, it should return true
     * @param modifiers the sketcher's modifiers
     * @return always true
     */
    public boolean pointerCopyDrag(int modifiers){
        return true;
    }

    public int modkeyChange(int mod) {
        final MolEditor med = getEditor();
        int oldmod = med.getModifiers();
        // Shift release: with a parent mode, the parent's molecule is moved to where this one
        // floats and the parent becomes active. Without a parent, the method falls through to
        // return 0.
        if ((mod&MolEditor.MOD_SHIFT) == 0 && (oldmod&MolEditor.MOD_SHIFT) != 0) {
            if (parentSketchMode != null) {
                parentSketchMode.moveTo(molecule.getLocation());
                med.setSketchMode(parentSketchMode, false);
                return 1;
            }
        } else {
            // Shift press acts only on templates with S-groups; a clone with contracted S-groups
            // is centred, placed at the current location and wrapped in a child mode whose parent
            // is this mode.
            if ((mod&MolEditor.MOD_SHIFT) != 0 && (oldmod&MolEditor.MOD_SHIFT) == 0) {
                if (molecule.getSgroupCount() > 0) {
                    Molecule m = molecule.cloneMolecule();
                    m.contractSgroups();
                    m.setProperty("sgroupstate", "contract");
                    DPoint3 center = new DPoint3();
                    m.calcCenter(center);
                    m.setLocation(center);
                    m.moveTo(molecule.getLocation());
                    SketchMode sm = new MoleculeSM(this, m);
                    med.setSketchMode(sm, false);                    
                    return 1;
                }
            }
        }
        return 0;
    }

    /** returns true if an atom or bond of the edited molecule is near the pointer */

    private boolean isAtomOrBondPointed(final MoleculeGraph piece) {
        final MolEditor med = getEditor();
        final Molecule mol = med.getMol();
        // The search radius is 1.54 times the stick distance; for example a stick distance of 10
        // gives 15.4.
        final double sr = med.getStickdst()*1.54;
        final MolAtom[] pa = mol.getAtomArray();
        final CTransform3D trot = med.getPainter().getRTransformRef();
        final DPoint3 pnt = med.getScreenPointerPos();
        double ptrX = pnt.x;
        double ptrY = pnt.y;
        // Atoms are searched twice, with the boolean flag true and then false, before bonds; the
        // first hit returns true.
        if (MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot) != null) {
            return true;
        }
        if (MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot) != null) {
            return true;
        }
        final MolBond[] pb = mol.getBondArray();
        if (MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot) != null) {
            return true;
        }
        return false;
    }

    /** merges the ring with the atom a */

    private void mergeRingWithAtom(final Molecule mol, final MoleculeGraph ring,
                                   final MolAtom a, final CTransform3D trot) {
        /* merge the 1st atom of the ring with a */
        final MolAtom ra = ring.getAtom(0);
        // The shift carries the ring's first atom onto a, which becomes the point the ring is
        // turned about.
        final DPoint3 pa = a.getLocation();
        final DPoint3 pra = ra.getLocation();
        final double dx = pa.x-pra.x;
        double dy = pa.y-pra.y;
        double dz = pa.z-pra.z;

        CTransform3D t = new CTransform3D();
        t.setTranslation(dx, dy, dz);
        double phi = getInitialRotationAngle(a, ra);

        CTransform3D t1 = new CTransform3D();
        // Rotation is about the z axis through a, so only the 2D layout changes; it is combined
        // with the translation into one transform.
        t1.setRotation(0, 0, 1, phi);
        t1.setRotationCenter(pa);
        t1.mul(t);
        ring.transform(t1);

        // Held in a one-element array so tryRotations can lower it in place.
        final double[] badness = new double[] {CleanUtil.calcBadness(mol, ring, null, null)};
        // save coords
        final double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);
        CleanUtil.saveCoords(ring, savedCoords);
        // 72 steps of 2π/72, which is 5 degrees each.
        tryRotations(badness, mol, ring, pa, 72, savedCoords);
        final MolEditor med = getEditor();
        final MolJoin j = new MolJoin(mol, ring, med.getStickdst(), med.getMergedst(), 
                                      null, trot);
        
        int options = 5;
        j.join(ring, options);
    }

    private static boolean tryRotations(double[] badness, final MoleculeGraph mol,
                                        final MoleculeGraph ring, final DPoint3 p,
                                        final int n, final double[] savedCoords) {
        double phi;
        final CTransform3D t = new CTransform3D();
        double badness2, bestphi = 0;
        // Each angle is tried from the saved coordinates: rotate, score, restore. Starting at 1
        // skips the zero angle, which the initial badness already covers. Example: n=72 and i=3
        // give phi=π/12, which is 15 degrees.
        for (int i = 1; i < n; i++) {
            phi = 2 * Math.PI * i / n;
            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(p);
            ring.transform(t);
            badness2 = CleanUtil.calcBadness(mol, ring, null, null);
            if (badness2 < badness[0]) {
                badness[0] = badness2;
				bestphi = phi;
            }
            CleanUtil.restoreCoords(ring, savedCoords);
        }
        // bestphi stays 0 only if no angle beat the starting badness; otherwise the best rotation
        // is applied once to the restored coordinates.
        if (bestphi != 0) {
            t.setRotation(0, 0, 1, bestphi);
            t.setRotationCenter(p);
            ring.transform(t);
			return true;
		}
		return false;
	}

	/** chooses such rotation angle that the largest free angle on the ring
		will be at the opposite side of the outgoing bond */

	private static double getInitialRotationAngle(final MolAtom a0, final MolAtom a1) {
		final double[] largest0 = MolPainter.getLargestBondAngle2D(a0); // [startangle, largestAngle]
		// Each beta is the bisector of the atom's widest free angle, its start plus half its
		// width.
		double beta0 = largest0[0] + largest0[1]/2;
		final double[] largest1 = MolPainter.getLargestBondAngle2D(a1);
		double beta1 = largest1[0] + largest1[1]/2;
		// Adding π points the ring's free bisector against the target's. Example: beta0=0 and
		// beta1=π/2 give π/2.
		return Math.PI + beta0 - beta1;
	}

    /** merges a ring with a bond */

    private void mergeRingWithBond(final Molecule mol, final MoleculeGraph ring,
                                   final MolBond b, final CTransform3D trot) {
        // The first bond of the sorted ring is the one laid onto the target bond b.
        final MolAtom[] ratoms = sortRingAtoms(ring);
        final MolBond[] rbonds = sortRingBonds(ring, ratoms);
        double c = b.getLength()/rbonds[0].getLength();
        MolBond rb = rbonds[0];
        // A reversed copy of rb, not part of the ring, is built so its direction matches b's
        // before BondMerger makes the transform.
        if (BondMerger.areInOppositeDirection(b, rb, trot)) {
            // reverse rb - to get its direction in good
            rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
        }
        final BondMerger bm = new BondMerger(b, rb, trot);
        final CTransform3D t = bm.getTransform();
        ring.transform(t);

        final double[] badness = new double[] {CleanUtil.calcBadness(mol, ring, null, null)};
        // save coords
        final double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);
        CleanUtil.saveCoords(ring, savedCoords);
        // The flipped position is kept only if it scores lower.
        tryMirror(badness, mol, ring, b, savedCoords);

        final MolEditor med = getEditor();
        final MolJoin j = new MolJoin(mol, ring, med.getStickdst(), med.getMergedst(), 
                                      null, trot);
        int options = 5;
        j.join(ring, options);
        
    }

    /** try to rotate the ring by 180 degrees about the bond */

    private static boolean tryMirror(final double[] badness, final MoleculeGraph mol, final MoleculeGraph ring,
                                     final MolBond b, final double[] savedCoords) {
        // Turns the ring 180 degrees about b, which puts it on the other side of the bond; if that
        // is no better, the saved coordinates are restored.
        CTransform3D t1 = CleanUtil.createRotationAboutBond(b, Math.PI);
        ring.transform(t1);
        double badness2 = CleanUtil.calcBadness(mol, ring, null, null);
        if (badness2 < badness[0]) {
            badness[0] = badness2;
            return true;
        }
        CleanUtil.restoreCoords(ring, savedCoords);
        return false;
    }

    /** returns the non-hydrogen atoms of the ring in ring order,
        starting with the first non-hydrogen atom */

    private static MolAtom[] sortRingAtoms(final MoleculeGraph ring) {
		// which is the first atom for further sorting 
		int n_all = ring.getAtomCount();
		int n_without_H = 0;
		MolAtom a0 = null;
		int i0 = -1;
		// Scanning downward leaves a0 and i0 at the lowest-index non-hydrogen atom while also
		// counting all non-hydrogens.
		for (int i = n_all-1; i >= 0; i--) {
			final MolAtom aa = ring.getAtom(i);
			if (aa.getAtno() != 1) {
				++n_without_H;
				a0 = aa;
				i0 = i;
			}
		}

		final boolean[] visited = new boolean[n_all];
		int k = i0; // at loop beginning, k is the previous atom index

		final int[][] ctab = ring.getCtab();
		final MolAtom[] sorted = new MolAtom[n_without_H]; // hydrogens are left out

		int l = 0;
		sorted[l++] = a0;
		visited[i0] = true;
		// Each pass steps from k to its first unvisited non-hydrogen neighbour in the connection
		// table, so the walk goes around the ring. Example: benzene carbons 0 to 5 give i0=0, and
		// five passes add five atoms, for l=6.
		for (int i = i0+1; i < n_all; i++) {
			for (int j = 0; j < ctab[k].length; j++) {
				int k2 = ctab[k][j];
				if (!visited[k2]) {
					final MolAtom a = ring.getAtom(k2);
					if (a.getAtno() != 1) {
						k = k2;
						visited[k2] = true;
						sorted[l++] = a;
						break;
					}
				}
			}
		}
		
		// A walk that does not reach every heavy atom means the graph was not one simple ring.
		if (l != n_without_H) {
			throw new RuntimeException("sortRingAtoms called for non-ring");
		}

		return sorted;
	}

	/** returns the ring bonds in the order of the sorted ring atoms */

	private static MolBond[] sortRingBonds(final MoleculeGraph ring, final MolAtom[] sortedatoms) {
		final int n = sortedatoms.length;
		final MolBond[] sortedbonds = new MolBond[n];
		final int[][] btab = ring.getBtab();
		for (int i=0; i<n; i++) {
			// Bond i joins sorted atom i and atom i+1, wrapping with the modulo; for n=6 the last
			// bond joins atom 5 and atom 0.
			final int i1 = ring.indexOf(sortedatoms[i]), i2 = ring.indexOf(sortedatoms[(i+1)%n]);
			// A negative btab entry means the two atoms are not bonded; it is printed to standard
			// error before getBond is called.
			int k = btab[i1][i2];
			if (k<0)
				System.err.println("sortedRingBonds: i1="+i1+" i2="+i2+" k="+k);
			sortedbonds[i] = ring.getBond(k);
		}
		return sortedbonds;
	}

    
    /**
     * @serialData
     * <pre> 0... version number (0x0)
     *   molecule ...  serialized molecule </pre>
     */
    private void writeObject (ObjectOutputStream oos) throws IOException {
        // Version 0 is written first so readObject can refuse later formats.
        oos.writeByte(0x0);
        oos.writeObject(molecule);
    }

    
    private void readObject (ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Only version 0 is read; a larger value throws IOException.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        molecule = (Molecule)ois.readObject();
    }        

}
