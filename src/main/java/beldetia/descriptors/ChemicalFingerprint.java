package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.Aromata;
import beldetia.struc.Molecule;

import java.io.File;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *
 * <code>ChemicalFingerprint</code> provides storage and manipulation of
 * chemical fingerprints implemented as a series of 0-1 values essentially
 * representing a bit string. Internally, a chemical fingerprint is represented
 * as an integer array, with 32 bits packed in an integer.
 *
 */
public class ChemicalFingerprint extends MolecularDescriptor {

	/**
	 * Bit k is stored in fp[k/32] at position 31-k%32, so bit 0 is the top bit of fp[0].
	 */
	protected int []fp = null; // data array to store the chemical fp
	/**
	 * Tanimoto reads this cached count, so every path that changes fp must recompute it.
	 */
	protected int brightness = 0; // sum of the bit values

	/**
	 * empty constructor.
	 */
	public ChemicalFingerprint() { }

	/**
	 * construct a ChemicalFingerprint object with the arrays of proper size.
	 * @param params a CFParameters, contains length and internal size information
	 */
	public ChemicalFingerprint(CFParameters params) {
		super(params);
		fp = new int[params.getInternalSize()];
		clear();
	}

	/**
	 * construct a ChemicalFingerprint object with the arrays of proper size.
	 * @param params a String, determines length and internal size information
	 */
	public ChemicalFingerprint(String params) {
		setParameters(params);
		clear();
	}
	
	public ChemicalFingerprint(ChemicalFingerprint cfp) {
		super(cfp.params); 
		if (cfp.fp != null) {
			fp = new int[cfp.fp.length];
			for (int i=0; i<fp.length; i++) fp[i] = cfp.fp[i];
			brightness = cfp.brightness;
		} else {
			fp = null;
		}
	}
	
	public Object clone() {
		return new ChemicalFingerprint(this);	
	}

	public String getName() {
		return "Chemical fingerprint";
	}

	public String getShortName() {
		return "CF";
	}

	public String getParametersClassName() {
		return "beldetia.descriptors.CFParameters";
	}

	public int getBrightness() {return brightness;}

	/**
	 * set parameters for this chemical fp
	 * @param parameters a CFParameters object to tell which parameter to be used
	 */
	public void setParameters(MDParameters parameters) {
		super.setParameters(parameters);
		// An existing array is kept when it is at least as long, so fp.length can exceed the
		// internal size.
		if (fp == null || fp.length < params.getInternalSize()) {
			fp = new int[params.getInternalSize()];
		}
		clear();
	}

	/**
	 * set parameters to this fingerprint.
	 * @param parameters descriptor parameters in string representation
	 */
	public void setParameters(String parameters) throws MDParametersException {
		if (params == null) {
			super.setParameters(new CFParameters(parameters));
			fp = new int[params.getInternalSize()];
		} else {
			// The existing params object is reparsed, and fp is not reallocated here.
			params.fromString(parameters);
		}
	}

	/**
	 * provide byte array representation of this fp
	 * @return a byte array
	 */
	public byte[] toData() {
        // The buffer belongs to the parameters object, so the next call on any fingerprint sharing
        // it overwrites the result. Ints are written big-endian: 0x01020304 becomes 1,2,3,4. The
        // last byte is never written.
        byte[] d = params.data;
        for (int i=0; i<fp.length; i++) {
        	int v = fp[i];
         	for (int j=3; j>=0; j--) {
         		d[i*4+j] = (byte) (v & 0xff);
				v >>>= 8;
			}
		}
		return d;
	}

	/**
	 * construct bit vectors from a byte array, brightness will be recalculated.
	 * No length-check is executed !!
	 * @param dbRepr byte array representation of the fp
	 */
	public void fromData(byte[] dbRepr) {
		brightness = 0;
		for (int i=0; i<fp.length; i++) {
			int v=0;
			// dbRepr needs at least four bytes per int, or indexing fails.
			for (int j=0; j<4; j++) {
				v <<= 8;
				// Adding 256 and taking the remainder maps a signed byte to 0..255, so -1 becomes
				// 255.
				v += (dbRepr[i*4+j] + 256) % 256;
			}
			brightness += Metrics.calcBitCount(v);
			fp[i] = v;
		}
	}

	/**
	 * clear (nullify) this fp completely
	 */
	public final void clear() {
		for (int i=0; i<fp.length; i++) {
			fp[i] = 0;
		}
		brightness = 0;
	}
	
	/**
	 * provide string representation of this fp, equivalent to <tt>toDecimalString()</tt>
	 * @return a string
	 */
	public final String toString() {
		return toDecimalString();	
	}
	
	/**
	 * provide decimal string representation of the bit string,
	 * integer words are separated with tabs.
	 * @return a string
	 */
	public final String toDecimalString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<fp.length; i++) {
			if (sb.length()>0) sb.append('\t');
			// Words with the top bit set print as negative numbers.
			sb.append(fp[i]);
		}
		return sb.toString();
	}
	
	public String toBinaryString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<params.getLength(); i++) {
			sb.append(get(i));
			// A bar follows every 8 bits.
			if((i+1)%8 == 0) sb.append('|');
		}
		return sb.toString();
	}
	
	/**
	 * read fp from string representation provided by <tt>toString()</tt>
	 * @param cfp a String for the descriptor values.
	 */
	public final void fromString(String cfp) throws ParseException {
		CFParameters p = (CFParameters)params;
		clear();
		try {
			brightness = 0;
			// Tabs and spaces both separate words, and tokens beyond fp.length are ignored. A null
			// string is reported as too short.
			StringTokenizer st = new StringTokenizer(cfp, "\t ");
			for (int i=0; i<fp.length; i++) {
				fp[i] = Integer.parseInt(st.nextToken());
				brightness += Metrics.calcBitCount(fp[i]);
			}
		}
		catch (NullPointerException npe) {
			throw new ParseException(cfp+" too short", 0);
		}
		catch (NoSuchElementException nse) {
			throw new ParseException(cfp+" too short", 0);
		}
		catch (NumberFormatException nfe) {
			throw new ParseException(cfp+" contains invalid numbers", 0);
		}
	}
	
	/**
	 * provide 0-1 representation of the descriptor
	 * @return the float[] representation of the descriptor
	 */
	public final float[] toFloatArray() {
		float[] toReturn = new float[params.getLength()];
		for (int a=0; a<toReturn.length; a++) {
			toReturn[a] = (float)(get(a));
		}
		return toReturn;
	}

	/**
	 * set the descriptor according to the provided 0-1 values.
	 * Values are rounded before being set.
	 * @param descr a float[] object containing a 0-1 representation of the descriptor
	 */
	public void fromFloatArray(float[] descr) throws RuntimeException {
		clear();
		int bc=0;
		// Rounding maps 0.4 to 0 and 0.6 to 1, but 1.6 rounds to 2 and throws. Bits are only ever
		// set, which is why clear runs first.
		for (int i=0; i<descr.length; i++) set(bc++, Math.round(descr[i]));
		calcBrightness();
	}

	/**
	 * set the specified bit position (labelled by <tt>cellIndex</tt>) to the value given.
	 * @param cellIndex position of the bit within the <tt>fp</tt> object.
	 * @param value new value of the specified bit of the <tt>fp</tt>.
	 */
	private void set(int cellIndex, int value) throws RuntimeException {
		// A zero leaves the bit unchanged, so callers must start from a cleared array.
		if (value==0) return;
		else if (value==1) fp[cellIndex/32] |= 1 << (31-cellIndex%32);
		else throw new RuntimeException("Value out of range, should be 0 or 1.");
	}
	
	/**
	 * get the 0-1 value for a given bit
	 * @param cellIndex position of the bit within the <tt>fp</tt> object
	 * @return value of the specified bit of the <tt>fp</tt> object
	 */
	private int get(int cellIndex) {
		return ((fp[cellIndex/32] & (1 << (31-cellIndex%32))) == 0 ? 0 : 1);
	}

	private void calcBrightness() {
		brightness = 0;
		for (int i=0; i<fp.length; i++) brightness += Metrics.calcBitCount(fp[i]);
	}
	
	public String[] generate(Molecule m) throws MDGeneratorException {
		try {
			return ((CFParameters)params).generate(m, this);
		} catch (NullPointerException ne) {
			ne.printStackTrace();
			throw new MDGeneratorException("Parameters are not set properly.");
		}
	}
	
	private static final String[] metrics = new String[] {"Tanimoto", "Euclidean"};
	private static final float[] defaultThresholds = new float[] {0.2f, 10.0f};
	private int defaultMetricIndex = 0;
	
	public String[] getDissimilarityMetrics() {
		return metrics;
	}
	
	public float[] getDefaultDissimilarityMetricThresholds() {
		return defaultThresholds;
	}

	public int getDefaultMetricIndex() {
		return defaultMetricIndex;
	}
	
	public float getDefaultThreshold(int metricIndex) {
		return defaultThresholds[metricIndex];
	}

	/**
	 * count the number of common bits set
	 */
	public int getCommonBitCount(ChemicalFingerprint f) {
		int x = 0;
		for (int i=0; i<fp.length; i++) {
			x += Metrics.calcBitCount(fp[i] & f.fp[i]);
		}
		return x;
	}

	/**
	 * return Tanimoto distance of two fp's. If parameters specify that asymmetric coefficient should be used,
	 * the value of the parameters will be used.
	 */
	public float getTanimoto(ChemicalFingerprint f) {
		int x=0;
		int y=brightness;
		int z=f.brightness;
		for (int i=0; i<fp.length; i++) {
			x += Metrics.calcBitCount(fp[i] & f.fp[i]);
		}		
		if (params.isAsymmetric()) {
			float alpha = params.getAsymmetryFactor();
			// alpha weights bits found only in this fingerprint, and 1-alpha weights bits found
			// only in f. With x=2, y=4, z=6 and alpha 0.5 this gives 1-2/5=0.6.
			return 1.0f - x / (alpha*(y-x) + (1.0f-alpha)*(z-x) + (float)x);
		} else {
			// With x=2, y=4, z=6 this gives 1-2/8=0.75. Two empty fingerprints give 0/0, which is
			// NaN.
			return  1.0f - (float) x / ((float)(y+z-x));
		}
	}

	public float getEuclidean(ChemicalFingerprint f) {
		boolean norm = params.isNormalized();
		int x = 0; int y = 0; int z = 0;
		for (int i=0; i<fp.length; i++) {
			x += Metrics.calcBitCount(fp[i] ^ f.fp[i]);
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		// x is the Hamming distance, so 4 differing bits give 2. Normalizing two empty
		// fingerprints gives NaN.
		return norm?(float)(Math.sqrt(x)/(Math.sqrt(y) + Math.sqrt(z))):(float)Math.sqrt(x);
	}

	public float getWeightedEuclidean(ChemicalFingerprint f) {
		boolean norm = params.isNormalized();
		float x = 0.0f; int y = 0; int z = 0;
		float[] w = params.getWeights();
		for (int i=0; i<fp.length; i++) {
			int fi = fp[i] ^ f.fp[i];
			// Bits are read from the low end while bi counts down, so w[i*32+bi] matches the bit
			// order of get. w needs at least fp.length*32 entries.
			for (int bi=31; bi>=0; bi--) {
				x += w[i*32+bi] * (fi & 1);
				fi >>= 1;
			}
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		return norm?(float)(Math.sqrt(x)/(Math.sqrt(y) + Math.sqrt(z))):(float)Math.sqrt(x);
	}


	public float getAsymmetricEuclidean(ChemicalFingerprint f) {
		boolean norm = params.isNormalized();
		float x = 0.0f; int y = 0; int z = 0;
		float a = params.getAsymmetryFactor();
		for (int i=0; i<fp.length; i++) {
			int f1i = fp[i]; int f2i = f.fp[i];
			for (int bi=31; bi>=0; bi--) {
				int b1 = (f1i & 1), b2 = (f2i & 1);
				f1i >>= 1; f2i >>= 1;
				// A bit set only here adds a, and a bit set only in f adds 1-a.
				if (b1 != b2)  x += (b1 == 1 ? a : 1.0f-a);
			}
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		return norm?(float)(Math.sqrt(x)/(Math.sqrt(y) + Math.sqrt(z))):(float)Math.sqrt(x);
	}

	public float getWeightedAsymmetricEuclidean(ChemicalFingerprint f) {
		boolean norm = params.isNormalized();
		float x = 0.0f; int y = 0; int z = 0;
		float[] w = params.getWeights();
		float a = params.getAsymmetryFactor();
		for (int i=0; i<fp.length; i++) {
			int f1i = fp[i]; int f2i = f.fp[i];
			for (int bi=31; bi>=0; bi--) {
				int b1 = (f1i & 1), b2 = (f2i & 1);
				f1i >>= 1; f2i >>= 1;
				if (b1 != b2)  x += w[i*32+bi] * (b1 == 1 ? a : 1.0f-a);
			}
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		return norm?(float)(Math.sqrt(x)/(Math.sqrt(y) + Math.sqrt(z))):(float)Math.sqrt(x);
	}

	public float getDissimilarity(Object fp2) {
		return getDissimilarity(fp2, params.getCurrentMetricIndex());
	}
	
	
	/**
	 * return the dissimilarity of two fp's according to the given parametrized metric
	 * (Tanimoto or one of the Euclidean variants).
	 * @param fp2 another fingerprint
	 * @return value of the dissimilarity; an <tt>IllegalArgumentException</tt> is thrown for an invalid metric.
	 */
	public float getDissimilarity(Object fp2, int metricIndex) {
		// Side effect: this changes the current metric of the shared parameters object.
		params.setCurrentParametrizedMetric(metricIndex);
		int mi = params.getInternalMetricIndex();
		switch (mi) {
			case 0: {
				return getTanimoto((ChemicalFingerprint)fp2);
			}
			case 1: {
				boolean w = params.isWeighted();
				boolean a = params.isAsymmetric();
				if (!w & !a) return getEuclidean((ChemicalFingerprint)fp2);
				if (w & !a) return getWeightedEuclidean((ChemicalFingerprint)fp2);
				if (!w & a) return getAsymmetricEuclidean((ChemicalFingerprint)fp2);
				if (w & a) return getWeightedAsymmetricEuclidean((ChemicalFingerprint)fp2); 
			}
		}
		throw new IllegalArgumentException("Invalid metricIndex ("+metricIndex+") passed to ChemicalFingerprint.getDistance()");
	}

	public float getLowerBound(Object fp2) {
		return 0.0f;
	}

	public static int[] cfphistogram = new int[100];
	public boolean isSubSetOf(ChemicalFingerprint f) {
		for(int i=0; i<fp.length; i++) {
			// Counts, in a static array shared by all instances, the first word where this
			// fingerprint has a bit that f lacks.
			if((fp[i] & f.fp[i]) != fp[i]) {cfphistogram[i] ++; return false;} 
		}
		return true;
	}
	
	
	public static void main(String[] argv) {
		try {
		 ChemicalFingerprint cfp = new ChemicalFingerprint(new CFParameters(new File("cfp.xml")));
		 Molecule m = MolImporter.importMol("C[N+](C)(C)C(=O)C1=CC=CC=C1");
		 Aromata ar = new Aromata();
		 ar.setMol(m);
		 ar.aromatize(true, true, 0, 0, 2, false);
		 m.setPropertyObject("aromata", ar);
		 cfp.generate(m);
		System.out.println(cfp.toString());
		ChemicalFingerprint cp = (ChemicalFingerprint)cfp.clone();
		cp.clear();
		cp.fromString(cfp.toString());
		 System.out.println(cp.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
