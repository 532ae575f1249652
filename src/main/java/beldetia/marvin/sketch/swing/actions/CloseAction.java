package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Closes the sketch panel.
 * <h2>Properties</h2>
 * <ul>
 * <li>{@code "winmode"}: {@link SketchPanel#getWinmode()}</li>
 * </ul>
 */
public class CloseAction
    extends AbstractPropertyAction
{

	private static final String WINMODE = "winmode";

	/**
	 * Creates an uninitialized action.
	 */
	public CloseAction() {
	    // The winmode property is watched so the enabled state is re-checked when it changes.
	    super(WINMODE);
	}

	public CloseAction(String property) {
	    // Watches the caller's property in addition to winmode.
	    super(new String[] {WINMODE, property});
	}

	/**
	 * Creates an action attached to a sketch panel.
	 * @param panel the panel to attach the action to
	 */
	public CloseAction(SketchPanel panel) {
	    super(panel, WINMODE);
	    // The base update() only checks for a panel, so the close-specific rule is applied on top.
	    update();
	}

	public CloseAction(SketchPanel panel, String property) {
	    super(panel, new String[] {WINMODE, property});
	    update();
    }

	// overrides AbstractPropertyAction
	@Override
	protected void propertyChanged() {
	    update();
    }

	/**
	 * Updates the enabled state on property change. The action is enabled if
	 * closing is enabled in the related sketch panel and {@code winmode} is set
	 * or the sketch panel was not created for an applet.
	 */
	private void update() {
	    // Enabled only with a panel that allows closing, and either in winmode or not hosted in an
	    // applet.
	    setEnabled(getPanel() != null
	            && getPanel().isCloseEnabled()
	            && (getPanel().getWinmode() || getPanel().getApplet() == null));
	}

	/**
	 * Closes (hides) the window containing the sketch panel.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null){
		    getPanel().doClose();
		}
	}

}
