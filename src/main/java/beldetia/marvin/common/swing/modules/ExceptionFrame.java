package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error (or a warning) to the user: its message, and the details or
 * the stack trace of its exception below. Driven by callbacks:
 * {@code setMessage}, {@code setException}, {@code setDetails},
 * {@code setIsWarning} and {@code show} with the parent component.
 */
public class ExceptionFrame implements CallbackIface {

    private String message;
    private Throwable exception;
    private String details;
    private boolean warning;

    public Object callback(String method, Object arg) {
        if (method.equals("setMessage")) {
            message = (String)arg;
        } else if (method.equals("setException")) {
            exception = (Throwable)arg;
        } else if (method.equals("setDetails")) {
            details = (String)arg;
        } else if (method.equals("setIsWarning")) {
            warning = ((Boolean)arg).booleanValue();
        } else if (method.equals("show")) {
            show((Component)arg);
        }
        return null;
    }

    private void show(Component parent) {
        String text = details;
        if (exception != null) {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            text = sw.toString();
            System.err.print(text);
        }
        String msg = message != null ? message
                : exception != null ? exception.toString() : "";
        Object content = msg;
        if (text != null && text.length() > 0) {
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            JScrollPane sp = new JScrollPane(area);
            sp.setPreferredSize(new Dimension(500, 200));
            content = new Object[] {msg, sp};
        }
        JOptionPane.showMessageDialog(parent, content, warning ? "Warning" : "Error",
                warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }
}
