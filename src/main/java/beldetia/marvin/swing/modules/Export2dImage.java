/*
 * Exports one image or a series of animation frames through a format-specific ImageExport module,
 * either writing the bytes to files or posting them, depending on the task. modfunc reads the
 * images, export module and format from a Hashtable, lets the module adjust the format, gets a
 * file name from the superclass and passes it to saveImage. createExportImage builds a copy that
 * shares the images and module and, when there are several frames, asks the user to confirm; a
 * refusal sets a flag that isExportPossible reports. run then saves every frame, deriving one
 * numbered file name per frame.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class Export2dImage extends ExportImage implements Runnable {
	private static final int SAVE_OVERWRITE     =  0;
	private static final int SAVE_OVERWRITE_ALL =  1;
	private static final int SAVE_NO            =  2;
	private static final int SAVE_CANCEL        =  3;

	private Object[] images = null;
	private ImageExport exportModule;
	/**
	 * Set once the user picks "All"; it stays set on this instance, so later existing files are
	 * overwritten without asking.
	 */
	private boolean overwriteAll = false;
	private boolean fileChooserNeededAgain = false;

	public Export2dImage() {
	}

	private Export2dImage(Export2dImage source, String path) {
		super(source, path);
		images = source.images;
		exportModule = source.exportModule;
		
		// The message names the first and last frame files, and also the middle one when there are
		// exactly three frames. With more than three frames it shows "..." in place of the middle
		// files.
		if (images.length > 1) {
			StringBuffer sbuf = new StringBuffer("You are saving an animation into multiple image files:\n");
			sbuf.append((new File(getAnimFile(path, 0, images.length))).getName());
			sbuf.append("\n");
			if (images.length == 3) {
				sbuf.append((new File(getAnimFile(path, 1, images.length))).getName());
				sbuf.append("\n");
			} else if (images.length > 3) {
				sbuf.append("...\n");
			}
			sbuf.append((new File(getAnimFile(path, images.length-1, images.length))).getName());
			sbuf.append("\n\nDo you want to continue?");

			SaveImageTool sit = getSaveImageTool();
			int res = JOptionPane.showConfirmDialog(sit.getParentContainer(), sbuf.toString(), "Save multiple image files?", JOptionPane.YES_NO_OPTION);
			// Any answer other than Yes, including closing the dialog, marks the export as not
			// possible.
			if (res != JOptionPane.YES_OPTION) {
				fileChooserNeededAgain = true;
				return;
			}
		}
	}

	public Object modfunc(Object arg) {
		if (arg instanceof Hashtable) {
			Hashtable args = (Hashtable)arg;
			images = (Object[])args.get("images");
			exportModule = (ImageExport)args.get("exportModule");
			String fmt = (String)args.get("format");
			fmt = exportModule.modifyFormat(fmt);
			args.put("format", fmt);
			String file = (String)super.modfunc(args);
			saveImage(file);
		}
		return null;
	}

	// implementation of Runnable interface
	public void run() {
		if (images != null) {
			saveImage(images, imageFile);
		}
	}

	public MProgressMonitor createMProgressMonitor() {
		MProgressMonitor monitor = null;
		// A monitor is built only when the first element is a java.awt.Image; otherwise this
		// returns null, which saveImage checks before testing for cancellation.
		if (images[0] instanceof Image) {
			Image img = (Image)images[0];
			StringBuffer sb = new StringBuffer();
			sb.append("Creating ");
			sb.append(img.getWidth(null));
			sb.append('x');
			sb.append(img.getHeight(null));
			sb.append(" ");
			sb.append(getFileFilter().getFormat().toUpperCase());
			SaveImageTool sit = getSaveImageTool();
			monitor = new MDialogProgressMonitor(sit.getParentContainer(), sb.toString());
		}
		return monitor;
	}

	/**
	 * Inserts a zero-padded frame number before the extension. For example, "anim.png" with frame
	 * 3 of 12 pads to two digits, the width of "11", giving "anim03.png", while "clip2.gif"
	 * becomes "clip2-03.gif" so the number stays apart from the trailing digit. A single frame
	 * keeps the path unchanged.
	 */
	private String getAnimFile(String path, int frame, int frameCount) {
		if (frameCount == 1) {
			return path;
		}
		int dot = path.lastIndexOf('.');
		int index = dot;
		for (int j = dot + 1; j < path.length(); j++) {
			char c = path.charAt(j);
			// If the text after the last dot holds any character that is not a letter or digit, it
			// is not treated as an extension, so the number is appended at the end of the path.
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
				index = path.length();
				break;
			}
		}
		// No dot at all also appends the number at the end.
		if (index < 0) {
			index = path.length();
		}
		String number = "000000000" + frame;
		int digits = String.valueOf((frameCount - 1)).length();
		number = number.substring(number.length() - digits);
		String s = path.substring(0, index);
		if (s.length() > 0) {
			char c = s.charAt(s.length()-1);
			if (c >= '0' && c <= '9') {
				s = s + "-";
			}
		}
		return s + number + path.substring(index);
	}

	private boolean saveImage(Object[] imgs, String fpath) {
		String format = getFileFilter().getFormat();
		String fp = fpath; // for exception catching
		int task = getTask();
		SaveImageTool sit = getSaveImageTool();

		try {
			if (exportModule == null) {
				// The module name is built from the format, so "PNG" or "png" both load
				// "PngExport".
				String modName = 
					format.substring(0, 1).toUpperCase() +
					format.substring(1).toLowerCase() + "Export";
				exportModule = (ImageExport)MarvinModule.load(modName, null);
			}

			ProgressMonitor pm = null;
			if (imgs.length > 1) {
				pm = new ProgressMonitor(sit.getParentContainer(), "Creating " + format.toUpperCase() + " files for " + imgs.length + " images", null, 0, imgs.length);
			}

			for (int i=0; i<imgs.length; i++) {
				fp = getAnimFile(fpath, i, imgs.length);
				File f = new File(fp);
				
				// task 0 writes the images to files, task 1 posts the data
				if (i != 0 && task == 0 && f.exists() && (!overwriteAll)) {
					int r = showOverwriteDialog(f, imgs.length > 1, "Cancel", SAVE_CANCEL);
					if (r == SAVE_OVERWRITE_ALL) {
						overwriteAll = true;
					} else if (r != SAVE_OVERWRITE) {
						pm.setProgress(imgs.length);
						// i is non-zero here, so this returns true, and the frames already written
						// are kept.
						return (i > 0);
					}
				}

				if (pm != null) {
					pm.setProgress(i);
				}

				byte b[];
				StringBuffer sbuf = null;
				b = null;
				MProgressMonitor mpm = createMProgressMonitor();
				try {
					b = exportModule.doExportImage(imgs[i], mpm);
				} catch (IOException ex) {
					sbuf = new StringBuffer("Cannot export image in ");
					sbuf.append(format);
					sbuf.append(" format:\n");
					sbuf.append(ex.toString());
					// After an export error b stays null, so nothing is written for this frame,
					// and the loop goes on to the next one.
					JOptionPane.showMessageDialog(sit.getParentContainer(), sbuf.toString(), format + " export error", JOptionPane.ERROR_MESSAGE);
				}
				// Cancelling either the overall monitor or the per-image monitor stops the loop
				// and returns false.
				if ((pm != null && pm.isCanceled()) || (mpm != null && mpm.isCanceled())) {
					return false;
				}
				if (b != null) {
					if (task == 1) {
						postData(fp, b, format);
					} else if (task == 0) {
						OutputStream os = new FileOutputStream(f);
						os.write(b);
						os.close();
					}
				}
			}
			if (pm != null) {
				pm.setProgress(imgs.length);
			}
			return true;
		} catch (IOException ex) {
			// fp names the frame file that was being handled when the write failed.
			JOptionPane.showMessageDialog(sit.getParentContainer(), "Cannot write file " + fp, "Write error", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
	
	private static int showOverwriteDialog(File f, boolean multipleImages, String noOptStr, int noOpt) {
		Object[] opts = new String[multipleImages ? 3 : 2];
		opts[0] = "Yes";
		if (multipleImages) {
			opts[1] = "All";
			opts[2] = noOptStr;
		} else {
			opts[1] = noOptStr;
		}
		// Closing the dialog returns -1. That falls through to noOpt, just like choosing the last
		// button.
		int r = JOptionPane.showOptionDialog(null, "File " + f.getName() + " exists. Overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
		if (r == 0) {
			return SAVE_OVERWRITE;
		} else if (!multipleImages) {
			return noOpt;
		} else {
			return r == 1 ? SAVE_OVERWRITE_ALL : noOpt;
		}
	}
	
	protected ExportImage createExportImage(String f) {
		return new Export2dImage(this, f);
	}

	protected boolean isExportPossible() {
		return !fileChooserNeededAgain;
	}
}
