/*
 * Embeds a Marvin sketch editor in a Swing panel for OLE hosting. The constructor builds an
 * MSketchPane from the loaded user settings and puts its sketch panel in the centre. The getters
 * give the host the panel, the menu bar and four toolbars, each looked up by name. Structures go
 * in and out as MOL or MRV text through MolImporter and the molecule's toFormat. getEMF draws the
 * structure as an EMF picture through MolExporter, using options that getParamsToExporter builds
 * from the user settings, the GUI properties and the painter's bounds. The msketch and sketchPanel
 * fields are set once in init and are used by every other method.
 */
package beldetia.marvin.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.ExportUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Marvin sketch JPanel of Marvin for OLE implementation
 */
public class MarvinOLEPanel extends JPanel implements OLEEmbeddable {

    private static final long serialVersionUID = -6975415959061110410L;

    /**
     * When true, getEMF also writes each picture it returns to oleexit.emf in the working
     * directory.
     */
    private static boolean DEBUG = false;

    private MSketchPane msketch;
    private SketchPanel sketchPanel;

    /**
     * Constructor that initializes the components of the panel.
     */
    public MarvinOLEPanel() {
        // If switching to the platform look and feel fails, the error is ignored and the panel is
        // built with whatever look and feel is already active.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
        }
        init();
    }

    private void init() {
        UserSettings settings = new UserSettings();
        settings.tryToLoad();
        // Customization is turned off in the settings given to the sketcher, while the other
        // loaded user settings are kept.
        settings.put("customizationEnabled", "false");
        msketch = new MSketchPane(settings);
        // The cast requires the molecule panel of MSketchPane to be a SketchPanel, and every
        // toolbar getter below depends on it.
        sketchPanel = (SketchPanel) msketch.getMolPanel();
        this.setLayout(new BorderLayout());
        this.add(sketchPanel, BorderLayout.CENTER);
        // None of the four toolbars can be dragged out of the embedded panel as a floating bar.
        getLeftToolBar().setFloatable(false);
        getTopToolBar().setFloatable(false);
        getBottomToolBar().setFloatable(false);
        getRightToolBar().setFloatable(false);
    }

    public Component getSketch() {
        return sketchPanel;
    }

    public JToolBar getBottomToolBar() {
        return sketchPanel.getToolbar("mytemplates");
    }

    public JToolBar getLeftToolBar() {
        return sketchPanel.getToolbar("tools");
    }

    public JMenuBar getMainMenuBar() {
        return msketch.getJMenuBar();
    }

    public JToolBar getRightToolBar() {
        return sketchPanel.getToolbar("atoms");
    }

    public JToolBar getTopToolBar() {
        return sketchPanel.getToolbar("general");
    }

    public void repaintAll() {
        invalidate();
        sketchPanel.repaint();
        getTopToolBar().repaint();
        getBottomToolBar().repaint();
        getLeftToolBar().repaint();
        getRightToolBar().repaint();
        getMainMenuBar().repaint();
    }

    public String getMOL() {
        return getMolecule("mol");
    }

    public String getMRV() {
        return getMolecule("mrv");
    }

    /**
     * Writes the molecule currently in the sketcher as text in the named format, such as "mol" or
     * "mrv".
     */
    private String getMolecule(String format) {
        String molstr = new Molecule().toFormat(format);
        molstr = msketch.getMol().toFormat(format);
        return molstr;
    }

    public void setMRV(String mrv) {
        setMolecule(mrv);
    }

    public void setMOL(String mol) {
        setMolecule(mol);
    }

    /**
     * MOL and MRV text both take this path, because importMol is given only the text. On a format
     * error the message is shown in a dialog and the sketcher gets an empty new Molecule, so the
     * previous structure is replaced in either case.
     */
    private void setMolecule(String source) {
        Molecule mol = new Molecule();
        try {
            mol = MolImporter.importMol(source);
        }
        catch (MolFormatException e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        msketch.setMol(mol);
    }

    public void centralizeMoleculeDisplay() {
        sketchPanel.centralizeMoleculeDisplay();
    }

    
    /**
     * Returns the structure as EMF bytes collected in memory. The selection flag of every atom in
     * the molecule from getMol is cleared before writing. Export, argument and I/O errors are
     * shown in a dialog, and whatever bytes were written up to that point are returned, which may
     * be an empty array.
     */
    public byte[] getEMF(int width, int height) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        MolExporter exporter = null;
        try {
            String params = getParamsToExporter(width, height);
            
            exporter = new MolExporter(byteArrayOutputStream, params);
            Molecule m = msketch.getMol();
            int n = m.getAtomCount();
            for (int i = 0; i < n; i++) {
                m.getAtom(i).setSelected(false);
            }
            exporter.write(m);
            exporter.close();
        }
        catch (beldetia.marvin.io.MolExportException e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        catch (IOException e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        finally {
            // This close also runs on the paths where writing failed, and any error it raises is
            // ignored.
            if(exporter != null) {
                try {
                exporter.close();
                }
                catch (beldetia.marvin.io.MolExportException e) {}
                catch (IOException e) {}
            }
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        if (DEBUG) {
            try {
                FileOutputStream fout = new FileOutputStream("oleexit.emf");
                fout.write(result);
                fout.close();
            }
            catch (IOException ioex) {
                System.err.println("Cannot write into oleexit.emf");
            }
        }
        return result;
    }

    
    /**
     * Builds the exporter option string. The user settings are copied into a Properties object.
     * Each key that also exists in the GUI properties has its value replaced by the current GUI
     * value as text. Width and height come from the painter's bounds for the document at the
     * current scale.
     */
    private String getParamsToExporter(int w, int h) {
        Properties settings = new Properties();
        msketch.getMolPanel().getUserSettings().addTo(settings);
        MPropertyContainer guiprops = msketch.getMolPanel().getGlobalGUIProperties();
        if (guiprops != null) {
            Enumeration<Object> uskeys = settings.keys();
            while (uskeys.hasMoreElements()) {
                String key = (String) uskeys.nextElement();
                // While there is no colorScheme entry, a sketchColorScheme or viewColorScheme key
                // (in any case) is looked up in the GUI properties and stored under colorScheme
                // instead.
                if (settings.get("colorScheme") == null && (key.equalsIgnoreCase("sketchColorScheme") || key.equalsIgnoreCase("viewColorScheme"))) {
                    key = "colorScheme";
                }
                MProp prop = null;
                if ((prop = guiprops.get(key)) != null) {	//include only the settings that are in the users GUI properties
                    try {
    	                settings.setProperty(key, prop.convertToString(null));
                    }
                    catch (beldetia.marvin.io.MolExportException e) {}
                }
            	
            }
        }
        // Example: bounds of 320 by 180 give width=320 and height=180 in the options.
        Rectangle r = sketchPanel.getEditor().getPainter().getBoundsFor(msketch.getMol().getDocument(),sketchPanel.getEditor().getPainter().getScale());
        settings.setProperty("width", Integer.toString(r.width));
        settings.setProperty("height", Integer.toString(r.height));
        // ExportUtil turns the settings into options placed after the "emf:ole,transbg," format
        // prefix.
        return ExportUtil.createImageExporterParameter(settings, "emf:ole,transbg,");
    }
}
