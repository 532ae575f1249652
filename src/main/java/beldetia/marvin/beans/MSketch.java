/*
 * Wraps an MSketchPane as an Externalizable bean and hands both serialization directions to the
 * pane.
 */
package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MSketch implements Externalizable  {
    private static final long serialVersionUID = 0L;
    private MSketchPane sketchPane;

    /**
     * Externalizable needs a public no-arg constructor. This one supplies the fresh pane that
     * readExternal fills.
     */
    public MSketch() {
        sketchPane = new MSketchPane();
    }

    public MSketch(MSketchPane pane) {
        sketchPane = pane;
    }

    public MSketchPane getMSketchPane() {
        return sketchPane;
    }

    /**
     * The stream is read into the existing pane, not a new one.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException   {
        sketchPane.readExternal(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException   {
        sketchPane.writeExternal(out);
    }
}
