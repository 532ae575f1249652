package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeResurrector;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
*   Handles map changes to entire molecules.
* @jmmisc
* 
*/
public class AtomMapper implements CallbackIface {

	private MolEditor medit = null;

	private MarvinModule autoMapper = null;
	
	// 27: complete, 28: changing, 29: matching
	private static int mappingMethod = MolEditor.MAPATOMS_COMPLETE;

	/**
	 * Dispatches on the method name. "mapAtoms" expects an Integer argument and returns a Boolean;
	 * "init" and "atomMappingMethod" return null, as does any unknown name.
	 */
	public Object callback(String method, Object arg) {
		if (method.equals("init")) {
			medit = (MolEditor) arg;
		} else if (method.equals("mapAtoms")) {
			int cmd = ((Integer) arg).intValue();
			boolean changed = false;

			// 25 is the map command, anything else unmaps
			if (cmd == MolEditor.MAPATOMS) {
				changed = mapAtoms();
			} else {
				changed = unmapAtoms();
			}
			return new Boolean(changed);

		} else if (method.equals("atomMappingMethod")) {
			// Stored in a static field, so the chosen style is shared by every AtomMapper
			// instance. Values other than 27, 28 or 29 leave the style string null when mapping.
			mappingMethod = ((Integer) arg).intValue();
		}
		return null;
	}


	private boolean mapAtoms() {
		Molecule mol = medit.getMol();
		MoleculeGraph sel = null;
		if (medit.hasSelection()) {
			MDocument seldoc = medit.getSelectionDocument();
			sel = seldoc.getMainMoleculeGraph();
		}
		RxnMolecule rxmol = null;
		// Captured before any copying or mapping so that resurrect() can restore the molecule's
		// state once mapping is finished.
		MoleculeResurrector resurrector = new MoleculeResurrector(mol);
		
		if (mol.isReaction()) {
			// With a selection, only a copy of the selected part is mapped, and it keeps the arrow
			// and arrow type of the whole reaction.
			rxmol = RxnMolecule.getReaction(mol);
			if (sel != null) {
				Molecule m = new Molecule();
				sel.clonelesscopy(m);
				rxmol = RxnMolecule.createReaction(m,
						rxmol.getReactionArrow(), rxmol.getReactionArrowType());
			}
		} else {
			// A plain molecule is wrapped as the single reactant of a new reaction so that
			// AutoMapper can process it. Without a selection, the editor's own molecule is mapped
			// in place.
			rxmol = new RxnMolecule();
			Molecule reactant = null;
			if (sel != null) {
				reactant = new Molecule();
				sel.clonelesscopy(reactant);
			} else {
				reactant = mol;
			}
			rxmol.addComponent(reactant, 0);
		}
		// if there is a selection, the non-selected part will be the ref. mol
		Molecule refmol = sel != null ? mol : null;
		boolean r = mapReaction(rxmol, refmol);
		resurrector.resurrect();
		return r;
	}

	/**
	 * Unmaps the selected part of the molecule if there is a selection, or the
	 * whole molecule if there is no selection. Sgroup superatom map numbers
	 * will be zeroed as well.
	 * 
	 * @return true, if the molecule has been changed
	 */
	private boolean unmapAtoms() {
		boolean changed = false;
		Molecule mol = null;
		if (medit.hasSelection()) {
			MDocument seldoc = medit.getSelectionDocument();
			MoleculeGraph sel = seldoc.getMainMoleculeGraph();
			mol = new Molecule();
			sel.clonelesscopy(mol);
		} else {
			mol = medit.getMol();
		}

		// atom map can occur at both layers - moreover, some atoms perhaps
		// are displayed on GUI and some are not (but can have atom map, too)
		mol.setGUIContracted(false);
		changed = unmapAtoms(mol);
		mol.setGUIContracted(true);
		// The second pass is evaluated first, so the "||" cannot short-circuit and skip it.
		changed = unmapAtoms(mol) || changed;
		return changed;
	}

	private boolean unmapAtoms(Molecule mol) {
		boolean changed = false;
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			MolAtom ma = mol.getAtom(i);
			if (ma.getAtomMap() != 0) {
				ma.setAtomMap(0);
				changed = true;
			}
		}
		changed |= unmapSgroupSuperatoms(mol);
		return changed;
	}
	
	/**
	 * Unmaps the superatoms of the molecule.
	 * 
	 * @param mol molecule
	 * @return true, if any superatom has been changed
	 */
	private boolean unmapSgroupSuperatoms(Molecule mol) {
		boolean changed = false;
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			if (sg instanceof SuperatomSgroup) {
				SgroupAtom a = ((SuperatomSgroup) sg).getSuperAtom();
				if (a.getAtomMap() != 0) {
					a.setAtomMap(0);
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * Maps the given reaction with AutoMapper.
	 * 
	 * @param rxmol
	 *            reaction to be mapped (never {@code null})
	 * @param refmol
	 *            reference molecule, i.e. part of the main molecule that must
	 *            not be touched; {@code null} value indicates that the
	 *            reference part is empty
	 * @return true, if X is not null
	 */
	private boolean mapReaction(RxnMolecule rxmol, Molecule refmol) {
		if (autoMapper == null) {
			autoMapper = (MarvinModule) MarvinModule
					.load("AutoMapper", null);
		}
		setMappingMethod();

		if (refmol != null) {
			// Map numbers already used in the reference part are forbidden, so that new maps do
			// not collide with them. Zero means unmapped and is skipped.
			for (int i = refmol.getAtomCount() - 1; i >= 0; i--) {
				int map = refmol.getAtom(i).getAtomMap();
				if (map != 0)
					autoMapper.modfunc(new Object[] { "setForbiddenMap",
							new Integer(map) });
			}
		}
		// A null result is treated as failure and is reported through the editor.
		Object x = autoMapper.modfunc(new Object[] { "map", rxmol });
		if (x != null) {
			return true;
		}
		medit.internalError(new Exception("Could not map reaction."));
		return false;
	}
	
	private void setMappingMethod() {
		String s = null;
		switch (mappingMethod) {
		case MolEditor.MAPATOMS_COMPLETE :
			s = "Complete";
			break;

		case MolEditor.MAPATOMS_CHANGING :
			s = "Changing";
			break;

		case MolEditor.MAPATOMS_MATCHING :
			s = "Matching";
			break;
		}

		autoMapper.modfunc(new Object[] { "setOption", "MappingStyle", s });
	}
}
