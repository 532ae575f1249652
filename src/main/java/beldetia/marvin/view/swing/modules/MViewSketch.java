/*
 * Opens one sketch editor per view cell, keyed by cell index, and manages them through string
 * commands. "init" must come first to set the view panel and create the map. "show" creates a
 * panel on first use and refreshes it on each call. Later commands query, close, remove, stop or
 * destroy the stored panels, with changes to the map synchronized on the map.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MViewSketch implements CallbackIface {

    private ViewPanel mvpan = null;
    /**
     * Maps Integer cell indexes to SketchPanel; lookups use Integer equality, so fresh Integer
     * keys still match.
     */
    private HashMap mspanels = null;

    public Object callback(String what, Object arg) {
        if (what.equals("init")) {
            mvpan = (ViewPanel)arg;
            mspanels = new HashMap();
        } else if (what.equals("show")) {
            int i = ((Integer)arg).intValue();
            if (mvpan.isAnimated(i)) {
                // Stops the cell's animation before editing; the argument for cell i is -i-1, so
                // cell 2 sends "-3".
                mvpan.animate(String.valueOf(-i - 1));
            }
            mvpan.setWinmode(0, i);

            synchronized(mspanels) {
                SketchPanel mspan = (SketchPanel)mspanels.get(new Integer(i));
                // Built and initialised only once per cell; later "show" calls reuse it and only
                // refresh its provider, history, controls, clean dimension and scrollbars.
                if (mspan == null) {
                    mspan = new SketchPanel(mvpan, 2, i, null, null);
                    mspanels.put(new Integer(i), mspan);
                    Properties p = mvpan.getProperties();
                    mspan.setProperties(p);
                    mspan.makeMyFrame();
                    mspan.init();
                }

                mspan.setMoleculeProvider(mvpan.getSketchMoleculeProvider());
                mspan.clearHistory();
                mspan.updateControls();
                mspan.setCleanDim(mvpan.getCleanDim());
                mspan.setScrollbars();
                mspan.startstop(false);
            }

            mvpan.firePropertyChangeEvent("windowOpened",
                    null, "sketchInView"+Integer.toString(i));
        } else if (what.equals("isOpened")) {
            Integer ii = (Integer)arg;
            // Reports whether a panel was ever created and not yet removed; "close" does not
            // remove it.
            return (mspanels.get(ii) != null)? Boolean.TRUE: Boolean.FALSE;
        } else if (what.equals("close")) {
            Integer ii = (Integer)arg;
            SketchPanel sp = (SketchPanel)mspanels.get(ii);
            if (sp != null) {
                // Hides the panel's window mode but keeps the map entry, so a later "show" reuses
                // it.
                sp.setWinmode(false);
            }
        } else if (what.equals("remove")) {
            Integer ii = (Integer)arg;
            SketchPanel mspan = (SketchPanel)mspanels.get(ii);

            synchronized(mspanels) {
                mspanels.remove(ii);
            }

            mvpan.firePropertyChangeEvent("windowClosing",
                null, "sketchInView"+ii.toString());
        } else if (what.equals("setStopped")) {
            boolean stopped = ((Boolean)arg).booleanValue();
            synchronized(mspanels) {
                Iterator it = mspanels.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    SketchPanel mspan = (SketchPanel)entry.getValue();
                    mspan.startstop(stopped);
                }
            }
        } else if (what.equals("destroy")) {
            // Exits every panel and then drops the map, so "init" must run again before any
            // further command.
            synchronized(mspanels) {
                Iterator it = mspanels.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    SketchPanel mspan = (SketchPanel)entry.getValue();
                    mspan.exit();
                }
                mspanels.clear();
                mspanels = null;
            }
        }
        return null;
    }
}
