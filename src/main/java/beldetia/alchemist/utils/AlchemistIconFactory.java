/*
 * Holds the classpath image paths for Alchemist icons and static loaders that turn such a path
 * into an Icon or an Image. getImage builds on getIcon, so both resolve a path the same way.
 * Neither throws when the resource is absent; both return null instead, so callers must check the
 * result before use.
 */
package beldetia.alchemist.utils;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Factory class for Alchemist application icons.
 */
public class AlchemistIconFactory
{
	/**
	 * Each path starts with "/", so getIcon looks it up from the classpath root and not from this
	 * class's package.
	 */
	public static final String ALCHEMIST_WIZARD_PROGRESS_DISABLED_9 = "/beldetia/alchemist/images/disabled.gif";
	public static final String ALCHEMIST_WIZARD_PROGRESS_ACTIVE_9 = "/beldetia/alchemist/images/active.gif";
	public static final String ALCHEMIST_WIZARD_PROGRESS_DONE_9 = "/beldetia/alchemist/images/done.gif";
	
	public static final String DEFAULT_ACCEPT_16 = "/beldetia/alchemist/images/toolbar/accept.gif";
	public static final String DEFAULT_CANCEL_16 = "/beldetia/alchemist/images/toolbar/cancel.gif";
	public static final String DEFAULT_SAVE_16 = "/beldetia/alchemist/images/toolbar/savedocument.gif";
	public static final String DEFAULT_OPEN_16 = "/beldetia/alchemist/images/toolbar/opendocument.gif";
	public static final String DEFAULT_REMOVE_16 = "/beldetia/alchemist/images/toolbar/clear.gif";
	public static final String MOLECULE_ADD_16 = "/beldetia/alchemist/images/toolbar/addmolecule.gif";
	public static final String MOLECULE_EDIT_16 = "/beldetia/alchemist/images/toolbar/editmolecule.gif";
	public static final String MOLECULE_REMOVE_16 = "/beldetia/alchemist/images/toolbar/removemolecule.gif";
	public static final String MOLECULE_IMPORT_16 = "/beldetia/alchemist/images/toolbar/importreaction.gif";
	public static final String DEFAULT_UP_16 = "/beldetia/alchemist/images/up.gif";
	public static final String DEFAULT_DOWN_16 = "/beldetia/alchemist/images/down.gif";
	public static final String STANDARDIZER_16 = "/beldetia/alchemist/images/standardizer16.png";
	public static final String REACTOR_16 = "/beldetia/alchemist/images/reactor16.png";
	public static final String METABOLIZER_16 = "/beldetia/alchemist/images/metabolizer16.png";
	
	/**
	 * A private constructor for hiding the default constructor.
	 */
	private AlchemistIconFactory()
	{}
	
	/**
	 * Creates the specified Icon.
	 * 
	 * @param path of the icon from classpath.
	 * 
	 * @return the generated Icon object.
	 */
	public static Icon getIcon(String path)
	{
		ImageIcon icon = null;
		// Class.getResource returns null when no resource exists at the path, and the null check
		// below turns that into a null icon instead of an exception.
		URL url = AlchemistIconFactory.class.getResource(path);
		if (url != null)
		{
			icon = new ImageIcon(url);
		}
		
		return icon;
	}
	
	/**
	 * Image creator.
	 * 
	 * @param path (resource) of icon image.
	 * @return the loaded image.
	 */
	public static Image getImage(String path)
	{
		// The cast holds because getIcon only returns an ImageIcon or null.
		ImageIcon icon = (ImageIcon) getIcon(path);
		if (icon != null)
		{
			return icon.getImage();
		}
		// When the resource is missing, the null from getIcon passes through unchanged.
		return null;
	}
}
