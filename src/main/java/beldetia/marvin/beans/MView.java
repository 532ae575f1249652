/*
 * Wraps an MViewPane as an Externalizable bean and passes reading and writing straight to the
 * pane.
 */
package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MView implements Externalizable  {
    private static final long serialVersionUID = 0L;
    private MViewPane viewPane;

    public MView() {
        viewPane = new MViewPane();
    }

    public MView(MViewPane pane) {
        viewPane = pane;
    }

    public MViewPane getMViewPane() {
        return viewPane;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException   {
        // The stream is read into the pane built by the constructor, which for deserialization is
        // the no-arg one.
        viewPane.readExternal(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException   {
        viewPane.writeExternal(out);
    }
}
