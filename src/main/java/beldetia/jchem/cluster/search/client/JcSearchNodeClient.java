/*
 * Client-side handle on a node's search feature: createJcSearchNodeWorker asks the held
 * JcSearchNode stub for a remote worker, and remove is the callback
 * JcSearchNodeWorkerClient.dispose uses to drop itself from workerList. main is a test driver that
 * runs one matching thread per processor of a remote node.
 */
package beldetia.jchem.cluster.search.client;

import beldetia.jchem.cluster.JChemNode;
import beldetia.jchem.cluster.JChemNodeFeatureClient;
import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

public class JcSearchNodeClient extends JChemNodeFeatureClient {

	private JcSearchNode jcSearchNode;
	private List workerList = new LinkedList();
	
	public JcSearchNodeClient() throws IOException {
		// only to specify the exception
	}

	/**
	 * Returns the constant -1; main takes the processor count from the remote node instead.
	 */
	public int getAvailableProcessors() throws IOException {
		return -1;
	}
	
	/**
	 * jcSearchNode must be set first; in the shown code only main assigns it.
	 */
	public JcSearchNodeWorker createJcSearchNodeWorker() throws RemoteException {
		return jcSearchNode.createWorker();
	}

	void remove(JcSearchNodeWorkerClient jcSearchNodeWorkerClient) {
		workerList.remove(jcSearchNodeWorkerClient);
	}
	
	// test
	
	public static void main(String[] args) throws Exception {
		Molecule m1 = new MolHandler("c1ccccc1").getMolecule();
		Molecule m2 = new MolHandler("Brc1ccccc1").getMolecule();
		final Molecule[] mols = new Molecule[] { m1, m2 };

		String host = args[0];
		int port = Integer.parseInt(args[1]);
		
		// The node manager at host:port hands out the node's stub.
		JChemNode remote = (JChemNode) NodeManager.getRemoteStub(host, port);
		JcSearchNodeClient node = new JcSearchNodeClient();
		node.jcSearchNode = remote.getJcSearchNode();
				
		// If the remote node reports 0, no threads start and 0 hits are printed.
		final int cpuNr = remote.getAvailableProcessors();
		List threads = new LinkedList();
		// A one-element array lets the anonymous threads share and lock one counter.
		final int[] hitCount = new int[1];
		for (int i = 0; i < cpuNr; i++) {
			final JcSearchNodeWorker worker = node.createJcSearchNodeWorker();
			// Queries alternate m1 and m2 and search types cycle 0 to 4, e.g. worker 6 gets m1 and
			// type 1.
			worker.setQuery(mols[i % mols.length]);
			worker.setSearchType(i % 5);
			
			Thread t = new Thread() {
				public void run() {
					try {
						// Each thread makes 1000 calls, alternating m1 and m2 as cxsmiles strings.
						for (int i = 0; i < 1000; i++) {
							boolean hit = worker.isMatching(
								mols[i % mols.length].toFormat("cxsmiles"));
							
							if (hit) {
								synchronized(hitCount) {
									hitCount[0]++;
								}
							}
						}
					} catch (Throwable tbl) {
						tbl.printStackTrace();
					} finally {
						try {
							worker.dispose();
						} catch (Throwable tbl) {
							tbl.printStackTrace();
						}
					}
				}
			};
			
			t.start();
			threads.add(t);
		}
		// Joining every thread before printing makes the total final.
		for (int i = 0; i < threads.size(); i++) {
			((Thread) threads.get(i)).join();
		}
		System.out.println(hitCount[0] + " hit(s)");
	}
	
}
