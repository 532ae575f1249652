/*
 * Turns pointer presses, drags, moves and releases into selection changes in the editor, or into
 * moves of a selected part. A press first picks a branch: place the cursor in a focused text box,
 * grab the current fragment (curfrag) to move or rotate it, act on the pointed atom, bond, sgroup
 * or graphical object, or start a region selection through SelectUtil. pointerDrag and pointerMove
 * carry that branch on. buttonUp ends it: it joins a moved curfrag back, commits an unmoved
 * curfrag to the selection, or finishes the region selection. The selectingText flag links press,
 * drag and release for text. The editor's curfrag, move-mode flags and data-sgroup label state are
 * shared with the editor.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SelectSM extends SketchMode { // "select" edit mode
	
	private static final long serialVersionUID = 1430844896216918052L;

	// Handles the events responsible for selection.
	private SelectUtil selectUtil;
	
	/**
	 * Set only in buttonDown, when the press lands on a valid position in the focused text box.
	 * buttonUp clears it only once it has placed the cursor, so pointerDrag keeps extending the
	 * text selection until then.
	 */
	private boolean selectingText;

    public SelectSM(MolEditor e){
        super(e);
		this.selectUtil = new SelectUtil(e);
    }

    public SelectSM(SelectSM so){
        super(so);
        // The copy gets a clone of the source's helper instead of sharing its reference;
        // selectingText is not copied and starts false.
        this.selectUtil = (SelectUtil)so.selectUtil.clone();
    }

    public boolean containedObjectEquals(SketchMode o) {
        // Any SelectSM counts as equal whatever its state; a null argument fails the instanceof
        // test as well.
        return o != null && o instanceof SelectSM;
    }

    public Object clone() {
        return new SelectSM(this);
    }

    public boolean isSelector(){
        return true;
    }

    public boolean canPointToAtom() { return true; }

    public boolean canPointToBond() { return true; }

    public boolean canPointToSgroup() { return true; }

    public boolean canPointToMObject() { return true; }

    /**
     * Returns 1 when the press only placed a text cursor and 0 otherwise. Every other outcome is
     * held in editor state that pointerDrag and buttonUp read later.
     */
    public int buttonDown(boolean dbl_click, int modifiers){
        
        MolEditor med = getEditor();
        MSelectionDocument seldoc = med.getSelectionDocument();

        // Text-box cursor handling is skipped while move mode is persistent, so the press always
        // goes to the move path.
        if (!med.isMoveModePersistent()) {
            MTextBox t = med.getFocusedMTextBox();

            if (t != null) {                
                DPoint3 ptr = med.getPointerPos();
                int i = t.determinePosition(ptr, false);

                // A negative position means the pointer is not over the text, and the press falls
                // through to normal selection handling.
                if (i >= 0) {
                    t.setCursorPos(i, false);
                    selectingText = true;
                    return 1;
                }
            }
        }

        Molecule mol = med.getMol();
        SelectionMolecule selmol = med.getSelectionMolecule();

        synchronized (mol.getLock()) {
            PointedObject po = med.getPointedObject();

            // && binds tighter than ||, so this branch runs in persistent move mode, or when
            // moving or rotating is allowed and the pointed object is not an internally selectable
            // MObject. Such objects go to buttonDownOnObject instead.
            if (med.isMoveModePersistent() ||
                (med.canRotCurfrag || med.canMovCurfrag) &&
				!(po != null && po instanceof MObjectPO &&
                ((MObjectPO)po).getMObject().isInternalSelectable())) {

				if (!med.isMoveModePersistent()) {
					// Rotation takes priority: mode 2 if rotating is allowed, otherwise 1 if
					// moving is allowed, otherwise 0. The mode is left as it is when already
					// persistent.
					med.setMoveMode(med.canRotCurfrag ?
									2 : med.canMovCurfrag ?
									1 : 0,
									false);
				}

				// Edges are regenerated before the selection graph is copied into the fresh
				// curfrag, so the fragment being dragged mirrors the whole current selection.
				selmol.regenEdges();
				med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));

				MDocument cf = med.getCurfrag();
				selmol.clonelesscopy(cf.getMainMoleculeGraph());

				for (int i = 0; i < seldoc.getObjectCount(); ++i) {
					MObject o = seldoc.getObject(i);

					// Chemical structures are skipped because their atoms already came in through
					// the molecule graph copied above; only other graphical objects are added.
					if (!(o instanceof MChemicalStruct)) {
						cf.addObject(o);
					}
				}
            
			} else if (po != null) {
                if (po instanceof AtomPO) {
                    buttonDownOnAtom(((AtomPO)po).getAtom(), modifiers);
                } else if (po instanceof BondPO) {
                    buttonDownOnBond(((BondPO)po).getBond(), modifiers);
                } else if (po instanceof SgroupPO) {
                    buttonDownOnSgroup(((SgroupPO)po).getSgroup(), modifiers, ((SgroupPO)po).isDataLabelPointed);
                } else if (po instanceof MObjectPO) {
					buttonDownOnObject(((MObjectPO)po).getMObject(), modifiers);
				}
            } else {
                // Nothing is under the pointer, so a region selection begins in the helper.
                // pointerMove or pointerDrag continue it, and buttonUp completes it.
                selectUtil.begRS();
            }
            
            // The double-click handling runs after the single-click branch above and overrides it:
            // move mode stops, curfrag is dropped, selected objects are cleared and any pending
            // region is discarded.
            if (dbl_click) {
                /*
                 * Doubleclick
                 */
                med.canMovCurfrag = med.canRotCurfrag = false;
                med.setMoveMode(0, false);
                med.clearCurfrag();
                seldoc.selectAllObjects(false);
                selectUtil.selPoly = null;
                selectUtil.selRect = null;
                DPoint3 ptr = med.getPointerPos();
                // The search radius scales with the stick distance, for example a stick distance
                // of 10 gives a radius of 15.4.
                double sr = med.getStickdst()*1.54;
                MolAtom[] potatoms = mol.getAtomArray();
				CTransform3D trot = med.getPainter().getRTransform();
                CNode a =
                    MolJoin.findNearAtom(potatoms, ptr.x, ptr.y, sr, true, trot);
                
                MObject pobj = null;
                boolean selectedPointingAtABond = false;
                MolBond pointedBond = null;
                if (a == null) {
                    // try if a bond is under the pointer                        
                    MolBond[] potbonds = mol.getBondArray();
					// With no atom in range, the nearest bond stands in for it and its first node
					// becomes the start of the fragment search. The flag records that a bond was
					// hit only when that node exists.
					if ((pointedBond = MolJoin.findNearBond(potbonds, ptr.x, ptr.y, sr, trot)) != null) {
                        a = pointedBond.getNode1();
                        selectedPointingAtABond = a != null;
					}
                }
                // Graphical objects are searched only when no atom or bond was found, so chemistry
                // wins when both are near.
                if (a == null) {
                    double [] dist = new double[1];
					pobj = med.findObjectAt(ptr.x, ptr.y, dist);
                }
                if (a != null) {
                    /*
                     * Select the properly connected parts of the molecule
                     */
                    MoleculeGraph frag =
                        MolEditor.createSelectionMol(mol);
                    MoleculeGraph umol = mol.getGraphUnion();
                    // Fills frag with the part of the graph union that is connected to the pointed
                    // atom.
                    umol.findFrag(umol.indexOf(a), frag);
                    boolean hasSelected = false;
                    // When a bond was hit, its own two atoms do not count as already selected. For
                    // example, on chain A-B-C with bond A-B pointed, only C being selected makes
                    // hasSelected true.
                    if (selectedPointingAtABond && pointedBond != null) {
                        int selAtom1 = selmol.indexOf(pointedBond.getAtom1());
                        int selAtom2 = selmol.indexOf(pointedBond.getAtom2());
                        for (int i = 0; i < frag.getAtomCount() && !hasSelected; i++) {
                            int idx = selmol.indexOf(frag.getAtom(i));
                            hasSelected = (idx >= 0 && idx != selAtom1 && idx != selAtom2);
                        }
                    } else {
                        for (int i = 0; i < frag.getAtomCount() && !hasSelected; i++) {
                            hasSelected = selmol.indexOf(frag.getAtom(i)) >= 0;
                        }
                    }                             
					boolean isPointedAtomSelected = selmol.indexOf(a) >= 0;
                    
                    // The double click toggles: if some other atom of the fragment and the pointed
                    // atom are both selected, the whole fragment is unselected; otherwise the
                    // fragment is fused into the selection.
                    if (hasSelected && isPointedAtomSelected) {
                        for (int i = 0; i < frag.getAtomCount(); i++) {
                            med.unselectAtom(frag.getAtom(i));
                        }
                    } else {
                        selmol.fuse(frag);
                    }
                } else if (pobj != null && !seldoc.contains(pobj)) {
                    seldoc.addObject(pobj);
                }
                med.select();
            }
        }
        return 0;
    }

    /**
     * Returns 1 when only the text cursor was set, 2 when a moved curfrag was joined back, and 0
     * otherwise.
     */
    public int buttonUp(int modifiers, boolean doHist){
        
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();
        // Clears the drag target that buttonDownOnObject set on the document.
        doc.setDraggedObject(null);
        
        MTextBox t = med.getFocusedMTextBox();

        if (!med.isMoveModePersistent() && t != null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);

            if (i >= 0) {
                t.setCursorPos(i, true);
                selectingText = false;
                return 1;
            }
        }

        int ret = 0;

        Object molLock = med.getMol().getLock();
        MDocument seldoc = med.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();

		// Ends a data-sgroup label drag that buttonDownOnSgroup started, and records it in
		// history.
		if (med.isDataSgroupLabelMoving()) {
			med.setDataSgroupLabelMoving(false);
			med.setDataSgroupObject(null);
			med.historize();
            ret = 0;
		} else {
			if (med.isMoveModePersistent() || !med.getCurfrag().isEmpty()) {
				// The fragment was moved, so it is merged into the molecule. If the join returns
				// null, the existing curfrag is kept.
				if (med.curfragMoved) {
					synchronized (molLock) {
						MDocument scf = med.join(med.getCurfragJoin(),
												 med.getCurfrag(),
												 9);

						if (scf != null) {
							med.setCurfrag(scf);
						}
						
						med.restoreNonReactionIfPossible();
						med.rebuildReaction();

						MDocument cf = med.getCurfrag();
						MoleculeGraph mcf = cf.getMainMoleculeGraph();
						
						// The pointed atom and bond are reset to match the joined fragment:
						// cleared if it is part of the selection, otherwise set when the fragment
						// is a single atom or a single bond.
						if (selmol.contains(mcf)) {
							med.setPointedObject(null);
							med.setPntbond(null);
						} else {
							if (mcf.isAtom()) {
								MolAtom a = mcf.getAtom(0);
								med.setPointedObject(new AtomPO(a));
							} else {
								med.setPointedObject(null);
							}
							med.setPntbond(mcf.isBond() ? mcf.getBond(0) : null);
						}

						med.dragged = false;
					}

					if (doHist) {
						med.historize();
					}
                    ret = 2;
				} else if (med.isMoveModePersistent()) {
					// In persistent mode a release without a drag leaves move mode; after a drag
					// the mode stays on.
					if (!med.dragged) {
						med.setMoveMode(0, false);
					}
				} else {
					// The curfrag was not moved, so the click is committed. A structure already
					// wholly in the selection is removed from it unless Shift is held; otherwise
					// its atoms are added.
					synchronized (molLock) {
						MDocument cf = med.getCurfrag();
						
						for (int i = 0; i < cf.getObjectCount(); ++i) {
							MObject o = cf.getObject(i);

							if (o instanceof MChemicalStruct) {
								MChemicalStruct mm = (MChemicalStruct)o;
								MoleculeGraph m = mm.getMoleculeGraph();
								int na = m.getAtomCount();

								if (selmol.contains(m) &&
									(modifiers & InputEvent.SHIFT_MASK) // a shift-click
									!= InputEvent.SHIFT_MASK) {  // no shift next time
									for (int j = 0; j < na; ++j) {
										MolAtom a = m.getAtom(j);
										selmol.removeNode(a);
									}
								} else if (na != 0) {
									for (int j = 0; j < na; ++j) {
										MolEditor.selectNode(m.getAtom(j), selmol);
									}
									unselectSubSelection();
								}
							} else if (!seldoc.contains(o)) {
								seldoc.addObject(o);
							}
						}
						med.select();
					}
				}

				if (!med.isMoveModePersistent()) {
					med.clearCurfrag();
				}
			} else {
				synchronized (molLock) {
					// A rectangle released without dragging is passed to begPS with the modifiers.
					// A polygon, or a rectangle after a drag, is completed by endS. With neither
					// and no drag, nothing happens.
					if (selectUtil.selPoly == null &&
						(selectUtil.selRect == null || !med.isDragged())) {
						if (!med.isDragged() && selectUtil.selRect != null) {
							selectUtil.begPS(modifiers);
						}
					} else {
						selectUtil.endS();
					}
				}
			}
		}
        
        // Move permissions and mode are reset after every release except in persistent mode, so
        // the next press decides them again.
        if (!med.isMoveModePersistent()) {
            med.canMovCurfrag = med.canRotCurfrag = false;
			med.setMoveMode(0, false);
        }

        med.dragged = false;
        // The selection-changed event fires on every path except the early text-cursor return.
        med.invokeSelectionChangedEvent();
        return ret;
    }

    private void buttonDownOnAtom(MolAtom a, int modifiers) {
        
        MolEditor med = getEditor();
        // Read before any change, so Shift-click toggles based on the state at press time.
        boolean wasSelected = a.isSelected();
        
        // Modifiers are compared for exact equality, so a press with any other key held matches
        // neither branch and does nothing.
        if (modifiers == (InputEvent.SHIFT_MASK+InputEvent.BUTTON1_MASK)) {
            /*
            * Shift-click: the atom is either selected or deselected from
            * the current selection.
            */
            if (wasSelected) {
                med.unselectAtom(a);
            } else {
                MolEditor.selectNode(a, med.getSelectionMolecule());
				unselectSubSelection();
            }
            // Deselect any previously edited sub-molecule
            med.clearCurfrag();
            
        } else if (modifiers == (InputEvent.BUTTON1_MASK)) {
            // Click: only the atom is selected and a new sub-molecule is created.- unselect all
            med.unselect();
            // A plain click clears the whole selection and puts only this atom in a fresh curfrag;
            // buttonUp later moves it or commits it as the selection.
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
                MolEditor.selectNode(a, mcf);
				unselectSubSelection();
        }
    }

	private void buttonDownOnBond(MolBond b, int modifiers) {
        
        MolEditor med = getEditor();
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
        // The bond counts as selected only when both atoms are, so with one atom selected a
        // Shift-click selects both.
        boolean wasSelected = a1.isSelected() && a2.isSelected();
        
        if (modifiers == (InputEvent.SHIFT_MASK+InputEvent.BUTTON1_MASK)) {
            // Shift-click: the bond atoms are either selected or deselected from the current selection.
            if (wasSelected) {
				med.unselectAtom(a1);
				med.unselectAtom(a2);
            } else {
                MolEditor.selectNode(a1, med.getSelectionMolecule());
                MolEditor.selectNode(a2, med.getSelectionMolecule());
				unselectSubSelection();
            }
            // Deselect any previously edited sub-molecule
            med.clearCurfrag();
            
        } else if (modifiers == (InputEvent.BUTTON1_MASK)) {
            // Click: only the bond atoms are selected and a new sub-molecule is created.- unselect all
            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
			MolEditor.selectNode(a1, mcf);
			MolEditor.selectNode(a2, mcf);
			unselectSubSelection();
        }
    }

	private void buttonDownOnSgroup(Sgroup sg, int modifiers, boolean isDataLabelPointed) {
        
        MolEditor med = getEditor();
        // Starts true and is ANDed over the atoms, so an sgroup with no atoms counts as selected.
        boolean wasSelected = true;

        for (int i = 0; i < sg.getAtomCount(); ++i) {
            wasSelected &= sg.getAtom(i).isSelected();
        }

        /*
         * Shift-click: the sgroup atoms are either selected or deselected
         * from the current selection.
         */
        if (modifiers == (InputEvent.SHIFT_MASK+InputEvent.BUTTON1_MASK)) {
			if (wasSelected) {
				for (int i = 0; i < sg.getAtomCount(); ++i) {
					MolAtom a = sg.getAtom(i);
					med.unselectAtom(a);
				}
            } else {
				for (int i = 0; i < sg.getAtomCount(); ++i) {
					MolAtom a = sg.getAtom(i);
					MolEditor.selectNode(a, med.getSelectionMolecule());
					unselectSubSelection();
				}
            }
            // Deselect any previously edited sub-molecule
            med.clearCurfrag();
            
        } else if (modifiers == InputEvent.BUTTON1_MASK) {
			if (isDataLabelPointed) {
				// The cast relies on a pointed data label coming only with a DataSgroup.
				DataSgroup dsg = (DataSgroup)sg;
				
				// Only a detached label starts a label drag. pointerDrag then moves it and
				// buttonUp ends it; an attached label falls through to normal sgroup selection.
				if (dsg.isDataDetached()) {
					med.unselect();
					med.setDataSgroupLabelMoving(true);
					med.setDataSgroupObject(dsg);
					return;
				}
			}
			
			// Click: only the sgroup atoms are selected and a new sub-molecule is created.- unselect all
            med.unselect();
            med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();

			for (int i = 0; i < sg.getAtomCount(); ++i) {
				MolAtom a = sg.getAtom(i);
				MolEditor.selectNode(a, mcf);
				unselectSubSelection();
			}

            // Unlike the atom and bond handlers, this one regenerates edges after filling curfrag
            // with the sgroup's atoms.
            mcf.regenEdges();
        }
    }

	private void buttonDownOnObject(MObject o, int modifiers) {
        
        MolEditor med = getEditor();
		boolean wasSelected = o.isSelected();
        MDocument seldoc = med.getSelectionDocument();
        
        /*
		 * Shift-click: the object is either selected or deselected
		 * from the current selection.
		 */
        if (modifiers == (InputEvent.SHIFT_MASK+InputEvent.BUTTON1_MASK)) {
            if (wasSelected) {
				seldoc.removeObject(o);
                o.setSelected(false);
            } else {
				boolean contains = false;
				
				// The scan runs backwards because removeObject(i) shifts later indices. Children
				// of o are dropped, and o is not added if it, or an object it belongs to, is
				// already selected.
				for (int i = seldoc.getObjectCount()-1; i >= 0; --i) {
					MObject oo = seldoc.getObject(i);

					if (oo.isChildOf(o)) {
						seldoc.removeObject(i);
					} else if (o == oo || o.isChildOf(oo)) {
						contains = true;
					}
				}

				if (!contains) {
					seldoc.addObject(o);
					unselectSubSelection();
				}
            }
			
			med.updateFocus();
			med.clearCurfrag();
        } else if (modifiers == InputEvent.BUTTON1_MASK) {
			PointedObject po = med.getPointedObject();
			MObject mo = med.getTheSelectedMObject();

			// The current selection is kept only when the pointed object is a child of the single
			// selected MObject; any other plain click starts from an empty selection.
			if (po == null || mo == null || !(po instanceof MObjectPO) ||
				!((MObjectPO)po).getMObject().isChildOf(mo)) {
				med.unselect();
			}

			// A reaction arrow's midpoint drags its whole parent line rather than the point alone.
			MObject dragged = med.isReactionArrowMidPoint(o) ?
				((MMidPoint)o).getParentLine() : o;
			med.setCurfrag(MolEditor.createSelectionDoc(med.getDocument()));
			med.getCurfrag().addObject(dragged);

			MDocument doc = med.getDocument();
			doc.setDraggedObject(dragged);
		}
    }

    /**
     * Returns true when the selection was cleared or the helper reports a change. Only polygon
     * selection follows plain moves.
     */
    public boolean pointerMove(int modifiers){
        MolEditor med = getEditor();
        boolean dirty = false;

        // selPoly covers lasso selection, selRect covers classic rectangle selection.
        if (selectUtil.selPoly != null) {
            // Without Shift, a new region replaces the existing selection, which is cleared while
            // the region grows.
            if ((modifiers & InputEvent.SHIFT_MASK) == 0
                    && !med.getSelectionDocument().isEmpty()) {
                med.edit0(MolEditor.UNSELECTALL);
                dirty = true;
            }
			dirty |= selectUtil.doS();
        }
        return dirty;
    }

    public boolean pointerDrag(int modifiers){
        
        MolEditor med = getEditor();
        
        // Priority order for a drag: text selection, data-sgroup label, curfrag move or rotation,
        // then the rectangle selection.
        if (selectingText) {
            MTextBox t = med.getFocusedMTextBox();

            if (t != null) {
                DPoint3 ptr = med.getPointerPos();
                int i = t.determinePosition(ptr, true);

                if (i >= 0) {
                    t.setCursorPos(i, true);
                    return true;
                }
            }
        }
		
		if (med.isDataSgroupLabelMoving()) {
			// If the label could not be moved, the drag falls through to the checks below.
			if (med.moveDataSgroupLabel()) {
				return true;
			}
		}

        // first test curfrag rotation & translation
        if (med.moveOrRotateCurfrag(false)) {
            return true;
        } else {    // then test rectangular selection
            boolean dirty = false;
            if (selectUtil.selRect != null) {
                if ((modifiers & InputEvent.SHIFT_MASK) == 0
                        && !med.getSelectionDocument().isEmpty()) {
                    med.edit0(MolEditor.UNSELECTALL);
                    dirty = true;
                }
				dirty |= selectUtil.doS();
            }
            return dirty;
        }
    }

    public boolean pointerCopyDrag(int modifiers){
        // Reports true without doing anything.
        return true;
    }

    public void reset(){
		// Only the helper is reset; selectingText keeps its value.
		selectUtil.reset();
    }

    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m, MoleculeGraph frag, double sr, Graphics2D g){
		j.hilitJoins(p, m, frag, sr, g);
    }

    public void paintTemps1(Graphics2D g)
    {
		selectUtil.paintTemps1(g);
    }

    public void prepareMolPaint() {
		selectUtil.prepareMolPaint();
    }

	public SelectUtil getSelectUtil() {
		return selectUtil;
	}

	/**
	 *  Clears the selection of the atom-bond centered sub-selection to avoid
	 *  surprising effects when other sub-selections/documents are utilized.
	 */
	private void unselectSubSelection() {
		// Cleared on both the document and the selection document, so neither keeps a containing
		// object for the old sub-selection.
		getEditor().getDocument().setObjectContainingSelection(null);
		getEditor().getSelectionDocument().setObjectContainingSelection(null);
	}

    /**
     * Serializes this object to the specified {@code ObjectOutputStream}.
     * Writes a version byte, then the selection helper.
     * @param oos serialization stream
     * @throws java.io.IOException if any I/O error occured while writing an instance of {@code SelectSM}
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only a version byte and the helper are written; selectingText is not, so it reads back
        // as false.
        oos.writeByte(0);
        oos.writeObject(selectUtil);
    }

    /**
     * Reads an instance of {@code SelectSM} from {@code ObjectInputStream}.
     * @param ois serialization stream, must not represent a version newer than 0
     * @throws java.lang.ClassNotFoundException if the class of a serialized object cannot be found
     * @throws IOException any other error occured while deserializing
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Versions above 0 are rejected with an IOException before the helper is read.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher " +
                    "object with future version (" + version + ")");
        }
        selectUtil = (SelectUtil) ois.readObject();
    }
}
