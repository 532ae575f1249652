/*
 * Reads a small script language from a stream into a flat list of commands, each followed by its
 * argument objects, and later replays that list against a molecule painter's rendering transform.
 * modfunc sorts its argument by type: base URL, stream, ready-made code, index and panel are
 * stored, and a MolPainter starts playback on a new thread at once, so every other setting must
 * come first. Playback talks to the panel only through named callbacks, each passed the stored
 * index and one value. Nested scripts and molecule files are found relative to the base URL.
 */
package beldetia.marvin.view.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Interpreter of a very small RasMol-like script language.
 */
public class RasMolScripter extends MarvinModule
    implements Runnable, DispOptConsts {
  private URL baseURL = null;
  /**
   * Shared by all instances: style name to rendering index, filled by the static block and used
   * both when parsing and when playing back.
   */
  private static Hashtable styles = new Hashtable();
  private Vector scriptCode = new Vector();
  /**
   * Script names included during one load; they are cleared only when a new stream is loaded, so a
   * name met a second time in the same load is rejected as recursion.
   */
  private Vector nestedScriptNames = new Vector();
  // The code is contained as a sequence of tokens, each followed by its values
  // Tokens and values:
  // String="style", Boolean=true
  // String="rotate", double[]={<xyz>}, Double=angle[rad]
  // String="zoom", Double=mag[1=100%]
  // String="reset"
  // String="zap"
  // String="refresh"
  // String="center" Integer=atmnum[1..]
  // String="center" DPoint3=offset
  // String="center" Boolean=true
  // String="load", Molecule[]
  // String="delay", Integer=time in msec
  // String="echo", String=text

  private Integer indexObject = null;
  private MolPainter painter = null;
  private Thread thread = null;
  private CallbackIface molPanel;

  public RasMolScripter() { }


  public Object modfunc(Object obj) {
    if (obj instanceof URL) {
      baseURL = (URL)obj;
    } else if (obj instanceof Vector) {
      // Replaces the code without parsing, so the vector must follow the token layout below.
      scriptCode = (Vector)obj;
    } else if (obj instanceof InputStream) {
      // Both lists are cleared before parsing, and on failure the code is emptied so nothing
      // half-parsed is played; the exception is returned, not thrown.
      scriptCode.removeAllElements();   
      nestedScriptNames.removeAllElements();
      try {
	loadScript((InputStream)obj);
      } catch (Exception e) {
	scriptCode.removeAllElements();
	return e;
      }    
    } else if (obj instanceof Integer) {
      // Sent as the first argument of every panel callback.
      indexObject = (Integer)obj;
    } else if (obj instanceof CallbackIface) {
      molPanel = (CallbackIface)obj;
    } else if (obj instanceof MolPainter) {
      painter = (MolPainter)obj;
      // Replacing the thread field makes an earlier playback loop stop at its next command, since
      // the loop runs only while the field equals its own thread.
      thread = new Thread(this);
      thread.start();
    }
    return null;
  }


  public void run() {
    execScript();
  }


  private void execScript() {
    Thread currentThread = Thread.currentThread();
    // Every command edits this transform, which is written back with setRTransform at delay,
    // refresh, center and after the loop.
    CTransform3D transform = painter.getRTransform();
    CTransform3D tmptrans = new CTransform3D();
    // Scale of an identity transform, so zoom values are taken relative to the untransformed view.
    double scale0 = tmptrans.getScale();
    Enumeration enu = scriptCode.elements();
    DPoint3 rotO = new DPoint3();
    Object[] args = new Object[2];
args[0] = indexObject;
// The rotation center comes from the panel and is mapped through the current transform before use.
args[1] = rotO = new DPoint3();
molPanel.callback("rasmol_getCenter", args);
transform.transform(rotO);
    while(enu.hasMoreElements() && thread == currentThread) {

      String cmd = (String)enu.nextElement();
      if (cmd.equals("echo")) {
	System.out.println((String)enu.nextElement());
	continue;
      }

      if (cmd.equals("load")) {
        Molecule[] mols = (Molecule[])enu.nextElement();
args[1] = mols;
molPanel.callback("rasmol_load", args);
        continue;
      }
      if (cmd.equals("delay")) {
        int delay = ((Integer)enu.nextElement()).intValue();
        // The current transform is shown and repainted before sleeping, so each delay shows one
        // frame; an interrupt only ends the sleep early.
        painter.setRTransform(transform);
        molPanel.callback("rasmol_repaint", args);
        try {  
          Thread.sleep(delay);
        } catch (InterruptedException e) {}
        continue;
      }
      if (cmd.equals("zap")) {
        transform.setIdentity();
        molPanel.callback("rasmol_zap", args);
        continue;
      }
      if (cmd.equals("reset")) {
        transform.setIdentity();
        continue;
      }
      if (cmd.equals("refresh")) {
        painter.setRTransform(transform);
        molPanel.callback("rasmol_repaint", args);
        continue;
      }

      Integer ohilMethod;
      // A style takes effect only when its value is Boolean true; the index is shifted into the
      // rendering bits and set under the rendering mask.
      if ((ohilMethod = (Integer)styles.get(cmd)) != null) {
        int hilMethod = ohilMethod.intValue();
        Object value = enu.nextElement();
        if ((value instanceof Boolean) && ((Boolean)value).booleanValue()) {
          MolPainterCommon common = painter.getCommon();
          common.setDispopts(hilMethod << RENDERING_OFFSET, RENDERING_MASK);
        }
        continue;
      }

      if (cmd.equals("rotate")) {
        double[] o = (double[])enu.nextElement();
        double rradians = ((Double)enu.nextElement()).doubleValue();
        // A fresh rotation about the current center is built, combined with the transform through
        // mul, and copied back.
        tmptrans.setIdentity();
	tmptrans.setRotation(o[0], o[1], o[2], rradians);
	tmptrans.setRotationCenter(rotO);
        tmptrans.mul(transform);
	transform.set(tmptrans);
        continue;
      } 
      if (cmd.equals("zoom")) {
        double scale = ((Double)enu.nextElement()).doubleValue();
        tmptrans.setIdentity();
	// The factor is the wanted absolute scale over the current one: with the current scale at
	// twice scale0, zoom 150 stores 1.5 and gives 1.5 / 2 = 0.75.
	tmptrans.setScale(scale * scale0 / transform.getScale());
	tmptrans.setRotationCenter(rotO);
        tmptrans.mul(transform);
	transform.set(tmptrans);
        continue;
      } 
      if (cmd.equals("center")) {
        Molecule molecule;
molecule = (Molecule)molPanel.callback("rasmol_getM", args);
        Object value = enu.nextElement();
        if (value instanceof Integer) { // Atom number to center on
          // Script atom numbers start at 1, while getAtom takes a 0-based index.
          int anum = ((Integer)value).intValue() - 1;
          rotO = molecule.getAtom(anum).getLocation();
        } else {
          // Without an atom number the center is the molecule's center plus an optional offset.
          rotO = molecule.calcCenter();
          if (value instanceof DPoint3) { // Offset from center of molecule
            DPoint3 o = (DPoint3)value;
            rotO.x += o.x;
            rotO.y += o.y;
            rotO.z += o.z;
          }
        }
args[1] = rotO;
// The transform is pushed before the new center is reported, then the center is mapped into
// transformed space as at the start.
painter.setRTransform(transform);
molPanel.callback("rasmol_setCenter", args);
transform.transform(rotO);
        continue;
      } 
    }

    // After the last command, or a stop caused by a new thread, the final transform is shown once
    // more.
    painter.setRTransform(transform);
molPanel.callback("rasmol_repaint", args);

    return;
  }


  static {
    // Each style name maps to its array position, and "cpk" shares the spacefill index by undoing
    // the shift used during playback.
    for (int i = 0; i < RENDERING_STYLES.length; ++i) {
      styles.put(RENDERING_STYLES[i], new Integer(i));
    }
    styles.put("cpk", new Integer(SPACEFILL >> RENDERING_OFFSET));
  }

  /**
   * Returns false on "quit", which also stops every enclosing script; "exit" ends only the current
   * stream and returns true.
   */
  private boolean loadScript(InputStream istream) throws IOException {
    StreamTokenizer st = new StreamTokenizer(istream);
    // Line ends become tokens so echo can stop at them; elsewhere they have no text and are
    // skipped.
    st.eolIsSignificant(true);

    st.commentChar('#');
    int tt;
    while ((tt = st.nextToken()) != StreamTokenizer.TT_EOF) {
      String cmd = st.sval;
      // Numbers, line ends and punctuation that do not follow a command carry no text and are
      // ignored.
      if (cmd == null) {
        continue;
      }
      cmd = cmd.toLowerCase();
      if (cmd.equals("quit")) { // Do not run the rest of the code
	return false;
      }

      if (cmd.equals("exit")) { // Stop loading and execute the code until here
	break;
      }

      if (cmd.equals("reset") || cmd.equals("zap") || cmd.equals("refresh")) {
        scriptCode.addElement(cmd);
        continue;
      }

      if (cmd.equals("source") || cmd.equals("script")) {
        tt = st.nextToken();
        String scriptName = st.sval;
        if (nestedScriptNames.contains(scriptName)) {
          throw new IOException("Recursive nesting of scripts (\"" + scriptName + "\")");
        }
        nestedScriptNames.addElement(scriptName);
        URL scriptURL = new URL(baseURL, scriptName);
        URLConnection uconn = scriptURL.openConnection();
        InputStream istm = uconn.getInputStream();
        // A nested "quit" stops the outer script as well.
        if (loadScript(istm) == false) {
          return false;
        }
        continue;
      }

      if (cmd.equals("load")) {
        tt = st.nextToken();
        // Molecules are read in full while parsing, so playback only hands the stored array to the
        // panel.
        URL moluURL = new URL(baseURL, st.sval);
        URLConnection uconn = moluURL.openConnection();
        InputStream istream2 = uconn.getInputStream();
        MolInputStream inpInput = new MolInputStream(istream2);
        Vector molv = new Vector();
        MRecordImporter importer = MolLoader.createImporter(inpInput, null);
        Molecule molecule = new RgMolecule();
        try {
          while ((molecule = importer.readMol(null)) != null) {
            molv.addElement(molecule);
          }
        } catch(MRecordParseException e) {
          throw new MolFormatException(e);
        }
        Molecule[] mols = new Molecule[molv.size()];
        molv.copyInto(mols);

        scriptCode.addElement(cmd);
        scriptCode.addElement(mols);
        continue;
      }

      if (cmd.equals("delay")) {
        scriptCode.addElement(cmd);
        tt = st.nextToken();
        int delay;
        // Seconds with a default of 1: "delay 0.25" gives (int)(250 + 0.5) = 250 ms; a missing
        // number is pushed back to be read as the next command.
        if (tt != StreamTokenizer.TT_NUMBER) {
          st.pushBack();
          delay = 1000;
        } else {
          delay = (int)(1000 * st.nval + .5);
        }
        scriptCode.addElement(new Integer(delay));
        continue;
      }

      if (cmd.equals("echo")) {
        // Spaces, dots, minus signs and digits become ordinary characters so the text is copied as
        // written up to the line end or ';'; "echo hi there" gives ' ', "hi", ' ', "there", and
        // the leading space is dropped.
        st.ordinaryChar(' ');
        st.ordinaryChar('.');
        st.ordinaryChar('-');
        st.ordinaryChars('0', '9');
        boolean firstToken = true;
        StringBuffer sbuf = new StringBuffer();
        while ((tt = st.nextToken()) != StreamTokenizer.TT_EOF && 
            tt != StreamTokenizer.TT_EOL && tt != ';' && tt != '\n') {
          String s = (st.sval == null) ? String.valueOf((char)tt) : st.sval;
          if (firstToken && s.startsWith(" ")) {
            s = s.substring(1);
            firstToken = false;
          }
          sbuf.append(s);
        }
        // Restores spaces as whitespace and number parsing, which again makes digits, '.' and '-'
        // numeric.
        st.whitespaceChars(' ', ' ');
        st.parseNumbers();
        scriptCode.addElement("echo");
        scriptCode.addElement(sbuf.toString());
        continue;
      }

      Integer ohilMethod;
      // "on", "true" or a number turn the style on, and "off" or "false" store nothing; for cpk
      // and spacefill "temperature" and "user" also turn it on. Any other token is pushed back and
      // still turns it on, so a bare "wireframe" enables that style.
      if ((ohilMethod = (Integer)styles.get(cmd)) != null) {
        tt = st.nextToken();
        boolean addCmd = false;
        if (tt == StreamTokenizer.TT_WORD) {
          String s = st.sval.toLowerCase();
          if (s.equals("on") || s.equals("true")) {
            addCmd = true;
          } else if ((cmd.equals("cpk") || cmd.equals("spacefill")) && 
              (s.equals("temperature") || s.equals("user"))) {
            addCmd = true;
          } else if (!s.equals("off") && !s.equals("false")) {
            addCmd = true;
            st.pushBack();
          }
        } else if (tt == StreamTokenizer.TT_NUMBER) {
          addCmd = true;
        } else {
          addCmd = true;
          st.pushBack();
        }
        if (addCmd) {
          scriptCode.addElement(cmd);
          scriptCode.addElement(new Boolean(true));
        }
        continue;
      }

      if (cmd.equals("rotate")) {
        double[] o = readAxis(st);
        if (o == null) {
          throw new IOException("Axis not specified in rotate <axis> <angle>");
        }
        tt = st.nextToken();
        if (tt != StreamTokenizer.TT_NUMBER) {
          throw new IOException("Angle missing in rotate <axis> <angle>");
        }
        scriptCode.addElement("rotate");
        scriptCode.addElement(o);
        // Degrees are stored as radians: 90 becomes π/2.
        scriptCode.addElement(new Double(st.nval * Math.PI / 180));
        continue;
      } 
      if (cmd.equals("zoom")) {
        tt = st.nextToken();
        if (tt != StreamTokenizer.TT_NUMBER) {
          throw new IOException("Zoom value (percentage) missing in zoom <value>");
        }
        scriptCode.addElement("zoom");
        // A percentage is stored as a factor: 150 becomes 1.5.
        scriptCode.addElement(new Double(.01 * st.nval));
        continue;
      } 
      if (cmd.equals("center") || cmd.equals("centre")) {
        tt = st.nextToken();
        if (tt == StreamTokenizer.TT_NUMBER) {
          // Center on an atom
          scriptCode.addElement("center");
          // The atom number is rounded: 3.6 becomes atom 4.
          scriptCode.addElement(new Integer((int)(st.nval + .5)));
          continue;
        } else if (tt == '[') {
          IOException e = new IOException("Syntax error in " + cmd + " [x, y, z]");
          tt = st.nextToken();
          if (tt != StreamTokenizer.TT_NUMBER) {
            throw e;
          }
          DPoint3 o = new DPoint3();
          // Each bracket coordinate is divided by 250: [250, 0, -500] gives the offset (1, 0, -2).
          o.x = st.nval / 250;
          tt = st.nextToken();
          if (tt != ',') {
            throw e;
          }
          tt = st.nextToken();
          if (tt != StreamTokenizer.TT_NUMBER) {
            throw e;
          }
          o.y = st.nval / 250;
          tt = st.nextToken();
          if (tt != ',') {
            throw e;
          }
          tt = st.nextToken();
          if (tt != StreamTokenizer.TT_NUMBER) {
            throw e;
          }
          o.z = st.nval / 250;
          tt = st.nextToken();
          if (tt != ']') {
            throw e;
          }
          scriptCode.addElement("center");
          scriptCode.addElement(o);
        } else { // Center on entire molecule
          // Any other token is pushed back to be parsed as the next command.
          st.pushBack();
          scriptCode.addElement("center");
          scriptCode.addElement(new Boolean(true));
          continue;
        }
      }
    }
    return true;
  }


  /**
   * Consumes one token and returns a unit vector for the word x, y or z in any case, or null for
   * anything else.
   */
  private static double[] readAxis(StreamTokenizer st) throws IOException {
    int tt = st.nextToken();
    if (tt == StreamTokenizer.TT_WORD) {
      String axisStr = st.sval.toLowerCase();
      double[] o = new double[3];
      o[0] = 0.;
      o[1] = 0.;
      o[2] = 0.;
      if (axisStr.equals("x")) {
        o[0] = 1;
        return o;
      } else if (axisStr.equals("y")) {
        o[1] = 1;
        return o;
      } else if (axisStr.equals("z")) {
        o[2] = 1;
        return o;
      }
    }
    return null;
  }

}
