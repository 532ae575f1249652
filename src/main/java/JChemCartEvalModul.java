import beldetia.jchem.cartridge.JChemCartEvalModule;

/**
 * Evaluator module interface
 */
public interface JChemCartEvalModul extends JChemCartEvalModule {
}
