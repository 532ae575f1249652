package beldetia.marvin.sketch;

import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import java.util.ArrayList;
import java.util.List;

/**
 * Every public edit overload is synchronized and first records a type tag (11 boolean, 12 int, 13
 * double, 14 String), the command and its argument to outputStream when one is set. A write
 * failure is only printed, and the edit still runs.
 */
public class MolEditor implements java.io.Serializable, StereoConstants {
	private MSelectionDocument selectionDoc;

	boolean mouseInside;

	boolean dragged;

	private History history;
	private transient CTransform3D transformMatrix;

	private Molecule piece; 	 // hydrogenized too when nothing is selected

	private SketchMode sketchMode;

	private transient java.io.DataOutputStream outputStream;

	public synchronized boolean edit(int cmd, boolean arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(11);
				outputStream.writeByte(cmd);
				outputStream.writeBoolean(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		return edit0(cmd, arg);
	}

	private boolean edit0(int cmd, boolean arg) {
		boolean changed = false;
		Molecule mol = getMol();
		switch (cmd) {
		case 10:
            sketchMode.buttonUp(0, arg);
			dragged = false;
			mouseInside = true;
			// When arg is false, the document is reloaded from a clone of the history document and
			// the mode is reset.
			if (! arg) {
				MDocument doc = history.getDocument().cloneDocument();
				setDocument(doc, false);
				sketchMode.reset();
			}
			return true;
		case 11:
			try {
				synchronized (mol.getLock()) {
					if (! hydrogenize(arg)) return(false);
				}
			} catch (java.lang.Throwable ex) {
				internalError(ex);
				return(false);
			}
			break;
		case 12:
			try {
				synchronized (mol.getLock()) {
					MoleculeGraph m = mol;
					if (hasSelection()) {
						m = getSelectionMolecule();
					}
                    int na = m.getAtomCount();
					if (arg) {
						m.addExplicitLonePairs();
					} else {
						m.removeExplicitLonePairs();
					}
                    // An unchanged atom count means no lone pairs were added or removed. It
                    // returns false with no history entry.
                    if (m.getAtomCount() == na) return false;
				}
			} catch (java.lang.Throwable ex) {
				internalError(ex);
				return(false);
			}
			break;
		case 13:
			synchronized (mol.getLock()) {
				getSelectionMolecule();
				setAbsStereo(mol, arg);
			}
			break;
		default:
			return(false);
		}
		// Only commands that reach here are historized. Defaults and early returns leave history
		// untouched.
		historize();
		return (true);
	}
	
	private void setAbsStereo(Molecule mol, boolean abs) {
		SelectionMolecule sel = getSelectionMolecule();
		if (sel.isEmpty()) {
			mol.setAbsStereo(abs);
		} else {
			setAbsStereoInSelection(mol, sel, abs);
		}
	}
	
    public boolean canSetAbsStereo(boolean abs) {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();
        // A null selection means every graph counts. The result is true when at least one targeted
        // flag differs from abs.
        return canSetAbsStereoInSelection(mol, sel.isEmpty() ? null : sel, abs);
    }
	
	private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		RgMoleculeGraphIface rgmol = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface)mol : null;
		// With R-groups, the root (or the reaction components) and each selected R-group member
		// are set separately.
		if (rgmol != null && rgmol.getRgroupCount() > 0) {
			MoleculeGraph rootmol = rgmol.getRootG();
			if (rxmol != null) {
				setAbsStereoForReactionComponent(rxmol, sel, abs);
			} else if (sel.contains(rootmol)) {
				rootmol.setAbsStereo(abs);
			}
			int n = rgmol.getRgroupCount();
			for (int i = 0; i < n; ++i) {
				int k = rgmol.getRgroupMemberCount(i);
				for (int j = 0; j < k; ++j) {
					MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
					if (sel.contains(rgroup)) {
						rgroup.setAbsStereo(abs);
					}
				}
			}
		} else if (rxmol != null) {			
			setAbsStereoForReactionComponent(rxmol, sel, abs);
		} else if (sel.contains(mol)) {
			mol.setAbsStereo(abs);
		}
	}
	
    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rgmol = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface)mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            MoleculeGraph rootmol = rgmol.getRootG();
            if (rxmol != null) {
                if (canSetAbsStereoForReactionComponent(rxmol, sel, abs)) {
                    return true;
                }
            } else if ((sel == null || sel.contains(rootmol)) && rootmol.isAbsStereo() != abs) {
                return true;
            }
            int n = rgmol.getRgroupCount();
            for (int i = 0; i < n; ++i) {
                int k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; ++j) {
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                    if ((sel == null || sel.contains(rgroup)) && rgroup.isAbsStereo() != abs) {
                        return true;
                    }
                }
            }
            return false;
        } else if (rxmol != null) {           
            return canSetAbsStereoForReactionComponent(rxmol, sel, abs);
        } else if (sel != null && ! sel.contains(mol)) {
            return false;
        }
        return mol.isAbsStereo() != abs;
    }	
	
	private void setAbsStereoForReactionComponent(RxnMolecule rxmol, SelectionMolecule sel, boolean abs) {
		// Visits all three reaction component types.
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < rxmol.getComponentCount(i); ++j) {
				Molecule m = rxmol.getComponent(i, j);
				if (sel.contains(m)) {
					m.setAbsStereo(abs);
				}
			}
		}
	}
	
    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxmol, SelectionMolecule sel, boolean abs) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxmol.getComponentCount(i); ++j) {
                Molecule m = rxmol.getComponent(i, j);
                if ((sel == null || sel.contains(m)) && m.isAbsStereo() != abs) {
                    return true;
                }
            }
        }
        return false;
    }	
	/**
	 * With no selection, piece is hydrogenized too, but only the result for m is returned.
	 */
	private boolean hydrogenize(boolean arg) {
		MoleculeGraph m = getMol();
		if (hasSelection()) {
			m = getSelectionMolecule();
		} else if (piece != null) {
			piece.hydrogenize(arg);
		}
		return m.hydrogenize(arg);
	}

	public synchronized boolean edit(int cmd, int arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(12);
				outputStream.writeByte(cmd);
				outputStream.writeInt(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		return edit0(cmd, arg);
	}

	private boolean edit0(int cmd, int arg) {
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		Object molLock = mol.getLock();
		switch (cmd) {
		case 10: // atom
			{
				MolAtom a = umol.getAtom(arg);
				ungroupSgroupOf(a, true);
				if (! callBoolean("AtomActions.remove", a)) return(false);
			}
			break;
		case 11: // bond
			synchronized (molLock) {
				removeEdge(umol, arg);
			}
			break;
		// Attachment point
		case 12: // atom
			ungroupSgroupOfAPO(umol.getAtom(arg), true);
			changeAttach(arg);
			break;
		case 13: // bond
			alignToBond(arg, false);
			break;
		case 14: // bond
			alignToBond(arg, true);
			break;
		case 15:
			rxnGroupFrags(arg, true);
			break;
		case 16: // atom
			// Returns without historizing.
			return branch(umol.getAtom(arg)) != 0;
		case 17:
		case 18:
		case 19:
		case 20:
			if (! callBoolean("SgroupUtil.editSgroup", new int[] { cmd, arg })) {
				return false;
			}
			break;
		case 21:
		case 22:
			try {
				synchronized (mol.getLock()) {
					MoleculeGraph m = mol;
					if (hasSelection()) {
						m = getSelectionMolecule();
					}
					// Command 21 passes arg to aromatize, and 22 always calls aromatize(false).
					if (cmd == 21) {
						m.aromatize(arg);
					} else {
						m.aromatize(false);
					}
				}
			} catch (java.lang.Throwable ex) {
				internalError(ex);
				return(false);
			}
			break;
		case 23:
			rxnGroupFrags(arg, false);
			break;
		default: return(false);
		}
		historize();
		return(true);
	}

	private void removeEdge(MoleculeGraph umol, int arg) {
		Molecule mol = getMol();
		MDocument doc = getDocument();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		MolBond b = umol.getBond(arg);
		RxnMolecule rxn = RxnMolecule.getReaction(mol);
		long rxnid = -1;
		// A component that already holds several fragments is not split after the removal. Only a
		// single-fragment component gets rxnid kept.
		if (rxn != null && (rxnid = rxn.getComponentID(b)) != -1) {
			Molecule frag = rxn.getComponent(rxnid);
			if (frag.getFragCount() > 1) {
				rxnid = -1;
			}
		}
		// The Sgroup is ungrouped and the bond is removed from the selection before the molecule.
		// This keeps both graphs consistent.
		ungroupSgroupOf(b);
		sel.removeEdge(b);
		mol.removeEdge(b);
		// An arrow's endpoint atoms carry no chemistry, so they are removed along with it.
		if (b.isArrow()) {
			MolAtom a1 = (MolAtom) b.getAtom1();
            MolAtom a2 = (MolAtom) b.getAtom2();
            sel.removeNode(a1);
            sel.removeNode(a2);
			doc.removeAtom(a1);
			doc.removeAtom(a2);
		} else if (rxnid != -1) {
			rxn.splitDisconnectedComponent(rxnid);
		}
	}

	private void rxnGroupFrags(int type, boolean merge) {
		Molecule mol = getMol();
		synchronized (mol.getLock()) {
			RxnMolecule rxmol = RxnMolecule.getReaction(mol);
			if (rxmol != null) {
				MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
				Molecule m = new Molecule();
				sel.clonelesscopy(m);
				if (merge) {
					rxmol.addComponent(m, type, true);
				} else if (sel.getAtomCount() != 0) {
					long id = rxmol.getComponentID((MolAtom) sel.getAtom(0));
					// fuse the fragment closest to the component, add the others as new components
					CGraph frags[] = m.findFrags(Molecule.class);
					// When that component is empty, the copied fragments are added nowhere, and
					// the selection is still cleared.
					if (! rxmol.getComponent(id).isEmpty()) {
                        DPoint3 center =  rxmol.getComponent(id).calcCenter();
                        // frags[0] seeds the minimum. The copy holds at least one atom here
                        // because the selection is non-empty.
                        double min = ((Molecule) frags[0]).calcCenter().distance(center);
                        int nearest = 0;
                        for (int i = 1; i < frags.length; i++) {
                            double d = ((Molecule) frags[i]).calcCenter().distance(center);
                            if (d < min) {
                                min = d;
                                nearest = i;
                            }
                        }

						for (int i = 0; i < frags.length; i++) {
							if (i != nearest) {
								rxmol.addComponent((Molecule) frags[i], type, true);
							}
						}
						rxmol.getComponent(id).fuse(frags[nearest]);
					}
				}
				// The reaction object changed, so the R-group root is set to it again.
				if (mol instanceof RgMolecule) ((RgMolecule) mol).setRoot(rxmol);
				sel.removeAll();
			}
		}
	}

	// Attachment point
	private void changeAttach(int atomIndex) {
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		int[] fragIds = umol.getFragIds();
		int fragId = fragIds[atomIndex];

		MolAtom atom = umol.getAtom(atomIndex);

		Sgroup psg = mol.findSgroupContaining(atom);

		//Save old apo and store atoms which will need to be checked
		int apo = atom.getAttach();
		List<MolAtom> tocheck = new ArrayList<>();
		tocheck.add(atom);
		if (apo != 0) {
			// A point of 1 becomes 3 and any other value is cleared. Example: 1 gives 3, while 2
			// or 3 gives 0.
			atom.setAttach(apo = (apo == 1) ? 3 : 0, psg);

			//adjust all apo attached to same fragment (Check from the end for ascending ordering)
			for (int i = fragIds.length - 1; i >= 0; i--) {
				if (fragIds[i] == fragId && i != atomIndex) {
					psg = mol.findSgroupContaining(atom);
					MolAtom a = umol.getAtom(i);
					int aapo = a.getAttach();
					if (aapo > 0) {
						// After clearing, a 2 elsewhere on the fragment drops to 1. After setting
						// 3, every other point on the fragment is cleared, so 3 stays unique.
						if (apo == 0) {
							if (aapo == 2) aapo = 1;
						} else {
							aapo = 0;
						}
						a.setAttach(aapo, psg);
						tocheck.add(a);
					}
				}
			}
		} else {
			//Find the highest Attach Point among the other atoms of the fragment
			int max = 0;
			MolAtom amax = null;

			for (int i = fragIds.length - 1; i >= 0; i--) {
				if (fragIds[i] == fragId && i != atomIndex) {
					MolAtom a = umol.getAtom(i);
					apo = a.getAttach();
					if (apo > max) {
						max = apo;
						amax = a;
					}
				}
			}

			//Remove the explicit Hydrogen
			if (atom.getImplicitHcount() == 0) {
				MolAtom h = getHLigand(atom);
				if (h != null) mol.removeNode(h);
			}
			// With max 0 the atom gets 1, and with max 1 it gets 2. With max 2 the holder is
			// cleared and the atom takes 2. With max 3 the holder is cleared and the atom takes 1.
			if (max < 2) { //add atom to above that
				atom.setAttach(max + 1, psg);
			} else { //remove that from the top and add atom to the middle
				amax.setAttach(0);
				if (max == 2) {
					atom.setAttach(2, psg);
				} else {
					atom.setAttach(1, psg);
				}
				tocheck.add(amax);
			}
		}

		//Fix atom attributes
		atom.setImplicitHcount(0);
		for (int i = 0; i < tocheck.size(); i++) {
			tocheck.get(i).valenceCheck();
		}
	}

	/**
	 * Scans ligands from the last bond down and returns the first implicitizable H, or null if
	 * there is none.
	 */
	private static MolAtom getHLigand(MolAtom a) {
		for (int i = a.getBondCount() - 1; i >= 0; i--) {
			MolAtom h = (MolAtom) a.getLigand(i);
			if (h.isImplicitizableH(0)) {
				return h;
			}
		}
		return null;
	}

	private void alignToBond(int bondIndex, boolean vertical) {
		Molecule mol = getMol();
		MoleculeGraph umol = mol.getGraphUnion();
		synchronized (umol.getLock()) {
			MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
			MolBond bond = umol.getBond(bondIndex);
			MolAtom a1 = bond.getAtom1();
			MolAtom a2 = bond.getAtom2();
			SelectionMolecule frag = new SelectionMolecule();
			// The rotated set is the bond's fragment plus every fragment that touches the
			// selection.
			umol.findFrag(umol.indexOf(a1), frag);
			for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
				MolAtom a = sel.getAtom(i);
				umol.findFrag(umol.indexOf(a), frag);
			}

			double bondlength = bond.getLength();
			double cf, sf;
			double dx = a2.getX() - a1.getX();
			double dy = a2.getY() - a1.getY();
			// The sign flips keep the turn within ±90°, so the bond rotates the short way about
			// its midpoint. Example: dx=1, dy=1 gives phi=-45° for horizontal and phi=45° for
			// vertical.
			if (vertical) {
				if (dy > 0) {
					cf = dy;
					sf = dx;
				} else {
					cf = -dy;
					sf = -dx;
				}
			} else {
				if (dx > 0) {
					cf = dx;
					sf = -dy;
				} else {
					cf = -dx;
					sf = dy;
				}
			}
			double phi = Math.atan2(sf, cf);
			DPoint3 o = new DPoint3((a1.getX() + a2.getX()) / 2, (a1.getY() + a2.getY()) / 2, 0);
			CTransform3D T = transformMatrix;
			T.setRotation(0, 0, 1, phi);
			T.setRotationCenter(o);
			frag.transform(T);
		}
	}

	public synchronized void edit(int cmd, double arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(13);
				outputStream.writeByte(cmd);
				outputStream.writeDouble(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		// The result of edit0 is discarded.
		edit0(cmd, arg);
	}

	private MoleculeGraph expandSelectionMol() {
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		Molecule p = (Molecule) sel.getAtom(0).getParent();
		MoleculeGraph umol = p.getGraphUnion();
		// The bound is re-read on each pass, so atoms added by findFrag are visited too. At least
		// one atom must be selected.
		for (int i = 0; i < sel.getAtomCount(); i++) {
			umol.findFrag(umol.indexOf(sel.getAtom(i)), sel);
		}
		return sel;
	}

	public synchronized boolean edit(int cmd, String arg) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(14);
				outputStream.writeByte(cmd);
				outputStream.writeInt(arg.length());
				outputStream.writeChars(arg);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		return edit0(cmd, arg);
	}

}
