/*
 * Connects a MolPanel to JavaHelp through named callbacks. "setMolPanel" has to come first,
 * because initJavaHelp reads the help set location from the panel. "doJavaHelp" loads the help set
 * and creates the broker on its first call only, and the later commands display help, set the
 * topic, return the broker or attach help to a button through that broker.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.util.FindCodeBase;

import java.net.URL;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.MainWindow;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class JavaHelp implements CallbackIface {
    MolPanel    molPanel    = null;
    HelpSet     helpSet     = null;
    HelpBroker  helpBroker  = null;
    MainWindow  mainWindow  = null;
    
    
    
    public Object callback (String method, Object arg) {
        if (method.equals("setMolPanel")) {
            molPanel  = (MolPanel)arg;
        } else if (method.equals("doJavaHelp")) {
            if (helpBroker == null) {
                initJavaHelp();
            }
        } else if (method.equals("setDisplayed")) {
            updateActivationWindow();
            helpBroker.setDisplayed(Boolean.TRUE.equals(arg));
        } else if (method.equals("setHelpID")) {
            helpBroker.setCurrentID(arg.toString());
        } else if (method.equals("getHelpBroker")) {
            return helpBroker;
        } else if (method.equals("enableHelpOnButton")) {
            // The argument has to be a two-element array: the component, then its help ID.
            JComponent component = (JComponent)((Object[])arg)[0];
            String     helpID = ((Object[])arg)[1].toString();
            helpBroker.enableHelpOnButton(component, helpID, helpSet);
        }
        return null;
    } // end of callback(String, Object)

    protected void initJavaHelp() {
        try {
            ClassLoader cl = JavaHelp.class.getClassLoader();
            URL url = null;
            // Under Java Web Start the help set is located through FindCodeBase using a leading
            // slash; otherwise HelpSet.findHelpSet searches this class's loader.
            if (Environment.JAVAWEBSTART) {
                url = FindCodeBase.getResource(getClass(), "/"+molPanel.getHelpSetLocation());
            } else {
                url = HelpSet.findHelpSet(cl, molPanel.getHelpSetLocation());
            }
            helpSet = new HelpSet(null, url);
            helpBroker = helpSet.createHelpBroker();
            // Binds the help key on the panel to the "Sketch" help ID.
            helpBroker.enableHelpKey(molPanel,"Sketch", helpSet);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("API Help Set not found");
        }
    } // end of initJavaHelp()

    private void updateActivationWindow() {
        // workaround to ensure help is associated with parent frame or dialog
        if (helpBroker instanceof DefaultHelpBroker) {
            ((DefaultHelpBroker)helpBroker).setActivationWindow
                (SwingUtilities.getWindowAncestor(molPanel));
        }
    } // end of updateActivationWindow()

} // end of class JavaHelp
