/*
 * Computes a dissimilarity score between two molecules from up to three stack arguments. An
 * optional descriptor/metric spec is resolved against a table of descriptor pairs that is built on
 * first use. A missing first molecule comes from the 'mol' callback, and a missing descriptor
 * falls back to the "CF" entry. Both descriptors are then generated and compared. Each table entry
 * holds two descriptor instances, so each molecule is generated into its own instance while both
 * share one default parameter object.
 */
package beldetia.jep.function;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jep.DissimilarityFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Computes the dissimilarity of two molecules using a molecular descriptor
 * and one of its metrics.
 */
public class Dissimilarity extends DissimilarityFunction {

    /**
     * Maps each descriptor name, and the capital letters of that name, to the same two-element
     * descriptor array. It is transient and filled by initDescriptors on first use.
     */
    private transient Hashtable molecularDescriptorTable = null;

    /**
     * Constructor. Descriptors can be referred to by their name or by the
     * capital letters of their name.
     */
    public Dissimilarity() {
        super(null, null);
    }


    /**
     * <pre>
     * Parameters: [descriptor[:metric] or molecule,] [molecule,] molecule
     * The last parameter is the second molecule. The first molecule is
     * taken from the parameters or else from the 'mol' top variable.
     * Without a descriptor, the "CF" descriptor with its default metric
     * is used.
     * </pre>
     */
    public void run(Stack s) throws ParseException {
        if (curNumberOfParameters > 3) 
            throw new ParseException
                ("More than 3 parameters: " + curNumberOfParameters);
        if (curNumberOfParameters == 0)    
            throw new ParseException("No parameters.");

        Molecule mol1 = null;
        Molecule mol2 = null;
        MolecularDescriptor[] mds = null;
        int mi = -1;
        Object p = s.pop();
        // The last argument is always the second molecule, whatever the argument count.
        mol2 = getMolecule(p); // 3rd or last
        if (curNumberOfParameters == 3) {
            p = s.pop();
            mol1 = getMolecule(p); // 2nd
        }
        if (curNumberOfParameters >= 2) {
            // With two arguments, this one is either a descriptor spec or the first molecule. With
            // three, it must be a known descriptor key, or a ParseException follows.
            p = s.pop(); // 1st
            if (p instanceof String) {
                String spec = (String)p;
                int k = spec.indexOf(":");
                // Text before the first colon is the table key and text after it names the metric;
                // for example, spec "A:b" gives key "A" and metric name "b".
                String key = (k == -1) ? spec : spec.substring(0, k);
                if (molecularDescriptorTable == null) initDescriptors();
                mds = (MolecularDescriptor[])molecularDescriptorTable.get(key);
                if (mds != null)
                    mi = (k == -1) ? mds[0].getDefaultMetricIndex() : 
                        mds[0].getMetricIndex(spec.substring(k + 1));
            }
            // A string that matches no key is passed on to getMolecule, so with two arguments it
            // is loaded as a molecule source.
            if (mds == null && mol1 == null) mol1 = getMolecule(p);
            if (mds == null && (mol1 == null || curNumberOfParameters == 3)) 
                throw new ParseException("Invalid parameter: " + p);
        }

        // Without a first molecule from the arguments, the 'mol' callback supplies it; if that is
        // null, UNDECIDED is pushed instead of a score.
        if (mol1 == null) {
            mol1 = (Molecule)callback("mol", null);
            if (mol1 == null) { s.push(UNDECIDED); return; }
        }

        if (mds == null) { // default descriptor
            if (molecularDescriptorTable == null) initDescriptors();
            // Relies on the table holding a "CF" key, either as a listed name or as the capitals
            // of one.
            mds = (MolecularDescriptor[])molecularDescriptorTable.get("CF");
            mi = mds[0].getDefaultMetricIndex();
        }

        // Each molecule is generated into its own descriptor instance so the two results can be
        // compared; generator failures become ParseException.
        try {
            mds[0].generate(mol1);
            mds[1].generate(mol2);
        } catch (MDGeneratorException e) {
            throw new ParseException(e.toString());
        }
        // The metric index, chosen from the first descriptor, is applied to the pair.
        double dissimilarity = mds[0].getDissimilarity(mds[1], mi);
        s.push(new Double(dissimilarity));
    }

    private static Molecule getMolecule(Object p) throws ParseException {
        if (p instanceof Molecule) return (Molecule)p;
        // A String is treated as a molecule source loaded through ConfigTools, and I/O errors
        // become ParseException.
        if (p instanceof String) {
            try {
                return ConfigTools.getTargetMolecule((String)p);
            } catch (IOException e) {
                throw new ParseException(e.toString());
            }
        }
        throw new ParseException("Illegal argument: " + p);
    }

    private void initDescriptors() throws ParseException {
        molecularDescriptorTable = new Hashtable();
        if (descriptors != null) {
            for (int i = 0; i < descriptors.length; i++) {
                String name = descriptors[i];
                MolecularDescriptor[] mds = new MolecularDescriptor[]{ 
                    MolecularDescriptor.newInstance(name),
                    MolecularDescriptor.newInstance(name)
                };
                // Both instances get the same parameter object, created by reflection from the
                // class name the descriptor reports.
                try { // setting up the default parameters
                    String paramName = mds[0].getParametersClassName();
                    Class paramClass = Class.forName(paramName);
                    MDParameters params = (MDParameters)paramClass.newInstance();
                    mds[0].setParameters(params);
                    mds[1].setParameters(params);
                } catch (Exception e) { throw new ParseException(e.toString()); }

                molecularDescriptorTable.put(name, mds);
                // Registers the capitals as an alias, so a name "AbcDef" is also stored under
                // "AD". A later name with the same capitals overwrites that alias.
                String cname = extractCapitals(name);
                if (cname.length() > 0)    
                    molecularDescriptorTable.put(cname, mds);
            }
        }
    }

    private static String extractCapitals(String str) { 
        StringBuffer buffer = new StringBuffer(); 
        int len = str.length(); 
        for (int i = 0; i < len; i++) { 
            char c = str.charAt(i); 
            if (Character.isUpperCase(c)) buffer.append(c); 
        }
        return new String(buffer); 
    }
}
