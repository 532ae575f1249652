/*
 * Implicit-hydrogen radio choice for the level "off"; both constructors pass "off" as the level.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

public class ImplicitHOffAction extends AbstractImplicitHAction {
	public ImplicitHOffAction() {
		super("off");
	}

	public ImplicitHOffAction(SketchPanel panel, String level) {
		super(panel, "off");
	}
}
