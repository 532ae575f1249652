package beldetia.metabolizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Synthesis ID sequencer tool class.
 */
public class SynthesisIdSequencer {

    private List indexes = new ArrayList();
    private static SynthesisIdSequencer instance = new SynthesisIdSequencer();

    public SynthesisIdSequencer() {
        super();
    }

    public static SynthesisIdSequencer getInstance() {
        return instance;
    }

    /**
     * Returns the next index of the synthesis tree.
     * 
     * @param index the actual index
     * @return the next index
     */
    public int getNextIndex(int index) {
        // Index numbers are 1-based tree levels. A new level is only valid when it is exactly
        // size+1, because add throws if index-1 is beyond the size.
        if (index > indexes.size()) {
            indexes.add(index - 1, new Integer(1));
            return 1;
        }
        // Each call counts up the given level, for example 1, 2, 3. Levels are never reset, and
        // the shared instance is not synchronized.
        Integer lastIndex = (Integer) indexes.get(index - 1);
        Integer nextIndex = new Integer(lastIndex.intValue() + 1);
        indexes.set(index - 1, nextIndex);
        return nextIndex.intValue();
    }
}
