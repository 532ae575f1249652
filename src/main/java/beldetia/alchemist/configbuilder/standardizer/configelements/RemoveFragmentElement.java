/*
 * Holds a fragment-removal setting, made of a method and a measure, and writes them as the Method
 * and Measure attributes of a Removal element. Each field accepts only a fixed set of values,
 * compared without regard to case. Each setter checks the value, stores it exactly as given, fires
 * a property change and recomputes validity. copyAttributes and clone copy both fields straight
 * across without firing events.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class RemoveFragmentElement extends ConfigElement {

    public static final String PROPERTY_KEY_METHOD = "Method", PROPERTY_KEY_MEASURE = "Measure", PROPERTY_VALUE_KEEPLARGEST = "keepLargest", PROPERTY_VALUE_KEEPSMALLEST = "keepSmallest",
	    PROPERTY_VALUE_REMOVELARGEST = "removeLargest", PROPERTY_VALUE_REMOVESMALLEST = "removeSmallest", PROPERTY_VALUE_ATOMCOUNT = "atomCount", PROPERTY_VALUE_MOLMASS = "molMass";

    /**
     * The allowed values are lowercased so that membership tests ignore case:
     * setMethod("RemoveSmallest") passes because "removesmallest" is listed, and the error message
     * shows these lowercased forms.
     */
    private static final Collection<String> VALID_METHOD = Arrays.asList(new String[] { PROPERTY_VALUE_KEEPLARGEST.toLowerCase(), PROPERTY_VALUE_KEEPSMALLEST.toLowerCase(),
	    PROPERTY_VALUE_REMOVELARGEST.toLowerCase(), PROPERTY_VALUE_REMOVESMALLEST.toLowerCase() });
    private static final Collection<String> VALID_MEASURE = Arrays.asList(new String[] { PROPERTY_VALUE_ATOMCOUNT.toLowerCase(), PROPERTY_VALUE_MOLMASS.toLowerCase() });

    /**
     * These defaults match isDefault, which compares exactly, so a value accepted in another
     * casing, such as "KeepLargest", counts as non-default and is stored in that casing.
     */
    private String method = PROPERTY_VALUE_KEEPLARGEST, measure = PROPERTY_VALUE_ATOMCOUNT;

    @Override
    public boolean isDefault() {
	return method.equals(PROPERTY_VALUE_KEEPLARGEST) && measure.equals(PROPERTY_VALUE_ATOMCOUNT);
    }

    @Override
    public void store(Element root) {
	Element removal = super.store(root, "Removal");
	removal.addAttribute(PROPERTY_KEY_METHOD, method);
	removal.addAttribute(PROPERTY_KEY_MEASURE, measure);
    }

    @Override
    protected void validate() {
	setValid(VALID_MEASURE.contains(measure.toLowerCase()) && VALID_METHOD.contains(method.toLowerCase()));
    }

    public String getMethod() {
	return method;
    }

    public void setMethod(String method) throws IllegalArgumentException {
	// A null argument fails here with a NullPointerException from toLowerCase before any state
	// changes, and an invalid one keeps the old value and fires nothing.
	if (!VALID_METHOD.contains(method.toLowerCase())) {
	    throw new IllegalArgumentException("Invalid value '" + method + "'\nAllowed values: " + VALID_METHOD.toString());
	}

	String oldMethod = this.method;
	this.method = method;
	propertyChangeSupport.firePropertyChange(PROPERTY_KEY_METHOD, oldMethod, method);
	validate();
    }

    public String getMeasure() {
	return measure;
    }

    public void setMeasure(String measure) throws IllegalArgumentException {
	if (!VALID_MEASURE.contains(measure.toLowerCase())) {
	    throw new IllegalArgumentException("Invalid value '" + measure + "'\nAllowed values: " + VALID_MEASURE.toString());
	}

	String oldMeasure = this.measure;
	this.measure = measure;
	propertyChangeSupport.firePropertyChange(PROPERTY_KEY_MEASURE, oldMeasure, measure);
	validate();
    }

    @Override
    protected void copyAttributes(ConfigElement ce) {
	super.copyAttributes(ce);
	// The cast requires ce to be a RemoveFragmentElement.
	method = ((RemoveFragmentElement) ce).method;
	measure = ((RemoveFragmentElement) ce).measure;
    }

    @Override
    protected Object clone() {
	RemoveFragmentElement rfe = new RemoveFragmentElement();
	rfe.copyAttributes(this);
	return rfe;
    }

}
