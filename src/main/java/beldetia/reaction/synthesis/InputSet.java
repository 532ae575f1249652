/*
 * MoleculeSet subtype with no added behaviour; its constructors pass the handler and the optional
 * ID on.
 */
package beldetia.reaction.synthesis;

public class InputSet extends MoleculeSet
{
    public InputSet(SetHandler sh)
        { super(sh); }

    public InputSet(SetHandler sh, String id)
        { super(sh, id); }
}
