package beldetia.descriptors;

import beldetia.pharmacophore.PFParameters;
import beldetia.pharmacophore.PharmacophoreFingerprint;

import java.io.File;

/**
 * A convenience class for creation of descriptors of hypotheses 
 * (e.g. pharmacophore fingerprints) 
 */


public class MDHypothesisCreator {

	/**
	 * Full names; create() also accepts "Min", "Avg" and "Med".
	 */
	public static final String[] typeNames = {"Minimum", "Average", "Median"};
	public static final String defaultTypeName = "Minimum";


	/**
	 * Creates a MDHypothesisGenerator according to the given type name
	 */
	public static final MDHypothesisGenerator create(String hypothesisTypeName) {
		if (hypothesisTypeName.equals("Minimum") || hypothesisTypeName.equals("Min"))
			return new MDMinHypothesisGenerator();
		if (hypothesisTypeName.equals("Average") || hypothesisTypeName.equals("Avg"))
			return new MDAvgHypothesisGenerator();
		if (hypothesisTypeName.equals("Median") || hypothesisTypeName.equals("Med"))
			return new MDMedHypothesisGenerator();
		else throw new IllegalArgumentException("Unknown hypothesis type name");
	}


	/**
	 * Main method takes 3 arguments: 
	 * <br>- pharmacophore generation settings file for PharmacophoreFingerprint
	 * <br>- input structure file for hypothesis components (all molecules belong to the hypothesis) 
	 * <br>- hypothesis type name
	 */
	public static void main(String[] args) {
		try {
			MDSet ms = new MDSet(1);
			PFParameters par = new PFParameters(new File(args[0]));
			PharmacophoreFingerprint cfp = new PharmacophoreFingerprint(par);
			ms.addDescriptor(cfp);
			MDFileReader r = new MDFileReader(args[1], ms);
			r.setCloneResult(false);
			MDHypothesisGenerator gen = create(args[2]);
			// r.setCloneResult(false) makes the reader return the same set each time; add() clones
			// it, so each component keeps its own values.
			while ((ms = r.next()) != null) {
				System.out.println("read: " + ms.getDescriptor(0));
				gen.add(ms);
			}	
			// generate() runs twice, once for each print.
			System.out.println(gen.generate().getDescriptor(0));
			System.out.println(gen.generate().getDescriptor(0).toDecimalString());
		} catch (Exception e) { e.printStackTrace(); }		
	}
	
}
