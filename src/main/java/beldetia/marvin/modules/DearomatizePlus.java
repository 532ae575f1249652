package beldetia.marvin.modules;

/**
 * The dearomatization module under the name that the tautomer and resonance calculations
 * and the sketcher's module list use; see {@link Dearomata}.
 */
public class DearomatizePlus extends Dearomata {
}
