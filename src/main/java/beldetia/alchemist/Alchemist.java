/*
 * Builds a wizard-style Swing frame with a gradient sidebar of progress labels and links on the
 * west, a banner and page area in the center, and a Back/Next/Finish/Cancel button row on the
 * south. Each part is created lazily by its getter, and the constructor assembles them once
 * through getJContentPane. After that, callers swap pages with setPage, add a banner with
 * setBanner and fill the sidebar with setProgressObjects. The buttons run the controller's
 * actions, and closing the window is routed to the cancel action rather than closing the frame
 * directly.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistLabel;
import beldetia.license.LicenseManagerGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

public class Alchemist extends JFrame implements WindowListener {
	public static final String WINDOW_CLOSING_ACTION = "WINDOW_CLOSING";

	//sidebar sizes
	private static final int SIDEBAR_NORMAL_WIDTH = 150;
	private static final int SIDEBAR_COLLAPSED_WIDTH = 30;

	private static final String HELP_LABEL_TEXT = "Online Help";
	private static final String LICENSE_LABEL_TEXT = "License Manager";
	private static final String HIDE_SIDEBAR_LABEL_TEXT = "Hide Sidebar";

	private static final long serialVersionUID = -8534640475268404709L;

	private AlchemistController controller = null;
	private JPanel jContentPane = null;
	private JPanel pnlHolder = null;

	private JButton buttBack = null;
	private JButton buttCancel = null;
	private JButton buttNext = null;
	private JButton buttFinish = null;

	private JPanel pnlNavigation = null;
	private JPanel pnlMain = null;
	private JRootPane innerRootPane = null;

	public static final int IMAGE_PROGRESS_ACTIVE = 0;
	public static final int IMAGE_PROGRESS_DONE = 1;
	public static final int IMAGE_PROGRESS_NOTNEED = 2;

	public static final String BUTTON_BACK_DEFAULT = "< Back";
	public static final String BUTTON_NEXT_DEFAULT = "Next >";
	public static final String BUTTON_FINISH_DEFAULT = "Finish";
	public static final String BUTTON_CANCEL_DEFAULT = "Cancel";
	public static final String BUTTON_CANCEL_LASTPAGE = "Close";

	private JPanel sidebar = null;
	private AlchemistLabel helpLabel = null;
	private AlchemistLabel licenseLabel = null;
	private AlchemistLabel toggleSidebarLabel = null;
	/**
	 * True while the sidebar is narrowed to icons only; the toggle label flips it and copies it
	 * into every progress label.
	 */
	protected boolean navCollapsed;

	/**
	 * Gradient colors for the sidebar: the first is painted at the top edge and the second at the
	 * bottom.
	 */
	private Color sidebarBgr1 = AlchemistGraphicsUtilities.ALCHEMIST_SIDEBAR_BGR_GRADIENT1;
	private Color sidebarBgr2 = AlchemistGraphicsUtilities.ALCHEMIST_SIDEBAR_BGR_GRADIENT2;
	private boolean lastPageMode = false;


	public Alchemist(String title, AlchemistController controller) {
		this(title, null, controller);
	}


	public Alchemist(String title, Image frameIcon, AlchemistController controllerImpl) {
		super(title);

		if (frameIcon != null) {
			setIconImage(frameIcon);
		}

		controller = controllerImpl;

		// The system look and feel is set before initialize so every component is created with it;
		// if setting it fails, the default look and feel stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
		}
		initialize();
	}


	private void initialize() {
		// The frame does not close on its own; windowClosing hands the request to the controller's
		// cancel action, which decides what happens.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		this.setContentPane(getJContentPane());
	}


	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	public JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());

			// The frame starts at 640x480 for the whole content area, sidebar and button row
			// included.
			jContentPane.setMinimumSize(new Dimension(640, 480));
			jContentPane.setPreferredSize(new Dimension(640, 480));

			jContentPane.add(getPnlHolder(), BorderLayout.CENTER);

			jContentPane.add(getPnlNavigation(), BorderLayout.SOUTH);

			jContentPane.add(getSidebar(), BorderLayout.WEST);
		}
		return jContentPane;
	}


	/**
	 * Only stores the colors; the sidebar's paintComponent reads them on the repaint requested
	 * here.
	 */
	public void setSidebarBackground(Color leftFrom, Color rightTo) {
		sidebarBgr1 = leftFrom;
		sidebarBgr2 = rightTo;
		getSidebar().repaint();
	}


	public Color getSidebarTopBackground() {
		return sidebarBgr1;
	}


	public Color getSidebarBottomBackground() {
		return sidebarBgr2;
	}


	private JPanel getPnlHolder() {
		if (pnlHolder == null) {
			pnlHolder = new JPanel();
			pnlHolder.setLayout(new BorderLayout());
			pnlHolder.setOpaque(false);
			pnlHolder.add(getInnerRootPane(), BorderLayout.CENTER);
		}
		return pnlHolder;
	}


	private JRootPane getInnerRootPane() {
		if (innerRootPane == null) {
			innerRootPane = new JRootPane();
			innerRootPane.setLayout(new BorderLayout());
			innerRootPane.setOpaque(false);
			innerRootPane.add(getPnlMain(), BorderLayout.CENTER);
		}
		return innerRootPane;
	}


	private JButton getButtBack() {
		if (buttBack == null) {
			// The button takes its behavior from the controller's action, and then setText
			// replaces the action's name as the label.
			buttBack = new JButton(controller.BACK_ACTION);
			buttBack.setText(BUTTON_BACK_DEFAULT);
		}
		return buttBack;
	}


	private JButton getButtCancel() {
		if (buttCancel == null) {
			buttCancel = new JButton(controller.CANCEL_ACTION);
			buttCancel.setText(BUTTON_CANCEL_DEFAULT);
		}
		return buttCancel;
	}


	private JButton getButtNext() {
		if (buttNext == null) {
			buttNext = new JButton(controller.NEXT_ACTION);
			buttNext.setText(BUTTON_NEXT_DEFAULT);
		}
		return buttNext;
	}


	private JButton getButtFinish() {
		if (buttFinish == null) {
			buttFinish = new JButton(controller.FINISH_ACTION);
			buttFinish.setText(BUTTON_FINISH_DEFAULT);
		}
		return buttFinish;
	}


	private JPanel getPnlNavigation() {
		if (pnlNavigation == null) {
			pnlNavigation = new JPanel();
			// The field is assigned on the previous line, so this nested getter call returns the
			// same panel rather than recursing.
			pnlNavigation.setLayout(new BoxLayout(getPnlNavigation(), BoxLayout.LINE_AXIS));
			pnlNavigation.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
					BorderFactory.createEmptyBorder(0, 0, 0, 10)));
			pnlNavigation.setMaximumSize(new Dimension(33191, 40));
			pnlNavigation.setPreferredSize(new Dimension(304, 40));
			pnlNavigation.setMinimumSize(new Dimension(304, 40));
			// With right-to-left orientation, the first button added is placed rightmost, so the
			// buttons read Back, Next, Finish, Cancel from left to right.
			pnlNavigation.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			pnlNavigation.setAlignmentY(11F / 23F);

			pnlNavigation.add(getButtCancel(), null);
			pnlNavigation.add(getButtFinish(), null);
			pnlNavigation.add(getButtNext(), null);
			pnlNavigation.add(getButtBack(), null);
		}
		return pnlNavigation;
	}


	private JPanel getPnlMain() {
		if (pnlMain == null) {
			pnlMain = new JPanel();
			pnlMain.setOpaque(false);
		}
		return pnlMain;
	}


	/**
	 * Relies on pnlHolder already existing, which the constructor guarantees. The banner takes the
	 * NORTH slot above the page.
	 */
	public void setBanner(AlchemistBanner banner) {
		pnlHolder.add(banner, BorderLayout.NORTH);
		pnlHolder.validate();
		pnlHolder.updateUI();
	}


	/**
	 * The new page replaces whatever sits in the CENTER of the inner root pane, so only one page
	 * is shown at a time.
	 */
	public void setPage(AlchemistPage page) {
		innerRootPane.remove(pnlMain);
		pnlMain = page;
		innerRootPane.add(pnlMain, BorderLayout.CENTER);
		pnlHolder.validate();
		pnlHolder.updateUI();
	}


	private AlchemistLabel getLicenseLabel() {
		if (licenseLabel == null) {
			licenseLabel = new AlchemistLabel(LICENSE_LABEL_TEXT, 5, 0, "/beldetia/icons/marvin/licensekey16.png");
			licenseLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
			licenseLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			licenseLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					// The dialog is owned by this frame and is modal, so setVisible blocks until
					// the license manager is closed.
					JDialog dialog = LicenseManagerGUI.createDialog(Alchemist.this);
					dialog.setModal(true);
					dialog.setVisible(true);
				}
			});
		}
		return licenseLabel;
	}


	public boolean isLicenseHandlerLabelVisible() {
		return getLicenseLabel().isVisible();
	}


	public void setLicenseHandlerLabelVisible(boolean isVisible) {
		getLicenseLabel().setVisible(isVisible);
	}


	private AlchemistLabel getHelpLabel() {
		if (helpLabel == null) {
			helpLabel = new AlchemistLabel(HELP_LABEL_TEXT, 5, 0, "/beldetia/icons/marvin/help16.png");
			helpLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
			helpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			helpLabel.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					controller.popupHelpInBrowser();
				}
			});
			// Without a help URL the link stays hidden, and the toggle handler leaves its text
			// alone.
			if (controller.getHelpURL() == null) {
				helpLabel.setVisible(false);
			}
		}
		return helpLabel;
	}


	private AlchemistLabel getToggleSidebarLabel() {
		if (toggleSidebarLabel == null) {
			toggleSidebarLabel = new AlchemistLabel(HIDE_SIDEBAR_LABEL_TEXT, 5, 0, "/beldetia/alchemist/images/collapse.gif");
			toggleSidebarLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
			toggleSidebarLabel.setToolTipText("Shows or Hides the Sidebar");
			toggleSidebarLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// navCollapsed still holds the old state here. When collapsing, the label
					// texts are blanked so only the icons fit in the narrow bar.
					if (navCollapsed) {
						toggleSidebarLabel.setText(HIDE_SIDEBAR_LABEL_TEXT);
						getLicenseLabel().setText(LICENSE_LABEL_TEXT);
						if (controller.getHelpURL() != null) {
							getHelpLabel().setText(HELP_LABEL_TEXT);
						}
						toggleSidebarLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/collapse.gif")));
					} else {
						toggleSidebarLabel.setText("");
						getLicenseLabel().setText("");
						if (controller.getHelpURL() != null) {
							getHelpLabel().setText("");
						}
						toggleSidebarLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/expand.gif")));
					}
					// The width is chosen from the old state. For example, if the bar was
					// collapsed (true) it grows back to 150, otherwise it shrinks to 30. The flag
					// is flipped only after this.
					getSidebar().setPreferredSize(new Dimension(navCollapsed ? SIDEBAR_NORMAL_WIDTH : SIDEBAR_COLLAPSED_WIDTH, 0));
					navCollapsed = !navCollapsed;
					for (int i = 0; i < getSidebar().getComponentCount(); ++i) {
						Component comp = getSidebar().getComponent(i);
						if (comp instanceof AlchemistProgressLabel) {
							AlchemistProgressLabel atl = (AlchemistProgressLabel) comp;
							atl.setCollapsed(navCollapsed);
						}
					}
			
					// updateUI makes the sidebar lay out again at its new preferred width.
					getSidebar().updateUI();
				}
			});
		}
		return toggleSidebarLabel;
	}


	public void setProgressObjects(List<AlchemistProgressLabel> progressObjects) {
		// Removes components from a snapshot array so that removing them does not shift the loop's
		// indices. This also removes the help, license and toggle labels, which are added again
		// below.
		Component[] comps = getSidebar().getComponents();
		for (int i = 0; i < comps.length; i++) {
			getSidebar().remove(comps[i]);
		}
		for (AlchemistProgressLabel apl : progressObjects) {
			getSidebar().add(apl);
		}

		// The glue takes up the spare height, pushing the link labels to the bottom while the
		// progress labels stay at the top.
		getSidebar().add(Box.createVerticalGlue());

		getSidebar().add(getHelpLabel());
		getSidebar().add(Box.createVerticalStrut(2));
		getSidebar().add(getLicenseLabel());
		getSidebar().add(Box.createVerticalStrut(2));
		getSidebar().add(getToggleSidebarLabel());
	}


	public void windowClosing(WindowEvent e) {
		// Closing the window acts like pressing Cancel, but with the WINDOW_CLOSING_ACTION command
		// so the action can tell the two apart.
		controller.CANCEL_ACTION.actionPerformed(new ActionEvent(this, 1, WINDOW_CLOSING_ACTION));
	}


	public void windowOpened(WindowEvent e) {
	}


	public void windowActivated(WindowEvent e) {
	}


	public void windowClosed(WindowEvent e) {
	}


	public void windowDeactivated(WindowEvent e) {
	}


	public void windowDeiconified(WindowEvent e) {
	}


	public void windowIconified(WindowEvent e) {
	}


	private JPanel getSidebar() {
		if (sidebar == null) {
			sidebar = new JPanel() {
				private static final long serialVersionUID = 2236760946372011017L;


				protected void paintComponent(Graphics graphics) {
					// Paints on a copy of the graphics context and disposes it, so the gradient
					// paint does not carry over to the child components painted afterwards.
					Graphics2D g2 = (Graphics2D) graphics.create();
					g2.setPaint(new GradientPaint(0, 0, sidebarBgr1, 0, sidebar.getHeight(), sidebarBgr2));
					g2.fill(sidebar.getBounds());
					g2.dispose();
				}

			};
			sidebar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
			sidebar.setPreferredSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
		}
		return sidebar;
	}


	/**
	 * On the last page the cancel button reads "Close", but it still runs the same cancel action.
	 */
	public void setLastPageMode(boolean isLastPage) {
		lastPageMode = isLastPage;
		getButtCancel().setText(isLastPage ? BUTTON_CANCEL_LASTPAGE : BUTTON_CANCEL_DEFAULT);
	}


	public boolean isLastPageMode() {
		return lastPageMode;
	}
}
