package beldetia.alchemist.configbuilder;

import beldetia.alchemist.configbuilder.configuration.marshalling.Configuration;
import beldetia.alchemist.configbuilder.configuration.marshalling.Element;
import beldetia.license.LicenseManager;

import java.io.InputStreamReader;

/**
 * Creates configuration elements from the descriptors of a configuration:
 * each element gets the id, name, tooltip, help text and license name of its descriptor,
 * and is licensed if it names no license or the license manager finds that license.
 */
public class ConfigElementFactory {

	private final Element[] descriptors;

	public ConfigElementFactory(Configuration config) {
		descriptors = config.getElementList().getElement();
	}

	/**
	 * @param resourcePath the class path resource of the configuration descriptor
	 * @throws IllegalArgumentException if the descriptor cannot be read
	 */
	public ConfigElementFactory(String resourcePath) {
		try {
			descriptors = Configuration.unmarshal(new InputStreamReader(
					ConfigElementFactory.class.getResourceAsStream(resourcePath), "UTF-8"))
					.getElementList().getElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read configuration " + resourcePath, e);
		}
	}

	/**
	 * Creates the element of the given descriptor.
	 * @throws IllegalArgumentException if its class cannot be instantiated
	 */
	public ConfigElement create(Element descriptor) {
		ConfigElement element;
		if (descriptor.getClassName() == null) {
			element = new ConfigElement();
		} else {
			try {
				element = (ConfigElement) Class.forName(descriptor.getClassName()).newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot create " + descriptor.getClassName(), e);
			}
		}
		element.setId(descriptor.getId());
		element.setName(descriptor.getName());
		element.setTooltip(descriptor.getTooltip());
		element.setHelpText(descriptor.getHelpText());
		element.setLicenseName(descriptor.getLicense());
		if (descriptor.getLicense() != null) {
			element.setLicensed(LicenseManager.isLicensed(descriptor.getLicense()));
		}
		element.validate();
		return element;
	}

	/**
	 * Creates the element whose descriptor names the given class, or null if none does.
	 */
	public ConfigElement create(Class<? extends ConfigElement> elementClass) {
		for (int i = 0; i < descriptors.length; i++) {
			if (elementClass.getName().equals(descriptors[i].getClassName())) {
				return create(descriptors[i]);
			}
		}
		return null;
	}

	/**
	 * Creates the element of the given id (ignoring case), or null if there is none.
	 */
	public ConfigElement create(String id) {
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equalsIgnoreCase(id)) {
				return create(descriptors[i]);
			}
		}
		return null;
	}
}
