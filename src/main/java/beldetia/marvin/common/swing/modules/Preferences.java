package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The preferences dialog of a molecule panel, driven by the callbacks
 * {@code setMolPanel} and {@code show}. It shows the display settings of the
 * panel (color scheme, rendering, implicit and explicit hydrogens, atom
 * numbers, atom mapping, lone pairs, E/Z labels and background) and sets them
 * in the panel on OK, which keeps them in the user settings.
 */
public class Preferences implements CallbackIface, ActionListener, DispOptConsts {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(Preferences.class.getName());
    private static final ResourceBundle DISPOPTS =
        BasicActions.getResourceBundle(DispOptsActions.class.getName());

    private MolPanel molPanel;
    private JDialog dialog;
    private JComboBox colorScheme;
    private JComboBox rendering;
    private JComboBox implicitH;
    private JCheckBox explicitH;
    private JCheckBox atomNumbers;
    private JCheckBox atomMapping;
    private JCheckBox lonePairs;
    private JCheckBox ezLabels;
    private Color molbg;

    public Object callback(String method, Object arg) {
        if (method.equals("setMolPanel")) {
            molPanel = (MolPanel)arg;
        } else if (method.equals("show")) {
            if (dialog == null) {
                init();
            }
            load();
            dialog.pack();
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        }
        return null;
    }

    private void init() {
        dialog = new JDialog(SwingUtilities.getWindowAncestor(molPanel), RESOURCES.getString("title"));
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        colorScheme = addCombo(p, c, "colorScheme", "colorSchemeLabels");
        rendering = addCombo(p, c, "rendering", "renderingLabels");
        implicitH = addCombo(p, c, "implicitH", "implicitHLabels");
        c.gridx = 0;
        c.gridwidth = 2;
        explicitH = addCheckBox(p, c, "explicitHLabel");
        atomNumbers = addCheckBox(p, c, "atomNumbersVisible");
        atomMapping = addCheckBox(p, c, "atomMappingVisible");
        lonePairs = addCheckBox(p, c, "lonePairsVisible");
        ezLabels = addCheckBox(p, c, "ezVisible");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button(new JButton(), RESOURCES, "background"));
        buttons.add(button(new JButton(), MolPanel.GRESOURCES, "ok"));
        buttons.add(button(new JButton(), MolPanel.GRESOURCES, "cancel"));
        p.add(buttons, c);
        dialog.getContentPane().add(p);
        dialog.getRootPane().setDefaultButton((JButton)buttons.getComponent(1));
    }

    /** Adds a labelled combo box in the next row. */
    private static JComboBox addCombo(JPanel p, GridBagConstraints c, String key, String labels) {
        c.gridx = 0;
        p.add(new JLabel(RESOURCES.getString(key)), c);
        JComboBox box = new JComboBox(MStringTokenizer.getStringArrayRC(labels, DISPOPTS));
        c.gridx = 1;
        p.add(box, c);
        c.gridy++;
        return box;
    }

    private static JCheckBox addCheckBox(JPanel p, GridBagConstraints c, String key) {
        JCheckBox b = new JCheckBox();
        SwingUtil.initButton(b, DISPOPTS, key);
        p.add(b, c);
        c.gridy++;
        return b;
    }

    private AbstractButton button(AbstractButton b, ResourceBundle rc, String key) {
        SwingUtil.initButton(b, rc, key);
        b.setActionCommand(key);
        b.addActionListener(this);
        return b;
    }

    /** Shows the current settings of the panel. */
    private void load() {
        colorScheme.setSelectedIndex(Arrays.asList(COLOR_SCHEMES).indexOf(molPanel.getColorScheme()));
        rendering.setSelectedIndex(Arrays.asList(RENDERING_STYLES).indexOf(molPanel.getRendering()));
        implicitH.setSelectedIndex(Arrays.asList(IMPLICITH_LEVELS).indexOf(molPanel.getImplicitH()));
        explicitH.setSelected(molPanel.getExplicitH());
        atomNumbers.setSelected(molPanel.isAtomNumbersVisible());
        atomMapping.setSelected(molPanel.isAtomMappingVisible());
        lonePairs.setSelected(molPanel.areLonePairsVisible());
        ezLabels.setSelected(molPanel.isEzVisible());
        molbg = molPanel.getMolbg();
    }

    /** Sets the settings of the dialog in the panel. */
    private void apply() {
        molPanel.setColorScheme(COLOR_SCHEMES[colorScheme.getSelectedIndex()]);
        String r = RENDERING_STYLES[rendering.getSelectedIndex()];
        molPanel.setRendering(r);
        molPanel.setDefaultRendering(r);
        molPanel.setImplicitH(IMPLICITH_LEVELS[implicitH.getSelectedIndex()]);
        molPanel.setExplicitH(explicitH.isSelected());
        molPanel.setAtomNumbersVisible(atomNumbers.isSelected());
        molPanel.setAtomMappingVisible(atomMapping.isSelected());
        molPanel.setLonePairsVisible(lonePairs.isSelected());
        molPanel.setEzVisible(ezLabels.isSelected());
        if (molbg != null && !molbg.equals(molPanel.getMolbg())) {
            molPanel.doBg(molbg);
        }
    }

    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd.equals("background")) {
            Color c = molPanel.showColorChooserDialog(molbg);
            if (c != null) {
                molbg = c;
            }
        } else {
            if (cmd.equals("ok")) {
                apply();
            }
            dialog.setVisible(false);
        }
    }
}
