/*
 * Builds a ParameterPanel from an XML panel description by reading tags one at a time and
 * assembling items, groups and tabs. A single pass over readNextTag drives everything: items
 * gather in a list until a Group or Tab closes, groups gather until a Tab closes, and anything
 * left at the end forms the untabbed pane. Choice tags gather in their own list until the
 * enclosing selection element closes. Each item's value comes from the saved settings when
 * present, else from the tag's Value attribute, which is also kept as the item's default. A
 * self-closing tag counts as both opening and closing, so both branches of a handler run for it.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Factory class for parsing and creating {@link ParameterPanel}s from
 * their XML definitions.
 */
public class ParameterPanelCreator extends XmlImport {

    /**
     * @param url element, e.g. ViewPanel for descriptor calculation
     * @param parent component for creating dialogs related to errors
     * @param is
     * @param settings properties
     * @return
     * @throws PluginException
     */
    public ParameterPanelHandler createPanel(String url, Component parent,
                                                  PositionedInputStream is, Properties settings)
                                                  throws PluginException {
        try {
            // initImport has to bind the stream before any tag can be read by the private
            // overload.
            initImport(is);
            ParameterPanel pp = createPanel(url, parent, settings);
            is.close();
            return pp;
        } catch (IOException e) {
            // Read and parse failures, including the IOExceptions the parser throws for malformed
            // elements, reach the caller as a PluginException.
            throw new PluginException(e);
        }
    }

    /**
     * Private method where the parsing of the resource stream and the creation
     * of the ParameterPanel takes place.
     *
     * @param url element, e.g. ViewPanel for descriptor calculation
     * @param parent component for creating dialogs related to errors
     * @param settings properties
     * @return newly created ParameterPanel
     * @see ParameterPanel
     * @throws IOException
     */
    private ParameterPanel createPanel(String url, Component parent, Properties settings)
                                                        throws IOException {
        // These lists are accumulators flushed at closing tags: itemList holds items not yet
        // placed in a group, groupList holds groups not yet placed in a tab, and choiceList holds
        // the choices of the selection element that is currently open.
        ArrayList tabList = new ArrayList();
        ArrayList groupList = new ArrayList();
        ArrayList itemList = new ArrayList();
        ArrayList choiceList = new ArrayList();

        // pane receives the groups that sit outside every Tab; it stays null when there are none.
        ParameterTab pane = null;
        ParameterTab tab = null;
        ParameterGroup group = null;
        // item is the element currently open, which lets nested Dependencies/Item tags attach to
        // it; simple items reset it to null when they close.
        ParameterItem item = null;
        SingleSelectionItem single = null;
        MultipleSelectionItem multiple = null;
        RadioButtonGroupItem radioGroup = null;
        // Holds the most recent Choice marked Selected="true" seen so far, used as the fallback
        // when a radio group ends up with nothing selected.
        Choice defselectedChoice = null;

        String tag = null;

        // A null tag ends the loop, which is treated as the end of the document.
        while ((tag = readNextTag(null)) != null) {
            if (tag.equals("Tab")) {
                // A self-closing <Tab Title="A"/> runs both branches, producing tab "A" that holds
                // whatever groups are pending at that point.
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String title = getTagProperty("Title");
                    tab = new ParameterTab(title);
                }
                if (isTagClosing()) {
                    // Closing tag
                    if (! itemList.isEmpty()) {
                        group = new ParameterGroup(null);
                        group.items = new ParameterItem[itemList.size()];
                        itemList.toArray(group.items);
                        itemList.clear();
                        groupList.add(group);
                    }
                    tab.groups = new ParameterGroup[groupList.size()];
                    groupList.toArray(tab.groups);
                    groupList.clear();
                    tabList.add(tab);
                    tab = null;
                }
            }
            else if (tag.equals("Group")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String title = getTagProperty("Title");
                    // An explicit Group gets an empty title when none is given, while the implicit
                    // groups built elsewhere get a null title.
                    if (title == null) {
                        title = "";
                    }
                    group = new ParameterGroup(title);
                }
                if (isTagClosing()) {
                    // Closing tag
                    group.items = new ParameterItem[itemList.size()];
                    itemList.toArray(group.items);
                    itemList.clear();
                    groupList.add(group);
                    group = null;
                }
            }
            else if (tag.equals("Text")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: "+tag);
                    }
                    String label = getTagProperty("Label");
                    String defval = getTagProperty("Value");
                    // The saved setting wins unless it is missing or empty; defval is passed on
                    // separately so restoring defaults can return to the XML value.
                    String value = getValue(key, settings, defval);
                    item = new TextItem(key, label, value, defval);
                    setIndentation(item);
                }
                if (isTagClosing()) {
                    // Closing tag
                    itemList.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Boolean")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: "+tag);
                    }
                    String label = getTagProperty("Label");
                    String defval = getTagProperty("Value");
                    // Only a case-insensitive "true" selects the box; a missing or any other value
                    // leaves it unchecked.
                    boolean selected = "true".equalsIgnoreCase(getValue(key, settings, defval));
                    boolean defsel = "true".equalsIgnoreCase(defval);
                    item = new BooleanItem(key, label, selected, defsel);
                    setIndentation(item);
                    // The item with key "mspace" is enabled or disabled according to
                    // Environment.isMSpaceEnabled(), whatever the XML says.
                    if (key.equals("mspace")) {
                        item.setEnabled( Environment.isMSpaceEnabled() );
                    }
                }
                if (isTagClosing()) {
                    // Closing tag
                    itemList.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Label")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String text = getTagProperty("Text");
                    if (text == null) {
                        throw new IOException("Text attribute is mandatory for element: "+tag);
                    }
                    // A Label has no key or value, so it takes no settings lookup.
                    item = new LabelItem(text);
                    setIndentation(item);
                }
                if (isTagClosing()) {
                    // Closing tag
                    itemList.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Separator")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    item = new SeparatorItem();
                    setIndentation(item);
                }
                if (isTagClosing()) {
                    // Closing tag
                    itemList.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Number")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: "+tag);
                    }
                    String label = getTagProperty("Label");
                    // Type "int" or "integer", in any case, gives an integer field; any other
                    // value, or no Type at all, gives a real-valued field.
                    int type = ("int".equalsIgnoreCase(getTagProperty("Type")) ||
                                "integer".equalsIgnoreCase(getTagProperty("Type"))) ?
                                NumberItem.INTEGER :  NumberItem.REAL;
                    // The Range string is passed unparsed to NumberItem, which handles its
                    // interpretation.
                    String range = getTagProperty("Range");
                    String defval = getTagProperty("Value");
                    String value = getValue(key, settings, defval);
                    item = new NumberItem(key, type, label, value, range, defval);
                    setIndentation(item);
                }
                if (isTagClosing()) {
                    // Closing tag
                    itemList.add(item);
                    item = null;
                }
            }
            else if (tag.equals("Precision")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: "+tag);
                    }
                    String label = getTagProperty("Label");
                    String defval = getTagProperty("Value");
                    String value = getValue(key, settings, defval);
                    item = new PrecisionItem(key, label, value, defval);
                    setIndentation(item);
                }
                if (isTagClosing()) {
                    // Closing tag
                    itemList.add(item);
                    item = null;
                }
            }
            else if (tag.equals("ColorPalette")) {
                if (! isTagClosing() || isTagSingle()) {
                    // First opening tag or single
                    String key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: "+tag);
                    }
                    String label = getTagProperty("Label");
                    String defval = getTagProperty("Value");
                    String value = getValue(key, settings, defval);
                    item = new ColorPaletteItem(key, label, value, defval);
                    setIndentation(item);
                    // Like the "mspace" checkbox, the "mspacePalette" item follows the
                    // environment's enablement setting.
                    if (key.equals("mspacePalette")) {
                        item.setEnabled( Environment.isMSpaceEnabled() );
                    }
                }
                if (isTagClosing()) {
                    // Closing tag
                    itemList.add(item);
                    item = null;
                }
            }
            else if (tag.equals("SingleSelection")) {
                // Selection elements must hold Choice subnodes, so a self-closing one is rejected
                // instead of producing an item with no choices.
                if (isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: "+tag);
                }
                else {
                    if (! isTagClosing()) {
                        String key = getTagProperty("Key");
                        if (key == null) {
                            throw new IOException("Key attribute is mandatory for element: "+tag);
                        }
                        String label = getTagProperty("Label");
                        // Assigning both item and single lets nested Dependencies attach to the
                        // item while Choice tags find their key through single.
                        item = single = new SingleSelectionItem(key, label);
                        setIndentation(item);
                    }
                    else {
                        // On closing, every choice collected since the element opened is handed
                        // over and the list is cleared for the next selection element.
                        Choice[] choices = new Choice[choiceList.size()];
                        choiceList.toArray(choices);
                        single.setChoices(choices);
                        choiceList.clear();
                        itemList.add(single);
                        single = null;
                    }
                }
            }
            else if (tag.equals("MultipleSelection")) {
                if (isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: "+tag);
                }
                else {
                    if (! isTagClosing()) {
                        String key = getTagProperty("Key");
                        if (key == null) {
                            throw new IOException("Key attribute is mandatory for element: "+tag);
                        }
                        String label = getTagProperty("Label");
                        item = multiple = new MultipleSelectionItem(key, label);
                        setIndentation(item);
                        // Verification stays on unless Verify is explicitly "false", in any case.
                        if ("false".equalsIgnoreCase(getTagProperty("Verify"))) {
                            multiple.setVerifySelection(false);
                        }
                    }
                    else {
                        Choice[] choices = new Choice[choiceList.size()];
                        choiceList.toArray(choices);
                        multiple.setChoices(choices);
                        choiceList.clear();
                        itemList.add(multiple);
                        multiple = null;
                    }
                }
            }
            else if (tag.equals("RadioButtonGroup")) {
                if (isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: "+tag);
                }
                else {
                    if (! isTagClosing()) {
                        String key = getTagProperty("Key");
                        if (key == null) {
                            throw new IOException("Key attribute is mandatory for element: "+tag);
                        }
                        String title = getTagProperty("Title");
                        item = radioGroup = new RadioButtonGroupItem(key, title);
                        setIndentation(item);
                    }
                    else {
                        Choice[] choices = new Choice[choiceList.size()];
                        choiceList.toArray(choices);
                        // Looks for a choice already selected from the saved settings.
                        Choice sel = null;
                        for (int i=0; i<choices.length; i++) {
                            if (choices[i].selected) {
                                sel = choices[i];
                                break;
                            }
                        }
                        // When the settings match no choice, the default choice is selected
                        // instead; e.g. a saved value "x" matching none of "a","b" with b marked
                        // Selected="true" leaves b selected.
                        if (sel == null && defselectedChoice != null) {
                            defselectedChoice.selected = true;
                        }
                        radioGroup.setChoices(choices);
                        choiceList.clear();
                        itemList.add(radioGroup);
                        radioGroup = null;
                    }
                }
            }
            else if (tag.equals("Choice")) {
                // Choice must be self-closing; a Choice with content is rejected.
                if (! isTagSingle()) {
                    throw new IOException("Item element should not have subnodes: "+tag);
                }
                else {
                    String value = getTagProperty("Value");
                    if (value == null) {
                        throw new IOException("Value attribute is mandatory for element: "+tag);
                    }
                    String text = getTagProperty("Text");
                    if (text == null) {
                        throw new IOException("Text attribute is mandatory for element: "+tag);
                    }
                    String key;
                    // The settings key belongs to the enclosing selection element, checked in the
                    // order single, multiple, then radio group.
                    if (single != null) {
                        key = single.key;
                    }
                    else if (multiple != null) {
                        key = multiple.key;
                    }
                    else {
                        key = radioGroup.key;
                    }
                    boolean defselected = "true".equalsIgnoreCase(getTagProperty("Selected"));
                    // Only a default choice passes its own value as fallback, so with no saved
                    // setting it alone matches in getSelected; e.g. Value="b" Selected="true"
                    // gives defval "b", and getSelected returns true.
                    String defval = defselected ? value : null;
                    boolean selected = getSelected(key, value, settings, defval);
                    Choice choice = new Choice(value, text, selected, defselected);
                    choiceList.add(choice);
                    if (defselected) {
                        // Remembering this choice lets a RadioButtonGroup that closes later fall
                        // back to it.
                        defselectedChoice = choice;
                    }
                }
            }
            else if (tag.equals("Dependencies")) {
                // Nothing to do here; its <Item> subnodes are handled below.
            }
            else if (tag.equals("Item")) {
                // Item tags describe dependencies and must be self-closing; the Dependencies
                // wrapper itself is skipped above.
                if (! isTagSingle()) {
                    throw new IOException("Item element should not have subnodes: "+tag);
                }
                else {
                    String key = getTagProperty("Key");
                    if (key == null) {
                        throw new IOException("Key attribute is mandatory for element: "+tag);
                    }
                    String range = getTagProperty("Range");
                    if (range == null) {
                        throw new IOException("Range attribute is mandatory for element: "+tag);
                    }
                    // Without an open item element there is nothing to attach the dependency to,
                    // so this is treated as a malformed document.
                    if (item == null) {
                        throw new IOException("Dependency items should be subnodes of item elements: "+tag);
                    }
                    // The dependency is stored as an unparsed key/range pair on the item that is
                    // currently open.
                    item.setDependency(key, range);
                }
            }
        }
        // Items that sit outside every Group and Tab are collected into an untitled group for the
        // pane.
        if (! itemList.isEmpty()) {
            // Provides an unnamed group which contains all the items
            // which are not surrounded by a defined group element.
            group = new ParameterGroup(null);
            group.items = new ParameterItem[itemList.size()];
            itemList.toArray(group.items);
            groupList.add(group);
        }
        if (! groupList.isEmpty()) {
            // The same as above, but only for the panel, if no tabs are available.
            pane = new ParameterTab(null);
            pane.groups = new ParameterGroup[groupList.size()];
            groupList.toArray(pane.groups);
        }
        // tabs stays null rather than an empty array when the document defines no Tab.
        ParameterTab[] tabs = null;
        if (! tabList.isEmpty()) {
            tabs = new ParameterTab[tabList.size()];
            tabList.toArray(tabs);
        }
        return new ParameterPanel(pane, tabs);
    }

    /**
     * Fills an item's indentation, if it is defined with the read indent property
     *
     * @param item ParameterItem that connects to the just added GUI component
     * @see ParameterItem
     */
    private void setIndentation(ParameterItem item) {
        // Reads Indent from the tag currently being parsed, so it must be called before the next
        // readNextTag.
        String indentProp = getTagProperty("Indent");
        if (indentProp != null) {
            // A non-integer Indent makes Integer.valueOf throw NumberFormatException, which is
            // unchecked and is not wrapped by createPanel's IOException handling.
            item.setIndentation( Integer.valueOf(indentProp) );
        }
    }

    /**
     * Gets the value associated to a ParameterItem instance with use of the
     * given properties. If the properties are not available, then the default
     * value is returned. The properties contains the last user set settings
     *
     * @param key of the item value from the settings
     * @param settings properties
     * @param defval default value
     * @return last user set/default value
     */
    private static String getValue(String key, Properties settings,String defval) {
        // With no settings at all, the XML default is returned directly.
        String value = defval;
        if (settings != null) {
            value = settings.getProperty(key);
            // An empty saved string counts as missing, so it never overrides a non-empty default.
            if (value == null || value.length() == 0) {
                value = defval;
            }
        }
        return value;
    }

    /**
     * Get whether the parametric choice is selected
     *
     * @param key of the item value from the settings
     * @param value custom
     * @param settings properties
     * @param defval default value
     * @return true, if it is selected
     */
    private static boolean getSelected(String key,String value,Properties settings,String defval) {
        // A choice is selected when the saved (or default) value equals it exactly or lists it as
        // one comma-delimited entry.
        String setValue = getValue(key, settings, defval);
        if (setValue == null) {
            return false;
        }
        if (setValue.equals(value)) {
            return true;
        }
        char delim = RadioButtonGroupItem.DELIMITER;
        // Wrapping both sides in delimiters matches whole entries only: saved "a,b" becomes
        // ",a,b," and contains ",b," for value "b", but saved "ab,c" gives ",ab,c," which does not
        // contain ",a," for value "a".
        setValue = delim + setValue + delim;
        int pos = setValue.indexOf(delim+value+delim);
        return (pos != -1);
    }

}
