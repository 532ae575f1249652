package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A cyclic naphthylene ("tetranaphthylene"): naphthalene units joined in a ring, the peri atom 8
 * of each unit bonded to atom 1 of the next. The units are numbered 1 to 8a, 9 to 16a and so on.
 */
public class PolyNaphthylene extends PolyRingSystem {

    public PolyNaphthylene(int mul) {
        super(mul, true);
    }

    public Structure cloneStructure() {
        PolyNaphthylene newStructure = new PolyNaphthylene(multiplier);
        cloneProperties(newStructure);
        return newStructure;
    }

    protected String build() {
        StringBuffer value = new StringBuffer();
        StringBuffer numbering = new StringBuffer("|$");
        int ring = 2;
        for (int unit = 0; unit < multiplier; unit++) {
            int base = unit * 8;
            int outer = ring++;
            int inner = ring++;
            // c1 c2 c3 c4 c4a c5 c6 c7 c8 c8a of one unit, written as one branchless run
            value.append('c');
            value.append(outer > 9 ? "%" + outer : Integer.toString(outer));
            numbering.append(unit == 0 ? "" : ";").append(base + 1);
            for (int locant = 2; locant <= 4; locant++) {
                addAtom(value, numbering, -1, 'c', base + locant, -1);
            }
            addAtom(value, numbering, inner, 'c', base + 4, 1);
            for (int locant = 5; locant <= 8; locant++) {
                addAtom(value, numbering, -1, 'c', base + locant, -1);
            }
            addAtom(value, numbering, inner, 'c', base + 8, 1);
            value.append(outer > 9 ? "%" + outer : Integer.toString(outer));
            // the units are written as separate parts and linked by ring closures below
            value.append('.');
        }
        // link atom 8 of each unit to atom 1 of the next through explicit ring bonds
        String smiles = value.substring(0, value.length() - 1);
        StringBuffer linked = new StringBuffer(smiles);
        int digit = ring;
        for (int unit = 0; unit < multiplier; unit++) {
            int next = (unit + 1) % multiplier;
            String closure = digit > 9 ? "%" + digit : Integer.toString(digit);
            digit++;
            insertAfterAtom(linked, unit * 10 + 8, closure);
            insertAfterAtom(linked, next * 10, closure);
        }
        numbering.append("$|");
        return linked.toString() + " " + numbering.toString();
    }

    /**
     * Inserts a ring closure right after the symbol of the atom of the given rank.
     */
    private static void insertAfterAtom(StringBuffer smiles, int rank, String closure) {
        int count = -1;
        for (int i = 0; i < smiles.length(); i++) {
            if (smiles.charAt(i) == 'c' && ++count == rank) {
                smiles.insert(i + 1, closure);
                return;
            }
        }
    }

    protected Structure getStructure(int index) {
        return this;
    }
}
