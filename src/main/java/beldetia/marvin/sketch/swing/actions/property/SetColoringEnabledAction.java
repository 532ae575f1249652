/*
 * Ties a non-radio toggle to the panel's set-coloring flag. It mirrors the flag as the selected
 * state and inverts it on each firing.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class SetColoringEnabledAction extends AbstractPropertyAction implements StateAction {
  private static final String SET_COLORING_ENABLED = "setColoringEnabled";

  public SetColoringEnabledAction(SketchPanel panel) {
    super(panel, SET_COLORING_ENABLED);
    // Matches the selected state to the panel at construction. The panel-less constructor does not
    // do this.
    propertyChanged();
  }

  public SetColoringEnabledAction() {
    super(SET_COLORING_ENABLED);
  }

  @Override
  protected void propertyChanged() {
    AbstractExtendedAction.setSelected(this, getPanel().isSetColoringEnabled());
  }

  public boolean isRadio() {
    return false;
  }

  public void actionPerformed(ActionEvent e) {
    // Negates the value read from the panel, so the outcome does not depend on anything carried by
    // the event.
    getPanel().setSetColoringEnabled(!getPanel().isSetColoringEnabled());
  }
}
