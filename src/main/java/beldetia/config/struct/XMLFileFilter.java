package beldetia.config.struct;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for XML configuration files: accepts directories and
 * files with the extension "xml".
 */
public class XMLFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
	}

	public String getDescription() {
		return "XML files (*.xml)";
	}
}
