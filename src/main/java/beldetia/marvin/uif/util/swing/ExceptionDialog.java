package beldetia.marvin.uif.util.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error with its message and its stack trace.
 */
public final class ExceptionDialog {

    private ExceptionDialog() {
    }

    public static void showErrorDialog(Window parent, String title, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        JTextArea details = new JTextArea(trace.toString());
        details.setEditable(false);
        details.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(details);
        scrollPane.setPreferredSize(new Dimension(480, 200));
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.ERROR_MESSAGE);
    }
}
