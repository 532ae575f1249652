/*
 * Combines several reactant producers into a stream of reactant arrays, with one reactant per
 * producer in the order the producers were added. Producers are registered with addProducer, and
 * the first nextSet call fills the starting set and locks the list. Each nextSet call returns a
 * copy of the pending set and then advances it. Combinatorial matching advances it odometer style,
 * yielding every combination; sequential matching pulls one new reactant from each producer at
 * once. cleanup releases every producer.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.cartridge.servlets.react.Reactant;

import java.io.IOException;

public class ReactantSetProducer {
    public static final int MATCHING_COMBINATORIAL = 0;
    public static final int MATCHING_SEQUENTIAL = 1;

    /**
     * Fixed by the constructor; selects how calcNextSet advances the pending set.
     */
    private int matchingMethod = MATCHING_COMBINATORIAL;
    private ReactantProducer[] reactantProducers;
    /**
     * Pending set to hand out next. It becomes null once a producer was empty at the start or all
     * combinations are used up.
     */
    private Reactant[] nextSet;
    private boolean ignoreErrors;
    /**
     * Set by the first nextSet call; after that addProducer throws IllegalStateException.
     */
    public boolean initialized;

    /** When true indicates that this reactantSetProducer needs to be cleanupped. */
    protected boolean hasSqlProducer;

    public ReactantSetProducer(int matchingMethod, boolean ignoreErrors) {
        this.matchingMethod = matchingMethod;
        this.ignoreErrors = ignoreErrors;
    }

    /**
     * The array grows by one slot per call, so producer order equals call order and fixes each
     * reactant's position in every set.
     */
    public void addProducer(ReactantProducer reactantProducer) {
        if (initialized) {
            throw new IllegalStateException("This "
                    + ReactantSetProducer.class.getName()
                    + "is already initialized, accepts no more producers");
        }
        if (reactantProducers == null) {
            reactantProducers = new ReactantProducer[1];
            reactantProducers[0] = reactantProducer;
        } else {
            int len = reactantProducers.length;
            ReactantProducer[] tmp = new ReactantProducer[len + 1];
            System.arraycopy(reactantProducers, 0, tmp, 0, len);
            tmp[len] = reactantProducer;
            reactantProducers = tmp;
        }
        if (reactantProducer instanceof SqlReactantProducer) {
            hasSqlProducer = true;
        }
    }

    public boolean hasSqlProducer() {
        return hasSqlProducer;
    }

    /**
     * If any producer yields nothing, nextSet becomes null, so nextSet() returns null from its
     * very first call.
     */
    private void initCurrentSet() throws Exception {
        nextSet = new Reactant[reactantProducers.length];
        for (int i = 0; i < reactantProducers.length; i++) {
            ReactantProducer rtantProducer = reactantProducers[i];
            nextSet[i] = getNextReactant(rtantProducer);
            if (nextSet[i] == null) {
                nextSet = null;
                break;
            }
        }
        initialized = true;
    }

    /**
     * With ignoreErrors set, an IOException just moves on to the producer's next reactant; any
     * other exception always propagates.
     */
    private Reactant getNextReactant(ReactantProducer rtantProducer)
            throws Exception {
        while (true) {
            try {
                return rtantProducer.nextReactant();
            } catch (IOException ioException) {
                if (!ignoreErrors) {
                    throw ioException;
                }
            }
        }
    }

    public synchronized Reactant[] nextSet() throws Exception {
        if (!initialized) {
            initCurrentSet();
        }
        if (nextSet == null) {
            return null;
        }
        // The caller gets a new array, with its elements passed through clone(), because
        // calcNextSet overwrites nextSet in place.
        Reactant[] currentSet = cloneSet(nextSet);
        calcNextSet();
        return currentSet;
    }

    private Reactant[] cloneSet(Reactant[] set) {
        Reactant[] clone = new Reactant[set.length];
        for (int i = 0; i < set.length; i++) {
            clone[i] = (Reactant) set[i].clone();
        }
        return clone;
    }

    private void calcNextSet() throws Exception {
        switch (matchingMethod) {
        case MATCHING_COMBINATORIAL:
            int currentProducerIdx = reactantProducers.length - 1;
            roll(currentProducerIdx);
            break;
        case MATCHING_SEQUENTIAL:
            roll();
            break;
        default:
            new IllegalArgumentException("Unkown matching method: "
                    + matchingMethod);
        }
    }

    /**
     * Sequential matching advances every producer together. A producer that has run out keeps its
     * last reactant in its slot, and the stream ends only when all producers are exhausted in the
     * same step. For example, A(a1,a2) and B(b1) give (a1,b1), then (a2,b1), then null.
     */
    private void roll() throws Exception {
        int exhaustedCount = 0;
        for (int i = 0; i < reactantProducers.length; i++) {
            ReactantProducer reactantProducer = reactantProducers[i];
            Reactant rtant = getNextReactant(reactantProducer);
            if (rtant == null) {
                exhaustedCount++;
            } else {
                nextSet[i] = rtant;
            }
        }
        if (exhaustedCount == reactantProducers.length) {
            nextSet = null;
        }
    }

    /**
     * Combinatorial matching works like an odometer. It tries to advance the producer at this
     * index; if that producer is exhausted, it carries into the previous index, then restarts this
     * one and takes its first reactant again. With A(a1,a2) and B(b1,b2) the sets are (a1,b1),
     * (a1,b2), (a2,b1), (a2,b2), and exhaustion at index 0 ends the stream.
     */
    private void roll(int currentProducerIdx) throws Exception {
        ReactantProducer currentProducer = reactantProducers[currentProducerIdx];

        if (setNextReactant(currentProducer, currentProducerIdx)) {
            return;
        }

        if (currentProducerIdx == 0) {
            nextSet = null;
            return;
        }

        roll(currentProducerIdx-1);

        // All earlier producers are exhausted, so this one must not be restarted.
        if (nextSet == null) {
            return;
        }

        currentProducer.restart();
        setNextReactant(currentProducer, currentProducerIdx);
    }

    /**
     * Returns false and leaves the slot unchanged when the producer is exhausted.
     */
    private boolean setNextReactant(ReactantProducer currentProducer,
            int currentProducerIdx) throws Exception {
        Reactant nextRtant = getNextReactant(currentProducer);

        if (nextRtant == null) {
            return false;
        }

        nextSet[currentProducerIdx] = nextRtant;
        return true;
    }

    /**
     * Each producer is released, then the array is nulled so a second call does nothing.
     */
    public synchronized void cleanup() {
        if (reactantProducers != null) {
            for (int i = 0; i < reactantProducers.length; i++) {
                ReactantProducer rp = reactantProducers[i];
                rp.cleanup();
            }
            reactantProducers = null;
        }
    }
}
