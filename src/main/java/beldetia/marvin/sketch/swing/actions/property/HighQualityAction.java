/*
 * Display-quality choice fixed at the value 1; both constructors pass 1 to the quality base class.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

public class HighQualityAction extends AbstractQualityAction {
	public HighQualityAction() {
		super(1);
	}

	public HighQualityAction(SketchPanel panel, int quality) {
		super(panel, 1);
	}
}
