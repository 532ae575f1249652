package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants {
	private transient PointedObject pntObject;

	public transient Sgroup[] pntSgroups;

	private int moveMode = 0;

	private MObjectPlugger mObjectPlugger;

	private MDocument document;

	/**
	 * Document holding the selected objects.
	 */
	private MSelectionDocument selectionDoc;

	private double stickdst;

	private double mergedst;

	/** The mouse is inside the canvas. */
	/*package*/boolean mouseInside;

	/** The mouse is being dragged. */
	/*package*/boolean dragged;

	private int modifiers;

	private double ptrX;

	private double ptrY;

	private transient double ptrPhi;

	private History history;

	private MolPainter painter;

	private CallbackIface sketchCanvas;

	private MDocument curfrag;

	public MoleculeGraph flyingBondMol;

	boolean canRotCurfrag;

	boolean canMovCurfrag;

	private double curfragR;

	private DPoint3 rotO = new DPoint3();

	private double rotateZPhi;

	private double rotate3dPhiX;

	private double rotate3dPhiY;

	private double rotate3dPhi;

	/*package*/Molecule atomBranchPiece;

	private Molecule piece;

	private SketchMode sketchMode;

	public boolean bondrawMode;

	private int lastBondFlags;

	private String lastQueryBondString = null;

	/**
	 * Joint atom of a "flying bond".
	 */
	/*package*/MolAtom jointAtom = null;

	/**
	 * This is true iff bond is dragged along (rotated around atom atom(0))
	 */
	private boolean bondDraggedAlong = true;

	/**
	 * The state of {@link #historize()} calls. If <code>true</code>,
	 * the calls are effective, otherwise calls are not done.
	 */
	private boolean historizeEnabled = true;

	private boolean documentEdited = false;

	/** Deserialization was performed and initialization was not done. */
	private transient boolean deserializing = false;

	private transient CallbackIface objectOverwriter = null;

	/**
	 * Get MPopupMenu's object: the focused text box, the selected atom, bond
	 * or S-group, or the single selected non-structure object.
	 *
	 * @return input object
	 */
	public PointedObject getObjectForMenu() {
		MDocument seldoc = this.selectionDoc;
		// With nothing selected, only a focused text box qualifies.
		if (seldoc.isEmpty()) {
			MTextBox tbox = this.getFocusedMTextBox();
			return tbox != null ? new MObjectPO(tbox) : null;
		} else if (seldoc.isSimpleMolecule()) {
			PointedObject po = null;
			// Atom, then bond, then S-group takes priority.
			if ((po = this.getAtomPOForMenu()) != null) {
				return po;
			}
			if ((po = this.getBondPOForMenu()) != null) {
				return po;
			}
			if ((po = this.getSgroupPOForMenu()) != null) {
				return po;
			}
		} else if (seldoc.getObjectCount() == 2) {
			// With exactly two objects and no atoms selected, the first object that is not an
			// MChemicalStruct is used.
			if (seldoc.getMainMoleculeGraph().isEmpty()) {
				for (int i = 0; i < 2; ++i) {
					MObject mo = seldoc.getObject(i);
					if (!(mo instanceof MChemicalStruct)) {
						return createMObjectPO(mo);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get object for popup. If not empty selection then that otherwise whatever
	 * under pointer.
	 *
	 * @return arbitrary input object
	 */
	public PointedObject getObjectForPopup() {
		PointedObject po = this.getObjectForMenu();
		if (po != null) {
			return po;
		}
		// The object under the pointer is used only when nothing is selected. A selection that
		// yields no menu object gives null.
		return this.selectionDoc.isEmpty() ? this.getPointedObject() : null;
	}

	/**
	 * Render the whole canvas, typically into screen's buffer, not screen itself. 
	 * 
	 * @param g painter
	 * @param d target rectangle
	 * @param dispopts display options to override (due to potential print/export request)
	 * @param popvis true if a popup menu is shown
	 * @param saveImage true if image save is currently going on
	 * @param relScale relative scale, used with saveImage true
	 * @param transBg transparent background, used with saveImage true
	 * @param transImgCreator transparent image creator, used with saveImage true
	 */
	public synchronized void paint(Graphics2D g, Dimension d, int dispopts, boolean popvis,
	                  boolean saveImage, double relScale, Color transBg, Component transImgCreator) {
		MolPainterCommon common = this.painter.getCommon();
		ColorCollection colors = this.painter.getColors();
		if (d.width <= 0 || d.height <= 0) {
			return;
		}
		synchronized (this) {
			Point corner = this.getCorner();
			double origScale = this.painter.getScale();
			// Scale and corner are changed only for this call and restored at the end. The corner
			// is scaled with rounding: (10, 7) at relScale 2.5 becomes (25, 18).
			if (saveImage) {
				this.painter.setScale(origScale * relScale);
				this.painter.setCorner(new Point((int) (corner.x * relScale + 0.5),
				                                 (int) (corner.y * relScale + 0.5)));
				common.setTransparentMode(transBg, transImgCreator);
			} else {
				g.setColor(colors.getBackground());
				g.fillRect(0, 0, d.width, d.height);
				common.setTransparentMode((Color) null, (Component) null);
			}

			// Fields are read once so the whole frame uses one consistent set of values.
			Molecule mol = this.getMol();
			Molecule piece = this.piece;
			MDocument curfrag = this.curfrag;
			double sr = this.stickdst * 1.54;
			double mr = this.mergedst * 1.54;
			double ptrX = this.ptrX;
			double ptrY = this.ptrY;
			double ptrPhi = this.ptrPhi;
			boolean mouseInside = this.mouseInside;
			boolean dragged = this.dragged;

			this.sketchMode.prepareMolPaint();

			// The display options are overridden only while painting and restored after the
			// overlays. Any early exit in between would leave them changed.
			int prevdispopts = common.getDispopts();
			common.setDispopts(dispopts);
			MDocument doc = mol.getDocument();
			this.updateName(g, doc);
			if (g.getClip() == null) {
				g.setClip(0, 0, d.width, d.height);
			}
			this.painter.paintDocument(g, doc, this.selectionDoc);
			this.painter.paintMultipage( g, doc );
			this.painter.paintMultipageHeader( g, doc );

			// Overlays are drawn only while the pointer is in the canvas or dragging, never into
			// saved images, and only when no 0x38 bit is set in dispopts.
			if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {
				common.setErrorVisible(false);

				// frag is the current fragment's main graph when that is non-empty, otherwise the
				// piece, which may be null.
				MoleculeGraph frag = 
					!curfrag.isEmpty() ? curfrag.getMainMoleculeGraph() : 
					piece != null ? piece : null;
				MoleculeGraph curfragmol = curfrag.getMainMoleculeGraph();
				MolJoin j = null;
				if (frag != null &&
					this.sketchMode.isCurrentJoinHighlighted() &&
					(piece == null || !piece.isBond() || curfragmol.isBond()
					 || ChainSM.isChain(curfragmol))) {
					// The joint atom takes part in the join only in moveMode 2 or when the current
					// fragment can rotate.
					MolAtom joint =
						this.moveMode != 2 && !this.canRotCurfrag
						? null : this.jointAtom;
					for (int i = 0; i < frag.getAtomCount(); ++i) {
						frag.getAtom(i).setCorners(0, 0, 0, 0);
					}
					j = new MolJoin(
						mol, frag, sr, mr, joint, this.painter.getRTransformRef());					
				}
				if (curfrag.isEmpty()) {
					paintAnythingOverSomethingElse(g, frag, j, popvis);
				} else {
					// Bond on bond, chain on chain, or an atom branch is painted as a bond being
					// drawn.
					if (piece != null &&
						((piece.isBond() && curfragmol.isBond()) ||
						ChainSM.isChain(piece) && ChainSM.isChain(curfragmol) ||
						this.atomBranchPiece != null)) {
						paintBondWhileDrawing(g, frag, j, popvis);
					} else {
						if (j != null && !popvis) {
							this.sketchMode.hilitJoins(j, this.painter, mol, frag, sr, g);
						}
					}
				}
				common.setErrorVisible(true);
				if (this.sketchMode.isTemporaryObjectPaintingNeeded()) {
					this.sketchMode.paintTemporaryObject(g);
				}
			}
			if ((mouseInside || dragged) && !saveImage && (dispopts & 0x38) == 0) {
				MObject mo = null;
				if (this.pntObject != null && this.pntObject instanceof MObjectPO) {
					mo = ((MObjectPO) this.pntObject).getMObject();
				}
				// The transform picture is skipped when the pointer is over an MObject that is
				// neither focused nor internally selectable.
				if (mo == null ||
				    mo != this.document.getFocus() &&
				    !mo.isInternalSelectable()) {
					// moveMode 2 shows rotation in the plane, 3 shows 3D rotation and 1 shows
					// moving. moveMode 0 uses whichever the current fragment allows.
					if (this.moveMode == 2 ||
					    this.moveMode == 0 && this.canRotCurfrag) {
						this.painter.rot2dPic(this.rotO, this.curfragR, this.rotateZPhi, g);
					} else if (this.moveMode == 3) {
						this.painter.rot3dPic(this.rotO, this.curfragR, this.rotate3dPhiX, this.rotate3dPhiY, this.rotate3dPhi, g);
					} else if (this.moveMode == 1 ||
					    this.moveMode == 0 && this.canMovCurfrag) {
						this.painter.movPic(this.rotO, this.curfragR, g);
					}
				}
				this.sketchMode.paintTemps1(g);
			}
			common.setDispopts(prevdispopts);
			if (saveImage) {
				this.painter.setScale(origScale);
				this.painter.setCorner(corner);
				common.setTransparentMode((Color) null, (Component) null);
			}
		}
	}

	public void 
	paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph frag, 
											 	MolJoin j, boolean popvis) {

		Molecule mol = this.getMol();
		PointedObject po = this.pntObject;
		MolPainterCommon common = this.painter.getCommon();
		
		// MObjects are not highlighted here. Other pointed objects may replace the join via
		// highlightMe.
		if (po != null) {
			if (po.getContainedObject() instanceof MObject) {
			} else {
				j = po.highlightMe(g, this.sketchMode, j, this.piece, this);
			}
		}

		//paint smallest Sgroup
		if (this.pntSgroups != null) {
			Sgroup smallest = null;
			smallest = this.pntSgroups.length > 0 ? this.pntSgroups[0] : null;
			// Walks backward so the lowest-index S-group without children wins. It falls back to
			// the first entry, and an empty array gives null.
			for (int i = this.pntSgroups.length - 1; i >= 0; --i) {
				if (this.pntSgroups[i].getChildSgroupCount() == 0) {
					smallest = this.pntSgroups[i];
				}
			}
			if (smallest != null) {
				if (smallest.getType() != 14) {
					this.painter.hilitSgroup(mol, smallest, g);
				}
			}
		}

		// paint the piece to be pasted
		if (piece != null && po == null && !popvis) {
			MolBond bond = piece.isBond() ? piece.getBond(0) : null;
			if (this.bondDraggedAlong) {
				if (bond != null) {
					double l = 1.54;
					// The bond is rotated to follow the pointer, pointing along ptrPhi plus pi,
					// with length 1.54.
					regularize(piece.getAtom(0), piece.getAtom(1), l, this.ptrPhi + Math.PI);
				}
				else if (sketchMode instanceof ChainSM 
					&& ChainSM.isChainInHand(piece)) {
					ChainSM sm = (ChainSM) this.sketchMode;
					sm.regularizeChainInHand(piece, ptrPhi);
				}
			}
			common = this.painter.getCommon();
			int dispopts = common.getDispopts();
			int o = dispopts;
			// For a single atom or bond piece the 0x2a00 bits are cleared only while painting it.
			// They are restored below.
			if (piece.isAtom() || piece.isBond()) {
				o &= ~0x2a00;
			}
			if (this.sketchMode.isFloatingObjectPainted()) {
				common.setDispopts(o);
				MDocument piecedoc = piece.getDocument();
				if (piecedoc != null) {
					this.painter.paintDocument(g, piecedoc, null);
				} else {
					// Lone pairs are hidden when auto-calculated and shown otherwise, then the
					// previous visibility is restored.
					boolean lpvisible = common.areLonePairsVisible();
					if (common.areLonePairsAutoCalc()) {
						common.setLonePairsVisible(false);
					} else {
						common.setLonePairsVisible(true);
					}
					this.painter.paintMolecule(g, piece);
					common.setLonePairsVisible(lpvisible);
				}
				common.setDispopts(dispopts);
			}
		}

		// hilit the joins
		if (j != null && !popvis) {
			double sr = this.stickdst * 1.54;
			this.sketchMode.hilitJoins(j, this.painter, mol, frag, sr, g);
		}
	}

	private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph frag, 
																				MolJoin j, boolean popvis) {
		Molecule mol = this.getMol();
		double sr = this.stickdst * 1.54;
		double mr = this.mergedst * 1.54;

		if (this.sketchMode.isCurrentJoinHighlighted() && this.flyingBondMol != null) {
			MolAtom[] p = null, p2;
			MolJoin j2 = new MolJoin(
				mol, this.flyingBondMol, sr, mr,
				this.jointAtom, this.painter.getRTransformRef());
			p = j.getPrimary();
			p2 = j2.getPrimary();
			// Swap to the flying bond's join when the primary join is missing or is a pair ending
			// at frag's first atom; p, j and frag then all refer to the flying bond.
			if (p == null || p.length == 2 && p[1] == frag.getAtom(0)) {
				frag = this.flyingBondMol;
				j = j2;
				p = p2;				
			}
		}
		
		MolAtom a = frag.getAtom(0);

		// test if the pointer is over the first atom:
		DPoint3 pa = a.getLocation();
		this.painter.getRTransformRef().transform(pa);
		double dx = this.ptrX - pa.x, dy = this.ptrY - pa.y;
		boolean isArrow = false;
		if (this.piece != null && this.piece.isBond()) {
			int bflags = this.piece.getBond(0).getFlags();
			isArrow = ((bflags & 0x40000000) != 0);
		}
		// Distance is compared squared to avoid a square root. With stickdst 0.5, sr is 0.77 and
		// the pointer counts as over the atom below 0.5929. Then only the atom is highlighted and
		// the join is dropped, so no dragged bond is drawn. Arrow bonds are always drawn.
		if (dx * dx + dy * dy < sr * sr && !isArrow) {
			this.painter.hilitAtom(a, sr, g);
			j = null;
		}
		else {
			MolPainterCommon common = this.painter.getCommon();
			int dispopts = common.getDispopts();
			// The 0xa00 bits are cleared only while painting the fragment.
			int o = dispopts & ~0xa00;
			common.setDispopts(o);
			this.painter.paintMolecule(g, frag);
			// The size label is drawn only for chains of more than two atoms.
			if (frag.getAtomCount() > 2 && ChainSM.isChain(frag)) {
				paintChainSize(g, frag);
			}
			common.setDispopts(dispopts);
		}
		if (j != null && !popvis) {
			this.sketchMode.hilitJoins(j, this.painter, mol, frag, sr, g);
		}
	}

	private void paintChainSize(Graphics2D g, MoleculeGraph m) {
		DPoint3 p = this.getPointerPos();
		this.painter.drawText(g, p, String.valueOf(m.getAtomCount()));
	}

	/**
	 * What's gonna be the dimension of the molecule: 2 or 3? Matters when
	 * deciding elementary geometry.
	 *
	 * @return molecule dimension
	 */
	public int getMolDim() {
		Molecule mol = this.getMol();
		int d = mol != null ? mol.getDim() : 0;
		// Always at least 2: a null molecule or dimension 0 or 1 gives 2.
		return d >= 2 ? d : 2;
	}

	public int getUndo() {
		return this.history.getCapacity();
	}

	public void setUndo(int l) {
		// A snapshot is taken right after the capacity changes.
		this.history.setCapacity(l);
		this.historize();
	}

	public void clearHistory() {
		this.history.clear();
	}

	/**
	 * Indicates if the current document's state is different from the last document's state in
	 * the history.
	 *
	 * @return true if changed
	 */
	public boolean hasChanged() {
		return this.history.hasChanged();
	}

	/**
	 * Whether the document was edited since the last save.
	 */
	public boolean isModified() {
		return this.documentEdited;
	}

	public boolean isUndoEnabled() {
		return this.history.isUndoable();
	}
	
	public synchronized boolean isRedoEnabled() {
		return this.history.isRedoable();
	}

	/**
	 * Steps back in the history. A non-empty focused text box is historized first.
	 *
	 * @return true if undo was performed
	 */
	public synchronized boolean undo() {
		// A non-empty focused text box is historized first, so its pending text becomes its own
		// undo step.
		final MObject focusedo = this.document.getFocus();
		if (focusedo != null && focusedo instanceof MTextBox) {
			final MTextBox tbox = (MTextBox) focusedo;
			if (!tbox.isEmpty()) {
				this.historize();
			}
		}
		if (this.history.isUndoable()) {
			final Molecule[] propChangeArgs = new Molecule[2];
			propChangeArgs[0] = this.history.getMolecule();
			MDocument doc = this.history.back();
			// The corner is restored before the document is set. The old and new molecules are
			// passed to listeners.
			this.painter.setCorner(this.history.getCorner());
			this.setDocument(doc, true);
			this.edit(10);
			propChangeArgs[1] = this.history.getMolecule();
			fireMolPropertyChange(propChangeArgs);
			return true;
		}
		return false;
	}

	/*
	 * Get the i-th atom of a previous document in the history.
	 */
	public MolAtom getPreviousAtom(final int i, int delta) {
		MoleculeGraph m = this.history.getPreviousDocument(delta).getMainMoleculeGraph();
		m = m.getGraphUnion();
		// i indexes the union graph of that document.
		return m.getAtom(i);
	}

	public synchronized boolean redo() {
		if (this.history.isRedoable()) {
			final Molecule[] propChangeArgs = new Molecule[2];
			propChangeArgs[0] = this.history.getMolecule();
			MDocument doc = this.history.forward();
			MoleculeGraph m = doc.getMainMoleculeGraph();
			this.painter.setCorner(this.history.getCorner());
			this.setDocument(doc, true);
			propChangeArgs[1] = this.history.getMolecule();
			fireMolPropertyChange(propChangeArgs);
			return true;
		}
		return false;
	}

	private void fireMolPropertyChange(final Molecule[] propChangeArgs) {
		// Cached bounds are cleared before listeners are notified.
		this.clearCachedMolBounds();
		this.sketchCanvas.callback("fireMolPropertyChange", propChangeArgs);
	}

	public void internalError(Throwable ex) {
		// Reverts to a copy of the last historized document.
		this.setDocument(this.history.getDocument().cloneDocument(), true);
		this.sketchCanvas.callback("internalError", ex);
	}
	
	/**
	 * @param v 
	 * @return the previous value
	 */
	public boolean setHistorizeEnabled(boolean v) {
		// Returns the old value so callers can restore it.
		final boolean old = this.historizeEnabled;
		this.historizeEnabled = v;
		return old;
	}

	public void historize() {
		if (!this.historizeEnabled) {
			return;
		}
		final Molecule[] propChangeArgs = new Molecule[2];
		propChangeArgs[0] = this.history.getMolecule();
		final MDocument doc = this.document;
		MoleculeGraph mol = doc.getMainMoleculeGraph();
		// The snapshot is taken under the molecule's lock.
		synchronized (mol.getLock()) {
			this.history.historize(doc, this.painter.getCorner(), 0);
			propChangeArgs[1] = this.history.getMolecule();
		}
		// No property change is fired while deserializing.
		if (!this.deserializing) {
			this.fireMolPropertyChange(propChangeArgs);			
		}
		// The document counts as edited whenever the history has anything to undo or redo.
		this.documentEdited = this.history.isUndoable() || this.history.isRedoable();
	}

	/**
	 * Drops the last history snapshot.
	 */
	public void unhistorize() {
		this.history.unhistorize();
	}

	/**
	 * Called whenever a save is performed to set documentEdited false.
	 */
	public void savePerformed() {
		this.documentEdited = false;
	}

	/**
	 * Is the bond dragged along (rotated around atom(0))?
	 */
	public boolean isBondDraggedAlong() {
		return this.bondDraggedAlong;
	}

	/**
	 * Sets whether the bond is dragged along (rotated around atom(0)).
	 */
	public void setBondDraggedAlong(boolean v) {
		this.bondDraggedAlong = v;
	}

	public void setDragged(boolean v) {
		this.dragged = v;
	}

	public boolean isDragged() {
		return this.dragged;
	}

	/**
	 * Modifiers of last pointing event.
	 */
	public int getModifiers() {
		return this.modifiers;
	}

	/**
	 * Whether a drag may be a drag and drop: the current fragment can be
	 * moved but not rotated.
	 *
	 * @return yes or no
	 */
	public boolean maybeDnDDrag() {
		// True only when moving is possible and rotation is not.
		return (this.moveMode == 1 ||
		        this.canMovCurfrag && this.moveMode == 0) && !this.canRotCurfrag;
	}

	public SketchMode createSM(Molecule m, boolean paste, HourglassHandler hourglass) {
		MDocument doc = m.getDocument();
		// Atom, bond and chain modes are chosen only when there is no document or it is a simple
		// molecule.
		final boolean nodoc = doc == null || doc.isSimpleMolecule();
		if (m.isAtom() && nodoc) {
			if (m.isSgroup()) {
				// work on a copy with contracted sgroups
				m = m.cloneMolecule();
				m.contractSgroups();
			}
			return new AtomSM(this, m.getAtom(0));
		} else if (m.isBond() && nodoc) {
			SketchMode sm = new BondSM(this, m.getBond(0));
			return sm;
		} else if (ChainSM.isChain(m) && nodoc) {
			return new ChainSM(this);
		} else if (m.isEmpty() && doc != null && !paste) {
			for (int i = 0; i < doc.getObjectCount(); ++i) {
				MObject mo = doc.getObject(i);
				if (!mo.isEmpty()) {
					String cmd = this.mObjectPlugger.getCommand(mo);
					String mod = this.mObjectPlugger.getModuleName(cmd);
					MObjectSM msm = (MObjectSM) this.loadSM(mod, hourglass);
					msm.initMObject(mo);
					return msm;
				}
			}
		}
		return new MoleculeSM(this, m);
	}

	/**
	 * Load the <code>SketchMode</code> module. If the <code>name</code>
	 * starts with <code>"beldetia."</code> the Java class loading facility
	 * is used to create yielded object. Otherwise <code>sketch.</code> is prepended to
	 * the <code>name</code> and the module is loaded by that name.
	 *
	 * @param name designates that class that becomes instantiated
	 * @param hourglass hourglass handler
	 * @return created new object
	 * @see MarvinModule#load(String, HourglassHandler)
	 */
	public SketchMode loadSM(String name, HourglassHandler hourglass) {
		SketchMode so = null;
		if (name.startsWith("beldetia.")) {
			so = (SketchMode) MarvinModule.loadClass(name, hourglass);
		} else {
			so = (SketchMode) MarvinModule.load("sketch." + name, hourglass);
		}
		// Loading may fail and return null.
		if (so != null) {
			so.initSketchMode(this);
		}
		return so;
	}

	public MObjectSM loadSM(String name, MObject mo, HourglassHandler hourglass) {
		MObjectSM so = (MObjectSM) this.loadSM(name, hourglass);
		if (so != null) {
			so.initMObject(mo);
		}
		return so;
	}
	
	private CallbackIface getObjectOverwriter() {
		CallbackIface o = objectOverwriter;
		// Loaded lazily. A null result is retried on the next call, and the transient field is
		// reloaded after deserialization.
		if (o == null) {
			objectOverwriter = o = loadModule("ObjectOverwriter", null);
		}
		return o;
	}

/**
 * @return CallbackIface loaded
 */	
	private CallbackIface loadModule(String name, HourglassHandler hourglass) {
		String modname = "sketch." + name;
		CallbackIface c = (CallbackIface) MarvinModule.load(modname, hourglass);
		if (c != null) {
			c.callback("init", this);
		}
		return c;
	}
	
	private Object callMethod(String modmethod, Object arg) {
		// modmethod must contain a dot. It is split as module.method at the last dot, and the
		// module is loaded anew on every call.
		int i = modmethod.lastIndexOf('.');
		String modname = modmethod.substring(0, i);
		CallbackIface mod = this.loadModule(modname, null);
		if (mod != null) {
			String method = modmethod.substring(i + 1);
			return mod.callback(method, arg);
		}
		return null;
	}
	
	public boolean callBoolean(String modmethod, Object arg) {
		Boolean r = (Boolean) callMethod(modmethod, arg);
		// A null result gives false.
		return r != null && r.booleanValue();
	}

	public int callInteger(String modmethod, Object arg) {
		Integer r = (Integer) callMethod(modmethod, arg);
		// A null result gives 0.
		return r != null ? r.intValue() : 0;
	}

	public SketchMode getSketchMode() {
		return this.sketchMode;
	}

	/**
	 * Called when a new mode is set: for example new bond/ring type, new template...
	 * Within this method the editor only creates or clears the piece
	 * and points to the object under the pointer.
	 *
	 * @param so sketch mode or null
	 * @param changeSel if true then selection should be change also
	 * @return true if change happened
	 */
	public boolean setSketchMode(SketchMode so, boolean changeSel) {
		boolean changed = false;
		Molecule m = so != null ? so.getMol() : null;
		MDocument d = m != null ? m.getDocument() : null;
		boolean empty = d != null ? d.isEmpty() : m == null || m.isEmpty();
		this.clearCurfrag();
		this.bondrawMode = false;
		this.atomBranchPiece = null;
		if (m == null || m.isEmpty()) {
			if (!(so instanceof MoleculeSM)) {
				int dispopts = this.painter.getCommon().getDispopts();
				this.sketchMode = so;
				this.setPiece0(null, null);

				if ((dispopts & 0x38) != 0) {
				} else if (so.isRubber()) {
					// With a selection, a rubber mode returns here. That skips initAtNewPos,
					// historize and setNotifiy below.
					if (changeSel && !this.selectionDoc.isEmpty()) {
						this.bondrawMode = false;
						this.clearCurfrag();
						this.edit0(20);
						return true;
					}
				} else if (!so.isSelector()) {
					this.unselect();
				}
				this.document.unhighlightAll();
				this.setFocus(null);
			}
		}
		if (m != null && !m.isEmpty() || so instanceof MoleculeSM) {
			// r[1] counts as a change. When r[0] is true, the sketch mode and piece are not
			// replaced.
			boolean[] r = this.pointToObjectAndChangeItsType(m);
			changed |= r[1];
			if (!r[0]) {
				this.sketchMode = so;
				this.setPiece0(MoleculeSM.cloneMol(m), m);

				MDocument mdoc = m.getDocument();
				boolean dontChange = mdoc != null && !mdoc.isSimpleMolecule();
				// From here m refers to the cloned piece, not the mode's molecule.
				m = this.piece;
				if (!dontChange && (m.isAtom() || m.isBond())) {
					// lay a bond piece out horizontally in 2D
					if (m.isBond()) {
						MolAtom a1 = this.piece.getAtom(0);
						MolAtom a2 = this.piece.getAtom(1);
						DPoint3 p = this.piece.getLocation();
						a1.setXY(p.x, p.y);
						a2.setXY(p.x + 1.54, p.y);
						int f = m.getBond(0).getFlags();
						// Flags exactly 1073741824 (0x40000000, the bit paintBondWhileDrawing
						// treats as an arrow) leave the remembered bond type unchanged.
						if (f != 1073741824) {
							// A query bond remembers its query string. Any other bond clears that
							// string and remembers its flags instead.
							if (m.getBond(0) instanceof QueryBond) {
								lastQueryBondString = m.getBond(0).getQuerystr();
							}
							else {
								lastQueryBondString = null;
								this.lastBondFlags = f;
							}
						}
					}
					if (changeSel && this.hasSelection()) {
						changed = this.callBoolean("ChangeSelection.changeSelection", m);
					}
				}
			}
		}
		this.initAtNewPos();
		if (changed) {
			this.historize();
		}
		if (this.sketchMode != null) {
			this.sketchMode.setNotifiy();
		}
		return changed;
	}

}
