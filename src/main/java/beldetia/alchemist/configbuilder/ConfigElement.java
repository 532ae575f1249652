package beldetia.alchemist.configbuilder;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * One action of a configuration, such as a Standardizer action. An element
 * that has no parameters is a plain <code>ConfigElement</code> stored as an
 * empty XML element named by its id; elements with parameters subclass it.
 * Changes are reported to listeners; validity as "ConfigElement_Valid".
 */
public class ConfigElement implements Cloneable {

	public static final String PROPERTY_KEY_VALID = "ConfigElement_Valid";

	protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	private String id = null;
	private String name = null;
	private String tooltip = null;
	private String helpText = "";
	private String licenseName = null;
	private boolean licensed = true;
	private boolean valid = true;
	private List<String> groups = new ArrayList<String>();

	/**
	 * True if the element holds its default parameters.
	 */
	public boolean isDefault() {
		return true;
	}

	/**
	 * Adds this element to the given parent XML element.
	 */
	public void store(Element element) {
		store(element, getId());
	}

	/**
	 * Adds a child XML element of the given name to the parent, with the
	 * groups of this element, and returns it for the parameters.
	 */
	public Element store(Element element, String elementName) {
		Element child = element.addElement(elementName);
		if (!groups.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < groups.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(groups.get(i));
			}
			child.addAttribute("Groups", sb.toString());
		}
		return child;
	}

	/**
	 * Checks the parameters and sets the validity.
	 */
	protected void validate() {
		setValid(true);
	}

	public boolean isValid() {
		return valid;
	}

	protected void setValid(boolean valid) {
		boolean old = this.valid;
		this.valid = valid;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_VALID, old, valid);
	}

	protected void copyAttributes(ConfigElement configElement) {
		id = configElement.id;
		name = configElement.name;
		tooltip = configElement.tooltip;
		helpText = configElement.helpText;
		licenseName = configElement.licenseName;
		licensed = configElement.licensed;
		valid = configElement.valid;
		groups = new ArrayList<String>(configElement.groups);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		ConfigElement element = new ConfigElement();
		element.copyAttributes(this);
		return element;
	}

	/**
	 * A copy of this element with its parameters.
	 */
	public ConfigElement cloneElement() {
		try {
			return (ConfigElement) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void addGroup(String group) {
		groups.add(group);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	public boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public String toString() {
		return name != null ? name : id;
	}
}
