package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * The source of the nodes of a metabolite tree view: a Metabolizer data file
 * or an interactive Metabolizer run on substrates.
 */
public interface AlchemistTreeViewDataProvider {

	void open() throws IOException;

	void close() throws IOException;

	/**
	 * The nodes to be added below the given node; a file provider returns all
	 * the nodes of its file.
	 */
	AlchemistMoleculeTreeNode[] getTreeData(AlchemistMoleculeTreeNode parentNode,
			AlchemistProgressMonitor progressMonitor) throws IOException;

	/**
	 * Adds a substrate and returns its nodes.
	 * @throws UnsupportedOperationException if the provider is not interactive
	 */
	AlchemistMoleculeTreeNode[] addSubstrate(Molecule mol) throws UnsupportedOperationException;

	void removeSubstrate(String synthesisCode) throws UnsupportedOperationException;

	AlchemistMoleculeTreeNode[] updateSubstrate(String oldSynthesisCode, Molecule mol)
			throws UnsupportedOperationException;
}
