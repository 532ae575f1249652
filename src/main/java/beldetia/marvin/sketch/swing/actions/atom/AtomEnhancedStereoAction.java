/*
 * Wraps an AtomEnhancedStereoListAction in a CustomMenuAction; the panel constructor gives both
 * the same panel.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

public class AtomEnhancedStereoAction extends CustomMenuAction {
    public AtomEnhancedStereoAction() {
        super(new AtomEnhancedStereoListAction());
    }

    public AtomEnhancedStereoAction(SketchPanel panel) {
        super(panel, new AtomEnhancedStereoListAction(panel));
    }
}
