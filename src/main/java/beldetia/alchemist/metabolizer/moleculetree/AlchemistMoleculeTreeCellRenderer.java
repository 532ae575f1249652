/*
 * Renders each metabolite tree cell as one reused Swing panel, with a card area on top that shows
 * either a caption image or a loading progress bar, a molecule drawing in the middle and a status
 * toolbar at the bottom. Every call to getTreeCellRendererComponent reads the tree's
 * AlchemistTreeView client properties (zoom, which parts to show, border type, minor and major
 * limits). It stores them with the node in instance fields, resizes and re-borders the panel, and
 * returns it. The panels' paint methods read those same fields later, so painting reflects the
 * most recently configured cell. Border and gauge colours come from MetabolizerCalculator
 * categories 1 to 5, mapped onto CATEGORY_COLOR.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistDashedBorder;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.metabolizer.MetabolizerCalculator;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;

/**
 * One instance owns one component tree that Swing stamps for every visible row, so a setting not
 * reassigned in a call carries over from the previous cell.
 */
public class AlchemistMoleculeTreeCellRenderer implements TreeCellRenderer {

	/**
	 * Card names for the north panel's CardLayout; setComponentVisible switches between them.
	 */
	private static final String COMPONENT_LABEL = "Label";

	/**
	 * Card shown in place of the caption while the node reports isLoading.
	 */
	private static final String COMPONENT_PROGRESSBAR = "ProgressBar";

	/**
	 * Default width.
	 */
	private static final int DEFAULT_WIDTH = 100;
	/**
	 * Label Height
	 */
	private static final int LABEL_HEIGHT = 20;
	/**
	 * Extra height for the empty nodes.
	 */
	private static final int EMPTY_HEIGHT = 20;
	/**
	 * Height of the small images.
	 */
	private static final int IMAGE_HEIGHT = 100;
	/**
	 * Height of the toolbars.
	 */
	private static final int TOOL_HEIGHT = 16; 
	/**
	 * Default border width.
	 */
	private static final int DEFAULT_BORDER_WIDTH = 2;
	/**
	 * Selected border width.
	 */
	private static final int SELECTED_BORDER_WIDTH = 2;
	
	/**
	 * Category color tags [for pathway stability and accumulations].
	 */
	private static final Color[] CATEGORY_COLOR = new Color[] {//
		new Color(255, 0, 0), // very unstable, very high accumulation
			new Color(255, 200, 0), // unstable, high accumulation
			new Color(255, 255, 0), // average, average accumulation
			new Color(200, 255, 0), // stable, low
			new Color(0, 255, 0) // very stable - low accumulation
	};
	
	/**
	 * The handled colormodes are:
	 * AlchemistTreeView.BorderType.ACCUMULATION
	 * AlchemistTreeView.BorderType.HIGHEST_ACCUMULATION
	 * AlchemistTreeView.BorderType.PRODUCTION
	 * AlchemistTreeView.BorderType.NONE
	 */
	private AlchemistTreeView.BorderType colorMode;
	/**
	 * The progress bar when node is loading.
	 */
	private JProgressBar progressBar;
	/**
	 * The first panel.
	 */
	private JPanel panel;
	/**
	 * The second panel.
	 */
	private JPanel northPanel;
	/**
	 * Molecule drawing.
	 */
	private JPanel moleculePanel;
	/**
	 * Label
	 */
	private JPanel labelPanel;
	/**
	 * Cell's toolbar
	 */
	private JPanel toolPanel;
	/**
	 * The molecule which will be drawn.
	 */
	private Molecule molecule;
	/**
	 * The zoom factor.
	 */
	private float zoomFactor = 1.0f;
	/**
	 * Label image.
	 */
	private BufferedImage labelImage;
	/**
	 * Draw molecule.
	 */
	private boolean showMolecule;
	/**
	 * Draw Node caption.
	 */
	private boolean showNodeCaption;
	/**
	 * Show Toolpanel.
	 */
	private boolean showToolPanel;
	/**
	 * The node will be rendered selected.
	 */
	private boolean selected;
	/**
	 * Draw border.
	 */
	private boolean showBorder;
	/**
	 * Wheter the node is excluded from mapping. Excluded nodes are drown with dashed border.
	 */
	private boolean isExcluded = false;
	/**
	 * Node of the latest getTreeCellRendererComponent call, read later by the paint methods
	 * together with selected, zoomFactor and the show flags; null when the value was not an
	 * AlchemistMoleculeTreeNode.
	 */
	private AlchemistMoleculeTreeNode node = null;

	/**
	 * Minimum in Major-Minor ranges.
	 */
	private float minimumRange = 0f;
	/**
	 * Maximum in Major-Minor ranges.
	 */
	private float maximumRange = 1.0f;

	/**
	 * Returns a color according to the colorMode and the stored color tags
	 * 
	 * @param tree
	 * @param node
	 * @return
	 */
	public static Color getNodeColor(final JTree tree, final AlchemistMoleculeTreeNode node) {
		// Takes the border type and the minor and major limits straight from the tree's client
		// properties and passes false for selection, so with border type NONE the result is black.
		// Both limit properties must be non-null Floats or the unboxing throws.
		return getNodeColor(node, (AlchemistTreeView.BorderType) tree.getClientProperty("AlchemistTreeView_BorderType"), false, 
				((Float)tree.getClientProperty("AlchemistTreeView_MinorMetaboliteLimit")).floatValue(),
				((Float)tree.getClientProperty("AlchemistTreeView_MajorMetaboliteLimit")).floatValue());
	}

	/**
	 * Color used for drawing border
	 */
	private Color getNodeColor(final AlchemistMoleculeTreeNode n) {
		// Uses the mode, selection and limits stored by the last getTreeCellRendererComponent
		// call, so the result depends on which cell was configured most recently, not only on n.
		return getNodeColor(n, colorMode, selected, minimumRange, maximumRange);
	}
	
	private static Color getNodeColor(final AlchemistMoleculeTreeNode n, final AlchemistTreeView.BorderType clrMode, final boolean isSelected, final float minimum, final float maximum) {
		// Black stays the result for any category outside 1 to 5 and when clrMode matches no case.
		Color ret = Color.BLACK;
		// Each metric case asks MetabolizerCalculator for a category and maps 1 to 5 onto
		// CATEGORY_COLOR index 0 to 4; for example, category 2 gives (255, 200, 0).
		switch (clrMode) {
		case ACCUMULATION:
			// Category keyed by the tree root's synthesis code and this node's unique ID, graded
			// between minimum and maximum.
			int pathwayStability = MetabolizerCalculator.getInstance()
			.calculateAccumulationCategory(n.getTreeRootSynthesisCode(), n.getUniqueID(), minimum, maximum);
			// The bounds admit exactly 1 through 5, matching the five CATEGORY_COLOR entries; 0 or
			// negative results keep black.
			if (pathwayStability > 0 && pathwayStability < CATEGORY_COLOR.length + 1) {
				ret = CATEGORY_COLOR[pathwayStability - 1];
			}
			break;
		case HIGHEST_ACCUMULATION:
			// Same mapping, but using the calculator's by-path accumulation category.
			pathwayStability = MetabolizerCalculator
			.getInstance().calculateAccumulationByPathCategory(n.getTreeRootSynthesisCode(), n.getUniqueID(), minimum, maximum);
			if (pathwayStability > 0 && pathwayStability < CATEGORY_COLOR.length + 1) {
				ret = CATEGORY_COLOR[pathwayStability - 1];
			}
			break;
		case PRODUCTION:
			// Production category is graded from the node's production value and the root
			// synthesis code rather than the node ID.
			pathwayStability = MetabolizerCalculator.getInstance()
			.calculateProductionCategory(n.getProduction(), n.getTreeRootSynthesisCode(), minimum, maximum);
			if (pathwayStability > 0 && pathwayStability < CATEGORY_COLOR.length + 1) {
				ret = CATEGORY_COLOR[pathwayStability - 1];
			}
			break;
		case NONE:
			// Without a metric, selection alone decides: red when selected, black otherwise.
			if (isSelected){
				ret = Color.RED;
			}
		}
		return ret;
	}

	/**
	 * @return The {@link BufferedImage} label image from the node's caption or ID with a border
	 */
	public static BufferedImage getFullTextLabelImage(AlchemistMoleculeTreeNode node, final JTree tree, 
			float zoomfactor, boolean selected, boolean drawBorder) {
		// The caption is the unique ID when the NodeCaptionData property equals SYNTHESISCODE,
		// otherwise the node's EXACT_MASS property; the client property must be set, since equals
		// is called on it.
		String labelText = tree.getClientProperty("AlchemistTreeView_NodeCaptionData")
				.equals(AlchemistTreeView.NodeCaptionDataType.SYNTHESISCODE) ? node.getUniqueID()
				: node.getProperty("EXACT_MASS");
		// A missing value gives an empty caption, which still gets a full default-width frame.
		if (labelText == null) 
			labelText = "";
		// Both constants are 2, so the frame is 2 pixels thick whether or not the cell is
		// selected.
		final int margin = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;

		// Scaling the tree font by the zoom keeps the text in step with the zoomed cell; bolding a
		// selected caption also widens stringWidth.
		Font font = tree.getFont().deriveFont(tree.getFont().getSize2D() * zoomfactor);
		if (selected) {
			font = font.deriveFont(Font.BOLD);
		}

		final FontMetrics fm = tree.getFontMetrics(font);
		final int stringWidth = SwingUtilities.computeStringWidth(fm, labelText);
		// A caption narrower than the default takes DEFAULT_WIDTH*zoom plus two margins, and a
		// wider one takes its own width plus four margins. At zoom 1, a 60-pixel caption gives a
		// 104 by 24 image and a 150-pixel caption gives 158 by 24.
		final BufferedImage image = new BufferedImage(
				stringWidth + margin*2 < (DEFAULT_WIDTH*zoomfactor) ? (int)(DEFAULT_WIDTH*zoomfactor + 2*margin) : 
					stringWidth + 4*margin, 
				(int)(LABEL_HEIGHT*zoomfactor + 2*margin), 
				BufferedImage.TYPE_3BYTE_BGR);
		final Graphics2D g = image.createGraphics();
		// Frame colour is light gray for excluded nodes, the renderer's node colour when borders
		// are shown, and otherwise the tree background, so the frame vanishes. The cast needs this
		// renderer to be the tree's cell renderer, and the colour then reflects its state from the
		// last configured cell.
		if (getBooleanProperty(tree, "AlchemistTreeView_ShowBorder")) {
			if (node.isExcluded())
				g.setColor(Color.LIGHT_GRAY);
			else
				g.setColor(((AlchemistMoleculeTreeCellRenderer)tree.getCellRenderer()).getNodeColor(node));
		} else {
			g.setColor(tree.getBackground());
		}

		// Excluded nodes get a background-filled image with a dashed light gray frame, drawn one
		// pixel row at a time, margin rows deep on each side; the stroke is reset because g still
		// draws the text.
		if (node.isExcluded()) {
			g.setColor(tree.getBackground());
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(Color.LIGHT_GRAY);
			g.setStroke(AlchemistGraphicsUtilities.dashedStroke);
			int y = 0;
			int x = 0;
			int width = image.getWidth();
			int height = image.getHeight();
			int borderSize = margin;
			for (int i = 0; i < borderSize; i++) {
				g.drawLine(x, y + i, x + width - 1, y + i);
				g.drawLine(x + i, y, x + i, y + height - 1);
				g.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
				g.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
			}
			g.setStroke(AlchemistGraphicsUtilities.normalStroke);
		} else {
			// Filling everything in the frame colour and then the interior in the background
			// leaves a margin-wide frame.
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(tree.getBackground());
			g.fillRect(margin, margin, image.getWidth()-2*margin, image.getHeight() - 2*margin);
		}

		// writing the text
		g.setFont(font);
		g.setColor(tree.getForeground());

		final int height = image.getHeight();
		// y is the height left below the ascent and places the baseline near the vertical centre
		// further down.
		int y = height - g.getFontMetrics().getAscent();
		int shortening = 1;
		// shorten the text with an ellipsis until it fits into the default width
		if (drawBorder && stringWidth + 4*margin >= image.getWidth()) {
			// Grows the prefix one character at a time and stops at the first prefix whose text
			// plus "... " exceeds DEFAULT_WIDTH*zoom minus four margins (92 pixels at zoom 1), or
			// at the full length. The image keeps its wider width.
			while (shortening < labelText.length() &&
					(DEFAULT_WIDTH*zoomfactor - 4*margin) >= SwingUtilities.computeStringWidth(fm, labelText.substring(0, ++shortening) + "... ")) 
				;
			labelText = labelText.substring(0, shortening) + "...";
		}

		// Text starts two margins in, with its baseline at height - (height - ascent)/2 - descent,
		// moved down by the rounded zoom.
		g.drawString(labelText, 2*margin, 
				height - y/2 - g.getFontMetrics().getDescent() 
				+ Math.round(zoomfactor));
		g.dispose();
		return image;
	}
	
	/**
	 * Paints a flat bar: background across the whole width, foreground over the first
	 * progressWidth pixels, then the optional text centred horizontally. XOR mode against the
	 * background keeps the text readable over both the filled and empty parts; it stays set on g,
	 * so both callers pass a copy they dispose.
	 */
	private static void progressPainter(final Graphics2D g, final int width, final int height,
	    final int progressWidth, final String progressString, 
	    final Color background, final Color foreground, final Font font,
	    float zoomFactor) {
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(foreground);
		g.fillRect(0, 0, progressWidth, height);
		if (progressString != null) {	
			// The font is scaled by the zoom here, so callers pass the unscaled font.
			g.setFont(font.deriveFont(font.getSize2D() * zoomFactor));
			int y = height - g.getFontMetrics().getAscent();
			final int x = ((width-SwingUtilities.computeStringWidth(g.getFontMetrics(g.getFont()), 
					progressString)
			))/2;
			g.setXORMode(background);
			g.drawString(progressString, 
					x, y-y/2 - g.getFontMetrics().getDescent() + Math.round(zoomFactor));
		}
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			// The 0..100 range lets the node's load percentage be used directly as the value;
			// paintComponent is replaced by progressPainter instead of the look-and-feel painting.
			progressBar = new JProgressBar(0, 100) {

				private static final long serialVersionUID = 432677796629946831L;

				@Override
				protected void paintComponent(Graphics g) {
					final Graphics2D g2 = (Graphics2D)g.create();
					// Fill width is the value's share of the component width; for example, value
					// 40 on a 104-pixel bar fills 41 pixels, and a zero value or maximum fills
					// nothing.
					progressPainter(g2, getWidth(), getHeight(), getValue() > 0 && getMaximum() > 0 ? (int)(getWidth() * ((float)getValue() / ((float)getMaximum()))) : 0, 
							isStringPainted() ? getString() : null, getBackground(), getForeground(), getFont(), 
							zoomFactor);
					g2.dispose();
				}
			};
			// String painting has to stay on, because paintComponent passes a string only when
			// isStringPainted is true.
			progressBar.setStringPainted(true);
			progressBar.setBorder(null);
		}
		return progressBar;
	}

	private JPanel getLabelPanel() {
		if (labelPanel == null) {
			labelPanel = new JPanel() {
				private static final long serialVersionUID = -2789715029598345097L;

				@Override
				protected void paintComponent(final Graphics g) {
					final Graphics g3 = g.create();
					final int borderSize = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
					// Shifting by the frame width pushes the image's top and left frame strips
					// outside the panel, where they are clipped.
					g3.translate(-borderSize, -borderSize);
					if (labelImage != null) {
						// Black fills any transparent pixels; the 3-byte BGR image has none.
						g3.drawImage(labelImage, 0, 0, Color.BLACK, null);
					}
				}
			};
		}
		return labelPanel;
	}

	/**
	 * Color used for drawing accumulation values in the toolbar.
	 * 
	 * @param accumulation
	 * @return
	 */
	private static Color getAccumulationColor(final float accumulation) {
		// Low accumulation gives red and high gives green, half transparent: 0.25 gives red 1 and
		// green 0.5, 0.5 gives yellow, 0.75 gives red 0.5 and green 1. Accumulation must lie in
		// 0..1, since Color's float constructor throws IllegalArgumentException for a component
		// outside that range (1.2 would give red -0.4).
		return new Color( 
				 //red
				accumulation > .5 ? 2* (1-accumulation) : 1, 
				//green
				accumulation < 0.5 ? 2* accumulation : 1, 
				//blue
				0, 
				//alpha
				.5F);
	}

	/**
	 * Draws the strip left to right with x as a running offset: a child-depth icon and label, then
	 * an accumulation box when the production category is positive, then a five-bar stability
	 * gauge for nodes without a parent ID. A null or excluded node draws nothing. Each part uses
	 * its own copy of g2, so colour, font and translation changes stay local.
	 */
	public static void paintToolBar(final Graphics2D g2, final float zoomFactor, final AlchemistMoleculeTreeNode node) {
		Font f = g2.getFont().deriveFont(g2.getFont().getSize2D() * zoomFactor);
		int x = 0;
		if (node == null || node.isExcluded()) 
			return;
		final Graphics2D g = (Graphics2D) g2.create();
		g.setFont(f);
		g.translate(x, 0);
		// draw child icon
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The icon is an L-shaped line with a small arrowhead, scaled by the zoom, with its left
		// edge kept at least 2 pixels in.
		g.drawLine((int)Math.max(2, 2*zoomFactor), (int)(7*zoomFactor), (int)Math.max(2, 2*zoomFactor), (int)(12*zoomFactor));
		g.drawLine((int)Math.max(2, 2*zoomFactor), (int)(12*zoomFactor), (int)(11*zoomFactor), (int)(12*zoomFactor));
		g.fillPolygon(new int[] {(int)(9*zoomFactor), (int)(9*zoomFactor), (int)(14*zoomFactor)}, 
				new int[] {(int)(9*zoomFactor), (int)(15*zoomFactor), (int)(12*zoomFactor)}, 3);

		// writing childdepth
		String childem = "";
		// Depth 0 prints "?" in blue and -1 prints "x" in red; other depths print the number in
		// the current colour, the one the icon used.
		switch (node.getChildrenDepth()) {
		case 0:
			childem = "?";
			g.setColor(Color.BLUE);
			break;
		case -1:
			childem = "x";
			g.setColor(Color.RED);
			break;
		default:
			childem = node.getChildrenDepth() + "";
			break;
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.drawString(childem, 1+3*zoomFactor, 9*zoomFactor);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.dispose();

		x = (int) (x + 20*zoomFactor);
		// The category is only compared with zero here, using the overload without the minor and
		// major limits.
		if (MetabolizerCalculator.getInstance()
				.calculateProductionCategory(node.getProduction(), node.getTreeRootSynthesisCode()) > 0) {
			// draw accumulation
			Graphics2D g_acc = (Graphics2D)g2.create();
			g_acc.setFont(f);
			g_acc.translate(x, 0);
			// For example, accumulation 0.1234 is shown as "12.34%".
			String accumulationText = new DecimalFormat("0.00").format(node.getAccumulation() * 100) + "%";
			int textSize = SwingUtilities.computeStringWidth(g_acc.getFontMetrics(), 
					accumulationText);				
			g_acc.setColor(getAccumulationColor(node.getAccumulation()));
			// The coloured fill covers the accumulation's share of the text width plus 10; at 0.5
			// with 60-pixel text it is ceil(35) + 1 = 36 pixels wide.
			g_acc.fillRect(0, (int) Math.max(1, zoomFactor), (int) Math.ceil((textSize + 10) * node.getAccumulation())+1,(int) (13*zoomFactor));
			g_acc.setColor(Color.BLACK);
			g_acc.drawString(accumulationText, 5f*zoomFactor, 12*zoomFactor);
			g_acc.setColor(Color.LIGHT_GRAY);
			g_acc.drawRect(0, (int) Math.max(1, zoomFactor), textSize+(int)(10*zoomFactor), (int)(13*zoomFactor));
			g_acc.dispose();
			// The stability gauge starts 20*zoom past the accumulation text.
			x = (int) (x + 20*zoomFactor + textSize);
		}
		// The stability gauge is drawn only for nodes whose parent ID is null.
		if (node.getParentID() != null)
			return;
		// draw pathway stability
		int impact = node.getStabilityLevel();
		// Level 0 is shown as 1 and -1 hides the gauge. Bars whose index is at or below the level
		// take CATEGORY_COLOR at the level minus one, matching the 1 to 5 categories.
		if (impact == 0) 
			impact = 1;

		if (impact == -1) {
			return;
		}
		Graphics2D g_st = (Graphics2D)g2.create();
		g_st.translate(x, 0);
		// Five bars rise in height and are bottom-aligned at 15*zoom; at zoom 1 bar i is 2 pixels
		// wide at x = 3*i and 2*(i+1) tall. At level 3, bars 0 to 3 are coloured and bar 4 stays
		// gray, and a level above 5 would index past CATEGORY_COLOR.
		for (int i = 0; i < 5; i++) {
			if (impact < i) {
				g_st.setColor(Color.LIGHT_GRAY);
			} else {
				g_st.setColor(CATEGORY_COLOR[impact - 1]);
			}
			g_st.fillRect(i * (int)Math.max(2, 3*zoomFactor), (int)(15*zoomFactor) - (int)Math.max(1, 2*(i+1)*zoomFactor), (int)Math.max(1, 2*zoomFactor), (int)Math.max(1,2*(i+1)*zoomFactor));
		}
		g_st.dispose();
		x = (int) (x + 20*zoomFactor);			
	}
	
	private JPanel getToolPanel() {
		if (toolPanel == null) {
		toolPanel = new JPanel() {


			private static final long serialVersionUID = 3923336794931086306L;

			@Override
			protected void paintComponent(Graphics g) {
				// super.paintComponent fills the white background before the toolbar is painted
				// from the renderer's current node and zoom.
				super.paintComponent(g);
				paintToolBar((Graphics2D)g, zoomFactor, node);
			}
		};
		toolPanel.setBackground(Color.WHITE);
		}
		// Height is reset on every call so a zoom change takes effect (16 pixels at zoom 1); width
		// 0 does no harm because BorderLayout stretches the south component across the panel.
		toolPanel.setPreferredSize(new Dimension(0, (int)(TOOL_HEIGHT * zoomFactor)));
		return toolPanel;
	}

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			// Caption and progress bar share the top area, and only one card shows at a time.
			final CardLayout cl = new CardLayout();
			northPanel.setLayout(cl);
			northPanel.setOpaque(false);
			northPanel.add(getLabelPanel(), COMPONENT_LABEL);
			northPanel.add(getProgressBar(), COMPONENT_PROGRESSBAR);
			northPanel.setBorder(null);
		}
		return northPanel;
	}

	private JPanel getPanel() {
		if (panel == null) {

			panel = new JPanel() {


				private static final long serialVersionUID = 3923336794931086306L;

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					// When selected, paints blue L-shaped marks 2 pixels thick, with arms about
					// 20*zoom long, at the four corners before the child panels are painted.
					if (selected) {
						final int lineWidth = 2;
						final int startXLeft = 0;
						final int endXLeft = (int)(20 * AlchemistMoleculeTreeCellRenderer.this.zoomFactor);
						final int startXRight = AlchemistMoleculeTreeCellRenderer.this.panel.getWidth() - (int)(20 * AlchemistMoleculeTreeCellRenderer.this.zoomFactor);
						final int endXRight = AlchemistMoleculeTreeCellRenderer.this.panel.getWidth();
						final int startYUp = 0;
						// The vertical arms at the top use EMPTY_HEIGHT, which equals the 20 used
						// for the other arms.
						final int endYUp = (int)(EMPTY_HEIGHT * AlchemistMoleculeTreeCellRenderer.this.zoomFactor);
						final int endYDown = AlchemistMoleculeTreeCellRenderer.this.panel.getHeight();
						final int startYDown = AlchemistMoleculeTreeCellRenderer.this.panel.getHeight() - 
						(int)(20 * AlchemistMoleculeTreeCellRenderer.this.zoomFactor);

						final Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(Color.BLUE);
						// upper left
						g2.fillRect(startXLeft, startYUp, endXLeft, startYUp + lineWidth);
						// left up
						g2.fillRect(startXLeft, startYUp, startXLeft + lineWidth, endYUp);
						// left down
						g2.fillRect(startXLeft, startYDown, startXLeft+ lineWidth, endYDown);
						// down left
						g2.fillRect(startXLeft, endYDown- lineWidth, endXLeft, endYDown);

						// upper right
						g2.fillRect(startXRight, startYUp, endXRight, startYUp + lineWidth);
						// right up
						g2.fillRect(endXRight - lineWidth, startYUp, endXRight, endYUp);
						// down
						g2.fillRect(startXRight, endYDown - lineWidth, endXRight, endYDown);
						// right down
						g2.fillRect(endXRight - lineWidth, startYDown, endXRight, endYDown);
						g2.dispose();

					}
				}
			};
			panel.setLayout(new BorderLayout());			
			// This border lasts only until the first getTreeCellRendererComponent call, which sets
			// a new one every time.
			final int borderSize = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
			panel.setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
			panel.setOpaque(false);
			// North holds caption or progress, centre the molecule and south the toolbar, each at
			// its preferred height.
			panel.add(getNorthPanel(), BorderLayout.NORTH);
			panel.add(getMoleculePanel(), BorderLayout.CENTER);
			panel.add(getToolPanel(), BorderLayout.SOUTH);			
		}
		return panel;
	}

	private JPanel getMoleculePanel() {

		if (moleculePanel == null) {
			moleculePanel = new JPanel() {
				private static final long serialVersionUID = -7549502558243732264L;

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);

					// With captions and borders both on, a strip in the node colour,
					// IMAGE_HEIGHT*zoom wide and as thick as the frame, runs along the top of the
					// molecule area. Excluded nodes get it as dashed light gray lines starting one
					// frame width to the left.
					if (showNodeCaption && showBorder) {
						Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(getNodeColor(node));
						if (isExcluded) {
							g2.setColor(Color.LIGHT_GRAY);
							g2.setStroke(AlchemistGraphicsUtilities.dashedStroke);
							int y = 0;
							int x = selected ? -SELECTED_BORDER_WIDTH : -DEFAULT_BORDER_WIDTH;
							int width = (int)(IMAGE_HEIGHT * zoomFactor);
							int height = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
							int borderSize = 2;
							for (int i = 0; i < borderSize; i++) {
								g2.drawLine(x, y + i, x + width - 1, y + i);
								g2.drawLine(x + i, y, x + i, y + height - 1);
								g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
								g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
							}
						} else {
							g2.fillRect(0, 0, 
									(int)(IMAGE_HEIGHT * zoomFactor), 
									selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH);
						}
						g2.dispose();
					}
					if (showMolecule) {
						final Graphics g2 = g.create();
						// The 2-pixel shift plus a size reduced by 4 keeps the drawing inside a
						// 2-pixel margin: 96 by 96 pixels at zoom 1.
						g2.translate(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH);
						AlchemistMoleculePainter.drawMolecule(molecule, (Graphics2D) g2, (int)(IMAGE_HEIGHT * zoomFactor - 4), (int)(IMAGE_HEIGHT * zoomFactor - 4));
						g2.dispose();
					}
					// With the caption hidden, the north panel and its progress card are not
					// visible, so loading progress is painted over the molecule area from the
					// progress bar's value, string and colours.
					if (!showNodeCaption && node.isLoading()) {
						final Graphics2D g2 = (Graphics2D)g.create();
						progressPainter(g2, (int)getMoleculePanel().getPreferredSize().getWidth(), 
								(int)getProgressBar().getPreferredSize().getHeight(), getProgressBar().getValue() > 0 && getProgressBar().getMaximum() > 0 ? (int)(getWidth() * ((float)getProgressBar().getValue() / ((float)getProgressBar().getMaximum()))) : 0, 
										getProgressBar().isStringPainted() ? getProgressBar().getString() : null, getProgressBar().getBackground(), getProgressBar().getForeground(), getProgressBar().getFont(), 
										zoomFactor);
						g2.dispose();
					}
				}
			};
			moleculePanel.setOpaque(false);
			moleculePanel.setBorder(null);
		}
		return moleculePanel;
	}

	private void setComponentVisible(final String componentName) {
		// componentName must be COMPONENT_LABEL or COMPONENT_PROGRESSBAR, the names the cards were
		// added under.
		final CardLayout cl = (CardLayout) getNorthPanel().getLayout();
		cl.show(getNorthPanel(), componentName);
	}

	/**
	 * Returns the boolean value for given property or false if the property value is not a boolean.
	 * @param tree
	 * @param property
	 * @return
	 */
	private static boolean getBooleanProperty(final JTree tree, final String property) {
		// An unset property reads as false, which hides the corresponding part of the cell.
		final Object value = tree.getClientProperty(property);
		if (value != null) {
			return value instanceof Boolean ? ((Boolean)value).booleanValue() : false;
		} else {
			return false;
		}
	}

	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
			final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
		// Cleared first, so a value that is not an AlchemistMoleculeTreeNode does not keep the
		// previous cell's node.
		node = null;

		this.selected = selected;

		// Zoom and both limits are unboxed from Float client properties, so those properties must
		// hold Floats before the tree paints.
		zoomFactor = ((Float) tree.getClientProperty("AlchemistTreeView_ZoomFactor")).floatValue();
		showMolecule = getBooleanProperty(tree, "AlchemistTreeView_ShowMolecule");
		showNodeCaption = getBooleanProperty(tree, "AlchemistTreeView_ShowNodeCaption");
		showToolPanel = getBooleanProperty(tree, "AlchemistTreeView_ShowStatusbar");
		showBorder = getBooleanProperty(tree, "AlchemistTreeView_ShowBorder");
		colorMode = (AlchemistTreeView.BorderType) tree.getClientProperty("AlchemistTreeView_BorderType");
		minimumRange  = ((Float)tree.getClientProperty("AlchemistTreeView_MinorMetaboliteLimit")).floatValue();
		maximumRange = ((Float) tree.getClientProperty("AlchemistTreeView_MajorMetaboliteLimit")).floatValue();

		if (value instanceof AlchemistMoleculeTreeNode) 
			node = (AlchemistMoleculeTreeNode) value;

		// isExcluded is updated only for a real node and otherwise keeps the previous cell's
		// value.
		if (node != null)
			isExcluded = node.isExcluded();

		// Matching the tree background makes the unfilled part of the progress bar blend into the
		// tree.
		getProgressBar().setBackground(tree.getBackground());
		// Every branch builds a 2-pixel empty outer margin around a 2-pixel inner frame. Hiding
		// borders paints that frame in the tree background instead of dropping it, so the cell
		// keeps the same size under any border setting.
		if (showBorder) {
			if (colorMode != AlchemistTreeView.BorderType.NONE) {
				final int borderSize = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
				getPanel().setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH),
						isExcluded ? 
								new AlchemistDashedBorder(Color.LIGHT_GRAY, DEFAULT_BORDER_WIDTH) : BorderFactory.createLineBorder(getNodeColor(node), borderSize)));	
			} else {
				// With border type NONE the frame is red when selected and black otherwise,
				// regardless of any metric.
				getPanel().setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH),
						isExcluded ?
								new AlchemistDashedBorder(Color.LIGHT_GRAY, DEFAULT_BORDER_WIDTH) : BorderFactory.createLineBorder(selected ? Color.RED : Color.BLACK, DEFAULT_BORDER_WIDTH)));	
			}
		} else {
			final int borderSize = selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
			getPanel().setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH),
					isExcluded ? 
							new AlchemistDashedBorder(tree.getBackground(), DEFAULT_BORDER_WIDTH) : BorderFactory.createLineBorder(tree.getBackground(), borderSize)));
		}		
		// Sizes at zoom 1 are 108 by 28 for caption only or nothing, 108 by 108 for molecule only,
		// and 108 by 128 for both; the extra 4*DEFAULT_BORDER_WIDTH covers the margin and frame on
		// both sides.
		if (!showMolecule && !showNodeCaption) {
			// No molecule, do nothing.
			getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * zoomFactor + DEFAULT_BORDER_WIDTH * 4), (int)(LABEL_HEIGHT * zoomFactor + DEFAULT_BORDER_WIDTH * 4 )));
			getNorthPanel().setVisible(false);
			getMoleculePanel().setVisible(false);
		} else if (showMolecule && !showNodeCaption) {
			// Molecule
			molecule = node.getMolecule();
			getMoleculePanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * zoomFactor + DEFAULT_BORDER_WIDTH * 2), (int)(IMAGE_HEIGHT * zoomFactor*1 + DEFAULT_BORDER_WIDTH * 2)));
			if (selected)
				getMoleculePanel().setBackground(Color.LIGHT_GRAY);
			getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * zoomFactor +  DEFAULT_BORDER_WIDTH * 4), (int)(IMAGE_HEIGHT * zoomFactor*1 + DEFAULT_BORDER_WIDTH * 4)));
			getMoleculePanel().setVisible(true);
			getNorthPanel().setVisible(false);
		} else if (!showMolecule && showNodeCaption){
			// Node caption only
			getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * zoomFactor + DEFAULT_BORDER_WIDTH * 4), (int)(LABEL_HEIGHT * zoomFactor + DEFAULT_BORDER_WIDTH * 4 )));
			getMoleculePanel().setVisible(false);
			getNorthPanel().setVisible(true);
		} else {
			// Molecule and nodeCaption
			molecule = node.getMolecule();
			getMoleculePanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * zoomFactor + DEFAULT_BORDER_WIDTH * 2), (int)(IMAGE_HEIGHT * zoomFactor*1 + DEFAULT_BORDER_WIDTH * 2)));
			if (selected)
				getMoleculePanel().setBackground(Color.LIGHT_GRAY);
			getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * zoomFactor + DEFAULT_BORDER_WIDTH * 4), (int)((IMAGE_HEIGHT + LABEL_HEIGHT )* zoomFactor + DEFAULT_BORDER_WIDTH * 4)));
			getMoleculePanel().setVisible(true);
			getNorthPanel().setVisible(true);
		}
		
		// The toolbar adds TOOL_HEIGHT*zoom to whichever size was chosen above, so this step must
		// follow the size branches.
		if (showToolPanel) {
			Dimension d = getPanel().getPreferredSize();
			d.height = d.height + (int)(TOOL_HEIGHT * zoomFactor);
			getPanel().setPreferredSize(d);
			getToolPanel().setVisible(true);
		} else {
			getToolPanel().setVisible(false);
		}

		// The caption area is 104 by 20 at zoom 1; with the label panel's 2-pixel shift, the top
		// and bottom frame rows of the 24-pixel image fall outside it.
		getNorthPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * zoomFactor + DEFAULT_BORDER_WIDTH * 2), (int)(LABEL_HEIGHT * zoomFactor)));

		if (node != null) {
			// setValue keeps the value inside 0..100, and the text uses the bar's resulting
			// percentage; for example, load 37 shows "Loading: 37%".
			if (node.isLoading()) {
				getProgressBar().setValue(node.getLoadPercentage());
				getProgressBar().setString("Loading: " + (int)(getProgressBar().getPercentComplete()*100) + "%");
				setComponentVisible(COMPONENT_PROGRESSBAR);				
			} else {
				// The image is rebuilt on every call with shortening on, so long captions end in
				// an ellipsis, and labelPanel paints this image later.
				labelImage = getFullTextLabelImage(node, tree, zoomFactor, selected, true);
				setComponentVisible(COMPONENT_LABEL);
			}
		}
		// The same panel instance is returned for every row.
		return getPanel();
	}

}
