package beldetia.marvin.uif.action.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.util.swing.NullAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.junit.Test;

public class ActionManagerTest {

    @Test
    public void localRegistryFallsBackToParent() {
        ActionManager shared = new ActionManager();
        Action copy = new NullAction("Copy");
        shared.register("copy", copy);
        ActionManager local = new ActionManager(shared);
        assertSame(copy, local.getAction("copy"));
        assertEquals("copy", local.getID(copy));
        assertNull(local.getAction("paste"));
    }

    @Test
    public void reRegistrationReportsRemovalThenRegistration() {
        ActionManager manager = new ActionManager();
        final List events = new ArrayList();
        manager.addRegistryListener(new RegistryListener() {
            public void actionRegistered(RegistryEvent e) {
                events.add("+" + e.getActionID());
            }

            public void actionRemoved(RegistryEvent e) {
                events.add("-" + e.getActionID());
            }
        });
        Action first = new NullAction();
        manager.register("cut", first);
        manager.register("cut", new NullAction());
        assertEquals("[+cut, -cut, +cut]", events.toString());
        assertNull(manager.getID(first));
    }

    @Test
    public void faceOverridesOnlyWhatItsConfigurerSets() {
        ActionManager manager = new ActionManager();
        manager.addConfigurer(new PropertiesConfigurer() {
            public void configure(String id, String context, ActionProperties properties) {
                if ("toolbar".equals(context)) {
                    properties.setName("Short");
                }
            }
        });
        Action action = new NullAction("Long name");
        action.putValue(Action.SHORT_DESCRIPTION, "tip");
        manager.register("a", action);
        ActionProperties face = manager.getActionFace("a", "toolbar");
        assertEquals("Short", face.getName());
        assertEquals("tip", face.getShortDescription());
        assertEquals("Long name", manager.getActionFace("a", null).getName());
        assertEquals("Long name", action.getValue(Action.NAME));
    }
}
