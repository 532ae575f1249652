/*
 * Holds one tab's title and the groups shown in it.
 */
package beldetia.marvin.plugin.gui;

public class ParameterTab {

    String title = null;
    ParameterGroup[] groups = null;

    ParameterTab(String title) {
        this.title = title;
    }

}
