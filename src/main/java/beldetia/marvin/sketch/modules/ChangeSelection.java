/*
 * Applies a template atom or bond, passed through the "changeSelection" callback, to the editor's
 * current selection and reports whether anything changed. "init" must be called first because
 * every path reads the stored editor. A bond template copies its type and stereo bits onto each
 * selected bond that differs. An atom template is dispatched on its atomic number and properties
 * to build an R-group, start atom mapping, adjust valence or query properties, or overwrite
 * element, mass, R-group and atom list. Touched atoms and their direct neighbours are
 * valence-checked afterwards.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles "change selection" requests.
 * 
 * @jmmisc
 *
 */
public class ChangeSelection implements CallbackIface {

	private MolEditor medit = null;


	public Object callback(String method, Object arg) {
		if (method.equals("init")) {
			medit = (MolEditor) arg;
		} else if (method.equals("changeSelection")) {
			Molecule m = (Molecule) arg;
			boolean changed = changeSelection(m);
			return new Boolean(changed);
		}
		return null;
	}


	private boolean changeSelection(Molecule m) {
		boolean changed = false;

		// Only a single-atom template that is not an Sgroup takes the atom path; any other
		// molecule that is not a bond changes nothing.
		if (m.isAtom() && !m.isSgroup()) {
			MolAtom aa = m.getAtom(0);
			changed = changeSelection(aa);
			// A template with atomic number 210 also tells the editor to call setFreePieceMap
			// after the change.
			if (aa.getAtno() == 210) {
				medit.setFreePieceMap();
			}
		} else if (m.isBond()) {
			changed = changeBondSelection(m);
		}
		return changed;
	}


	private boolean changeBondSelection(Molecule m) {
		MolBond b0 = m.getBond(0);
		int b0flags = b0.getFlags();
		MDocument seldoc = medit.getSelectionDocument();
		MoleculeGraph sel = seldoc.getMainMoleculeGraph();

		// An empty selection or an arrow template returns false without touching any bond.
		if (sel.isEmpty())
			return false;
		if ((b0flags & MolBond.ARROW) != 0)
			return false;

		List toCheck = new ArrayList();
		boolean changed = false;
		// bond type and stereo bits
		int mask = 511;
		int flags = b0.getFlags() & mask;

		for (int j = sel.getBondCount() - 1; j >= 0; j--) {
			MolBond b = sel.getBond(j);
			// Only the masked bits are replaced and the rest are kept; for a bond with flags 0x201
			// and a template with 0x002, otherflags is 0x200 and the result is 0x202.
			if ((b.getFlags() & mask) != flags) {
				medit.ungroupSgroupOf(b);

				int otherflags = b.getFlags() & ~mask;
				// The bond returned by setBondFlags is used from here on, so its endpoints are
				// read from it.
				b = medit.setBondFlags(b, otherflags | flags);

				CNode node1 = b.getNode1();
				CNode node2 = b.getNode2();
				if (!toCheck.contains(node1))
					toCheck.add(node1);
				if (!toCheck.contains(node2))
					toCheck.add(node2);

				changed = true;
			}
		}
		doValenceCheck(toCheck);
		return changed;
	}


	/**
	 * Adds the direct neighbours of only the first n entries, so neighbours of added neighbours
	 * are not added; the caller's list is modified in place before every atom in it is
	 * valence-checked.
	 */
	private static void doValenceCheck(List l) {
		int n = l.size();
		for (int j = 0; j < n; j++) {
			MolAtom a = (MolAtom) l.get(j);

			for (int k = 0; k < a.getBondCount(); k++) {
				MolAtom aa = (MolAtom) a.getLigand(k);
				if (!l.contains(aa)) {
					l.add(aa);
				}
			}
		}

		Iterator it = l.iterator();
		while (it.hasNext()) {
			MolAtom a = (MolAtom) it.next();
			a.valenceCheck();
		}
	}


	private boolean changeSelection(MolAtom atom) {
		boolean changed = false;
		int[] list = atom.getList();
		int atno = atom.getAtno();
		String aliasstr = atom.getAliasstr();
		int rgroup = atom.getRgroup();
		boolean island = true;
		int rgroupIndex = -1;
		RgMolecule rgmol = null;

		Molecule mol = medit.getMol();
		if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule) mol;
			rgroupIndex = rgmol.findRgroupIndex(rgroup);
		}
		SelectionMolecule sel = (SelectionMolecule) medit.getSelectionDocument()
				.getMainMoleculeGraph();
		for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
			CNode a = sel.getAtom(i);
			// island stays true only when no selected atom has a ligand outside the selection.
			for (int j = a.getEdgeCount() - 1; j >= 0; j--) {
				if (!sel.contains(a.getLigand(j)))
					island = false;
			}
			if (rgroupIndex >= 0) {
				boolean found = false;
				int n = rgmol.getRgroupMemberCount(rgroupIndex);
				for (int k = 0; k < n; k++) {
					if (rgmol.getRgroupMember(rgroupIndex, k).contains(a)) {
						found = true;
						break;
					}
				}
			}
		}
		// The selection takes the absolute-stereo flag of the root, or else of each R-group member
		// that contains it.
		if (rgmol != null) {
			if (rgmol.getRoot().contains(sel)) {
				sel.setAbsStereo(rgmol.isAbsStereo());
			} else {
				int n = rgmol.getRgroupCount();
				for (int i = 0; i < n; i++) {
					int k = rgmol.getRgroupMemberCount(i);
					for (int j = 0; j < k; j++) {
						if (rgmol.getRgroupMember(i, j).contains(sel)) {
							sel.setAbsStereo(rgmol.getRgroupMember(i, j).isAbsStereo());
						}
					}
				}
			}
		}

		// An isolated selection with template atomic number 115 is turned into a new R-group; a
		// plain main molecule is first wrapped as the root of a new RgMolecule that replaces it in
		// the document.
		if (island && (atno == 115)) {
			if (rgmol == null) {
				rgmol = new RgMolecule();
				rgmol.setRoot(mol);
				medit.getDocument().setMainMoleculeGraph(rgmol);
				mol = rgmol;
			}
			rgmol.replaceAtomsWithNewRgroup(sel, rgroup);
			changed = true;
		} else if (atno == 210) {
			// With a selection, atomic number 210 starts atom mapping and then clears the
			// selection.
			if (medit.hasSelection()) {
				medit.edit(MolEditor.MAPATOMS);
				medit.edit0(MolEditor.UNSELECTALL);
			}
		} else if ((atom.getValenceProp() != -1) && (atno == 0)) {
			changeValenceProp(atom.getValenceProp(), mol, sel, medit);
			changed = true;
		} else if ((atom.getQueryAromaticity() != 0) && (atno == 0)) {
			changeQAromProp(atom.getQueryAromaticity(), mol, sel);
			changed = true;
		} else if (atom.isQProp()) {
			String[] names = atom.getQPropNames();
			if (names.length != 0) {
				changeQProps(atom, names, mol, sel, medit);
				changed = true;
			}
		} else {
			List toCheck = new ArrayList();
			for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
				MolAtom aa = sel.getAtom(i);
				if (atno != 0) {
					int massno = atom.getMassno();
					// Atomic number 209 copies only the template's atom map; the selection is
					// cleared after the loop.
					if (atno == 209) {
						aa.setAtomMap(atom.getAtomMap());
						changed = true;
					} else if (atno == 117) {
						aa.clearQProps();
						aa.setAtno(atno);
						aa.setAliasstr(aliasstr);
						medit.ungroupSgroupOf(aa, true);
						changed = true;
					} else if (aa.getAtno() != atno) {
						aa.setValenceProp(-1);
						aa.clearQProps();
						aa.setAtno(atno);
						aa.setMassno(massno);
						medit.ungroupSgroupOf(aa, true);
						changed = true;
					} else if (massno > 0 && massno != aa.getMassno()) {
						aa.setValenceProp(-1);
						aa.clearQProps();
						aa.setMassno(massno);
						medit.ungroupSgroupOf(aa, true);
						changed = true;
					}
					if (aa.getRgroup() != rgroup) {
						aa.setRgroup(rgroup);
						medit.ungroupSgroupOf(aa, true);
						changed = true;
					}
					// An existing atom list is replaced when its length or any entry differs; a
					// template without a list clears it only for atomic numbers 1 to 119.
					int[] aalist = aa.getList();
					if (aalist != null) {
						if (list != null) {
							if (aalist.length == list.length) {
								for (int j = 0; j < list.length; j++) {
									if (aalist[j] != list[j]) {
										aa.setList(list);
										medit.ungroupSgroupOf(aa, true);
										changed = true;
										break;
									}
								}
							} else {
								aa.setList(list);
								medit.ungroupSgroupOf(aa, true);
								changed = true;
							}
						} else if (atno > 0 && atno <= 119) {
							aa.setList(list);
							medit.ungroupSgroupOf(aa, true);
							changed = true;
						}
					} else if (list != null) {
						aa.setList(list);
						medit.ungroupSgroupOf(aa, true);
						changed = true;
					}
				} else if (aliasstr != null) {
					aa.setAliasstr(aliasstr);
					changed = true;
				}
				toCheck.add(aa);
			}
			doValenceCheck(toCheck);
			if (atno == 209) {
				medit.edit0(MolEditor.UNSELECTALL);
			}
		}
		return changed;
	}


	private static void changeValenceProp(int vprop, Molecule mol, MoleculeGraph sel,
			MolEditor medit) {
		List toCheck = new ArrayList();
		for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
			MolAtom aa = sel.getAtom(i);
			changeValenceProp(aa, vprop);
			toCheck.add(aa);
		}
		doValenceCheck(toCheck);
	}


	/**
	 * Values 255 and 257 step the current property, while any other value is set directly.
	 */
	private static void changeValenceProp(MolAtom a, int val) {
		a.getValenceProp();
		// 255 decrements, 257 increments
		if (val == 255) {
			a.decValenceProp();
		} else if (val == 257) {
			a.incValenceProp();
		} else {
			a.setValenceProp(val);
		}
	}


	/**
	 * Changes the query properties of the atoms to the specified values. If the
	 * "u" query property is set and its value is the same for all selected
	 * atoms, it will be deleted.
	 *
	 * @param atom displayed atom
	 * @param names array of query property names
	 * @param mol molecule
	 * @param sel selection
	 * @param medit the calling editor
	 */
	private static void changeQProps(MolAtom atom, String[] names, Molecule mol,
			MoleculeGraph sel, MolEditor medit) {
		String[] dangerousprops = { "D", "s", "rb" };
		int[] delta = { 1, 1, 2 };
		int val;

		for (int i = 0; i < dangerousprops.length; i++) {
			atom.getQPropAsInt(dangerousprops[i]);
		}

		// Only the "u" property can be marked for deletion, and only when every selected atom has
		// it set to the same value.
		boolean[] alltrue = new boolean[names.length];
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (name.equals("u")) {
				alltrue[i] = isQPropSetAndEqualInSelectedAtoms(sel, name);
			} else {
				alltrue[i] = false;
			}
		}

		ArrayList toCheck = new ArrayList();
		for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
			MolAtom aa = sel.getAtom(i);
			for (int j = 0; j < names.length; j++) {
				String name = names[j];
				val = atom.getQPropAsInt(name);
				if (alltrue[j]) { // then delete it
					aa.setQProp(name, null);
				} else {
					changeQProp(aa, name, val);
				}
			}
			toCheck.add(aa);
		}
		doValenceCheck(toCheck);
	}


	private static void changeQProp(MolAtom a, String key, int val) {
		a.getQPropAsInt(key);
		// 255 decrements, 257 increments
		if (val == 255) {
			a.decQProp(key);
		} else if (val == 257) {
			a.incQProp(key);
		} else {
			a.setQProp(key, val);
		}
	}


	/**
	 * Checks whether the given property is set for all selected atoms and its
	 * value is the same.
	 *
	 * @param molg molecule
	 * @param name property name
	 * @return true, if all values are the same
	 */
	private static boolean isQPropSetAndEqualInSelectedAtoms(MoleculeGraph molg,
			String name) {
		// -1 marks both "no value seen yet" and "unset"; values 2, 2, 2 give true, values 2, 3
		// give false, and an empty selection gives true.
		int x = -1;
		for (int i = molg.getAtomCount() - 1; i >= 0; i--) {
			int val = molg.getAtom(i).getQPropAsInt(name);
			if (val == -1) {
				return false;
			}
			if (x == -1) {
				x = val;
			} else if (x != val) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Modifies the query aromaticity of the selected atoms. In case of an
	 * increment, if the aromaticity query property is set and equal in all
	 * selected atoms, the query aromaticity of each atom is incremented.
	 * Otherwise, all of them get the given value.
	 *
	 * @param qprop new query aromaticity
	 * @param mol main molecule
	 * @param sel selection
	 */
	private static void changeQAromProp(int qprop, Molecule mol, MoleculeGraph sel) {
		boolean alltrue = isQPropSetAndEqualInSelectedAtoms(sel, "a");

		List toCheck = new ArrayList();
		for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
			MolAtom aa = sel.getAtom(i);
			// Only a template value of 1 on a uniform selection increments; for example, three
			// atoms that all have aromaticity query 1 each get incremented.
			if (alltrue && (qprop == 1)) {
				aa.incQueryAromaticity();
			} else {
				aa.setQueryAromaticity(qprop);
			}
			toCheck.add(aa);
		}
		doValenceCheck(toCheck);
	}

}
