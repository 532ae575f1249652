/*
 * Groups an ordered array of molecular descriptors into one set. The set is built from type names
 * through the descriptor factory, and each descriptor can optionally get parameters parsed from
 * strings or files. `generate` fills every component from the same molecule, and the components
 * combine into one dissimilarity value. The set can also be flattened into a single custom
 * descriptor. That descriptor concatenates the component values and scaling hypotheses, and it is
 * cached in `custom` after the first call.
 */
package beldetia.descriptors;

import beldetia.stat.Diffable;
import beldetia.struc.Molecule;

import java.io.File;

public class MDSet implements Diffable
{
    public float dissim;

    /**
     * Builds one descriptor per type name, in the same order, so the set size equals
     * componentTypes.length.
     */
    public static MDSet newInstance(String componentTypes[])
    {
        MDSet mdSet = new MDSet(componentTypes.length);
        for (int i = 0; i < mdSet.size(); i++) {
            MolecularDescriptor md = MolecularDescriptor.newInstance(componentTypes[i]);
            mdSet.setDescriptor(i, md);
        }

        return mdSet;
    }

    /**
     * For each component, reflectively creates the parameters class the descriptor names, parses
     * params[i] into it and attaches it. params needs an entry per component. Any reflection
     * failure returns null instead of a partly configured set.
     */
    public static MDSet newInstance(String componentTypes[], String params[])
    {
        MDSet mdSet = MDSet.newInstance(componentTypes);
        for (int i = 0; i < mdSet.size(); i++) {
            MolecularDescriptor md = mdSet.getDescriptor(i);
            Class p;
            try {
                p = Class.forName(md.getParametersClassName());
                MDParameters param = (MDParameters)p.newInstance();
                param.fromString(params[i]);
                md.setParameters(param);
            }
            catch (ClassNotFoundException ce) {
                return null;
            }
            catch (InstantiationException ie) {
                return null;
            }
            catch (IllegalAccessException iae) {
                return null;
            }
        }

        return mdSet;
    }

    public static MDSet newInstance(String componentTypes[], File params[])
    {
        MDSet mdSet = MDSet.newInstance(componentTypes);
        for (int i = 0; i < mdSet.size(); i++) {
            MolecularDescriptor md = mdSet.getDescriptor(i);
            Class p;
            try {
                p = Class.forName(md.getParametersClassName());
                MDParameters param = (MDParameters)p.newInstance();
                // A null file leaves that component with freshly created default parameters, which
                // are still attached.
                if (params[i] != null)
                    param.fromFile(params[i]);
                md.setParameters(param);
            }
            catch (ClassNotFoundException ce) {
                ce.printStackTrace();
                return null;
            }
            catch (InstantiationException ie) {
                ie.printStackTrace();
                return null;
            }
            catch (IllegalAccessException iae) {
                iae.printStackTrace();
                return null;
            }
        }
        
        return mdSet;
    }

    private int id;
    private String naturalId;
    private MolecularDescriptor descriptors[];
    private MDSetParameters parameters;
    /**
     * Flattened form built lazily by toCustomDescriptor and reused on later calls.
     */
    private MDSet custom;

    {
        naturalId = null;
        descriptors = null;
        parameters = null;
        custom = null;
    }

    public MDSet()
    {
    }

    /**
     * Each descriptor is cloned, but the parameters object is shared with other and the cached
     * custom form is not carried over. other must have a non-null descriptor array.
     */
    public MDSet(MDSet other)
    {
        dissim = other.dissim;
        id = other.id;
        naturalId = other.naturalId;
        parameters = other.parameters;
        descriptors = new MolecularDescriptor[other.descriptors.length];
        for (int i = 0; i < descriptors.length; i++)
            descriptors[i] = (MolecularDescriptor)other.descriptors[i].clone();
    }

    public MDSet(int nComponents)
    {
        descriptors = new MolecularDescriptor[nComponents];
        setParameters(new MDSetParameters(nComponents));
    }

    public MDSet(int nComponents, int nUserData)
    {
        descriptors = new MolecularDescriptor[nComponents];
        setParameters(new MDSetParameters(nComponents));
    }

    public Object clone()
    {
        return new MDSet(this);
    }

    /**
     * The first call sizes a single CustomDescriptor to the sum of the component lengths. Later
     * calls only overwrite its values, so component lengths must stay the same between calls.
     * Example: components of length 3 and 5 are written at offsets 0 and 3 into 8 values.
     */
    public MDSet toCustomDescriptor()
    {
        if (custom == null) {
            custom = new MDSet(1);
            int length = 0;
            for (int i = 0; i < descriptors.length; i++) {
                length += descriptors[i].getParameters().getLength();
            }
            custom.addDescriptor(new CustomDescriptor(2, length));
        }

        CustomDescriptor cd = (CustomDescriptor)custom.descriptors[0];
        int at = 0;
        for (int i = 0; i < descriptors.length; i++) {
            cd.set(at, descriptors[i].toFloatArray());
            at += descriptors[i].getParameters().getLength();
        }
        
        // concatenate the components' scaling hypotheses
        float sh[] = new float[at];
        // Offsets advance by the declared parameter length, so each scaling hypothesis lands in
        // the same slots as its component values.
        at = 0;
        for (int i = 0; i < descriptors.length; i++) {
            float ca[] = descriptors[i].getParameters().getScalingHypothesis().toFloatArray();
            System.arraycopy(ca, 0, sh, at, ca.length);
            at += descriptors[i].getParameters().getLength();
        }
        CustomDescriptor scalDescr = new CustomDescriptor(2, at);
        scalDescr.fromFloatArray(sh);
        cd.getParameters().setScalingHypothesis(scalDescr);

        return custom;
    }

    public void setSize(int nComponents, int nUserData)
    {
        descriptors = new MolecularDescriptor[nComponents];
    }

    public void setSize(int nComponents)
    {
        descriptors = new MolecularDescriptor[nComponents];
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setNaturalId(String id)
    {
        naturalId = id;
    }

    public String getNaturalId()
    {
        return naturalId;
    }

    public void setParameters(MDSetParameters params)
    {
        parameters = params;
    }

    public MDSetParameters getParameters()
    {
        return parameters;
    }

    /**
     * Replaces the whole array with a one-element array rather than appending. Default parameters
     * with weight 1 are created only when none are set yet.
     */
    public void addDescriptor(MolecularDescriptor descriptor)
    {
        if (parameters == null) {
            parameters = new MDSetParameters();
            parameters.setSize(1);
            parameters.setWeight(0, 1.0F);
        }

        descriptors = new MolecularDescriptor[1];
        descriptors[0] = descriptor;
    }

    public void setDescriptors(MolecularDescriptor descriptors[])
    {
        this.descriptors = descriptors;
    }

    public void setDescriptor(int componentIndex, MolecularDescriptor md)
    {
        descriptors[componentIndex] = md;
    }

    /**
     * A set with no descriptor array reports size zero instead of failing.
     */
    public int size()
    {
        return (descriptors == null) ? 0 : descriptors.length;
    }

    public MolecularDescriptor getDescriptor(int index)
    {
        return descriptors[index];
    }

    public void generate(Molecule mol)
        throws MDGeneratorException
    {
        for (int i = 0; i < descriptors.length; i++)
            descriptors[i].generate(mol);
    }

    /**
     * With one component, returns that component's dissimilarity unsquared. Otherwise returns the
     * weighted sum of squared component dissimilarities, with no square root. Example: weights 0.5
     * and 2 with dissimilarities 0.2 and 0.1 give 0.5*0.04 + 2*0.01 = 0.04. other must list its
     * components in the same order.
     */
    public float getDissimilarity(Object o)
    {
        MDSet other = (MDSet)o;
        if (descriptors.length == 1) {
            return descriptors[0].getDissimilarity(other.descriptors[0]);
        }
        float d = 0;
        for (int i = 0; i < descriptors.length; i++) {
            float di = descriptors[i].getDissimilarity(other.descriptors[i]);
            d += parameters.weights[i] * di * di;
        }

        return d;
    }

    /**
     * Zero is a bound that holds for any pair, so it never excludes a candidate.
     */
    public float getLowerBound(Object o)
    {
        return 0;
    }

    public void setUserData(float userData[])
    {
    }

    public void setUserData(int dataIndex, float userData)
    {
    }

    public float getUserData(int index)
    {
        return 0;
    }

    public float[] getUserData()
    {
        return null;
    }
}
