/*
 * Holds compounds in the chemical space together with the distance weights, fingerprint size and
 * coordinate dimensions, and answers threshold neighbour queries over them. When useWillett has
 * been called and there are no coordinates, neighbours walks an inverted file of fingerprint bits,
 * so prepareInvertedFile must run first to build it and the checked flags; otherwise every
 * compound is scanned. Both paths skip compounds whose brightness bound already exceeds the
 * threshold before computing the real distance. updateNeighbours keeps each compound's
 * Ward-ordered neighbour list current after two compounds are replaced by a merged one.
 */
package beldetia.clustering;

import beldetia.clustering.chemistry.Fingerprint;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The ChemicalSpace extends common vector
 * and contains compound data. The methods
 * of the class belongs to its semantic vector
 * operations.
 */
public final class ChemicalSpace extends Vector {

	//   C L A S S E S  - - - - - - - - - - - - - - - - - - - -

	private class Column implements Comparable {

		/**
		 * Per fingerprint bit: how many compounds set it, the brightness range of those compounds,
		 * and whether any has been seen yet.
		 */
		int length = 0;
		int smax = 0;
		int smin = 0;
		int index = 0;
		boolean isnew = true;

		public Column(int index) {
			this.index = index;
		}		
		public int compareTo(Object column) {
			return compareTo((Column)column);
		}
		/**
		 * Orders columns by how many compounds set the bit, so after sorting the rarest bits come
		 * first.
		 */
		public int compareTo(Column column) {
			return length - column.length;
		}
		public String toString() {
			return index+". ("+length+") "+smin+"-"+smax;
		}		
	}

	private class InvertedFile {
		public Column[] columns = null;
		InvertedFile(int fpsize, ChemicalSpace space) {
			columns = new Column[fpsize];
			init(space);
		}
		private void init(ChemicalSpace space) {
			Iterator i = space.iterator();
			for (int c=0; c<columns.length; c++) {
				columns[c] = new Column(c);
			}
			// Every compound needs a fingerprint here, since fp.get is called on it for each bit.
			while (i.hasNext()) {
				ACompoundInTheSpace q =
					(ACompoundInTheSpace)i.next();
				Fingerprint fp = q.fingerprint();
				for (int c=0; c<columns.length; c++) {
					if (fp.get(c)) {
						Column col = columns[c];
						col.length++;
						col.smax = col.isnew?fp.brightness():Math.max(col.smax, fp.brightness());
						col.smin = col.isnew?fp.brightness():Math.min(col.smin, fp.brightness());
						col.isnew = false;
					}
				}
			}
			Arrays.sort(columns);
		}
	}
		

	//   I N S T A N C E   D A T A   - - - - - - - - - - - - - -

	private float[] weights;
	private int dimensions;
	private int fpsize;
	private InvertedFile inv = null;
	private BitSet emptyset = null;
	private BitSet checked = null;
	private boolean willett = false;

	//   C O N S T R U C T O R S   - - - - - - - - - - - - - - -

	public ChemicalSpace(float[] weights, int fpsize, int dimensions) {
		super(10000, 10000);
		this.weights = weights;
		this.dimensions = dimensions;
		this.fpsize = fpsize;
		this.willett = willett;
	}

	//   M E T H O D S   - - - - - - - - - - - - - - - - - - - -

	public float[] getWeights() {
		return weights;
	}
	
	public int getFpsize() {
		return fpsize;
	}
	
	public int getDim() {
		return dimensions;
	}

	public float distance(ACompoundInTheSpace c1, ACompoundInTheSpace c2) {
		// With no coordinates this is one minus the Tanimoto similarity; weights[0] only scales
		// the fingerprint part when coordinates exist.
		return c1.distance(c2, weights[0]);
	}

	public void useWillett() {
		willett = true;
	}
	
	public synchronized Collection neighbours(ACompoundInTheSpace c, float threshold) throws Exception {
		Vector neighbours = new Vector();

		if (willett && dimensions == 0) {
			checked.and(emptyset);

			int i, m, it;
			Fingerprint fp = c.fingerprint();
			// m counts the query's set bits visited so far in rarest-first order.
			m = 0;
			for (i=0; i<fpsize; i++) {
				Column col = inv.columns[i];
				boolean used = fp.get(col.index);
				if (used) {
					m++;
					int cb = fp.brightness();
					// lower bound of the distance to any compound having this bit
					int cm = Math.min(cb-m+1, col.smax);
					float lb = 1f-(float)cm/(float)(cb+col.smin-cm);
					if (lb <= threshold) {
						for (it=0; it<size(); it++) {
							// Compounds handled for an earlier column are skipped, so each is
							// tested at most once per call.
							if (checked.get(it)) continue;
							ACompoundInTheSpace q =
								(ACompoundInTheSpace)elementAt(it);
							if (q != c && q.fingerprint().get(col.index)) {
								int cu = Math.min(cb-m+1, q.fingerprint().brightness());
								float tcu = 1f-(float)cu/(float)(cb+q.fingerprint().brightness()-cu);
								if (tcu <= threshold) {
									float dist = distance(q, c);
									if (dist <= threshold) {
										neighbours.add(q);
									}
								}
								checked.set(it);
							}
						}
					} else {
						// When even the bound fails, every compound with this bit is marked
						// handled so later columns skip it.
						for (it=0; it<size(); it++) {
							ACompoundInTheSpace q =
										(ACompoundInTheSpace)elementAt(it);
							if (q.fingerprint().get(col.index)) {
								checked.set(it);
							}
						}
					}
				}
			}
		} else {
			int cb = c.fingerprint().brightness();
			Iterator i = iterator();
			while (i.hasNext()) {
				ACompoundInTheSpace q =
					(ACompoundInTheSpace)i.next();
				if (q == c) continue;
				int qb = q.fingerprint().brightness();
				// Example: cb=10 and qb=4 give min=4 and lb=1-4/10=0.6, so with threshold 0.5 q is
				// dropped without a distance call.
				int min = cb<qb?cb:qb; // upper bound of the common bits
				float lb = 1f-(float)min/(float)(cb+qb-min);
				if (lb <= threshold) {
					float dist = distance(q, c);
					if (dist <= threshold) {
						neighbours.add(q);
					}
				}
			}
		}
		neighbours.trimToSize();
		return neighbours;
	}

	//------------------------------------------------

	public synchronized void clearData(float threshold) {
		for (int i=0; i<elementCount; i++) {
			ACompoundInTheSpace c = (ACompoundInTheSpace)elementData[i];
			c.clearData();
		}
	}

	public void prepareInvertedFile() {
		inv = new InvertedFile(fpsize, this);
		emptyset = new BitSet(size());
		checked = new BitSet(size());
	}
	
	/**
	 * For every list, rem1 and rem2 are removed first and then q is placed by its Ward distance,
	 * so lists stay sorted nearest first.
	 */
	public void updateNeighbours(ACompoundInTheSpace q,
	ACompoundInTheSpace rem1, ACompoundInTheSpace rem2, float fingerprintWeight) {
		for (int i=0; i<size(); i++) {
			ACompoundInTheSpace e =
				(ACompoundInTheSpace)elementAt(i);
			Vector neighbours = e.neighbours();
			if (neighbours != null && neighbours.size() >= 1) {
				for (int j=neighbours.size()-1; j>=0; j--) {
					ACompoundInTheSpace te =
						(ACompoundInTheSpace)neighbours.elementAt(j);
					if (te == rem1 || te == rem2) {
						neighbours.removeElementAt(j);
					}
				}
				// An emptied list gives Float.MAX_VALUE, so q is always added to it.
				float lastDist = neighbours.size()>0?
					e.wardDistance(
						(ACompoundInTheSpace)neighbours.lastElement(),
						fingerprintWeight):Float.MAX_VALUE;
				float newCmpDist = e.wardDistance(q, fingerprintWeight);
				if (newCmpDist < lastDist) {
					int count = neighbours.size();
					// Scans backward from the second-last entry; e.g. distances 1,3,5 and q at 4
					// gives insertion at index 2, and the list grows by one entry, as nothing is
					// dropped from its end.
					for (int j=neighbours.size()-2; j>=0; j--) {
						float prevDist = e.wardDistance(
							(ACompoundInTheSpace)neighbours.elementAt(j),
							fingerprintWeight);
						if (newCmpDist >= prevDist) {
							neighbours.insertElementAt(q, j+1);
							j = -1;
						}
						if (j == 0 && newCmpDist < prevDist) {
							neighbours.insertElementAt(q, 0);
						}
					}
					// With fewer than two entries the loop does not run, so q goes to the front.
					if (count < 2) {
						neighbours.insertElementAt(q, 0);
					}
				}
			}
		}
	}

}
