/*
 * Shows an error or warning message in a dialog built around a JOptionPane with its own buttons.
 * Ok closes it and, when closeApplication is set, ends the JVM. Details, offered only when a
 * detailed message exists, toggles a scrolling text area below the message. Send Report opens a
 * mailto link whose body carries version, environment and detail text. The constructor builds,
 * sizes, places and shows the dialog, so creating one is enough to display it.
 */
package beldetia.marvin.space.gui;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.space.GraphicScene;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** 
 * This class displays an error message window. It provides a close button,
 * a button that toggles between show and hide state of the detailed error
 * message (if available), and a button for sending an error report by e-mail.
 */

public class ErrorDialog extends JDialog {
	
	/**
	 * Runtime and OS properties read when the dialog is created and written into the report body.
	 */
	String jvendor = System.getProperty("java.vendor");
	String jver = System.getProperty("java.version");
	String osarch = System.getProperty("os.arch");
	String osname = System.getProperty("os.name");
	String osver = System.getProperty("os.version");

	JScrollPane scrollPane = new JScrollPane();
	JPanel detailsPanel = new JPanel();
	JTextArea textArea = new JTextArea();

	JOptionPane optionPane = null;

	String title;
	String errorMessage;
	String detailedErrorMessage;
	
	boolean detailsAvailable=false;
	boolean detailsShown=false;
	
	Object[] options;
	JButton closeButton=new JButton("Ok");
	JButton detailsButton=new JButton("Details");
	JButton sendReportButton=new JButton("Send Report...");

	// if true System.exit(0) will called
	boolean exitonhide=false;
	Dimension normalSize;
	
	/**
	 * Extra height allowed for the details area when centering the dialog, set to 0 when there are
	 * no details; widthExtension sizes the text area.
	 */
	int heightExtension=200;
	int widthExtension=600;


	public ErrorDialog(Component parentComponent,
						String atitle,
						String errorMessage,
						String detailedErrorMessage,
						boolean closeApplication)
	{
		// The owner is the nearest Frame above parentComponent, or null when there is none.
		super(getFrame(parentComponent), atitle);
		
		this.detailedErrorMessage=detailedErrorMessage;
		this.exitonhide = closeApplication;
		this.title = atitle;
		this.errorMessage = errorMessage;

		
		if(this.detailedErrorMessage!=null)
			detailsAvailable=true;
		else
			heightExtension=0;
		
		
		initGUI();
		
		pack();
		
		normalSize=this.getSize();
		
		Dimension screenSize = 
					Toolkit.getDefaultToolkit().getScreenSize();
		
		// Centers using the height with details added, capped at the screen size: a 150-pixel
		// dialog on a 1080-pixel screen is placed at y = (1080-350)/2 = 365.
		Dimension frameSize = new Dimension(
				getSize().width,
				getSize().height + heightExtension);
		
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		setLocation(
				(screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);

		// This replaces the centered spot with one relative to the parent; setLocationRelativeTo
		// centers on the screen when the parent is null or not showing.
		setLocationRelativeTo(parentComponent);
		setVisible(true);
		toFront();	
	}

	
	public static Frame getFrame(Component parentComponent) {
		return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parentComponent);
	}
	



	/**
	 * Set the error message text 
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage=errorMessage;
		optionPane.setMessage(this.errorMessage);
	}



	/**
	 * Set the detailed error message text 
	 */
	public void setDetailedErrorMessage(String detailedErrorMessage) {
		this.detailedErrorMessage=detailedErrorMessage;
		textArea.setText(detailedErrorMessage);
	}




	/**
	 *	Build the dialog content and register the button listeners.
	 */
	private void initGUI()
	{

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitDialog();
			}
		});
		// show detailed message button
		detailsButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					detailsButtonActionPerformed(e);
				}
			});
		
		sendReportButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					try {
						sendReportAction();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null,"Error sending report");
						ex.printStackTrace();
					}
				}
			});
	
		// standard close button
		closeButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						exitDialog();
					}
				});
		
		// Passing buttons as options makes the pane show them as its buttons, and their own
		// listeners handle the clicks.
		if(detailsAvailable)
			options = new Object[] {closeButton, detailsButton, sendReportButton };
		else
			options = new Object[] {closeButton, sendReportButton };	

		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(false);
		textArea.setText(detailedErrorMessage);
		textArea.setSize(widthExtension,heightExtension);
		scrollPane = new JScrollPane(textArea);
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.add(scrollPane, BorderLayout.CENTER);
		
		// Error icon when the application will exit, warning icon otherwise.
		int messagetype=exitonhide?JOptionPane.ERROR_MESSAGE:JOptionPane.WARNING_MESSAGE;

		optionPane = new JOptionPane(errorMessage,
									messagetype,
									JOptionPane.YES_NO_OPTION,
									null,
									options);

		this.getContentPane().setLayout(new BorderLayout());
		// The message sits in NORTH so that the details panel can be placed in CENTER.
		this.getContentPane().add(optionPane, BorderLayout.NORTH);
	}
	
	private void exitDialog(){
		this.setVisible(false);
		this.dispose();
		if(exitonhide)
			System.exit(0);
	}
	
	
	/**
	 * Adds or removes the details panel, then packs so the dialog grows or shrinks to fit.
	 */
	public void setShowDetails(boolean b){
		if(b){
			getContentPane().add(detailsPanel, BorderLayout.CENTER);
			detailsShown=true;
		}
		else{
			getContentPane().remove(detailsPanel);
			detailsShown=false;
		}
		this.pack();
	}	
	
	void detailsButtonActionPerformed(ActionEvent evt) {
		setShowDetails(!detailsShown);
	}
	
	
	private void sendReportAction() throws Exception {
		BrowserLauncher.openURL("mailto:errorreports@reports.example?Subject=MarvinSpace%20Error%20Report" +
                  "&Body=" + getBodyString());

	}
	
	/**
	 * Joins version, JVM, browser, OS and GL info with the detailed message and cuts the result to
	 * 1024 characters before encoding it with the platform file.encoding, so the encoded text can
	 * be longer. If encoding fails, the hand-escaped body is returned without the details.
	 */
	private String getBodyString(){

		String body = "";
		
		body += "MarvinSpace " + MSpace.version;
		body += ("\nJVM: " + jvendor + " Java " + jver);
		body += ("\nBrowser: " + getBrowserInfo());
		body += ("\nOS: " + osarch + " " + osname + " " + osver + "\n");
		body += "\n"+GraphicScene.GLInfo+"\n";

		String dbody = body+detailedErrorMessage;
		if (dbody.length() > 1024) {
			dbody = dbody.substring(0, 1024);
		}
		
		try {
			dbody = URLEncoder.encode(dbody, System.getProperty("file.encoding"));
		} catch (Exception e) {
			// could not use URLEncoder.encode
			// format msg by hand
			body=formatURL(body);
			return body;
		}
		
		return dbody;
	}

	
	/**
	 * A SecurityException from reading these properties yields n/a.
	 */
	private String getBrowserInfo() {
		String browser = "";
		try {
			browser = System.getProperty("browser");
			browser += (" " + System.getProperty("browser.version"));
		} catch (SecurityException ex) {
			return "n/a";
		}
		return browser;
	}
	
	private String formatURL(String s){
		String ss = s;
		// Percent is escaped first so the % signs added by the later replacements are not escaped
		// again; a newline becomes an encoded CR LF pair.
		ss = ss.replaceAll("%", "%25");
		ss = ss.replaceAll(" ", "%20");
		ss = ss.replaceAll(",", "%2C");
		ss = ss.replaceAll(";", "%3B");
		ss = ss.replaceAll("<", "%3C");
		ss = ss.replaceAll(">", "%3E");
		ss = ss.replaceAll("\n","%0D%0A");
		return ss;
	}
}
