/*
 * Builds and shows a modal error dialog with a bold message, an error icon and, when an exception
 * is given, a Details button that reveals its stack trace. Each public showError overload creates
 * a fresh instance, owned by a frame, a dialog or nothing, and hands it to the private showError,
 * which sets the message and exception and builds the dialog later on the Swing event thread. The
 * lazy getters build the component tree from getPnlContainer downward, and initializeAndShow needs
 * that tree to exist before it writes text into the panes and toggles the Details button. The icon
 * image is static and loaded once for all instances.
 */
package beldetia.alchemist;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class AlchemistError {

    private static final long serialVersionUID = 5808183940665721300L;

    private JTextPane txtErrorDesc = null;

    private JPanel pnlTop = null;

    private JButton buttDetails = null;

    private Exception exception = null;

    private String errorMessage = null;

    /**
     * True while the stack-trace scroll pane is out of pnlMessage; each press of Details flips it,
     * starting from the collapsed layout that shows only the message.
     */
    private boolean removed = true;

    private JPanel pnlContainer = null;

    private JButton buttOk = null;

    private JPanel pnlButtons = null;

    private JPanel pnlIcon = null;

    private JPanel pnlMessage = null;

    private JScrollPane scrlpErrorDesc = null;

    /**
     * Shared by every instance; loadImages fills it on first use and later dialogs reuse the same
     * image.
     */
    private static Image errorIcon = null;

    private JTextPane txtError = null;
    
    private JDialog errorDialog = null;

    /**
     * Shows an error with the given message
     * 
     * @param errorMessage error message
     */
    public static void showError(String errorMessage) {
        showError(new AlchemistError(), errorMessage, null);
    }

    /**
     * Shows an error for the given exception
     * 
     * @param exception
     */
    public static void showError(Exception exception) {
        showError(new AlchemistError(), null, exception);
    }

    /**
     * Shows an error with the given message and exception
     * 
     * @param errorMessage error message
     * @param exception
     */
    public static void showError(String errorMessage, Exception exception) {
        showError(new AlchemistError(), errorMessage, exception);
    }
    
    /**
     * Shows an error with the given message
     * 
     * @param errorMessage error message
     */
    public static void showError(Frame parent, String errorMessage) {
        // Passing a Frame makes it the owner of the modal dialog; the Dialog overloads below do
        // the same with a Dialog owner.
        showError(new AlchemistError(parent), errorMessage, null);
    }

    /**
     * Shows an error for the given exception
     * 
     * @param exception
     */
    public static void showError(Frame parent, Exception exception) {
        showError(new AlchemistError(parent), null, exception);
    }

    /**
     * Shows an error with the given message and exception
     * 
     * @param errorMessage error message
     * @param exception
     */
    public static void showError(Frame parent, String errorMessage, Exception exception) {
        showError(new AlchemistError(parent), errorMessage, exception);
    }
    
    /**
     * Shows an error with the given message
     * 
     * @param errorMessage error message
     */
    public static void showError(Dialog parent, String errorMessage) {
        showError(new AlchemistError(parent), errorMessage, null);
    }

    /**
     * Shows an error for the given exception
     * 
     * @param exception
     */
    public static void showError(Dialog parent, Exception exception) {
        showError(new AlchemistError(parent), null, exception);
    }

    /**
     * Shows an error with the given message and exception
     * 
     * @param errorMessage error message
     * @param exception
     */
    public static void showError(Dialog parent, String errorMessage, Exception exception) {
        showError(new AlchemistError(parent), errorMessage, exception);
    }

    /**
     * Shows an error dialog with the given message and exception
     * 
     * @param aError the error dialog to use
     * @param msg error message
     * @param ex exception to be shown
     */
    private static void showError(final AlchemistError aError, final String msg, final Exception ex) {
        // invokeLater returns at once, so a caller on any thread is not blocked, while the fields
        // are assigned and the components built on the event thread where Swing components are
        // meant to be touched.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                aError.errorMessage = msg;
                aError.exception = ex;
                // The dialog is modal, so the setVisible call inside this does not return until
                // the dialog is closed.
                aError.initializeAndShow();
            }
        });

    }

    /**
     * Creates a modal error dialog owned by the given frame
     *
     */
    private AlchemistError(Frame parent) {
        // The second argument makes the dialog modal, blocking input to its owner until it is
        // closed.
        errorDialog = new JDialog(parent, true);        
    }
    
    private AlchemistError(Dialog parent) {
        errorDialog = new JDialog(parent, true);
    }
    
    private AlchemistError() {       
        // This dialog has no owner, so modality is switched on in a separate call.
        errorDialog = new JDialog();
        errorDialog.setModal(true);
    }

    /** Loads image files */
    private void loadImages() {
        // Only the first dialog to be shown loads the image; waiting on the MediaTracker makes it
        // fully loaded before the icon panel first paints it, and an interrupted wait is ignored,
        // leaving the image possibly still loading.
        if (errorIcon == null) {
            MediaTracker mediaTracker = new MediaTracker(errorDialog);
            // The resource path is resolved relative to this class's package on the classpath.
            errorIcon = errorDialog.getToolkit().getImage(getClass().getResource("images/critical_error.gif"));
            mediaTracker.addImage(errorIcon, 0);
            try {
                mediaTracker.waitForAll();
            } catch (InterruptedException e) {
                // Nothing to do
            }
        }
    }

    private void initializeAndShow() {
        loadImages();
        errorDialog.setSize(new Dimension(400, 130));
        // Building the content pane here runs every lazy getter, so buttDetails, txtErrorDesc and
        // txtError exist before the lines below use the fields directly; moving those lines above
        // this call would dereference null.
        errorDialog.setContentPane(getPnlContainer());
        errorDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        errorDialog.setLocationRelativeTo(null);
        errorDialog.setTitle("Alchemist Error");

        // Details needs a stack trace to show, so the button is hidden for message-only errors.
        buttDetails.setVisible(exception != null);
        if (exception != null) {
            // printStackTrace writes into an in-memory buffer; closing the writer flushes it so
            // toString sees the whole trace.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(bos);
            exception.printStackTrace(writer);
            writer.close();
            String message = bos.toString();
            txtErrorDesc.setText(message);
            // An explicit message wins; otherwise the exception's own message is used, and if that
            // is null too the bold message line stays empty.
            if (this.errorMessage == null) {
                this.errorMessage = exception.getMessage();
            }
        }
        
        if (errorMessage != null) {
            txtError.setText(errorMessage);
        }

        // Because the dialog is modal, this blocks until Close or the window's close button
        // disposes it.
        errorDialog.setVisible(true);

    }

    /**
     * This method initializes txtErrorDesc
     * 
     * @return javax.swing.JTextPane
     */
    private JTextPane getTxtErrorDesc() {
        if (txtErrorDesc == null) {
            txtErrorDesc = new JTextPane();
            txtErrorDesc.setEditable(false);
            txtErrorDesc.setOpaque(false);
            txtErrorDesc.setVisible(true);
        }
        return txtErrorDesc;
    }

    /**
     * This method initializes pnlTop
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlTop() {
        if (pnlTop == null) {
            pnlTop = new JPanel();
            pnlTop.setLayout(new BorderLayout());
            pnlTop.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            pnlTop.add(getTxtError(), BorderLayout.NORTH);
        }
        return pnlTop;
    }

    /**
     * This method initializes buttDetails
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtDetails() {
        if (buttDetails == null) {
            buttDetails = new JButton();
            buttDetails.setText("Details");
            buttDetails.setVisible(true);
            buttDetails.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // First press (removed true): the top panel moves to NORTH and the scroll pane
                    // takes CENTER, expanding the trace; second press removes both and puts the
                    // top panel alone back in CENTER. pnlTop is removed and re-added each time
                    // because a BorderLayout region holds one component.
                    if (!removed) {
                        pnlMessage.remove(scrlpErrorDesc);
                        pnlMessage.remove(pnlTop);
                        pnlMessage.add(pnlTop, BorderLayout.CENTER);
                    } else {
                        pnlMessage.remove(pnlTop);
                        pnlMessage.add(scrlpErrorDesc, BorderLayout.CENTER);
                        pnlMessage.add(pnlTop, BorderLayout.NORTH);
                    }
                    removed = !removed;
                    // Reinstalls the look and feel across the container, which also lays out and
                    // repaints the swapped children.
                    pnlContainer.updateUI();
                }
            });
        }
        return buttDetails;
    }
    
   

    /**
     * This method initializes pnlContainer
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlContainer() {
        if (pnlContainer == null) {
            pnlContainer = new JPanel();
            pnlContainer.setLayout(new BorderLayout());
            pnlContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            pnlContainer.add(getPnlButtons(), BorderLayout.EAST);
            pnlContainer.add(getPnlIcon(), BorderLayout.WEST);
            pnlContainer.add(getPnlMessage(), BorderLayout.CENTER);
        }
        return pnlContainer;
    }

    /**
     * This method initializes buttOk
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtOk() {
        if (buttOk == null) {
            buttOk = new JButton();
            buttOk.setText("Close");
            buttOk.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Disposing the dialog ends the modal setVisible call in initializeAndShow.
                    errorDialog.dispose();
                }
            });
        }
        return buttOk;
    }

    /**
     * This method initializes pnlButtons
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlButtons() {
        if (pnlButtons == null) {
            pnlButtons = new JPanel();
            // The getPnlButtons call here returns the panel just assigned, since the field is no
            // longer null, so the BoxLayout stacks Close above Details.
            pnlButtons.setLayout(new BoxLayout(getPnlButtons(), BoxLayout.Y_AXIS));
            pnlButtons.add(getButtOk(), null);
            pnlButtons.add(getButtDetails(), null);
        }
        return pnlButtons;
    }

    /**
     * This method initializes pnlIcon
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlIcon() {
        if (pnlIcon == null) {
            pnlIcon = new JPanel() {

                private static final long serialVersionUID = -7272715283502135747L;

                /*
                 * (non-Javadoc)
                 * @see javax.swing.JPanel#paintComponent(java.awt.Graphics)
                 */
                @Override
                public void paintComponent(Graphics g) {
                    // The icon is drawn before super.paintComponent; since the panel is made
                    // non-opaque below, the superclass does not fill its background over the icon.
                    g.drawImage(errorIcon, 5, 5, null);
                    super.paintComponent(g);
                }

            };
            // Width is fixed at 42 pixels, room for the icon drawn at x 5, while BorderLayout's
            // WEST region stretches the height to fit the dialog.
            pnlIcon.setMaximumSize(new java.awt.Dimension(42, 32767));
            pnlIcon.setPreferredSize(new java.awt.Dimension(42, 10));
            pnlIcon.setMinimumSize(new java.awt.Dimension(42, 10));
            pnlIcon.setOpaque(false);
        }
        return pnlIcon;
    }

    /**
     * This method initializes pnlMessage
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlMessage() {
        if (pnlMessage == null) {
            pnlMessage = new JPanel();
            pnlMessage.setLayout(new BorderLayout());
            // The scroll pane and its text pane are built now so initializeAndShow can write the
            // trace into txtErrorDesc, but only the top panel is added; the trace stays out of the
            // layout until Details is pressed.
            pnlMessage.add(getPnlTop(), BorderLayout.CENTER);
            scrlpErrorDesc = getScrlpErrorDesc();
        }
        return pnlMessage;
    }

    /**
     * This method initializes scrlpErrorDesc
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrlpErrorDesc() {
        if (scrlpErrorDesc == null) {
            scrlpErrorDesc = new JScrollPane(getTxtErrorDesc());
            // The outer empty border spaces the trace from its neighbours and the inner lowered
            // bevel frames it.
            scrlpErrorDesc.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
        }
        return scrlpErrorDesc;
    }

    /**
     * This method initializes txtError
     * 
     * @return javax.swing.JTextPane
     */
    private JTextPane getTxtError() {
        if (txtError == null) {
            txtError = new JTextPane();
            txtError.setOpaque(false);
            txtError.setEditable(false);
            txtError.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.BOLD, 11));
        }
        return txtError;
    }

}
