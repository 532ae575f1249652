package beldetia.marvin.uif.builder.parser;

import beldetia.marvin.uif.builder.impl.action.SchemeInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.AddConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.ConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.MenuBarEntry;
import beldetia.marvin.uif.builder.impl.config.ModifyConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.OrderConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.PopupConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.RemoveConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.ToolBarEntry;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes user customizations ({@link CustomizationInfo}) and shortcut settings
 * ({@link ShortcutsInfo}) in the XML form {@link ObjectParser} reads.
 */
public final class ObjectReader {

    private static final String[] STYLES = { "icon", "text", "icontext" };

    private ObjectReader() {
    }

    /**
     * Writes the object as XML; the stream is left open.
     *
     * @throws TransformerException if the object cannot be written
     */
    public static void write(Object info, OutputStream os) throws TransformerException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new TransformerException(e);
        }
        if (info instanceof CustomizationInfo) {
            document.appendChild(createCustomization(document, (CustomizationInfo) info));
        } else if (info instanceof ShortcutsInfo) {
            document.appendChild(createShortcuts(document, (ShortcutsInfo) info));
        } else {
            throw new TransformerException("Cannot write " + info);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(os));
    }

    private static Element createCustomization(Document doc, CustomizationInfo info) {
        Element result = doc.createElement("customization");
        setAttribute(result, "active", info.getActive());
        Configuration[] configurations = info.getConfigurations();
        for (int i = 0; i < configurations.length; i++) {
            result.appendChild(createScheme(doc, configurations[i]));
        }
        return result;
    }

    private static Element createScheme(Document doc, Configuration config) {
        Element result = doc.createElement("scheme");
        setAttribute(result, "id", config.getID());
        setAttribute(result, "name", config.getDisplayName());
        setAttribute(result, "parent", config.getParent());
        setAttribute(result, "include", config.getIncludePath());
        if (config.isLargeIcons() != null) {
            setAttribute(result, "largeIcons", config.isLargeIcons().toString());
        }
        for (Iterator it = config.getEntries().iterator(); it.hasNext();) {
            result.appendChild(createEntry(doc, (ConfigurationEntry) it.next()));
        }
        return result;
    }

    private static Element createEntry(Document doc, ConfigurationEntry entry) {
        Element result;
        if (entry instanceof AddConfigurationEntry) {
            AddConfigurationEntry add = (AddConfigurationEntry) entry;
            result = doc.createElement("add");
            setAttribute(result, "path", add.getPath());
            setAttribute(result, "anchor", add.getAnchor());
            for (Iterator it = add.getItems().iterator(); it.hasNext();) {
                result.appendChild(createItem(doc, (Item) it.next(), "menu"));
            }
        } else if (entry instanceof ModifyConfigurationEntry) {
            ModifyConfigurationEntry modify = (ModifyConfigurationEntry) entry;
            result = doc.createElement("modify");
            setAttribute(result, "path", modify.getPath());
            setAttribute(result, "name", modify.getName());
            setAttribute(result, "icon", modify.getIcon());
            setAttribute(result, "visible", modify.getVisible());
            if (modify.getStyle() != null) {
                setAttribute(result, "style", getStyle(modify.getStyle().intValue()));
            }
            setAttribute(result, "anchor", modify.getAnchor());
            setAttribute(result, "row", modify.getRow());
            setAttribute(result, "index", modify.getIndex());
        } else if (entry instanceof OrderConfigurationEntry) {
            OrderConfigurationEntry order = (OrderConfigurationEntry) entry;
            result = doc.createElement("order");
            setAttribute(result, "path", order.getPath());
            setAttribute(result, "itemorder", order.getItemOrder());
        } else if (entry instanceof RemoveConfigurationEntry) {
            result = doc.createElement("remove");
            setAttribute(result, "path", ((RemoveConfigurationEntry) entry).getPath());
        } else if (entry instanceof MenuBarEntry) {
            result = createItem(doc, ((MenuBarEntry) entry).getMenuBar(), "menubar");
        } else if (entry instanceof PopupConfigurationEntry) {
            result = createItem(doc, ((PopupConfigurationEntry) entry).getPopup(), "popup");
        } else if (entry instanceof ToolBarEntry) {
            result = createItem(doc, ((ToolBarEntry) entry).getToolBar(), "toolbar");
        } else {
            throw new IllegalArgumentException("Unknown configuration entry " + entry);
        }
        return result;
    }

    /**
     * Writes the item; a group is written as the given tag (menu, menubar, popup or toolbar).
     */
    private static Element createItem(Document doc, Item item, String groupTag) {
        Element result;
        if (item.isSeparator()) {
            result = doc.createElement("separator");
            setAttribute(result, "id", item.getID());
            return result;
        }
        if (item instanceof ToolBarGroup) {
            ToolBarGroup toolBar = (ToolBarGroup) item;
            result = doc.createElement("toolbar");
            setAttribute(result, "id", item.getID());
            setAttribute(result, "style", getStyle(toolBar.getButtonStyle()));
            setAttribute(result, "anchor", toolBar.getAnchor());
            if (toolBar.getRow() != -1) {
                setAttribute(result, "row", Integer.toString(toolBar.getRow()));
            }
            if (toolBar.getIndex() != -1) {
                setAttribute(result, "index", Integer.toString(toolBar.getIndex()));
            }
        } else if (item instanceof ItemGroup) {
            result = doc.createElement(groupTag);
            if (!"menubar".equals(groupTag)) {
                setAttribute(result, "id", item.getID());
            }
        } else {
            result = doc.createElement("item");
            setAttribute(result, "id", item.getID());
        }
        if (!item.isVisible()) {
            setAttribute(result, "visible", "false");
        }
        DisplayProperties properties = item.getDisplayProperties();
        if (properties != null) {
            setAttribute(result, "name", properties.getDisplayName());
            setAttribute(result, "icon", properties.getIconPath());
            setAttribute(result, "helpID", properties.getHelpID());
        }
        if (item instanceof ItemGroup) {
            ItemGroup group = (ItemGroup) item;
            for (int i = 0; i < group.getItemCount(); i++) {
                result.appendChild(createItem(doc, group.getItem(i), "menu"));
            }
        }
        return result;
    }

    private static Element createShortcuts(Document doc, ShortcutsInfo info) {
        Element result = doc.createElement("shortcuts");
        setAttribute(result, "active", info.getActive());
        SchemeInfo[] schemes = info.getSchemes();
        for (int i = 0; i < schemes.length; i++) {
            Element scheme = doc.createElement("scheme");
            setAttribute(scheme, "id", schemes[i].getId());
            setAttribute(scheme, "parent", schemes[i].getParentID());
            setAttribute(scheme, "name", schemes[i].getDisplayName());
            if (schemes[i].isDeleted()) {
                setAttribute(scheme, "deleted", "true");
            }
            result.appendChild(scheme);
        }
        ShortcutInfo[] shortcuts = info.getShortcuts();
        for (int i = 0; i < shortcuts.length; i++) {
            Element shortcut = doc.createElement("keyboard-shortcut");
            setAttribute(shortcut, "key", shortcuts[i].getKeyStroke());
            // An empty command ID marks a shortcut removed from the scheme.
            shortcut.setAttribute("commandID",
                    shortcuts[i].getCommandID() != null ? shortcuts[i].getCommandID() : "");
            setAttribute(shortcut, "scheme", shortcuts[i].getSchemeID());
            result.appendChild(shortcut);
        }
        return result;
    }

    private static String getStyle(int style) {
        return (style >= 0 && style < STYLES.length) ? STYLES[style] : STYLES[0];
    }

    private static void setAttribute(Element element, String name, Object value) {
        if (value != null) {
            element.setAttribute(name, value.toString());
        }
    }
}
