package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The characteristic groups that the namer looks for, in search order, each with its query, its
 * suffix and prefix names and its seniority. The single atom groups (hydroxy, oxo, amino, the
 * halogens) are named by SimpleGroup and are not listed here.
 */
class GroupDictionary {

    /**
     * A characteristic group. The first query atom is the start of the group: the atom bonded to
     * the rest of the molecule, or the carbon that the group takes from the chain (eatCarbon).
     * Names are interned, since the namer compares them by identity.
     */
    static class Structure implements Cloneable {

        Molecule query;

        /** the suffix name ("carboxylic acid"), null for a group only named as a prefix */
        String suffixName;

        /** the prefix name ("carboxy") */
        String prefixName;

        /** the prefix name when the start atom is a radical of the molecule */
        String radicalName;

        /** the prefix name when the group is turned (named from its other end) */
        String turnedPrefixName;

        String turnedRadicalName;

        /** a prefix standing before the multiplied suffix */
        String suffixPrefix;

        /** the start atom is a carbon of the chain that the suffix name includes */
        boolean eatCarbon;

        /** the atoms of the group other than the start may carry substituents */
        boolean acceptsSubstituents;

        /** the group is named as the parent whenever it is present */
        boolean alwaysParent;

        /** the prefix name is complex (needs parentheses when multiplied) */
        boolean complex;

        /** the suffix needs a locant; not for a suffix that ends a chain ("butanoic acid") */
        boolean needLocant = true;

        boolean ignoreCharge;

        boolean ignoreQueryProperties;

        /** the seniority of the suffix, lower is more senior; -1 for prefix-only groups */
        int suffixJuniority;

        /** the bond order to the root that the group requires, 0 for any */
        int rootBond;

        /**
         * @param suffix1 the seniority class (7 acids, 9 esters, 10 acid halides, 11 amides, 13
         *            nitriles, 15 aldehydes), negative for a prefix-only group
         * @param suffix2 the rank within the class
         * @param suffix3 the rank within the rank
         * @param query the group as SMARTS, the start atom first
         */
        Structure(int suffix1, int suffix2, int suffix3, String suffixName, String prefixName, String query) {
            this.suffixJuniority = suffix1 < 0 ? -1 : seniority(suffix1, suffix2, suffix3);
            this.suffixName = suffixName == null ? null : suffixName.intern();
            this.prefixName = prefixName == null ? null : prefixName.intern();
            try {
                this.query = MolImporter.importMol(query, "smarts");
            } catch (MolFormatException e) {
                throw new IllegalStateException("Invalid group query: " + query, e);
            }
            // nitrogen atoms other than the start can take substituents named with "N" locants
            for (int i = 1; i < this.query.getAtomCount(); i++) {
                MolAtom a = this.query.getAtom(i);
                if (a.getAtno() == 7) {
                    a.setAliasstr("N");
                }
            }
        }

        /**
         * @return the seniority value of a class, a rank and a subrank (lower is more senior)
         */
        static int seniority(int suffix1, int suffix2, int suffix3) {
            return suffix1 * 1000000 + suffix2 * 10000 + suffix3 * 100;
        }

        int getSuffix1() {
            return suffixJuniority < 0 ? -1 : suffixJuniority / 1000000;
        }

        void setSuffix1(int suffix1) {
            suffixJuniority = suffix1 * 1000000 + suffixJuniority % 1000000;
        }

        /**
         * Sets the last rank of the seniority.
         */
        void setSuffix4(int suffix4) {
            suffixJuniority = suffixJuniority - suffixJuniority % 100 + suffix4;
        }

        /**
         * @return the group to use for one match: a copy for the groups that keep state per match
         */
        Structure cloneIfNeeded(Molecule m) {
            Structure res = this;
            if (this instanceof Cloneable && getClass() != Structure.class) {
                try {
                    res = (Structure) clone();
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
            res.setMolecule(m);
            return res;
        }

        /**
         * Tells the group the part it was found in.
         */
        void setMolecule(Molecule wholePart) {
        }

        /**
         * @return true if the matched atom fits the query atom
         */
        boolean checkMatchedAtom(MolAtom matched, MolAtom queryAtom) {
            if (!ignoreCharge && matched.getCharge() != queryAtom.getCharge()) {
                return false;
            }
            return specificCheckMatchedAtom(matched, queryAtom);
        }

        /**
         * The check of a kind of group on a matched atom.
         */
        boolean specificCheckMatchedAtom(MolAtom matched, MolAtom queryAtom) {
            return true;
        }

        /**
         * @return true if the group may have its start atom as the radical of the part
         */
        boolean checkRadical(MolAtom matched, MolAtom queryAtom) {
            return prefixName != null;
        }

        /**
         * @return false if the bonds of the start atom are not to be checked
         */
        boolean checkAllSubstitutions() {
            return false;
        }

        /**
         * @return true if a matched atom may have more bonds than its query atom
         */
        boolean checkSubstitutedAtom(MolAtom matched, MolAtom queryAtom, Molecule target, int[] groupAtoms) {
            return queryAtom == query.getAtom(0) || acceptsSubstituents;
        }

        /**
         * @return false if the completed match is to be dropped
         */
        boolean isAcceptable() {
            return true;
        }

        /**
         * @return true if the substituents of the group take locants ("N-methyl")
         */
        boolean needsLocants() {
            return true;
        }

        boolean canHaveSubstituents() {
            return acceptsSubstituents;
        }

        /**
         * @return a word standing before the name ("dihydrogen "), or null
         */
        String getPrefix() {
            return null;
        }

        int getCharge() {
            return 0;
        }
    }

    static Structure[] structures = {
        eat(new Acid(1, 0, "carboxylic acid", "carboxy", "C(=O)[OH]")),
        new Acid(2, 0, "sulfonic acid", "sulfo", "S(=O)(=O)[OH]"),
        new Acid(3, 0, "sulfinic acid", "sulfino", "S(=O)[OH]"),
        new Acid(4, 0, "phosphonic acid", "phosphono", "P(=O)([OH])[OH]"),
        eat(new Structure(11, 0, 0, "carboxamide", "carbamoyl", "C(=O)N") {
            // the N takes substituents named with "N" locants ("N-methylacetamide")
            boolean checkSubstitutedAtom(MolAtom matched, MolAtom queryAtom, Molecule target, int[] groupAtoms) {
                return queryAtom.getAtno() == 7 || super.checkSubstitutedAtom(matched, queryAtom, target, groupAtoms);
            }

            boolean canHaveSubstituents() {
                return true;
            }
        }),
        eat(new Structure(13, 0, 0, "carbonitrile", "cyano", "C#N")),
        eat(new Structure(15, 0, 0, "carbaldehyde", "formyl", "[CH1]=O")),
        // the second atom is any atom: the root that the oxygen is double bonded to
        new Structure(16, 0, 0, "one", "oxo", "O=*"),
        new Structure(-1, 0, 0, null, "nitro", "[N+](=O)[O-]"),
        new Structure(-1, 0, 0, null, "nitroso", "N=O"),
        new Structure(-1, 0, 0, null, "isocyanato", "N=C=O"),
        new Structure(-1, 0, 0, null, "hydroperoxy", "O[OH]"),
    };

    private static Structure eat(Structure s) {
        s.eatCarbon = true;
        s.needLocant = false;
        return s;
    }
}
