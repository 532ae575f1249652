package beldetia.marvin.uif.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.junit.Test;

public class ShortcutUtilTest {

    @Test
    public void modifiersAndKeyNameAreParsed() {
        KeyStroke expected = KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        assertEquals(expected, ShortcutUtil.stringToKey("control shift Z"));
        // Modifier names ignore case and the key name is upper-cased before the lookup.
        assertEquals(expected, ShortcutUtil.stringToKey("SHIFT Control z"));
    }

    @Test
    public void keyToStringWritesModifiersInFixedOrder() {
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F5,
                InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
        assertEquals("control alt shift F5", ShortcutUtil.keyToString(key));
        assertEquals("DELETE", ShortcutUtil.keyToString(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)));
        assertEquals(key, ShortcutUtil.stringToKey(ShortcutUtil.keyToString(key)));
    }

    @Test
    public void unknownKeyGivesNull() {
        assertNull(ShortcutUtil.stringToKey("control NOSUCHKEY"));
        assertNull(ShortcutUtil.stringToKey(null));
        assertNull(ShortcutUtil.keyToString(null));
    }
}
