package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.StateAction;

import java.awt.event.ActionEvent;

/**
 * An action to set the sketch mode to erase mode.
 * <h2>Properties</h2>
 * <ul>
 *  <li>{@link SketchPanelAware#getSketchPanel() sketchPanel}: the SketchPanel
 *  the action was created for, or {@code null}</li>
 *  <li>{@link AbstractSketchModeAction.getSketchMode() sketchMode}: returns
 *  an {@link beldetia.marvin.sketch.RubberSM}</li>
 * </ul>
 */
public class EraseModeAction
    extends AbstractSketchModeAction
    implements StateAction
{

	/**
	 * Creates an EraseModeAction not attached to a sketch panel.
	 */
	public EraseModeAction() {
	}

	/**
	 * Creates an EraseModeAction for a sketch panel.
	 * @param panel the panel to create the action for
	 */
	public EraseModeAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * factory method for RubberSM.
	 * @see RubberSM
	 */
	@Override
	protected SketchMode createSketchMode() {
		// The editor is passed when the mode is first requested, which needs an attached panel.
		return new RubberSM(getEditor());
	}

	/**
	 * If there is current selection, deletes it, otherwise sets the current
	 * sketch mode to a {@link RubberSM} instance.
	 * @see #getSketchMode()
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	   // With a selection the erase button deletes it instead of switching mode.
	   if (getEditor().hasSelection()) {
	       getPanel().doDeleteSelection();

		   // the erase mode is not activated here
		   update();
	   }
	   else{
		   // Runs init() and then activates erase mode.
		   super.actionPerformed(e);		
       }	   
	}

}
