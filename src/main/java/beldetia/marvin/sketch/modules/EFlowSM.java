/*
 * A sketcher module for drawing electron-flow arrows between atoms and bonds, built on the
 * line-drawing state machine it extends. A start point must be a single atom or a bonded atom
 * pair. While the pointer moves after the start is set, the recorded pointer path decides which
 * way the arc bends. Once a start is chosen, the getPointable* methods narrow which atoms, bonds
 * and atom pairs the editor may offer as end points, using same-parent and superatom-attachment
 * rules. createLine and initLine build each finished MEFlow from the prototype eflow, copying its
 * electron count and lengthening arcs that are too short.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class EFlowSM extends LineSM {
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 7628926124658632381L;

    /**
     * Prototype arrow and the same object as getMObject(); createLine reads its electron count
     * from here.
     */
    private transient MEFlow eflow = null;

    /**
     *	Pointer positions recorded since the start point was set,
     *  null if there is no start point.
     */
    private transient Vector positions = null;

    /**
     * Builds a prototype with ne = 2, which createLine later reads back through getNumElectrons.
     */
    public EFlowSM() {
	this(2);
    }

    /**
     * Each recorded pointer point is cloned into a new Vector rather than sharing the source
     * module's list.
     */
    public EFlowSM(final EFlowSM sm) {
	super(sm);

	eflow = (MEFlow)getMObject();

	if (sm.positions != null) {
	    positions = new Vector();

	    for (int i = 0; i < sm.positions.size(); i++) {
		DPoint3 p = (DPoint3)sm.positions.elementAt(i);
		positions.addElement(p.clone());
	    }
	}
    }

    /**
     * The head arrow width and length are set on the prototype only.
     */
    protected EFlowSM(final int ne) {
	super(new MEFlow(ne), 0);

	eflow = (MEFlow)getMObject();

	eflow.setArrowWidth(MPolyline.HEAD, .4D);
	eflow.setArrowLength(MPolyline.HEAD, .5D);
    }

    /**
     * Keeps eflow bound to the same object as the base class's polyline after the module object is
     * replaced.
     */
    public void initMObject(final MObject o) {
	super.initMObject(o);

	eflow = (MEFlow)o;
    }

    public MEFlow getEFlow() {
	return eflow;
    }

    public Object clone() {
	return new EFlowSM(this);
    }

    /**
     * A new start restarts the pointer path with the start location and resets the arc to 120
     * degrees, keeping the current sign, so an angle of exactly 0 becomes +120. A null start
     * clears the path, which stops updatePosition from running.
     */
    protected void setStartPoint(final MPoint p) {
	super.setStartPoint(p);

	if (p != null) {
	    positions = new Vector();
	    positions.addElement(p.getLocation());

	    double angle = getPolyline().getArcAngle();
	    getPolyline().setArcAngle(angle >= 0D ? 120D : -120D);
	}
	else
	    positions = null;
    }

    public boolean pointerMove(final int modifiers) {
	// Pointer samples are collected only while a start point is set.
	if (positions != null)
	    updatePosition();
	
	return super.pointerMove(modifiers);
    }

    public boolean pointerDrag(final int modifiers) {
	if (positions != null)
	    updatePosition();

	return super.pointerDrag(modifiers);
    }

    /**
     * Returns true without calling the base drag, so copy-drags neither record positions nor move
     * objects.
     */
    public boolean pointerCopyDrag(final int modifiers) {
	return true;
    }

    /**
     * Appends the pointer position, then uses the first point, the latest point and one
     * intermediate sample to pick the bend. The arc angle becomes +150 or -150 degrees by the sign
     * of calcCentralAngle, and stays unchanged when that returns 0.
     */
    private void updatePosition() {
	positions.addElement(getEditor().getPointerPos());

	int n = positions.size();

	// At least one intermediate sample is needed besides the two endpoints.
	if (n < 3)
	    return;

	/*
	  First calculate line y = x3 + n12 * t
	 */
	DPoint3 p1 = (DPoint3)positions.elementAt(0);
	DPoint3 p2 = (DPoint3)positions.elementAt(n - 1);
	double x3 = (p1.x + p2.x) / 2D;
	double y3 = (p1.y + p2.y) / 2D;
	double z3 = (p1.z + p2.z) / 2D;
	double r12 = p1.distance(p2);

	// When the pointer is back at the start, the direction cannot be normalised, so the bend is
	// left as it is.
	if (r12 < 1e-9)
	    return;

	double n12x = (p2.x - p1.x) / r12;
	double n12y = (p2.y - p1.y) / r12;
	double n12z = (p2.z - p1.z) / r12;

	DPoint3 closest = null;
	double closestD = Double.MAX_VALUE;

	// Picks the intermediate sample with the smallest d. Each coordinate's offset from the
	// midpoint is multiplied by the matching unit-direction component. Ties keep the earliest
	// sample.
	for (int i = 1; i < n - 1; i++) {
	    DPoint3 p = (DPoint3)positions.elementAt(i);
	    double dx3 = (p.x - x3) * n12x;
	    double dy3 = (p.y - y3) * n12y;
	    double dz3 = (p.z - z3) * n12z;
	    double d = Math.sqrt(dx3 * dx3 + dy3 * dy3 + dz3 * dz3);

	    if ((closest == null) || (d < closestD)) {
		closest = p;
		closestD = d;
	    }
	}

	double angle = calcCentralAngle(p1, closest, p2);

	if (angle != 0D)
	    getPolyline().setArcAngle((angle > 0D) ? 150D : -150D);
    }

    /**
     * Works in the x-y plane only: it finds the circumcentre (x, y) of the three points and
     * returns the angle from p1 to p3 around it. The result is positive when p2 is met before p3
     * going from p1 by decreasing atan2 angle. For (1,0), (0,1), (-1,0) the centre is (0,0),
     * angle21 = 3π/2 and angle31 = π, so the result is π − 2π = −π.
     */
    private double calcCentralAngle(final DPoint3 p1, final DPoint3 p2,
				    final DPoint3 p3) {
	double r1sq = p1.x * p1.x + p1.y * p1.y;
	double r2sq = p2.x * p2.x + p2.y * p2.y;
	double r3sq = p3.x * p3.x + p3.y * p3.y;

	double a = (r3sq - r1sq) * (p2.y - p1.y) -
	    (r2sq - r1sq) * (p3.y - p1.y);
	double b = 2D * ((p3.x - p1.x) * (p2.y - p1.y) -
			 (p3.y - p1.y) * (p2.x - p1.x));

	// Collinear points make b near zero and have no finite circle, so 0 tells updatePosition to
	// keep the current bend.
	if (Math.abs(b) < 1e-9)
	    return 0D;

	double x = a / b;
	double y;

	double y12 = p2.y - p1.y;
	double y13 = p3.y - p1.y;

	// Solves for y with whichever y difference is larger in magnitude, avoiding division by a
	// near-zero value.
	if (Math.abs(y12) > Math.abs(y13))
	    y = (r2sq - r1sq - 2D * (p2.x - p1.x) * x) / (2D * y12);
	else
	    y = (r3sq - r1sq - 2D * (p3.x - p1.x) * x) / (2D * y13);

	double phi1 = Math.atan2(p1.y - y, p1.x - x);
	double phi2 = Math.atan2(p2.y - y, p2.x - x);
	double phi3 = Math.atan2(p3.y - y, p3.x - x);

	// Both differences are wrapped into [0, 2π) so they measure rotation in the same direction
	// from p1.
	double angle21 = phi1 - phi2;

	if (angle21 < 0D)
	    angle21 += 2D * Math.PI;

	double angle31 = phi1 - phi3;

	if (angle31 < 0D)
	    angle31 += 2D * Math.PI;

	if (angle21 < angle31)
	    return angle31;
	else
	    return angle31 - 2D * Math.PI;
    }

    /**
     * With a bonded pair as start, only those two atoms are offered. With no start, every atom of
     * the graph union is returned. Otherwise atoms must share src[0]'s parent graph and either
     * share its Sgroup or pass one of two checks. An atom outside any Sgroup is kept only if
     * src[0] is the attach atom of its superatom Sgroup. An atom in a different Sgroup is kept
     * only if that Sgroup is a superatom and the atom is its attach atom.
     */
    public MolAtom[] getPointableAtoms(final Molecule m) {
	final MolAtom[] src = getSourceAtoms();

	if ((src != null) && (src.length == 2))
	    return src;

	Vector v = m.getGraphUnion().getNodeVector();

	MoleculeGraph mg0 = null;
	Sgroup sg0 = null;

	if (src != null) {
	    mg0 = (MoleculeGraph)src[0].getParent();
	    sg0 = getSgroupContaining(src[0]);
	}

	// Iterates backwards so removeElementAt does not shift the indexes still to be visited.
	for (int i = v.size() - 1; i >= 0; i--) {
	    MolAtom a = (MolAtom)v.elementAt(i);

	    if (src != null) {
		if (mg0 != a.getParent())
		    v.removeElementAt(i);
		else {
		    Sgroup sg = getSgroupContaining(a);
		    
		    if (sg0 != sg) {
			if (sg == null) {
			    if (sg0 instanceof SuperatomSgroup) {
				SuperatomSgroup ssg0 = (SuperatomSgroup)sg0;
				MolAtom a1 = ssg0.findAttachAtom();
			    
				if (a1 != src[0])
				    v.removeElementAt(i);
			    } else {
				v.removeElementAt(i);
			    }
			}
			else if (sg instanceof SuperatomSgroup) {
			    SuperatomSgroup ssg = (SuperatomSgroup)sg;
			    MolAtom a1 = ssg.findAttachAtom();
			    
			    if (a != a1)
				v.removeElementAt(i);
			} else {
			    v.removeElementAt(i);
			}
		    }
		}
	    }
	}

	MolAtom[] atoms = new MolAtom[v.size()];
	v.copyInto(atoms);

	return atoms;
    }

    public boolean canPointToBond() {
	return super.canPointToBond();
    }

    /**
     * One source atom yields all its bonds. For a bonded source pair, the bonds of both atoms are
     * returned except the bond joining them, which appears once in each atom's list, hence the −2;
     * atoms with 3 and 2 bonds give 3 bonds. With no start, every bond of m is returned.
     */
    public MolBond[] getPointableBonds(Molecule m) {
	final MolAtom[] src = getSourceAtoms();

	if (src != null) {
	    MolBond[] bonds;

	    if (src.length == 1) {
		bonds = new MolBond[src[0].getBondCount()];
		
		for (int i = 0; i < bonds.length; i++)
		    bonds[i] = src[0].getBond(i);
	    } else {
		bonds = new MolBond[src[0].getBondCount() +
				    src[1].getBondCount() - 2];
		int count = 0;

		for (int i = 0; i < 2; i++)
		    for (int j = 0; j < src[i].getBondCount(); j++) {
			final MolBond b = src[i].getBond(j);
			
			if ((b.getAtom1() != src[1 - i]) &&
			    (b.getAtom2() != src[1 - i]))
			    bonds[count++] = b;
		    }
	    }

	    return bonds;
	} else {
	    return m.getBondArray();
	}
    }

    /**
     * Atom pairs are offered as arrow targets only once a start exists.
     */
    public boolean canPointToAtomPair() {
	return getStartPoint() != null;
    }

    public double getPointedAtomPairMinDstRatio2() {
	return .3D;
    }

    public double[] getAtomPairLocationWeights() {
	return new double[] {0.25D, 0.75D};
    }

    /**
     * Counts first with a null array, then fills an array of exactly that size.
     */
    public MolAtom[][] getPointableAtomPairs(final Molecule m) {
	final MolAtom[] src = getSourceAtoms();

	if (src != null) {
	    int count = countOrFillAtomPairs(m, src, null);
	    MolAtom[][] pairs = new MolAtom[count][];
	    countOrFillAtomPairs(m, src, pairs);

	    return pairs;
	}

	return new MolAtom[0][0];
    }

    private MolAtom[] getSourceAtoms() {
	MAtomSetPoint p = (MAtomSetPoint)getStartPoint();

	return (p != null) ? p.getAtoms() : null;
    }

    /**
     * Pairs each source atom with every other atom of m that is not bonded to it and passes
     * isAcceptableAtomPair. With pairs null it only counts, so both passes must see the same
     * molecule state.
     */
    private static int countOrFillAtomPairs(final MoleculeGraph m,
					    final MolAtom[] src,
					    final MolAtom[][] pairs) {
	int count = 0;

	for (int i = 0; i < m.getAtomCount(); i++) {
	    MolAtom a = m.getAtom(i);

	    // Atoms whose getAtno() is 116 are handled as SgroupAtom and skipped unless their
	    // superatom has exactly one free legal attach atom.
	    if (a.getAtno() == 116) {
		final SgroupAtom sga = (SgroupAtom)a;
		final SuperatomSgroup supsg = sga.getSgroup();
		final MolAtom[] attach = supsg.getFreeLegalAttachAtoms();

		if (attach.length != 1)
		    continue;
	    }

	    // already in source
	    boolean inSource = false;

	    for (int j = 0; j < src.length; j++) {
		if (src[j] == a) {
		    inSource = true;
		    break;
		}
	    }

	    if (inSource)
		continue;

	    for (int j = 0; j < src.length; j++) {
		if (!src[j].isBoundTo(a) && isAcceptableAtomPair(src[j], a)) {
		    MolAtom[] pair = new MolAtom[2];
		    pair[0] = src[j];
		    pair[1] = a;

		    if (pairs != null)
			pairs[count] = pair;

		    count++;
		}
	    }
	}

	return count;
    }

    /**
     * The new arrow takes its electron count from the prototype, not from the points.
     */
    protected MPolyline createLine(final MPoint p1, final MPoint p2) {
	final MEFlow proto = getEFlow();
	final MEFlow l = new MEFlow(p1, p2, proto.getNumElectrons());

	initLine(l);

	return l;
    }

    /**
     * After copying prototype properties, the arc angle is widened until arc radius times angle in
     * radians reaches 2 under the painter's rotation. Each step closes 10% of the gap to 360
     * degrees, so 120 becomes 144, then 165.6. The sign is kept.
     */
    protected void initLine(final MPolyline pl) {
	super.initLine(pl);

	DPoint3 p1 = pl.getPointRef(0, null).getLocation();
	DPoint3 p2 = pl.getPointRef(1, null).getLocation();

	double l = p1.distance(p2);

	CTransform3D trot = getEditor().getPainter().getRTransformRef();
	double angle = pl.getArcAngle();
	double sgn = (angle > 0D) ? 1D : -1D;
	angle = Math.abs(angle);

	// widen the arc until its length reaches the minimum
	while (pl.getArcRadius(trot) *
	       Math.abs(angle * Math.PI / 180D) < 2D) {
	    angle = 360D - (360D - angle) * .9;
	    pl.setArcAngle(sgn * angle);
	}

	// An endpoint on a single atom gets skip 0.25 and an endpoint on an atom pair gets 0.15; other
	// point types keep their skip.
	final double askip = 0.25D;
	final double bskip = 0.15D;

	for (int i = 0; i < 2; i++) {
	    MPoint p = pl.getPointRef(i, null);
	    
	    if (p instanceof MAtomSetPoint) {
		MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
		pl.setSkip(i, (atoms.length == 1) ? askip : bskip);
	    }
	}
    }

    /**
     * After the base-class flag check, a start must be one atom, or two bonded atoms that pass
     * isAcceptableAtomPair.
     */
    protected boolean isValidStartPoint(final MPoint p) {
	if (!super.isValidStartPoint(p))
	    return false;

	if (!(p instanceof MAtomSetPoint))
	    return false;

	MAtomSetPoint pp = (MAtomSetPoint)p;
	MolAtom[] atoms = pp.getAtoms();

	if (atoms.length == 2) {
	    if (atoms[0].isBoundTo(atoms[1]))
		return isAcceptableAtomPair(atoms[0], atoms[1]);
	    else 
		return false;
	}
	else
	    return atoms.length == 1;
    }

    protected boolean isValidEndPoint(final MPoint p) {
	if (!super.isValidEndPoint(p))
	    return false;

	if (!(p instanceof MAtomSetPoint))
	    return false;

	MAtomSetPoint pp = (MAtomSetPoint)p;
	MolAtom[] atoms = pp.getAtoms();

	// Unlike a start, an end pair need not be bonded.
	if (atoms.length == 2)
	    return isAcceptableAtomPair(atoms[0], atoms[1]);
	else
	    return atoms.length == 1;
    }

    /**
     *	The two atoms must have the same parent.
     *  If both are in the same Sgroup (or both in none): ok
     *  Otherwise each atom that is in an Sgroup must be the
     *  attachment atom of a superatom Sgroup, else bad.
     */
    private static boolean isAcceptableAtomPair(final MolAtom a1,
						final MolAtom a2) {
	if (a1.getParent() != a2.getParent())
	    return false;
	
	Sgroup sg1 = getSgroupContaining(a1);
	Sgroup sg2 = getSgroupContaining(a2);

	// Being in the same Sgroup, including both being in none, is acceptable.
	if (sg1 == sg2)
	    return true;

	if (sg1 != null) {
	    if (!(sg1 instanceof SuperatomSgroup))
		return false;
	    
	    SuperatomSgroup ssg = (SuperatomSgroup)sg1;
	    MolAtom aa = ssg.findAttachAtom();
	    
	    if (aa != a1)
		return false;
	}

	if (sg2 != null) {
	    if (!(sg2 instanceof SuperatomSgroup))
		return false;
	    
	    SuperatomSgroup ssg = (SuperatomSgroup)sg2;
	    MolAtom aa = ssg.findAttachAtom();

	    if (aa != a2)
		return false;
	}

	return true;
    }

    /**
     * Only a Molecule parent is searched; atoms in other graph types report no Sgroup.
     */
    private static Sgroup getSgroupContaining(final MolAtom a) {
	MoleculeGraph mg = (MoleculeGraph)a.getParent();

	if (mg instanceof Molecule) {
	    Molecule m = (Molecule)mg;
	    Sgroup sg = m.findSgroupContaining(a);

	    return sg;
	}

	return null;
    }

    /**
     * Only a format version byte is written; the transient drawing state is not serialized.
     */
    private void writeObject(final ObjectOutputStream oos)
	throws IOException {
	oos.writeByte((byte)0);
    }

    private void readObject(final ObjectInputStream ois)
	throws ClassNotFoundException, IOException {
	int version = (int)ois.readByte();

	// Streams from a newer format version are rejected.
	if (version > 0)
	    throw new IOException("Cannot deserialize sketcher object " + 
				  "with future version (" + version + ")");
    }
}
