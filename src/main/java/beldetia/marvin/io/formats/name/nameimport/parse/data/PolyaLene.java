package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * An alene ("pentalene", "heptalene", "octalene"): two fused rings of the multiplier's size,
 * numbered 1 to n-2, (n-2)a, n-1 to 2n-4, (2n-4)a, with alternating double bonds along the
 * perimeter.
 */
public class PolyaLene extends PolyRingSystem {

    public PolyaLene(int mul) {
        super(mul, false);
    }

    public Structure cloneStructure() {
        PolyaLene newStructure = new PolyaLene(multiplier);
        cloneProperties(newStructure);
        return newStructure;
    }

    protected String build() {
        int k = multiplier - 2;
        StringBuffer value = new StringBuffer();
        StringBuffer numbering = new StringBuffer("|$");
        // the perimeter 1..k, ka, k+1..2k, (2k)a has an even length, so bonds alternate double,
        // single along it, starting with 1=2
        int position = 0;
        value.append("C1");
        numbering.append(1);
        for (int locant = 2; locant <= k; locant++) {
            value.append(position++ % 2 == 0 ? "=" : "");
            addAtom(value, numbering, -1, 'C', locant, -1);
        }
        value.append(position++ % 2 == 0 ? "=" : "");
        addAtom(value, numbering, 2, 'C', k, 1);
        for (int locant = k + 1; locant <= 2 * k; locant++) {
            value.append(position++ % 2 == 0 ? "=" : "");
            addAtom(value, numbering, -1, 'C', locant, -1);
        }
        value.append(position++ % 2 == 0 ? "=" : "");
        addAtom(value, numbering, 2, 'C', 2 * k, 1);
        // the closing bond from (2k)a to 1 ends the alternation
        value.append(position % 2 == 0 ? "=" : "").append('1');
        numbering.append("$|");
        return value.toString() + " " + numbering.toString();
    }

    protected Structure getStructure(int index) {
        return this;
    }
}
