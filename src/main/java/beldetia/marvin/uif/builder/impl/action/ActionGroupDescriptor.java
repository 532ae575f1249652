/*
 * An action descriptor for a group, listing the ids of its member actions in insertion order, with
 * one of them marked as the default.
 */
package beldetia.marvin.uif.builder.impl.action;

import java.util.ArrayList;
import java.util.List;

public class ActionGroupDescriptor extends ActionDescriptor {

    private List refIDs;

    private String defaultID;


    public ActionGroupDescriptor() {
        super();
        init();
    }

    private void init() {
        refIDs = new ArrayList(5);
    }

    public void addEntry(String actionID) {
        refIDs.add(actionID);
        // The first entry added becomes the default unless setDefaultID overrides it; for example,
        // adding "cut" then "copy" leaves "cut" as the default.
        if (defaultID == null) {
            defaultID = actionID;
        }
    }

    public String[] getEntries() {
        return (String[])refIDs.toArray(new String[refIDs.size()]);
    }

    public String getDefaultID() {
        return defaultID;
    }

    public void setDefaultID(String defaultID) {
        this.defaultID = defaultID;
    }
}
