/*
 * Adds a fade effect to a page: when fading is enabled and a glass image is set, showing or hiding
 * the page starts a Swing Timer that steps an alpha value, and paint draws the image over the
 * page's contents with that alpha. Each transition reports its direction, and then its end, as an
 * int property change under PROPERTY_KEY_FADE. Without fading or an image, visibility changes at
 * once and a stopped event is fired.
 */
package beldetia.alchemist;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Class to start, stop and display the transition between AlchemistPages
 *
 */
public abstract class AlchemistGlassPage extends AlchemistPage {

    private static final long serialVersionUID = 1836082717872977708L;

    /**
     * Fired with SHOWING when the page is being shown, HIDING when it is being hidden, and STOPPED
     * when a fade ends or no fade is run.
     */
    public static final String PROPERTY_KEY_FADE = "AlchemistGlassPage_Fade";
    
    public static final int PROPERTY_VALUE_SHOWING = 1;
    public static final int PROPERTY_VALUE_HIDING = -1;
    public static final int PROPERTY_VALUE_STOPPED = 0;

    private Image backgroundImage = null;

    private int fadeDelay = 50;
    private float fadeStep = 0.25f;
    private int fadeDirection = PROPERTY_VALUE_HIDING;
    /**
     * Alpha of the glass image: 1 fully covers the page, 0 lets the page show through.
     */
    private float fadeValue = 1f;

    private Composite fadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeValue);
    
    boolean isFading = false;
    /**
     * Old value passed with each fade event; Component.firePropertyChange sends nothing when the
     * old and new ints are equal.
     */
    int lastFadePropertyValue = PROPERTY_VALUE_STOPPED;

    public boolean isFadingEnabled() {
    	return isFading;
    }
    
    public void setFadingEnabled(boolean fading) {
    	this.isFading = fading;
    }
    
    public void setGlassImage(Image image) {
        this.backgroundImage = image;
    }
    
    @Override
    public void setVisible(boolean isVisible) {
        // Stops any fade in progress so a reversed transition continues from the current alpha
        // rather than jumping to an endpoint.
        fadeTimer.stop();

        if (isFading && backgroundImage != null) {
            if (isVisible) {
                // Showing the page fades the glass image out, alpha falling toward 0; with the
                // defaults of step 0.25 and delay 50 ms that is four ticks, about 200 ms, starting
                // from 1.
                fadeDirection = PROPERTY_VALUE_HIDING;
                super.setVisible(true);
                firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_SHOWING);
                lastFadePropertyValue = PROPERTY_VALUE_SHOWING;
            } else {
                // The page stays visible while the image fades in; the timer hides it once alpha
                // reaches 1.
                fadeDirection = PROPERTY_VALUE_SHOWING;
                firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_HIDING);
                lastFadePropertyValue = PROPERTY_VALUE_HIDING;
            }

            fadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeValue);

            fadeTimer.start();
            
        } else {
            firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_STOPPED);
            lastFadePropertyValue = PROPERTY_VALUE_STOPPED;
            
            // Leaves alpha at the endpoint matching the new state so a later faded transition
            // starts from it: shown without fading gives 0, and a faded hide then rises from 0.
            fadeValue = isVisible ? 0f : 1f;
            super.setVisible(isVisible);
        }

    }

    public int getFadeDelay() {
        return fadeDelay;
    }

    public void setFadeDelay(int fadeDelay) {
        this.fadeDelay = fadeDelay;
    }

    public float getFadeStep() {
        return fadeStep;
    }

    public void setFadeStep(float fadeStep) {
        this.fadeStep = fadeStep;
    }

    private Timer fadeTimer = new Timer(fadeDelay, new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            fadeValue += fadeDirection * fadeStep;

            // Clamping makes the endpoints exact so the equality test below stops the timer; with
            // step 0.3 from 1 the values are 0.7, 0.4, 0.1, then -0.2 clamped to 0.
            if (fadeValue > 1f) {
                fadeValue = 1f;
            }

            if (fadeValue < 0f) {
                fadeValue = 0f;
            }

            fadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeValue);

            if (fadeValue == 1f || fadeValue == 0f) {
                fadeTimer.stop();
                if (fadeDirection == PROPERTY_VALUE_SHOWING) {
                    // Calls the superclass directly, since this class's setVisible would start
                    // another fade.
                    AlchemistGlassPage.super.setVisible(false);
                } 
                firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_STOPPED);
                lastFadePropertyValue = PROPERTY_VALUE_STOPPED;
            } 
            
            AlchemistGlassPage.this.repaint();

        }
    });

    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (backgroundImage != null && isFading) {
            // The image is painted after super.paint so it lies over the page and its children;
            // the copied Graphics keeps the composite and translation from reaching the caller's
            // Graphics.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setComposite(fadeComposite);
            // Shifts the origin by the page's position so the image lines up with the parent's
            // corner rather than the page's own.
            g2.translate(-getX(), -getY());

            g2.drawImage(backgroundImage, 0, 0, null);
            g2.dispose();
        }
    }

}
