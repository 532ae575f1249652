package beldetia.struc.sgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class DataSgroupTest {

    @Test
    public void dataIsKeptAsLines() {
        DataSgroup sg = new DataSgroup(new Molecule());
        assertNull(sg.getData());
        sg.setData("first\nsecond");
        assertEquals(2, sg.getDataLineCount());
        assertEquals("second", sg.getDataLine(1));
        sg.addDataLine("third");
        assertEquals("first\nsecond\nthird", sg.getData());
    }

    @Test
    public void relativePlacementIsAnOffsetFromTheAtomsMiddle() {
        Molecule m = new Molecule();
        MolAtom a1 = new MolAtom(6, 0, 0, 0);
        MolAtom a2 = new MolAtom(6, 2, 4, 0);
        m.add(a1);
        m.add(a2);
        DataSgroup sg = new DataSgroup(m);
        m.setSgroupParent(a1, sg, true);
        m.setSgroupParent(a2, sg, true);
        sg.setAbsolutePlacement(false);
        sg.setAbsoluteXY(new DPoint3(3, 3, 0));
        assertEquals(2.0, sg.getX(), 1e-9);
        assertEquals(1.0, sg.getY(), 1e-9);
        DPoint3 p = sg.getAbsoluteXY();
        assertEquals(3.0, p.x, 1e-9);
        assertEquals(3.0, p.y, 1e-9);
    }

    @Test
    public void lineOnScreenIsCutAndGetsTheUnits() {
        DataSgroup sg = new DataSgroup(new Molecule());
        sg.setData("12.3456\n7");
        sg.setDisplayedChars(4);
        sg.setDisplayedLines(1);
        sg.setUnits("kg");
        sg.setUnitDisplayed(true);
        assertEquals("12.3 kg", sg.getLineOnScreen(0));
        sg.setFieldType("N");
        assertEquals(2, sg.getFieldType());
    }
}
