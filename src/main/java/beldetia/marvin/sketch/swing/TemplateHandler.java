/*
 * Keeps the ordered list of template sets that the sketch panel's template toolbar and larger
 * template window show, and keeps the two views, the shared sketch button list and the user
 * abbreviation groups in step. Sets come first from numbered resource entries, then from panel
 * parameters, and finally from a default "my templates" entry when none was given. A set's
 * position in the list is its group number, and a group's molecules are loaded through the sketch
 * panel's loader under a loader index derived from that number. When loading finishes or a button
 * is edited, the change goes to both views, and groups from the my-templates index onward are
 * copied into the sketch panel's abbreviation groups under its molecule panel lock.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class TemplateHandler {

    /**
     * Bold 10-point font passed to every template button this class creates.
     */
    private Font bsfont = new java.awt.Font("SansSerif", Font.BOLD, 10);

    /**
     * TemplateSet objects; a set's position here is the group number used by both template views
     * and by the loader index.
     */
    private ArrayList templateSets = new ArrayList();

    //-1 if not initialized
    private int myTemplatesIndex = -1;

    //user uploaded templateSets
    private Molecule[][] usrTemplates = new Molecule[128][];

    /**
     * Shows the groups in the larger template window; the toolbar handler shows them on the
     * toolbar.
     */
    private TemplatePanelHandler largeTmplHandler;
    private TemplateToolBarHandler templateToolBarHandler;
    private SketchPanel sketchPanel;
    /**
     * Shared with the sketch panel; template buttons are added here while they sit in a live
     * container and removed once they leave it.
     */
    private java.util.Vector sketchButtons;

    /** the template group visibility on toolbar have been changed manually (e.g. by user)
     * ie. perspective for tmpls* toolbar variables */
    private boolean manualVisibilitySetting = false;


    /**
     * When false, makeTemplatePopup adds nothing to the popup.
     */
    private boolean toolbarCustomizable = true;

    public TemplateHandler (SketchPanel sketchPanel,
                            java.util.Vector sketchButtons,
                            java.util.ResourceBundle RESOURCES) {
        this.sketchPanel = sketchPanel;
        this.sketchButtons = sketchButtons;
        // Must run before the handlers are built, because it fixes myTemplatesIndex, which the
        // check below reads.
        initTemplateSets(getDefs(RESOURCES, "tmpls"));

        largeTmplHandler = new TemplatePanelHandler(sketchPanel);
        templateToolBarHandler = new TemplateToolBarHandler(sketchPanel);
        templateToolBarHandler.updateOnNextLoad();

        if (myTemplatesIndex >= 0){
            templateToolBarHandler.setEditable(myTemplatesIndex, true);
        }
    }

    /**
     * Reads prefix0, prefix1 and so on until the first missing key, joining the values with
     * newlines; a gap stops the scan, so "tmpls3" is never read when "tmpls2" is absent, and an
     * empty string comes back when prefix0 is missing.
     */
    static String getDefs (ResourceBundle um, String prefix) {
        StringBuffer sb = new StringBuffer();
        try {
            for (int i = 0;; i++) {
                String s = um.getString(prefix + i);
                sb.append(s);
                sb.append('\n'); // not ',';
            }
        } catch (MissingResourceException e) {
            // ignore
        }
        return sb.toString();
    }

    public int getTemplateSetCount() {
        return templateSets.size();
    }

    public TemplateSet getTemplateSet (int i) {
        return (TemplateSet) templateSets.get(i);
    }

    /** just a list of strings with all the templateSet names */
    public java.util.ArrayList getTemplateSetNames() {
        java.util.ArrayList rv = new java.util.ArrayList();
        for (int i = 0; i < templateSets.size(); ++i) {
            rv.add(getTemplateSet(i).getName());
        }
        return rv;
    }

    //two methods for setting templateFrame visibility on a per group basis and
    // a method to test whether a templateFrame with a specified group is visible

    public boolean isTemplateWindowVisible(int group) {
        // True only if the frame is showing and the group is the one it currently displays.
        return isTemplateWindowVisible() && largeTmplHandler.isVisibleGroup(group);
    }

    public void setTemplateWindowVisible(int group, boolean visible) {
        TemplateSet tmpls = getTemplateSet(group);
        if (visible) {
            // Reuses a panel that already holds buttons; only an absent or empty panel triggers a
            // new load of the group's file.
            if ((largeTmplHandler.getTemplatePanel(group) != null) && (largeTmplHandler.getTemplatePanel(group).getComponentCount() != 0)) {
                sketchPanel.changeTmplPanel(group, false);
            } else {
                //null format: no SG expansion for template panels
                sketchPanel.startLoader(tmpls.getPath(), null, getLoaderIndex(group), false);
            }
        } else {
            largeTmplHandler.hideTemplateFrame();
        }
    }

    public void setTemplateFrameVisible(boolean visible) {
        if (visible) {
            largeTmplHandler.showTemplateFrame();
        } else {
            largeTmplHandler.hideTemplateFrame();
        }
    }

    public boolean isTemplateWindowVisible() {
        return largeTmplHandler != null && largeTmplHandler.isTemplateFrameVisible();
    }

    public void setToolbarCustomizationEnabled(boolean on) {
        toolbarCustomizable = on;
    }

    /**
     * Has no effect before initTemplateSets has fixed the my-templates index.
     */
    public void reloadMyTemplates() {
        if (myTemplatesIndex < 0) {
            return;
        }
        sketchPanel.getUserSettings().tryToLoadTemplates();
        // Rebuilds the my-templates set from the stored value first, so the loader below reads the
        // new path.
        setTemplates(myTemplatesIndex, sketchPanel.getUserSettings().getMyTemplatesValue());
        //TODO refactor this ugly piece probably move it into SketchPanel
        TemplateSet tmplSet = getTemplateSet(myTemplatesIndex);
        String path = tmplSet != null ? tmplSet.getPath() : null;
        if (path != null) {
            largeTmplHandler.updateOnNextLoad();
            //null format: no SG expansion for template panels
            sketchPanel.startLoader(path, null, getLoaderIndex(myTemplatesIndex), false);
        }
    }

    /** returns the TemplateSet index from the loader index of the tmpl's mols */
    public int getTemplateSetIndex(int loaderIndex){
        // Inverse of getLoaderIndex; for example 65795 gives template set 3.
        return loaderIndex - 65792;
    }

    public int getTemplateSetIndex(long loaderIndex){
        // Keeps only the low byte; since 65792 has a zero low byte, 65795 also gives 3 here, and
        // this matches the int form for sets 0 to 255.
        return (int) (loaderIndex & 0xffL);
    }

    public int getLoaderIndex(int templateSetIndex){
        return 65792 + templateSetIndex;
    }

    public void setTemplateSetEditable(int templateSet, boolean editable){
        templateToolBarHandler.setEditable(templateSet, editable);
    }

    public boolean isEditableTemplateSet(int templateSet){
        return templateToolBarHandler.isEditable(templateSet);
    }

    public void templateChanged(TemplateButton tb, Container tmplContainer) {
        //for the larger tooltemplate window we do the update
        //(this could be enclosed into a templatePanel)
        if (tmplContainer.isAncestorOf(tb)) {
            // The contains check keeps a button from being listed twice when it is edited again in
            // the same container.
            if (!sketchButtons.contains(tb))
                sketchButtons.addElement(tb);
        } else {
            sketchButtons.removeElement(tb);
        }
        Molecule mol = tb.getMol();
        // Abbreviation groups are refreshed only when the edited molecule has S-groups.
        templateChanged(tb.getGroup(), tmplContainer, mol != null && mol.getSgroupCount() != 0);

        // Then the abbreviation groups are rebuilt again from the larger window's buttons for the
        // same group.
        updateAbbreviationGroups(tb.getGroup());
    }


    public void templateChanged(int group, Container tmplContainer, boolean updategroups) {
        // A true result means the toolbar itself held the change, so its buttons are the current
        // state of the group.
        boolean done = templateToolBarHandler.templateChanged(tmplContainer);
        TemplateButton[] tbs;
        if (done) {
            //We extract the buttons from the toolbar
            tbs = templateToolBarHandler.getMoleculeSet(group, tmplContainer);
        } else {
            //We extract the buttons from the LargeTemplateWindow
            //which surely has not been changed
            tbs = largeTmplHandler.getMoleculeSet(group, tmplContainer);
            // The toolbar did not hold the change, so it is brought in line with the larger
            // window's buttons.
            templateToolBarHandler.updateTemplateGroup(group, tbs, sketchButtons);
        }
        //update the larger tooltemplate window if the group has changed neglecting
        //(this could be enclosed into a templatePanel)
        //whether the change has actually been done in the othter window
        largeTmplHandler.updateTemplateGroup(group, tbs, sketchButtons);

        if (group == myTemplatesIndex) {
            // Only the my-templates group informs the sketch panel's change listeners.
            templateToolBarHandler.notifyTemplateChanged(myTemplatesIndex, tbs, sketchPanel.changeListeners);
        }
        if (updategroups) {
            updateAbbreviationGroups(group, tbs);
        }
    }

    /* used by the sketch in SketchPanel at addMolecule(),
       at the taking over of the mol into my templates group */
    public void addToMyTemplates(Molecule mol) {
        mol.expandSgroups();  //THIS IS REQUIRED, refer to template editing, addToMyTemplates call
        // Created editable and placed in the my-templates group, whose toolbar group is then made
        // visible before the button is added.
        TemplateButton tb = templateToolBarHandler.createTemplateButton(mol, true, myTemplatesIndex, bsfont);
        templateToolBarHandler.setVisible(myTemplatesIndex, true);
        templateToolBarHandler.addToMyTemplates(tb, myTemplatesIndex);

        if (!sketchButtons.contains(tb)) {
            sketchButtons.addElement(tb);
        }
        // Runs the toolbar branch of templateChanged, which copies the new button set to the
        // larger window and refreshes the abbreviation groups.
        templateChanged(myTemplatesIndex, templateToolBarHandler.getTemplateToolBar(), true);
    }

    private void updateAbbreviationGroups(int group){
        // Reads the group's buttons from the larger template window's panel.
        updateAbbreviationGroups(group, largeTmplHandler.getMoleculeSet(group, largeTmplHandler.getTemplatePanel(group)));
    }

    /** prerequisites: tbs is not null. */
    private void updateAbbreviationGroups(int group, TemplateButton[] tbs) {
        Molecule []molecules = new Molecule[tbs.length];
        for (int i = 0; i < tbs.length; ++i) {
            molecules[i] = tbs[i].getMol();
        }
        // Groups before the my-templates index are skipped; a group at or after it goes to slot
        // group minus myTemplatesIndex, so with myTemplatesIndex 4, group 6 fills slot 2.
        if (group >= myTemplatesIndex) {
            synchronized(sketchPanel.getMolPanelLock()) {
                sketchPanel.setUsrAbbrevGroups(group - myTemplatesIndex, molecules);
            }
        }
    }

    public javax.swing.JToolBar getTemplateToolBar() {
        return templateToolBarHandler.getTemplateToolBar();
    }

    public void closeWindows() {
        largeTmplHandler.hideTemplateFrame();
    }

    public void templateLoadingFinished(Molecule[] tmpls, long bloadIndex, Font vafont) {
        // Both views get the same molecules and the same set index recovered from the loader
        // index.
        templateToolBarHandler.templateLoadingFinished(tmpls, getTemplateSetIndex(bloadIndex), vafont, sketchButtons);
        largeTmplHandler.templateLoadingFinished(tmpls, getTemplateSetIndex(bloadIndex), vafont, sketchButtons);
        synchronized(sketchPanel.getMolPanelLock()) {
            // Same offset rule as updateAbbreviationGroups, applied to the freshly loaded
            // molecules.
            if(getTemplateSetIndex(bloadIndex) >= myTemplatesIndex){
                sketchPanel.setUsrAbbrevGroups(getTemplateSetIndex(bloadIndex) - myTemplatesIndex, tmpls);
            }
        }
    }

    public void setDownWedgeFlag(int wedgeFlag) {
        templateToolBarHandler.setDownWedgeFlag(wedgeFlag);
        largeTmplHandler.setDownWedgeFlag(wedgeFlag);
    }

    public void showTemplateFrame(int group, boolean open) {
        // Acts only when open is false; a true value leaves the frame as it is.
        if (!open) {
            largeTmplHandler.showTemplateFrame(group);
        }
    }

    public TemplateButton createTemplateButton(boolean editable, int group) {
        return largeTmplHandler.createTemplateButton(editable, group, bsfont);
    }

    public void setTemplateParameter (String key, String value) {
        String tmplIndexStr;
        // A "ttmpls" key is turned into its "tmpls" key by dropping the first character, so
        // "ttmpls5" and "tmpls5" address the same set.
        if (key.startsWith("ttmpls")) {
            tmplIndexStr = key.substring(1);
        } else {
            tmplIndexStr = key;
        }
        TemplateSet t =
                createTemplateSet(tmplIndexStr, value);

        // indexOf returns the list size for an unknown key, which marks the set as new.
        int index = indexOf(t.getKey());
        // Fixed here only when no earlier step has set it, and only for the my-templates key or
        // "ttmpls128".
        if (myTemplatesIndex < 0 && (key.equals(UserSettings.getMyTemplatesKey()) || key.equals("ttmpls128"))) {
            myTemplatesIndex = index; // is this possible here????
        }
        if (index == templateSets.size()) {
            templateSets.add(t);
            // A newly appended group starts hidden on the toolbar; the key checks below may show
            // it.
            setGroupVisibleOnToolBar(index, false);
        } else {
            templateSets.set(index, t);
        }

        if (key.startsWith("ttmpls")) {
            setGroupVisibleOnToolBar(index, true);
            // The first "ttmpls" key switches to manual visibility and hides the default pair,
            // group 0 and my templates, unless one of them is the group just shown.
            if (!manualVisibilitySetting) {
                manualVisibilitySetting = true;
                if (index != 0) {
                    setGroupVisibleOnToolBar(0, false);
                }
                if (index != myTemplatesIndex) {
                    setGroupVisibleOnToolBar(myTemplatesIndex, false);
                }
            }
        }
        if (key.startsWith("xtmpls")) {
            setGroupVisibleOnToolBar(index, true);
        }
    }

    /**
     * The changeListeners argument is ignored; only the property value for the key is applied.
     */
    public void setTemplateParameter(Properties props, String key,
                                     java.beans.PropertyChangeSupport changeListeners) {
        setTemplateParameter(key, props.getProperty(key));
    }

    /**
     * Resource entries take keys tmpls0, tmpls1 and so on in order, then parameters tmpls0 to
     * tmpls128 add sets whose keys are still unused; a parameter whose key a resource entry
     * already holds is skipped rather than replacing it.
     */
    private void initTemplateSets(String s) {
        StringTokenizer stok = new StringTokenizer(s, "\n");
        for (int i = 0; stok.hasMoreTokens(); ++i) {
            templateSets.add(createTemplateSet("tmpls" + i, stok.nextToken()));
        }
        for (int i = 0; i <= 128; ++i) {
            String value = sketchPanel.getParameter("tmpls" + i);
            if (value != null) {
                if (i == 128) {
                    // A tmpls128 parameter marks the my-templates group as the next list position.
                    myTemplatesIndex = templateSets.size();
                }
                TemplateSet tmplSet =
                        createTemplateSet("tmpls" + i, value);

                //TODO: ez miert a redundancia?
                int index = indexOf(tmplSet.getKey());
                //whether templateSet shall be added or modifies an existing one
                if (index == templateSets.size()) {
                    templateSets.add(tmplSet);
                }

            }
        }

        // Without a tmpls128 parameter, a default my-templates set from UserSettings is appended
        // as the last group.
        if (myTemplatesIndex < 0) {
            TemplateSet t =
                    createTemplateSet(
                            UserSettings.getMyTemplatesKey(), UserSettings.getDefaultMyTemplatesValue());
            myTemplatesIndex = templateSets.size();
            templateSets.add(t);
        }
    }

    private TemplateSet createTemplateSet(String key, String templateSetSpec) {
        // The spec's first token is taken as the set's name and the second as its file path.
        MStringTokenizer tok = new MStringTokenizer(templateSetSpec);
        String templateSetName = tok.nextToken();
        String templateSetFileName = tok.nextToken();

        return new TemplateSet(key, templateSetName, templateSetFileName);
    }

    /**
     * Linear search by key; the list size comes back when no set has the key.
     */
    private int indexOf(String key) {
        int i = 0;
        for (; i < templateSets.size(); ++i) {
            // is it a template already used?
            TemplateSet t = (TemplateSet) templateSets.get(i);
            if (t.getKey().equals(key)) {
                break;
            }
        }
        return i;
    }

    /**
     * Fires the change through the sketch panel's own listeners.
     */
    public void setTemplates(int tmplfilenum, String templateSetSpec) {
        setTemplates(tmplfilenum, templateSetSpec, sketchPanel.changeListeners);
    }

    /**
     * The index must already be in the list, because the set is replaced in place.
     */
    void setTemplates(int tmplfilenum, String templateSetSpec, java.beans.PropertyChangeSupport changeListeners) {
        // The spec's first character is its separator, so a spec must not be empty;
        // ",Rings,rings.t" gives name "Rings" and path "rings.t", reading the path up to a third
        // separator or the end.
        char separator = templateSetSpec.charAt(0);
        String part = String.valueOf (separator);

        TemplateSet tt = getTemplateSet(tmplfilenum);
        // The old value is rebuilt with the new spec's separator, so old and new values have the
        // same form for listeners.
        String oldValue = (tt == null) ? null :
                part + tt.getName() + part + tt.getPath();

        int i = templateSetSpec.indexOf(separator, 1);
        if (i >= 0) {
            int i1 = templateSetSpec.indexOf(separator, i + 1);
            if (i1 < 0) {
                i1 = templateSetSpec.length();
            }
            templateSets.set(tmplfilenum, new TemplateSet("tmpls" + tmplfilenum,
                    templateSetSpec.substring(1, i),
                    templateSetSpec.substring(i + 1, i1)));
        } else {
            // Without a second separator the name is "noname" and the whole spec, first character
            // included, is used as the path.
            templateSets.set(tmplfilenum, new TemplateSet("tmpls" + tmplfilenum,
                    "noname", templateSetSpec));
        }

        String newValue = part + getTemplateSet(tmplfilenum).getName() +
                part + getTemplateSet(tmplfilenum).getPath();
        if (changeListeners != null) {
            //TODO may not be correct sequence number now
            changeListeners.firePropertyChange("tmpls" + tmplfilenum, oldValue, newValue);
        }
        // Only sets 128 to 255 are written to the user settings, under their "tmpls" key.
        if (tmplfilenum >=128 && tmplfilenum <= 255) {
            sketchPanel.getUserSettings().put("tmpls" + tmplfilenum, newValue);
        }
    }

    void makeTemplatePopup(javax.swing.JPopupMenu popup) {
        if(!toolbarCustomizable){
            return;
        }
        int noOfTemplates = getTemplateSetCount();
        // Each set gets a checkbox showing its current toolbar visibility; toggling it shows or
        // hides that group.
        for (int i = 0; i < noOfTemplates; ++i) {
            TemplateSet t = getTemplateSet(i);
            if (t!=null) {
                String name = t.getName();
                javax.swing.JCheckBoxMenuItem mi = new javax.swing.JCheckBoxMenuItem(name);
                mi.setSelected(templateToolBarHandler.isVisible(i));
                // Copied into a final local so the anonymous listener can read the loop index.
                final int group = i;
                mi.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        setGroupVisibleOnToolBar(group,
                                ((javax.swing.JCheckBoxMenuItem) e.getSource()).isSelected());
                    }
                });
                popup.add(mi);
            }
        }
        popup.addSeparator();
    }

    /** loads the molecules list of the specified groups and
    * shows or hides the specified groups
    */
    void setGroupVisibleOnToolBar(int group, boolean visible) {
        // A negative group, such as an unset my-templates index, is ignored.
        if (group < 0) {
            return;
        }
        TemplateSet tt = getTemplateSet(group);
        // Visibility is set before any load starts; a group not yet loaded also has its file
        // handed to the loader.
        if (templateToolBarHandler.isLoaded(group)) {
            templateToolBarHandler.setVisible(group, visible);
        } else {
            templateToolBarHandler.setVisible(group, visible);
            String s = tt.getPath() != null ? tt.getPath() : "";
            // Takes the text after the last dot: "rings.t" gives "t" and "set.mrv" gives "mrv"; a
            // path without a dot is kept whole, and a missing path gives an empty format.
            String format = s.substring(s.lastIndexOf(".") + 1, s.length());
            // A "t" extension, or a format with a newline past its first character, is loaded as
            // "csmol".
            if(format.equals("t") || format.lastIndexOf("\n") > 0) {
                format = "csmol";
            }
            sketchPanel.startLoader(s, format, getLoaderIndex(group), false);
        }
    }

    /* Starts the tool bar template loading.
       Indirectly calls the setGroupVisibleOnToolBar() for
       specified or default template groups.
     */
    void startTemplateLoad() {
        // In manual mode the stored per-group visibility flags are replayed; groups with no stored
        // flag are left alone.
        if (manualVisibilitySetting) {
            Boolean visible;
            for (int i = 0; i < getTemplateSetCount(); ++i) {
                visible = (Boolean) templateToolBarHandler.templateVisible.get(i);
                if (visible != null) {
                    setGroupVisibleOnToolBar(i, visible.booleanValue());
                }
            }
        } else if (getTemplateSetCount() > 0) {
            // Otherwise only group 0 and the my-templates group are shown.
            setGroupVisibleOnToolBar(0, true);
            setGroupVisibleOnToolBar(myTemplatesIndex, true);
        }
    }

    /**
     * Index must be within 0 to 127, the size of usrTemplates.
     */
    void setUsrTemplates(int index, Molecule[] mols) {
        usrTemplates[index] = mols;
    }

    Molecule[] initUsrTemplates() {
        Vector vmols = new Vector();
        Molecule[] templates;
        // Joins the stored arrays from the highest slot down to slot 0, skipping empty slots; with
        // no stored arrays an empty array is returned.
        for (int i = usrTemplates.length - 1; i >= 0; --i) {
            templates = usrTemplates[i];
            if (templates != null) {
                for (int j = 0; j < templates.length; ++j) {
                    vmols.addElement(templates[j]);
                }
            }
        }
        templates = new Molecule[vmols.size()];
        vmols.copyInto(templates);
        return templates;
    }

}
