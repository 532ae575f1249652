/*
 * Swing action whose whole effect is calling the sketch panel's doRegenBonds; the event argument
 * is not read.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class RegenerateBondsAction extends AbstractSketchAction {

    public RegenerateBondsAction() {
    }

    public RegenerateBondsAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent ignored) {
        getPanel().doRegenBonds();
    }
}
