/*
 * Builds a compact bar of Min, Low, High and Max number fields, two sliders and a gradient preview
 * of a built-in surface palette, and forwards each edit to the GraphicScene as a named event
 * followed by a refresh. The low slider's 0..50 steps map linearly from minimum up to 0, and the
 * high slider's from 0 up to maximum. Typing into Low or High moves the matching slider through
 * the inverse mapping, and the slider's change handler then notifies the scene. Clicking the
 * preview opens a palette dialog. The constructors run create first because the dialog and mouse
 * listener use what it builds.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.SurfaceColoring;
import beldetia.marvin.util.ColorPaletteUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for adjusting the surface color palette range (min, low, high, max)
 * and for choosing the built-in palette.
 */
public class ColorMapperTool extends JPanel implements ChangeListener,PropertyChangeListener {
    /**
     * Point size derived for the four small field captions.
     */
    public static final float FONTSIZE=9.0f;
    private JSlider lowSlider;
    private JSlider highSlider;
    private JFormattedTextField min;
    private JFormattedTextField max;
    private JFormattedTextField low;
    private JFormattedTextField high;

    private JLabel palette;
    private JLabel minlabel;
    private JLabel maxlabel;
    private JLabel lowlabel;
    private JLabel highlabel;

    private MSpaceDialog paletteDialog=null;
    private JComboBox combo;

    
    
    /**
     * Ends of the value range; the low slider spans minimum..0 and the high slider 0..maximum, and
     * edits in the Min and Max fields overwrite these.
     */
    private double minimum=-0.5;
    private double maximum=0.5;

    /**
     * Current Low and High values, kept in step with their fields and sliders by the two change
     * handlers.
     */
    private double lowv=0.0;
    private double highv=0.0;

    private boolean initialized = false;
    /**
     * Starts true so the setEnabled(false) at the end of create passes the equality check and
     * really disables the children.
     */
    private boolean enabled=true;

    /**
     * Index of the built-in palette drawn in the preview and preselected in the dialog combo.
     */
    private int currentPalette=0;

    private GraphicScene graphicScene;

    public ColorMapperTool(GraphicScene canvas) {
        graphicScene=canvas;
        create();
        createPaletteDialog();
        addMouseListener();

    }


    /**
     * Stores the range before create, which copies minimum and maximum into the Min and Max
     * fields.
     */
    public ColorMapperTool(GraphicScene canvas,double min,double max){
        this.graphicScene=canvas;
        this.minimum=min;
        this.maximum=max;
        
        create();
        createPaletteDialog();
        addMouseListener();
    }

    private void create(){
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        Dimension sliderSize=new Dimension(48,20);
        // Start positions match lowv and highv of 0: low step 50 gives minimum + (-minimum/50)*50
        // = 0, and high step 0 gives 0.
        lowSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 50);
        lowSlider.setMaximumSize(sliderSize);
        lowSlider.setPreferredSize(sliderSize);
        lowSlider.setMinimumSize(sliderSize);

        highSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 0);
        highSlider.setMaximumSize(sliderSize);
        highSlider.setPreferredSize(sliderSize);
        highSlider.setMinimumSize(sliderSize);

        Dimension textSize=new Dimension(50,42);
        Dimension labelSize=new Dimension(50,21);


        JPanel minp=new JPanel();
        minp.setLayout(new BoxLayout(minp,BoxLayout.Y_AXIS));
        min = new JFormattedTextField();
        min.setValue(new Double(minimum));
        min.setHorizontalAlignment(javax.swing.JFormattedTextField.RIGHT);
        minlabel = new JLabel("Min");
        minlabel.setFont(minlabel.getFont().deriveFont(FONTSIZE));
        minp.add(minlabel);
        minp.add(min);

        JPanel maxp=new JPanel();
        maxp.setLayout(new BoxLayout(maxp,BoxLayout.Y_AXIS));
        max = new JFormattedTextField();
        max.setValue(new Double(maximum));
        max.setHorizontalAlignment(javax.swing.JFormattedTextField.RIGHT);
        maxlabel = new JLabel("Max");
        maxlabel.setFont(maxlabel.getFont().deriveFont(FONTSIZE));
        maxp.add(maxlabel);
        maxp.add(max);

        JPanel lowp=new JPanel();
        lowp.setLayout(new BoxLayout(lowp,BoxLayout.Y_AXIS));
        low=new JFormattedTextField();
        low.setValue(new Double(lowv));
        low.setHorizontalAlignment(javax.swing.JFormattedTextField.RIGHT);
        // The listener is attached after the first setValue, so building the panel sends no event
        // to the scene; Min and Max get their listeners later, after their values are set.
        low.addPropertyChangeListener("value",this);
        lowlabel = new JLabel("Low");
        lowlabel.setFont(lowlabel.getFont().deriveFont(FONTSIZE));
        lowp.add(lowlabel);
        lowp.add(low);

        JPanel highp=new JPanel();
        highp.setLayout(new BoxLayout(highp,BoxLayout.Y_AXIS));
        high=new JFormattedTextField();
        high.setValue(new Double(highv));
        high.setHorizontalAlignment(javax.swing.JFormattedTextField.RIGHT);
        high.addPropertyChangeListener("value",this);
        highlabel = new JLabel("High");
        highlabel.setFont(highlabel.getFont().deriveFont(FONTSIZE));
        highp.add(highlabel);
        highp.add(high);

        Dimension labelSize2 =new Dimension(93, 5);

        palette=new JLabel();
        palette.setIcon(drawPalette());
        palette.setForeground(Color.BLUE);

        palette.setMinimumSize(labelSize2);
        palette.setMaximumSize(labelSize2);
        palette.setPreferredSize(labelSize2);

        JPanel ppanel=new JPanel();
        ppanel.setLayout(new BoxLayout(ppanel,BoxLayout.X_AXIS));
        ppanel.add(palette);

        ppanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));


        JPanel sliders=new JPanel();
        sliders.setLayout(new BoxLayout(sliders,BoxLayout.X_AXIS));

        sliders.add(lowSlider);
        sliders.add(highSlider);

        sliders.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        JPanel panel=new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        panel.add(Box.createRigidArea(new Dimension(0,5)));
        panel.add(ppanel);
        panel.add(Box.createVerticalGlue());
        panel.add(sliders);
        

        lowSlider.addChangeListener(this);
        highSlider.addChangeListener(this);

        min.addPropertyChangeListener("value",this);
        max.addPropertyChangeListener("value",this);

        JPanel mainPanel=new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.X_AXIS));
        mainPanel.add(minp);
        mainPanel.add(lowp);
        mainPanel.add(panel);
        mainPanel.add(highp);
        mainPanel.add(maxp);

        add(mainPanel);


        Dimension size=new Dimension(300,40);

        setPreferredSize(size);
        setMaximumSize(size);



        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(1,1,1,1)));
        // The bar starts disabled; a caller must enable it before the user can edit anything.
        setEnabled(false);

        initialized = true;


    }

    /**
     * Switches every field, slider, caption and the preview together and skips the work when the
     * state is unchanged; the enabled field alone records the state that isEnabled returns.
     */
    public void setEnabled(boolean b){
        if(enabled==b)
            return;
        enabled=b;

        lowSlider.setEnabled(enabled);
        highSlider.setEnabled(enabled);
        min.setEnabled(enabled);
        max.setEnabled(enabled);
        low.setEnabled(enabled);
        high.setEnabled(enabled);
        minlabel.setEnabled(enabled);
        maxlabel.setEnabled(enabled);
        lowlabel.setEnabled(enabled);
        highlabel.setEnabled(enabled);
        palette.setEnabled(enabled);
    }

    public boolean isEnabled(){
        return enabled;
    }

    /**
     * Setting the field value fires propertyChange when it differs, so this also clamps Low and
     * sends "Palette.Minimum" to the scene.
     */
    public void setMinimum(double m){
        minimum=m;
        min.setValue(new Double(m));
    }

    /**
     * Like setMinimum: may lower High to the new maximum and sends "Palette.Maximum".
     */
    public void setMaximum(double m){
        maximum=m;
        max.setValue(new Double(m));
    }

    /**
     * Only redraws the preview, later on the Swing event thread via invokeLater; no event is sent
     * to the scene, and the dialog combo keeps its old selection.
     */
    public void setPalette(int pal){
        if(currentPalette==pal)
            return;
        currentPalette=pal;
        SwingUtilities.invokeLater(new Runnable(){
           public void run(){  
               palette.setIcon(drawPalette());
           }
        });
    }


    /**
     * Turns slider moves into values. With minimum -0.5 the low step is 0.01, so position 25 gives
     * -0.25; with maximum 0.5, high position 30 gives 0.3. Writing the field fires propertyChange,
     * whose inverse mapping sets the slider to the same position; that raises no new change event,
     * so the loop stops.
     */
    public void stateChanged(ChangeEvent e) {
      try{
        Object source=e.getSource();
        if(source==lowSlider){
            double b=-minimum/50.0;

            lowv=minimum+b*lowSlider.getValue();
            low.setValue(new Double(lowv));

            // Values travel to the scene as decimal strings, followed by a redraw of the scene.
            graphicScene.processEvent("Palette.Lower", ""+lowv);
            graphicScene.getEventHandler().refresh();
            
        }
        else if(source==highSlider){
            double b=maximum/50.0;

            highv= b*highSlider.getValue();
            high.setValue(new Double(highv));

            graphicScene.processEvent("Palette.Upper", ""+highv);
            graphicScene.getEventHandler().refresh();
        }


      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }

  public void propertyChange(PropertyChangeEvent e){

        try{
          Object source=e.getSource();
          // A new minimum pulls Low up when Low now lies below it, and that setValue runs the low
          // branch, which repositions the slider on the new scale. For example, changing minimum
          // from -0.5 to -0.2 with Low at -0.25 sets Low to -0.2 and the slider to 0. The scene
          // therefore receives Palette.Lower before Palette.Minimum.
          if(source==min){
              minimum=((Number)min.getValue()).doubleValue();
              if(((Number)low.getValue()).doubleValue()<minimum)
                  low.setValue(new Double(minimum));

              graphicScene.processEvent("Palette.Minimum", ""+minimum);
              graphicScene.getEventHandler().refresh();
          }
          else if(source==max){
              // Mirror of the minimum case: High is lowered to a new maximum that falls below it.
              maximum=((Number)max.getValue()).doubleValue();
              if(((Number)high.getValue()).doubleValue()>maximum)
                  high.setValue(new Double(maximum));
              graphicScene.processEvent("Palette.Maximum", ""+maximum);
              graphicScene.getEventHandler().refresh();
          }

          else if(source==low){
              lowv=((Number)low.getValue()).doubleValue();

              double b=-minimum/50.0;
              // Inverse of the slider mapping, rounded to the nearest step. With minimum = -0.5 and lowv =
              // -0.25, the result is 25. A minimum of 0 gives a zero step, and the value then
              // depends on how the division by zero turns out.
              int newv=(int) Math.floor((lowv-minimum)/b+0.5);
              // The scene only hears of a typed value through the slider's change event, so a
              // value that rounds to the current position sends nothing.
              lowSlider.setValue(newv);
          }
          else if(source==high){
              // Inverse of the high mapping: High 0.3 with maximum 0.5 gives floor(30 + 0.5) = 30.
              // The slider model clamps positions outside 0..50, and if the slider moves,
              // stateChanged writes the clamped value back into High.
              highv=((Number)high.getValue()).doubleValue();

              double b=maximum/50.0;
              int newv=(int) Math.floor(highv/b+0.5);
              highSlider.setValue(newv);
          }


        }
        catch(Exception ex){
            ex.printStackTrace();
        }

  }


    /**
     * Paints the current palette as adjacent horizontal gradients between successive colors.
     * Segment width is 94/(n-1) in integer steps: 5 colors give 23 pixels, segments start at 0,
     * 23, 46 and 69, and the last fills 94-69 = 25 so the rounding remainder is covered.
     */
    private ImageIcon drawPalette() {
        ImageIcon icon = new ImageIcon();

        BufferedImage rect = new BufferedImage(93, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = rect.createGraphics();
        gr.setBackground(new Color(0,0,0,0));

        byte[][] colors=SurfaceColoring.getBuiltInPalette(currentPalette);
        int rectSize=94/(colors.length-1);
        for(int i=0;i<colors.length-1;i++){
          GradientPaint gp = new GradientPaint(rectSize*i, 0, getAWTColor(colors[i]), (i + 1) * rectSize, 1, getAWTColor(colors[i+1]));

           gr.setPaint(gp);
           // the last segment fills the remaining width
           if(i==colors.length-2){
             gr.fillRect(i*rectSize, 0, 94-i*rectSize, 10);
           }
           else
             gr.fillRect(i*rectSize, 0, rectSize, 10);

        }

        icon.setImage(rect);


        return icon;
    }

    /**
     * Palette bytes are doubled into AWT components, so 0..127 become 0..254 (100 gives 200); a
     * negative byte makes Color throw IllegalArgumentException.
     */
    private Color getAWTColor(byte[] c) {
        return new Color(c[0]*2, c[1]*2, c[2]*2);
    }


    /**
     * Opens the palette dialog on a press over the preview and ignores presses while the preview
     * is disabled.
     */
    private void addMouseListener(){
        palette.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                if(!palette.isEnabled())
                    return;
                Rectangle rect=palette.getBounds();

                if(rect.contains(e.getX(),e.getY())){
                    paletteDialog.setVisible(true);
                }
            }
        });
        palette.setToolTipText("Click to change palette");
    }

    /**
     * Builds the dialog once. Cancel only closes it. Ok and Apply both take the combo choice as
     * the new palette, redraw the preview and send "Surface.Palette" with the palette name; Ok
     * then also closes the dialog. Closing disposes the dialog, and a later setVisible(true) shows
     * it again with its current contents.
     */
    private void createPaletteDialog(){
        paletteDialog=new MSpaceDialog(graphicScene);
        paletteDialog.setTitle("Change palette");
        paletteDialog.getContentPane().setLayout(new BoxLayout(paletteDialog.getContentPane(),
                                           BoxLayout.Y_AXIS));
        JPanel palettePane=new JPanel();
        palettePane.setLayout(new BoxLayout(palettePane,BoxLayout.X_AXIS));
        combo=new JComboBox(ColorPaletteUtil.getBuiltInPalettes());
        combo.setSelectedIndex(currentPalette);
        palettePane.add(Box.createHorizontalGlue());
        palettePane.add(Box.createRigidArea(new Dimension(50, 0)));
        palettePane.add(combo);
        palettePane.add(Box.createRigidArea(new Dimension(50, 0)));
        palettePane.add(Box.createHorizontalGlue());



        JButton cancelButton=new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    paletteDialog.setVisible(false);
                    paletteDialog.dispose();
                }
        });
        
        
        JButton setButton = new JButton("Ok");
        setButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                // The combo holds palette names, so the name is mapped back to the numeric id that
                // drawPalette and setPalette use.
                currentPalette=ColorPaletteUtil.getBuiltInPaletteId(combo.getSelectedItem());
                palette.setIcon(drawPalette());
                graphicScene.processEvent("Surface.Palette", (String) combo.getSelectedItem());
                graphicScene.refresh();

                paletteDialog.setVisible(false);
                paletteDialog.dispose();
            }
        });
        
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                currentPalette=ColorPaletteUtil.getBuiltInPaletteId(combo.getSelectedItem());
                palette.setIcon(drawPalette());
                graphicScene.processEvent("Surface.Palette", (String) combo.getSelectedItem());
                graphicScene.refresh();
            }
        });

        // Pressing Enter in the dialog triggers Ok.
        paletteDialog.getRootPane().setDefaultButton(setButton);
        
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));

        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(setButton);
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(applyButton);
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(Box.createHorizontalGlue());

        paletteDialog.getContentPane().add(Box.createVerticalGlue());
        paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 30)));

        paletteDialog.getContentPane().add(palettePane);
        paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 30)));

        paletteDialog.getContentPane().add(buttonPane);
        paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 15)));

        paletteDialog.getContentPane().add(Box.createVerticalGlue());



        paletteDialog.pack();

    }
}
