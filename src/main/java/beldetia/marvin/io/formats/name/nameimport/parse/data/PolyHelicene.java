package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A helicene ("hexahelicene"): six-membered rings fused angularly, all turning the same way.
 */
public class PolyHelicene extends PolyRingSystem {

    private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 1}, {-1, 0}, {0, -1}, {1, -1}};

    public PolyHelicene(int mul) {
        super(mul, true);
    }

    public Structure cloneStructure() {
        PolyHelicene newStructure = new PolyHelicene(multiplier);
        cloneProperties(newStructure);
        return newStructure;
    }

    protected String build() {
        int[][] hexagons = new int[multiplier][];
        int q = 0, r = 0;
        for (int i = 0; i < multiplier; i++) {
            hexagons[i] = new int[] {q, r};
            // the next ring turns 60 degrees from the previous direction
            q += DIRECTIONS[i % 6][0];
            r += DIRECTIONS[i % 6][1];
        }
        return buildHexagons(hexagons);
    }

    protected Structure getStructure(int index) {
        return this;
    }
}
