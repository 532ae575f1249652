/*
 * Applies a look and feel when the class loads, taking the class name from stored settings under
 * "gui.lookAndFeel.className" and falling back to the system look and feel if none is stored or
 * setting it fails. The main method hands any arguments to Command; with none, it builds the
 * applet and calls init itself, which shows the main frame and ends the process when that frame is
 * closed.
 */
package beldetia.jchem;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.gui.JChemFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <code>JChemManager</code> is a Swing application providing a graphical
 * user interface to some of the <code>JChem</code> functions.
 * When started with arguments, it runs Command instead.
 *
 * @see Command
 */
public class JChemManager
extends javax.swing.JApplet {

  JChemFrame mainWindow;


  static {
    String lf = null;
    Properties p = null;
    SettingsHandler sh = null;
    try {
      sh = new SettingsHandler();
      p = sh.getSettings();
      lf = p.getProperty("gui.lookAndFeel.className");
      if (lf == null) {
        lf = UIManager.getSystemLookAndFeelClassName();
        p.put("gui.lookAndFeel.className", lf);
      }
      UIManager.setLookAndFeel(lf);
    } catch (Exception e) {
      System.err.println("Warning: Couldn't set Look and Feel: " + lf);
      System.err.println("Restoring system look and feel.");
      lf = UIManager.getSystemLookAndFeelClassName();
      // p is still null here if creating the SettingsHandler or reading its settings threw.
      if (p != null) {
        p.put("gui.lookAndFeel.className", lf);
      }
      try {
        UIManager.setLookAndFeel(lf);
      } catch (Exception e2) {
      }
    } catch (InternalError e) {
      // ignored
    }
    try {
      // sh stays null if its constructor threw, so close is only tried on a created handler.
      if (sh != null) {
        sh.close();
      }
    } catch (IOException e) {
    }
  }

  /**
   * Initialises the main window.
   */
  @Override
  public void init() {
    mainWindow = new JChemFrame();
    mainWindow.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {System.exit(0);}
    });
    // Reapplies the current look and feel to the frame's components.
    SwingUtilities.updateComponentTreeUI(mainWindow);
    mainWindow.setVisible(true);
    mainWindow.connect(mainWindow);
  }


  public static void main(String[] args) {
    if (args.length>0) {
      Command.main(args);
    } else {
      JApplet manager = new JChemManager();
      manager.init();
    }
  }

}
