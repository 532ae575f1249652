package beldetia.alchemist.utils;

import beldetia.config.struct.XMLFileFilter;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * The default file chooser configured for BeldeTia structure file handling.
 */
public class AlchemistFileChooser extends JFileChooser
{
	/**
	 * Created by the boolean constructor even when it is not installed, so clear() and
	 * showDialog() still reach it; every other constructor leaves it null.
	 */
	private AlchemistMViewAccessory accessory;

	private static final long serialVersionUID = -6086509067396340514L;

	/**
	 * Item filter for Reactor compatible reaction files.
	 */
	private static FileFilter reactionFilter = new FileFilter()
	{
		private String desc = "All reaction files";
		// Matching is by name suffix after lower-casing, so ".MRV" passes too; a "*" entry here
		// would accept every file.
		private String exts[] = { ".mrv", ".csrdf", ".csrxn", ".cxsma", ".rxn", ".rd", ".sma" };

		/**{@inheritDoc}**/
		public boolean accept(File f)
		{
			// A null file is rejected instead of throwing.
			if (f != null)
			{
				// Directories must pass so the user can still navigate into them while this filter
				// is active.
				if (f.isDirectory())
				{
					return true;
				}
				String name = f.getName().toLowerCase();
				for (int i = 0; i < exts.length; i++)
				{
					String ext = exts[i];
					if (name.endsWith(ext) || ext.equals("*"))
					{
						return true;
					}
				}
			}
			return false;
		}

		/**{@inheritDoc}**/
		public String getDescription()
		{
			return desc;
		}

	};

	/**
	 * Instanciates a new AlchemistFileChooser without a molecule preview
	 * accessory.
	 */
	public AlchemistFileChooser()
	{
	}

	/**
	 * Instanciates a new AlchemistFileChooser wired with a molecule preview
	 * accessory. Constructor allows disabling the default setting of the
	 * accessory component.
	 * 
	 * @param isAccessoryAllowed used for enabling/disabling accessory to the
	 *            filechooser
	 */
	public AlchemistFileChooser(boolean isAccessoryAllowed)
	{
		super();
		accessory = new AlchemistMViewAccessory(this);
		if (isAccessoryAllowed)
		{
			setAccessory(accessory);
		}
	}

	/**
	 * @param currentDir The initial directory of the filechooser
	 * @param fsv filesystemview of the filechooser
	 */
	public AlchemistFileChooser(File currentDir, FileSystemView fsv)
	{
		super(currentDir, fsv);
	}

	/**
	 * @param currentDir The initial directory of the filechooser
	 */
	public AlchemistFileChooser(File currentDir)
	{
		super(currentDir);
	}

	/**
	 * @param fsv filesystemview of the filechooser
	 */
	public AlchemistFileChooser(FileSystemView fsv)
	{
		super(fsv);
	}

	/**
	 * @param currentDirectoryPath The path of initial directory of the filechooser
	 * @param fsv filesystemview of the filechooser
	 */
	public AlchemistFileChooser(String currentDirectoryPath, FileSystemView fsv)
	{
		super(currentDirectoryPath, fsv);
	}

	/**
	 * @param currentDirectoryPath The path of initial directory of the filechooser
	 */
	public AlchemistFileChooser(String currentDirectoryPath)
	{
		super(currentDirectoryPath);
	}

	/**
	 * Setter for fileFilter. If a file name was typed in the chooser, it is
	 * restored later on the event queue in case the filter change cleared it.
	 */
	@Override
	public void setFileFilter(FileFilter filter)
	{
		super.setFileFilter(filter);
		// Reading the typed name needs BasicFileChooserUI; other look-and-feel delegates only get
		// the plain filter change.
		if (!(this.getUI() instanceof javax.swing.plaf.basic.BasicFileChooserUI)) {
			return;
		}
		final BasicFileChooserUI fileChooserUI = (BasicFileChooserUI) this.getUI();
		final String typedName = fileChooserUI.getFileName();
		final String fileName = typedName == null ? null : typedName.trim();
		// A blank or whitespace-only name is not restored, so a filter change never fills the
		// field with spaces.
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		// Deferred because the UI may clear the name field after this call returns; the name is
		// written back only if the field is still empty then, so a name typed meanwhile is kept.
		EventQueue.invokeLater(new Thread()
		{
			@Override
			public void run()
			{
				String afList = fileChooserUI.getFileName();
				if (afList == null || afList.length() == 0) {
					fileChooserUI.setFileName(fileName);
				}
			}
		});
	}

	/**
	 * Adds default OPEN file filters to the FileChooser.
	 */
	public void addDefaultOpenFileFilters()
	{
		setAcceptAllFileFilterUsed(true);
		addFileFilters(getDefaultOpenFileFilters());
	}

	/**
	 * Removes all choosable filefilters
	 * @return true if all filefilters are cleared, otherwise false
	 */
	public boolean clearChoosableFileFilters()
	{
		boolean result = true;
		FileFilter[] filters = this.getChoosableFileFilters();
		for (int i = 0; i < filters.length; i++) {
			// Stops calling remove after the first failure, so a false result may leave later
			// filters still in the list.
			result = result && this.removeChoosableFileFilter(filters[i]);
		}
		return result;
	}

	/**
	 * Adds reaction specific OPEN file filters to the FileChooser.
	 */
	public void addReactionOpenFileFilters()
	{
		setAcceptAllFileFilterUsed(true);
		addFileFilters(getReactionOpenFileFilters());
	}

	/**
	 * Adds reaction specific SAVE file filters to the FileChooser.
	 */
	public void addReactionSaveFileFilters()
	{
		// Save dialogs hide the accept-all filter so a concrete format is always selected and
		// getSelectedFile() can append its extension.
		setAcceptAllFileFilterUsed(false);
		addFileFilters(getReactionSaveFileFilters());
	}

	/**
	 * Adds reaction library OPEN file filters to the FileChooser.
	 */
	public void addReactionLibraryOpenFileFilters()
	{
		setAcceptAllFileFilterUsed(true);
		addFileFilters(new FileFilter[] { new MolFileFilter("rdf"), new MolFileFilter("mrv") });
	}

	/**
	 * Adds reaction library SAVE file filters to the FileChooser.
	 */
	public void addReactionLibrarySaveFileFilters()
	{
		setAcceptAllFileFilterUsed(false);
		addFileFilters(new FileFilter[] { new MolFileFilter("rdf"), new MolFileFilter("mrv") });
	}

	/**
	 * Adds Metabolizer specific SAVE file filters to the FileChooser.
	 */
	public void addMetabolizerSaveFileFilters()
	{
		setAcceptAllFileFilterUsed(false);
		addFileFilters(new FileFilter[] { new MolFileFilter("rdf"), new MolFileFilter("mrv"), new MolFileFilter("smiles") });
	}

	/**
	 * Adds general SAVE file filters to the FileChooser.
	 */
	public void addDefaultSaveFileFilters()
	{
		setAcceptAllFileFilterUsed(false);
		addFileFilters(getDefaultSaveFileFilters());
	}

	/**
	 * Adds file filters to the file chooser.
	 * @param filters The list of FileFiltres
	 */
	public void addFileFilters(FileFilter[] filters)
	{
		for (int i = 0; i < filters.length; i++)
		{
			addChoosableFileFilter(filters[i]);
		}
	}

	/**
	 * Checks if the given fileFilter is one of the choosable filters.
	 * @param fileFilter the filter to find
	 * @return <code>true</code> if the filter is found in filters, otherwise <code>false</code>.
	 */
	public boolean hasFileFilter(FileFilter fileFilter)
	{
		FileFilter[] filters = this.getChoosableFileFilters();
		for (int i = 0; i < filters.length; i++)
		{
			// Compares with equals, so a newly built MolFileFilter matches only if MolFileFilter
			// defines equality; otherwise only the same instance is found.
			if (filters[i].equals(fileFilter))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the accesory component. If in the component is molecule preview, the displayed molecule is cleared.
	 */
	public void clear()
	{
		// Null for every constructor but the boolean one.
		if (accessory != null)
		{
			accessory.clear();
		}
	}

	/**
	 * @return The list of reaction file fileFilters for OPEN
	 */
	public static FileFilter[] getReactionOpenFileFilters()
	{
		// Each call returns new filter instances, so adding them twice gives duplicate entries in
		// the chooser.
		return new FileFilter[] { new MolFileFilter("mrv"), new MolFileFilter("csrdf"), new MolFileFilter("csrxn") {
			/** {@inheritDoc} **/
			public String getDescription() {
				return "BeldeTia Compressed Rxnfile (*.csrxn)";
			}
		}, new MolFileFilter("cxsmarts"), new MolFileFilter("rxn"), new MolFileFilter("rxn:V3"), new MolFileFilter("rdf"),
				new MolFileFilter("smarts"), new MolFileFilter("smiles"), reactionFilter };
	}

	/**
	 * @return The list of fileFilters for SAVE
	 */
	public static FileFilter[] getReactionSaveFileFilters()
	{
		return new FileFilter[] { new MolFileFilter("mrv"), new MolFileFilter("csrdf"), new MolFileFilter("csrxn"){
			/** {@inheritDoc} **/
			public String getDescription() {
				return "BeldeTia Compressed Rxnfile (*.csrxn)";
			}
		}, new MolFileFilter("cxsmarts"), new MolFileFilter("rxn"), new MolFileFilter("rxn:V3"), new MolFileFilter("rdf"),
				new MolFileFilter("smarts"), new MolFileFilter("smiles") };
	}

	/**
	 * @return The list of default fileFilters for SAVE
	 */
	public static FileFilter[] getDefaultSaveFileFilters()
	{
		return new FileFilter[] { 
				new MolFileFilter("mrv"), new MolFileFilter("csrdf"), new MolFileFilter("cssdf") {
					public String getDescription() { return "BeldeTia Compressed SDfile (*.csdf)"; }
				},  
				new MolFileFilter("csmol") {
					public String getDescription() { return "BeldeTia Compressed Molfile (*.csmol)"; }
				},
				new MolFileFilter("csrxn") {
					public String getDescription() {
						return "BeldeTia Compressed Rxnfile (*.csrxn)";
					}
				}, 
				new MolFileFilter("cxsmiles"), new MolFileFilter("cxsmarts"), new MolFileFilter("cml"), 
				new MolFileFilter("mol"), new MolFileFilter("mol:V3"),
				new MolFileFilter("rxn"), new MolFileFilter("rxn:V3"), 
				new MolFileFilter("pdb"), new MolFileFilter("pov"),
				new MolFileFilter("sdf"), new MolFileFilter("rdf"), new MolFileFilter("smarts"), new MolFileFilter("abbrevgroup"),
				new MolFileFilter("sybyl"), new MolFileFilter("xyz"), new MolFileFilter("cube"), new MolFileFilter("inchi"), new MolFileFilter("smiles") };
	}

	/**
	 * @return The list of default fileFilters for OPEN
	 */
	public static FileFilter[] getDefaultOpenFileFilters()
	{
		return new FileFilter[] { 
				new MolFileFilter("mrv"), new MolFileFilter("csrdf"), new MolFileFilter("cssdf") {
					public String getDescription() { return "BeldeTia Compressed SDfile (*.csdf)"; }
				},  
				new MolFileFilter("csmol") {
					public String getDescription() { return "BeldeTia Compressed Molfile (*.csmol)"; }
				},
				new MolFileFilter("csrxn") {
					public String getDescription() {
						return "BeldeTia Compressed Rxnfile (*.csrxn)";
					}
				},
				new MolFileFilter("cxsmiles"), new MolFileFilter("cxsmarts"), new MolFileFilter("cml"), new MolFileFilter("gzip"), 
				new MolFileFilter("mol"), new MolFileFilter("mol:V3"), 
				new MolFileFilter("rxn"), new MolFileFilter("rxn:V3"), 
				new MolFileFilter("pdb"), new MolFileFilter("pov"), 
				new MolFileFilter("sdf"), new MolFileFilter("rdf"), new MolFileFilter("smiles"), new MolFileFilter("smarts"), new MolFileFilter("abbrevgroup"),
				new MolFileFilter("sybyl"), new MolFileFilter("xyz"), new MolFileFilter("cube"), new MolFileFilter("inchi"), new MolFileFilter("ALL_STRUCTURE_FILES") };
	}

	/**
	 * Returns the user-set selected filename including extension.
	 * 
	 * In save dialogs the AlchemistFileChooser appends the extension manually
	 * in the following way: <br/>
	 * <br/>
	 * - If the selected filter is a MolFileFilter and the path does not contain
	 *               its extension, the MolFileFilter's extension is appended
	 *               to the file name. <br/>
	 * - If the selected filter is a XMLFileFilter and the file name has no
	 *               extension or one not ending with "xml", ".xml" is appended. <br/>
	 * 
	 * @return Returns the the user-set selected filename with the extension or
	 * <code> null </code> if super.getSelectedFile() is <code> null </code>.
	 * 
	 */
	 public File getSelectedFile()
	 {
		 File selectedFile = super.getSelectedFile();
		 // Only save dialogs get an extension appended; open dialogs return the chosen file as it
		 // is.
		 if (getDialogType() == SAVE_DIALOG && super.getSelectedFile() != null) {
			 String selectedFileName = super.getSelectedFile().getAbsolutePath();
			 FileFilter selectedFilter = getFileFilter();
			 
			 // check whether FileFilter is a MolFileFilter
			 if (selectedFilter instanceof MolFileFilter) {
				 String ext = ((MolFileFilter) selectedFilter).getExtension();
				 // Searches the whole absolute path, so a directory name containing ".mrv" stops
				 // "x" from becoming "x.mrv"; a longer extension such as ".mrvx" also counts as
				 // present.
				 if (selectedFileName.lastIndexOf("." + ext) == -1) {
					 selectedFile = new File(selectedFileName + "." + ext);
				 }
			 } else {
				 // check whether FileFilter is a XMLFileFilter
				 if (selectedFilter instanceof XMLFileFilter) {
					 String name = selectedFile.getName();
					 int di = name.lastIndexOf(".");
					 if (di == -1) {
						 selectedFile = new File(selectedFileName + ".xml");
					 } else {
						 // name has an extension, determine type
						 String ext = selectedFile.getName().substring(di);
						 // The check is a suffix test on the part after the last dot, so ".xml"
						 // and ".myxml" are both kept, while "a.txt" becomes "a.txt.xml".
						 if (!ext.endsWith("xml")) {
							 selectedFile = new File(selectedFileName + ".xml");
						 }
					 }
				 }
			 }

		 }
		 
		 return selectedFile;
	 }
	 

	 /**
	  * Forces the preview accessory to reload its molecule and fires a selected
	  * file change before showing the dialog.
	  */
	@Override
	public int showDialog(Component parent, String approveButtonText)
			throws HeadlessException {
		if (accessory != null) {
			accessory.forceMoleculeReload();
		}
		// Sends the current selection, with any save extension, so property listeners such as the
		// preview can refresh before the dialog opens.
		firePropertyChange("SelectedFileChangedProperty", null, getSelectedFile());
		return super.showDialog(parent, approveButtonText);
	}
}
