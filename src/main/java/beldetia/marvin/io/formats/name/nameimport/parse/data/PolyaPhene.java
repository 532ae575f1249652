package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A phene ("pentaphene", "hexaphene"): a chain of fused six-membered rings with one angular
 * fusion at the middle ring, the rings before and after it fused linearly.
 */
public class PolyaPhene extends PolyRingSystem {

    public PolyaPhene(int mul, boolean isAromatic) {
        super(mul, isAromatic);
    }

    public Structure cloneStructure() {
        PolyaPhene newStructure = new PolyaPhene(multiplier, isAromatic);
        cloneProperties(newStructure);
        return newStructure;
    }

    protected String build() {
        int[][] hexagons = new int[multiplier][];
        int q = 0, r = 0;
        // linear: the next ring in the same direction; the kink turns by 60 degrees
        int dq = 1, dr = 0;
        for (int i = 0; i < multiplier; i++) {
            hexagons[i] = new int[] {q, r};
            if (i == multiplier / 2 - (multiplier % 2 == 0 ? 1 : 0)) {
                dq = 0;
                dr = 1;
            }
            q += dq;
            r += dr;
        }
        return buildHexagons(hexagons);
    }

    protected Structure getStructure(int index) {
        return this;
    }
}
