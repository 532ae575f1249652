/*
 * Builds a molecule from several copies of one parent structure joined at atoms named by a locant
 * list. getMol clones the parent's molecule into moleculeList, attaches suffixes and substituents
 * to the copy picked by each locant's parent index, fuses all copies into one molecule, then joins
 * the named atoms. The list's type selects the mode: type 2 chains simple locants onto a base
 * atom, type 3 joins the two atoms of each complex locant, and any other type throws. moleculeList
 * is reset on each getMol and read by getMolecule(int) and the connect methods.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

public class MultipliedSpiroSystem extends Structure {

	protected Structure structure;
	
    protected LocantList locants;
    
    protected ArrayList<Molecule> moleculeList = new ArrayList<Molecule>();
	
	public MultipliedSpiroSystem(Structure structure, LocantList complexLocants) {
		this.structure = structure;		
		this.locants = complexLocants;
	}
	
	/**
	 * Each ComplexLocant is offered to tryAddLocant; whether it is kept is decided by LocantList.
	 */
	public MultipliedSpiroSystem(Structure structure, ArrayList<ComplexLocant> complexLocants) {
		this.structure = structure;		
		this.locants = new LocantList();
		Iterator<ComplexLocant> iter = complexLocants.iterator();
		while (iter.hasNext()) {
			this.locants.tryAddLocant(iter.next());
		}
	}
	
	public Structure getStructure() {
		return this.structure;
	}
	
	public LocantList locants() {
		return this.locants;
	}

	protected String printValue() {
		String loc = (locants == null ? "" : locants.toString());
		return loc + "\t" + structure.printValue(); 
	}

	public boolean checkSyntax(ArrayList<Token> tokenlist) {
		return true;
	}

	public Structure cloneStructure() {
		// The clone holds the same structure and locants objects as this one, not copies.
		MultipliedSpiroSystem newStructure = new MultipliedSpiroSystem(structure, locants);
		cloneProperties(newStructure);
		return newStructure;
	}

	protected Molecule getMol() throws MolNameFormatException {
		Molecule mol = new Molecule();
		Molecule basic = structure.buildMolecule();
		
		this.moleculeList = new ArrayList<Molecule>();
		// Type 2 makes one copy per locant; the ligand and suffix calls then run in a fixed order,
		// with the middle trio run twice, first with hasLocant true and then false.
		if (locants.getType() == 2) {
			for (int i = 0; i < locants.size(); i++) {
				moleculeList.add(basic.cloneMolecule());
			}
			connectLigands(false, true, hydrogenizedAtoms, false);
			this.storeStereoData();
			connectSuffixes(true);
			boolean hasLocant = true;
			for (int i = 0; i < 2; i++) {
				connectLigands(false, false, hydrogenizedAtoms, true, hasLocant);
				connectLigands(false, false, hydrogenizedAtoms, false, hasLocant);
				connectSuffixes(false, hasLocant);
				hasLocant = false;
			}
			connectLigands(true, false, hydrogenizedAtoms, false);
			for (int i = 0; i < locants.size(); i++) {
				mol.fuse(moleculeList.get(i));
			}
			connectWithSimpleLocant(mol);
			
		} else if (locants.getType() == 3) {
			// Type 3 makes one copy for each parent index from 0 to the largest, so a largest
			// parent of 2 gives 3 copies.
			for (int i = 0; i < RingUtil.getMaxParent(locants) +1; i++) {
				moleculeList.add(basic.cloneMolecule());
			}
			connectSuffixes();
			connectLigands();
			for (int i = 0; i < RingUtil.getMaxParent(locants) +1; i++) {
				mol.fuse(moleculeList.get(i));
			}
			connectWithComplexLocant(mol);
		} else {
			throw new MolNameFormatException("Invalid numbering: " + locants);
		}
		return mol;
	}	
	
	protected void connectWithComplexLocant(Molecule mol) {
		for (int i = 0; i < locants.size(); i++) {
			// Each complex locant names two atoms, each by a copy index (getParent) and a locant
			// that getAtomIndex turns into an atom index within that copy.
			SimpleLocant first = ((ComplexLocant)locants.getLocant(i)).getFirstLocant();
			SimpleLocant second = ((ComplexLocant)locants.getLocant(i)).getSecondLocant();
			Molecule m = moleculeList.get(first.getParent());
			MolAtom atom1 = m.getAtom(structure.getAtomIndex(first.getValue()));
			m = moleculeList.get(second.getParent());
			MolAtom atom2 = m.getAtom(structure.getAtomIndex(second.getValue()));
			
			createConnection(mol, atom1, atom2);
		}
	}
	
	protected void connectWithSimpleLocant(Molecule mol) {
		// The first simple locant's atom is the base that every later locant's atom is joined to.
		SimpleLocant basiclocant = (SimpleLocant)locants.getLocant(0);
		Molecule m = moleculeList.get(basiclocant.getParent());
		MolAtom basicatom = m.getAtom(structure.getAtomIndex(basiclocant.getValue()));
		
		for (int i = 1; i < locants.size(); i++) {
			SimpleLocant locant = (SimpleLocant)locants.getLocant(i);
			m = moleculeList.get(locant.getParent());
			MolAtom atom = m.getAtom(structure.getAtomIndex(locant.getValue()));
			
			createConnection(mol, basicatom, atom);
			// When a join leaves the base atom outside mol, the atom just joined takes its place,
			// so later joins still target an atom in the molecule.
			if (!mol.contains(basicatom)) {
				basicatom = atom;
			}
		}
	}
	
	/**
	 * Joins by a spiro connection here; MultipliedSystem overrides this to add a bond instead.
	 */
	protected void createConnection(Molecule mol, MolAtom basicatom, MolAtom atom) {
		RingUtil.createSpiroConnection(mol, basicatom, atom);
	}
	
	protected String toSmiles() {
		try {
			return getMolecule().toFormat("smiles");
		} catch (Exception e) {
			// Any failure while building or converting yields null rather than an exception.
			return null;
		}
	}
	
	protected Structure getStructure(int index) {
		return structure;
	}
	
	protected void connectSuffixes() {
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix suffix = suffixList.get(i);
            // A suffix with no locants first gets them from calcLocants.
            if (suffix.getLocant().size() <= 0) {
                calcLocants(suffix);
            }
            // Reads one locant per multiplicity step; a simple locant picks the copy by its parent
            // and passes -1, a bond locant uses its first locant's copy and passes the second
            // locant's value; a failed addSuffix throws Error, and other locant types are passed
            // over.
            for (int j = 0; j < suffix.getMultiplicity(); j++) {
                Locant locant = suffix.getLocant().getLocant(j);
                Molecule m = null;
                if (locant instanceof SimpleLocant) {
                	m = moleculeList.get(((SimpleLocant)locant).getParent());
                    if (!addSuffix(m, suffix, (SimpleLocant) locant, -1)) {
                        throw new Error("Invalid numbering. (" + locant + ")");
                    }
                } else if (locant instanceof BondNumber) {
                    SimpleLocant l1 = ((BondNumber)locant).getFirstLocant();
                    SimpleLocant l2 = ((BondNumber)locant).getSecondLocant();
                    m = moleculeList.get(l1.getParent());
                    if (!addSuffix(m, suffix, l1, l2.getValue())) {
                        throw new Error("Invalid numbering. (" + locant + ")");
                    }
                }
            }
        }
	}
	
    protected void connectLigands() {
        ArrayList<Molecule> substituents = new ArrayList<Molecule>();

        for (int i = 0; i < substituentCount(); i++) {
            Structure s = substituentList.get(i);
            if (s.getLocantInParent() != null) {
            	SimpleLocant l = (SimpleLocant)s.getLocantInParent().getLocant(0);
            	Molecule m = moleculeList.get(l.getParent());
            	// A HeteroAtom is placed at the indexed atom of the chosen copy; any other
            	// substituent is fused into that copy and bonded, with order 1, from its own
            	// locant-1 atom to the target atom.
            	if (s instanceof HeteroAtom) {
            		Structure basicStruc = getStructure(l.getParent());
            		addHeteroAtom(m, basicStruc.getAtomIndex(l.getValue()), (HeteroAtom) s);
				} else {
                    int index = s.getAtomIndex(1);
                    m.fuse(s.buildMolecule());
                    int index2 = getStructure(l.getParent()).getAtomIndex(l.getValue());
                    Util.addBond(m, s.buildMolecule().getAtom(index), m.getAtom(index2), 1);
                }
            } else {
                // Substituents without a parent locant are only collected here and do not join any
                // copy.
                substituents.add(s.buildMolecule());
            }
        }
    }	
	
	protected Molecule getMolecule(int index) {
		// An index past the built copies returns null instead of throwing.
		if (index >= moleculeList.size()) {
			return null;
		} else {
			return moleculeList.get(index);
		}
	}

	protected MolAtom getAtom2(Locant locant1, int locant2, Molecule mol) {
		// Uses locant2 when it is above -1, otherwise the atom after locant1; for locant1 = 3 and
		// locant2 = -1 this is the index for locant 4, and null comes back if the molecule has no
		// such atom.
		int atidx = (locant2 > -1 ? structure.getAtomIndex(locant2) : structure.getAtomIndex(locant1.getValue() + 1));
		try {
			return mol.getAtom(atidx);
		} catch (Exception e) {
			return null;
		}
	}

    protected void addRadicals() {
    	// Radicals are added through the superclass only when the first radical's locants were not
    	// calculated.
    	if (!this.radicals.isEmpty()) {
    		Suffix s = radicals.get(0);
    		if (!s.locantCalculated) {
    			super.addRadicals();
    		}
    	}
    }	
}
