package beldetia.marvin.space;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SurfaceColoringTest {

    @Test
    public void cutoffsSeparateLowerAndUpperClasses() {
        SurfaceColoring sc = new SurfaceColoring(null, null, 1f);
        sc.setBuiltInColorMapperMethod(0, true); // red - white - blue
        sc.setMinimumValue(-2);
        sc.setMaximumValue(2);
        sc.setLowerCutoffValue(-1);
        sc.setUpperCutoffValue(1);
        sc.setSmoothColoringToCutoffValues(false);
        byte[][] p = SurfaceColoring.getBuiltInPalette(0);
        // between the cutoffs: the middle color itself, which exclusive drawing hides
        assertSame(p[1], sc.pm.getColor(0.5));
        assertArrayEquals(new byte[] {127, 0, 0}, sc.pm.getColor(-2));
        assertArrayEquals(new byte[] {0, 0, 127}, sc.pm.getColor(2));
        // smooth coloring ignores the cutoffs
        sc.setSmoothColoringToCutoffValues(true);
        assertArrayEquals(new byte[] {127, 127, 127}, sc.pm.getColor(0));
    }
}
