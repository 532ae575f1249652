/*
 * Decides whether the running JVM is acceptable, using system properties captured once when the
 * class loads. getJavaVersionErrorString maps the VM name, Java version, OS and architecture to an
 * error message or null. checkJava turns that message into a RuntimeException unless checking was
 * switched off, either by the beldetia.disable.java.checking property or by a yes on the console
 * in confirmDisableChecking. When given a window owner, confirmDisableChecking shows a Swing
 * dialog built from the inner AskForm panel instead of asking on the console.
 */
package beldetia.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Checks the supported Java platform.</p>
 * <p>You can switch off this Java checking by setting the
 * property <b>beldetia.disable.java.checking</b> to <b>true</b>.
 */
public class SupportedPlatform {
    /**
     * Read from the system property in the static block, and set to true by a yes on the console
     * in confirmDisableChecking; nothing here sets it back to false.
     */
    private static boolean
        BELDETIA_DISABLE_JAVA_CHECKING = false;  // Java checking won't be disabled by default

    /**
     * Copies of os.name, os.arch, java.vm.name and java.version taken in the static block;
     * getJavaVersionErrorString compares these, not the live properties.
     */
    private static String
        os = null, arch = null, vmname = null, jver = null;

    private static boolean DEBUG = false;

    static {
        os = System.getProperty("os.name");
        arch = System.getProperty("os.arch");
        vmname = System.getProperty("java.vm.name");
        jver = System.getProperty("java.version");
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case, so an unset property or any other text leaves checking on.
        BELDETIA_DISABLE_JAVA_CHECKING = Boolean.getBoolean("beldetia.disable.java.checking");
        DEBUG = Boolean.getBoolean("beldetia.debug");
        // Runs during class loading, after the flag is read, so the printed flag value matches the
        // property.
        if (DEBUG) {
            printPlatformInfo();
        }
    }

    /**
     * @return true if Java checking is enabled, false if it is switched off
     */
    public static boolean isJavaCheckingEnabled() {
        return !BELDETIA_DISABLE_JAVA_CHECKING;
    }

    /**
     * Checks the support of the current Java platform.
     * @throws java.lang.RuntimeException If Java checking is enabled and
     *         Java is not supported.
     */
    public static void checkJava() throws RuntimeException {
        if (isJavaCheckingEnabled()) {
            String err = getJavaVersionErrorString();
            if (err != null) {
                throw new RuntimeException(err);
            }
        }
    }

    private static boolean isSupportedJava() {
        // Applies the same test as checkJava but ignores the disable flag.
        return getJavaVersionErrorString() == null;
    }

    private static void printPlatformInfo() {
        // These locals shadow the static fields and re-read the properties; os.version and the
        // vendor values are printed in addition.
        String os = System.getProperty("os.name");
        System.err.println("os:"+os);
        String arch = System.getProperty("os.arch");
        System.err.println("arch:"+arch);
        String osver = System.getProperty("os.version");
        System.err.println("os version:"+osver);
        String jver = System.getProperty("java.version");
        System.err.println("java version:"+jver);
        String jvendor = System.getProperty("java.vendor");
        System.err.println("java vendor:"+jvendor);
        System.err.println("java.vm.name:"+System.getProperty("java.vm.name"));
        System.err.println("java.vm.vendor:"+System.getProperty("java.vm.vendor"));
        System.err.println("beldetia.disable.java.checking:"+System.getProperty("beldetia.disable.java.checking"));
        System.err.println("SupportedPlatform.BELDETIA_DISABLE_JAVA_CHECKING:"+BELDETIA_DISABLE_JAVA_CHECKING);
    }

    /**
     * Gets the error message of a Java version. If the Java version has no problem, it returns null.
     * @return the error message of the current Java version or null if the Java version has no problem.
     *         The error message describes which Java version is not supported.
     */
    public static String getJavaVersionErrorString() {
        // Only VM names starting with "Java HotSpot(TM)" pass; any other VM gets the non-supported
        // message whatever its version.
        if (vmname.startsWith("Java HotSpot(TM)")) {
            // Versions are judged by string prefix: "1.4.2_10" passes, while "1.4.1_07" and
            // "1.3.1" fail.
            boolean supported = (!jver.startsWith("1.0") && !jver.startsWith("1.1") &&
                !jver.startsWith("1.2") && !jver.startsWith("1.3") &&
                !jver.startsWith("1.4.0") && !jver.startsWith("1.4.1"));
            // The Linux checks run before supported is consulted, so a listed build, such as
            // 1.6.0_03 on arch 386, gets the buggy message even though its prefix passes.
            if (os.startsWith("Linux")) {
                if (arch.equals("amd64") && jver.equals("1.6.0_06") &&
                        vmname.equals("Java HotSpot(TM) 64-Bit Server VM")) {
                    return "Buggy Java version: Java 1.6.0_06 64-bit Server VM for Linux amd64";
                } else if (jver.equals("1.6.0_03") && arch.equals("386")) {
                    return "Buggy Java version: Java 1.6.0_03 for Linux x86 32bit";
                }
            }
            if (supported) {
                return null;
            }
            return "Deprecated Java version:"+jver;
        }

        return "Non supported Java VM type:"+vmname;
    }

    /**
     * A null container selects the console path; any other container goes to askForm, which leaves
     * the flag unchanged.
     */
    public void confirmDisableChecking(Container cont) {
        String question = "Would you like to switch off Java checking?";

        if (cont == null) {
            if (askQuestion(question, false)) {
                BELDETIA_DISABLE_JAVA_CHECKING = true;
            }
            askQuestion("Ask it again?", false);
        } else {
            askForm(cont, question);
        }

    }

    private void askForm(Container cont, String question) {
        JDialog dialog;

        // JDialog needs a Dialog or Frame owner; any other container returns without showing
        // anything.
        if (cont instanceof Dialog) {
            dialog = new JDialog((Dialog)cont);
        } else if (cont instanceof Frame) {
            dialog = new JDialog((Frame)cont);
        } else {
            return;
        }

        dialog.setTitle("Confirmation");
        // DISPOSE_ON_CLOSE releases the dialog's resources when its window is closed.
        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        AskForm afm = new AskForm(question);
        dialog.getContentPane().add(afm);
        dialog.pack();
        // A JDialog built with just an owner is not modal, so this call returns at once and the
        // message below prints while the dialog is still open.
        dialog.setVisible(true);
        System.err.println("dialog is visible");

        return;
    }

    /**
     * defAnswer only picks the letter shown in the prompt; the result is true only for "y" or
     * "yes" in any case, and false for other text, end of input or a read error.
     */
    private static boolean askQuestion(String question, boolean defAnswer) {
        System.out.println(question);

        String defString = (defAnswer) ? "Y" : "N";
        System.out.print("Choose Y/N (default "+defString+"):");

        // Wraps System.in afresh on each call; any input this reader buffers beyond the line it
        // reads is not seen by later calls.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String answer = null;

        try {
            answer = br.readLine();
        } catch (IOException ioex) {
            System.err.println("Input read failed.");
        }

        boolean basw = false;

        if (answer != null && (answer.toLowerCase().equals("y") || answer.toLowerCase().equals("yes"))) {
            basw = true;
        }

        return basw;
    }

    public static void main(String[] args) throws Throwable {
        // The JFrame serves only as the dialog's owner and is never shown; since the dialog is not
        // modal, checkJava runs without waiting for an answer.
        new SupportedPlatform().confirmDisableChecking(new JFrame());

        // Throws a RuntimeException carrying the message when checking is on and the JVM fails the
        // test.
        checkJava();
        System.err.println("Current Java is supported by BeldeTia.");
    }

    ///////////////////////////////////////////////

    private class AskForm extends JPanel implements ActionListener {
        /**
         * Text shown in the dialog's label.
         */
        private String question = null;

        public AskForm(String question) {
            this.question = question;
            initGUI();
        }

        private void initGUI() {
            JPanel mainpan = new JPanel();
            // Two rows: the question label above the checkbox.
            GridLayout gl = new GridLayout(2, 1);
            mainpan.setLayout(gl);

            JLabel label = new JLabel(question);

            JCheckBox checkbox = new JCheckBox("Do not ask again");

            mainpan.add(label);
            mainpan.add(checkbox);

            JPanel controlpan = new JPanel();
            controlpan.setLayout(new FlowLayout());

            JButton yB = new JButton("Yes");
            // Both buttons report to actionPerformed below, told apart by the action commands
            // "yes" and "no".
            yB.setActionCommand("yes");
            yB.addActionListener(this);
            controlpan.add(yB);

            JButton nB = new JButton("No");
            controlpan.add(nB);
            nB.setActionCommand("no");
            nB.addActionListener(this);

            this.setLayout(new BorderLayout());

            // The label and checkbox go at the top and the buttons in the centre.
            this.add(mainpan, BorderLayout.NORTH);
            this.add(controlpan, BorderLayout.CENTER);
        }

        public void actionPerformed(ActionEvent ae) {
            // Prints the pressed button's command, "yes" or "no", to standard error.
            System.err.println(ae.getActionCommand());
        }
    }
}
