/*
 * Builds one or more copies of an amine group and attaches substituents to their atoms. getMol
 * turns the dictionary value into SMILES, repeats it mul times as separate fragments, adds
 * optional atom labels from numbering, and records the first mul atoms in atomList. Before the
 * first build, getMolecule moves substituents located by an AzaLocant from lower in the tree into
 * this amine, stopping at nested Amines. connectLigands then fuses each substituent and bonds it
 * to an amine atom chosen by the AzaLocant parent, by radical locants, or by default the first
 * copy.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;

public class Amine extends SimpleStructure {

	// ---------------------------------------------------------------
	// Variable definitions
	// ---------------------------------------------------------------
	private int mul = 0;
	/**
	 * Filled by getMol with the first mul atoms of the imported molecule; connectLigands picks
	 * bond targets from it by position.
	 */
	private ArrayList<MolAtom> atomList = new ArrayList<>();
	
	
	// atom labels of the amine groups, written into the cxsmiles
	private LocantList numbering;
	
	public Amine(String value, int mul, String name) {
		super(value, name);
		this.mul = mul; 
	}
	
	public Structure cloneStructure() {
	  Amine newStructure = new Amine(value, mul, name);
	  cloneProperties(newStructure);
	  return newStructure;
	}
	
	// ---------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------

	public Molecule getMolecule(){
	    // Children are rearranged and the RGroup is added only before the molecule is first built.
	    if(molecule == null) {
	        int count = substituentCount();
	        for(int i=0;i<count;i++){
	            addChildToAmineGroup(substituentList.get(i), this);
	        }
	        // With no substituents and several amine groups, one RGroup lists neighbours 1 to mul;
	        // mul 3 gives entries 1, 2 and 3.
	        if (count == 0 && mul > 1) {
	        	RGroup rg = new RGroup(1);
	        	for (int i = 0; i < mul; i++) {
	        		rg.addNeighbour(i+1, 1);
	        	}
	        	rgroups.add(rg);
	        }
	    }
	    return super.getMolecule();
	}

	protected Molecule getMol() throws IOException {
		String smiles = RingUtil.dictFormatToSmiles(value);
		// The atom map is read from the full string before anything after the first space is cut
		// off.
		setAtomMap(smiles);
		if (smiles.indexOf(' ') > 0) {
			smiles = smiles.substring(0, smiles.indexOf(' '));
		}
		// this is the multiplication of the amine group
		String val = smiles;
		// Copies are joined with '.', so mul 2 with smiles N gives N.N, two disconnected
		// fragments.
		for (int i = 1; i < mul; i++) {
			val += "."+smiles;
		}
		// this is the numbering string
		if (numbering != null) {
			// Each locant becomes one CXSMILES atom label separated by ';'; locants a and b give '
			// |$a;b$|'.
			String num = "|$";
			for (int i = 0; i < numbering.size(); i++) {
				num += numbering.getLocant(i).toString()+";";
			}
			num = num.substring(0, num.length()-1); // remove last ;
			num += "$|";
			val += " " + num;
		}
		
		Molecule molecule = MolImporter.importMol(val, "cxsmiles");
		for (int i = 0; i < mul; i++) {
			atomList.add(molecule.getAtom(i));
		}
		return molecule;
	}
	
	private static boolean addChildToAmineGroup(Structure struc, Amine amine){

		if (struc instanceof Amine) {
	        return false;
	    }

	    // i advances only when the child stayed, since a moved child is removed and the next one
	    // shifts into slot i.
	    for(int i=0;i<struc.substituentCount();){
	        if(addChildToAmineGroup(struc.getSubstituent(i), amine)){
	        }
	        else {
	            i++;
	        }
	    }

	    if(struc.getLocantInParent() != null && struc.getLocantInParent().getLocant(0) instanceof AzaLocant && 
	        (!(struc.parent instanceof SimpleStructure) || !hasAzane(((SimpleStructure)struc.parent).getName()))){
	        struc.parent.removeSubstituent(struc);
	        amine.addSubstituent(struc);
	        return true;
	    }
	    return false;
	}
	
	private static boolean hasAzane(String s) {
		// Matches only after the first character: methanamine has amin at 6 and counts, but amine
		// has it at 0 and does not.
		return s.indexOf("amin") > 0 || s.indexOf("imin") > 0
			   || s.indexOf("amid") > 0|| s.indexOf("imid") > 0;
	}
	
	protected void getAtomNumbers(IntVector vec) {
		if (!atomMap.isEmpty()) {
			super.getAtomNumbers(vec);
		} else { // this is the case when substituent is intramol-linked
			// With mul 2 this adds 1 and 2.
			for (int i = 0; i < mul; i++) {
				vec.add(i+1);
			}
		}
	}
	
	protected void connectLigands() {
		for (int i = 0; i < substituentCount(); i++) {
			Structure struc = substituentList.get(i);
			// handle if the radical of the substituent is the parent atom
			Molecule mol = struc.buildMolecule();
			molecule.fuse(mol);
			int index = 1;
			// This local mul is the bond order and hides the field; a radical ending in = or #
			// raises it to 2 or 3.
			int mul = 1; // one bond is the default bond
			if (!struc.radicals.isEmpty()) {
				// one atom is linked with the locant (special case when there is
				// no azane in the substituent name
				index = struc.radicals.get(0).getLocant().getLocant(0).getValue();
				String rad = struc.radicals.get(0).getValue();
				if (rad.endsWith("=")) {
					mul = 2;
				}
				if (rad.endsWith("#")) {
					mul = 3;
				}
			}
			// Space-separated children with neither an AzaLocant nor a radical are fused but get
			// no bond.
			if (struc.getLocantInParent() != null && 
					struc.getLocantInParent().getLocant(0) instanceof AzaLocant) {
				// The AzaLocant's parent number picks which amine copy in atomList gets the bond.
				AzaLocant locant = (AzaLocant)struc.getLocantInParent().getLocant(0);
				int parent = locant.getParent();
				molecule.add(new MolBond(atomList.get(parent),
						mol.getAtom(struc.getAtomIndex(index)), mul));
			} else if (!struc.radicals.isEmpty()) {
				LocantList list = struc.radicals.get(0).getLocant();
				// The j-th radical locant bonds to the j-th amine copy, so the list is read as at
				// most one locant per copy.
				for (int j = 0; j < list.size(); j++) {
					index = ((SimpleLocant)list.getLocant(j)).getValue();
					molecule.add(new MolBond(atomList.get(j),
							mol.getAtom(struc.getAtomIndex(index)), mul));
				}
			} else if (!struc.spaceSeparated) {
				// this case is linked with its first amine group
				molecule.add(new MolBond(atomList.get(0),
						mol.getAtom(struc.getAtomIndex(index)), mul));
			}
		}
	}
	
	protected void storeStereoData(){
	      // Stereo data come from the first substituent when one exists, otherwise from the amine
	      // itself.
	      Structure struc = substituentCount() > 0 ? getSubstituent(0) : this;
	      super.addStereoData2(struc);
	}
	
	
	public LocantList getNumbering() {
		return numbering;
	}
	
	public void setNumbering(LocantList numbering) {
		this.numbering = numbering;
	}
	
	protected int addBonds(Molecule mol, Structure s,
			int index, boolean spaceSep, int locantindex){
		// To skip the space separated child if it is more than one amine group
	    if (mul > 1 && spaceSep) {
	    	// A space-separated child of a multiple amine gets no bonds here, and 0 is returned.
	    	return 0;
	    }
	    
	    return super.addBonds(mol, s, index, spaceSep, locantindex);
	}
}
