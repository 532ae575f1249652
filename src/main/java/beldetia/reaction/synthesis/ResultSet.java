/*
 * MoleculeSet subtype whose constructors only pass the handler and optional ID to the superclass.
 */
package beldetia.reaction.synthesis;

public class ResultSet extends MoleculeSet {


    public ResultSet(SetHandler sh) {
        super(sh);
    }

    public ResultSet(SetHandler sh, String id) {
        super(sh, id);
    }

}
