/*
 * Exposes setters and getters for registration settings: two numbered rules, three on/off switches
 * each paired with a mask for generated codes or registration IDs, a type-assignment call, mixture
 * notification and a component display flag. As the code stands, every setter discards its
 * arguments and every getter returns a fixed value: 0 for the rules, true for the switches and
 * null for the masks. A value passed to a setter is therefore never read back.
 */
package beldetia.jchem.regsys.cmpdreg.admin;

public class CompoundRegistrationOptions {


    public void setRuleForAutomaticAssignmentA(int ruleA) {
        
    }
    
    public int getRuleForAutomaticAssignmentA() {
        return 0;
    }
    
    public void setRuleForRequiringManualInteractionA(int ruleA) {
        
    }
    
    public int getRuleForRequiringManualInteractionA() {
        return 0;
    }
    
    
    
    public void setAutomaticCodeGeneration(boolean automaticGeneration, String mask) {
        
    }
    
    public boolean getAutomaticCodeGeneration() {
        return true;
    }
    
    public String getAutomaticCodeGenerationMask() {
        return null;
    }
    
    public void setPrimaryStructureRegistrationIdGeneration(boolean automaticGeneration, String mask) {
        
    }
    
    public boolean getPrimaryStructureRegistrationIdGeneration() {
        return true;
    }
    
    public String getPrimaryStructureRegistrationIdGenerationMask() {
        return null;
    }
    
    /**
     * Returns true whatever structures and types are passed, and leaves the types array as it was.
     */
    public boolean automaticTypeAssignement(String[] structures, int[] types) {
        return true;
    }
    
    public void setCorporateRegistrationIdGeneration(boolean automaticGeneration, String mask) {
        
    }
    
    public boolean getCorporateRegistrationIdGeneration() {
        return true;
    }
    
    public String getCorporateRegistrationIdGenerationMask() {
        return null;
    }
    
    
    
    public void setMixtureNotification(boolean on) {
        
    }
    
    public void setShowComponentsOfComoundData(int flag) {
        
    }
    
}
