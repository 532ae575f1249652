/*
 * Static helpers that show Swing option panes: a wait message with no buttons in its own frame,
 * and one-button OK dialogs for plain text, for any Throwable, or for a chain of SQLExceptions.
 * The two error variants also print the stack trace.
 */
package beldetia.jchem.gui;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Static methods for message dialogs
 */
public class MessageDialog {
  /**
   * With an empty options array the pane shows no buttons, so the returned frame stays open until
   * the caller closes or disposes it.
   */
  public static JFrame showWaitMessage(String msg) {
    JOptionPane pane = null;

    // display no options, the user should not input anything

    Object[] options = new Object[] {  };

    // create a JOptionPane

    pane = new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane
        .YES_NO_CANCEL_OPTION, null, options);

    // specify no input

    pane.setWantsInput(false);

    // create a frame for the pane

    String title = "";

    JFrame frame = new JFrame(title);

    // add pane to frame and show

    frame.getContentPane().add(pane);

    frame.pack();
    frame.show();

    return frame;
  }


  public static void showErrorMessage(Component parent, Throwable ex) {
    ex.printStackTrace();
    Object[] options = {"OK"};

    // A non-null message gets a leading newline, which adds a blank line after the class name
    // line, e.g. "An error occured\njava.io.IOException\n\ndisk full".
    String msg = (ex.getMessage() == null) ? "" : ("\n" + ex.getMessage());
    JOptionPane.showOptionDialog(parent, "An error occured\n"
        + ex.getClass().getName() + "\n" + msg, "Warning",
        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
        options[0]);
  }


  public static void showMessage(Component parent, String msg) {
    Object[] options = {"OK"};

    JOptionPane.showOptionDialog(parent, msg, "Warning",
        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,
        options[0]);
  }


  public static void showSQLMessage(Component parent, SQLException ex) {
    ex.printStackTrace();
    StringBuffer msg = new StringBuffer("SQL warning\n");

    // Follows getNextException so that each chained exception adds its own block of state, message
    // and vendor code, separated by a blank line.
    while (ex != null) {
      String s = ex.getMessage();

      msg.append("SQLState: " + ex.getSQLState() + "\n");
      msg.append("Message:  " + s + "\n");
      msg.append("Vendor:   " + ex.getErrorCode() + "\n");
      ex = ex.getNextException();
      msg.append("\n");
    }

    Object[] options = {"OK"};

    JOptionPane.showOptionDialog(parent, msg.toString(), "Warning",
        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
        options[0]);

  }
}
