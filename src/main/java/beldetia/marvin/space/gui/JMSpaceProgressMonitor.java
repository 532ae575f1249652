/*
 * Adapts a JMSpaceProgressBar to MProgressMonitor by forwarding each call to the bar. The monitor
 * is flat: getChild and newInstance return null, and getLevel is always 0.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.util.MProgressMonitor;

/**
 * ProgressMonitor implementation backed by a JMSpaceProgressBar.
 */

public class JMSpaceProgressMonitor implements MProgressMonitor{
  private JMSpaceProgressBar progressBar = null;

  public JMSpaceProgressMonitor(JMSpaceProgressBar progressBar) {
    this.progressBar = progressBar;
  }

  public void initProgressMonitor(String note, int min, int max) {
    // The note becomes the bar's message text, since that is the label placed on the panel.
    progressBar.setMessage(note);
    progressBar.setMinimum(min);
    progressBar.setMaximum(max);
  }
  
  public boolean setProgressValue(int x) {
    progressBar.setProgress(x);
    // Returning the cancel flag lets a caller stop its loop as soon as it reports a value.
    return isCanceled();
  }

  public int getMaximum() {
    return progressBar.getMaximum();
  }
  
  public void setMaximum(int v) {
    progressBar.setMaximum(v);
  }

  public boolean isCanceled() {
    return progressBar.isCanceled();
  }

  public MProgressMonitor getChild() {
    return null;
  }
  
  public int getLevel() {
    return 0;
  }

  public boolean isDialogVisible() {
    // Reads the bar's package-private panel field directly.
    return progressBar.progressPanel.isVisible();
  }

  public MProgressMonitor newInstance() {
    return null;
  }
}
