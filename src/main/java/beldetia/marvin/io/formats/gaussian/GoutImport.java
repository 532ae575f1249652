package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * To import Gaussian outputs.
 */
public class GoutImport extends MolImportModule {
	private MolInputStream istream;
	private int lineCount = 0;
	private boolean connectivityOK = false;
	private BondsFromCoords bondsFromCoords = null;

	/**
	 * Implementation of the MolImportModule method 
	 */
	public void initMolImport(MolInputStream mis) {
		istream = mis;
	}

	/**
	 * Implementation of the MolImportModule method 
	 */
	public boolean readMol(Molecule mol) throws IOException {

		// Clearing first lets one Molecule be reused across records without atoms, bonds or
		// properties from the previous job.
		mol.clearForImport("gout");
		
	    // A fresh bond builder per record; option "b" set to 0 is passed before any coordinates
	    // are read.
	    bondsFromCoords = new BondsFromCoords();
	    bondsFromCoords.initParser();
	    bondsFromCoords.parseOption("b", 0);
    		    
	    lineCount = 1;
		
		// A null route section means the stream ended before three dash lines, so there is no
		// further record.
		String commandLine = getCommandLine();
		if (commandLine == null) {
			return false;
		}
		
		String headerLine = getHeaderLine();
		
		Molecule mSmiles = createMol();
		
		// Without a parsable SMILES title the bonds guessed from coordinates are kept as they are.
		if (fillFromSmiles(headerLine, mSmiles) == null) { // The SMILES string can not be found
			System.err.println("No SMILES string found in header");
			connectivityOK = false;
		} else {
			// Explicit hydrogens are added so the SMILES molecule can match the all-atom geometry
			// atom for atom.
			mSmiles.hydrogenize(true);
			connectivityOK = true;
		}
		
		mol.setDim(3);
		double energy = 0.;	
		// Reads coordinate and energy blocks in turn until either runs out, so the molecule ends
		// up with the last geometry and the last energy found.
		while (findCoordinates(mol) && findEnergy(mol)) {}
		
		mol.setProperty("Energy_unit", "Hartree");
		mol.setProperty("Gaussian_commandline", commandLine);
		mol.setProperty("Gaussian_titleline", headerLine);
		
		if (connectivityOK) {				
			mergeBondTypes(mSmiles, mol);		
		}
		
		return true;
	}
	
	/*
	 * Reads the route section that follows the third line starting with '-'.
	 */
	private String getCommandLine() throws IOException {
		String line = "";
		String commandLine = null;
		
		// first line that starts with '-' in the outputline
		findLineStartingWith("-");

		// second line that starts with '-' in the outputline
		findLineStartingWith("-");

		// third line that starts with '-' in the outputline
		findLineStartingWith("-");

		line = istream.readLine();
		lineCount++;
		if (line == null) {
			return null;
		}
		
		// Gaussian lines begin with a space, so the dash that closes the section is checked at
		// index 1 and the leading character is dropped from each kept line.
		while (!line.startsWith("-", 1)) {
			if (commandLine == null) {
				commandLine = "";
			}
			
			if (line.length() > 1) {
				commandLine += line.substring(1);
			}
			line = istream.readLine();
			lineCount++;
			if (line == null) { // there is no problem; the calculation might be aborted
				return commandLine;
			}
		}
			
		return commandLine;
	}

	/*
	 * Reads the title section that follows the next line starting with '-'.
	 */
	private String getHeaderLine() throws IOException {
		String line = "";
		String headerLine = null;

		// first line that starts with '-' in the outputline
		findLineStartingWith("-");
		line = istream.readLine();
		lineCount++;
		if (line == null) {
			return null;
		}
		
		while (!line.startsWith("-", 1)) {
			if (headerLine == null) {
				headerLine = "";
			}
						
			if (line.length() > 1) {
				headerLine += line.substring(1);
			}
			line = istream.readLine();
			lineCount++;
			if (line == null) { // there is no problem; the calculation might be aborted
				return headerLine;
			}
		}
			
		return headerLine;		
	}

	/*
	 * Skips lines until one has the given prefix after its first character.
	 */
	private String findLineStartingWith(String prefix) throws IOException {
		String line = "";
		
		while (!line.startsWith(prefix, 1)) {
			line = istream.readLine();
			lineCount++;
			if (line == null) {
				return null;
			}
		}
		return line;
	}

	/**
	 * Reads the next orientation block into the molecule.
	 */
	private boolean findCoordinates(Molecule mol) throws IOException {
		String line = "";
		int atomCount = 0;
				
		// A termination or "Initial command" line ends the search, so a block from a following job
		// is never read.
		while (!line.startsWith("Normal termination", 1) && !line.startsWith("Error termination", 1) && !line.startsWith("Initial command", 1)) {
			line = istream.readLine();
			lineCount++;
			if (line == null) {
				return false;
			}
									
			StringTokenizer st = new StringTokenizer(line);
			
			String oName = null; 
						
			// search for "Standard orientation:" or "Z-Matrix orientation:" or "Input orientation:"
			if (st.countTokens() != 2 || (!(oName = st.nextToken()).equals("Standard") && !oName.equals("Z-Matrix") && !oName.equals("Input")) || !st.nextToken().equals("orientation:")) {
				continue;
			}
			
			// skip 4 lines
			line = istream.readLine();
			line = istream.readLine();
			line = istream.readLine();
			line = istream.readLine();
			lineCount += 4;
			if (line == null) {
				return false;
			}
			
			// reading the atoms and coordinates
			int nAtoms = 0;
			line = istream.readLine();
			if (line == null) {
				return false;
			}
			
			st = new StringTokenizer(line);
			// Each row has six tokens: index, atomic number, atomic type, x, y, z. The closing
			// dash line has one token and ends the loop.
			do {
				st.nextToken(); // number of atom
				int atNo = Integer.valueOf(st.nextToken()).intValue(); // atomic number
				st.nextToken();	// atomic type
				double x = Double.valueOf(st.nextToken()).doubleValue(); // x coordinate
				double y = Double.valueOf(st.nextToken()).doubleValue(); // y coordinate
				double z = Double.valueOf(st.nextToken()).doubleValue(); // z coordinate
				// Reusing atoms by index keeps the atom count and order equal to the last block
				// read.
				MolAtom a = mol.reuseAtom(atNo, nAtoms);
				a.setXYZ(x, y, z);
				nAtoms++;

				//next line
				line = istream.readLine();
				st = new StringTokenizer(line == null ? "" : line);

			} while (st.countTokens() > 5);

			mol.endReuse(nAtoms);
			bondsFromCoords.calc(mol);
			
			// saving only the bonds present in the bond table
			BitSet bonds = new BitSet(mol.getBondCount());
			// Only bonds referenced from the lower triangle of the bond table survive; others from
			// the coordinate pass are removed.
			for (int i=0; i < mol.getAtomCount(); i++) {
				for (int j=0; j < i; j++) {
					if (mol.getBtab()[i][j] != -1) {
						bonds.set(mol.getBtab()[i][j]);
					}
				}
			}
			
			// Removal runs from the highest index down so earlier bond indices stay valid while
			// deleting.
			for  (int i = mol.getBondCount()-1; i >= 0; i--) {
				if (!bonds.get(i)) {
					mol.removeEdge(i);
				}		
			}
			
			// stop after the first set of coordinates
			return true;
		}
		return false;
	} 

	/**
	 * Reads the next energy value into the "Energy" property.
	 */
	private boolean findEnergy(Molecule mol) throws IOException {
		String line = "";
		int atomCount = 0;
				
		while (!line.startsWith("Normal termination", 1) && !line.startsWith("Error termination", 1) && !line.startsWith("Initial command", 1)) {
			line = istream.readLine();
			lineCount++;
			if (line == null) {
				return false;
			}
									
			StringTokenizer st = new StringTokenizer(line);
						
			// search for "SCF Done:" 
			if (st.countTokens() > 4 && st.nextToken().equals("SCF") && st.nextToken().equals("Done:")) {
				st.nextToken();	// skip the energy label
				st.nextToken();	// skip "="
				String en =st.nextToken();
				double energy = Double.valueOf(en).doubleValue();
				mol.setProperty("Energy", en);
				return true;
			} else if (st.countTokens() > 1 && st.nextToken().equals("Energy=")) {
				String en = st.nextToken();
				double energy = Double.valueOf(en).doubleValue();
				mol.setProperty("Energy", en);
				return true;				
			}
		}
	return false;
	} 

	/**
	 * @return last line of the gout file
	 * @throws IOException
	 */
	private String findLastLine() throws IOException {
		String line = "";
				
		while (!line.startsWith("Normal termination", 1) && !line.startsWith("Error termination", 1) && !line.startsWith("Initial command", 1)) {
			line = istream.readLine();
			lineCount++;
			if (line == null) {
				return null;
			}
		}
	return line;
	} 

	/**
	 * Implementation of the abstract MolImoprtModule method. It creates a new molecule with dimension zero.
	 * @return the new molecule.
	 */
	public Molecule createMol(){
		Molecule mol = new Molecule();
		mol.setDim(0);
		return mol;
	}
	
	public Molecule fillFromSmiles(String smilesString, Molecule mol){
	    
		Molecule m = createMol();
	    
	    SmilesImport si = new SmilesImport();
	    
	    try {
	    	si.readMol(smilesString, m);
	    	if (m.getAtomCount() == 0)
	    		return null;
	    } catch(java.io.IOException e){
	    	return null;
	    }

		int numAtoms = m.getAtomCount();
		int i;
		
		for (i = 0; i< numAtoms; i++){
			// Only the atomic numbers are copied; the bonds are rebuilt below by the atom indices
			// of the parsed SMILES.
			mol.reuseAtom(m.getAtom(i).getAtno(), i);
		}
		mol.endReuse(numAtoms);
		
		int atomIndex1, atomIndex2, order;
		int numBonds = m.getBondCount();
		for (i = 0; i< numBonds; i++){
			atomIndex1 = m.indexOf(m.getBond(i).getAtom1());
			atomIndex2 = m.indexOf(m.getBond(i).getAtom2());
			order = m.getBond(i).getType();
				
			// The bond order is taken from the SMILES bond type.
			MolBond b = new MolBond(mol.getAtom(atomIndex1), mol.getAtom(atomIndex2), order);
			mol.add(b);
		}

		mol.valenceCheck();
	    
	    return mol;
	}
	
	private void mergeBondTypes(Molecule bondSource, Molecule bondTarget) {
		
		Substructure3DSearch sSS = new Substructure3DSearch();		
		sSS.setMolecules(bondSource, bondTarget);		
		// The match ignores bond types and geometry, so only the atoms and connectivity of the
		// SMILES must map onto the 3D structure.
		sSS.setIgnoreBondType(true);

		sSS.setIgnoreGeometryMatching(true, 0);
		
		if (sSS.findFirst()) {
			// When a match is found, all guessed bonds are replaced by the SMILES bonds. The map
			// takes source atom indices to target atom indices.
			bondTarget.removeAllEdges();

			int[] map = sSS.getResult();
			int numBonds = bondSource.getBondCount();
			for (int i = 0; i< numBonds; i++) {			
				int atomIndex1 = map[bondSource.indexOf(bondSource.getBond(i).getAtom1())];
				int atomIndex2 = map[bondSource.indexOf(bondSource.getBond(i).getAtom2())];
				int order = bondSource.getBond(i).getType();
			
				MolBond b = new MolBond(bondTarget.getAtom(atomIndex1), bondTarget.getAtom(atomIndex2), order);
				bondTarget.add(b);
			}
			
			// Clearing this property marks the bonds as no longer derived from coordinates.
			bondTarget.setProperty("anyBondsFromCoords", null);
		} else { // printing out the target and source molecules when match is not found
			System.err.println("Match NOT found");
			System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			System.err.println(bondSource.toFormat("smiles"));
			System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			System.err.println(bondTarget.toFormat("sdf"));
			System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		}
		
		return;
	}
	
}
