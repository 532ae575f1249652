package beldetia.reaction;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Cached hits of one reaction component on one target molecule. The cache is
 * valid while the target's grinvCC stays the same; once closed, it holds every hit.
 */
class SearchData implements Serializable {
    private long grinvCC = 0;
    private ArrayList hits = new ArrayList();
    private boolean complete = false;

    SearchData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    long getGrinvCC() {
        return grinvCC;
    }

    int size() {
        return hits.size();
    }

    HitData get(int i) {
        return (HitData)hits.get(i);
    }

    void add(HitData hd) {
        hits.add(hd);
    }

    boolean isComplete() {
        return complete;
    }

    void close() {
        complete = true;
    }
}
