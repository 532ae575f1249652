package beldetia.marvin.uif.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.swing.JButton;

import org.junit.Test;

public class ExtendedToolBarTest {

    @Test
    public void newMoreComponentReplacesTheOldOne() {
        ExtendedToolBar bar = new ExtendedToolBar();
        bar.add(new JButton("a"));
        JButton more = new JButton("more");
        bar.setMoreComponent(more);
        assertEquals(2, bar.getComponentCount());
        assertSame(more, bar.getComponent(1));
    }
}
