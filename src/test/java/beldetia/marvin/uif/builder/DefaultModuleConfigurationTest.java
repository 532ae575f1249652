package beldetia.marvin.uif.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.GUIModuleTest;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.shortcut.ShortcutUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class DefaultModuleConfigurationTest {

    private static DefaultModuleConfiguration load() throws Exception {
        InputStream is = GUIModuleTest.class.getResourceAsStream("TestModule.xml");
        return new DefaultModuleConfiguration(is);
    }

    private static ItemGroup fileMenu(GUIRegistry registry) {
        return (ItemGroup) registry.getMenuBar().getItem("file");
    }

    @Test
    public void registryReadFromConfiguration() throws Exception {
        DefaultModuleConfiguration config = load();
        GUIRegistry registry = config.getActiveRegistry();
        assertEquals("default", config.getActive());
        assertEquals("Default", registry.getDisplayName());
        ItemGroup file = fileMenu(registry);
        assertEquals(4, file.getItemCount());
        assertEquals("grid", file.getItem(2).getID());
        assertTrue(file.getItem(1).isSeparator());
        assertEquals("north", registry.getToolBar("main").getAnchor());
        assertEquals(-1, registry.getToolBar("main").getRow());
        assertEquals("delete", registry.getPopup("edit").getItem(0).getID());
        assertEquals("file", config.getSharedActions().getCategory("file").getID());
    }

    @Test
    public void derivedConfigurationAppliesItsEntriesToACopyOfItsParent() throws Exception {
        DefaultModuleConfiguration config = load();
        GUIRegistry compact = config.getRegistry("compact");
        assertEquals("default", compact.getParentID());
        ItemGroup file = fileMenu(compact);
        assertEquals(-1, file.indexOf("grid"));
        assertEquals("delete", file.getItem(file.getItemCount() - 1).getID());
        ToolBarGroup main = compact.getToolBar("main");
        assertFalse(main.isVisible());
        assertEquals(1, main.getButtonStyle());
        assertEquals("grid", main.getItem(0).getID());
        assertEquals("open", main.getItem(1).getID());
        // The parent is left as it was.
        GUIRegistry defaults = config.getRegistry("default");
        assertEquals(2, fileMenu(defaults).indexOf("grid"));
        assertTrue(defaults.getToolBar("main").isVisible());
        assertEquals("open", defaults.getToolBar("main").getItem(0).getID());
    }

    @Test
    public void customizationSurvivesSaveAndLoad() throws Exception {
        DefaultModuleConfiguration config = load();
        GUIRegistry registry = config.getActiveRegistry();
        fileMenu(registry).getItem("grid").setVisible(false);
        registry.getToolBar("main").move(1, 0);
        registry.getToolBar("main").setRow(2);
        registry.getPopup("edit").remove(registry.getPopup("edit").getItem("open"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.saveConfiguration(out);

        DefaultModuleConfiguration other = load();
        other.loadConfiguration(new ByteArrayInputStream(out.toByteArray()));
        GUIRegistry restored = other.getActiveRegistry();
        assertFalse(fileMenu(restored).getItem("grid").isVisible());
        assertTrue(fileMenu(restored).getItem("open").isVisible());
        assertEquals("grid", restored.getToolBar("main").getItem(0).getID());
        assertEquals(2, restored.getToolBar("main").getRow());
        assertEquals(1, restored.getPopup("edit").getItemCount());
    }

    @Test
    public void registryNeverBuiltIsExported() throws Exception {
        DefaultModuleConfiguration config = load();
        config.getRegistryIDs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.exportConfiguration(out, "compact");
        String id = config.importConfiguration(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(-1, fileMenu(config.getRegistry(id)).indexOf("grid"));
    }

    @Test
    public void shortcutSchemesSurviveSaveAndLoad() throws Exception {
        DefaultModuleConfiguration config = load();
        ShortcutManager manager = config.getShortcutManager();
        KeyboardShortcut controlO = new KeyboardShortcut(ShortcutUtil.stringToKey("control O"));
        KeyboardShortcut controlG = new KeyboardShortcut(ShortcutUtil.stringToKey("control G"));
        ShortcutScheme custom = new ShortcutScheme(manager.getShortcutScheme("default"), "custom", "Mine");
        manager.addShortcutScheme(custom);
        custom.removeShortcut(controlO);
        custom.addShortcut("grid", controlG);
        manager.setActive("custom");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.saveShortcutConfiguration(out);

        DefaultModuleConfiguration other = load();
        other.loadShortcutConfiguration(new ByteArrayInputStream(out.toByteArray()));
        ShortcutManager restored = other.getShortcutManager();
        assertEquals("custom", restored.getActive());
        ShortcutScheme scheme = restored.getShortcutScheme("custom");
        assertEquals("default", scheme.getParentID());
        assertNull(scheme.getCommandID(controlO));
        assertEquals("grid", scheme.getCommandID(controlG));
        assertEquals("open", restored.getShortcutScheme("default").getCommandID(controlO));
    }
}
