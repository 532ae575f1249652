package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;

import java.io.FileNotFoundException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Creates the configuration builder panels of the Alchemist programs.
 */
public class ConfigBuilderPanelFactory {

	/**
	 * The element descriptor of the Standardizer configuration builder.
	 */
	public static final String STANDARDIZER_CONFIGURATION =
			"/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml";

	public static ConfigBuilderPanel createStandardizerPanel()
			throws MarshalException, ValidationException, FileNotFoundException {
		return new ConfigBuilderPanel(STANDARDIZER_CONFIGURATION);
	}

	public static ConfigBuilderPanel createStandardizerPanel(AlchemistProfile profile)
			throws MarshalException, ValidationException, FileNotFoundException {
		return new ConfigBuilderPanel(STANDARDIZER_CONFIGURATION, profile);
	}

	/**
	 * @param configurationPath the element descriptor resource
	 * @param profile the profile of the editors
	 * @param fileSupportEnabled whether the panel offers its open and save file buttons
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String configurationPath, AlchemistProfile profile,
			boolean fileSupportEnabled) throws MarshalException, ValidationException, FileNotFoundException {
		ConfigBuilderPanel panel = new ConfigBuilderPanel(configurationPath, profile);
		panel.setFileSupportEnabled(fileSupportEnabled);
		return panel;
	}
}
