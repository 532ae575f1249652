package beldetia.clustering.gui;

import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.ToolTipUI;

/**
 * <p>Class ToolTipManager provides controlled tooltip functions for JComponents.</p>
 */
public class ToolTipManager extends MouseAdapter implements MouseMotionListener {
	/**
	 * enterTimer is the show delay (20 ms by default); insideTimer is the dismiss delay (4000 ms
	 * by default). Both fire once and are restarted by mouse events.
	 */
	protected Timer enterTimer; // mouse enter timer
	protected Timer insideTimer; // mouse keeping in place timer

	protected Point currentPoint = null;	
	protected boolean moved = false;
	protected boolean tipsEnabled = true;
	/**
	 * Only ever set to -1 by mouseMoved; nothing here reads it.
	 */
	protected int counter = 0; // display counter
	
	/**
	 * One tooltip component is reused for every hover; callers change its content with update().
	 */
	protected MolToolTip tooltip = new MolToolTip();
	protected JComponent parent = null;
	protected JWindow tooltipWindow;

	public ToolTipManager(JComponent parent) {
		this.parent = parent;
		this.parent.addMouseListener(this);
		this.parent.addMouseMotionListener(this);

		// A separate non-focusable window so showing the tip never takes focus from the parent
		// component.
		tooltipWindow = new JWindow();
		tooltipWindow.getContentPane().add(tooltip);
		tooltipWindow.setFocusable(false);
		tooltipWindow.pack();
		
		enterTimer = new Timer(20, new InsideTimerAction());
		enterTimer.setRepeats(false);
		
		insideTimer = new Timer(4000, new StillInsideTimerAction());
		insideTimer.setRepeats(false);
	}
	
	/**
	 * Nulls the timers and window, so no other method of this manager may be called afterwards.
	 */
	public void unregisterComponent(JComponent parent) {
		parent.removeMouseListener(this);
		parent.removeMouseMotionListener(this);
		this.parent = null;
		if(enterTimer.isRunning())
			enterTimer.stop();
		if(insideTimer.isRunning())
			insideTimer.stop();
		// Must run before tooltipWindow is set to null, since hideTip dereferences it.
		hideTip(true);
		enterTimer = null;
		insideTimer = null;
		tooltipWindow = null;
		tooltip = null;
	}

	public final class MolToolTip extends JToolTip {
		private CToolTipUI ttui; // UI of the tooltip
		private Image prevImage = null;
		Color backColor = new Color(255, 255, 215);
		
		public MolToolTip(Image molImage, String text) {
			setBackground(backColor);
			ttui = new CToolTipUI(molImage, text);
			setUI(ttui);
		}
		
		public MolToolTip() {
			this(null, null);
		}
		
		public void update(Image molImage, String text) {
			ttui.update(molImage, text);
		}

		/**
		 * Returns true only when an image is set and it is the same Image object as on the
		 * previous call. Each call records the current image, so two calls in a row can give
		 * different results.
		 */
		public boolean isUpdated() {
			boolean updated = ttui.tooltipImage != null && prevImage == ttui.tooltipImage;
			// set it
			prevImage = ttui.tooltipImage;
			// return
			return updated;
		}

		public Dimension getPreferredSize() {
			return ttui.getPreferredSize(parent);
		}
		
		/*
		 * CToolTipUI
		 */
		private final class CToolTipUI extends ToolTipUI {
			private Image tooltipImage = null; // tooltip image
			private String[] tooltipText = null; // tooltip text
			/**
			 * Holds an index, not a length; it is reset only when text is non-null.
			 */
			private int maxLength = 0; // index of the longest line
			
			public CToolTipUI(Image tooltipImage, String text) {
				update(tooltipImage, text);
			}
			
			public void update(Image tooltipImage, String text) {
				this.tooltipImage = tooltipImage;
				if(text == null) {
					this.tooltipText = null;
					return;
				}
				tooltipText = StringUtil.split(text, "\n");
				// compute index of max length
				maxLength = 0;
				// Starts at 1 because index 0 is the first candidate. With lines "ab", "abcd", "a"
				// the result is 1.
				for (int i = 1; i < tooltipText.length; i++) {
					if(tooltipText[i].length() > tooltipText[maxLength].length())
						maxLength = i;
				}
			}
			
			/**
			 * Text is drawn only together with an image; a text-only tooltip paints nothing and
			 * gets a zero size.
			 */
			public void paint(Graphics g, JComponent c) {
				g.setColor(Color.black);
				
				// only drawable when image is not null
				if(tooltipImage != null) {
					int x = (getWidth() - tooltipImage.getWidth(c)) / 2;
					// draw image
					g.drawImage(tooltipImage, x, 0, c);
					
					// draw additional text lines
					if(tooltipText != null) {
						int fontH = c.getFontMetrics(c.getFont()).getHeight();
						for (int i = 0; i < tooltipText.length; i++) {
							// Each line's baseline sits one font height below the previous one,
							// starting under the image, e.g. image height 50 and font height 16
							// give baselines at 65, 81, and so on.
							g.drawString(tooltipText[i], 0, tooltipImage.getHeight(c) + (i + 1) * fontH - 1);
						}
					}
				}
			}
			
			public Dimension getPreferredSize(JComponent c) {
				if(tooltipImage == null)
					return new Dimension(0, 0);
				
				FontMetrics metrics = c.getFontMetrics(c.getFont());
				// get width
				int textWidth = tooltipText != null ? SwingUtilities.computeStringWidth(metrics, tooltipText[maxLength]) : 0;
				// Width covers the longer of the widest text line and the image; height stacks all
				// text lines under the image.
				int width = Math.max(textWidth, tooltipImage.getWidth(c));
				// get height
				int lineCount = tooltipText != null ? tooltipText.length : 0;
				int height = lineCount * metrics.getHeight() + tooltipImage.getHeight(c);
				// return
				return new Dimension(width, height);
			}
		}
	}

	public MolToolTip getToolTip() {
		return tooltip;
	}

	/*
	 * get dismiss delay, time taken before the tooltip is 
	 * automatically dismissed from the screen
	 */
	public int getDismissDelay() {
		return insideTimer.getDelay();
	}
	
	/*
	 * set dismiss delay, time taken before the tooltip is 
	 * automatically dismissed from the screen
	 * delay - number of milliseconds
	 */
	public void setDismissDelay(int delay) {
		insideTimer.setDelay(delay);
	}

	/*
	 * returns initial delay, the milliseconds the user has to hover over a component before its tooltip appears
	 */
	public int getInitialDelay() {

		return enterTimer.getDelay();
	}

	/*
	 * sets initial delay
	 */
	public void setInitialDelay(int delay) {
		enterTimer.setDelay(delay);
	}

	/*
	 * Shows the tooltip window next to the current mouse position.
	 */
	protected void showTip() {
		// Does nothing while the window is already shown or no image is set, so later timer
		// firings do not move a visible tip.
		if (tooltipWindow != null && !tooltipWindow.isVisible() && tooltip.ttui.tooltipImage != null) {
			// get widt and height
			Dimension d = tooltip.getPreferredSize();
			// transform mouse coordinates to screen coordinates
			SwingUtilities.convertPointToScreen(currentPoint, parent);

			// set properties
			tooltip.setBounds(0, 0, d.width, d.height);
			// Placed 15 pixels right of and below the cursor so the tip does not sit under it.
			tooltipWindow.setBounds(currentPoint.x + 15, currentPoint.y + 15, d.width, d.height);
			// show window
			tooltipWindow.setVisible(true);
		}
	}

	/*
	 * Instructs to hide the tooltip
	 */
	public void hideTip() {
		hideTip(true);
	}

	/*
	 * Hides the tooltip if it is visible and remove is true
	 */
	protected void hideTip(boolean remove) {
		// Requires tooltipWindow to be non-null, so it fails after unregisterComponent.
		if(tooltipWindow.isVisible() && remove)
			tooltipWindow.setVisible(false);
	}

	public boolean isTipsEnabled() {
		return tipsEnabled;
	}

	public void enableTips(boolean enable) {
		tipsEnabled = enable;
		if(!tipsEnabled)
			hideTip(true);
		else
			enterTimer.start();
	}

	// ***********************************
	// *** MouseAdapter Implementation ***
	// ***********************************
	/*
	 * Starts to count time if the mouse entered a component;
	 * if tool tips in enabled, otherwise just forward
	 */
	public void mouseEntered(MouseEvent event) {
		if(tipsEnabled)
			enterTimer.start();
	}

	/*
	 * Called if the mouse is exited the component.
	 * Stops the timers and removes tooltip if available.
	 */
	public void mouseExited(MouseEvent event) {
		if (enterTimer.isRunning())
			enterTimer.stop();
		if (insideTimer.isRunning())
			insideTimer.stop();
		// hide tip
		hideTip(true);
	}
	
	/*
	 * Updates current point coordinates
	 */
	public void mouseDragged(MouseEvent event) {
		// Dragging only tracks the position; it does not start or restart the show timer.
		currentPoint = event.getPoint();
	}
	
	/*
	 * Starts to count time if the mouse has moved;
	 * if tool tips in enabled, otherwise just forward
	 */
	public void mouseMoved(MouseEvent event) {
		if(!tipsEnabled)
			return;
			
		moved = true;
		counter = -1;
		
		// update position
		currentPoint = event.getPoint();

		// hide previously displayed tool tip if content changed
		hideTip(!tooltip.isUpdated());

		// start timer if not running
		if(!tooltipWindow.isVisible()) {
			// restart() resets the countdown, so the tip appears only after the mouse has paused
			// for the initial delay.
			if (enterTimer.isRunning())
				enterTimer.restart();
			else
				enterTimer.start();
		}
	}

	// ****************************
	// *** Timer Implementations ***
	// ****************************
	/*
	 * Timer Action: shows the tooltip and starts the dismiss timer
	 */
	protected class InsideTimerAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			showTip();
			// start timer if not stopped
			if(insideTimer != null)
				insideTimer.start();
		}
	}  
  
	/*
	 * Timer Action: hides the tooltip when the dismiss delay has passed
	 */
	protected class StillInsideTimerAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// Hides only if the image is unchanged since the last isUpdated call; that call also
			// records the current image for the next check.
			hideTip(tooltip.isUpdated());
		}
	}
}
