package beldetia.marvin.io.formats.name.nameimport.lex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class LocantListTest {

    @Test
    public void locantTypes() {
        assertEquals(1, LocantList.getLocantType("2,3"));
        assertEquals(0, LocantList.getLocantType("[2.2.1]"));
        assertEquals(2, LocantList.getLocantType("1,1'"));
        assertEquals(2, LocantList.getLocantType("(2R,3S)"));
        assertEquals(3, LocantList.getLocantType("1,1':3',1''"));
        assertEquals(4, LocantList.getLocantType("2+"));
        assertEquals(5, LocantList.getLocantType("[2,3-b]"));
        assertEquals(-1, LocantList.getLocantType("-"));
        assertEquals(-1, LocantList.getLocantType("methyl"));
    }

    @Test
    public void indicatedHydrogenGoesToTheHydroListAddedHydrogenStaysWithItsLocant() {
        ArrayList hydro = new ArrayList();
        new LocantList().tryAddLocants("2H", hydro);
        assertEquals(2, ((Hydro) hydro.get(0)).getLocant().getValue());
        LocantList l = new LocantList();
        l.tryAddLocants("2(1H)", hydro);
        assertEquals(1, hydro.size());
        assertEquals(2, l.getLocant(0).getValue());
        assertEquals(1, l.getAddedHydrogens().get(0).getLocant().getValue());
    }

    @Test
    public void vonBaeyerNumberingKeepsSecondaryBridges() {
        LocantList l = new LocantList();
        l.tryAddLocants("[4.1.0.0^{2,5}]", new ArrayList());
        RingNumber r = (RingNumber) l.getLocant(3);
        assertEquals(0, r.getValue());
        assertEquals(2, r.getFirst());
        assertEquals(5, r.getSecond());
    }

    @Test
    public void primesAndLettersAreReadIntoTheLocant() {
        LocantList l = new LocantList();
        l.tryAddLocants("4a,3'", new ArrayList());
        assertEquals(401, l.getLocant(0).getValue());
        assertEquals(1, l.getLocant(1).getParent());
        assertEquals(2, l.getType());
    }

    @Test
    public void nitrogenAndStereoLocants() {
        LocantList l = new LocantList();
        l.tryAddLocants("N,N'", new ArrayList());
        assertTrue(l.getLocant(1) instanceof AzaLocant);
        assertEquals(1, l.getLocant(1).getParent());
        LocantList s = new LocantList();
        s.tryAddLocants("(E)", new ArrayList());
        assertEquals(1, ((StereoNumber) s.getLocant(0)).getStereoType());
    }

    @Test
    public void everyFusionLetterBecomesALocant() {
        LocantList l = new LocantList();
        l.tryAddLocants("[b,e]", new ArrayList());
        assertEquals(2, l.size());
        assertEquals('e', ((FusedLocant) l.getLocant(1)).getValue());
    }
}
