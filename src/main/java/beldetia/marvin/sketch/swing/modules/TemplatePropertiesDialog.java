/*
 * Builds a modal dialog for editing a template molecule's long name, abbreviation, rotation step
 * and 2D/3D conversion commands, then writes the edits back onto the molecule and its button. The
 * host drives it through callback. "setSketchPanel" must arrive before "setTemplateButton",
 * because the second call builds and shows the dialog using the panel's font, parent window and
 * showWindow. This one object listens for window, action and key events from every control it
 * creates. OK, Enter in the rotation field, Cancel, Escape and the close box all end in
 * windowClosing, which passes the dialog back to the button. If the button is not editable, the
 * fields are disabled, Cancel is left out and OK only closes the dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class TemplatePropertiesDialog implements CallbackIface, Serializable,
    WindowListener, ActionListener, KeyListener
{
  /**
   * Combo choices. Index 0 is the empty string, which means no command: it is what shows when the
   * stored property is missing or unknown, and doIt then stores null.
   */
  private static final String [] MOL2DCMDS = {"", "clean", "z=0"};
  private static final String [] MOL3DCMDS = {"", "clean"};

  /**
   * All Swing references are transient, so a deserialized instance has none of them until callback
   * sets them again.
   */
  private transient SketchPanel sketchPanel = null;
  private transient TemplateButton tmplButton = null;
  private transient JDialog dialog = null;
  private transient JButton okay = null, cancel = null;
  private transient JTextField longNameTxt = null, abbrevTxt = null, rotUnitTxt = null;
  private transient JComboBox mol2dcmdCombo = null, mol3dcmdCombo = null;

  /**
   * Dispatches on the method name. Unknown names are ignored, and null is always returned.
   */
  public Object callback(String method, Object o)
  {
    if (method.equals("setSketchPanel"))
    {
      sketchPanel = (SketchPanel)o;
      init0();
    }
    else if (method.equals("setTemplateButton"))
    {
      tmplButton = (TemplateButton)o;
      init1();
    }
    return null;
  }

  private void init0()
  {
  }

  private JDialog createDialog()
  {
    JDialog dialog;

    // The dialog is owned by whichever kind of window holds the sketch panel, and the true flag
    // makes it modal.
    if (sketchPanel.isParentWindowDialog())
      dialog = new JDialog(sketchPanel.getParentDialog(), true);
    else
      dialog = new JDialog(sketchPanel.getParentFrame(), true);
    dialog.setTitle("Template Properties");
    dialog.setResizable(false);

    return dialog;
  }

  /**
   * Builds one row per property in a grid bag layout and preloads each control from the molecule.
   * sketchPanel and tmplButton must already be set.
   */
  private void init1()
  {
    String s;
    Molecule mol;
    JPanel p;
    int ipad;

    dialog = createDialog();
    Container cp = dialog.getContentPane();
    cp.removeAll();

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    cp.setLayout(gbl);

    FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());
    // Horizontal padding for every cell is the pixel width of "aa" in the panel's font.
    ipad = fm.stringWidth("aa");
    gbc.ipadx = ipad;

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.fill  = gbc.BOTH;
    gbc.weightx = 1;
    gbl.setConstraints(cp.add(new JLabel("Long Name:")), gbc);

    mol = tmplButton.getMol();
    longNameTxt = new JTextField(16);
    longNameTxt.setText(mol.getName());
    sketchPanel.allowKeyListener(longNameTxt, this);
    longNameTxt.addActionListener(this);
    if (tmplButton.isEditable())
      longNameTxt.selectAll();
    else
      longNameTxt.setEnabled(false);
    gbc.gridx++;
    gbc.gridwidth = 2;
    gbl.setConstraints(cp.add(longNameTxt), gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbl.setConstraints(cp.add(new JLabel("Abbreviation:")), gbc);

    gbc.gridx++;
    gbc.gridwidth = 2;
    abbrevTxt = new JTextField(16);
    s = null;
    // The abbreviation comes from the first Sgroup's subscript if there is one, and otherwise from
    // the "abbreviation" property. doIt writes it back the same way.
    if (mol.isSgroup())
      s = mol.getSgroup(0).getSubscript();
    if (s == null)
      s = mol.getProperty("abbreviation");
    if (s != null)
      abbrevTxt.setText(s);
    sketchPanel.allowKeyListener(abbrevTxt, this);
    abbrevTxt.addActionListener(this);
    if (tmplButton.isEditable())
      abbrevTxt.selectAll();
    else
      abbrevTxt.setEnabled(false);
    gbl.setConstraints(cp.add(abbrevTxt), gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbl.setConstraints(cp.add(new JLabel("Rotation Unit Angle:")), gbc);

    gbc.gridx++;
    rotUnitTxt = new JTextField(5);
    if ((s = mol.getProperty("rotation.unit")) != null)
      rotUnitTxt.setText(s);
    rotUnitTxt.addActionListener(this);
    sketchPanel.allowKeyListener(rotUnitTxt, this);
    if (tmplButton.isEditable())
      rotUnitTxt.selectAll();
    else
      rotUnitTxt.setEnabled(false);
    gbl.setConstraints(cp.add(rotUnitTxt), gbc);

    gbc.gridx++;
    gbl.setConstraints(cp.add(new JLabel("degrees", SwingConstants.LEFT)), gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbl.setConstraints(cp.add(new JLabel("2D Conversion:")), gbc);

    gbc.gridx++;
    gbc.gridwidth = 2;
    mol2dcmdCombo = new JComboBox<String>(MOL2DCMDS);
    // The trimmed stored value is matched against the choices. If nothing matches, the combo stays
    // at index 0.
    if ((s = mol.getProperty("mol2dcmd")) != null)
    {
      s = s.trim();
      for (int i = 0; i < MOL2DCMDS.length; i++)
      {
        if (s.equals(MOL2DCMDS[i]))
          mol2dcmdCombo.setSelectedIndex(i);
      }
    }
    mol2dcmdCombo.addActionListener(this);
    if (!tmplButton.isEditable())
      mol2dcmdCombo.setEnabled(false);
    gbl.setConstraints(cp.add(mol2dcmdCombo), gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbl.setConstraints(cp.add(new JLabel("3D Conversion:")), gbc);

    gbc.gridx++;
    gbc.gridwidth = 2;
    mol3dcmdCombo = new JComboBox<String>(MOL3DCMDS);
    if ((s = mol.getProperty("mol3dcmd")) != null)
    {
      s = s.trim();
      for (int i = 0; i < MOL3DCMDS.length; i++)
      {
        if (s.equals(MOL3DCMDS[i]))
          mol3dcmdCombo.setSelectedIndex(i);
      }
    }
    mol3dcmdCombo.addActionListener(this);
    if (!tmplButton.isEditable())
      mol3dcmdCombo.setEnabled(false);
    gbl.setConstraints(cp.add(mol3dcmdCombo), gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 3;

    p = new JPanel();
    gbl.setConstraints(cp.add(p), gbc);
    p.add(okay = new JButton("OK"));
    okay.setMnemonic('O');
    okay.addActionListener(this);
    // A read-only template gets only an OK button, so cancel stays null.
    if (tmplButton.isEditable())
    {
      p.add(cancel = new JButton("Cancel"));
      cancel.setMnemonic('C');
      cancel.addActionListener(this);
    }

    dialog.addWindowListener(this);
    try
    {
      // Centers the dialog on the template button. The method is looked up reflectively, and any
      // failure is swallowed, leaving the default position.
      Method m = JDialog.class.getMethod("setLocationRelativeTo", java.awt.Component.class);
      m.invoke(dialog, tmplButton);
    }
    catch (Exception ex)
    {
    }
    dialog.pack();
    sketchPanel.showWindow(dialog);
  }

  // WindowListener events
  public void windowOpened(WindowEvent e)
  {
  }

  /**
   * Every close path ends here, including Cancel, Escape and doIt, which pass a null event.
   */
  public synchronized void windowClosing(WindowEvent e)
  {
    tmplButton.closePropertiesDialog(dialog);
  }

  public void windowClosed(WindowEvent e)
  {
  }

  public void windowIconified(WindowEvent e)
  {
  }

  public void windowDeiconified(WindowEvent e)
  {
  }

  public void windowActivated(WindowEvent e)
  {
  }

  public void windowDeactivated(WindowEvent e)
  {
  }

  // ActionListener events
  public void actionPerformed(ActionEvent e)
  {
    Object t = e.getSource();

    // Timer events that reach this listener are ignored.
    if (t instanceof Timer)
      return;
    if (t == cancel && cancel != null)
      windowClosing(null);
    else if (t == okay)
      doIt();
    else if (t == longNameTxt || t == abbrevTxt)
      ((Component)t).transferFocus();
    else if (t == rotUnitTxt)
      doIt();
  }

  // 'Esc' key typed
  public void keyReleased(KeyEvent ev)
  {
    // Escape in any field that has this key listener closes the dialog without saving.
    if (ev.getKeyCode() == KeyEvent.VK_ESCAPE)
    {
      windowClosing(null);
      return;
    }
    // Validates the rotation field on each key release and enables OK only for an unsigned decimal
    // that does not start with '0'. Examples: "12.5" passes; "1.2.3" fails at the second point;
    // "0.5" and "-15" fail; an empty field passes.
    if (ev.getSource() == rotUnitTxt)
    {
      String s = rotUnitTxt.getText();
      char c;
      boolean acceptable = true;
      int i, pointpos = -1;

      for (i = 0; i < s.length() && acceptable; i++)
      {
        c = s.charAt(i);
        // This tests the first character on every pass, so any text beginning with '0' is rejected
        // on the first iteration.
        if (s.charAt(0) == '0')  // no leading '0'
          acceptable = false;
        else if (c == '.')  // decimal point
        {
          if (pointpos >= 0)  // already have decimal point
            acceptable = false;
          pointpos = i;
        }
        else if (c < '0' || c > '9')
          acceptable = false;
      }
      okay.setEnabled(acceptable);
    }
  }

  public void keyPressed(KeyEvent ev)
  {
  }

  public void keyTyped(KeyEvent ev)
  {
  }

  // Perform operation associated with OK button
  private void doIt()
  {
    Molecule m;
    String longName, title, rotUnitStr;
    String mol2dcmd, mol3dcmd;

    if (tmplButton.isEditable())
    {
      // A disabled OK means the rotation text failed validation, so Enter in that field returns
      // without closing.
      if (!okay.isEnabled())  // Rotation unit entered wrongly
        return;
      longName = longNameTxt.getText().trim();
      title = abbrevTxt.getText().trim();
      rotUnitStr = rotUnitTxt.getText();
      m = tmplButton.getMol();
      m.setName(longName);
      // For an Sgroup, the subscript becomes the only store of the abbreviation, even when it is
      // empty, and the property is cleared. Otherwise, empty text removes the property.
      if (m.isSgroup())
      {
        m.getSgroup(0).setSubscript(title);
        m.setProperty("abbreviation", null);
      }
      else
        m.setProperty("abbreviation", title.length() != 0 ? title : null);
      m.setProperty("rotation.unit", rotUnitStr.length() != 0 ? rotUnitStr : null);

      mol2dcmd = MOL2DCMDS[mol2dcmdCombo.getSelectedIndex()];
      m.setProperty("mol2dcmd", mol2dcmd.equals("") ? null : mol2dcmd);

      mol3dcmd = MOL3DCMDS[mol3dcmdCombo.getSelectedIndex()];
      m.setProperty("mol3dcmd", mol3dcmd.equals("") ? null : mol3dcmd);

      tmplButton.setToolTipText(longName);
      tmplButton.setText(title);
      try
      {
        // Converts degrees to radians. For example, "15" gives 15*π/180 ≈ 0.2618. An empty or
        // unparsable value throws, which sets the rotation to 0 and removes the stored property.
        double dphi = Double.valueOf(rotUnitStr);
        tmplButton.setRotDiff(dphi*Math.PI/180);
      }
      catch (NumberFormatException ex)
      {
        tmplButton.setRotDiff(0);
        m.setProperty("rotation.unit", null);
      }
      // Tells the panel's template handler that this button, in its parent container, has changed.
      sketchPanel.getTemplateHandler().
        templateChanged(tmplButton, tmplButton.getParent());
    }
    windowClosing(null);
  }

  /* serialization */

  private synchronized void writeObject(ObjectOutputStream out)
    throws ClassNotFoundException, IOException
  {
    // Detaches this object from every component listener list while the default fields are
    // written, then attaches it again. The key listeners come back through allowKeyListener, as in
    // init1. Checking longNameTxt stands for all three text fields, because init1 creates them
    // together.
    if (longNameTxt != null)
    {
      longNameTxt.removeKeyListener(this);
      longNameTxt.removeActionListener(this);
      abbrevTxt.removeKeyListener(this);
      abbrevTxt.removeActionListener(this);
      rotUnitTxt.removeKeyListener(this);
      rotUnitTxt.removeActionListener(this);
    }
    if (okay != null)
      okay.removeActionListener(this);
    if (cancel != null)
      cancel.removeActionListener(this);
    out.defaultWriteObject();
    if (longNameTxt != null)
    {
      sketchPanel.allowKeyListener(longNameTxt, this);
      longNameTxt.addActionListener(this);
      sketchPanel.allowKeyListener(abbrevTxt, this);
      abbrevTxt.addActionListener(this);
      sketchPanel.allowKeyListener(rotUnitTxt, this);
      rotUnitTxt.addActionListener(this);
    }
    if (okay != null)
      okay.addActionListener(this);
    if (cancel != null)
      cancel.addActionListener(this);
  }
}
