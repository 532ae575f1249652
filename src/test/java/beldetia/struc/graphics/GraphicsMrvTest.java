package beldetia.struc.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class GraphicsMrvTest {

    @Test
    public void graphicsObjectsSurviveAnMrvRoundTrip() throws Exception {
        MDocument d = new MDocument(new Molecule());
        MPolyline arrow = new MPolyline(new MPoint(0, 0), new MPoint(3, 1));
        arrow.setArrowWidth(MPolyline.HEAD, 0.5);
        arrow.setArrowLength(MPolyline.HEAD, 0.8);
        arrow.setArcAngle(45);
        d.addObject(arrow);
        MRectangle r = new MRectangle(new MPoint(5, 5), new MPoint(8, 3));
        d.addObject(r);
        d.addObject(new MPolyline(new MMidPoint.Sticky(arrow, 0), new MRectanglePoint.Sticky(r, 5)));
        MTextBox tb = new MTextBox();
        tb.getTextDocument().append("H", MTextAttributes.DEFAULT);
        tb.getTextDocument().append("2", new MTextAttributes(641, -1, null, null, 0.7, 0, -0.4));
        d.addObject(tb);

        String s = d.exportToFormat("mrv");
        MDocument d2 = MDocument.parseMRV(s);
        assertEquals(s, d2.exportToFormat("mrv"));
        MPolyline a2 = (MPolyline)d2.getObject(1);
        assertEquals(45, a2.getArcAngle(), 0);
        MPolyline l2 = (MPolyline)d2.getObject(3);
        assertSame(a2, ((MMidPoint)l2.getPoint(0)).getParentLine());
        assertEquals(8.0, l2.getPoint(1).getLocation().x, 0);
        assertEquals(-1, ((MTextBox)d2.getObject(4)).getTextDocument().getSection(1)
                     .getAttributes().getSubLevel());
    }

    @Test
    public void atomSetPointSurvivesSerialization() throws Exception {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 1, 2, 0);
        m.add(a);
        MDocument d = new MDocument(m);
        d.addObject(new MPolyline(new MAtomSetPoint(new MolAtom[] {a}), new MPoint(3, 1)));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new ObjectOutputStream(bo).writeObject(d);
        MDocument d2 = (MDocument) new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
        assertEquals(1.0, ((MPolyline) d2.getObject(1)).getPoint(0).getLocation().x, 0);
    }
}
