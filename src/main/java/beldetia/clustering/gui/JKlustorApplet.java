/*
 * Runs the clustering GUI as an applet. A static block calls the applet setup helper once when the
 * class loads, and init builds the JKlustor inside this applet. init then imports the file named
 * by the "data" parameter with an optional property list, or shows the default graph. destroy
 * releases the GUI objects.
 */
package beldetia.clustering.gui;

import beldetia.clustering.MGraph;
import beldetia.marvin.util.SwingUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JApplet;

public class JKlustorApplet extends JApplet {

    private JKlustor jKlustor;

    static {
        SwingUtil.initInApplet();
    }

    public MGraph getGraph() {
        return jKlustor.getGraph();
    }

    public void setGraph(MGraph g) {
        jKlustor.setGraph(g);
    }

    @Override
    public void init() {
        super.init();
        jKlustor = new JKlustor(this);
        if (getParameter("data") != null) {
            String props = getParameter("properties");
            int[] properties = null;
            if (props != null) {
                // Splits on whitespace, so "1 2 3" becomes {1, 2, 3}. The parsing sits outside the
                // try below, so a non-numeric token makes init throw NumberFormatException.
                StringTokenizer st = new StringTokenizer(props);
                ArrayList plist = new ArrayList();
                while (st.hasMoreTokens()) {
                    plist.add(st.nextToken());
                }
                properties = new int[plist.size()];
                for (int i = 0; i < plist.size(); i++) {
                    properties[i] = Integer.parseInt((String) plist.get(i));
                }
            }
            try {
                // An import failure is only printed, and the viewer keeps whatever it showed
                // before.
                jKlustor.importStructures(getParameter("data"), properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            jKlustor.showDefaultGraph();
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void destroy() {
        // The null check means a second destroy call skips the release, since the field is cleared
        // after the first.
        if (jKlustor != null) {
            jKlustor.onRemove();
            jKlustor = null;
        }
        super.destroy();
    }


}
