package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A spiro union of ring components, "spiro[cyclohexane-1,1'-indene]". The locants come in pairs;
 * their primes tell the component (none the first, one prime the second ...), and the two atoms
 * of a pair become one spiro atom. Locants of substituents use the same primes.
 */
public class PolyCyclicSpiroSystem extends Structure {

    private ArrayList<Structure> components = new ArrayList<Structure>();

    private LocantList locants;

    public PolyCyclicSpiroSystem(ArrayList structures, LocantList locants) {
        for (int i = 0; i < structures.size(); i++) {
            components.add((Structure) structures.get(i));
        }
        this.locants = locants;
    }

    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    public Structure cloneStructure() {
        ArrayList<Structure> copies = new ArrayList<Structure>();
        for (int i = 0; i < components.size(); i++) {
            copies.add(components.get(i).cloneStructure());
        }
        PolyCyclicSpiroSystem newStructure = new PolyCyclicSpiroSystem(copies, locants);
        cloneProperties(newStructure);
        return newStructure;
    }

    protected Molecule getMol() {
        Molecule mol = new Molecule();
        ArrayList<Molecule> parts = new ArrayList<Molecule>();
        for (int i = 0; i < components.size(); i++) {
            Molecule m = components.get(i).buildMolecule();
            parts.add(m);
            mol.fuse(m);
        }
        HashMap<MolAtom, MolAtom> merged = new HashMap<MolAtom, MolAtom>();
        for (int j = 0; j + 1 < locants.size(); j += 2) {
            MolAtom a1 = find(atomOf(locants.getLocant(j), parts), merged);
            MolAtom a2 = find(atomOf(locants.getLocant(j + 1), parts), merged);
            if (a1 == a2) {
                throw new MolNameFormatException("Invalid spiro numbering: " + locants);
            }
            RingUtil.createSpiroConnection(mol, a1, a2);
            merged.put(a2, a1);
        }
        // the numbering of each component now points into the whole molecule
        for (int i = 0; i < components.size(); i++) {
            Structure c = components.get(i);
            HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
            for (Iterator<Map.Entry<Integer, Integer>> it = c.atomMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Integer, Integer> e = it.next();
                MolAtom a = find(parts.get(i).getAtom(e.getValue().intValue()), merged);
                map.put(e.getKey(), Integer.valueOf(mol.indexOf(a)));
            }
            c.atomMap = map;
        }
        atomMap.clear();
        atomMap.putAll(components.get(0).atomMap);
        return mol;
    }

    private MolAtom atomOf(Locant l, ArrayList<Molecule> parts) {
        int part = l.getParent();
        if (part >= parts.size()) {
            throw new MolNameFormatException("Invalid spiro numbering: " + l);
        }
        return parts.get(part).getAtom(components.get(part).getAtomIndex(l.getValue()));
    }

    private static MolAtom find(MolAtom a, HashMap<MolAtom, MolAtom> merged) {
        while (merged.containsKey(a)) {
            a = merged.get(a);
        }
        return a;
    }

    protected Structure getStructure(int index) {
        return index < components.size() ? components.get(index) : this;
    }

    protected String printValue() {
        StringBuffer sb = new StringBuffer("spiro[");
        for (int i = 0; i < components.size(); i++) {
            sb.append(i > 0 ? " " : "").append(components.get(i).printValue());
        }
        return sb.append("] ").append(locants).toString();
    }

    protected String toSmiles() {
        return getMolecule().toFormat("smiles");
    }
}
