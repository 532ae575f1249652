package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Non-modal options window of a plugin: its parameter panel with OK, Restore defaults and Cancel
 * buttons. OK verifies and saves the parameters, then sends the "plugin_" + key action command to
 * the OK listener while the window stays open, so the plugin runs with the shown options.
 */
public class OptionsPane extends JDialog {

    private String key = null;
    private ParameterPanelHandler panel = null;
    private ActionListener okActionListener = null;
    private JButton okButton = new JButton("OK");
    private JButton defaultsButton = new JButton("Restore defaults");
    private JButton cancelButton = new JButton("Cancel");

    public OptionsPane(Dialog owner, String key, String title, ParameterPanelHandler panel, ActionListener l) {
        super(owner, title, false);
        init(key, panel, l);
    }

    public OptionsPane(Frame owner, String key, String title, ParameterPanelHandler panel, ActionListener l) {
        super(owner, title, false);
        init(key, panel, l);
    }

    public OptionsPane(String key, String title, ParameterPanelHandler panel, ActionListener l) {
        super((Frame) null, title, false);
        init(key, panel, l);
    }

    private void init(String key, ParameterPanelHandler panel, ActionListener l) {
        this.key = key;
        this.panel = panel;
        this.okActionListener = l;
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel.getComponent(), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(defaultsButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        });
        defaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OptionsPane.this.panel.restoreDefaultParameters();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OptionsPane.this.panel.reloadParameters();
                setVisible(false);
            }
        });
        pack();
    }

    private void ok() {
        if (!panel.verifyParameters()) {
            return;
        }
        panel.saveParameters();
        if (okActionListener != null) {
            okActionListener.actionPerformed(
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "plugin_" + key));
        }
    }

    /**
     * Fills the properties with the current parameter values.
     */
    public void getParameters(Properties p) {
        panel.getParameters(p);
    }

    /**
     * Enables or disables the buttons, e.g. while the plugin runs.
     */
    public void setActionsEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
        defaultsButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }
}
