package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Customise action of the sketch panel
 *
 */
public class CustomizeAction
    extends AbstractPropertyAction
    implements DynamicMenuProvider
{
    
	/**
	 * Creates an uninitialized action.
	 */
	public CustomizeAction() {
	    // Watches personalizationEnabled so the enabled state follows it.
	    super("personalizationEnabled");
	    
	}

	/**
	 * Creates an action attached to a sketch panel.
	 * @param panel the panel to attach the action to
	 */
	public CustomizeAction(SketchPanel panel) {
	    super(panel, "personalizationEnabled");
	    propertyChanged();
	}
	
	/**
	 * Shows the customize dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		// Checked again here because the property may have changed since the last update.
		if (getPanel().isPersonalizationEnabled()) {
		    getPanel().showCustomizeDialog();
		}
	}

	// overrides AbstractPropertyAction
    @Override
	protected void propertyChanged() {
	    // Needs a panel: this throws if personalizationEnabled changes on a panel-less action.
	    setEnabled(getPanel().isPersonalizationEnabled());
    }

    public Action[] getMenuItems() {
        // return this item, if we are enabled
        return isEnabled() ? new Action[] {this} : new Action[0];
    }
}
