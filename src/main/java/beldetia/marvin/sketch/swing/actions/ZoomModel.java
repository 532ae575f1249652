/*
 * Maps between the sketch panel's internal scale and the percentages shown in zoom controls, and
 * turns typed or chosen entries into zoom operations. The displayed percentage is the panel scale
 * divided by 28 and multiplied by 100, so a panel scale of 28 reads as 100%. Zoom in and out step
 * through a fixed ladder of percentages. Entries that are not numbers are matched against
 * localized labels to fit everything, the selection, the R-group scaffold or a single R-group.
 * getItems builds the drop-down list from the editor's current molecule and selection.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ZoomModel {
    public static final double ZOOM_FACTOR = 1.25;

    private static final String ALL = "all.label";
    private static final String SCAFFOLD = "scaffold.label";
    private static final String SELECTION = "selection.label";
    private static final String MORE = "more.label";

    private static final int MAX_RGROUP_COUNT = 4;
    /**
     * Subset of the ladder offered directly in the drop-down, largest first.
     */
    private static final double[] VISIBLE_ZOOM_VALUES = new double[] { 400, 200, 150, 100, 75, 50, 25 };
    /**
     * Ascending zoom ladder in percent; its first and last entries bound zoomIn and zoomOut.
     */
    private static final double[] ZOOM_VALUES = new double[] {
            1.0, 8.3333330154418945, 12.5, 25.0, 33.333332061767578, 50.0, 66.666664123535156, 75.0, 100.0,
            125.0, 150.0, 200.0, 300.0, 400.0, 600.0, 800.0, 1200.0, 1600.0, 2400.0, 3200.0, 6400.0
        };

    private static final double MIN_ZOOM_VALUE = ZOOM_VALUES[0];
    private static final double MAX_ZOOM_VALUE = ZOOM_VALUES[ZOOM_VALUES.length - 1];

    private SketchPanel panel;
    private static final ResourceBundle bundle = BundleUtil.getBundle(ZoomModel.class.getName(), ZoomModel.class);
    private NumberFormat numberFormat;
    private NumberFormat percentFormat;

    public ZoomModel(SketchPanel panel) {
        this.panel = panel;
        numberFormat = NumberFormat.getNumberInstance();
        percentFormat = NumberFormat.getPercentInstance();
    }

    public String getSelectedItem() {
        return format(getNormalizedScale(), true);
    }

    private double getNormalizedScale() {
        // Converts the panel scale to a percentage, e.g. a scale of 42 gives 42 / 28 * 100 = 150.
        return panel.getScale() / 28 * 100;
    }

    public boolean canZoomIn() {
        return getNormalizedScale() < MAX_ZOOM_VALUE;
    }

    public boolean canZoomOut() {
        return getNormalizedScale() > MIN_ZOOM_VALUE;
    }

    public void zoomOut() {
        if (!canZoomOut()) {
            return;
        }
        // Moves to the largest ladder step strictly below the current value: from 100 the position
        // is that of 75, and from 90 it is also 75. The max guards against a -1 position.
        zoom(ZOOM_VALUES[Math.max(0, getPosition(getNormalizedScale(), false))] / 100d);
    }

    public void zoomIn() {
        if (!canZoomIn()) {
            return;
        }
        // Finds the largest step at or below the current value and takes the next one up: from 100
        // that gives 125, and from 90 (position of 75) it gives 100. The min keeps the index
        // inside the array.
        zoom(ZOOM_VALUES[Math.min(ZOOM_VALUES.length - 1, getPosition(getNormalizedScale(), true) + 1)] / 100d);
    }

    /**
     * Scans from the top of the ladder down and returns the first index whose value is below
     * zoomValue, or equal to it when includeLowerBound is set; returns -1 when no step qualifies.
     */
    private int getPosition(double zoomValue, boolean includeLowerBound) {
        for (int i = ZOOM_VALUES.length - 1; i >= 0; i--) {
            if (ZOOM_VALUES[i] < zoomValue || (includeLowerBound && ZOOM_VALUES[i] == zoomValue)) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedItem(String value) {
        try {
            // Numeric input is tried first, so a typed "150%" or "150" zooms directly. Only text
            // that fails to parse falls through to the label checks below.
            double scale = parse(value);
            zoom(scale);
            panel.requestKeyboardFocus();
        } catch (ParseException exc) {
            // Labels are compared case-insensitively against the localized bundle text. An "R..."
            // entry is tried only after the fixed labels have failed to match, and unrecognised
            // text does nothing except return focus.
            if (equals(ALL, value)) {
                panel.autoScale();
            } else if (equals(SELECTION, value)) {
                zoomSelection();
            } else if (equals(SCAFFOLD, value)) {
                zoomScaffold();
            } else if (equals(MORE, value)) {
                showMoreDialog();
            } else if (value.toUpperCase().startsWith("R")) {
                zoomRGroup(value);
            }
            panel.requestKeyboardFocus();
        }
    }

    private void zoom(double scale) {
        // The scale is a fraction where 1.0 means 100%, so 1.5 sets the panel scale to 42.
        panel.setScale(scale * 28);
        panel.setScrollbars(true);
    }

    private void zoomScaffold() {
        if (hasRGroups()) {
            Molecule molg = panel.getEditor().getMol();
            MoleculeGraph[] mg = new MoleculeGraph[1];
            RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;
            mg[0] = rgmol.getRootG();
            // Fits the root graph of the R-group molecule and passes 0 as the group id, which is
            // the value used for the scaffold.
            panel.fitFragment(false, mg, 0);
        }
    }

    private void zoomSelection() {
        if (panel.getEditor().hasSelection()) {
            panel.fitFragment(true, null, 0);
        }
    }

    private void showMoreDialog() {
        if (!hasRGroups()) {
            return;
        }
        // The dialog is shown later on the event thread, so the label list is read when the dialog
        // opens rather than when the entry was selected.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String[] groups = getRGroupLabels();
                Object result = JOptionPane.showInputDialog(
                        panel, bundle.getString("popup.message"), bundle.getString("popup.title"),
                        JOptionPane.PLAIN_MESSAGE, null, groups, groups[0]
                );
                if (result != null) {
                    zoomRGroup(result.toString());
                }
            }
        });
    }

    private void zoomRGroup(String value) {
        try {
            // Drops the leading character and parses the rest as an id, so "R3" gives 3. Text
            // whose remainder is not a number is ignored.
            zoomRGroup(Long.parseLong(value.substring(1)));
        } catch (NumberFormatException exc) {
        }
    }

    private void zoomRGroup(long id) {
        if (!hasRGroups()) {
            return;
        }
        Molecule molg = panel.getEditor().getMol();
        RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;
        // Looks up the position of the R-group with this id; an id not present in the molecule
        // leaves the view unchanged.
        int index = getRGroupIndex(rgmol, id);
        if (index == -1) {
            return;
        }
        MoleculeGraph[] mg = new MoleculeGraph[rgmol.getRgroupMemberCount(index)];
        for (int i = 0; i < mg.length; i++) {
            mg[i] = rgmol.getRgroupMemberG(index, i);
        }
        panel.fitFragment(false, mg, (int) id);
    }

    /**
     * List order: the fixed percentages, then "all", then "selection" only if something is
     * selected. When R-groups exist, the scaffold follows with at most MAX_RGROUP_COUNT R labels,
     * and "more" is added when there are more groups than that.
     */
    public String[] getItems() {
        List result = new ArrayList();
        for (int i = 0; i < VISIBLE_ZOOM_VALUES.length; i++) {
            result.add(format(VISIBLE_ZOOM_VALUES[i], true));
        }
        result.add(bundle.getString(ALL));
        if (panel.getEditor().hasSelection()) {
            result.add(bundle.getString(SELECTION));
        }
        if (hasRGroups()) {
            result.add(bundle.getString(SCAFFOLD));
            RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) panel.getEditor().getMol();
            result.addAll(Arrays.asList(getRGroupLabels(MAX_RGROUP_COUNT)));
            if (rgmol.getRgroupCount() > MAX_RGROUP_COUNT) {
                result.add(bundle.getString(MORE));
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    private String[] getRGroupLabels() {
        return getRGroupLabels(-1);
    }

    /**
     * A maxCount of zero or less means no limit; labels are "R" followed by each group's id, in
     * group index order.
     */
    private String[] getRGroupLabels(int maxCount) {
        if (!hasRGroups()) {
            return new String[0];
        }
        RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) panel.getEditor().getMol();
        int count = rgmol.getRgroupCount();
        if (maxCount > 0) {
            count = Math.min(count, maxCount);
        }
        String[] result = new String[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = "R" + rgmol.getRgroupId(i);
        }
        return result;
    }

    private boolean hasRGroups() {
        Molecule molg = panel.getEditor().getMol();
        return molg != null && molg instanceof RgMoleculeGraphIface &&
               ((RgMoleculeGraphIface) molg).getRgroupCount() > 0;
    }

    private static int getRGroupIndex(RgMoleculeGraphIface rgmol, long id) {
        int count = rgmol.getRgroupCount();
        for (int i = 0; i < count; i++) {
            if (rgmol.getRgroupId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private String format(double d, boolean percent) {
        if (percent) {
            // The value is given in percent, so 150 is divided to 1.5, which the percent format
            // shows as 150%.
            return percentFormat.format(d / 100);
        } else {
            return numberFormat.format(d);
        }
    }

    private double parse(String value) throws ParseException {
        try {
            // Both branches return a fraction: "150%" parses to 1.5 directly, and a plain "150" is
            // divided by 100 to the same 1.5.
            return percentFormat.parse(value).doubleValue();
        } catch (ParseException exc) {
            return numberFormat.parse(value).doubleValue() / 100;
        }
    }

    private boolean equals(String key, String value) {
        return bundle.getString(key).equalsIgnoreCase(value);
    }
}
