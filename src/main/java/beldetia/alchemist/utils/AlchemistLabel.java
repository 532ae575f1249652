package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The <code> AlchemistLabel</code> implementation
 */
public class AlchemistLabel extends JLabel 
{
	private static final long serialVersionUID = -3985998359923330546L;
	public static final int DEFAULT_STYLE = 0;
	public static final int INFORMATION_STYLE = 1;
	public static final int QUESTION_STYLE = 2;
	public static final int WARNING_STYLE = 3;
	public static final int ERROR_STYLE = 4;
	public static final int CUSTOM_STYLE = 5;
	
	private static final String INFORMATION_ICON_PATH = "/beldetia/alchemist/images/info16.gif";
	private static final String QUESTION_ICON_PATH = "/beldetia/alchemist/images/question16.gif";
	private static final String WARNING_ICON_PATH = "/beldetia/alchemist/images/warning16.gif";
	private static final String ERROR_ICON_PATH = "/beldetia/alchemist/images/error16.gif";

	private int style = DEFAULT_STYLE;
	private boolean decorated = true;
	private String customPath = "";

	/**
	 * Creates la label with empty string.
	 */
	public AlchemistLabel() {
		this("");
	}

	/**
	 * Creates la label with default style (DEFAULT_STYLE) and its initial label
	 * text is set to the specified text.
	 * 
	 * @param text the initial text (if null no text displayed).
	 */
	public AlchemistLabel(String text) {
		this(text, DEFAULT_STYLE);
	}

	/**
	 * Creates la label with style CUSTOM_STYLE from a given icon.
	 * 
	 * @param text the initial text (if null no text displayed).
	 * @param path of the icon for the label (Custom style)
	 */
	public AlchemistLabel(String text, String path) {
		// Custom style takes its icon from the given classpath path.
		this(text, CUSTOM_STYLE, LEADING, path);
	}

	/**
	 * Creates la label with its style and its initial label text is empty
	 * string.
	 * 
	 * @param style the style of the label (in constants).
	 */
	public AlchemistLabel(int style) {
		this("", style);
	}

	/**
	 * Creates la label with a specified text and its style. Default alignment
	 * of the label is : vertical - CENTER, horizontal - LEADING.
	 * 
	 * @param text the initial text (if null no text displayed).
	 * @param style the style of the label (in constants).
	 */
	public AlchemistLabel(String text, int style) {
		this(text, style, LEADING);
	}

	/**
	 * Creates la label with a specified text, style, and horizontalAlignment.
	 * 
	 * @param text the initial text (if null no text displayed).
	 * @param style the style of the label (in constants).
	 * @param alignment of the label's text content (in constants LEFT, CENTER,
	 *            RIGHT, LEADING, TRAILING)
	 */
	public AlchemistLabel(String text, int style, int alignment) {
		this(text, style, alignment, "");
	}

	/**
	 * Creates la label with a specified text, style and horizontalAlignment.
	 * For CUSTOM_STYLE labels the path is the classpath resource of the icon.
	 * 
	 * @param text The initial text (if null no text displayed).
	 * @param style The style of the label (in constants).
	 * @param alignment Horizontal alignment of the label's text content (in
	 *            constants LEFT, CENTER, RIGHT, LEADING, TRAILING)
	 * @param path of the icon for the label (Custom style).
	 */
	public AlchemistLabel(String text, int style, int alignment, String path) {
		// The style and path must be set before initialize(), because refreshIcon() reads them.
		super(text, alignment);
		this.style = style;
		this.customPath = path;
		initialize();
	}

	/**
	 * Internal initializer.
	 */
	private void initialize() {
		this.setBackground(Color.WHITE);
		// Not opaque, so Swing does not fill the rectangle; the background color only fills the
		// rounded shape in paintComponent().
		this.setOpaque(false);
		this.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		refreshIcon();
	}

	/**
	 * Paint the label component.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (decorated) {
			// Drawn on a copy so the antialias hint and colors do not leak into
			// super.paintComponent(g).
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(getBackground());
			// Width and height minus 1 keep the 1-pixel outline inside the bounds; 15 is the
			// corner arc size.
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
			g2.setColor(Color.GRAY);
			g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
			g2.dispose();
		}
		super.paintComponent(g);
	}

	/**
	 * 
	 * @return Is label decorated (by rounded border)
	 */
	public boolean isDecorated() {
		return decorated;
	}

	/**
	 * 
	 * Sets label decoration (draw rounded border)
	 * 
	 * @param decorated
	 */
	public void setDecorated(boolean decorated) {
		this.decorated = decorated;
		this.repaint();
	}

	/**
	 * 
	 * @return AlchemistLabel's style (int constants).
	 */
	public int getStyle() {
		return style;
	}

	/**
	 * 
	 * Setter for alchemist label style. Constants in the class are available
	 * styles.
	 * 
	 * @param style
	 */
	public void setStyle(int style) {
		this.style = style;
		refreshIcon();
	}

	/**
	 * Internal function to refresh the actual combination of style and icon
	 */
	private void refreshIcon() {
		switch (style) {
		case INFORMATION_STYLE:
			this.setForeground(Color.BLUE);
			this.setIcon(new ImageIcon(getClass().getResource(INFORMATION_ICON_PATH)));
			break;
		case QUESTION_STYLE:
			// Named styles load their icon with getResource, so a missing image file throws here.
			this.setForeground(Color.GREEN);
			this.setIcon(new ImageIcon(getClass().getResource(QUESTION_ICON_PATH)));
			break;
		case WARNING_STYLE:
			this.setForeground(Color.ORANGE);
			this.setIcon(new ImageIcon(getClass().getResource(WARNING_ICON_PATH)));
			break;
		case ERROR_STYLE:
			this.setForeground(Color.RED);
			this.setIcon(new ImageIcon(getClass().getResource(ERROR_ICON_PATH)));
			break;
		case CUSTOM_STYLE:
			// The custom path must name an existing resource; the empty default path used by the
			// other constructors would fail here. The foreground keeps whatever color it had
			// before.
			this.setIcon(new ImageIcon(getClass().getResource(customPath)));
			break;
		// Any unlisted style value behaves as DEFAULT_STYLE, with no icon and black text.
		default:
			this.setForeground(Color.BLACK);
			this.setIcon(null);
			break;
		}
	}	
}
