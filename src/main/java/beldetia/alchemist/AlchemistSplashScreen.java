package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * A splash screen used by the Alchemist wizard. A background image
 * can be specified and a progressbar can be displayed using the 
 * AlchemistProgressMonitor class.
 */
public class AlchemistSplashScreen {
	
    /*Private fields*/
	
	private BufferedImage backgroundImage = null;
	
	/**
	 * When set, the monitor is polled on every repaint for percent and message.
	 */
	private AlchemistProgressMonitor pMon = null;
	
	private Color progressColor = Color.BLACK;
	
	/**
	 * Default size of 390 by 260 pixels.
	 */
	private Dimension splashSize = new Dimension(390,260);
	
	private String imagePath = null;
	
	private JWindow splashWindow = null;
	
	private static final int REFRESH_TIMER_INTERVAL = 200;
	
	/**
	 * Repaints every 200 ms so progress from the monitor is redrawn; started by show and by
	 * setting a non-null monitor.
	 */
	private Timer refreshTimer = new Timer(REFRESH_TIMER_INTERVAL, new ActionListener(){
		
		public void actionPerformed(ActionEvent e) {
			getSplashWindow().repaint();
		}
	});
	
	/*Constructors*/
	
	/**
	 * Constructs a new Alchemist splash screen
	 */
	public AlchemistSplashScreen() { 
		initialize();
	}
	
	/**
	 * Constructs a new Alchemist splash screen using the 
	 * given progress monitor
	 */
	public AlchemistSplashScreen(AlchemistProgressMonitor pMon)	{
		this.pMon = pMon;
		initialize();
	}
	
	/**
	 * Constructs a new Alchemist splash screen using
	 * the image specified by imagePath as a background image
	 * for the splashscreen
	 */
	public AlchemistSplashScreen(String imagePath)	{
		this.imagePath = imagePath;
		initialize();
	}
	
	/**
	 * Constructs a new Alchemist splash screen using
	 * the image specified by imagePath as a background image
	 * for the splashscreen and the given progress monitor.
	 */
	public AlchemistSplashScreen(String imagePath,
									AlchemistProgressMonitor pMon)	{
		this.imagePath = imagePath;
		this.pMon = pMon;
		initialize();
	}
	
	/**
	 * Constructs a new Alchemist splash screen using 
	 * the given size
	 */
	public AlchemistSplashScreen(Dimension splashSize)	{
		this.splashSize = splashSize;
		initialize();
	}
	
	/**
	 * Constructs a new Alchemist splash screen using the 
	 * given size and progress monitor
	 */
	public AlchemistSplashScreen(Dimension splashSize,
									AlchemistProgressMonitor pMon)	{
		this.splashSize = splashSize;
		this.pMon = pMon;
		initialize();
	}
	
	/**
	 * Constructs a new Alchemist splash screen using
	 * the image specified by imagePath as a background image
	 * for the splashscreen
	 */
	public AlchemistSplashScreen(String imagePath,
								Dimension splashSize)	{
		this.imagePath = imagePath;
		this.splashSize = splashSize;
		initialize();
	}
	
	/**
	 * Constructs a new Alchemist splash screen using
	 * the image specified by imagePath as a background image
	 * for the splashscreen and the given progress monitor.
	 */
	public AlchemistSplashScreen(String imagePath,
								Dimension splashSize,
								AlchemistProgressMonitor pMon)	{
		this.imagePath = imagePath;
		this.splashSize = splashSize;
		this.pMon = pMon;
		initialize();
	}
	
	/*Private methods*/
	private void initialize() {}
	
	/*The JPanel that displays the image*/
	/*This also updates the progress bar*/
	private JWindow getSplashWindow() {
		if(splashWindow == null) {
			splashWindow = new JWindow();
			splashWindow.getContentPane().setLayout(new BorderLayout());
			splashWindow.getContentPane().add(new JPanel()	{
				
				private static final long serialVersionUID = 3212614884067044472L;

				@Override
				protected void paintComponent(Graphics g) {
					if(backgroundImage != null)	{
						Graphics2D g2 = (Graphics2D)g.create();
						// The image is stretched to the window size, not drawn at its own size.
						g2.drawImage(backgroundImage,0, 0, splashWindow.getWidth(), splashWindow.getHeight(), null);
						g2.dispose();
					}	else	{
						super.paintComponent(g);
					}
					
					if (pMon != null) {
						Graphics2D g2 = (Graphics2D)g.create();
						int progress = pMon.getProgressPercent();
						g2.setColor(progressColor);
						// The bar is 5 pixels high and 30 above the bottom; multiplying before
						// dividing keeps small values, e.g. width 390 at 40% gives 156 pixels.
						g2.fillRect(0, splashWindow.getHeight() - 30, splashWindow.getWidth() * progress / 100, 5);
						String message = pMon.getMessage();
						if(message != null)	{
							g2.setFont(new Font("dialog", Font.BOLD, 10));
							// The message baseline sits 10 pixels above the bottom edge.
							g2.drawString(message, 10, splashWindow.getHeight() - 10);
						}	
						g2.dispose();
					}
				}
			}, BorderLayout.CENTER);
			
			splashWindow.setSize(splashSize);
			
			// A null reference centers the window on the screen.
			splashWindow.setLocationRelativeTo(null);
		}
		
		return splashWindow;
	}
	
	private void loadImage() {
		backgroundImage = null;
		if(imagePath != null)	{
			// The path is resolved as a classpath resource; if it is missing, no background is
			// drawn.
			URL url = AlchemistSplashScreen.class.getResource(imagePath);
			if(url != null)	{
				ImageIcon image = new ImageIcon(url);
				if(image != null)	{
					// TYPE_3BYTE_BGR has no alpha, so transparent areas of the image come out
					// black.
					backgroundImage = new BufferedImage(image.getIconWidth(),
							image.getIconHeight(), BufferedImage.TYPE_3BYTE_BGR);
					
					backgroundImage.getGraphics().drawImage(image.getImage(), 0, 0, null);
				}
			}
		}
	}
	
	/*Public methods*/
	
	/**
	 * Returns the path to the image that acts as
	 * the background of the splash screen.
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Sets the path to the image that acts as
	 * the background of the splash screen.
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
		// The image must be loaded before the repaint so the new background is shown.
		loadImage();
		getSplashWindow().repaint();
	}

	/**
	 * Returns the progress monitor associated with
	 * this splash screen.
	 */
	public AlchemistProgressMonitor getProgressMonitor() {
		return pMon;
	}

	/**
	 * Sets the progress monitor associated with
	 * this splash screen.	
	 */
	public void setProgressMonitor(AlchemistProgressMonitor pMon) {
		this.pMon = pMon;
		// With no monitor the timer is stopped and one repaint removes the progress bar.
		if(pMon == null)	{
			//hide progressbar
			refreshTimer.stop();
			getSplashWindow().repaint();
		}	else	{
			refreshTimer.start();
		}
	}
	
	public Color getProgressColor() {
		return progressColor;
	}

	
	public void setProgressColor(Color progressColor) {
		this.progressColor = progressColor;
		getSplashWindow().repaint();
	}
	
	public Dimension getSplashSize() {
		return splashSize;
	}


	public void setSplashSize(Dimension splashSize) {
		this.splashSize = splashSize;
		getSplashWindow().setSize(this.splashSize);
	}
	
	public void show()	{
		// The image is reloaded on every show.
		loadImage();
		refreshTimer.start();
		getSplashWindow().setVisible(true);	
	}
	
	public void dispose()	{
		refreshTimer.stop();
		getSplashWindow().dispose();
		// Cleared so the next show builds a fresh window.
		splashWindow = null;
	}

}
