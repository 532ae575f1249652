package beldetia.marvin.jnbadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MViewAdapterTest {

    private static MViewAdapter create(final String[] drop) throws Exception {
        final MViewAdapter[] a = new MViewAdapter[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                a[0] = new MViewAdapter(drop);
            }
        });
        return a[0];
    }

    private static List<String> commands(JMenu menu) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem mi = menu.getItem(i);
            if (mi != null) {
                l.add(mi.getActionCommand());
            }
        }
        return l;
    }

    /** The adapter moves the view pane's menus to its frame, then reaches the .NET bridge. */
    @Test
    public void framesTheViewPaneWithItsMenusAndReachesTheBridge() throws Exception {
        // The view pane's menus need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        MViewAdapter a = create(new String[] {});
        try {
            JMenuBar bar = a.getJMenuBar();
            assertTrue(bar.getMenuCount() >= 4);
            assertNull(a.getMViewPane().getJMenuBar());
            try {
                a.fetchHwnd();
                fail("the .NET bridge is not available here");
            } catch (UnsupportedOperationException e) {
                assertTrue(e.getMessage().contains(".NET"));
            }
        } finally {
            a.dispose();
        }
    }

    /** Items named in the drop list go, by action command; the others stay. */
    @Test
    public void dropsTheNamedMenuItems() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        MViewAdapter full = create(new String[] {});
        List<String> edit = commands(full.getJMenuBar().getMenu(1));
        full.dispose();
        String dropped = edit.get(0);
        MViewAdapter a = create(new String[] {dropped});
        try {
            List<String> left = commands(a.getJMenuBar().getMenu(1));
            assertFalse(left.contains(dropped));
            assertEquals(edit.size() - 1, left.size());
        } finally {
            a.dispose();
        }
    }
}
