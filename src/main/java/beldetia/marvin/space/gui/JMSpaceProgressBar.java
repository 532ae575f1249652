/*
 * Holds a JProgressBar and a message label in a padded vertical JPanel, which callers embed
 * through getProgressPanel. The three-argument constructor starts in indeterminate mode with a 0
 * to 100 range, and the first setProgress call switches it to a determinate bar. The five-argument
 * constructor builds a determinate bar over the given range. Updates are ignored until start is
 * called, and stop resets the bar and returns the object to indeterminate mode.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.ProgressBarInterface;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * ProgressBarInterface implementation.
 */

public class JMSpaceProgressBar implements ProgressBarInterface{

  Component component;
  String note = " ";
  String message = " ";
  int min, max, progress;
  JProgressBar progressBar;
  JLabel noteLabel, messageLabel;
  JPanel progressPanel;
  /**
   * labelChanged records that a label's text changed, so the next refresh revalidates the panel
   * layout before painting.
   */
  boolean canceled, started, indeterminate, labelChanged;

  public JMSpaceProgressBar(Component component, String message, String note, 
			    int minimum, int maximum) {
    this.component = component;
    this.message = message;
    this.note = note;
    this.min = minimum;
    this.max = maximum;
    createDialog();
  }

  public JMSpaceProgressBar(Component component, String message, String note) {
    this.component = component;
    this.message = message;
    this.note = note;
    this.min = 0;
    this.max = 100;
    indeterminate = true;
    createDialog();
  }

  public void start() {
    if(indeterminate){
      // An indeterminate bar only animates; no value or percentage string is shown.
      progressBar.setIndeterminate(true);
    }
    else{
      progressBar.setValue(min);
      progressBar.setStringPainted(true);
    }
    started = true;
  }

  public void stop() {
    if(progressBar.isIndeterminate())
      progressBar.setIndeterminate(false);
    if(!indeterminate){
      progressBar.setValue(min);
      progressBar.setStringPainted(false);
    }
    setMessage(" ");
    started = false;
    indeterminate = true;
  }

  public void setProgress(int progress) {
    // setProgress calls made before start, or after stop, change nothing.
    if(!started) return;
    this.progress = progress;
    // The first value switches the bar to percentage display; for example, with the default 0 to
    // 100 range, setProgress(40) turns off the animation and shows 40%.
    if(indeterminate){
      progressBar.setIndeterminate(false);
      progressBar.setStringPainted(true);
      indeterminate = false;
    }
    progressBar.setValue(progress);

    // refresh paints at once, so each value shows up even while the caller is still running its
    // task.
    refresh();
  }

  public int getMinimum() {
    return min;
  }

  public void setMinimum(int minimum) {
    // Only the stored field changes; the JProgressBar keeps the range it was created with, while
    // start and stop use min to reset its value.
    min = minimum;
  }

  public int getMaximum() {
    return max;
  }

  public void setMaximum(int maximum) {
    max = maximum;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    if(noteLabel != null){
      noteLabel.setText(note);
      labelChanged = true;
    }
    else
      this.note = note;
  }

  public void setMessage(String message) {
    if(messageLabel != null){
      messageLabel.setText(message);
      labelChanged = true;
    }
    else
      this.message ="" + message;
  }

  public JPanel getProgressPanel(){
    return progressPanel;
  }

  public void refresh(){
    if(labelChanged)
      progressPanel.validate();

    // paintImmediately paints now instead of queuing a repaint, so progress is visible even while
    // the event dispatch thread is kept busy by the caller.
    progressPanel.paintImmediately(progressPanel.getVisibleRect());
  }

  private void createDialog(){
    if(indeterminate){
      progressBar = new JProgressBar();
    }
    else{
      // The determinate bar is created with the constructor's range, so values are shown as a
      // percentage of max minus min.
      progressBar = new JProgressBar(min, max);
      progressBar.setStringPainted(true);
    }

    messageLabel = new JLabel(message);
    noteLabel = new JLabel(note);

    progressPanel = new JPanel();
    progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));

    progressPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

    progressPanel.add(messageLabel);
    progressPanel.add(progressBar);
  }
}
