package beldetia.marvin.space;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurfaceComponentTest {

    @Test
    public void solidAfterOffShowsTheSurfaceAgain() {
        SurfaceComponent s = new SurfaceComponent(3, 1);
        s.setDrawType("Off");
        s.setDrawType("Solid");
        assertTrue(s.isVisible());
    }
}
