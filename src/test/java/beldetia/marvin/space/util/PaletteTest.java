package beldetia.marvin.space.util;

import static org.junit.Assert.assertArrayEquals;

import beldetia.marvin.space.Colors;

import org.junit.Test;

public class PaletteTest {

    @Test
    public void bFactorScaleInterpolatesAndClamps() {
        Palette p = new Palette();
        p.putColors(new byte[][] {Colors.blue, Colors.green});
        p.setMin(10);
        p.setMax(30);
        assertArrayEquals(new byte[] {0, 64, 64}, p.getByteColor(20));
        assertArrayEquals(new byte[] {0, 0, 127}, p.getByteColor(-5));
        assertArrayEquals(new byte[] {0, 127, 0}, p.getByteColor(99));
    }
}
