/*
 * Holds a private worker list, initialized empty, alongside a reapWorkers method.
 */
package beldetia.jchem.cluster;

import java.util.ArrayList;
import java.util.List;

public class JChemNodeFeatureClient {

	private List workerList = new ArrayList();
	
	public void reapWorkers() {
		
	}
}
