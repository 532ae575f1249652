/*
 * Coordinates saving a rendered view as an image file in three steps, each delegating to a module
 * loaded by name through MarvinModule. showFileChooser picks the file and format,
 * createInitialImages runs the options dialog for that format and stores the settings it reports,
 * and exportImage passes everything to an export module in one Hashtable. The format string chosen
 * in the first step decides which options dialog the second step uses, and the settings from the
 * second step are what the third step exports with. When an optional vector-graphics library is
 * missing, createInitialImages shows an error dialog and returns null.
 */
package beldetia.marvin.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Holds the selection and export settings between the chooser, options and export steps; the
 * getters return whatever the latest createInitialImages call stored.
 */
public class SaveImageTool {
    
    private Container parentContainer;
    private HourglassHandler hourglassHandler;
    
    /**
     * Stays null until showFileChooser returns a selection; exportImage then leaves out the "file"
     * key.
     */
    private File imageFile = null;
    /**
     * Lower-case format name: "png", "jpeg", "svg", "emf" and "pdf" each pick their own options
     * dialog, and any other name uses the generic one.
     */
    private String imageSaveFormat = "png";
    
    private URL imageSaveURL = null;
    private URL imageShowURL = null;
    
    /**
     * These five settings are filled only by createInitialImages from the options dialog and keep
     * their Java defaults before its first call.
     */
    private double relativeMagnification;
    private Object exportModule;
    private Color backgroundColor;
    private boolean isTransparent;
    private Dimension imageSize;
    
    /**
     * Modules loaded on first use and reused by later calls; pdf and emf keep separate instances
     * of the same vector dialog class so that only the pdf one is switched to "noalpha".
     */
    private transient CallbackIface saveImageModule = null;
    private transient MarvinModule exportImageOptionsDialog = null;
    private transient MarvinModule pngExportOptsDialog = null;
    private transient MarvinModule jpegExportOptsDialog = null;
    private transient MarvinModule svgExportOptsDialog = null;
    private transient MarvinModule vectGraphicsExportOptsDialog = null;
    private transient MarvinModule pdfGraphicsExportOptsDialog = null;
    
    public Object eventSource;
    /**
     * Created on the first addPropertyChangeListener call, with eventSource as the source of every
     * event it fires.
     */
    public PropertyChangeSupport changeListeners = null;
	
    public SaveImageTool(Object eventSource, Container parentContainer,
    		HourglassHandler hui) {
    	this.eventSource = eventSource;
        this.parentContainer = parentContainer;
        this.hourglassHandler = hui;
    }
    
    public File getImageFile() {
        return imageFile;
    }

    public URL getImageShowURL() {
        return imageShowURL;
    }
    
    public void setImageShowURL(URL imageShowURL) {
        this.imageShowURL = imageShowURL;
    }

    public URL getImageSaveURL() {
        return imageSaveURL;
    }
    
    public void setImageSaveURL(URL imageSaveURL) {
        this.imageSaveURL = imageSaveURL;
    }
    
    public final String getFormat() {
        return imageSaveFormat;
    }
    
    public final void setFormat(String s) {
        imageSaveFormat = s;
    }
    
    public final Container getParentContainer() {
        return parentContainer;
    }

    public final HourglassHandler getHourglassHandler() {
        return hourglassHandler;
    }
    
    /**
     * The chooser is configured with parent, default name and format only when it is first loaded,
     * so later calls keep those first values and pass only mode and title to "show". A non-null
     * result is a path and a format that replace imageFile and imageSaveFormat and give true; a
     * null result means no selection and gives false with the fields unchanged.
     */
    public final boolean showFileChooser(int mode, String showDialogTitle) {
    	CallbackIface mm = saveImageModule;
		if(mm == null) {
	    	try {
	    		mm = (CallbackIface)MarvinModule.load(
	    				"swing.SaveImageFileChoose", null, null,
	    				getHourglassHandler());
	    		mm.callback("setParentComponent", getParentContainer());
	    		mm.callback("setDefName", showDialogTitle);
	    		mm.callback("setFormat", imageSaveFormat);
	    	} catch(Exception ex) {
	    		ex.printStackTrace();
	    	}
			saveImageModule = mm;
    	}
		
    	String[] r = (String[])mm.callback("show", new Object[] {
   			new Integer(mode),
    		showDialogTitle
    	});
		
    	if(r != null) {
			imageFile = new File(r[0]);
			imageSaveFormat = r[1];
    		return true;
    	}
    	return false;
    }
	
    /**
     * Example: with format "pdf" the first call loads VectGraphicsExportOptsDialog, checks that a
     * pdf export module can be created, caches the dialog in the pdf field and switches it to
     * "noalpha". A later call reuses that instance. The dialog then builds the images, and the
     * settings it reports are read back into the fields.
     */
    public Object[] createInitialImages(Dimension baseSize, Color backgroundColor,
    		double viewScale, int numberOfImages) {
        MarvinModule mm = null;
        String fmt = imageSaveFormat;
        if(fmt.equals("png")) {
        	if((mm = pngExportOptsDialog) == null) {
        		mm = (MarvinModule)MarvinModule.load("swing.PngExportOptsDialog",
        				getHourglassHandler());
        		pngExportOptsDialog = mm;
        	}
        } else if(fmt.equals("jpeg")) {
        	if((mm = jpegExportOptsDialog) == null) {
        		mm = (MarvinModule)MarvinModule.load("swing.JpegExportOptsDialog",
        				getHourglassHandler());
        		jpegExportOptsDialog = mm;
        	}
        } else if(fmt.equals("svg")) {
        	if((mm = svgExportOptsDialog) == null) {
				// A failed load leaves mm null, so nothing is cached and the next call for svg
				// tries the load again.
				try {	// may throw (Apache Batik) NoClassDefFoundError
					mm = (MarvinModule)MarvinModule.load("swing.SvgExportOptsDialog",
						getHourglassHandler());
				} catch(NoClassDefFoundError ex) {}
				if(mm == null) {
					missingBatikError();
					return null;
				}
				svgExportOptsDialog = mm;
			}
        } else if(fmt.equals("emf") || fmt.equals("pdf")) {
        	if(fmt.equals("pdf"))
        		mm = pdfGraphicsExportOptsDialog;
        	else
        		mm = vectGraphicsExportOptsDialog;
        	if(mm == null) {
        		mm = (MarvinModule)MarvinModule.load("swing.VectGraphicsExportOptsDialog",
        				getHourglassHandler());
        		Object eem = null; // export module
        		// The export module created here only proves the library is present and is
        		// discarded; the one kept for export comes from the dialog's "createExportModule"
        		// below.
        		try { // check freehep jars
					eem = MFileFormatUtil.createExportModule(fmt);
        		} catch (MolExportException ex) {}
        		if(eem == null) {
        			missingFreehepError(fmt);
        			return null;
        		}
        		if(fmt.equals("pdf")) {
            		pdfGraphicsExportOptsDialog = mm;
            		// PDF without background alpha channel
            		mm.modfunc("noalpha");
        		} else {
        			vectGraphicsExportOptsDialog = mm;
        		}
        	}
        } else {
        	if((mm = exportImageOptionsDialog) == null) {
        		mm = (MarvinModule)MarvinModule.load("swing.ImageExportOptsDialog",
        				getHourglassHandler());
        		exportImageOptionsDialog = mm;
        	}
        }
    	
    	// Argument order the dialog expects: base size, boxed view scale, background, this tool,
    	// format name and boxed image count; its result is returned unchanged.
    	Object imgs[] = (Object[])mm.modfunc(new Object[] {
		    		baseSize,
    				new Double(viewScale),
    				backgroundColor,
    				this,
    				fmt,
    				new Integer(numberOfImages)
    	});
    	// Read only after the dialog call above, so the values reflect what the user set there;
    	// getMagnification and the other getters return these.
    	relativeMagnification = ((Double)mm.modfunc("getMag")).doubleValue();
    	exportModule = mm.modfunc("createExportModule");
    	this.backgroundColor = (Color)mm.modfunc("getBackground");
    	imageSize = (Dimension)mm.modfunc("getImageSize");
    	isTransparent = ((Boolean)mm.modfunc("isTransparent")).booleanValue();
    	return imgs;
    }
    
    public final double getMagnification() {
    	return relativeMagnification;
    }
	
    public final Object getExportModule() {
    	return exportModule;
    }

	public final boolean isTransparent() {
		return isTransparent;
	}
	
	public final Color getBackground() {
		return backgroundColor;
	}
	
	public final Dimension getImageSize() {
		return imageSize;
	}

	/**
	 * Collects the export arguments under fixed keys and hands them to an export module that is
	 * loaded anew on each call, not cached. If that load returns null, nothing is exported.
	 */
	public final void exportImage(Object[] imgs) {
        Hashtable args = new Hashtable();
        args.put("saveImageTool", this);
        args.put("format", imageSaveFormat);
        // Hashtable rejects null values, so a missing file is left out
        if(imageFile != null)
            args.put("file", imageFile.getPath());
    	if(exportModule != null)
    		args.put("exportModule", exportModule);
		MarvinModule mm =
			(MarvinModule)MarvinModule.load(
				"swing.Export2dImage",
				getHourglassHandler()
			);
		// Hashtable throws NullPointerException on a null value, so imgs must not be null here.
		args.put("images", imgs);
		if(mm != null) // check before calling function
			mm.modfunc(args);
	}
	
	/**
	 * Builds numberOfImages images of the given size, each painted with the single ARGB colour.
	 * Example: a 3 by 2 size gives a 6-int pixel buffer all set to argb, which is drawn once onto
	 * each image. Images come from the "CreateImage" module when it loads, otherwise from the
	 * component.
	 */
	public static final Image[] createBackgroundImages(Component component,
					Dimension size, int argb, int numberOfImages) {
		int px[] = new int[size.width * size.height];
		int i;
		for(i=0; i<px.length; i++) {
			px[i] = argb;
		}
		// Copies row 0 over each later row, stepping by the width; for width 3 and 6 pixels only
		// offset 3 is written.
		for(i = size.width; i < px.length; i+= size.width)
			System.arraycopy(px, 0, px, i, size.width);
		MemoryImageSource mis = new MemoryImageSource(
				size.width, size.height, px, 0, size.width);
    	Image[] imgs = new Image[numberOfImages];
		// The same argument array is passed to every creator call, so each image gets the same
		// size and colour.
		Object[] creatorArgs = { size, new Integer(argb) };
		CallbackIface creator = (CallbackIface)MarvinModule.load("CreateImage", null);
		for(i=0; i<imgs.length; i++) {
			if(creator != null)
				imgs[i] = (Image)creator.callback(null, creatorArgs);
			else
				imgs[i] = component.createImage(size.width, size.height);
	    	Image tmp;
			// Component.createImage returns null when the component is not displayable; such
			// entries stay null in the returned array and are not painted.
			if(imgs[i] != null) {
	    		tmp = component.createImage(mis);
				Graphics g = imgs[i].getGraphics();
				g.drawImage(tmp, 0, 0, null);
				// Releases the source image's resources; the pixels already drawn into imgs[i]
				// stay.
				tmp.flush();
			}
    	}
    	return imgs;
	}
	
    public final void addPropertyChangeListener(PropertyChangeListener l) {
    	if(changeListeners == null)
    		changeListeners = new PropertyChangeSupport(eventSource);
    	changeListeners.addPropertyChangeListener(l);
    }

    public final void removePropertyChangeListener(PropertyChangeListener l) {
    	if(changeListeners != null)
    		changeListeners.removePropertyChangeListener(l);
    }

    private void missingBatikError() {
		String txt = "Cannot export Scalable Vector Graphics without the Apache Batik\nlibrary (http://xml.apache.org/batik).";
		errorMessageDialog("Cannot export SVG", txt);
    }
    
	/**
	 * Does nothing until a listener has been added, because changeListeners is created lazily.
	 */
	private void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		if(changeListeners != null)
			changeListeners.firePropertyChange(name, oldValue, newValue);
    }

    private void missingFreehepError(final String fmt) {
    	String msg = "Cannot export " + fmt + " without freehep jars.";
    	errorMessageDialog("Cannot export " + fmt, msg);
    }

    /**
     * Shows the error message dialog a little later, from a one-shot timer.
     */
    private void errorMessageDialog(final String title, final String msg) {
    	javax.swing.Timer t =
    		new javax.swing.Timer(20, new java.awt.event.ActionListener () {
    			public void actionPerformed(java.awt.event.ActionEvent ev) {
    				JOptionPane.showMessageDialog(getParentContainer(), msg,
    			    	title, JOptionPane.ERROR_MESSAGE);
    			}
    		});
    	// One-shot: the 20 ms Swing timer fires once on the event dispatch thread, and the dialog
    	// is shown there rather than inside the calling method.
    	t.setRepeats(false);
    	t.start();
    }
}
