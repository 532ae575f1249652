/*
 * Action that sets the molecule panel background to white or black. The constructor argument which
 * indexes parallel static tables of colors, command names, label keys and icon paths, all filled
 * in the static block.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class BgAction extends MAction {

  public static final int WHITE = 0;
  public static final int BLACK = 1;

  /**
   * The tables are indexed by WHITE and BLACK, and the other tables take their size from COLORS,
   * so each new color needs an entry in all four.
   */
  private static Color[] COLORS = new Color[2];

  private static final String[] CMDS = new String[COLORS.length];

  private static final String[] LABELKEY = new String[COLORS.length];

  private static final String[] IMGS = new String[COLORS.length];

  private MolPanel molPanel;
  private int which;
  private Color color;

  static {
    COLORS[WHITE] = Color.white;
    COLORS[BLACK] = Color.black;

    CMDS[WHITE] = "whitebg";
    CMDS[BLACK] = "blackbg";

    LABELKEY[WHITE] = "whitebg";
    LABELKEY[BLACK] = "blackbg";

    IMGS[WHITE] = "/beldetia/marvin/common/images/white-molbg_16x16.png";
    IMGS[BLACK] = "/beldetia/marvin/common/images/black-molbg_16x16.png";
  }

  /**
   * which must be WHITE or BLACK; any other value fails on the CMDS lookup with an array index
   * exception.
   */
  public BgAction(ResourceBundle rb, MolPanel molPanel, int which) {
    super(CMDS[which], rb.getString(LABELKEY[which]));
    // The icon is looked up on the class path by its absolute resource path.
    putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource(IMGS[which])));
    this.molPanel = molPanel;
    this.which = which;
  }

  @Override
  protected void doAction(ActionEvent ev) {
    molPanel.doBg(COLORS[which]);
  }
}
