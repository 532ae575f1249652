package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import javax.swing.Action;

/**
 * A check box or radio action on a selection of its {@link SketchPanel}: it
 * is selected when {@link #isSelected(Object)} holds for the current selection.
 */
public abstract class AbstractSelectionToggleAction
    extends AbstractSelectionAction
    implements StateAction
{
    private final boolean radio;

    public AbstractSelectionToggleAction(boolean radio) {
        this.radio = radio;
    }

    public AbstractSelectionToggleAction(SketchPanel panel, boolean radio) {
        super(panel);
        this.radio = radio;
    }

    public boolean isRadio() {
        return radio;
    }

    /**
     * Tells whether the action is in selected state for a selection.
     * @param selection the selection
     * @return {@code true} if selected
     */
    protected abstract boolean isSelected(Object selection);

    @Override
    protected void stateChanged() {
        super.stateChanged();
        AbstractExtendedAction.setSelected(this,
                getPanel() != null && isEnabled() && isSelected(getSelection()));
    }

    @Override
    protected Action createLocalInstance(Object selection) {
        return new LocalToggle(this, selection);
    }

    private static class LocalToggle extends LocalInstance implements StateAction {

        private final boolean radio;

        LocalToggle(AbstractSelectionToggleAction owner, Object selection) {
            super(owner, selection);
            radio = owner.isRadio();
            AbstractExtendedAction.setSelected(this, isEnabled() && owner.isSelected(selection));
        }

        public boolean isRadio() {
            return radio;
        }
    }
}
