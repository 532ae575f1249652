package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlchemistTreeViewInteractiveDataProvider implements AlchemistTreeViewDataProvider {

	/**
	 * Property key constants. The class body shown never reads them.
	 */
	public static final String PROPERTY_KEY_VIRTUAL_CHILDREN_IN_FILE_LEVEL = "MetabolizerTreeViewInteractiveDataProvider_ChildrenInFileLevel";
	public static final String PROPERTY_KEY_VIRTUAL_CHILDREN_IN_FILE = "MetabolizerTreeViewInteractiveDataProvider_ChildrenInFile";
	public static final String PROPERTY_KEY_VIRTUAL_CHILDREN_INDEX_FILE = "MetabolizerTreeViewInteractiveDataProvider_ChildrenIndexFile";
	
	/**
	 * Indicates whether to calculate dominant products for a synthesis.
	 */
	private boolean calcuateDominance = false;
	
    /**
     * The library file path, which contains the metabolic reactions. 
     */
    private String libraryPath = null;
    
    /**
     * The substrate list of the synthetic process. 
     */
    private Molecule[] substrates = null;
    
    /**
     * The metabolizer, which is used to generate the whole metabolic tree. 
     */
    private Metabolizer metabolizer = null;
    
    /**
     * Holds the reaction count: the array length for the reaction constructors, or the count from
     * open, which adds to the existing value.
     */
    private int molCount = 0;
    
    private int current = 0;
    
    private AlchemistProgressMonitor pMon = null;
    
    private boolean canceled = false;
    
	/**
	 * Creates a new instance of data provider.
	 */
	public AlchemistTreeViewInteractiveDataProvider(String libraryPath, Molecule[] substrates) {
        this.libraryPath = libraryPath;
        this.substrates = substrates;
	}
	
	public AlchemistTreeViewInteractiveDataProvider(String libraryPath, Molecule[] substrates, boolean calcuateDominance) {
        this.libraryPath = libraryPath;
        this.substrates = substrates;
		
		this.calcuateDominance = calcuateDominance;
	}
	
	public AlchemistTreeViewInteractiveDataProvider(RxnMolecule[] reactions){
		try {
			this.libraryPath = null;
			molCount = reactions.length;
			// On failure an error is shown and metabolizer stays null. With a null libraryPath it
			// is never built later, so later calls return no nodes.
			this.metabolizer = new Metabolizer(0, reactions, true);
		} catch (MetabolizerException e) {
			AlchemistError.showError("Can not initialize Metabolizer", e);
		}
	}
	
	public AlchemistTreeViewInteractiveDataProvider(RxnMolecule[] reactions, boolean calcuateDominance){
		try {
			this.libraryPath = null;
			molCount = reactions.length;
			this.metabolizer = new Metabolizer(0, reactions, true);
			this.calcuateDominance = calcuateDominance;
		} catch (MetabolizerException e) {
			AlchemistError.showError("Can not initialize Metabolizer", e);
		}
	}
	
	public Metabolizer getMetabolizer() {
		return this.metabolizer;
	}
	
	public void close(){
		this.substrates = null;
		this.libraryPath = null;
		this.metabolizer = null;
	}
	
	public AlchemistMoleculeTreeNode[] updateSubstrate(String oldSynthesisCode, Molecule mol) {
		// Only the first substrate whose code matches, ignoring case, is replaced. A substrate
		// with no SYNTHESIS_CODE is skipped.
		List<Molecule> list = new ArrayList<Molecule>(Arrays.asList(substrates));
		boolean changed = false;
		for (int i = 0; i < list.size() && !changed; i++) {
			if (list.get(i).getProperty("SYNTHESIS_CODE") != null && list.get(i).getProperty("SYNTHESIS_CODE").equalsIgnoreCase(oldSynthesisCode)) {
				// The new molecule takes over the old code so existing tree nodes keep pointing to
				// it.
				mol.setProperty("SYNTHESIS_CODE", oldSynthesisCode);
				list.set(i, mol);
				changed = true;
			}
		}
		substrates = list.toArray(new Molecule[0]);
		// The node is regenerated even when no substrate matched, although the list is left
		// unchanged.
		return generateSubstrate(mol, oldSynthesisCode);
	}
	
	public AlchemistMoleculeTreeNode[] addSubstrate(Molecule mol) {
		List<Molecule> list = new ArrayList<Molecule>(Arrays.asList(substrates));
		list.add(mol);
		substrates = list.toArray(new Molecule[0]);
		return generateSubstrate(mol, null);
	}
	
	/**
	 * Generates the new substrate. 
	 * 
	 * @return the node of the substrate and its virtual child node.
	 */
	private AlchemistMoleculeTreeNode[] generateSubstrate(Molecule mol, String oldSynthesisCode) {
		List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();
		
		if (metabolizer == null)
			initializeMetabolizer();
		
		if (metabolizer == null)
			return new AlchemistMoleculeTreeNode[0];
		try {
			// Level count 0 gives only the substrate itself, not its metabolites.
			metabolizer.setLevelCount(0);
			metabolizer.setSubstrates(new Molecule[] {mol});
			metabolizer.setGeneratingSubstrates(true);
			
			Molecule[] res = metabolizer.next();
			if (res != null){
				// Only the first result is used. Its code is forced back to the old one on update.
				AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(res[0]);
				if (oldSynthesisCode != null)
					node.setUniqueID(oldSynthesisCode);
				list.add(node);
				// Creates a fake node, to indicate there are children
				AlchemistMoleculeTreeNode virtualNode = new AlchemistMoleculeTreeNode(new Molecule());
				virtualNode.setUniqueID("virtual" + node.getUniqueID());
				virtualNode.setParentID(node.getUniqueID());
				virtualNode.setProduction(0F);
				list.add(virtualNode);
			}
		} catch (MetabolizerException e) {
			AlchemistError.showError("Metabolizer failed", e);
		}
		return list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
	}
	
	public void removeSubstrate(String synthesisCode) {
		List<Molecule> list = new ArrayList<Molecule>(Arrays.asList(substrates));
		
		boolean changed = false;
		for (int i = 0; i < list.size() && !changed; i++) {
			if (list.get(i).getProperty("SYNTHESIS_CODE") != null && list.get(i).getProperty("SYNTHESIS_CODE").equalsIgnoreCase(synthesisCode)) {
				// The loop stops after the first removal, so duplicate codes keep their other
				// copies.
				list.remove(i);
				changed = true;
			}
		}
		
		substrates = list.toArray(new Molecule[0]);
	}

	public AlchemistMoleculeTreeNode[] getTreeData(AlchemistMoleculeTreeNode parentNode, AlchemistProgressMonitor progressMonitor) {
		
		String parentSynthesisCode = parentNode == null ? null : parentNode.getUniqueID();
		List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();
		canceled = false;
		
		if (metabolizer == null)
			initializeMetabolizer();
		
		if (metabolizer == null)
			return new AlchemistMoleculeTreeNode[0];
		
		// set up the progress monitor
		this.pMon = progressMonitor;
		if (this.pMon != null){
			metabolizer.setProgressMonitor(this.pMon);
		}
		
		try {
			// Without a real parent, substrates are processed at level 0. The text "null" is
			// treated as no parent, since codes may have been stored as that string.
			metabolizer.setLevelCount(parentSynthesisCode == null || parentSynthesisCode.equalsIgnoreCase("null") ? 0 : 1);
			// Expanding a node starts from its full stored reaction, with the saved properties,
			// not just the product.
			metabolizer.setSubstrates(parentNode == null ? substrates : new Molecule[] {parentNode.getReaction()});
			metabolizer.setGeneratingSubstrates(true);
			
			// generate the tree data, until the metabolization is canceled
			while (metabolizer.hasMoreLevel() && !canceled) {
				while (!metabolizer.isCurrentLevelEnded() && !canceled) {
					Molecule[] res = metabolizer.next();
					if (res != null) {
						int resLength = res.length;
						for (int i = 0; i < resLength && !canceled; i++){
							
							// add the node to the list
							AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(res[i]);
							
							list.add(node);
							
							// Creates a fake node, to indicate there are children
							AlchemistMoleculeTreeNode virtualNode = new AlchemistMoleculeTreeNode(new Molecule());
							virtualNode.setUniqueID("virtual" + node.getUniqueID());
							virtualNode.setParentID(node.getUniqueID());
							virtualNode.setProduction(0F);
							list.add(virtualNode);
						}
					}
				}
				metabolizer.nextLevel();
			}
		} catch (MetabolizerException e) {
			AlchemistError.showError("Metabolizer failed", e);
			// Setting canceled here keeps the monitor from being marked done after a failure.
			canceled = true;
		}
		
		if(this.pMon != null && !canceled){
			// stop the progress bar
			this.pMon.setDone(true);
		}
		
		return list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
	}
	
	/**
	 * Returns without building when there is no library path. The caller then returns no nodes
	 * unless a reaction constructor set one.
	 */
	private void initializeMetabolizer() {
		if(libraryPath == null)
			return;
		
		this.current = 0;
		
		MolImporter importer = null;
		try {
			importer = new MolImporter(libraryPath);
			List<RxnMolecule> list = new ArrayList<RxnMolecule>();
			Molecule mol = null;
			mol = importer.read();
			while(mol != null && !canceled){
				// Every record in the library must be a reaction, or the cast throws a
				// ClassCastException that is not caught here.
				list.add((RxnMolecule)mol);
				current++;
				mol = importer.read();
			}
			RxnMolecule[] reactions = list.toArray(new RxnMolecule[list.size()]);
			this.metabolizer = new Metabolizer(0, reactions, true);
		} catch (IOException e){
			AlchemistError.showError("Can not initialize Metabolizer", e);
			this.canceled = true;
		} catch (MetabolizerException e) {
			AlchemistError.showError("Can not initialize Metabolizer", e);
			this.canceled = true;
		} finally {
			if (importer != null) {
				try {
					importer.close();
				} catch (IOException e) {
					// nothing more to do with the library importer
				}
			}
		}
	}
	
	/**
	 * Opens the data provider. 
	 */
	public void open(){
		if(libraryPath != null){
			MolImporter importer = null;
			try {
				importer = new MolImporter(libraryPath);
				// This only counts records. The importer is closed afterwards, and each call adds
				// to molCount again.
				while(importer.read() != null) {
					molCount++;
				}
			} catch (IOException e) {
				AlchemistError.showError("Can not open data provider", e);
				canceled = true;
			} finally {
				if (importer != null) {
					try {
						importer.close();
					} catch (IOException e) {
						// nothing more to do with the counting importer
					}
				}
			}
		}
	}
	
	public void setSubstrates(Molecule[] substrates) {
		this.substrates = substrates;
	}
	
	public boolean isCalcuateDominance() {
		return calcuateDominance;
	}
	
	public void setCalcuateDominance(boolean calcuateDominance){
		this.calcuateDominance = calcuateDominance;
	}
}
