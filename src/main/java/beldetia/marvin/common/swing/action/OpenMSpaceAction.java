/*
 * Action that asks the molecule panel to open MSpace; it is enabled only if the environment
 * reports MSpace as available when the action is built.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.Environment;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class OpenMSpaceAction extends MAction {

  private MolPanel molPanel;

  public OpenMSpaceAction(ResourceBundle rb, MolPanel molPanel) {
    super("openMSpace", rb.getString("openMSpace"));
    // Availability is checked once here and is not checked again later.
    setEnabled(Environment.isMSpaceEnabled());
    this.molPanel = molPanel;
  }

  @Override
  protected void doAction(ActionEvent ev) {
    molPanel.doOpenMSpace();
  }

}
