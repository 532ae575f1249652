package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.ArrayList;

class ReactionSequence implements Serializable {
    private Reaction[] reactions = null;
    private Molecule[] reactants = null;
    private Molecule[] products = null;
    private String id = null;

    /**
     * Constructs a sequence of reactions e.g. to group a subset of
     * a global reactant set but targeting the global product set.
     *
     * @param reactions sub-set of reactions
     */
    ReactionSequence(Reaction[] reactions) {
        // The ID of the first reaction is used; an empty array fails here with an index exception.
        this(reactions, reactions[0].getID());
    }

    ReactionSequence(Reaction[] reactions, String id) {
        this.reactions = reactions;
        this.id = id;
        init();
    }

    /**
     * Collects the reactants not supplied by the products of the previous
     * reaction, and the products not consumed by the next reaction.
     */
    private void init() {
        // The first reactants of each reaction, by position, are taken as the products of the one
        // before. With A (2 reactants, 1 product) followed by B (2 reactants), the reactants are
        // A's 0 and 1 and B's 1.
        ArrayList rlist = new ArrayList();
        int np = 0;

        for (int i = 0; i < reactions.length; i++) {
            Reaction reaction = reactions[i];
            int r = reaction.getReactantCount();

            for (int j = np; j < r; j++) {
                rlist.add(reaction.getReactant(j));
            }

            np = reaction.getProductCount();
        }

        reactants = new Molecule[rlist.size()];
        rlist.toArray(reactants);

        ArrayList plist = new ArrayList();
        int nr = 0;

        // The backward pass mirrors this, so products are listed from the last reaction back to
        // the first. If B above has 1 product, only that product remains, because A's single
        // product is within B's 2 reactants.
        for (int i = reactions.length - 1; i >= 0; i--) {
            Reaction reaction = reactions[i];
            int p = reaction.getProductCount();

            for (int j = nr; j < p; j++) {
                plist.add(reaction.getProduct(j));
            }

            nr = reaction.getReactantCount();
        }

        products = new Molecule[plist.size()];
        plist.toArray(products);
    }

    String getID() {
        return id;
    }

    int getReactionCount() {
        return reactions.length;
    }

    Reaction[] getReactions() {
        return reactions;
    }

    Reaction getReaction(int i) {
        return reactions[i];
    }

    int getReactantCount() {
        return reactants.length;
    }

    int getProductCount() {
        return products.length;
    }

    Molecule[] getReactants() {
        return reactants;
    }

    Molecule[] getProducts() {
        return products;
    }
}
