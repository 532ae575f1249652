package beldetia.marvin.modelling.newmd;

public class Constants {
    public final static double femto = 1e-15;
    public final static double pico = 1e-12;
    public final static double nano = 1e-9;
    public final static double micro = 1e-6;
    public final static double milli = 1e-3;
    
    
    public final static double kilo = 1000;
    public final static double mega = 1000000;
    /**
     * The value equals 1e9, so any conversion through giga scales by one billion.
     */
    public final static double giga = 1000000000;
    
    public final static double angstrom = 1e-10;
    
    public final static double kcal2joule = 4186.8;
    /**
     * Reciprocal of kcal2joule; multiply joules by this to get kilocalories.
     */
    public final static double joule2kcal = 1.0 /kcal2joule;
    
    public final static double avogadro = 6.02214199e23;  //Per mol
    /**
     * Boltzmann constant in joules per kelvin, the gas constant divided by avogadro.
     */
    public final static double boltzman = 1.3806505e-23; //k = R / NA = Joule / Kelvin
    
    public final static double bohr2angstrom = 0.52918;
    /**
     * Reciprocal of bohr2angstrom, so one angstrom is about 1.89 bohr.
     */
    public final static double angstrom2bohr = 1 / bohr2angstrom;
}
