package beldetia.marvin.plugin.gui;

/**
 * A titled group of parameter items. A null title marks the implicit group around loose items.
 */
public class ParameterGroup {

    String title = null;
    ParameterItem[] items = null;

    ParameterGroup(String title) {
        this.title = title;
    }
}
