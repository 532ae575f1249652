/*
 * Builds and shows a 3D alignment dialog for the fragments of one molecule. Callers go through
 * callback: "setMolecule" splits the molecule with MolGeom.breakMol, "setParent" sets the panel
 * that receives results, and "getMSpaceDialog" builds an MSpaceEasy viewer that holds each
 * fragment twice, a constant-coloured copy in target 1 and a clone in target 0, next to a
 * selection tree. setMolecule must run before getMSpaceDialog, because the loop there reads mols.
 * A popup menu sends the stored molecule back to the parent panel or exports the scene to an image
 * file after an overwrite check.
 */
package beldetia.marvin.space;

import beldetia.license.NameLicenser;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Provides the ability to align molecules in 3D.
 */

public class MSpacePluginAlignment implements CallbackIface {

	/**
	 * Replaced by a new dialog on every getMSpaceDialog call.
	 */
	JDialog dialog = null;
	private Molecule[] mols;

	MSpaceEasy mspace;

	/**
	 * Fragment i gets colors[i mod 7], so fragment colours repeat after seven fragments.
	 */
	Color[] colors = new Color[] { Color.BLUE, Color.CYAN, Color.ORANGE,
			Color.PINK, Color.RED, Color.MAGENTA, Color.GREEN };

	private static int SIZE = 1000;
	private JSplitPane splitPane;

	private transient CallbackIface loadsave = null;

	private MolPanel parent;
	private Molecule mol;

	/**
	 * Dispatches on the method name. If building the dialog throws, the exception is printed and
	 * null is returned, as it is for setters and unknown names.
	 */
	public Object callback(String method, Object arg) {
		if (method.equals("getMSpaceDialog"))
			try {
				return getMSpaceDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (method.equals("setMolecule"))
			setMolecule((Molecule) arg);
		if (method.equals("setParent"))
			setParent((MolPanel) arg);
		return null;
	}

	public void setParent(MolPanel parent) {
		this.parent = parent;
	}

	/**
	 * Falls back to "Molecule " plus the index when naming throws; for example, index 2 gives
	 * "Molecule 2".
	 */
	private static String getIUPACName(Molecule m, int i) {
		String name = "";
		try {
			name = NameLicenser.getName(m, "name",
					"SingleModeLicenseEnvironment");
		} catch (Exception e) {
			name = "Molecule " + i;
			e.printStackTrace();
		}
		return name;
	}

	public void setMolecule(Molecule mol) {
		this.mol = mol;
		// The fragments go into the viewer, while the whole molecule is kept for "Transfer back".
		mols = MolGeom.breakMol(mol);
	}

	/**
	 * The owner is the nearest enclosing Dialog, else the nearest Frame, else none. Every variant
	 * empties mspace in dispose before the window goes, so mspace must be set by then.
	 */
	private void createDialog(Component parent) {
		Dialog pd = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class,
				parent);
		if (pd != null) {
			dialog = new JDialog(pd) {
				public void dispose() {
					mspace.removeAllComponents();
					super.dispose();
				}
			};
		} else {
			Frame pw = (Frame) SwingUtilities.getAncestorOfClass(Frame.class,
					parent);
			if (pw != null) {
				dialog = new JDialog(pw) {
					public void dispose() {
						mspace.removeAllComponents();
						super.dispose();
					}
				};
			} else {
				dialog = new JDialog() {
					public void dispose() {
						mspace.removeAllComponents();
						super.dispose();
					}
				};
			}
		}
	}

	/**
	 * Needs mspace set first. Resize weight 1.0 gives any extra width to the scene on the left
	 * rather than to the tree.
	 */
	public JPanel createSelectionPanel() {
		GraphicScene graphicScene = mspace.getGraphicScene();
		JMSpaceTree selectionBar = new JMSpaceTree(graphicScene);
		selectionBar.setMinimumSize(new Dimension(250, 180));
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
		rightPanel.add(selectionBar);

		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setLeftComponent(graphicScene);
		splitPane.setRightComponent(rightPanel);
		splitPane.setResizeWeight(1.0);
		splitPane.setContinuousLayout(true);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(splitPane, BorderLayout.CENTER);

		MSpaceEventHandler eventHandler = graphicScene.getEventHandler();
		// The scene's event handler gets the same tree shown in the right panel.
		eventHandler.setSelectionBar(selectionBar);

		mainPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				final int w, h;
				w = e.getComponent().getWidth();
				h = e.getComponent().getHeight();

				// Deferred onto the event queue so the split pane is sized to the panel's new size
				// after the current resize event finishes.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						splitPane.setSize(w, h);
					}
				});
			}
		});

		return mainPanel;
	}

	public JDialog getMSpaceDialog() throws Exception {
		mspace = new MSpaceEasy((short) 1, (short) 2, true);

		// With a null component no ancestor is found, so the dialog has no owner.
		createDialog(null);
		dialog.setTitle("3D Alignment");
		dialog.getContentPane().add(createSelectionPanel());

		mspace.setProperty("SynchronousMode", "true");
		mspace.setSize(1000, 500);
		mspace.addToolBar(dialog);

		mspace.getGraphicScene().setBackgroundColor(Color.black);

		for (int i = 0; i < mols.length; i++) {
			mols[i].setName(getIUPACName(mols[i], i));
			MoleculeComponent mc1 = mspace.addMoleculeTo(mols[i], 1);
			mc1.setDrawProperty("Ligand.Hydrogens", "false");
			mc1.setDrawProperty("Ligand.DrawType", "Stick");
			mc1.setDrawProperty("Ligand.StickRadius", "0.1");
			mc1.setDrawProperty("ColorType", "Constant");
			// A clone is added so the two targets do not share one Molecule object.
			MoleculeComponent mc2 = mspace.addMoleculeTo(mols[i].cloneMolecule(), 0);
			mc2.setDrawProperty("Ligand.Hydrogens", "false");
			mc2.setDrawProperty("Ligand.DrawType", "Stick");
			mc2.setDrawProperty("Ligand.StickRadius", "0.1");

			// cycle through the color table to tell the molecules apart
			int col = i;
			// Equivalent to i % colors.length; for example, i = 9 with 7 colours gives 2, which is
			// ORANGE.
			while (col >= colors.length)
				col -= colors.length;
			mc1.setColor(colors[col]);
		}

		createMSpacePopupMenu();
		mspace.refresh();
		dialog.pack();

		return dialog;
	}

	private void createMSpacePopupMenu() {
		JPopupMenu popup = new JPopupMenu();
		popup.setLightWeightPopupEnabled(false);
		JMenuItem save = new JMenuItem("Transfer back to MarvinSketch");
		popup.add(save);
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Sends the stored whole molecule to the parent at index 0; parent must have been
				// set through setParent.
				parent.updateMol(0, mol);
			}
		});

		JMenuItem savePic = new JMenuItem("Export to image");
		popup.add(savePic);
		savePic.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.err.println("savePic");
				saveImageMenuItemActionPerformed();
			}
		});

		mspace.callback("addPopupMenu", popup);
	}

	/**
	 * Asks for a file name and exports the image of the GraphicScene into it.
	 */
	private void saveImageMenuItemActionPerformed() {
		final JFileChooser saveImegeFC = new JFileChooser();

		// Each call replaces the current filter, so png, set last, is the filter selected when the
		// chooser opens.
		saveImegeFC.setFileFilter(new ImageFilter("jpg"));
		saveImegeFC.setFileFilter(new ImageFilter("bmp"));
		saveImegeFC.setFileFilter(new ImageFilter("png"));

		GraphicScene graphicScene = mspace.getGraphicScene();
		int returnVal = saveImegeFC.showSaveDialog(graphicScene);

		graphicScene
				.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if ((returnVal == JFileChooser.APPROVE_OPTION) && (saveImegeFC.getSelectedFile() != null)) {
			String ext = "png";
			// Any filter that is not an ImageFilter, such as an accept-all filter, leaves the
			// format as png.
			if (saveImegeFC.getFileFilter() instanceof ImageFilter)
				ext = ((ImageFilter) saveImegeFC.getFileFilter()).getExtension();

			// Returns YES_OPTION (0) to overwrite, NO_OPTION (1) when overwriting is declined, or
			// CANCEL_OPTION (2) when no such file exists.
			int modalResult = confirmOverwrite(saveImegeFC.getSelectedFile().getPath(), ext);
			// The recursive call reopens the chooser; the wait cursor stays until that call resets
			// it.
			if (modalResult == 1) {
				// overwrite declined: ask for another file instead
				saveImageMenuItemActionPerformed();
				return;
			}

			// Antialiasing and high quality are on only while the image is written, then
			// antialiasing is turned off again.
			graphicScene.setAntialias(true);
			graphicScene.refresh();
			graphicScene.processEvent("Quality", "High");
			graphicScene.getEventHandler().exportImage(saveImegeFC.getSelectedFile().getPath(), ext);
			graphicScene.setAntialias(false);
		}

		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * The extension check accepts all-lower or all-upper case only: "out" with png checks
	 * "out.png", "OUT.PNG" is kept, and "out.Png" becomes "out.Png.png".
	 */
	private int confirmOverwrite(String fileName, String format) {
		int modalResult = JOptionPane.CANCEL_OPTION;

		GraphicScene graphicScene = mspace.getGraphicScene();

		// append the extension if the name does not end with it
		if (!(fileName.endsWith("." + format)
						|| fileName.endsWith("." + format.toUpperCase())))
			fileName += "." + format;

		File f = new File(fileName);

		if (f.exists()) {
			int mode = JOptionPane.showConfirmDialog(graphicScene, "File "
							+ f.getName() + " exists. Overwrite?",
					"File exists", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);

			if (mode == JOptionPane.YES_OPTION)
				modalResult = JOptionPane.YES_OPTION;
			else
				modalResult = JOptionPane.NO_OPTION;

		} else {
			modalResult = JOptionPane.CANCEL_OPTION;
		}
		return modalResult;
	}

	private class ImageFilter extends FileFilter {
		String ext = "png";

		ImageFilter(String ext) {
			this.ext = ext;
		}

		/**
		 * Whether the given file is accepted by this filter.
		 */
		public boolean accept(File f) {
			// Directories always pass so the user can move through folders.
			if (f.isDirectory())
				return true;
			String extension = getExtension(f);
			if (extension != null) {
				return extension.equalsIgnoreCase(ext);
			}
			return false;
		}

		public String getExtension() {
			return ext;
		}

		public String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			// i > 0 rejects names that only start with a dot, and i < length - 1 rejects a
			// trailing dot; "a.JPG" yields "jpg".
			if (i > 0 && i < s.length() - 1)
				ext = s.substring(i + 1).toLowerCase();
			return ext;
		}

		/**
		 * The description of this filter, for example "PNG Image".
		 */
		public String getDescription() {
			// For example, "png" gives "PNG Image".
			return ext.toUpperCase() + " Image";
		}
	}

}
