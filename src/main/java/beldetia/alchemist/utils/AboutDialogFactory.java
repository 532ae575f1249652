/*
 * Builds the About dialog for a product and returns it ready to show, with a form grid of bold
 * captions and plain values. The values are the version, build date, OS, Java runtime, heap
 * memory, run environment and browser properties, followed by a clickable home page link and a
 * Close button. The dialog comes back packed, centred and modal but not yet visible, so the
 * caller's setVisible(true) blocks until Close disposes it.
 */
package beldetia.alchemist.utils;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.util.Environment;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutDialogFactory 
{
	/**
	 * Only the static factory methods are meant to be used, so instances are never created.
	 */
	private AboutDialogFactory() {

	}
	
	/**
	 * Passing a null icon path leaves the logo cell in column 2 empty.
	 */
	public static JDialog createAboutDialog(String productName) {
		return createAboutDialog(productName, null);
	}
	
	public static JDialog createAboutDialog(String productName, String iconPath) {
		final JDialog dialog = new JDialog();
		DecimalFormat formatter = new DecimalFormat("0.0"); //$NON-NLS-1$
		dialog.setTitle("About " + productName); //$NON-NLS-1$
		dialog.setResizable(false);
		dialog.getContentPane().setLayout(new BorderLayout());
		
		// create content
		JPanel content = new JPanel();
		FormLayout contentLayout = new FormLayout(
				"10dlu, pref, 10dlu, pref, 4dlu, fill:pref:grow, pref, 10dlu", //$NON-NLS-1$
				"10dlu, pref, 10dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, "
				+ "4dlu, pref, 4dlu, pref, 4dlu, pref, 20dlu, pref, 4dlu, pref, 4dlu, pref, 10dlu"); //$NON-NLS-1$
		CellConstraints cc = new CellConstraints();
		content.setLayout(contentLayout);
		// add logo
		if (iconPath != null) {
			content.add(new JLabel(AlchemistIconFactory.getIcon(iconPath)), cc.xy(2, 2));
		}
		// add title
		content.add(getLabel(productName, Font.BOLD, 18), cc.xyw(4, 2, 3));
		// add product version
		content.add(getLabel("Product version:", Font.BOLD, 11), cc.xy(4, 4)); //$NON-NLS-1$
		content.add(getLabel(productName + " " + VersionInfo.JCHEM_VERSION, Font.PLAIN, 11), cc.xy(6, 4)); //$NON-NLS-1$
		// add build date
		content.add(getLabel("Build date:", Font.BOLD, 11), cc.xy(4, 6)); //$NON-NLS-1$
		content.add(getLabel(beldetia.marvin.VersionInfo.buildDate(), Font.PLAIN, 11), cc.xy(6, 6));
		// add operating system
		content.add(getLabel("Operating System:", Font.BOLD, 11), cc.xy(4, 8)); //$NON-NLS-1$
		content.add(getLabel(System.getProperty("os.arch") + " " + System.getProperty("os.name") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		                     + System.getProperty("os.version"), Font.PLAIN, 11), cc.xy(6, 8)); //$NON-NLS-1$
		// add java version
		content.add(getLabel("Java:", Font.BOLD, 11), cc.xy(4, 10)); //$NON-NLS-1$
		content.add(getLabel(System.getProperty("java.vendor") + " Java " + System.getProperty("java.version"), Font.PLAIN, 11), cc.xy(6, 10)); //$NON-NLS-1$ //$NON-NLS-2$
		// add memory
		content.add(getLabel("Memory:", Font.BOLD, 11), cc.xy(4, 12)); //$NON-NLS-1$
		// The divisions are on long values, so the figure is already whole megabytes and the "0.0"
		// pattern only appends ".0"; for example, 536870912 bytes shows as 512.0M.
		content.add(getLabel(
				formatter.format(Runtime.getRuntime().maxMemory() / 1024 / 1024) + "M maximum, " //$NON-NLS-1$
						+ formatter.format(Runtime.getRuntime().totalMemory() / 1024 / 1024) + "M total, " //$NON-NLS-1$
						+ formatter.format(Runtime.getRuntime().freeMemory() / 1024 / 1024) + "M free", Font.PLAIN, 11), //$NON-NLS-1$
				cc.xy(6, 12));
		// add evironment
		content.add(getLabel("Environment:", Font.BOLD, 11), cc.xy(4, 14)); //$NON-NLS-1$
		// Applets are reported as trusted or untrusted, other runs as Java Web Start or
		// Application, and " (with Administrator rights)" is appended when isAdmin() is true.
		content.add(getLabel((Environment.APPLET ? (Environment.UNTRUSTED ? "Untrusted Applet" : "Trusted Applet") : (Environment.JAVAWEBSTART ? "Java Web Start" : "Application")) + (Environment.isAdmin() ? " (with Administrator rights)" : ""), Font.PLAIN, 11), cc.xy(6, 14)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// add browser info
		content.add(getLabel("Browser:", Font.BOLD, 11), cc.xy(4, 16)); //$NON-NLS-1$
		// Reading system properties can throw SecurityException under a security manager; the
		// value label is then skipped and the Browser caption stands alone.
		try {
			content.add(getLabel((System.getProperty("browser") == null ? "-" : System.getProperty("browser") + " " + System.getProperty("browser.version")), Font.PLAIN, 11), cc.xy(6, 16)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (SecurityException e1) {
		}
		// add copyright notice
		content.add(getLabel("Copyright © 1998-2009 Example Vendor Ltd.", Font.PLAIN, 11), cc.xyw(4, 18, 3, "center, fill")); //$NON-NLS-1$
		// add homepage link
		final JEditorPane homePage = new JEditorPane("text/html", "<html><body><a href=\"http://www.vendor.example\">http://www.vendor.example</a></body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
		// Non-opaque so the panel background shows behind the link, and non-editable because
		// JEditorPane fires hyperlink events only when it cannot be edited.
		homePage.setOpaque(false);
		homePage.setEditable(false);
		homePage.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				HyperlinkEvent.EventType type = e.getEventType();
				// Hover events (ENTERED, EXITED) are ignored, so only a click opens the link, and
				// any failure to launch the browser is swallowed.
				if (type == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						BrowserLauncher.openURL(e.getURL().toString());
					} catch (Exception e1) {
					}
				}
			}
		});
		content.add(homePage, cc.xyw(4, 20, 3, "center, fill")); //$NON-NLS-1$
		
		// add close button
		JButton close = new JButton(new AbstractAction() {

            private static final long serialVersionUID = -3450038213981714765L;

            public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}			
		});
		close.setText("Close"); //$NON-NLS-1$
		content.add(close, cc.xy(7, 22));
		
		// show dialog
		dialog.getContentPane().add(content, BorderLayout.CENTER);
		// Packing sizes the dialog to the grid's preferred size before centring it, and a null
		// parent centres it on the screen.
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setModal(true);
		return dialog;
	}

	private static JLabel getLabel(String text, int style, int size) {
		JLabel label = new JLabel(text);
		// Every caption and value shares the Tahoma family, so text varies only in the style and
		// size the caller passes.
		label.setFont(new Font("Tahoma", style, size)); //$NON-NLS-1$
		return label;
	}
}
