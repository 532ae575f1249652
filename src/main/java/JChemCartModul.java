import beldetia.jchem.cartridge.JChemCartModule;

/**
 * Search module interface
 */
public interface JChemCartModul extends JChemCartModule {
}
