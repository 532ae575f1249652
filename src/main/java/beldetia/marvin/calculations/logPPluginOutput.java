/*
 * Connects the logP plugin to text output. It adjusts the plugin parameters, writes a header of
 * type names, and writes one result row per molecule; it can also give a single numeric logPTrue
 * value. Header and row walk the plugin's requested types in the same order, joined by the shared
 * separator, and per-atom values inside a column are joined by semicolons.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class logPPluginOutput extends CalculatorPluginOutput {
    
    /**
     * Gives parameters to the plugin.
     * Adds increments implicitly..
     * @return the parameters
     * @throws PluginException if plugin parameters are incorrect
     */
     public Properties getPluginParameters() throws PluginException {
            // Works on a copy, so the stored params keep the original type list. With inch on,
            // increments is appended when it is absent, e.g. "logPTrue" becomes
            // "logPTrue,increments". Asking for both logPMicro and logPTrue is refused with code
            // 3.
            Properties pluginParams = (Properties) params.clone(); 
            if ("true".equalsIgnoreCase(params.getProperty("inch"))) {
                String type = params.getProperty("type");
                if (type.indexOf("logPMicro") != -1 && type.indexOf("logPTrue") != -1) {
                    throw new PluginException("Atomic values are defined for single type only.",
                    3);
                }
                if (type.indexOf("increments") == -1) {
                    type += ",increments";
                    pluginParams.put("type", type);
                }
            }
            return pluginParams;
    }
     
    public String getHeader() {
        StringBuffer s = new StringBuffer();
        // Uses the requested types rather than the expanded display types, so the columns line up
        // with getResult.
        Object[] types = ((logPPlugin) plugin).getUserTypes();
        for (int i=0; i < types.length; i++) {
            if (i != 0) {
                s.append(separator);
            }
            s.append(plugin.getTypeString(types[i]));
        }
        return new String(s);
    }
    
    public String getResult(Molecule target) throws PluginException {
        StringBuffer s = new StringBuffer();
        Object[] types = ((logPPlugin) plugin).getUserTypes();
        for (int i=0; i < types.length; i++) {
            if (i != 0) {
                s.append(separator);
            }
            Object type = types[i];
            // One value for a molecular type, or one value for each atom of a per-atom type.
            int r = plugin.getResultCount(type);
            for (int j=0; j < r; j++) {
                if (j != 0) {
                    s.append(";");
                }
                Object result = plugin.getResult(type, j);
                String rtext = plugin.getResultAsString(type, j, result);
                s.append(rtext);
            }
        }
        return new String(s);
    }
    
    public double getSpecResult(Molecule target, String arg) throws PluginException {
        // The argument is ignored.
        Calculator.runPlugin(plugin, target);
        // Returns NaN when logPTrue is not among the requested types, since run resets the value
        // and computes it only on request.
        return ((logPPlugin) plugin).getlogPTrue();
    }
    
}
