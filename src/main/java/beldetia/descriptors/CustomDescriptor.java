package beldetia.descriptors;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A descriptor of user given values: a bit string, an integer array or a float array (see
 * CDParameters). Values are held as floats.
 */
public class CustomDescriptor extends MolecularDescriptor {

    private float[] values = new float[0];

    public CustomDescriptor() {
    }

    /**
     * @param type CDParameters.BINARY_DESCRIPTOR, INTEGER_DESCRIPTOR or FLOAT_DESCRIPTOR
     * @param length number of values
     */
    public CustomDescriptor(int type, int length) {
        CDParameters p = new CDParameters(type);
        p.setLength(length);
        setParameters(p);
    }

    public CustomDescriptor(CustomDescriptor c) {
        super(c);
        values = c.values.clone();
    }

    public Object clone() {
        return new CustomDescriptor(this);
    }

    public String getName() {
        return "Custom descriptor";
    }

    public String getShortName() {
        return "CD";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.CDParameters";
    }

    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        values = new float[params.getLength()];
    }

    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            setParameters(new CDParameters(parameters));
        } else {
            params.fromString(parameters);
            values = new float[params.getLength()];
        }
    }

    private int type() {
        return ((CDParameters)params).getDescrType();
    }

    /**
     * Sets the values from position at on.
     */
    public void set(int at, float[] v) {
        System.arraycopy(v, 0, values, at, v.length);
    }

    /**
     * Big-endian words: float bits for float descriptors, ints otherwise; a binary descriptor
     * packs 32 values in a word, the first value in the top bit.
     */
    public byte[] toData() {
        int[] words = words();
        byte[] d = new byte[words.length * 4];
        for (int i = 0; i < words.length; i++) {
            int v = words[i];
            for (int j = 3; j >= 0; j--) {
                d[i * 4 + j] = (byte)(v & 0xff);
                v >>>= 8;
            }
        }
        return d;
    }

    private int[] words() {
        if (type() == CDParameters.BINARY_DESCRIPTOR) {
            int[] w = new int[(values.length + 31) / 32];
            for (int i = 0; i < values.length; i++) {
                if (values[i] != 0) {
                    w[i / 32] |= 1 << (31 - i % 32);
                }
            }
            return w;
        }
        int[] w = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            w[i] = type() == CDParameters.FLOAT_DESCRIPTOR ? Float.floatToIntBits(values[i])
                                                           : Math.round(values[i]);
        }
        return w;
    }

    public void fromData(byte[] data) {
        int n = data.length / 4;
        for (int i = 0; i < n; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v = (v << 8) | (data[i * 4 + j] & 0xff);
            }
            if (type() == CDParameters.BINARY_DESCRIPTOR) {
                for (int b = 0; b < 32 && i * 32 + b < values.length; b++) {
                    values[i * 32 + b] = (v & (1 << (31 - b))) != 0 ? 1f : 0f;
                }
            } else if (i < values.length) {
                values[i] = type() == CDParameters.FLOAT_DESCRIPTOR ? Float.intBitsToFloat(v) : v;
            }
        }
    }

    public String toString() {
        return toDecimalString();
    }

    /**
     * The values separated by tabs.
     */
    public String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append('\t');
            if (type() == CDParameters.FLOAT_DESCRIPTOR) {
                sb.append(values[i]);
            } else {
                sb.append(Math.round(values[i]));
            }
        }
        return sb.toString();
    }

    public void fromString(String str) throws ParseException {
        try {
            StringTokenizer st = new StringTokenizer(str, "\t ");
            for (int i = 0; i < values.length; i++) {
                values[i] = Float.parseFloat(st.nextToken());
            }
        } catch (NullPointerException e) {
            throw new ParseException(str + " too short", 0);
        } catch (NoSuchElementException e) {
            throw new ParseException(str + " too short", 0);
        } catch (NumberFormatException e) {
            throw new ParseException(str + " contains invalid numbers", 0);
        }
    }

    public float[] toFloatArray() {
        return values.clone();
    }

    public void fromFloatArray(float[] v) {
        values = v.clone();
    }

    private static final String[] metrics = new String[] {"Tanimoto", "Euclidean"};
    private static final float[] defaultThresholds = new float[] {0.2f, 10.0f};

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public float getDissimilarity(Object b) {
        return getDissimilarity(b, params.getCurrentMetricIndex());
    }

    /**
     * Tanimoto: 1 - sum(xy) / (sum(x^2) + sum(y^2) - sum(xy)), 0 for two zero descriptors.
     * Euclidean: optionally weighted, optionally normalized by the sum of the two lengths.
     */
    public float getDissimilarity(Object b, int metricIndex) {
        float[] o = ((CustomDescriptor)b).values;
        params.setCurrentParametrizedMetric(metricIndex);
        switch (params.getInternalMetricIndex()) {
            case 0: {
                double xy = 0, xx = 0, yy = 0;
                for (int i = 0; i < values.length; i++) {
                    xy += values[i] * o[i];
                    xx += values[i] * values[i];
                    yy += o[i] * o[i];
                }
                double den = xx + yy - xy;
                return den == 0 ? 0f : (float)(1 - xy / den);
            }
            case 1: {
                float[] w = params.isWeighted() ? params.getWeights() : null;
                double d = 0, xx = 0, yy = 0;
                for (int i = 0; i < values.length; i++) {
                    double diff = values[i] - o[i];
                    d += (w != null ? w[i] : 1) * diff * diff;
                    xx += values[i] * values[i];
                    yy += o[i] * o[i];
                }
                if (params.isNormalized()) {
                    double den = Math.sqrt(xx) + Math.sqrt(yy);
                    return den == 0 ? 0f : (float)(Math.sqrt(d) / den);
                }
                return (float)Math.sqrt(d);
            }
        }
        throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex +
                                           ") passed to CustomDescriptor.getDissimilarity()");
    }
}
