/*
 * Shows errors and warnings for a Swing user interface by loading an exception frame module
 * through MarvinModule and feeding it the message, throwable or details, and the parent component
 * through named callbacks. An error with the same message as the previous one is dropped if it
 * arrives less than two seconds after it. Security exceptions go to firewallError, whether they
 * are passed in or raised while loading the frame. When an applet is present, firewallError opens
 * a help page in a new browser window, at most once per burst of errors spaced under five seconds
 * apart. An incompatible class change error is shown only once per instance, in a dialog on the
 * event dispatch thread.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.EventQueue;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class SwingErrorDisplay implements ErrorDisplay {

  private Component theComponent;
  private JApplet theApplet;
  private HourglassHandler theHourglassHandler;

  /**
   * Zero until the first firewall error. It is updated on every report, including suppressed ones.
   */
  private long lastFirewallErrorTime = 0;
  private boolean incompatibleClassErrorDisplayed = false;

  /**
   * These two fields hold the time and text of the last non-null error message, which
   * error(String, Throwable) uses to drop repeats.
   */
  private long lastErrorTime = 0;
  private String lastErrorMessage = null;

  /**
   * The constructor is package-private, so only code in this package creates instances; applet may
   * be null, and then firewall errors only print a stack trace.
   */
  SwingErrorDisplay(Component comp, JApplet applet, HourglassHandler hourglassHandler) {
    theComponent = comp;
    theApplet = applet;
    theHourglassHandler = hourglassHandler;
  }

  public void error(String msg, Throwable ex) {
    long time = System.currentTimeMillis();
    long dt = time - lastErrorTime;
    if (null != msg) {
      // Example: the same message at 0 ms and 1500 ms drops the second one and moves the timestamp
      // to 1500, so a third at 3000 ms (dt 1500) is dropped too. A null message skips the check
      // entirely and is always shown.
      if (null != lastErrorMessage && lastErrorMessage.equals(msg) && dt < 2000) {
        // Ha ugyanaz ujabb error jelentkezett a ket masodpercen belul,
        // akkor ignoraljuk.
        lastErrorTime = time;
        return; 
      }
      lastErrorTime = time;
      lastErrorMessage = msg;
    }
    try {
      // A frame is loaded on every call, and it receives its message and exception before show is
      // called.
      CallbackIface exceptionFrame = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame", theHourglassHandler);
      exceptionFrame.callback("setMessage", msg);
      exceptionFrame.callback("setException", ex);
      exceptionFrame.callback("show", theComponent);
    } catch (SecurityException sex) {
      firewallError(sex, null);
    } catch (IncompatibleClassChangeError err) {
      incompatibleClassChangeError(err);
    }
  }

  /**
   * Any other throwable is reported with its own message; if that message is null, the duplicate
   * check is skipped.
   */
  public void error(Throwable t) {
    if (!(t instanceof SecurityException) && !(t instanceof IncompatibleClassChangeError)) {
      error(t.getMessage(), t);
    } else if (t instanceof SecurityException) {
      firewallError((SecurityException)t, null);
    } else if (t instanceof IncompatibleClassChangeError) {
      incompatibleClassChangeError((IncompatibleClassChangeError)t);
    }
  }

  public void warning(String msg, String details) {
    try {
      CallbackIface exceptionFrame = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame", theHourglassHandler);
      exceptionFrame.callback("setMessage", msg);
      // Warnings go through the same frame, flagged as warnings before show, and are never
      // deduplicated.
      exceptionFrame.callback("setIsWarning", Boolean.TRUE);
      exceptionFrame.callback("setDetails", details);
      exceptionFrame.callback("show", theComponent);
    } catch (SecurityException sex) {
      firewallError(sex, null);
    } catch (IncompatibleClassChangeError err) {
      incompatibleClassChangeError(err);
    }
  }

  /**
   * Reports an incompatible class change error on the event dispatch thread.
   */
  private void incompatibleClassChangeError(IncompatibleClassChangeError ex) {
    // The flag is set before anything is shown, so only the first such error per instance is
    // printed and displayed.
    if (incompatibleClassErrorDisplayed) return; // prevent this kind of error message to occur multiple times
    incompatibleClassErrorDisplayed = true;
    System.err.println("Incompatible classes. Check your CLASSPATH.");
    ex.printStackTrace();
    // The dialog must run on the event dispatch thread, so from any other thread it is queued; on
    // the dispatch thread the modal dialog blocks the caller.
    if (EventQueue.isDispatchThread()) {
      incompatibleClassChangeError2();
    } else {
      EventQueue.invokeLater(
        new Runnable() {
          public void run() {
            incompatibleClassChangeError2();
          }
        }
        );
    }
  }

  private void incompatibleClassChangeError2() {
    String msg = "I loaded a class file that is incompatible with me.\n" + "You might have the Marvin class library in your CLASSPATH,\n" + "and it interferes with my classes.\n" + "Please do not use global CLASSPATH settings!";
    String title = "Incompatible class loaded";
    JOptionPane.showMessageDialog(null,msg, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Firewall error.
   */
  public void firewallError(SecurityException sex, String protocol) {
    sex.printStackTrace();
    // Without an applet, there is no browser context and only the stack trace is printed.
    if (null != theApplet) {
      URL base = theApplet.getCodeBase();
      String file; 
      // An explicit protocol takes precedence over the code base protocol; "file" selects the
      // local file security page, and anything else selects the firewall page.
      if ((null == protocol && base.getProtocol().equals("file")) || (null != protocol && protocol.equals("file"))) {
        file = "beldetia/marvin/filesecurity.html";
      } else {
        file = "beldetia/marvin/firewall.html";
      }
      displayErrorInBrowser(file);
    }
  }

  private void displayErrorInBrowser(String file) {
    long time = System.currentTimeMillis();
    long dt = time - lastFirewallErrorTime;
    // Example: the first error (timestamp 0) opens the page. Errors 3000 ms and then 4000 ms later
    // are both suppressed, because each measures from the previous error rather than from the last
    // page shown.
    if (dt > 5000 || 0 == lastFirewallErrorTime) {
      try {
        // The page is resolved against the applet code base and opened in a new window.
        URL u = new URL(theApplet.getCodeBase(), file);
        theApplet.getAppletContext().showDocument(u, "_blank");
      } catch (MalformedURLException ex) {
        ex.printStackTrace();
      }
    }
    lastFirewallErrorTime = time;
  }
}
