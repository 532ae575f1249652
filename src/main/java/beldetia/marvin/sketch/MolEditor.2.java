package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants
{
	private MDocument document;
	private MSelectionDocument selectionDoc;
	private MolPainter painter;
	private SketchMode sketchMode;
	public boolean bondrawMode;
	private transient DataOutputStream outputStream;

	/**
	 * Each call is recorded to outputStream as the command byte plus two ints before it is
	 * applied. A write failure is only printed, and the edit still happens.
	 */
	public synchronized boolean abEdit(int cmd, int index, int val)
	{
		if (outputStream != null)
		{
			try
			{
				outputStream.writeByte(cmd);
				outputStream.writeInt(index);
				outputStream.writeInt(val);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return abEdit0(cmd, index, val);
	}

	/**
	 * Changes a certain attribute of atoms or bonds.
	 */
	private boolean abEdit0(int cmd, int index, int val)
	{
		Molecule editedMol = getMol();
		Molecule mol = editedMol;
		if (index == -1)
		{
			mol = getPiece();
			index = 0;
		}
		boolean changed = false;
		synchronized (editedMol.getLock())
		{
			// The same index selects both an atom and a bond. Either one is null when the index is
			// out of its range.
			MoleculeGraph umol = mol.getGraphUnion();
			MolAtom atom = index < umol.getAtomCount() ? umol.getAtom(index)
					: null;
			MolBond bond = index < umol.getBondCount() ? umol.getBond(index)
					: null;
			switch (cmd)
			{
				case 20:
					if (atom != null)
					{
						atom.set(new MolAtom(val));
						ungroupSgroupOf(atom, true);
						changed = true;
						atom.valenceCheck();
					}
					break;
				case 21:
					if (atom != null)
					{ //val contains mass number and flag of prepended isotope symbol
						// Bit 0x1000 (4096) of val carries the prefer-isotope-symbol flag and is
						// masked out of the mass number. For example, val 4108 gives mass number
						// 12 with the flag set.
						atom.setMassno(val & ~0x1000);
						atom.setSpecIsotopeSymbolPreferred((val & 4096) != 0);
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 22:
					if (atom != null)
					{
						atom.setCharge(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, false);
						changed = true;
					}
					break;
				case 23:
					if (atom != null)
					{
						atom.setRadical(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 24:
					if (atom != null)
					{
						// clear() would drop the repetition counts, so they are saved and restored
						// around it.
						int lnkmin = atom.getMinRepetitions();
						int lnkmax = atom.getMaxRepetitions();
						atom.clear();
						atom.setMinRepetitions(lnkmin);
						atom.setMaxRepetitions(lnkmax);
						atom.setAtno(115);
						atom.setMassno(0);
						atom.setRgroup(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 25:
					// A chirality of 0 is ignored. changed reports whatever setChirality returns.
					if (atom != null && val != 0)
					{
						ungroupSgroupOf(atom, true);
						changed = umol.setChirality(index, val);
					}
					break;
				case 26:
					if (atom != null && atom.getAtomMap() != val)
					{
						atom.setAtomMap(val);
						changed = true;
					}
					break;
				case 27:
					// Reported as unchanged, so no history entry is recorded here.
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case 28:
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case 29:
					if (atom != null && atom.getReactionStereo() != val)
					{
						ungroupSgroupOf(atom, true);
						atom.setReactionStereo(val);
						changed = true;
					}
					break;
				case 30:
					if (atom != null)
					{
						// Stereo group values pack the type in the low 16 bits and the group
						// number above it, and the number counts only for types 2 and 3. For
						// example, type 2 in group 5 is 5 << 16 | 2 = 327682. Comparing old with
						// val first avoids a history entry when nothing changes.
						int old = atom.getStereoGroupType() & 0xffff;
						if (old == 2 || old == 3)
						{
							old |= atom.getStereoGroupNumber() << 16;
						}
						if (old != val)
						{
							ungroupSgroupOf(atom, true);
							int g = val & 0xffff;
							atom.setStereoGroupType(g);
							if (g == 2 || g == 3)
							{
								atom.setStereoGroupNumber(val >> 16);
							}
							changed = true;
						}
					}
					break;
				case 31:
					atom.setValenceProp(val);
					atom.valenceCheck();
					changed = true;
					break;
				case 32:
					atom.setQProp("X", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 33:
					atom.setQProp("D", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 34:
					atom.setQProp("H", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 35:
					atom.setQProp("h", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 36:
					atom.setQProp("R", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 37:
					atom.setQProp("r", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 38:
					atom.setQProp("a", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 39:
					atom.setQProp("s", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 40:
					atom.setQProp("rb", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 41:
					atom.setQProp("u", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 42:
					if (bond != null && bond.getFlags() != val)
					{
						ungroupSgroupOf(bond);
						// The returned bond is used from here on, and its end atoms are taken from
						// it.
						bond = setBondFlags(bond, val);
						MolAtom a1 = bond.getAtom1();
						MolAtom a2 = bond.getAtom2();
						a1.valenceCheck();
						a2.valenceCheck();
						changed = true;
					}
					break;
			}
		}
		if (changed)
		{
			historize();
		}
		return changed;
	}

	/**
	 * Recorded as byte 10 followed by the command byte, unlike the record abEdit writes.
	 */
	public synchronized boolean edit(int cmd)
	{
		if (outputStream != null)
		{
			try
			{
				outputStream.writeByte(10);
				outputStream.writeByte(cmd);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return edit0(cmd);
	}

	public boolean edit0(int cmd)
	{
		MDocument doc = document;
		Molecule mol = getMol();
		boolean changed = false;
		synchronized (mol.getLock())
		{
			switch (cmd)
			{
				// Commands 10 to 15 return directly and never add a history entry.
				case 10:
					reset0();
					return true;

				case 11:
					clearCurfrag();
					bondrawMode = false;
					return true;

				case 12:
					clearCurfrag();
					bondrawMode = false;
					// The nested call runs under the same lock, which Java's reentrant monitors
					// allow.
					edit0(14);
					reset0();
					invokeSelectionChangedEvent();
					return true;

				case 13:
					selectionDoc.clear();
					sketchMode.reset();
					// mol is the current editable item
					MoleculeGraph umol = mol.getGraphUnion();
					selectionDoc.getMainMoleculeGraph().fuse(umol);
					for (int i = 0; i < doc.getConnectedObjectCount(); i++)
					{
						MObject o = doc.getConnectedObject(i);
						if (o instanceof MChemicalStruct)
						{
							MChemicalStruct mcs = (MChemicalStruct)o;
							// The structure holding mol is skipped because its atoms were already
							// fused into the main selection graph.
							if (mcs.getMoleculeGraph() != mol)
							{
								selectionDoc.addObject(o);
							}
						}
						else
						{
							selectionDoc.addObject(o);
						}
					}
					select();
					invokeSelectionChangedEvent();
					return true;

				case 14:
					unselect();
					select();
					invokeSelectionChangedEvent();
					return true;

				case 15:
					{
						// Only the selected text box, if any, stays selected.
						MObject t = getTheSelectedMTextBox();
						selectionDoc.clear();
						selectionDoc.setObjectContainingSelection(getDocument()
								.getObjectContainingSelection());
						if (t != null)
						{
							selectionDoc.addObject(t);
						}
						// document should unselect all objects
						getDocument().selectAllObjects(false);
						selectionDoc.selectAllObjects(true);
						rationalizeSelectionWithoutUpdateFocus();
					}
					return true;

				case 16:
				case 17:
				case 18:
				case 19:
					// Works on the selection when there is one, otherwise on the whole document.
					// An empty target is left unchanged.
					if (!selectionDoc.isEmpty())
					{
						doc = selectionDoc;
					}
					if (!doc.isEmpty())
					{
						CTransform3D t = new CTransform3D();
						DPoint3 o = doc.calcCenter(null);
						t.setTranslation(-o.x, -o.y, -o.z);
						CTransform3D flip = new CTransform3D();
						if (cmd == 16 || cmd == 18)
						{
							// The commands differ in which axes are negated. 18 negates x only and
							// 19 negates y only, which are mirror images. 16 negates x and z and
							// 17 negates y and z, which are half-turns that keep handedness. The
							// flip is applied about the centre, in the painter's rotated frame,
							// and is then mapped back through the inverse rotation.
							flip.m00 = -1;
						}
						else
						{
							flip.m11 = -1;
						}
						if (cmd == 16 || cmd == 17)
						{
							flip.m22 = -1;
						}
						flip.setTranslation(o);
						flip.mul(t);
						flip.mul(painter.getRTransformRef());
						painter.getInvRTransform(t);
						t.mul(flip);
						doc.transform(t);
						changed = true;
					}
					break;

				case 20:
					if (!selectionDoc.isEmpty())
					{
						deleteSelection();
						changed = true;
					}
					// The selection-changed event fires even when nothing was deleted.
					invokeSelectionChangedEvent();
					break;

				case 21:
					doc.clear();
					selectionDoc.clear();
					restoreNonReactionIfPossible();
					reset0();
					setIdentityTransform();
					changed = true;
					invokeSelectionChangedEvent();
					break;

				case 22:
					changed = callBoolean("SgroupUtil.contractAll",null);
					break;

				case 23:
				case 24:
					// The command number is passed on so the callee can tell the variants apart.
					changed = callBoolean("SgroupUtil.expandOrUngroupAll",new Integer(cmd));
					break;

				case 25:
				case 26:
					changed = callBoolean("AtomMapper.mapAtoms",new Integer(cmd));
					break;
                    
				case 27:
				case 28:
				case 29:
					changed = callBoolean("AtomMapper.atomMappingMethod",new Integer(cmd));
					break;

				case 30:
					changed = flipSelection();
					break;
			}
		}
		if (changed)
		{
			historize();
		}
		return changed;
	}

	private void deleteSelection()
	{
		MDocument doc = document;
		Molecule mol = getMol();
		RxnMolecule rxn = RxnMolecule.getReaction(mol);
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		List<Molecule> conncomps = new ArrayList<Molecule>();

		// The loop walks backwards because objects are removed from selectionDoc inside it.
		for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--)
		{
			MObject o = selectionDoc.getObject(i);
			if (o instanceof MChemicalStruct)
			{
				MChemicalStruct mcs = (MChemicalStruct)o;
				MoleculeGraph s = mcs.getMoleculeGraph();
				for (int j = s.getAtomCount() - 1; j >= 0; j--)
				{
					MolAtom a = s.getAtom(j);
					atoms.add(a);
					if (rxn != null)
					{
						long rxnid = rxn.getComponentID(a);
						if (rxnid != -1)
						{
							Molecule m = rxn.getComponent(rxnid);
							// Only single-fragment reaction components are noted. They are split
							// after the atoms are gone, once they may have fallen apart.
							if (!conncomps.contains(m) && m.getFragCount() == 1)
							{
								conncomps.add(m);
							}
						}
					}
				}
				s.removeAll();
			}
			else
			{
				if (rxn != null && o instanceof MRArrow)
				{
					doc.removeObject(o);
					simplifyToMolecule();
					restoreNonReactionIfPossible();
					rebuildReaction();
					selectionDoc.removeObject(o);
				}
				else
				{
					doc.removeObject(o);
					selectionDoc.removeObject(o);
				}
			}
		}
		Vector atoms2 = getMol().getNodeVector();
		for (int i = 0; i < atoms.size(); i++)
		{
			MolAtom a = atoms.get(i);
			removeBrokenSgroup(a);
			// Ungrouping can add atoms to the molecule. Atoms that are new since the last snapshot
			// are appended to atoms, and the loop re-reads atoms.size(), so those atoms are
			// deleted too.
			if (ungroupSgroupOf(a, true))
			{
				Vector atoms3 = getMol().getNodeVector();
				for (int j = 0; j < atoms3.size(); j++)
				{
					MolAtom aa = (MolAtom)atoms3.elementAt(j);
					if (!atoms2.contains(aa) && !atoms.contains(aa))
					{
						atoms.add(aa);
					}
				}
				atoms2 = atoms3;
			}
			doc.removeAtom(a);
		}
		for (int i = conncomps.size() - 1; i >= 0 && rxn != null; i--)
		{
			Molecule m = conncomps.get(i);
			long rxnid = rxn.getComponentID(m);
			if (rxnid != -1)
			{
				rxn.splitDisconnectedComponent(rxnid);
			}
		}
		restoreNonReactionIfPossible();
		rebuildReaction();
		// An emptied document gets the identity view transform back.
		if (doc.isEmpty())
		{
			setIdentityTransform();
		}
		reset0();
	}

	public void removeBrokenSgroup(MolAtom a)
	{
		CGraph cg = a.getParent();
		if (cg != null && cg instanceof Molecule)
		{
			Molecule mol = (Molecule)cg;
			if (a.getAtno() == 118)
			{
				MulticenterSgroup sg = mol.findContainingMulticenterSgroup(a);
				mol.ungroupSgroup(sg);
			}
			else
			{
				Sgroup sg = mol.findSmallestSgroupContaining(a);
				// A multicenter group left with a single atom is ungrouped.
				if (sg instanceof MulticenterSgroup && sg.getAtomCount() == 1)
				{
					mol.ungroupSgroup(sg);
				}
			}
		}
	}

	public boolean hasMappedAtom()
	{
		boolean enable = false;
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		// Looks at the selection when it has atoms, otherwise at the whole molecule. Only map
		// numbers above 0 count.
		MoleculeGraph m = sel == null || sel.isEmpty() ? getMol() : sel;
		for (int i = 0; !enable && i < m.getAtomCount(); i++)
		{
			if (m.getAtom(i).getAtomMap() > 0)
			{
				enable = true;
			}
		}
		return enable;
	}

	public boolean hasContractableOrExpandableSgroup(boolean contract)
	{
		boolean enable = false;
		Molecule mol = getMol();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		if (mol.getSgroupCount() != 0)
		{
			if (sel.isEmpty())
			{
				boolean cg = mol.findExpandableSgroup() != null;
				boolean xg = mol.findContractableSgroup() != null;
				// cg means something can be expanded and xg means something can be contracted. The
				// contract argument chooses which one is reported.
				enable = cg && !contract || xg && contract;
			}
			else
			{
				boolean cg = false;
				boolean xg = false;
				for (int j = 0; j < sel.getAtomCount(); j++)
				{
					MolAtom a = sel.getAtom(j);
					if (a instanceof SgroupAtom)
					{
						// A selected contracted-group atom counts as expandable.
						cg = true;
					}
					else
					{
						Sgroup g = mol.findSgroupContaining(a);
						if (g != null)
						{
							if (g instanceof Expandable)
							{
								cg |= !((Expandable)g).isExpanded();
							}
							if (g instanceof Expandable)
							{
								xg |= ((Expandable)g).isExpanded();
							}
						}
					}
				}
				enable = cg && !contract || xg && contract;
			}
		}
		return enable;
	}

	public boolean hasUngroupableGroup()
	{
		Set set = getSetOfAllOrSelectedAtoms();
		return hasUngroupableGroup(set);
	}

	public boolean hasUngroupableGroup(Set atoms)
	{
		Molecule mol = getMol();
		if (mol instanceof RgMolecule
				&& ((RgMolecule)mol).hasRgroupContainedBy(atoms))
		{
			return true;
		}
		for (Iterator it = atoms.iterator(); it.hasNext();)
		{
			MolAtom a = (MolAtom)it.next();
			if (a instanceof SgroupAtom)
			{
				return true;
			}
			Sgroup sg = mol.findSgroupContaining(a);
			// Data and multicenter groups are not counted as ungroupable.
			if (sg != null && !(sg instanceof DataSgroup)
					&& !(sg instanceof MulticenterSgroup))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isBracketMergePossible()
	{
		MolBond[] bonds = getOutgoingBonds();
		int z = MolAtom.numOf("*");
		// Exactly two bonds must cross a group boundary. The inner end of the first bond is the
		// end that is not a "*" atom.
		if (bonds.length == 2)
		{
			MolBond b0 = bonds[0];
			MolBond b1 = bonds[1];
			MolAtom a = b0.getAtom1().getAtno() == z ? b0.getAtom2() : b0
					.getAtom1();
			Sgroup sg = getMol().findSmallestSgroupContaining(a);
			if (!(sg instanceof RepeatingUnitSgroup))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	private MolBond[] getOutgoingBonds()
	{
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		List<MolBond> bondList = new ArrayList<MolBond>();
		for (int i = 0; i < sel.getBondCount(); i++)
		{
			MolBond b = sel.getBond(i);
			Sgroup sg1 = getMol().findSmallestSgroupContaining(b.getAtom1());
			Sgroup sg2 = getMol().findSmallestSgroupContaining(b.getAtom2());
			// A bond counts when at least one end lies in a group and its two ends have different
			// smallest groups.
			if (sg1 != null || sg2 != null)
			{
				if (sg1 != sg2)
				{
					bondList.add(sel.getBond(i));
				}
			}
		}
		MolBond[] bonds = new MolBond[bondList.size()];
		bondList.toArray(bonds);
		return bonds;
	}

	public boolean isSgroupCreationPossible()
	{
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		int n = sel.getAtomCount();
		// Needs at least one selected atom, and all selected atoms must share one parent graph.
		boolean enable = n != 0;
		CGraph parent = null;
		for (int j = 0; j < n && enable == true; j++)
		{
			MolAtom a = sel.getAtom(j);
			CGraph p = a.getParent();
			if (parent == null)
			{
				parent = p;
			}
			if (parent != p)
			{
				enable = false;
			}
		}
		return enable;
	}

	public boolean isDataSgroupCreationPossible()
	{
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		int n = sel.getAtomCount();
		// With no selection, the whole molecule is considered.
		if (n == 0)
		{
			n = getMol().getAtomCount();
		}
		return n != 0;
	}

	public boolean isAutoAtomMappingPossible()
	{
		return getMol().isReaction();
	}

	public boolean hasDataSgroup()
	{
		DataSgroup dsg = getCurrentDataSgroup();
		return dsg != null;
	}

	public DataSgroup getCurrentDataSgroup()
	{
		// A data group of the selection takes precedence over the one under the pointer.
		DataSgroup result = getSelectedDataSgroup();
		if (result == null)
		{
			result = getPointedDataSgroup();
		}
		return result;
	}

	private DataSgroup getPointedDataSgroup()
	{
		Molecule mol = getMol();
		DPoint3 pointerPos = getPointerPos();
		// Checked in order: a group at the pointer position, then the pointed atom, then a pointed
		// group, then the two ends of a pointed bond.
		Sgroup s = findSgroupAt(pointerPos.x, pointerPos.y);
		if (s instanceof DataSgroup)
		{
			return (DataSgroup)s;
		}
		else
		{
			PointedObject po = getPointedObject();
			if (po instanceof AtomPO)
			{
				AtomPO apo = (AtomPO)po;
				MolAtom ma = apo.getAtom();
				DataSgroup dsg = getDataSgroupOfAtom(ma, mol);
				if (dsg != null)
				{
					return dsg;
				}
			}
			else if (po instanceof SgroupPO)
			{
				SgroupPO sgpo = (SgroupPO)po;
				if (sgpo.getSgroup() instanceof DataSgroup)
				{
					return (DataSgroup)sgpo.getSgroup();
				}
			}
			else if (po instanceof BondPO)
			{ // even not selected
				BondPO bpo = (BondPO)po;
				// check its ends
				DataSgroup dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(),
						mol);
				if (dsg != null)
				{
					return dsg;
				}
				dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
				if (dsg != null)
				{
					return dsg;
				}
			}
		}
		return null;
	}

	public DataSgroup getSelectedDataSgroup()
	{
		Molecule mol = getMol();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		for (int j = 0; j < sel.getAtomCount(); j++)
		{
			DataSgroup dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
			if (dsg != null)
			{
				return dsg;
			}
		}
		return null;
	}

	private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol)
	{
		// A group atom never yields a data group. Otherwise the first matching data group in index
		// order is returned.
		if (!(a instanceof SgroupAtom))
		{
			for (int i = 0; i < mol.getSgroupCount(); i++)
			{
				Sgroup sgroup = mol.getSgroup(i);
				if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
				{
					return (DataSgroup)sgroup;
				}
			}
		}
		return null;
	}

	public boolean isLinkNodeCreationPossible()
	{
		getMol();
		MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
		int n = sel.getAtomCount();
		// Allowed only for one or three selected atoms that form a single fragment.
		return (n == 1 || n == 3) && sel.getFragCount() == 1;
	}
}
