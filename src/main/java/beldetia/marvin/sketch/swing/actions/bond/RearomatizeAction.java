/*
 * Swing action that runs the panel's doAromatize with false and then with true, keeping the
 * editor's history paused between the two calls.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class RearomatizeAction extends AbstractSketchAction {

    public RearomatizeAction() {
    }

    public RearomatizeAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // Pausing history keeps the intermediate state between the two passes from being recorded.
        // The finally block restores the earlier setting and historizes once, even if a pass
        // throws.
        boolean historizeEnabled = getEditor().setHistorizeEnabled(false);
        try {
            getPanel().doAromatize(false);
            getPanel().doAromatize(true);
        } finally {
            getEditor().setHistorizeEnabled(historizeEnabled);
            getEditor().historize();
        }
    }
}
