package beldetia.jchem.cartridge;

/**
 * Evaluates the value computed by a user defined cartridge function against the predicate.
 */
public interface JChemCartEvalModule {

    public boolean eval(Object value, String predInfo) throws Exception;
}
