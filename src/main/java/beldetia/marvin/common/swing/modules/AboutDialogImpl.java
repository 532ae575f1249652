package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.AboutDialog;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The "about" dialog: program name and version, the Java and operating
 * system versions, and optionally the graphics (OpenGL) data.
 */
public class AboutDialogImpl implements AboutDialog {

    private Window parent;
    private String programName = "";
    private String version = "";
    private String graphicsData;

    public void setParent(Window parent) {
        this.parent = parent;
    }

    public void setProgramName(String name) {
        programName = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets the graphics data shown too.
     * @param data the text
     */
    public void setGraphicsData(String data) {
        graphicsData = data;
    }

    public void show() {
        StringBuffer sb = new StringBuffer();
        sb.append(programName).append(' ').append(version).append("\n\n");
        sb.append("Java ").append(System.getProperty("java.version"))
          .append(" (").append(System.getProperty("java.vendor")).append(")\n");
        sb.append("Java VM ").append(System.getProperty("java.vm.name")).append(' ')
          .append(System.getProperty("java.vm.version")).append('\n');
        sb.append("OS ").append(System.getProperty("os.name")).append(' ')
          .append(System.getProperty("os.version")).append(" (")
          .append(System.getProperty("os.arch")).append(")\n");
        if (graphicsData != null) {
            sb.append('\n').append(graphicsData).append('\n');
        }
        JTextArea text = new JTextArea(sb.toString());
        text.setEditable(false);
        JOptionPane.showMessageDialog(parent, new JScrollPane(text), "About " + programName,
                JOptionPane.INFORMATION_MESSAGE);
    }
}
