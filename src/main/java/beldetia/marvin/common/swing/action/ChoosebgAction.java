/*
 * Action with a palette icon and a bundle label that asks the molecule panel to let the user
 * choose a background via doChoosebg.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class ChoosebgAction extends MAction {

  private MolPanel molPanel;

  public ChoosebgAction(ResourceBundle rb, MolPanel molPanel) {
    super("choosebg", rb.getString("choosebg"));
    putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/palette_16x16.png")));
    this.molPanel = molPanel;
  }

  @Override
  protected void doAction(ActionEvent ev) {
    molPanel.doChoosebg();
  }

}
