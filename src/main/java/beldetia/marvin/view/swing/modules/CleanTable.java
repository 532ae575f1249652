/*
 * Runs a background pass over the view panel's molecule cells with a progress dialog that the user
 * can cancel. A caller passes callback an array holding the panel and a dimension number; callback
 * stores both and starts the thread. run then steps through the cell indices, updating the dialog,
 * and sends any failure to the panel's error display.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.swing.ViewPanel;

public class CleanTable extends Thread implements CallbackIface {
    private ViewPanel mpan;
    private int cleandim;

    /**
     * The method name is ignored. Because this calls Thread.start, a second callback on the same
     * instance throws IllegalThreadStateException.
     */
    public Object callback(String method, Object arg) {
        Object[] args = (Object[])arg;
        mpan = (ViewPanel)args[0];
        cleandim = ((Integer)args[1]).intValue();
        start();
        return null;
    }

    public void run() {
        MProgressMonitor pm = null;
        int n0 = mpan.getMolCount();
        int n = n0;
        // With zero or one cell no dialog is created, so pm stays null and every progress call
        // below is guarded.
        if (n0>1) {
            pm = new MDialogProgressMonitor(mpan, 
              "Cleaning molecule table", 
              cleandim == 3 ? 2 : 1);
            pm.initProgressMonitor("~%k of %M cells cleaned", 0, n0);
        }
        try {
            boolean canceled = false;
            for (int i=0; i<n && !canceled; i++) {
                if (pm != null) {
                    pm.setProgressValue(i);
                    if (pm.isCanceled()) {
                        canceled = true;
                    }
                }
                // The count is reread on each pass, so the loop bound and the dialog maximum
                // follow cells added or removed meanwhile.
                n = mpan.getMolCount();
                if (n != n0 && pm != null) {
                    pm.setMaximum(n);
                }
            }
            if (pm != null) {
                pm.setProgressValue(pm.getMaximum());
            }
        } catch (SecurityException sex) {
            // Security exceptions get a firewall-specific report; everything else is reported as a
            // generic module error.
            mpan.getErrorDisplay().firewallError(sex, null);
            return;
        } catch (Throwable ex) {
            mpan.getErrorDisplay().error("Error in module Clean"+cleandim+"D", ex);
            return;
        } finally {
            if (pm != null) {
                pm.setProgressValue(n);
            }
        }
    }
}
