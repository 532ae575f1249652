/*
 * Demo frame that embeds an MSpaceEasy canvas, places four labels on it and installs a popup menu
 * for label and background settings. Menu choices reach the canvas through callback. Size and
 * color items send "setProperty" with a property name and the item's action command, and the
 * Draw2D check box sends its state as "true" or "false". The label color items also recolor the
 * four labels directly. The canvas must exist before createMSpacePopupMenu runs, because the menu
 * listeners and its installation use mspace.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class LabelExample extends JFrame {

    MSpaceEasy mspace;

    /**
     * The four labels created on the canvas, kept so the color listener can restyle them.
     */
    Label[] labels = null;

    public static void main(String args[]) {
        new LabelExample();
    }

    public LabelExample() {
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(500, 500);
        setLocationRelativeTo(null);
        setVisible(true);

        // If construction fails, the stack trace is printed and the constructor continues.
        try {
            this.mspace = new MSpaceEasy(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mspace.setSize(500, 500);
        this.mspace.addCanvas(this.getContentPane());
        labels = new Label[4];
        // One coordinate array is reused: its y value grows by 50 between createLabel calls,
        // requesting positions (50,50), (50,100), (50,150) and (50,200).
        float[] c = { 50, 50 };
        labels[0] = this.mspace.getEventHandler().createLabel("First label", c);
        labels[0].setBackgroundColor(Color.black);
        labels[0].setForegroundColor(Color.white);
        c[1] += 50;
        labels[1] = this.mspace.getEventHandler().createLabel("Second label", c);
        labels[1].setBackgroundColor(Color.white);
        labels[1].setForegroundColor(Color.black);
        c[1] += 50;
        labels[2] = this.mspace.getEventHandler().createLabel("Third label", c);
        // Only the third and fourth labels call ignoreDrawProperties(true). The first two keep the
        // default.
        labels[2].ignoreDrawProperties(true);
        labels[2].setBackgroundColor(Color.black);
        labels[2].setForegroundColor(Color.white);
        c[1] += 50;
        labels[3] = this.mspace.getEventHandler().createLabel("Fourth label", c);
        labels[3].ignoreDrawProperties(true);
        labels[3].setBackgroundColor(Color.white);
        labels[3].setForegroundColor(Color.black);

        createMSpacePopupMenu();
        pack();
    }

    /////
    /////  PopUp menu
    /////

    private void createMSpacePopupMenu() {
        JPopupMenu popup = new JPopupMenu();
        // The popup and each submenu are made heavyweight.
        popup.setLightWeightPopupEnabled(false);

        JMenu label = new JMenu("Label");
        label.getPopupMenu().setLightWeightPopupEnabled(false);
        JCheckBoxMenuItem draw2d = new JCheckBoxMenuItem("Draw2D");
        draw2d.setActionCommand("Label.Draw2D");
        draw2d.setState(true);

        JRadioButtonMenuItem smallMenuItem = new JRadioButtonMenuItem("Small");
        smallMenuItem.setActionCommand("Small");
        smallMenuItem.setSelected(true);

        JRadioButtonMenuItem medMenuItem = new JRadioButtonMenuItem("Medium");
        medMenuItem.setActionCommand("Medium");

        JRadioButtonMenuItem largeMenuItem = new JRadioButtonMenuItem("Large");
        largeMenuItem.setActionCommand("Large");

        JRadioButtonMenuItem whiteMI = new JRadioButtonMenuItem("White");
        // Color items carry hex color strings as action commands, and those strings are sent as
        // the property value.
        whiteMI.setActionCommand("#ffffff");
        whiteMI.setSelected(true);

        JRadioButtonMenuItem blackMI = new JRadioButtonMenuItem("Black");
        blackMI.setActionCommand("#000000");

        JMenu background = new JMenu("Background");
        background.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem white = new JRadioButtonMenuItem("White");
        white.setActionCommand("#ffffff");
        white.setSelected(true);
        JRadioButtonMenuItem black = new JRadioButtonMenuItem("Black");
        black.setActionCommand("#000000");

        // The three button groups keep background color, label color and label size each to a
        // single choice.
        ButtonGroup bgbg = new ButtonGroup();
        bgbg.add(white);
        bgbg.add(black);
        ButtonGroup lcbg = new ButtonGroup();
        lcbg.add(whiteMI);
        lcbg.add(blackMI);
        ButtonGroup labelsizebg = new ButtonGroup();
        labelsizebg.add(smallMenuItem);
        labelsizebg.add(medMenuItem);
        labelsizebg.add(largeMenuItem);

        popup.add(label);
        label.add(draw2d);
        label.addSeparator();
        label.add(smallMenuItem);
        label.add(medMenuItem);
        label.add(largeMenuItem);
        label.addSeparator();
        label.add(whiteMI);
        label.add(blackMI);
        popup.add(background);
        background.add(white);
        background.add(black);

        ActionListener me = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LabelExample.this.mspace.callback(e.getActionCommand(), null);
            }
        };

        // Sends the check box's action command with its state, for example {"Label.Draw2D",
        // "false"} after unchecking.
        ActionListener chbal = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem chb = (JCheckBoxMenuItem) e.getSource();
                LabelExample.this.mspace.callback("setProperty", new String[] { e.getActionCommand(), "" + chb.getState() });
            }
        };

        draw2d.addActionListener(chbal);

        // For example, choosing Medium sends callback("setProperty", {"Label.Size", "Medium"}).
        this.addActionListener(smallMenuItem, "Label.Size", this.mspace);
        this.addActionListener(medMenuItem, "Label.Size", this.mspace);
        this.addActionListener(largeMenuItem, "Label.Size", this.mspace);

        this.addActionListener(whiteMI, "Label.BackgroundColor", this.mspace);
        this.addActionListener(blackMI, "Label.BackgroundColor", this.mspace);

        // The Background submenu items set "BackgroundColor", not the label property.
        this.addActionListener(white, "BackgroundColor", this.mspace);
        this.addActionListener(black, "BackgroundColor", this.mspace);

        this.mspace.callback("addPopupMenu", popup);

        // whiteMI and blackMI now have two listeners each: one sets the property through mspace,
        // and this one recolors the stored labels directly.
        ActionListener colorAL = this.getLabelColorActionListener();
        whiteMI.addActionListener(colorAL);
        blackMI.addActionListener(colorAL);
    }

    /**
     * Binds a button to one property name. Each click sends that name with the button's action
     * command as the value.
     */
    private void addActionListener(AbstractButton b, final String property, final CallbackIface mspace) {
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mspace.callback("setProperty", new String[] { property, e.getActionCommand() });
            }
        });
    }

    private ActionListener getLabelColorActionListener() {
        return new ActionListener() {
            private String whiteString = "#ffffff";
            private String blackString = "#000000";

            public void actionPerformed(ActionEvent e) {
                // Applies to all four labels. "#ffffff" gives a white background with black text,
                // "#000000" gives the reverse, and any other command changes nothing.
                for (int i = 0; i < LabelExample.this.labels.length; i++) {
                    Label label = LabelExample.this.labels[i];
                    if (e.getActionCommand().equals(this.whiteString)) {
                        label.setBackgroundColor(Color.white);
                        label.setForegroundColor(Color.black);
                    } else if (e.getActionCommand().equals(this.blackString)) {
                        label.setBackgroundColor(Color.black);
                        label.setForegroundColor(Color.white);
                    }
                }
            }
        };
    }

}
