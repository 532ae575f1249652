/*
 * Swing action that, when fired, asks the owning sketch panel to insert a name; the panel does all
 * the work, so a panel must be set before it fires.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class InsertNameAction extends AbstractSketchAction {

    public InsertNameAction() {
    }

    /** Creates a new instance of InsertNameAction */
    public InsertNameAction(SketchPanel view) {
        super(view);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doInsertName();
    }

}
