package beldetia.clustering;

import beldetia.clustering.chemistry.Compound;
import beldetia.clustering.chemistry.Fingerprint;

import java.util.Vector;

/**
 * ACompoundInTheSpace extends a common compound object
 * with properties required for cluster analysis.
 * <p>
 * These required data are: compound`s cluster index,
 * index of the clusters it belongs to, coordinates of
 * the compound in the chemical space, elements of the
 * neighbourhood of the compound, the distance range of
 * the compound.
 */
final class ACompoundInTheSpace extends Compound{
	
	//   R O O T  - - - - - - - - - - - - - - - - - - - - - - -
	
	/** distance of the compound
	 */
	public float distance = 0;
	
	//   I N S T A N C E   D A T A   - - - - - - - - - - - - - -

	/** index of the compound in the chemical space
	 * the index of the cluster the compound
	 * currently belongs to
	 */
	private int index = -1;

	/** neighbourhood of the compound
	 */
	private Vector neighbours = new Vector();
	
	/**
	 * Incremented once per constructor and decremented in finalize; being an instance field it
	 * never rises above 1 on one object.
	 */
	private int compounds = 0;
	
	//------------------------------------------------

	private int elemCount = 0;
	
	//------------------------------------------------

	/** cluster containing this compound
	 */
	Cluster cluster = null;

	/** binary fingerprint of the compound
	 */
	private Fingerprint fp = null;

	/** averaged fingerprint of a merged compound
	 */
	private float[] fpf = null;

	/** weighted coordinates of the compound
	 */
	private float[] coordinates = null;
	
	
	//   C O N S T R U C T O R S   - - - - - - - - - - - - - - -
	
	/** constructor of the ACompoundInTheSpace
	 * @param clidx cluster index of the compound
	 * @param molno number of the compound in the dataset 
	 * @param fp binary fingerprint of the compound
	 * @param fplen length of the fingerprint
	 * @param crds coordinates in the chemical space
	 */
	public ACompoundInTheSpace(int clidx, int molno, int[] fp,
	int fplen, float[] crds) {
		// Single-compound constructor: elemCount starts at 1, so the distance and averaging
		// methods read fp rather than fpf for this object.
		super(molno);
		index = clidx;
		// A zero fingerprint length leaves fp null, and the fingerprint term is then skipped in
		// wardDistance and distance.
		this.fp = (fplen==0)?null:new Fingerprint(fp, fplen);
		coordinates = crds;
		compounds++;
		elemCount = 1;
	}
	
	/** constructor of the ACompoundInTheSpace
	 * @param clidx cluster index of the compound
	 * @param c1 compound of building a cluster
	 * @param c2 compound of building a cluster
	 */
	public ACompoundInTheSpace(int clidx,
	ACompoundInTheSpace c1, ACompoundInTheSpace c2) {
		// Merged compounds get a negative number derived from the cluster index, e.g. clidx 0
		// gives -1 and clidx 5 gives -6, so they never share a number with a dataset compound
		// (molno >= 0).
		super(-clidx-1);
		index = clidx;
		compounds++;
		// Element counts add up, e.g. 1+1 = 2, then 2+3 = 5; wardDistance and coordWeights use
		// them as weights.
		elemCount = c1.elemCount + c2.elemCount;
		// Must run after elemCount is set and reads only c1 and c2, so fpf and coordinates become
		// the count-weighted means of the two parts.
		coordWeights(c1, c2);
	}

	//   I N S T A N C E   M E T H O D S   - - - - - - - - - - -

	/** sets the cluster index
	 * @param clidx new index value
	 */
	public void setIndex(int clidx) {
		index = clidx;
	}
	
	/** returns the cluster index
	 * @return current index value
	 */
	public int getIndex() {
		return index;
	}
	
	/** returns the similarity to another compound
	 * @param c other compound of the comparison
	 * @return similarity value between 0..1
	 */
	public float similarity(ACompoundInTheSpace c) {
		return Fingerprint.tanimoto(fp, c.fp);
	}
	
	/** returns the Ward.s distance to another compound
	 * @param c other compound of the comparison
	 * (Murtagh.s euclidean variance)
	 */
	public float wardDistance(ACompoundInTheSpace c,
	float fingerprintWeight) {
		// The fingerprint term depends on which side is merged: a single compound uses its 0/1
		// bits, a merged one its averaged fpf.
		float d2 = 0;
		int c2 = c.elemCount;
		if (elemCount==1&&c2==1) {
			if (fp == null) {
			} else {
				d2 += (float)Fingerprint.hamming(fp, c.fp);
			}
		} else
		if (elemCount==1&&c2>1) {
			if (fp == null) {
			} else {
				for (int i=0; i<fp.length(); i++) {
					float prob = ((fp.get(i))?1f:0f)-c.fpf[i];
					d2 += prob*prob;
				}
			}
		} else
		if (elemCount>1&&c2==1) {
			if (fpf == null) {
			} else {
				for (int i=0; i<c.fp.length(); i++) {
					float prob = ((c.fp.get(i))?1f:0f)-fpf[i];
					d2 += prob*prob;
				}
			}
		} else {
			if (fpf == null) {
			} else {
				for (int i=0; i<fpf.length; i++) {
					float diff = fpf[i]-c.fpf[i];
					d2 += diff*diff;
				}
			}
		}
		// Only the fingerprint term is scaled; the coordinate term is added unweighted.
		d2 *= fingerprintWeight;
		if (coordinates != null) {
			d2 += euclideanDistanceSquare(c);
		}
		// Scaled by n1*n2/(n1+n2); e.g. two singletons give factor 0.5, a singleton against a
		// 3-member cluster gives 0.75.
		return (float)(
			Math.sqrt(d2)*(float)elemCount*(float)c2/(float)(elemCount+c2));
	}
		
	/** returns the squared euclidean distance to another compound
	 * @param c other compound of the comparison
	 */
	public float euclideanDistanceSquare(ACompoundInTheSpace c) {
		// Without coordinates the spatial term is 0, so only the fingerprint counts.
		if (coordinates == null) return 0;
		float sum = 0f;
		for (int i=0; i<coordinates.length; i++) {
			float d = coordinates[i]-c.coordinates[i];
			sum += d*d;
		}
		return sum;
	}
	
	/** returns the euclidean distance to another compound
	 * @param c other compound of the comparison
	 */
	public float euclideanDistance(ACompoundInTheSpace c) {
		return (float)Math.sqrt(
			euclideanDistanceSquare(c));
	}
	
	/** returns a weighted distance to another compound
	 * @param c other compound of the comparison
	 * the weighted distance is a distance between
	 * 0..1 * weighting parameter, so the distances
	 * between tho molecules can be fighted
	 * against the user-defined distance value
	 */
	public float distance(
	ACompoundInTheSpace c, float weight) {
		float dtanim = 0f;
		if (fp != null) {
			// Tanimoto distance in 0..1; it is 0 when there is no fingerprint.
			dtanim = 1f-similarity(c);
		}
		// Without coordinates the plain Tanimoto distance is returned, unweighted and not
		// square-rooted.
		if (coordinates == null) return dtanim;

		dtanim *= weight;

		float eucl = euclideanDistanceSquare(c);
		return (float)Math.sqrt(dtanim + eucl);
	}
			
	//------------------------------------------------
	
	public void coordWeights(ACompoundInTheSpace c1, ACompoundInTheSpace c2) {
		int newcount = c1.elemCount+c2.elemCount;
		// Takes its dimension from c1; c2 is expected to have the same layout.
		float[] avg = (c1.coordinates==null)?null:new float[c1.coordinates.length];
		if (c1.fp != null) {
			fpf = new float[c1.fp.length()];
		} else
		if (c1.fpf != null) {
			fpf = new float[c1.fpf.length];
		}
		if (fpf != null) {
			if (c1.elemCount == 1 && c2.elemCount == 1) {
				for (int i=0; i<fpf.length; i++) {
					// Two singletons: each bit becomes 0, 0.5 or 1.
					float sum=(c1.fp.get(i)?1:0)+(c2.fp.get(i)?1:0);
					fpf[i] = sum/(float)newcount;
				}
			} else
			if (c1.elemCount == 1 && c2.elemCount > 1) {
				for (int i=0; i<fpf.length; i++) {
					// The cluster mean is multiplied back by its count to get bit sums before
					// dividing by the new count, e.g. (1 + 3*0.5)/4 = 0.625.
					float sum=(c1.fp.get(i)?1:0)+c2.elemCount*c2.fpf[i];
					fpf[i] = sum/(float)newcount;
				}
			} else
			if (c1.elemCount > 1 && c2.elemCount == 1) {
				for (int i=0; i<fpf.length; i++) {
					float sum=(c2.fp.get(i)?1:0)+c1.elemCount*c1.fpf[i];
					fpf[i] = sum/(float)newcount;
				}
			} else {
				for (int i=0; i<fpf.length; i++) {
					// Equal means are copied unchanged, which avoids rounding drift when both
					// sides agree.
					if (c1.fpf[i] == c2.fpf[i]) {
						fpf[i] = c1.fpf[i];
					} else {
						float sum=c1.elemCount*c1.fpf[i]+c2.elemCount*c2.fpf[i];
						fpf[i] = sum/(float)newcount;
					}
				}
			}
		}
		if (avg != null) {
			for (int i=0; i<avg.length; i++) {
				if (c1.coordinates[i] == c2.coordinates[i]) {
					avg[i] = c1.coordinates[i];
				} else {
					avg[i] = (c1.coordinates[i]*c1.elemCount+
					c2.coordinates[i]*c2.elemCount)/newcount;
				}
			}
		}
		coordinates = avg;
	}



	//------------------------------------------------

	/** returns the cluster of this compound currently
	 * as one element cluster
	 */
	protected Cluster getCluster() {
		return cluster;
	}

	/** returns if this compound has already had
	 * any neighbours or not
	 */
	protected boolean hadNeighbours() {
		// True even when the vector is empty; only false while the field is null.
		return neighbours!=null;
	}
	
	/** returns if this compound has any neighbour
	 */
	protected boolean hasNeighbours() {
		return neighbours!=null?!neighbours.isEmpty():false;
	}

	/** returns the element of the neighbourhood
	 */
	protected Vector neighbours() {
		return neighbours;
	}

	/** returns if the given compound is a neighbour
	 * of this compound or not.
	 */
	public boolean isANeighbour(ACompoundInTheSpace c) {
		// A linear search, since calcNeighbours orders the vector by distance.
		return neighbours.contains(c);
	}

	/** clears the neighbourhood of this compound
	 */
	protected void clearNeighbours() {
		if (neighbours != null)	neighbours.clear();
	}
	
	/** initial setting of the neighbourhood of this
	 * compound, only possible if it had not got any
	 * neighbours before, in such case an exception
	 * is thrown.
	 * <p>
	 * To change the neighbourhood settings the
	 * setNeighbour() or the clearNeighbours() can
	 * be called first.
	 * @param neighbours vector of neighbour compounds
	 */
	protected void initNeighbours(Vector neighbours)
	throws ClusteringException {
		// Throws only when the current neighbourhood is not empty.
		if (hasNeighbours())
			throw new ClusteringException(
			"This compound had got its neighbours already.");
		setNeighbours(neighbours);
	}

	/** set the vector of neighbours,
	 * old neighbours vector is cleared
	 * @param neighbours vector of neighbour compounds
	 */
	protected void setNeighbours(Vector neighbours) {
		// Clears the old vector in place, so anyone else holding that vector sees it emptied too.
		clearNeighbours();
		this.neighbours = neighbours;
	}

	/** calculates the neighbours of the compound
	 * with a given number of elements
	 * and places them into a vector
	 * @param space the chemical space containing the compounds 
	 * @param size the number of nearest neighbours stored
	 */
	protected void calcNeighbours(ChemicalSpace space, int size, float fingerprintWeight) {
		// Keeps the size nearest compounds sorted by ascending Ward distance, with distances[]
		// kept in parallel.
		clearNeighbours();
		float maxDistNeigh = Float.MAX_VALUE;
		float[] distances = new float[size];
		for (int i=0; i<size; i++) {
			distances[i] = Float.MAX_VALUE;
		}
		for (int i=0; i<space.size(); i++) {
			ACompoundInTheSpace e =
				(ACompoundInTheSpace)space.elementAt(i);
			if (e == this) {
				continue;
			}
			float d = wardDistance(e, fingerprintWeight);
			// Until size neighbours are found the bound stays at Float.MAX_VALUE, so every
			// candidate gets in.
			if (d < maxDistNeigh) {
				int j=0;
				boolean added = false;
				do {
					if (distances[j] > d) {
						if (j < neighbours.size()) {
							neighbours.insertElementAt(e, j);
							added = true;
						} else {
							neighbours.add(e);
							added = true;
						}
						if (neighbours.size() > size) {
							// Drops the element pushed past the limit so the list never holds more
							// than size entries.
							neighbours.removeElementAt(size);
						}
						// Shifts the distances right by one, dropping the last, to keep them
						// aligned with neighbours.
						System.arraycopy(distances, j, distances, j+1, size-1-j);
						distances[j] = d;
					}
					j++;
				} while (j < size && !added);
				maxDistNeigh = distances[size-1];
			}
		}
	}
	
	/** returns the nearest neighbour of this compound
	 */
	protected ACompoundInTheSpace getFirstNeighbour(ChemicalSpace space, int size, float fingerprintWeight) {
		if (!hasNeighbours()) {
			calcNeighbours(space, size, fingerprintWeight);
		}
		// A second calculation happens only when the first found nothing; with no other compound
		// firstElement throws.
		if (neighbours.size()==0) {
			calcNeighbours(space, size, fingerprintWeight);
		}
		return (ACompoundInTheSpace)neighbours.firstElement();
	}
	
	/** sets the cluster of this compound
	 */
	protected void setCluster(Cluster cl) {
		cluster = cl;
	}

	//------------------------------------------------
		
	/** returns the coordinates of the compound
	 */
	public float[] coordinates() {
		return coordinates;
	}
	
	/** returns the fingerprint
	 */
	public Fingerprint fingerprint() {
		return fp;
	}
	
	/**
	 * Frees the data needed for distances; after this the distance methods can no longer be called
	 * on this object.
	 */
	public void clearData() {
		fp = null;
		coordinates = null;
	}		

	public String toString() {
		return super.toString();
	}		
		
	/**
	 * Runs only when the garbage collector finalizes the object; the timing is not guaranteed.
	 */
	protected void finalize() {
		clearNeighbours();
		compounds--;
	}

}
