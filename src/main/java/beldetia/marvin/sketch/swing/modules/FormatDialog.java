package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MObject;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Shows the molecule format panel and the properties of the graphical objects in one dialog,
 * on two tabs.
 */
public class FormatDialog extends FormatMoleculeDialog
{
    private MObject[] mObjects;
    private MObjectPropertiesPanel mObjPropsPanel;

    @Override public Object callback(String method, Object arg) {
        if (method.equals("setMObjects")) {
            mObjects = (MObject[]) arg;
            return null;
        }
        return super.callback(method, arg);
    }

    @Override
    protected JComponent createContent() {
        mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(SketchPanel.getResourceBundle(FormatMoleculePanel.class.getName())
                .getString("Molecule"), formatMoleculePanel);
        tabs.addTab(MObjectPropertiesPanel.TITLE, mObjPropsPanel);
        return tabs;
    }

    @Override
    protected boolean apply() {
        if (mObjPropsPanel.hasBadValue()) {
            return false;
        }
        mObjPropsPanel.performChanges();
        return super.apply();
    }
}
