package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates how well a descriptor and metric separate a set of similars (test set, actives) from
 * a set of dissimilars (targets, decoys) when screening with the queries of an MDSimilarity.
 * A molecule is a hit if its dissimilarity to a query is within the threshold.
 * <p>Evaluator functions, with A similars, D dissimilars, Ha similar and Hd dissimilar hits:
 * <ul>
 * <li>Enrichment: (Ha / (Ha + Hd)) / (A / (A + D))</li>
 * <li>SelectivityEffectiveness: weighted harmonic mean of the effectiveness Ha / A and the
 * selectivity Ha / (Ha + Hd): 1 / (alpha / effectiveness + (1 - alpha) / selectivity)</li>
 * <li>ActiveHitDistribution: Ha / A - Hd / D</li>
 * </ul>
 */
public class MDHitEvaluator {

    public String[] evaluatorFunctions = {"Enrichment", "SelectivityEffectiveness",
                                          "ActiveHitDistribution"};

    final MDSimilarity similarity;
    private int currentFunction = 0;
    private float alpha = 0.5f;

    /** Stored dissimilarities per "descriptor:metric": [molecule][query]. */
    private final Map similarValues = new HashMap();
    private final Map dissimilarValues = new HashMap();
    private final Map thresholds = new HashMap();

    private int nSimilars = 0;
    private int nDissimilars = 0;
    private int nSimilarHits = 0;
    private int[] dissimilarHits = new int[0];
    private int nextDissimilarHit = 0;
    private ArrayList[] insertedDissimilars = new ArrayList[0];

    public MDHitEvaluator(MDSimilarity similarity) {
        this.similarity = similarity;
    }

    /**
     * @return the index of the evaluator function of the given name (case ignored), or -1
     */
    public int getEvaluatorFunctionIndex(String name) {
        for (int i = 0; i < evaluatorFunctions.length; i++) {
            if (evaluatorFunctions[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrentEvaluatorFunction(int index) {
        if (index < 0 || index >= evaluatorFunctions.length) {
            throw new IllegalArgumentException("Invalid evaluator function index " + index);
        }
        currentFunction = index;
    }

    public void setSelectivityAsymmetryFactor(float alpha) {
        this.alpha = alpha;
    }

    private static String key(int d, int m) {
        return d + ":" + m;
    }

    /**
     * Reads both sets and stores their dissimilarities to the queries for every descriptor and
     * parametrized metric.
     */
    public void calcDissimilarity(MDReader similars, MDReader dissimilars) throws MDReaderException {
        MDArrayReader s = new MDArrayReader(similars);
        MDArrayReader t = new MDArrayReader(dissimilars);
        similarValues.clear();
        dissimilarValues.clear();
        nSimilars = s.size();
        nDissimilars = t.size();
        MDSet template = s.size() > 0 ? s.getMDSet() : t.getMDSet();
        if (template == null) {
            return;
        }
        for (int d = 0; d < template.size(); d++) {
            int nm = template.getDescriptor(d).getNumberOfMetrics();
            for (int m = 0; m < nm; m++) {
                similarValues.put(key(d, m), values(s, d, m));
                dissimilarValues.put(key(d, m), values(t, d, m));
            }
        }
    }

    private float[][] values(MDReader r, int d, int m) throws MDReaderException {
        r.reset();
        ArrayList rows = new ArrayList();
        int nq = similarity.getNrOfQueries();
        for (MDSet set = r.next(); set != null; set = r.next()) {
            float[] row = new float[nq];
            for (int q = 0; q < nq; q++) {
                row[q] = similarity.getDissimilarity(set, q, d, m);
            }
            rows.add(row);
        }
        r.reset();
        return (float[][])rows.toArray(new float[rows.size()][]);
    }

    /**
     * Screens with stored dissimilarities (see calcDissimilarity).
     * @return the values of all evaluator functions
     */
    public float[] screen(int d, int m, float threshold) {
        return screen(d, m, threshold, (float[][])similarValues.get(key(d, m)),
                      (float[][])dissimilarValues.get(key(d, m)));
    }

    /**
     * Screens computing the dissimilarities from the readers.
     * @return the values of all evaluator functions
     */
    public float[] screen(int d, int m, float threshold, MDReader similars, MDReader dissimilars)
            throws MDReaderException {
        return screen(d, m, threshold, values(similars, d, m), values(dissimilars, d, m));
    }

    private float[] screen(int d, int m, float threshold, float[][] sim, float[][] dis) {
        thresholds.put(key(d, m), Float.valueOf(threshold));
        nSimilars = sim.length;
        nDissimilars = dis.length;
        nSimilarHits = 0;
        for (int i = 0; i < sim.length; i++) {
            if (min(sim[i]) <= threshold) {
                nSimilarHits++;
            }
        }
        int[] hits = new int[dis.length];
        int nh = 0;
        for (int i = 0; i < dis.length; i++) {
            if (min(dis[i]) <= threshold) {
                hits[nh++] = i;
            }
        }
        dissimilarHits = new int[nh];
        System.arraycopy(hits, 0, dissimilarHits, 0, nh);
        nextDissimilarHit = 0;
        int nq = similarity.getNrOfQueries();
        insertedDissimilars = new ArrayList[nq];
        for (int q = 0; q < nq; q++) {
            float maxActive = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < sim.length; i++) {
                if (sim[i][q] <= threshold) {
                    maxActive = Math.max(maxActive, sim[i][q]);
                }
            }
            insertedDissimilars[q] = new ArrayList();
            for (int i = 0; i < dis.length; i++) {
                if (dis[i][q] < maxActive) {
                    insertedDissimilars[q].add(Integer.valueOf(i));
                }
            }
        }
        float[] e = new float[evaluatorFunctions.length];
        for (int f = 0; f < e.length; f++) {
            e[f] = evaluate(f);
        }
        return e;
    }

    private static float min(float[] row) {
        float min = Float.MAX_VALUE;
        for (int i = 0; i < row.length; i++) {
            min = Math.min(min, row[i]);
        }
        return min;
    }

    private float evaluate(int function) {
        float a = nSimilars;
        float ha = nSimilarHits;
        float hd = dissimilarHits.length;
        switch (function) {
            case 0:
                if (ha + hd == 0 || a == 0) {
                    return 0f;
                }
                return (ha / (ha + hd)) / (a / (a + nDissimilars));
            case 1: {
                if (ha == 0) {
                    return 0f;
                }
                float effectiveness = ha / a;
                float selectivity = ha / (ha + hd);
                return 1f / (alpha / effectiveness + (1f - alpha) / selectivity);
            }
            case 2:
                return (a == 0 ? 0f : ha / a) - (nDissimilars == 0 ? 0f : hd / nDissimilars);
            default:
                throw new IllegalArgumentException("Invalid evaluator function " + function);
        }
    }

    /**
     * Sets the threshold so that the given percentage of the similars are hits and screens with
     * it.
     * @return the value of the current evaluator function
     */
    public float evaluateByMetric(int d, int m, float percentage, MDReader similars,
                                  MDReader dissimilars) throws MDReaderException {
        float[][] sim = values(similars, d, m);
        float[][] dis = values(dissimilars, d, m);
        float threshold = 0f;
        if (sim.length > 0) {
            float[] best = new float[sim.length];
            for (int i = 0; i < sim.length; i++) {
                best[i] = min(sim[i]);
            }
            Arrays.sort(best);
            int k = (int)Math.ceil(percentage / 100f * sim.length) - 1;
            threshold = best[Math.max(0, Math.min(k, best.length - 1))];
        }
        return screen(d, m, threshold, sim, dis)[currentFunction];
    }

    /**
     * Histogram of the dissimilarities of all molecules: the first bin counts values below the
     * lower bound, the last bin values above the upper bound, the others split the range between
     * the bounds evenly.
     * @param values receives the n + 1 bin boundaries
     * @return the count of each bin
     */
    public int[] calcMetricDistribution(int d, int m, float lower, float upper, int n,
                                        float[] values) {
        return distribution(lower, upper, n, values, (float[][])similarValues.get(key(d, m)),
                            (float[][])dissimilarValues.get(key(d, m)));
    }

    public int[] calcMetricDistribution(int d, int m, float lower, float upper, int n,
                                        float[] values, MDReader similars, MDReader dissimilars)
            throws MDReaderException {
        float[][] sim = values(similars, d, m);
        float[][] dis = values(dissimilars, d, m);
        nSimilars = sim.length;
        nDissimilars = dis.length;
        return distribution(lower, upper, n, values, sim, dis);
    }

    private static int[] distribution(float lower, float upper, int n, float[] values,
                                      float[][] sim, float[][] dis) {
        float lo = lower;
        float hi = upper;
        float[][][] all = {sim, dis};
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < all[s].length; i++) {
                float v = min(all[s][i]);
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        int inner = Math.max(1, n - 2);
        values[0] = lo;
        for (int i = 0; i <= inner; i++) {
            values[Math.min(n, i + 1)] = lower + (upper - lower) * i / inner;
        }
        values[n] = hi;
        int[] distr = new int[n];
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < all[s].length; i++) {
                float v = min(all[s][i]);
                int bin;
                if (v < lower) {
                    bin = 0;
                } else if (v > upper) {
                    bin = n - 1;
                } else {
                    bin = 1 + Math.min(inner - 1, (int)((v - lower) / (upper - lower) * inner));
                }
                distr[Math.max(0, Math.min(n - 1, bin))]++;
            }
        }
        return distr;
    }

    /**
     * @return the threshold of the last screening by the descriptor and metric
     */
    public float getThreshold(int d, int m) {
        Float t = (Float)thresholds.get(key(d, m));
        return t == null ? Float.NaN : t.floatValue();
    }

    public int getNumberOfSimilars() {
        return nSimilars;
    }

    public int getNumberOfDissimilars() {
        return nDissimilars;
    }

    public int getNumberOfSimilarHits() {
        return nSimilarHits;
    }

    public int getNumberOfDissimilarHits() {
        return dissimilarHits.length;
    }

    /**
     * @return the index of the next dissimilar hit of the last screening, in ascending order
     */
    public int getNextDissimilarHit() {
        return dissimilarHits[nextDissimilarHit++];
    }

    /**
     * @return for each query, the indexes of the dissimilars closer to it than its farthest
     *         similar hit
     */
    public ArrayList[] getInsertedDissimilars() {
        return insertedDissimilars;
    }
}
