/*
 * Builds a toggle group of mouse navigation modes from nav, an array of mode numbers. Each entry
 * takes its value from MM_MODES and its label from the bundle, and mode 0 can be relabeled with
 * noneLabel. Known modes get function-key accelerators, and a selection sends the mode string to
 * the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class NavmodeActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

  private MolPanel molPanel;

  public NavmodeActions(ResourceBundle rb, MolPanel molPanel, String noneLabel, int[] nav) {
    super("navmode", getModes(nav), getLabels(MStringTokenizer.getStringArrayRC("navmodeLabels", rb), noneLabel, nav));

    // The key mapping is: mode 0 to F5, zoom to F6, 3D rotation to F7, zoom-rotate to F8, and Z
    // rotation to Shift+F7. Any other mode gets no accelerator.
    for (int i = 0; i < nav.length; i++) {
      // mode index shifted into the mouse mode mask bits
      int mask = (nav[i] << MM_OFFSET);
      KeyStroke key = null;
      if (mask == 0) {
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
      } else if (mask == MM_ZOOM) {
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
      } else if (mask == MM_ROT3D) {
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
      } else if (mask == MM_ZOOMROT) {
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
      } else if (mask == MM_ROTZ) {
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_MASK);
      }
      // The accelerator goes to position i in the group, which is the entry's place in nav, not
      // its mode number.
      if (key != null) setAccelerator(i, key);
    }
    this.molPanel = molPanel;
    addActionListener(this);
  }

  private static String[] getModes(int[] nav) {
    String[] modes = new String[nav.length];
    for (int i = 0; i < nav.length; i++) {
      int mode = nav[i];
      modes[i] = MM_MODES[mode]; 
    }
    return modes;
  }

  /**
   * l is indexed by mode number, not by position, so the bundle label list must cover the highest
   * mode number appearing in nav.
   */
  private static String[] getLabels(String[] l, String noneLabel, int[] nav) {
    String[] labels = new String[nav.length];
    for (int i = 0; i < nav.length; i++) {
      int mode = nav[i];
      // Example: nav {0, 2} with noneLabel "Off" gives labels {"Off", l[2]}; with a null
      // noneLabel, the first label is l[0].
      if (mode == 0 && noneLabel != null) {
        labels[i] = noneLabel;
      } else {
        labels[i] = l[mode];
      }
    }
    return labels;
  }

  public void actionPerformed(ActionEvent ev) {
    molPanel.doSetNavmode((String)getValue());
  }

}
