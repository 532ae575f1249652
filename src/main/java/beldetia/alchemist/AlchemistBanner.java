/*
 * Draws a clickable banner from up to three classpath images: a left image at its natural size, a
 * middle image stretched to fill the remaining width, and a right image at its natural size. The
 * constructor first loads the images and waits for them, then builds one panel per image that was
 * found and places them at WEST, CENTER and EAST. Any image whose resource is missing gets no
 * panel. A non-null URL makes the whole banner open that address in a browser when clicked.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class AlchemistBanner extends JPanel {
	private static final long serialVersionUID = 6880633873706063894L;

	private Image leftImage = null;
	private Image expandableImage = null;
	private Image rightImage = null;

	private JPanel leftPanel = null;
	private JPanel expandablePanel = null;
	private JPanel rightPanel = null;


	public AlchemistBanner(String leftImagePath, String expandableImagePath, String rightImagePath, final String urlToBrowse) {
		loadImages(leftImagePath, expandableImagePath, rightImagePath);

		setLayout(new BorderLayout());
		// The outer empty border leaves 5 pixels of space on the top, left and right, and the
		// inner border draws a 1-pixel gray frame around the images.
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5),
				BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY)));
		setOpaque(false);

		if (urlToBrowse != null) {
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					AlchemistBrowserLauncher.launchBrowser(urlToBrowse);
				}
			});
		}

		createPanels();

		if (leftPanel != null) {
			add(leftPanel, BorderLayout.WEST);
		}
		if (expandablePanel != null) {
			add(expandablePanel, BorderLayout.CENTER);
		}
		if (rightPanel != null) {
			add(rightPanel, BorderLayout.EAST);
		}
	}


	private void loadImages(String leftImagePath, String expandableImagePath, String rightImagePath) {
		// Waiting on the MediaTracker makes sure the images are fully loaded before createPanels
		// reads their width and height, which would not be known yet otherwise. If the wait is
		// interrupted, loading simply stops waiting.
		MediaTracker mt = new MediaTracker(this);
		URL leftImageURL = getClass().getResource(leftImagePath);
		URL expandableImageURL = getClass().getResource(expandableImagePath);
		URL rightImageURL = getClass().getResource(rightImagePath);
		if (leftImageURL != null) {
			leftImage = getToolkit().getImage(leftImageURL);
			mt.addImage(leftImage, 0);
		}
		if (expandableImageURL != null) {
			expandableImage = getToolkit().getImage(expandableImageURL);
			mt.addImage(expandableImage, 1);
		}
		if (rightImageURL != null) {
			rightImage = getToolkit().getImage(rightImageURL);
			mt.addImage(rightImage, 2);
		}
		try {
			mt.waitForAll();
		} catch (InterruptedException exc) {
		}
	}


	private void createPanels() {

		if (leftImage != null) {
			leftPanel = new JPanel() {
				private static final long serialVersionUID = 3587696449122557203L;


				public void paintComponent(Graphics g) {
					g.drawImage(leftImage, 0, 0, null);
					// The image is drawn before super.paintComponent. Because the panel is not
					// opaque, super does not paint a background over it.
					super.paintComponent(g);
				}
			};
			leftPanel.setPreferredSize(new Dimension(leftImage.getWidth(null), leftImage.getHeight(null)));
			leftPanel.setOpaque(false);
		}

		if (expandableImage != null) {
			expandablePanel = new JPanel() {
				private static final long serialVersionUID = 7734228625207475209L;


				// This panel has no preferred size, so the CENTER slot gives it the width left
				// between the side images, and the image is scaled to fit that space.
				public void paintComponent(Graphics g) {
					Dimension d = getSize();
					g.drawImage(expandableImage, 0, 0, d.width, d.height, null);
					// Opacity is turned off here on every paint, before super runs, so super never
					// paints a background over the scaled image.
					setOpaque(false);
					super.paintComponent(g);
				}
			};
		}

		if (rightImage != null) {
			rightPanel = new JPanel() {
				private static final long serialVersionUID = 3767710601809239111L;


				public void paintComponent(Graphics g) {
					g.drawImage(rightImage, 0, 0, null);
					super.paintComponent(g);
				}
			};
			// The size comes from the image that has already finished loading, so the EAST slot is
			// exactly as wide as the image.
			rightPanel.setPreferredSize(new Dimension(rightImage.getWidth(null), rightImage.getHeight(null)));
			rightPanel.setOpaque(false);
		}
	}
}
