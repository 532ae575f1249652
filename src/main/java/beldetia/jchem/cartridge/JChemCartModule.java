package beldetia.jchem.cartridge;

/**
 * User defined cartridge function: computes a value from the molecule (first argument) and the
 * user's parameters.
 */
public interface JChemCartModule {

    public Object doFunc(String[] args) throws Exception;
}
