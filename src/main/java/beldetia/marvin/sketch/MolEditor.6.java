package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.HourglassHandler;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Control class of the Sketch module.
 */
public class MolEditor implements Serializable, StereoConstants
{

	public transient Sgroup[] pntSgroups;

	// move mode: 0 auto, 1 translation, 2 rotation, 3 3D rotation
	private int moveMode = 0;
	// rotation method of the current fragment: 0 none, 1 fixed
	private int rotMethod = 0;
	private MDocument document;
	private MSelectionDocument selectionDoc;

	private double stickdst;

	private double mergedst;


	boolean mouseInside, dragged;
	private int modifiers;
	private double ptrX, ptrY, ptrZ;

	/** The previous screen coordinates of the pointer. */
	private double prevPtrX, prevPtrY, prevPtrZ;

	/** Length of the pointer history. */
	private transient int ptrHistLen;
	/** Screen positions of the recent pointer locations. */
	private transient double[] ptrHist;
	/** Direction of the recent pointer movement. */
	private transient double ptrPhi;
	private MolPainter painter;
	private CallbackIface sketchCanvas;
	private transient CTransform3D transformMatrix;
	private MDocument curfrag;
	public MoleculeGraph flyingBondMol;

	/** The current fragment has been moved since the last buttonDown event. */
	boolean curfragMoved;

	/** Restriction for the translation/rotation of the current fragment. */
	boolean canRotCurfrag;
	boolean canMovCurfrag;
	private double curfragR;

	/** The pivot point of interactive rotation. */
	private DPoint3 rotO = new DPoint3();
	private double rotateZPhi, rotate3dPhiX, rotate3dPhiY;
	private double rotate3dPhi;

	Molecule atomBranchPiece;

	/**
	* The molecule at the mouse pointer position.
	* This is either a single atom or a substructure such as a bond or a chain.
	*/
	private Molecule piece;

	private SketchMode sketchMode;
	public boolean bondrawMode;

	MolAtom jointAtom = null; // atom joining fragments
	private MolJoin curfragJoin = null;

	public DPoint3 getPointerPosDiff()
	{
		DPoint3 p = getPointerPos();
		DPoint3 q = getPrevPointerPos();
		return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
	}

	public double getPointerAngleDiff()
	{
		DPoint3 o = new DPoint3(rotO);
		painter.getRTransformRef().transform(o);
		// The difference is not wrapped, so crossing the line where atan2 changes sign gives a
		// value near plus or minus 2 pi; prepareToRotateCurfrag drops such steps with its 20
		// degree limit.
		return Math.atan2(ptrY - o.y, ptrX - o.x) -
		Math.atan2(prevPtrY - o.y, prevPtrX - o.x);
	}

	/**
	* Sets the pointer position given in the
	* coordinate system of the molecule.
	*/
	public boolean setPointerPos(DPoint3 p)
	{
		DPoint3 q = getScreenFromMolPos(p);
		return setScreenPointerPos((float) q.x, (float) q.y, (float) q.z);
	}

	private transient DataOutputStream outputStream;

	/**
	* @param x x screen position
	* @param y y screen position
	* @param z z screen position
	*/
	public synchronized boolean setScreenPointerPos(float x, float y, float z)
	{
		// When recording, a pointer position is written as a 0 byte followed by three floats; the
		// 0 tag keeps it apart from the command codes 1 to 8. A failed write is only printed, and
		// the event is still processed.
		if (outputStream != null)
		{
			try
			{
				outputStream.writeByte(0);
				outputStream.writeFloat(x);
				outputStream.writeFloat(y);
				outputStream.writeFloat(z);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return setScreenPointerPos0(x, y, z);
	}

	/**
	* See setPointerPos.
	*/
	public boolean setScreenPointerPos0(float x, float y, float z)
	{
		// ptrHist holds x,y pairs with the newest first; shifting by two slots drops the oldest
		// pair, and ptrHistLen grows up to half the array length.
		System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
		if (ptrHistLen < ptrHist.length / 2)
		{
			ptrHistLen++;
		}
		ptrHist[0] = x;
		ptrHist[1] = y;

		prevPtrX = ptrX;
		prevPtrY = ptrY;
		prevPtrZ = ptrZ;
		ptrX = x;
		ptrY = y;
		ptrZ = z;
		// Uses the newest history point more than 1 pixel from the pointer (squared distance above
		// 1) to set ptrPhi, the direction from that point to the pointer.
		int i = 1;
		for (; i < ptrHistLen; i++)
		{
			double dx = ptrX - ptrHist[2 * i];
			double dy = ptrY - ptrHist[2 * i + 1];
			double r = dx * dx + dy * dy;
			if (r > 1)
			{
				ptrPhi = Math.atan2(dy, dx);
				break;
			}
		}
		// If no point is that far, the vector from the pointer to the oldest point is used, but
		// only when both of its components are non-zero; otherwise ptrPhi keeps its old value.
		if (i == ptrHistLen && ptrHistLen > 1)
		{
			double px = ptrHist[2 * ptrHistLen - 2] - ptrX;
			double py = ptrHist[2 * ptrHistLen - 1] - ptrY;
			if (px != 0 && py != 0)
			{
				ptrPhi = Math.atan2(py, px);
			}
		}
		// Rebuilding the join and the pointed piece reads the molecule, so it runs under the main
		// molecule graph's lock.
		synchronized (document.getMainMoleculeGraph().getLock())
		{
			return initAtNewPos();
		}
	}

	public boolean setPointerPos0(DPoint3 p)
	{
		DPoint3 q = getScreenFromMolPos(p);
		return setScreenPointerPos0((float) q.x, (float) q.y, (float) q.z);
	}

	private boolean initAtNewPos()
	{
		Molecule mol = getMol();
		MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
		CTransform3D trot = painter.getRTransformRef();
		// The join is rebuilt on every pointer move, using stickdst and mergedst scaled by 1.54;
		// it is null while the current fragment is empty.
		curfragJoin = curfrag.isEmpty() ? null :
			new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom, trot);
		if (piece == null)
		{
			// With nothing under the pointer this returns early, so the move and rotate
			// restrictions below are left as they were.
			return pntAB(true);
		}
		else
			MoleculeSM.moveTo(getPointerPos(), piece);
		canMovCurfrag = false;
		canRotCurfrag = false;
		if (bondrawMode)
		{
			if (piece != null && (piece.isBond() || ChainSM.isChain(piece)
					|| (atomBranchPiece != null && atomBranchPiece.isAtom())))
			{
				// While drawing bonds, the pointed bond's type is copied to both the flying bond
				// and the fragment's first bond; true is returned only when the type changed.
				int t = piece.getBond(0).getType();
				MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
				if (b.getType() != t)
				{
					flyingBondMol.getBond(0).setType(t);
					b.setType(t);
					return true;
				}
			}
			else
			{
				// The pointer left every bond, chain or branch piece, so bond drawing mode ends.
				clearCurfrag();
				bondrawMode = false;
			}
		}
		return false;
	}

	public synchronized int command(int cmd, int mod)
	{
		if (outputStream != null)
		{
			try
			{
				// Only the low 8 bits of the modifiers are recorded, while command0 gets the full
				// value.
				outputStream.writeByte(cmd);
				outputStream.writeByte((byte) (mod & 0xFF));
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return command0(cmd, mod);
	}

	private int command0(int cmd, int mod)
	{
		// Unknown command codes return -1.
		int ret = -1;
		switch (cmd)
		{
			case 1: // pointer move
				ret = pointerMove0(mod);
				break;
			case 2: // pointer drag
				ret = pointerDrag0(mod);
				break;
			case 3: // pointer enter
				ret = pointerEnterExit0(true);
				break;
			case 4: // pointer exit
				ret = pointerEnterExit0(false);
				break;
			case 5: // button down
				ret = buttonDown0(false, mod);
				break;
			case 6: // double click
				ret = buttonDown0(true, mod);
				break;
			case 7: // button up
				ret = sketchMode.buttonUp(mod, true);
				break;
			case 8: // modifier key change
				ret = sketchMode.modkeyChange(mod);
				// The field is updated only after the mode has handled the change, so during
				// modkeyChange it still holds the previous modifiers.
				modifiers = mod;
				break;
			default:
				break;
		}

		return ret;
	}

	/*
	 * Prints the reaction to the standard output.
	 */
	private void printRxn()
	{
		if (document.getMainMoleculeGraph() instanceof RxnMolecule)
		{
			RxnMolecule rxmol = (RxnMolecule) document.getMainMoleculeGraph();
			System.out.println("-------------------------");
			if (!rxmol.isSingleStepReaction())
			{

				ArrayList ms = rxmol.getReactionSteps();
				for (int i = 0; i < ms.size(); i++)
				{
					RxnMolecule step = (RxnMolecule) ms.get(i);
					System.out.println(step.toFormat("cxsmiles"));
				}
				System.out.println();
			}
			else
			{
				System.out.println(" " + rxmol.toFormat("smiles"));
			}
		}
	}

	private int pointerMove0(int mod)
	{
		synchronized (document.getMainMoleculeGraph().getLock())
		{
			return sketchMode.pointerMove(mod) ? 1 : 0;
		}
	}

	boolean moveOrRotateCurfrag(boolean preferRotation)
	{
		if (!curfrag.isEmpty())
		{
			DPoint3 dptr = getPointerPosDiff();
			if (dptr.x != 0 || dptr.y != 0)
			{
				CTransform3D t = transformMatrix;
				t.setIdentity();
				// Screen z rotation by the pointer's angle change around rotO, wrapped between the
				// inverse and forward rendering transforms so that it acts on molecule
				// coordinates.
				if (moveMode == 2 && rotMethod == 0)
				{
					double df = getPointerAngleDiff();
					t.setRotation(0, 0, 1, df);
					CTransform3D t2 = painter.getInvRTransform();
					t2.mul(t);
					t2.mul(painter.getRTransformRef());
					t2.setRotationCenter(rotO);
					t = t2;
					rotateZPhi += df;
				}
				else
					if (moveMode == 3)
					{
						getPainter().getScale();
						// Pointer motion becomes a rotation axis and angle; for example a move of
						// 4 px right and 2 px down gives xphi 1, yphi 2, angle sqrt(5), about
						// 2.24.
						double xphi = (ptrY - prevPtrY) / 2.0;
						double yphi = (ptrX - prevPtrX) / 2.0;
						double phi = Math.sqrt(xphi * xphi + yphi * yphi);
						t.setRotation(xphi, -yphi, 0, phi);
						CTransform3D t2 = painter.getInvRTransform();
						t2.mul(t);
						t2.mul(painter.getRTransformRef());
						t2.setRotationCenter(rotO);
						t = t2;
						// Exponential average that keeps 95 percent of the old value and adds 5
						// percent of the new step.
						rotate3dPhiX = rotate3dPhiX * 0.95 + xphi * 0.05;
						rotate3dPhiY = rotate3dPhiY * 0.95 + yphi * 0.05;
						rotate3dPhi += phi;
						Molecule m = getMol();
						// A 3D rotation makes the molecule three dimensional.
						if (m.getDim() < 3)
						{
							m.setDim(3);
						}
					}
					else
						if (moveMode != 1 && preferRotation)
						{
							prepareToRotateCurfrag(t, dptr);
						}
						else
						{
							prepareToMoveCurfrag(t, dptr);
						}
				int opts = 0;
				if (curfrag.getObjectCount() == 2 && curfrag.getMainMoleculeGraph().isEmpty())
				{
					opts |= 1;
				}
				curfrag.transform(t, opts, getPainter().getRTransformRef());
				curfragMoved = true;
				return true;
			}
		}
		return false;
	}

	private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr)
	{

		t.setTranslation(dptr);
		// o is rotO itself, so the rotation pivot moves with the fragment.
		DPoint3 o = rotO;
		o.x += dptr.x;
		o.y += dptr.y;
		o.z += dptr.z;
	}

	private void prepareToRotateCurfrag(CTransform3D t, DPoint3 dptr)
	{

		if (rotMethod != 1)
		{
			// The rotation geometry is computed only once; rotMethod 1 makes later calls reuse
			// rotO. If the pivot is an atom, the fragment is translated instead.
			final Object[] g = calcRotGeom(curfrag);
			if (g[0] instanceof MolAtom)
			{
				prepareToMoveCurfrag(t, dptr);
				return;
			}
			rotMethod = 1;
			rotO = (DPoint3) g[0];
			if (g.length == 2)
			{
				curfragR = 1.5 * ((Double) g[1]).doubleValue();
			}
		}
		moveMode = 2;
		// Rotation is damped near the pivot by min(r1 * r2, 1), with distances divided by 1.54;
		// for example a pointer 0.77 from rotO gives r1 = r2 = 0.5 and a factor of 0.25.
		double r1 = rotO.distance(getPointerPos()) / 1.54;
		double r2 = rotO.distance(getPrevPointerPos()) / 1.54;
		double df = getPointerAngleDiff() * Math.min(r1 * r2, 1.0);
		// steps of 20 degrees or more are not applied
		if (Math.abs(df) < Math.PI / 9.0)
		{
			t.setRotation(0, 0, 1, df);
			t.setRotationCenter(rotO);
			rotateZPhi += df;
		}
	}

	private int pointerDrag0(int mod)
	{
		MoleculeGraph mol = document.getMainMoleculeGraph();
		boolean dirty = false;
		synchronized (mol.getLock())
		{
			dirty = sketchMode.pointerDrag(mod);
			dragged = true;
		}

		return dirty ? 1 : 0;
	}

	public boolean isCopyDrag(int mod)
	{
		// Ctrl key, or the Option key on Mac OS
		return !Environment.MACOS && (mod & 2) != 0
		|| Environment.MACOS && (mod & 8) != 0;
	}

	public SketchMode ctrlOptDrag(HourglassHandler hourglass, int x, int y)
	{
		PointedObject po = getPointedObject();
		Molecule mol = null;
		MDocument doc = null;
		SketchMode sm = null;
		// A selection that may be dragged takes precedence over the pointed atom, bond or object.
		if ((hasSelection() && maybeDnDDrag()) || (po != null && po instanceof AtomPO) || (po != null && po instanceof BondPO) || (po != null && po instanceof MObjectPO))
		{
			if (hasSelection() && maybeDnDDrag())
			{ // clip everything into a new molecule
				mol = getMolSelection();
				sm = createSM(mol, true, hourglass);
			}
			else
			{ // clip the only atom/bond into a new molecule
				if (po != null && po instanceof AtomPO)
				{
					MolAtom a = ((AtomPO) po).getAtom();
					// A cloned atom gets its valence checked before it forms a one-atom molecule.
					MolAtom ma = (MolAtom) a.clone();
					ma.valenceCheck();
					mol = new Molecule(null, ma);
					sm = new MoleculeSM(this, mol);
				}
				else
					if (po != null && po instanceof BondPO)
					{
						MolBond pb = ((BondPO) po).getBond();
						MolAtom a1 = pb.getAtom1();
						MolAtom a2 = pb.getAtom2();
						mol = new Molecule(null, pb);
						mol.add(a1);
						mol.add(a2);
						sm = new MoleculeSM(this, mol);
					}
					else
						if (po != null && po instanceof MObjectPO)
						{
							MObject object = ((MObjectPO) po).getMObject();
							if (object instanceof MRectanglePoint)
							{
								object = ((MRectanglePoint) object).getParentRect();
							}
							else
								if (object instanceof MMidPoint)
								{
									object = ((MMidPoint) object).getParentLine();
								}
								else
									if (object instanceof MPoint)
									{ // find the object the point belongs to
										int n, i;
										MObject parentObject = null;
										n = document.getConnectedObjectCount();
										// The first connected object that the point belongs to is
										// used; with none, no drag mode is created.
										for (i = 0; i < n && parentObject == null; i++)
										{
											parentObject = object.isChildOf(document.getConnectedObject(i)) ?
												document.getConnectedObject(i) : null;
										}
										if (parentObject == null)
										{
											return null;
										}
										else
										{
											object = parentObject;
										}
									}
							// Highlight, drag and focus are cleared before the arrow check, so
							// they are cleared even when null is returned.
							getDocument().unhighlightAll();
							getDocument().setDraggedObject(null);
							getDocument().setFocus(null);
							// Reaction arrows are not copied by this drag.
							if (object.isReactionArrow(getMol()))
							{
								return null;
							}
							MObject mo = (MObject) object.clone();
							mol = new Molecule();
							MDocument mdoc = new MDocument(mol);
							mdoc.addObject(mo);
							sm = (SketchMode) sketchCanvas.callback("createMsm", mol);
						}
			}

			doc = mol != null ? mol.getDocument() : null;
			if (mol != null)
			{
				CTransform3D t = new CTransform3D();
				t.setIdentity();

				DPoint3 p;
				// Graphical objects are placed at the pointer's molecule position; atoms, bonds
				// and selections are placed at their own center.
				if (po instanceof MObjectPO)
				{
					p = painter.calcMolP(x, y);
				}
				else
				{
					p = doc != null ? doc.calcCenter() : mol.calcCenter();
				}
				mol.setLocation(p);
			}
			return sm;
		}
		return null;
	}

	private int pointerEnterExit0(boolean enter)
	{
		synchronized (document.getMainMoleculeGraph().getLock())
		{
			mouseInside = enter;
			setPointedObject(null);
			setPntbond(null);
			// Reset to an empty array, not null.
			pntSgroups = new Sgroup[0];
			if (piece != null && (piece.isBond() || ChainSM.isChain(piece)))
			{
				pntAB(false);
			}
		}
		return 1;
	}

	/** See command.  */
	private int buttonDown0(boolean dblClick, int mod)
	{
		// Reset on every button down, including a double click.
		curfragMoved = false;
		return sketchMode.buttonDown(dblClick, mod);
	}

	public void rebuildReaction()
	{
		Molecule mol = getMol();
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		if (rxmol != null)
		{
			rxmol.rebuildStructures();
		}
	}

	public boolean canHaveMoreBonds(MolAtom atom)
	{
		if (atom instanceof SgroupAtom)
		{
			SgroupAtom sa = (SgroupAtom) atom;
			SuperatomSgroup ss = sa.getSgroup();
			// An S-group atom accepts more bonds only while its superatom has a free legal
			// attachment atom.
			MolAtom[] free = ss.getFreeLegalAttachAtoms();
			return free.length != 0;
		}
		return true;
	}

	int branch(MolAtom atom)
	{
		CallbackIface c = loadModule("AtomActions", null);
		if (c != null)
		{
			Integer i = (Integer) c.callback("branch", atom);
			if (i != null)
			{
				return i.intValue();
			}
		}
		// Returns 0 when the module is not loaded or the callback returns null.
		return 0;
	}

	public boolean isBranchable(MolAtom atom)
	{
		boolean arrow = piece != null && piece.isBond()
		&& piece.getBond(0).isArrow();
		if (atom instanceof SgroupAtom)
		{
			return canHaveMoreBonds(atom);
		}
		// Arrow pieces and atoms with no implicit hydrogen never branch.
		if (arrow || atom.getImplicitHcount() == 0)
		{
			return false;
		}
		double x0 = atom.getX();
		double y0 = atom.getY();
		double z0 = atom.getZ();
		// Squared distances are compared with 0.0154 squared, which is 0.00023716.
		double epsilon = 0.0154;
		epsilon *= epsilon;
		for (int i = 0; i < atom.getBondCount(); i++)
		{
			MolAtom ligand = (MolAtom) atom.getLigand(i);
			double x1 = ligand.getX();
			double y1 = ligand.getY();
			double z1 = ligand.getZ();
			double dx10 = x1 - x0;
			double dy10 = y1 - y0;
			double dz10 = z1 - z0;
			if (dx10 * dx10 + dy10 * dy10 + dz10 * dz10 < epsilon)
			{
				return false; // too close to a ligand -> bad branching
			}
			for (int j = 0; j < ligand.getBondCount(); j++)
			{
				MolAtom neighbour = (MolAtom) ligand.getLigand(j);
				if (neighbour == atom)
				{
					continue;
				}
				double x2 = neighbour.getX();
				double y2 = neighbour.getY();
				double z2 = neighbour.getZ();
				double dx20 = x2 - x0;
				double dy20 = y2 - y0;
				double dz20 = z2 - z0;
				if (dx20 * dx20 + dy20 * dy20 + dz20 * dz20 < epsilon)
				{
					return false; // too close to a next neighbour -> bad branching
				}
			}
		}
		return true;
	}

	public Molecule getPiece()
	{
		return piece;
	}

	/**
	 * Returns the AtomPO for the popup menu, taken from the selection
	 * or else from the pointed object.
	 **/
	public AtomPO getAtomPO()
	{

		AtomPO apo = getAtomPOForMenu();
		if (apo == null)
		{
			// The pointed object is used only when nothing is selected.
			PointedObject po = selectionDoc.isEmpty() ?
				getPointedObject() : null;
			apo = po instanceof AtomPO ? (AtomPO) po : null;
		}
		return apo;
	}

	/**
	 * Returns the BondPO for the popup menu, taken from the selection
	 * or else from the pointed object.
	 **/
	public BondPO getBondPO()
	{

		BondPO bpo = getBondPOForMenu();
		if (bpo == null)
		{
			PointedObject po = selectionDoc.isEmpty() ?
				getPointedObject() : null;
			bpo = po instanceof BondPO ? (BondPO) po : null;
		}
		return bpo;
	}

	private SgroupPO getSgroupPOfor(MolAtom atom)
	{
		Sgroup sg = getMol().findSgroupOf(atom);
		if (sg != null)
		{
			return new SgroupPO(sg);
		}
		return null;
	}

	/** 
	 * Returns the S-Group corresponding to the given BondPO.
	 */
	
	public SgroupPO getSgroupPOfor(BondPO bpo)
	{

		SgroupPO spo = null;
		MolBond bond = bpo.getBond();
		spo = getSgroupPOfor(bond.getAtom1());
		if (spo == null)
		{
			spo = getSgroupPOfor(bond.getAtom2());
		}
		return spo;
	}

	/**
	 * Returns the SgroupPO for the popup menu. If there is
	 * no selection-related SgroupPO, the S-group of the pointed
	 * object, atom or bond is used.
	 **/
	public SgroupPO getSgroupPO()
	{

		SgroupPO spo = getSgroupPOForMenu();
		if (spo == null)
		{
			PointedObject po = selectionDoc.isEmpty() ?
				getPointedObject() : null;
			spo = po instanceof SgroupPO ? (SgroupPO) po : null;
			if (spo == null && po instanceof AtomPO)
			{
				spo = getSgroupPOfor(((AtomPO) po).getAtom());
			}
			if (spo == null && po instanceof BondPO)
			{
				spo = getSgroupPOfor((BondPO) po);
			}
		}
		return spo;
	}

	/** Returns the AtomPO of the selection for the popup menu. */
	public AtomPO getAtomPOForMenu()
	{
		if (selectionDoc.isSimpleMolecule())
		{
			MoleculeGraph m = selectionDoc.getMainMoleculeGraph();
			if (m.isAtom())
			{
				return new AtomPO(m.getAtom(0));
			}
		}
		return null;
	}

	/** Returns the BondPO of the selection for the popup menu. */
	public BondPO getBondPOForMenu()
	{
		if (selectionDoc.isSimpleMolecule())
		{
			MoleculeGraph m = selectionDoc.getMainMoleculeGraph();
			// A bond selection has exactly one bond and at most two atoms.
			if (m.getAtomCount() <= 2 && m.getBondCount() == 1)
			{
				return new BondPO(m.getBond(0));
			}
		}
		return null;
	}

	/**
	 * Returns the SgroupPO of the selection for the popup menu.
	 **/
	public SgroupPO getSgroupPOForMenu()
	{
		if (selectionDoc.isSimpleMolecule())
		{
			MoleculeGraph m = selectionDoc.getMainMoleculeGraph();
			return getSgroupPO(m);
		}
		return null;
	}

	/**
	 * Returns the SgroupPO of the S-group that is the smallest one
	 * containing each atom of the given set, or null if there is none.
	 **/
	public SgroupPO getSgroupPO(MoleculeGraph m)
	{
		Sgroup sg = null;
		Molecule mol = getMol();
		// All atoms must share the same smallest S-group, compared by identity; an empty set gives
		// null.
		for (int i = 0; i < m.getAtomCount(); i++)
		{
			Sgroup g = mol.findSmallestSgroupContaining(m.getAtom(i));
			if (i == 0)
			{
				sg = g;
			}
			else
				if (sg != g)
				{
					return null;
				}
		}
		return sg != null ? new SgroupPO(sg) : null;
	}

}
