/*
 * Builds tree nodes by reading every record of a molecule file in one pass, rather than generating
 * them. open creates the importer that getTreeData reads and close releases, so open must come
 * before either. getTreeData ignores its parent argument and wraps each record as an
 * already-loaded node. When virtual nodes are enabled, it also marks nodes with no later-read
 * children as unloaded. While reading, a Swing timer reports the importer's position to the
 * progress monitor.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

public class AlchemistTreeViewFileDataProvider implements AlchemistTreeViewDataProvider {

	private File inputFile = null;
	
	private MolImporter importer = null;
	
	private AlchemistProgressMonitor progressMonitor = null;
	
	/**
	 * Milliseconds between progress updates of the Swing timer.
	 */
	private static int PROGRESS_TIMER_INTERVAL = 200;
	
	private boolean addVirtuals = false;
	
	/**
	 * Timer task for changing the display to update the progress bar.
	 */
	private Timer progressTimer = new Timer(PROGRESS_TIMER_INTERVAL, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				// The read position is reported against the task length, which getTreeData sets
				// from the file size in bytes.
				progressMonitor.setTaskValue(importer.tell());
			} catch (IOException ex) {}
		}
	});
	
	public AlchemistTreeViewFileDataProvider(String fileName) {
		this(new File(fileName));
	}
	
	public AlchemistTreeViewFileDataProvider(String fileName, boolean addVirtuals) {
		this(new File(fileName), addVirtuals);
	}
	
	public AlchemistTreeViewFileDataProvider(File inputFile) {
		this(inputFile, false);
	}
	
	public AlchemistTreeViewFileDataProvider(File inputFile, boolean addVirtuals) {
		this.inputFile = inputFile;
		this.addVirtuals = addVirtuals;
	}
	
	@Override
	public void open() throws IOException {
		// Reopening closes the previous importer first, so reading starts again at the beginning
		// of the file.
		if (importer != null)
			close();
		
		importer = new MolImporter(inputFile.getAbsolutePath());
	}
	
	@Override
	public void close() throws IOException {
		// Needs a prior open, since importer is null before it and after close.
		importer.close();
		importer = null;
	}
	
	@Override
	public synchronized AlchemistMoleculeTreeNode[] getTreeData(AlchemistMoleculeTreeNode parentNode, AlchemistProgressMonitor progressMonitor) throws IOException {
		
		// set up the progress monitor
		if (progressMonitor != null){
			this.progressMonitor = progressMonitor;
			this.progressMonitor.reset();
			this.progressMonitor.setTaskLength(inputFile.length());
			progressTimer.start();
		}
		
		List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();
		
		// Maps each code to its node's list index, and drops a code once a later record names it
		// as parent. Example: reading A, then B with parent A, leaves only B, so only B gets a
		// virtual child. A repeated code keeps the index of its last record.
		Map<String, Integer> virtualMap = new HashMap<String, Integer>();
		try {
			Molecule mol = importer.read();
			while (mol != null){
				// add the node to the list
				AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(mol);
				node.setChildrenLoaded(true);
				virtualMap.put(node.getUniqueID(), list.size());
				if (node.getParentID() != null){
					virtualMap.remove(node.getParentID());
				}
				list.add(node);
				mol = importer.read();
			}
		} catch (IOException ex) {
			// The timer is stopped before rethrowing, so it does not go on polling the importer.
			progressTimer.stop();
			throw ex;
		}
		
		// Each remaining node is flagged unloaded with depth 0 and gets a placeholder child whose
		// code is "virtual" plus its own, the prefix that isLeaf(true) checks.
		if(addVirtuals){
			Iterator<String> it = virtualMap.keySet().iterator();
			while(it.hasNext()){
				String synthesisCode = it.next();
				AlchemistMoleculeTreeNode node = list.get(virtualMap.get(synthesisCode));
				node.setChildrenLoaded(false);
				node.setChildrenDepth(0);
				
				AlchemistMoleculeTreeNode virtualNode = new AlchemistMoleculeTreeNode(new Molecule());
				virtualNode.setUniqueID("virtual" + node.getUniqueID());
				virtualNode.setParentID(node.getUniqueID());
				list.add(virtualNode);
			}
		}
		
		AlchemistMoleculeTreeNode[] result = list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
		
		if(this.progressMonitor != null){
			// stop the progress bar
			this.progressMonitor.setDone(true);
			progressTimer.stop();
		}
		
		return result;
	}

	@Override
	public AlchemistMoleculeTreeNode[] addSubstrate(Molecule mol) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeSubstrate(String synthesisCode) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public AlchemistMoleculeTreeNode[] updateSubstrate(String oldSynthesisCode, Molecule mol) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

}
