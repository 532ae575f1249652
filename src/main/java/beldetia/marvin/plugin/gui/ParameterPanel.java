package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A plugin parameter panel built by {@link ParameterPanelCreator}: the untabbed groups on top,
 * the tabs below. The values of the keyed items are handed out as properties.
 */
public class ParameterPanel implements ParameterPanelHandler {

    /** Pixels of one indentation level. */
    private static final int INDENT = 20;

    ParameterItem[] items = null;
    private JPanel panel = new JPanel(new BorderLayout());
    private Properties stored = new Properties();

    ParameterPanel(ParameterTab pane, ParameterTab[] tabs) {
        ArrayList list = new ArrayList();
        if (pane != null) {
            panel.add(createTabPanel(pane, list), BorderLayout.NORTH);
        }
        if (tabs != null) {
            JTabbedPane tp = new JTabbedPane();
            for (int i = 0; i < tabs.length; i++) {
                tp.addTab(tabs[i].title, createTabPanel(tabs[i], list));
            }
            panel.add(tp, BorderLayout.CENTER);
        }
        items = new ParameterItem[list.size()];
        list.toArray(items);

        // Dependency keys are resolved to items, and each item listens to the items it depends on.
        HashMap keyed = new HashMap();
        for (int i = 0; i < items.length; i++) {
            if (items[i].key != null) {
                keyed.put(items[i].key, items[i]);
            }
        }
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].depKeys.size(); j++) {
                ParameterItem dep = (ParameterItem) keyed.get(items[i].depKeys.get(j));
                if (dep == null) {
                    throw new IllegalArgumentException("No item for dependency key: " + items[i].depKeys.get(j));
                }
                items[i].depItems.add(dep);
                dep.addListener(items[i]);
            }
        }
        for (int i = 0; i < items.length; i++) {
            items[i].checkDependencies();
        }
        getParameters(stored);
    }

    private JPanel createTabPanel(ParameterTab tab, ArrayList list) {
        JPanel tp = new JPanel();
        tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));
        for (int i = 0; i < tab.groups.length; i++) {
            ParameterGroup group = tab.groups[i];
            JPanel gp = new JPanel(new GridBagLayout());
            if (group.title != null) {
                gp.setBorder(BorderFactory.createTitledBorder(group.title));
            }
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            for (int j = 0; j < group.items.length; j++) {
                ParameterItem item = group.items[j];
                list.add(item);
                Component[] comps = item.components;
                c.gridy = j;
                c.gridx = 0;
                c.weightx = 0;
                c.insets = new Insets(2, 4 + INDENT * item.indentation, 2, 4);
                c.gridwidth = (comps[1] == null) ? 2 : 1;
                gp.add(comps[0], c);
                if (comps[1] != null) {
                    c.gridx = 1;
                    c.weightx = 1;
                    c.gridwidth = 1;
                    c.insets = new Insets(2, 4, 2, 4);
                    gp.add(comps[1], c);
                }
            }
            tp.add(gp);
        }
        return tp;
    }

    public Component getComponent() {
        return panel;
    }

    public void getParameters(Properties p) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].key != null) {
                String value = items[i].getValue();
                if (value != null) {
                    p.setProperty(items[i].key, value);
                }
            }
        }
    }

    public void getStoredParameters(Properties p) {
        p.putAll(stored);
    }

    public void saveParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].save();
        }
        stored.clear();
        getParameters(stored);
    }

    public void reloadParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].reload();
        }
    }

    public void restoreDefaultParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].restoreDefault();
        }
    }

    public boolean verifyParameters() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].enabled) {
                String msg = items[i].verify();
                if (msg != null) {
                    JOptionPane.showMessageDialog(panel, msg, "Invalid parameter", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }
}
