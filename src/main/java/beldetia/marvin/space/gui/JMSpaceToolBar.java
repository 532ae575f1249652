/*
 * A Swing toolbar that drives a GraphicScene. It has three groups of toggle buttons: measurement,
 * move/rotate/resize, and pharmacophore placement. Each group's listener first clears the other
 * two groups, keeps at most one of its own buttons selected, then passes the mode and its on/off
 * state to the scene's event handler. Two dual-thumb sliders send near/far depth-cue and clipping
 * values to the scene as string events, and a spinner sends the isosurface value; these changes
 * end with a refresh. The constructor builds, lays out and only then wires listeners, so the
 * initial slider positions are never sent to the scene.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.gnf.jext.swing.JDualThumbSlider;

public class JMSpaceToolBar extends JToolBar {
 	
    /**
     * Point size used to derive the smaller title fonts of the three titled panel borders.
     */
    public static final float FONTSIZE=9;
    

    /**
     * Toggle buttons in three mutually exclusive groups; across the toolbar at most one of them is
     * left selected by the listeners.
     */
    private JToggleButton
        distanceMonitor,
        angleMonitor,
        dihedralMonitor,
        trControl,
        rotControl,
        resizeControl,
        pharmacophorePoint,
        pharmacophoreArrow;
	
    public ColorMapperTool paletteChooser;
    private JDualThumbSlider fogSlider, clipSlider;
    public JSpinner isoValue;
    
    /**
     * Last isosurface value forwarded to the scene, used to drop repeated spinner events; it
     * starts at the spinner model's initial 0.025.
     */
    float iv;
    
    /**
     * Maps a step index to an isovalue in two linear pieces: o=0 gives 0.005, o=4 gives 0.025, o=8
     * gives 0.045, then o=9 gives 0.05 and o=12 gives 0.08.
     */
    private float getIsoValue(int o){
    	if (o==0){
    		return 0.005F;
    	} else if (o<9){
    		return 0.005F*(o+1);
    	} else {
    		return 0.05F+(o-9)*0.01F;
    	}
    }

    public JMSpaceToolBar(final GraphicScene graphicScene) {
        super();
        
        // allocate memory for the buttons
        distanceMonitor=makeNavigationButton("images/distance.png", "Distance", "Measure distance of two atoms", "Distance");
        angleMonitor=makeNavigationButton("images/angle.png", "Angle", "Measure angle of three atoms", "Angle");
        dihedralMonitor=makeNavigationButton("images/dihedral.png", "Dihedral", "Measure dihedral of four atoms", "Dihedral");
        trControl=makeNavigationButton("images/move.png", "Shift", "Translate a ligand in the space", "Shift");
        rotControl=makeNavigationButton("images/rotate.png", "Rotate", "Rotate a ligand in the space", "Rotate");
        resizeControl=makeNavigationButton("images/resize.png", "Resize", "Resize a resizable object (pharmacophore sphere, arrow)", "Resize");
        pharmacophorePoint=makeNavigationButton("images/php.png", "Point", "Place pharmacophore point on a selected atom", "Place PHP");
        pharmacophoreArrow=makeNavigationButton("images/pha.png", "Arrow", "Place pharmacophore arrow on a selected atom", "Place PHA");
        paletteChooser=new ColorMapperTool(graphicScene);
        
        // These are the action listeners for all buttons
        ActionListener measurementMonitorActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JToggleButton b = (JToggleButton)evt.getSource();
                controlOff();
                pharmacophoreOff();
                // The clicked button keeps the state the click gave it and its siblings are
                // cleared; a second click on a selected button deselects it, and measure then
                // receives false with the same command.
                angleMonitor.setSelected(b==angleMonitor & b.isSelected());
                distanceMonitor.setSelected(b==distanceMonitor & b.isSelected());
                dihedralMonitor.setSelected(b==dihedralMonitor & b.isSelected());
                // The action command ("Distance", "Angle" or "Dihedral") tells the handler which
                // measurement to start or stop.
                graphicScene.getEventHandler().measure(b.getActionCommand(), b.isSelected());
            }
        };
        ActionListener pharmacophoreActionListener = new ActionListener(){
        	public void actionPerformed(ActionEvent evt) {
        		JToggleButton b = (JToggleButton)evt.getSource();
                measureOff();
                controlOff();
                pharmacophorePoint.setSelected(b==pharmacophorePoint & b.isSelected());
                pharmacophoreArrow.setSelected(b==pharmacophoreArrow & b.isSelected());
                // Dispatch is by button identity rather than action command, so each placement
                // mode calls its own handler method.
                if (b==pharmacophorePoint){
                	graphicScene.getEventHandler().placePharmacophorePoint(b.isSelected());
                } else if (b==pharmacophoreArrow){
                	graphicScene.getEventHandler().placePharmacophoreArrow(b.isSelected());
                }
        	}
        };
        ActionListener controlActionListener = new ActionListener(){
        	public void actionPerformed(ActionEvent evt){
        		JToggleButton b = (JToggleButton)evt.getSource();
        		measureOff();
        		pharmacophoreOff();
        		trControl.setSelected(b==trControl && b.isSelected());
        		rotControl.setSelected(b==rotControl && b.isSelected());
        		resizeControl.setSelected(b==resizeControl && b.isSelected());
        		graphicScene.getEventHandler().control(b.getActionCommand(), b.isSelected());
        		// Only this group's listener refreshes after switching mode.
        		graphicScene.getEventHandler().refresh();
        	}
        };
        ChangeListener fogChangeListener=new ChangeListener(){
            public void stateChanged(ChangeEvent evt){
                // Values go out as decimal strings built by concatenation, e.g. default thumbs 0
                // and 40 become "0" and "40".
                graphicScene.processEvent("Depthcue.Near", ""+fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", ""+fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };
        // this is a redundancy
        PropertyChangeListener fogPropertyChangeListener=new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				// Fires for any bound property of the slider; events with a null old or new value
				// are ignored, and otherwise both current thumb values are resent, so the same
				// values can reach the scene through both listeners.
				if ((evt.getOldValue()==null) || (evt.getNewValue()==null)){
					return;
				}
				graphicScene.processEvent("Depthcue.Near", ""+fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", ""+fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
			}
        };

        ChangeListener clipChangeListener=new ChangeListener(){
            public void stateChanged(ChangeEvent evt){
                graphicScene.processEvent("Clipping.Near", ""+clipSlider.getMinValue());
                graphicScene.processEvent("Clipping.Far", ""+clipSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };
        // this is a redundancy
        PropertyChangeListener clipPropertyChangeListener=new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				if ((evt.getOldValue()==null) || (evt.getNewValue()==null)){
					return;
				}
				graphicScene.processEvent("Clipping.Near", ""+clipSlider.getMinValue());
                graphicScene.processEvent("Clipping.Far", ""+clipSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
			}
        	
        };
        
        setRollover(true);
        
        // Fixed sizes for the titled panels and the spinner; preferred and maximum are both set so
        // the panels neither grow nor shrink in the toolbar.
        final java.awt.Dimension SMALL=new java.awt.Dimension(100,45);
        final java.awt.Dimension SLIDER=new java.awt.Dimension(90,10);
        final java.awt.Dimension SPINNER=new java.awt.Dimension(100,23);
        
        /* the panel containing the fog setting slider */
        JPanel fog=new JPanel();
        TitledBorder fogborder=BorderFactory.createTitledBorder("Depth cue");
        fogborder.setTitleFont(fogborder.getTitleFont().deriveFont(FONTSIZE));
        fog.setBorder(fogborder);
        fog.setLayout(new BoxLayout(fog, BoxLayout.X_AXIS));
        fog.setPreferredSize(SMALL);
        fog.setMaximumSize(SMALL);
        fogSlider=new JDualThumbSlider();
        // Depth cue range is -60..60 with default thumbs at 0 (near) and 40 (far).
        fogSlider.setMinimum(-60);
        fogSlider.setMaximum(60);
        fogSlider.setMinValue(0);
        fogSlider.setMaxValue(40);
        
        /* the panel containing the clipping planes setting slider */
        JPanel clip=new JPanel();
        TitledBorder clipborder=BorderFactory.createTitledBorder("Clipping planes");
        clipborder.setTitleFont(clipborder.getTitleFont().deriveFont(FONTSIZE));
        clip.setBorder(clipborder);
        clip.setLayout(new BoxLayout(clip, BoxLayout.X_AXIS));
        clip.setPreferredSize(SMALL);
        clip.setMaximumSize(SMALL);
        clipSlider=new JDualThumbSlider();
        // Clipping range is -110..200 with default thumbs at -60 (near) and 150 (far), wider than
        // the depth cue range.
        clipSlider.setMinimum(-110);
        clipSlider.setMaximum(200);
        clipSlider.setMinValue(-60);
        clipSlider.setMaxValue(150);
        
        // the panel for the isosurface parameter
        JPanel surface=new JPanel();
        TitledBorder surfaceborder=BorderFactory.createTitledBorder("Isosurface");
        surfaceborder.setTitleFont(surfaceborder.getTitleFont().deriveFont(FONTSIZE));
        surface.setBorder(surfaceborder);
        surface.setLayout(new BoxLayout(surface,BoxLayout.X_AXIS));
        surface.setPreferredSize(SMALL);
        surface.setMaximumSize(SMALL);
        // Initial 0.025, bounds 0.001..10.0, step 0.005; the model holds Doubles, which is why the
        // listener reads the value through Number.
        isoValue=new JSpinner(new SpinnerNumberModel(0.025,0.001,10.0, 0.005));
        isoValue.setMaximumSize(SPINNER);
        iv=0.025F;
        isoValue.addChangeListener(new ChangeListener(){
        	public void stateChanged(ChangeEvent e) {
        		float newValue=((Number)isoValue.getValue()).floatValue();
        		// Compared as floats, so spinner events that leave the float value unchanged send
        		// nothing to the scene.
        		if (iv==newValue){
        			return;
        		} else {
        			iv=newValue;
        			graphicScene.processEvent("Surface.IsoValue", ""+newValue);
        			graphicScene.getEventHandler().refresh();
        		}
        	}
        });
        // The spinner starts disabled and ignores input until it is enabled; the public field
        // allows that from outside.
        isoValue.setEnabled(false);
        
        surface.add(isoValue);

        // place buttons onto the toolbar
        add(distanceMonitor);
        add(angleMonitor);
        add(dihedralMonitor);
        addSeparator();
        add(trControl);
        add(rotControl);
        add(resizeControl);
        addSeparator();
        add(pharmacophorePoint);
        add(pharmacophoreArrow);
        addSeparator();
        fog.add(fogSlider);fog.setSize(fog.getWidth(),32);
        add(fog);
        clip.add(clipSlider);clip.setSize(clip.getWidth(),32);
        add(clip);
        addSeparator();
        add(surface);
        addSeparator();
        add(paletteChooser);

        // ...and register action listeners
        distanceMonitor.addActionListener(measurementMonitorActionListener);
        angleMonitor.addActionListener(measurementMonitorActionListener);
        dihedralMonitor.addActionListener(measurementMonitorActionListener);
        pharmacophorePoint.addActionListener(pharmacophoreActionListener);
        pharmacophoreArrow.addActionListener(pharmacophoreActionListener);
        trControl.addActionListener(controlActionListener);
        rotControl.addActionListener(controlActionListener);
        resizeControl.addActionListener(controlActionListener);
        fogSlider.addChangeListener(fogChangeListener);
        fogSlider.addPropertyChangeListener(fogPropertyChangeListener);
        clipSlider.addChangeListener(clipChangeListener);
        clipSlider.addPropertyChangeListener(clipPropertyChangeListener);
    }
    
    /**
     * setSelected changes only the button state and fires no ActionEvent, so these resets do not
     * notify the event handler; the listeners call them before reporting the new mode.
     */
    public void measureOff() {
        distanceMonitor.setSelected(false);
        angleMonitor.setSelected(false);
        dihedralMonitor.setSelected(false);
    }

    /**
     * Clears the translate, rotate and resize toggles; used by the measurement and pharmacophore
     * listeners.
     */
    public void controlOff() {
        trControl.setSelected(false);
        rotControl.setSelected(false);
        resizeControl.setSelected(false);
    }
    
    /**
     * Clears both placement toggles; used by the measurement and control listeners.
     */
    public void pharmacophoreOff() {
    	pharmacophorePoint.setSelected(false);
    	pharmacophoreArrow.setSelected(false);
    }
    /**
     * Shifts the near clipping thumb by v relative to its current position rather than setting it:
     * a thumb at -60 with v=10 moves to -50.
     */
    public void setNearClipValue(int v) {
        clipSlider.setMinValue(clipSlider.getMinValue() + v);
    }
    
    /** Create a new button with IMAGENAME as its icon. */
    protected JToggleButton makeNavigationButton(String imageName, String actionCommand, String toolTipText, String altText) {
        // Look for the image.
        URL imgURL = GraphicScene.class.getResource(imageName);
        // The image name is resolved relative to GraphicScene's package, so "images/distance.png"
        // is looked up next to that class; if it is missing, the alternative text becomes the
        // button label instead.
        JToggleButton button = new JToggleButton();
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        if (imgURL != null) {           
            button.setIcon(new ImageIcon(imgURL));
            // The tight margin is only applied to icon buttons; text buttons keep the default
            // margin.
            button.setMargin(new Insets(1,1,1,1));
        } else { 
            button.setText(altText);          
        }
        return button;
    }

}
