/*
 * Drives rotation animation of molecule cells in the view panel. The indices of animated cells are
 * kept in animcanV, whose monitor also guards the spin settings, mode flags and step timing. That
 * state is shared by the commands sent to modfunc, the queries to getSomething and the worker
 * thread. While any cell is animated, a worker thread repeatedly calls step. Each step rotates
 * every animated cell by the angle from the previous frame, waits out the frame delay, computes
 * new angles from elapsed time and speed, and advances each cell's frame index. A copy made by
 * "cloneForSaving" steps on a fixed clock without advancing frames or repainting.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

public class MViewAnimator extends MarvinModule implements Runnable {
    private ViewPanel mpan;

    private Vector canV = null;

//  Invariant: all elements are Integers.
    private Vector animcanV = new Vector();
    /**
     * Default spin {speed in rad/s, axis X, Y, Z}, used by cells that have no entry of their own.
     * init sets it to one turn per ten seconds about the Y axis.
     */
    private double[] spinDefault;
    /**
     * Per-cell spins indexed by cell number, allocated with the molecule count on first use. A
     * null entry falls back to spinDefault.
     */
    private double[][] spins = null;
    /**
     * Per-cell flags: 1 while a cell is animated and 0 after it stops. The array is allocated when
     * the first cell starts.
     */
    private short[] animMode = null;
    /**
     * The angle in radians each cell turns in the next step, derived from elapsed time and speed.
     */
    private double dphi[] = null;
    /**
     * The worker thread. run loops only while this field still refers to that thread, so clearing
     * or replacing it stops the old worker after its current step.
     */
    private transient Thread runner = null;
    /**
     * -1 steps all listed cells in real time. A cell index restricts stepping to that cell and
     * switches to a fixed clock.
     */
    private int imageSaving = -1;
    private long prevTime;
    private long currentTime;

    public  MViewAnimator() {
        modfunc("init");
    }

    /**
     * The copy shares the spin arrays, the default spin and the mode flags with the source. It
     * gets its own cell list, a zeroed dphi of the same length, and no worker thread.
     */
    public MViewAnimator(MViewAnimator o) {
        mpan = o.mpan;
        canV = o.canV;
        animcanV = (Vector)(o.animcanV.clone());
        spinDefault = o.spinDefault;
        spins = o.spins;
        if (o.dphi != null) {
            dphi = new double[o.dphi.length];
        } else {
            dphi = null;
        }
        animMode = o.animMode;
        imageSaving = o.imageSaving;
        prevTime = o.prevTime;
        currentTime = o.currentTime;
    }

    public Object getSomething(Object o) {
        if (o instanceof String) {
            String str = (String)o;
            // Returns the animated cell indices in the order they were started, such as "0,3", or
            // an empty string when none are animated.
            if (str.equals("getAnimated")) {
                StringBuffer sbuf = new StringBuffer();
                synchronized (animcanV) {
                    int n = animcanV.size();
                    if (n > 0) {
                        for (int i=0; i<n; i++) {
                            Integer index = (Integer)(animcanV.elementAt(i));
                            if (i > 0) {
                                sbuf.append(",");
                            }
                            sbuf.append(index);
                        }
                    }
                }
                return sbuf.toString();
            } else if (str.startsWith("spinAnimLength")) {
                double[] spin = null;
                int i = -1;
                try {
                    i = Integer.parseInt(str.substring(14));
                } catch (NumberFormatException ex) {
                    return new Integer(0);
                }
                if (spins != null) {
                    spin = spins[i];
                }
                if (spin == null) {
                    spin = spinDefault;
                }
                int n = 0;
                double frameRate = mpan.getAnimFPS();
                if (frameRate > 0) {
                    n = (int)Math.round(2 * Math.PI * frameRate / spin[0]);
                }
                return new Integer(n);
            }
        } else if (o instanceof Integer) {
            // An Integer asks whether that cell's mode flag is set. An index past the array, or no
            // array yet, gives false.
            int i = ((Integer)o).intValue();
            final short[] x = animMode;
            if (x != null && i < x.length) {
                return new Boolean(x[i] != 0);
            } else {
                return new Boolean(false);
            }
        }
        return null;
    }

    public Object modfunc(Object arg) {
        if (arg instanceof ViewPanel) {
            // The panel must be supplied this way before any command that reads the molecule count
            // or the canvases.
            mpan = (ViewPanel)arg;
        } else if (arg instanceof String) {
            String str = (String)arg;
            // init resets the cell list, flags and worker, then falls through to initRunner. That
            // call finds no cells and leaves the worker cleared.
            if (str.equals("init")) {
                synchronized (animcanV) {
                    canV = null;
                    animcanV.removeAllElements();
                    animMode = null;
                    runner = null;
                    double[] spin = new double[4];
                    spin[0] = 0.1 * 2*Math.PI;
                    spin[1] = 0;
                    spin[2] = 1;
                    spin[3] = 0;
                    spinDefault = spin;
                }
            } else if (str.equals("destroy")) {
                // destroy clears the same state as init but keeps the spin settings, and it
                // returns before initRunner. Clearing runner makes a running worker leave its
                // loop.
                synchronized (animcanV) {
                    canV = null;
                    animcanV.removeAllElements();
                    animMode = null;
                    runner = null;
                }
                return null;
            } else if (str.startsWith("animate ")) {
                str = str.substring(8);
                synchronized (animcanV) {
                    // "off" and "all" expand into token lists. With three cells they give
                    // "-1,-2,-3" and "0,1,2".
                    if (str.equals("off")) {
                        StringBuffer sbuf = new StringBuffer();
                        for (int i=0; i<mpan.getMolCount(); i++) {
                            if (i > 0) {
                                sbuf.append(",");
                            }
                            sbuf.append(String.valueOf(-i-1));
                        }
                        str = sbuf.toString();
                    } else if (str.equals("all")) {
                        StringBuffer sbuf = new StringBuffer();
                        for (int i=0; i<mpan.getMolCount(); i++) {
                            if (i > 0) {
                                sbuf.append(",");
                            }
                            sbuf.append(String.valueOf(i));
                        }
                        str = sbuf.toString();
                    }
                    StringTokenizer st = new StringTokenizer(str, ", \t\r\n");
                    while (st.hasMoreTokens()) {
                        // A malformed token, or any failure while handling one cell, is ignored,
                        // and the remaining tokens are still processed.
                        try {
                            int i = Integer.parseInt(st.nextToken());
                            // A negative token t stops cell -t-1, so -1 stops cell 0 and -3 stops
                            // cell 2. A non-negative token starts that cell.
                            boolean add = (i >= 0);
                            int k = add ? i : -i-1;
                            Integer ko = new Integer(k);
                            int j = animcanV.indexOf(ko);
                            // The view handler is told the requested state even when the cell is
                            // already in it. The list, flags and canvas rotation change only on a
                            // real transition.
                            mpan.getViewHandler().setAnimated(k, add);
                            ViewCanvas c = mpan.getCanvas(k);
                            if (j < 0) {
                                if (add) {
                                    animcanV.addElement(ko);
                                    if (animMode == null) {
                                        animMode = new short[mpan.getMolCount()];
                                    }
                                    animMode[k] = 1;
                                    c.callback("startrot", null);
                                }
                            } else if (!add) {
                                animcanV.removeElementAt(j);
                                animMode[k] = 0;
                                c.callback("stoprot", null);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            } else if (str.startsWith("cloneForSaving")) {
// we create a copy of this animator that only processes the specified
// molecule cell
                MViewAnimator r = new MViewAnimator(this);
                try {
                    // The cell index follows the 14-character prefix, so "cloneForSaving2" steps
                    // only cell 2. A missing or non-numeric suffix gives -1, which keeps all
                    // cells.
                    r.imageSaving = Integer.parseInt(str.substring(14));
                } catch (NumberFormatException ex) {
                    r.imageSaving = -1;
                }
                // Fresh zero angles sized to the molecule count, so the copy's first step applies
                // no rotation.
                r.dphi = new double[mpan.getMolCount()];
                return r;
            } else if (str.equals("next")) {
// advance the animation by a single step
                CTransform3D T = new CTransform3D();
                DPoint3 o = new DPoint3(0,0,0);
                // Runs one step on the calling thread. step reads dphi.length, so dphi must
                // already exist, as it does in a cloneForSaving copy or once the worker has run.
                step(T, o, null);
                return null;
            }

            // Every string command that did not return above, such as animate, ends here. The
            // worker starts if cells are listed and none is running, or is cleared if the list is
            // empty.
            synchronized (animcanV) {
                initRunner(false);
            }
        } else if (arg instanceof Object[]) {
            Object[] args = (Object[])arg;
            // The array is {cell, value}. "stopSpin" zeroes that cell's speed, "quantSpin" rounds
            // it, and any other value becomes the cell's new spin array.
            if (args[0] instanceof Integer) {
                int i = ((Integer)args[0]).intValue();
                synchronized (animcanV) {
                    if (args[1].equals("stopSpin")) {
// args[0] = molcell number
                        quantSpin(i, true);
                    } else if (args[1].equals("quantSpin")) {
                        quantSpin(i, false);
                    } else {
                        // A negative cell sets the default spin when one is given, and then also
                        // stores it as the spin of cell 0.
                        if (i < 0) {
// set default spin
                            if (args[1] != null) {
                                spinDefault = (double[])args[1];
                            }
                            i = 0;
                        }
                        if (spins == null) {
                            int n = mpan.getMolCount();
                            spins = new double[n][];
                        }
// a 'spin' is an array of doubles:
// { speed(rad/s), X, Y, Z }
                        spins[i] = (args.length > 1) ? (double[])args[1] : null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rounds a cell's speed so that a whole number of turns fits its animation length. Example: 25
     * fps, 100 frames and 1 rad/s give k = round(100·1/(2π·25)) = 1 and a new speed of 2π·25·1/100
     * ≈ 1.571 rad/s.
     */
    private void quantSpin(int i, boolean stop) {
        String msg = null;
        ViewCanvas canv = mpan.getCanvas(i);
        double[] spin = null;
        if (spins != null) {
            spin = spins[i];
        }
        if (spin == null) {
// start from a copy of the default spin
            spin = new double[spinDefault.length];
            System.arraycopy(spinDefault, 0, spin, 0, spinDefault.length);
            if (spins == null) {
                spins = new double[mpan.getMolCount()][];
            }
            // Storing the copy makes any change apply only to this cell, not to the default.
            spins[i] = spin;
        }
        if (canv != null) {
            int n = canv.getAnimLength();
            if (stop) {
                // Stopping only zeroes the speed. The cell stays in the animated list and no
                // dialog is shown.
                spin[0] = 0;
            } else if (n > 0) {
                double frameRate = mpan.getAnimFPS();
                if (frameRate > 0) {
                    // A length of 1 means a continuous spin, so the number of frames in one full
                    // turn is used as n instead.
                    if (n == 1 && spin[0] > 0) {
                        n = (int)Math.round(2 * Math.PI * frameRate / spin[0]);
                    }
                    int k = (int)Math.round(n * spin[0] / (2 * Math.PI * frameRate));
                    double J = 2 * Math.PI * frameRate * k / n;
                    if (spin[0] != J) {
                        msg = "Number of rotations changed to the closest integer.\nOld value: "
                          + (spin[0] / frameRate / (2*Math.PI) * n) + "/" + n + " frames\n" + 
                          "New value: " + k + "/" + n + " frames";
                        spin[0] = J;
                    } else {
                        msg = "Number of rotations not changed.\nValue: "
                          + k + "/" + n + " frames";
                    }
                }
            }
        }
        // Quantizing always shows a dialog. It says "Not spinning." when there is no canvas, no
        // frames or no frame rate, since msg is then still unset.
        if (!stop) {
            if (msg == null) {
                msg = "Not spinning.";
            }
            JOptionPane.showMessageDialog(null, msg);
        }
    }

    private void step(CTransform3D T, DPoint3 o, Thread thisthread) {
// animation parameters:
        double frameRate = mpan.getAnimFPS();
        // The frame delay in ms is rounded, so 25 fps gives 40. repeatDelay converts the panel's
        // animation delay into frames; a delay of 2 at 25 fps gives 50 extra frames.
        int delay = (int)(1000./frameRate + 0.5);
        int repeatDelay = (int)(mpan.getAnimDelay() * frameRate + 0.5);
        boolean sync = mpan.isAnimSync();

        int maxLength = 0;
        int syncStep = 0;
        synchronized (animcanV) {
            for (int i=0; i<animcanV.size(); i++) {
                int icell = ((Integer)animcanV.elementAt(i)).intValue();
                // With imageSaving set, only that one cell is rotated.
                if (imageSaving < 0 || (imageSaving == icell)) {
                    ViewCanvas canv = mpan.getCanvas(icell);
                    if (canv != null) {
                        int ncells = mpan.getMolCount();
                        MDocument doc = (icell < ncells) ?
                          mpan.getDocument(icell) : null;
                        // A cell without its own spin uses the default only when its animation
                        // length is 1. Longer animations without a spin just advance frames.
                        double[] J = (spins != null) ? spins[icell]: null;
                        double df = (icell < dphi.length) ?
                          dphi[icell] : 0;
                        if (J == null && canv.getAnimLength() == 1) {
                            J = spinDefault;
                        }

                        if (doc != null && J != null) {
                            // The rotation uses the angle computed by the previous step and turns
                            // about the canvas's transformed center.
                            canv.calcTransformedCenter(o);
// now J = {omega, axis X, Y, Z}
                            T.setRotation(J[1], J[2], J[3], df);
                            T.setRotationCenter(o);
                            canv.transform(T);
                        }
                    }
                }
            }

// synchronized or asynchronized animation? Decide it from inside the synchronized()
// block, since animcanV is mutable elsewhere:
            if (sync && imageSaving < 0) {
                // In sync mode every cell later takes the longest animation length, and the first
                // listed cell's frame index serves as the shared position.
                for (int i=0; i<animcanV.size(); i++) {
                    int index = ((Integer)animcanV.elementAt(i)).intValue();
                    final ViewCanvas canv = mpan.getCanvas(index);
                    int n = (canv != null) ? canv.getAnimLength() : 0;
                    if (n > maxLength) {
                        maxLength = n;
                    }
                }
                if (animcanV.size() > 0) {
                    int index = ((Integer)animcanV.elementAt(0)).intValue();
                    final ViewCanvas canv = mpan.getCanvas(index);
                    syncStep = (canv != null) ? canv.getAnimIndex() : 0;
                }
            }
        }

        // With imageSaving set, the clock advances by exactly one frame delay per step, so each
        // saved frame turns by the same angle whatever the real time.
        if (imageSaving >= 0) {
// no throttling while saving images:
            currentTime += delay;
        } else {
            currentTime = System.currentTimeMillis();

// otherwise sleep for the rest of the frame:
            int dt = delay - (int)(currentTime - prevTime);
            // If the frame already took longer than the delay, the step does not sleep, and the
            // larger elapsed time gives a larger angle.
            if (dt > 0) {
                try {
                    Thread.sleep(dt);
                } catch (InterruptedException ex){}
                currentTime += dt;
            }
        }

        synchronized (animcanV) {
            // The angle is elapsed seconds times speed. A 40 ms frame at 0.2π rad/s gives dphi ≈
            // 0.0251 rad for the next rotation.
            final double dphi0 = 0.001 * (currentTime - prevTime);
            for (int i=0; i<animcanV.size(); i++) {
                int index = ((Integer)animcanV.elementAt(i)).intValue();
                final double[] spin = (spins != null) ?
                  spins[index] : null;
                double[] F = (spin != null) ? spin : spinDefault;

                // dphi grows to cover indices beyond its length and keeps the earlier entries.
                if (index >= dphi.length) {
                    double[] newdphi = new double[index+1];
                    System.arraycopy(dphi, 0, newdphi, 0, dphi.length);
                    dphi = newdphi;
                }
                dphi[index] = dphi0 * F[0];
            }
            prevTime = currentTime;

            // Frame indices advance and cells repaint only in real-time mode, not while saving.
            if (imageSaving < 0) {
                for (int i=0; i<animcanV.size(); i++) {
                    int index = ((Integer)animcanV.elementAt(i)).intValue();
                    ViewCanvas canv = mpan.getCanvas(index);
                    int n = (canv != null) ? canv.getAnimLength() : 0;
// if anim length = 1 then don't back up the animation:
                    if (n > 1) {
                        int j;
                        if (sync) {
                            n = maxLength;
                            j = syncStep;
                        } else {
                            j = canv.getAnimIndex();
                        }
                        // The frame index wraps after n plus repeatDelay steps. With n = 10 and
                        // repeatDelay 5 it runs through 0 to 14 before returning to 0. In sync
                        // mode every cell gets the same next index.
                        canv.setAnimIndex((j + 1) % (n+repeatDelay));
                    }
                    // Only indices within the current molecule count are repainted.
                    if (index < mpan.getMolCount()) {
                        mpan.repaintMolComponent(index);
                    }
                }
            }
        }
    }

    public void run() {
        Thread thisthread = Thread.currentThread();
        if (thisthread == null) {
            return;
        }
// bump dphi
        dphi = new double[mpan.getMolCount()];

        CTransform3D T = new CTransform3D();
        DPoint3 o = new DPoint3(0,0,0);
        // The first step applies no rotation because dphi is freshly zeroed, and timing starts
        // from this moment.
        prevTime = System.currentTimeMillis();
        currentTime = prevTime;
        while (thisthread == runner) {
            step(T, o, thisthread);
        }
    }

    /**
     * modfunc calls this while holding animcanV. forceCreate starts a new worker even if one is
     * recorded, and assigning runner makes any older worker leave its loop.
     */
    private void initRunner(boolean forceCreate) {
        if (animcanV.size() == 0) {
            runner = null;
        } else if (runner == null || forceCreate) {
            (runner = new Thread(this, "MRV-3d-rotator")).start();
        }
    }

// the runner thread is transient, so restart it after deserialization:
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        initRunner(true);
    }
}
