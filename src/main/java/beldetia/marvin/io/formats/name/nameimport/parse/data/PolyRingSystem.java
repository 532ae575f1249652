package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A ring system named by a multiplier and a series ending: the acenes ("tetracene"), phenes
 * ("pentaphene"), alenes ("heptalene"), helicenes ("hexahelicene") and naphthylenes. Each kind
 * writes its SMILES with numbering in build().
 */
public abstract class PolyRingSystem extends SimpleStructure {

    /** ring count, or ring size for the alenes */
    protected int multiplier;

    protected boolean isAromatic;

    protected PolyRingSystem(int mul, boolean isAromatic) {
        this.multiplier = mul;
        this.isAromatic = isAromatic;
        String kind = getClass().getName();
        this.name = mul + kind.substring(kind.lastIndexOf('.') + 1);
        handleValue(build(), NOT_SET);
    }

    /**
     * @return the SMILES of the ring system followed by its numbering
     */
    protected abstract String build();

    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    /**
     * Appends an atom and its locant. With ring > -1 a ring closure follows the atom. A letter
     * above 0 makes a fusion locant: locant 4 with letter 1 is "4a", written as 401.
     */
    protected void addAtom(StringBuffer value, StringBuffer numbering, int ring, char atom, int locant, int letter) {
        value.append(atom);
        if (ring > -1) {
            value.append(ring > 9 ? "%" + ring : Integer.toString(ring));
        }
        numbering.append(';').append(letter > 0 ? locant * 100 + letter : locant);
    }

    /**
     * Writes a chain of fused hexagons as SMILES with its numbering. Each hexagon is given by axial
     * lattice coordinates; hexagons next to each other in the list share a bond. The atoms are
     * numbered in the order they are written.
     */
    protected String buildHexagons(int[][] hexagons) {
        ArrayList<long[]> points = new ArrayList<long[]>();
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        ArrayList<int[]> bonds = new ArrayList<int[]>();
        for (int h = 0; h < hexagons.length; h++) {
            double cx = Math.sqrt(3) * (hexagons[h][0] + hexagons[h][1] / 2.0);
            double cy = 1.5 * hexagons[h][1];
            int[] ring = new int[6];
            HashMap<String, Integer> next = new HashMap<String, Integer>();
            for (int k = 0; k < 6; k++) {
                double a = Math.PI / 6 + k * Math.PI / 3;
                long x = Math.round((cx + Math.cos(a)) * 1000);
                long y = Math.round((cy + Math.sin(a)) * 1000);
                String key = x + "," + y;
                Integer i = index.get(key);
                if (i == null) {
                    i = Integer.valueOf(points.size());
                    points.add(new long[] {x, y});
                }
                next.put(key, i);
                ring[k] = i.intValue();
            }
            index = next;
            for (int k = 0; k < 6; k++) {
                addBond(bonds, ring[k], ring[(k + 1) % 6]);
            }
        }
        return toSmiles(points.size(), bonds);
    }

    private static void addBond(ArrayList<int[]> bonds, int a, int b) {
        for (int i = 0; i < bonds.size(); i++) {
            int[] e = bonds.get(i);
            if ((e[0] == a && e[1] == b) || (e[0] == b && e[1] == a)) {
                return;
            }
        }
        bonds.add(new int[] {a, b});
    }

    /**
     * Writes a SMILES of the graph by a depth first walk, with ring closures for the bonds that
     * the walk does not use.
     */
    private String toSmiles(int n, ArrayList<int[]> bonds) {
        ArrayList<ArrayList<Integer>> nbrs = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < n; i++) {
            nbrs.add(new ArrayList<Integer>());
        }
        for (int i = 0; i < bonds.size(); i++) {
            nbrs.get(bonds.get(i)[0]).add(Integer.valueOf(bonds.get(i)[1]));
            nbrs.get(bonds.get(i)[1]).add(Integer.valueOf(bonds.get(i)[0]));
        }
        int[] parent = new int[n];
        java.util.Arrays.fill(parent, -2);
        ArrayList<ArrayList<Integer>> children = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < n; i++) {
            children.add(new ArrayList<Integer>());
        }
        parent[0] = -1;
        visit(0, nbrs, parent, children);
        // the bonds the walk did not use become ring closures
        ArrayList<ArrayList<Integer>> digits = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < n; i++) {
            digits.add(new ArrayList<Integer>());
        }
        int digit = 0;
        for (int i = 0; i < bonds.size(); i++) {
            int a = bonds.get(i)[0], b = bonds.get(i)[1];
            if (parent[a] != b && parent[b] != a) {
                digit++;
                digits.get(a).add(Integer.valueOf(digit));
                digits.get(b).add(Integer.valueOf(digit));
            }
        }
        StringBuffer smiles = new StringBuffer();
        StringBuffer numbering = new StringBuffer("|$");
        int[] counter = {0};
        write(0, children, digits, smiles, numbering, counter);
        numbering.setCharAt(numbering.length() - 1, '$');
        numbering.append('|');
        return smiles.toString() + " " + numbering.toString();
    }

    private static void visit(int atom, ArrayList<ArrayList<Integer>> nbrs, int[] parent,
            ArrayList<ArrayList<Integer>> children) {
        for (int i = 0; i < nbrs.get(atom).size(); i++) {
            int b = nbrs.get(atom).get(i).intValue();
            if (parent[b] == -2) {
                parent[b] = atom;
                children.get(atom).add(Integer.valueOf(b));
                visit(b, nbrs, parent, children);
            }
        }
    }

    private void write(int atom, ArrayList<ArrayList<Integer>> children, ArrayList<ArrayList<Integer>> digits,
            StringBuffer smiles, StringBuffer numbering, int[] counter) {
        smiles.append(isAromatic ? 'c' : 'C');
        numbering.append(++counter[0]).append(';');
        for (int i = 0; i < digits.get(atom).size(); i++) {
            appendClosure(smiles, digits.get(atom).get(i).intValue());
        }
        ArrayList<Integer> next = children.get(atom);
        for (int i = 0; i < next.size(); i++) {
            boolean branch = i < next.size() - 1;
            if (branch) {
                smiles.append('(');
            }
            write(next.get(i).intValue(), children, digits, smiles, numbering, counter);
            if (branch) {
                smiles.append(')');
            }
        }
    }

    private static void appendClosure(StringBuffer smiles, int digit) {
        smiles.append(digit > 9 ? "%" + digit : Integer.toString(digit));
    }
}
