package beldetia.struc.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import org.junit.Test;

public class MPolylineTest {

    @Test
    public void attributesRoundTrip() {
        MPolyline l = new MPolyline(new MPoint(0, 0), new MPoint(2, 0));
        assertNull(l.getAttribute("headWidth"));
        l.setArrowWidth(MPolyline.HEAD, 0.5);
        l.setArrowLength(MPolyline.HEAD, 0.8);
        l.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG | MPolyline.ARROW_HALF_LEFT);
        MPolyline m = new MPolyline();
        java.util.List<String> keys = new java.util.ArrayList<String>();
        l.addAttributeKeys(keys);
        for (String k : keys) {
            String v = l.getAttribute(k);
            if (v != null) {
                m.setAttribute(k, v);
            }
        }
        assertEquals(0.8, m.getArrowLength(MPolyline.HEAD), 0);
        assertEquals(0.5, m.getArrowWidth(MPolyline.HEAD), 0);
        assertEquals(MPolyline.ARROW_BACK_FLAG | MPolyline.ARROW_HALF_LEFT,
                     m.getArrowFlags(MPolyline.TAIL));
    }

    @Test
    public void movingTheMidPointBendsTheLineThroughIt() {
        MPolyline l = new MPolyline(new MPoint(0, 0), new MPoint(2, 0));
        MPoint mid = l.getPointRef(2, null);
        assertTrue(mid instanceof MMidPoint);
        mid.setLocation(new DPoint3(1, 1, 0), null);
        assertEquals(180, l.getArcAngle(), 1e-9);
        DPoint3 p = l.getPointRef(2, null).getLocation();
        assertEquals(1.0, p.x, 1e-9);
        assertEquals(1.0, p.y, 1e-9);
        // a half circle of a 2 long chord has radius 1
        assertEquals(1.0, l.getArcRadius(null), 1e-9);
    }
}
