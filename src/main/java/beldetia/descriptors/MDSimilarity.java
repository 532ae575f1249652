package beldetia.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * The queries (descriptor sets of query molecules or hypotheses) that molecules are compared
 * with, and the descriptor-metric pairs used for the comparison. A molecule's dissimilarity for
 * a descriptor and metric is its smallest dissimilarity to any query; it is similar when that
 * value is within the threshold of the pair, for one or all of the pairs as set.
 */
public class MDSimilarity {

    private final List queries = new ArrayList();
    /** Used pairs: {descriptor index, metric index}. */
    private final List pairs = new ArrayList();
    private final List thresholds = new ArrayList();
    private boolean allMetrics = false;
    private boolean allDescriptors = false;
    private boolean componentWise = false;

    /**
     * Adds every set of the reader as a query.
     */
    public void addQueries(MDReader r) throws MDReaderException {
        for (MDSet s = r.next(); s != null; s = r.next()) {
            addQuery((MDSet)s.clone());
        }
    }

    public void addQuery(MDSet query) {
        queries.add(query);
    }

    public int getNrOfQueries() {
        return queries.size();
    }

    public MDSet getQuery(int i) {
        return (MDSet)queries.get(i);
    }

    /**
     * Compares by the given metric of the given descriptor, with the given threshold.
     */
    public void useMetric(int descrIndex, int metricIndex, float threshold) {
        pairs.add(new int[] {descrIndex, metricIndex});
        thresholds.add(Float.valueOf(threshold));
    }

    /** A molecule must be within the threshold of every metric of a descriptor. */
    public void passWithAllMetrics() {
        allMetrics = true;
    }

    /** A molecule is within a descriptor's limits if it is within one of its metrics. */
    public void passWithOneMetric() {
        allMetrics = false;
    }

    /** A molecule must be similar by every descriptor. */
    public void passWithAllDescriptors() {
        allDescriptors = true;
    }

    /** A molecule is similar if it is similar by one descriptor. */
    public void passWithOneDescriptor() {
        allDescriptors = false;
    }

    /**
     * With component-wise comparison only the descriptor and metric asked for are computed.
     */
    public void setComponentWise(boolean componentWise) {
        this.componentWise = componentWise;
    }

    /**
     * @return the dissimilarity of the set to the given query by a descriptor and metric
     */
    public float getDissimilarity(MDSet s, int query, int descrIndex, int metricIndex) {
        MolecularDescriptor q = getQuery(query).getDescriptor(descrIndex);
        return s.getDescriptor(descrIndex).getDissimilarity(q, metricIndex);
    }

    /**
     * @return the smallest dissimilarity of the set to the queries by a descriptor and metric
     */
    public float getDissimilarity(MDSet s, int descrIndex, int metricIndex) {
        float min = Float.MAX_VALUE;
        for (int q = 0; q < queries.size(); q++) {
            min = Math.min(min, getDissimilarity(s, q, descrIndex, metricIndex));
        }
        return min;
    }

    /**
     * @return whether the set is similar to the queries by the used descriptor-metric pairs
     */
    public boolean isSimilar(MDSet s) {
        int nDescr = 0;
        for (int i = 0; i < pairs.size(); i++) {
            nDescr = Math.max(nDescr, ((int[])pairs.get(i))[0] + 1);
        }
        for (int d = 0; d < nDescr; d++) {
            Boolean byDescr = null;
            for (int i = 0; i < pairs.size(); i++) {
                int[] p = (int[])pairs.get(i);
                if (p[0] != d) {
                    continue;
                }
                boolean in = getDissimilarity(s, d, p[1]) <= ((Float)thresholds.get(i)).floatValue();
                byDescr = Boolean.valueOf(byDescr == null ? in
                                          : (allMetrics ? byDescr.booleanValue() && in
                                                        : byDescr.booleanValue() || in));
            }
            if (byDescr == null) {
                continue;
            }
            if (allDescriptors && !byDescr.booleanValue()) {
                return false;
            }
            if (!allDescriptors && byDescr.booleanValue()) {
                return true;
            }
        }
        return allDescriptors;
    }
}
