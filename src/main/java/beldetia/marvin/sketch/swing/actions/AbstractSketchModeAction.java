package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Base class for SketchMode-activator actions. These actions are radios, and
 * are enabled and selected appropriately upon changing sketch mode. SketchPanel
 * to which the action is attached, and a SketchMode should be provided for this
 * action via its factory method.
 * <h2>Properties</h2>
 * <ul>
 *  <li>{@link SketchPanelAware#getSketchPanel() sketchPanel}: the SketchPanel
 *  the action was created for, or {@code null}</li>
 *  <li>{@link #getSketchMode() sketchMode}: SketchMode to activate (cannot be
 *  {@code null}.</li>
 * </ul>
 */
public abstract class AbstractSketchModeAction
    extends AbstractSketchAction
    implements StateAction, SketchChangeListener
{
    /**
     * Was this action listens to the sketchpanel.
     */
    private boolean initialized;

    /**
     * SketchMode to activate with this action.
     */
    private SketchMode mode;

    /**
     * Creates an action that was not bound to a SketchPanel.
     */
    public AbstractSketchModeAction() {
    }

    /**
     * Creates an action that was bound to a SketchPanel.
     * @param panel the panel
     */
    public AbstractSketchModeAction(SketchPanel panel) {
        // The sketch mode is not created here; getSketchMode creates it on first use.
        super(panel);
    }
    
    public boolean isRadio() {
        return true;
    }

    /**
     * Listens to the sketchpanel if it is not registered yet.
     */
    private void init() {
        // Listener registration is deferred to first use and happens at most once per action.
        if (initialized || getPanel() == null){
            return;
        }
        // The flag is set in finally, so a failing update() does not cause a second registration
        // later.
        try {
            getPanel().addSketchChangeListener(this);
            update();
        } finally {
            initialized = true;
        }
    }

    // overrides AbstractSketchAction
    @Override
    public boolean isEnabled() {
        // isEnabled is queried when the action is shown, which makes it the first hook that
        // registers the listener.
        init();
        return super.isEnabled();
    }

    /**
     * Creates the SketchMode for this action.
     * @return a non-null SketchMode.
     */
    protected abstract SketchMode createSketchMode();

    /**
     * Returns the mode to activate with this action. It is created by the
     * {#link #createSketchMode()} method when the first time this method is
     * called.
     * @return a SketchMode, never {@code null}
     */
    protected final SketchMode getSketchMode() {
        if (!isModeInitialized()) {
            // Creates the mode on first call; a factory that returns null would be called again on
            // every access.
            mode = createSketchMode();
        }
        return mode;
    }

    /**
     * Checks whether the sketch mode has already been created.
     * @return {@code true} if the sketch mode was already created.
     * @see #getSketchMode()
     */
    protected boolean isModeInitialized() {
        return this.mode != null;
    }

    /**
     * Checks whether the related SketchMode is currently set in the editor.
     * @return {@code true} if the current mode is equal to the mode of this
     *         action.
     */
    protected boolean isModeSelected() {
        // The getEditor() call needs a panel, so update() throws on a panel-less action.
        return getEditor().getSketchMode() != null
            && getSketchMode().containedObjectEquals(getEditor().getSketchMode());
    }

    public void stateChanged(SketchChangeEvent e) {
        // Only events of type 5 re-sync the radio state; other change types are ignored.
        if (e.getType() == 5) {
            update();
        }
    }

    /**
     * Updates the selected state of this action according to the current
     * SketchMode of the SketchPanel and the SketchMode handed by this action.
     * If the current SktechMode equals to the SketchMode returned by
     * {@link #getSketchMode()}, this Action is marked as selected.
     */
    protected void update() {
        AbstractExtendedAction.setSelected(this, isModeSelected());
    }

    /**
     * Activates the sketch mode of this action on the SketchPanel.
     * @see SketchPanel#setSketchMode(SketchMode)
     */
    public void actionPerformed(ActionEvent e) {
        init();
        // init() runs first so the selected state tracks mode changes after this activation.
        getPanel().setSketchMode(getSketchMode(), false, false, false, true);
    }

}
