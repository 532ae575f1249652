/*
 * Abstract serializable base holding one long, grinvCC, which subclasses set once on construction
 * and getGrinvCC returns.
 */
package beldetia.reaction;

import java.io.Serializable;

public abstract class MoleculeData implements Serializable {

    private long grinvCC = -1L;

    protected MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    public final long getGrinvCC() {
        return grinvCC;
    }
}
