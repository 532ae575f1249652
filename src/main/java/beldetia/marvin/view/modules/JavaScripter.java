/*
 * Lets a program call browser JavaScript through a delegate module that is loaded only when the
 * browser's JavaScript bridge class exists. The class looks up the JSObject class once, when it is
 * initialized, and keeps any failure. modfunc sorts its argument by type: a callback and an error
 * display are only stored, an Applet causes the delegate to be loaded once and handed the applet,
 * and a String is forwarded to the delegate. The delegate exists only after an Applet has been
 * passed, so strings sent before that have nowhere to go.
 */
package beldetia.marvin.view.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;

/**
 * <code>JavaScripter</code> simplifies Netscape javascript function calling.
 * The actual calls are delegated to the dynamically loaded
 * <code>view.NetscapeJavaScripter</code> module.
 */
public class JavaScripter extends MarvinModule implements Runnable {

  /**
   * Set once in the static block: the JSObject class, or null when loading it threw, in which case
   * the next field holds what was thrown.
   */
  private static final Class nsJSObjectClass;
  private static final Throwable nsJSObjectFailed;
  static {
    // Local temporaries let each final field be assigned exactly once after the try/catch.
    Class _nsJSObjectClass = null;
    Throwable _nsJSObjectFailed = null;
    try {
      _nsJSObjectClass = Class.forName("netscape.javascript.JSObject");
    } catch (Throwable t) {
      _nsJSObjectFailed = t;
    }
    nsJSObjectClass  = _nsJSObjectClass;
    nsJSObjectFailed = _nsJSObjectFailed;
  }



  /**
   * Delegate created on the first Applet and reused for every later script.
   */
  private MarvinModule jscripter = null;
  /**
   * Last script queued while a viewer is set, read by run().
   */
  private String jsScript = null;
  private CallbackIface viewer = null;
  private ErrorDisplay errorDisplay;


  public JavaScripter() {}


  /**
   * Executes the Javascript function set previously by 
   * {@link #modfunc(Object) modfunc(String)}.
   */
  public void run() {
    if (jscripter != null) {
      jscripter.modfunc(jsScript);
    }
  }


  public Object modfunc(Object obj) {
    if (obj instanceof CallbackIface) {
      viewer = (CallbackIface)obj;
    } else if (obj instanceof ErrorDisplay) {
      errorDisplay = (ErrorDisplay)obj;
    } else if (obj instanceof Applet) {
      // Only the first applet loads the delegate; later applets are ignored.
      if (jscripter == null) {
        // Uses errorDisplay, so an ErrorDisplay must be passed before an Applet when the bridge
        // class failed to load.
        if (nsJSObjectClass == null) {
          errorDisplay.error("Sorry, applets cannot call JavaScript functions in this\nweb browser.\n\nPlease try another. These are known to work:\n- Netscape Navigator 3 or later\n- MS Explorer 4 or later", nsJSObjectFailed);
          return null;
        }
        jscripter = (MarvinModule)MarvinModule.load("view.NetscapeJavaScripter", null);
        jscripter.modfunc(obj);
      }
    } else if (obj instanceof String) {
      String script = (String)obj;
      if (viewer != null) {
        // With a viewer set, the script is evaluated in a separate thread.
        final String js = script.substring(3);
        this.jsScript = js;
        // Evaluating on a new thread lets modfunc return before the script has run.
        Thread evalThread = new Thread(new Runnable() {
          public void run() {
            if (jscripter != null) {
              jscripter.modfunc(js);
            }
          }
        }, "evalThread");
        evalThread.start();
      } else {
        jscripter.modfunc(script.substring(3));
      }
    }
    return null;
  }

}
