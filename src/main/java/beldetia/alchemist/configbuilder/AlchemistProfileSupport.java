package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;

/**
 * An editor that keeps settings of its own in the user's profile.
 */
public interface AlchemistProfileSupport {

	void loadFromProfile(AlchemistProfile profile);

	void saveToProfile(AlchemistProfile profile);
}
