/*
 * Holds three int settings: duplication level, splitting rule and stereochemistry option. Each
 * starts at its _A constant, 0, and changes only through its setter. Setters accept any int
 * without a range check, and each getter returns the last value set.
 */
package beldetia.jchem.regsys.cmpdreg.admin;

/**
 * Contains all user given options for Compound Registration admin actions.
 */
public class BusinessLogicOptions {


    public static final int DUPLICATION_LEVEL_A = 0;
    private int _duplicationLevel = DUPLICATION_LEVEL_A;
    
    public static final int SPLITTING_RULE_A = 0;
    private int _splittingRule = SPLITTING_RULE_A;
    
    public static final int STEREO_CHEMISTRY_OPTION_A = 0;
    private int _stereoChemistryOption = STEREO_CHEMISTRY_OPTION_A;
    
    public void setDuplicationLevel(int duplicationLevel) {
        _duplicationLevel = duplicationLevel;
    }
    
    public int getDuplicationLevel() {
        return _duplicationLevel;
    }
    
    public void setSplittingRule(int splittingRule) {
        _splittingRule = splittingRule;
    }
    
    public int getSplittingRule() {
        return _splittingRule;
    }
    
    public void setStereoChemistryOption(int stereoChemistryOption) {
        _stereoChemistryOption = stereoChemistryOption;
    }
    
    public int getStereoChemistryOption() {
        return _stereoChemistryOption;
    }

}
