package beldetia.marvin.space.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Builds the radio button menus of the draw and color types. The action command of an item is
 * its label without spaces, which is the property value the components take.
 */
public class GuiFactory {

    public static final String[] ligandDrawTypes = {"Wire", "Ball", "Stick", "Ball And Wire",
            "Ball And Stick", "Spacefill"};

    public static final String[] proteinDrawTypes = ligandDrawTypes;

    public static final String[] waterDrawTypes = ligandDrawTypes;

    public static final String[] ionDrawTypes = {"Dotted", "Wire", "Ball", "Spacefill"};

    public static final String[] secondaryDrawTypes = {"Wire", "Trace", "Tube", "Pipe And Plank",
            "Ribbon Lines", "Ribbon", "Cartoon Square", "Cartoon"};

    /**
     * A menu of mutually exclusive items, one per label; each item is added to container and
     * reports to listener.
     */
    public JMenu getRadioButtonMenu(String title, String[] labels, ArrayList container,
            ActionListener listener) {
        JMenu menu = new JMenu(title);
        menu.getPopupMenu().setLightWeightPopupEnabled(false);
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < labels.length; i++) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(labels[i]);
            item.setActionCommand(labels[i].replaceAll(" ", ""));
            item.addActionListener(listener);
            group.add(item);
            container.add(item);
            menu.add(item);
        }
        return menu;
    }
}
