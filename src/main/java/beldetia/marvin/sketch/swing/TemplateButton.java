package beldetia.marvin.sketch.swing;

import beldetia.license.NameLicenser;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

/**
 * Sketch button holding a template molecule. It has a popup menu for
 * opening the template properties dialog and for removing the button.
 * When the button is transformed, the molecule of the current sketch mode
 * is transformed too.
 */
public class TemplateButton extends SketchButton implements ActionListener {

    private static final long serialVersionUID = -4018328552466087671L;

    private SketchPanel sketchPanel;
    private TemplateHandler templateHandler;
    private CallbackIface propertiesDialog = null;

    private SketchMode currentSketchMode = null;
    private boolean firstSetMol = true;
    private boolean editable = false; //true, if the button can be removed (by a popup menu)
    private boolean inToolbar; //if this button is in the toolbar
    private int group;
    private String name = null;
       
    /**
	 * Creates a new template button.
	 * @param title short description
	 * @param mpan the sketch panel
	 * @param m attached molecule
	 * @param group the group of the button
	 * @param toolbar whether the button is in the toolbar
	 */
    public TemplateButton(String title, SketchPanel mpan, Molecule m, int group, boolean toolbar) {
        // Mode 2 and a sketch mode built from the molecule are passed to the superclass before any
        // field here is set.
        super(title, 2, mpan.getEditor().createSM(m, false, mpan));
        sketchPanel = mpan;
        templateHandler = sketchPanel.getTemplateHandler();
        this.group = group;
        this.inToolbar = toolbar;
        // A non-null name makes the first setMol skip tooltip registration and clear the name, so
        // the tooltip is computed again later.
        name = m.getName(); //is used in getToolTipText()
        setEnabled(sketchPanel.isEnabled());
    }
        
    
    
    
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        
        propertiesDialog = null;
        currentSketchMode = null;
        templateHandler = null;
        sketchPanel = null;
    }

    //----------------------------------------------------------------------

    /** Gets the currentSketchMode of the template.
     * @see #setCurrentSketchMode */
    public SketchMode getCurrentSketchMode() {
        return currentSketchMode;
    }

    /** Sets the currentSketchMode of the template.
     * @param so Sets this as current sketchMode. */
    public void setCurrentSketchMode(SketchMode so) {
        currentSketchMode = so;
    }

    //----------------------------------------------------------------------

    /**
     * Get the group this button belongs to.
     */
    public int getGroup() {
        return group;
    }
        
    /**
     * Set this button's group
     */
    public void setGroup(int group) {
        this.group = group;
    }

    
    
    //----------------------------------------------------------------------
    /**
     * Defines how to transform the molecule of this button, if the button
     * get transformed.
     * @param t the transformation
    */
    @Override
    protected void transformMol(CTransform3D t) {        
        super.transformMol(t);
        // Template molecules are kept centred at the origin, so rotating or scaling the button
        // stays aligned with the active mode's molecule.
        SketchMode sm = currentSketchMode;
        if (sm != null) {
            Molecule m = sm.getMol();
            m.transform(t);
        }
    }
    
    
    //----------------------------------------------------------------------

    /**
     * Set the molecule of this button
     */
    @Override
    public synchronized void setMol(Molecule m) {
        String abbrev = null;

        // When the molecule has S-group ligands, the first S-group's subscript is preferred as the
        // button label over the "abbreviation" property.
        if (m.getSgroupLigands() != null) {
           abbrev = m.getSgroup(0).getSubscript();
        }
        if (abbrev == null) {
           abbrev = m.getProperty("abbreviation");
        }

        //Centering. It is important for resizing the JToggleButton. As the button's
        //size depends on the preferred size of its icon.
        DPoint3 cp = m.calcCenter();
        CTransform3D ct = new CTransform3D();
        // Moves the calculated centre to the origin. For example, a centre at (2, 1, 0) moves
        // every atom by (-2, -1, 0).
        ct.setTranslation(-cp.x, -cp.y, -cp.z);

        m.transform(ct);
        m.setLocation(new DPoint3(0, 0, 0));

        //rotation unit
        if (m.getProperty("rotation.unit") == null) {
           // The default rotation step of 15 is set only when the molecule does not already carry
           // one.
           m.setProperty("rotation.unit", "15");
        }

        //call shared
        super.setMol(m);

        //tool tip
        if (name == null) {
            // Register with the tooltip manager, because Swing asks for tooltips only from
            // registered components.
            ToolTipManager.sharedInstance().registerComponent(this);
        } else {
            name = null;
        }

        //if we have abbrev for the group sgroup, the text of the button will be it
        if (abbrev != null && abbrev.length() > 6) {
           // Labels longer than 6 characters are cut to 4 characters and an ellipsis. For example,
           // "Phenylal" becomes "Phen...".
           abbrev = abbrev.substring(0, 4) + "...";
        }

        setText(abbrev);

        //notify the template handler about the change
        if (firstSetMol == false) {
            final Container p = this.getParent();
            if (p != null) {
                templateHandler.templateChanged(this, p);
            }
        }

        firstSetMol = false;
    }

    /**
     * @return the name of the molecule is the tooltip
     */
    @Override
    public String getToolTipText() {
        if (name == null) {
            final Molecule m = this.getMol();
            // An empty molecule name falls back to a generated name, and any failure while
            // generating it falls back to the formula.
            if ( ! m.getName().equals("")) {
                name = m.getName();
            } else {
                try {
                    name = NameLicenser.getName(m, "name", "SingleModeLicenseEnvironment");
                } catch (Exception e) {
                    name = m.getFormula();
                }
            }
        }
        return name;
    }

    /**
     * Whether the button can be removed. False by default.
     */
    public boolean isEditable() {
        return editable;
    }
        
    
    /**
     * @param ed whether the button can be removed
     */
    public void setEditable(boolean ed) {
        editable = ed;
    }


    /**
     * adds the mol to my templates
     */
    public void addToMyTemplates(Molecule mol) {
        sketchPanel.getTemplateHandler().addToMyTemplates(mol);
    }

    //-------------------------------------------------------------------------------

    /**
     * Handles the popups on this button. Does nothing when the button is
     * disabled, and shows no popup when popup menus are disabled.
     */
    @Override
    public void mousePressed(MouseEvent ev) {
        if (!isEnabled()) {
           return;
        }
        // Popup triggers differ by platform, on press or on release, so both handlers check for
        // them.
        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.show(this, 0, 0);
        } else {
            super.mousePressed(ev);
        }
    }

    /**
     * Handles the popups on this button. Does nothing when the button is
     * disabled, and shows no popup when popup menus are disabled.
     */
    @Override
    public void mouseReleased(MouseEvent ev) {
        if (!isEnabled()) {
           return;
        }
        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.show(this, 0, 0);
        } else {
            super.mouseReleased(ev);
        }       
    }

    //PopupMenu's Listener
    @Override
    public void actionPerformed(ActionEvent ev) {    	
        String cmd = ev.getActionCommand();
        if (cmd != null) {
            //Properties
            if (cmd.equals("properties")) {                                
                CallbackIface f = propertiesDialog;
                // The properties dialog is loaded once and reused until closePropertiesDialog
                // clears the reference.
                if (f == null){
                    f = (CallbackIface)MarvinModule.load("sketch.swing.TemplatePropertiesDialog", sketchPanel);
                    propertiesDialog = f;
                    f.callback("setSketchPanel", sketchPanel);
                    f.callback("setTemplateButton", this);
                }
            } else
            //Remove
            if (cmd.equals("remove")) {
                final Container parent = this.getParent();
                if (parent != null) {
                    parent.remove(this);
                    // The handler is told about the change before layout, with the parent the
                    // button was removed from.
                    templateHandler.templateChanged(this, parent);//parent is modified

                    parent.validate();
                    parent.repaint();
                }
            }
        }//if cmd!=null

    } //actionPerformed
        
    private JPopupMenu createPopup() {        
        final JPopupMenu popup = new JPopupMenu();
        JMenuItem mi;

        // Toolbar buttons get the handler's own template items ahead of Properties and Remove.
        if (inToolbar)
            templateHandler.makeTemplatePopup(popup);
        
        //Properties..
        popup.add(mi = new JMenuItem("Properties"));
        mi.setActionCommand("properties");
        mi.addActionListener(this);
        //Remove
        popup.add(mi = new JMenuItem("Remove"));
        // Remove appears on every popup but is only active for editable buttons.
        mi.setEnabled(editable);
        mi.setActionCommand("remove");
        mi.addActionListener(this);
                                
        return popup;
     }
    
    
    public void closePropertiesDialog(JDialog dialog) {
        // Clearing the reference makes the next Properties command load a new dialog.
        propertiesDialog = null;
        sketchPanel.unregWindow(dialog);
    }        
    

} //end of class TemplateButton
