package beldetia.marvin.uif.util.swing;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.resource.BundleUtil;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import com.jgoodies.forms.factories.ButtonBarFactory;

/**
 * Base of the modal dialogs: subclasses build the content and the button bar; the dialog is
 * built when first opened. Escape and closing the window cancel it.
 */
public abstract class AbstractDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final String CANCEL_KEY = "cancel";

    private boolean canceled;

    private boolean built;

    private Action okAction;

    private Action cancelAction;

    private Action closeAction;

    public AbstractDialog(Frame owner) {
        super(owner, true);
        init();
    }

    public AbstractDialog(Dialog owner) {
        super(owner, true);
        init();
    }

    private void init() {
        ResourceBundle bundle = BundleUtil.getBundle(AbstractDialog.class.getName(), AbstractDialog.class);
        okAction = new DialogAction(bundle.getString("ok.name"), 0);
        cancelAction = new DialogAction(bundle.getString("cancel.name"), 1);
        closeAction = new DialogAction(bundle.getString("close.name"), 2);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CANCEL_KEY);
        getRootPane().getActionMap().put(CANCEL_KEY, cancelAction);
    }

    /**
     * Builds the main part of the dialog.
     */
    protected abstract JComponent buildContentPanel();

    /**
     * Builds the buttons at the bottom of the dialog.
     */
    protected abstract JComponent buildButtonBar();

    protected Action getOKAction() {
        return okAction;
    }

    protected Action getCancelAction() {
        return cancelAction;
    }

    protected Action getCloseAction() {
        return closeAction;
    }

    protected JComponent buildOKCancelButtonBar() {
        JButton ok = new JButton(getOKAction());
        JButton cancel = new JButton(getCancelAction());
        getRootPane().setDefaultButton(ok);
        return ButtonBarFactory.buildOKCancelBar(ok, cancel);
    }

    protected JComponent buildCloseButtonBar() {
        return buildCloseButtonBar(true);
    }

    /**
     * @param defaultButton whether the close button becomes the default button
     */
    protected JComponent buildCloseButtonBar(boolean defaultButton) {
        JButton close = new JButton(getCloseAction());
        if (defaultButton) {
            getRootPane().setDefaultButton(close);
        }
        return ButtonBarFactory.buildCloseBar(close);
    }

    /**
     * Called when the dialog is accepted; the default does nothing.
     */
    public void apply() {
    }

    /**
     * Applies the changes and closes the dialog.
     */
    public void doOk() {
        apply();
        canceled = false;
        close();
    }

    public void doCancel() {
        canceled = true;
        close();
    }

    private void build() {
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(buildContentPanel(), BorderLayout.CENTER);
        JComponent buttonBar = buildButtonBar();
        if (buttonBar != null) {
            content.add(buttonBar, BorderLayout.SOUTH);
        }
        setContentPane(content);
        pack();
        setLocationRelativeTo(getOwner());
        built = true;
    }

    /**
     * Builds the dialog if needed and shows it; returns when the dialog is closed.
     */
    public void open() {
        if (!built) {
            build();
        }
        canceled = true;
        setVisible(true);
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    /**
     * @return true unless the dialog was closed with OK or Close
     */
    public boolean isCanceled() {
        return canceled;
    }

    public boolean canceled() {
        return isCanceled();
    }

    private class DialogAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final int kind;

        DialogAction(String name, int kind) {
            LabelInfo.configure(this, name);
            this.kind = kind;
        }

        public void actionPerformed(ActionEvent e) {
            if (kind == 0) {
                doOk();
            } else if (kind == 1) {
                doCancel();
            } else {
                canceled = false;
                close();
            }
        }
    }
}
