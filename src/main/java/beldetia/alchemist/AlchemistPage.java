/*
 * Abstract Swing panel that serves as the base for a wizard page. Subclasses implement enterPage,
 * leavePage and isCorrect to load from and save to a shared AlchemistState. The base class can
 * place an optional help-text panel at NORTH and a bottom strip at SOUTH, but only when the page
 * uses a BorderLayout. The bottom strip shows either a text label or a progress row, and
 * showProgressBar and hideProgressBar swap between them. Each widget is built lazily by a private
 * getter and cached in a field. performLeavePage fires PROPERTY_KEY_MOVE_NEXT to listeners
 * registered on getNotifier().
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.HelpTextPanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Abstract class to be subclassed by any class, that
 * supposed to be a page of alchemist wizard.
 */
public abstract class AlchemistPage extends JPanel {

	
	private static final long serialVersionUID = -3963996127180616976L;
	
	private SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);
	
	private boolean pageEnabled = true;
	
	private JPanel pnlTop = null;
	private boolean topIsVisible = false;
	private boolean bottomIsVisible = false;
	
	private JPanel pnlBottom = null;  
    private JLabel lblBottom = null;  
	private JProgressBar progressBar = null;
	private JLabel progressLabel = null;
	private JPanel progressPanel = null;
	
	public static final String PROPERTY_KEY_MOVE_NEXT = "AlchemistPage_MoveNext";
    private JButton cancelButton = null;
	
	/**
	 * Method to be called, when entering the page.
	 * The page can load the state within this method.
	 * @param state The state to be loaded.
	 */
    public abstract void enterPage(AlchemistState state);
    
    /**
     * Method to be called before leaving the page.
     * This is where the page is supposed to save itself in 
     * the state.
     * @param state The state to be saved into.
     */
	public abstract void leavePage(AlchemistState state);
	
	public abstract boolean isCorrect();
	
	
	/**
	 * Sets the top text of the wizard page.
	 * @param title The title of the page
	 * @param text Text to be printed in the top of the page.
	 */
	public void setTopText(String title, String text)	{
		// The help panel is built only on the first call, so later calls cannot change its title
		// or text.
		if(pnlTop == null)	{
			pnlTop = HelpTextPanelFactory.getNewHelpTextPanel(title, text);
		}
	}
	
	public void setTopTextVisible(boolean visible)	{
		// With any other layout this method does nothing, and the visibility flag keeps its old
		// value.
		if(getLayout() instanceof java.awt.BorderLayout)	{
			if(visible != topIsVisible)	{
				// If setTopText was never called, nothing changes and topIsVisible stays false, so
				// a later call made after setTopText still works.
				if(pnlTop != null)	{
					if(visible)	{
						this.add(pnlTop, java.awt.BorderLayout.NORTH);
					}	else	{
						this.remove(pnlTop);
					}
					
					this.updateUI();
					
					topIsVisible = visible;
				}
			}
		}
	}
	
	private JLabel getBottomTextLabel(){
		// The label is created on first use and shared by setBottomText and the bottom panel, so
		// text can be set before the panel is ever shown.
		if(lblBottom == null){
			lblBottom = new JLabel();
			lblBottom.setFont(new Font("Arial", Font.PLAIN, 12));
			lblBottom.setBackground(Color.WHITE);
			
			lblBottom.setForeground(Color.BLACK);
			lblBottom.setOpaque(true);			
		}
		
		return lblBottom;
	}
	
	private JPanel getBottomPanel()	{
		if(pnlBottom == null)	{
			pnlBottom = new JPanel();
			pnlBottom.setLayout(new java.awt.BorderLayout());
			// Draws a 1-pixel black rule along the top edge only, inside which sits 5 pixels of
			// padding on every side.
			pnlBottom.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1,0,0,0, Color.BLACK), 
					BorderFactory.createEmptyBorder(5,5,5,5)));
			pnlBottom.add(getBottomTextLabel(), BorderLayout.NORTH);
			pnlBottom.setBackground(Color.WHITE);
		}
		
		return pnlBottom;
	}
	
	
	public void setBottomText(String text){
		getBottomTextLabel().setText(text);
	}
	
	public void setBottomTextVisible(boolean visible)	{
		if(getLayout() instanceof java.awt.BorderLayout)	{
			if(visible != bottomIsVisible)	{
				if(visible)	{
					// The bottom panel is built the first time the strip is shown.
					this.add(getBottomPanel(), java.awt.BorderLayout.SOUTH);
				}	else	{
					this.remove(getBottomPanel());
				}
				
				bottomIsVisible = visible;
				
				this.updateUI();
			}
		}
	}
	
	public boolean isBottomTextVisible()	{
		return this.bottomIsVisible;
	}
	
	public boolean isTopTextVisible()	{
		return this.topIsVisible;
	}
	
	public boolean isPageEnabled() {
		return this.pageEnabled;
	}

	public void setPageEnabled(boolean pageEnabled) {
		// This flag is only stored here; no method in this class reads it except the getter.
		this.pageEnabled = pageEnabled;
	}
	
	
	/**
	 * The method is to be called after the page has been
	 * left. It's recommended to be overridden by any subclass
	 * when using PROPERTY_KEY_MOVE_NEXT
	 *
	 */
	public void performLeavePage()	{
		// This event fires even though the old and new values are both null, because
		// PropertyChangeSupport suppresses an event only when the two values are equal and
		// non-null.
		getNotifier().firePropertyChange(PROPERTY_KEY_MOVE_NEXT, null,  null);
	}

	public SwingPropertyChangeSupport getNotifier() {
		return notifier;
	}
	
	private JLabel getProgressLabel() {
		if (progressLabel == null) {
			progressLabel = new JLabel();
			progressLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
			progressLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			progressLabel.setOpaque(false);
		}
		return progressLabel;
	}
	
	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setMaximum(100);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.setOpaque(false);
			progressBar.setForeground(Color.GRAY);
			progressBar.setStringPainted(true);
		}
		return progressBar;
	}
	
	private JPanel getProgressPanel() {
		if (progressPanel == null) {
			progressPanel = new JPanel();
			// The label, the bar and the cancel button are laid out left to right, and the button
			// starts hidden.
			progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
			progressPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
			progressPanel.add(getProgressLabel());
			progressPanel.add(getProgressBar());
			progressPanel.setOpaque(false);
			progressPanel.add(getCancelButton(), null);
		}
		return progressPanel;
	}
	
	/**
	 * The bar is reset to 0 on every call. The progress row appears only after
	 * setBottomTextVisible(true) has been called, because it replaces the label inside the bottom
	 * panel.
	 */
	public void showProgressBar(String text) {
		getProgressLabel().setText(text);
		getProgressBar().setValue(0);
		getBottomPanel().remove(getBottomTextLabel());
		// No constraint is given, so BorderLayout places the row at CENTER.
		getBottomPanel().add(getProgressPanel());
		getBottomPanel().updateUI();
	}
	
	
	public void showProgressBar(String text, Action cancelAction) {
		showProgressBar(text);
		getCancelButton().setAction(cancelAction);
		// setAction replaces the button text with the action's name, so the label is set back to
		// Cancel afterwards.
		getCancelButton().setText("Cancel");
		getCancelButton().setVisible(true);
	}
	
	public void hideProgressBar() {
		// Hiding the button here keeps a later showProgressBar(text) without an action from
		// showing a stale cancel button.
		getCancelButton().setVisible(false);
		getBottomPanel().remove(getProgressPanel());
		// The label is put back without a constraint, so it returns at CENTER rather than NORTH.
		getBottomPanel().add(getBottomTextLabel());
		getBottomPanel().updateUI();
	}
	
	public void updateProgressBar(int value) {
		// Values are clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
		if(value < 0)	{
			value = 0;
		}
		if(value > 100)	{
			value = 100;
		}
		getProgressBar().setValue(value);
		// Clearing a custom string left by the float overload lets the bar paint its default
		// percentage again.
		if (getProgressBar().getString() != null) {
			getProgressBar().setString(null);
		}
	}
	
	public void updateProgressBar(float value) {
		if(value < 0)	{
			value = 0;
		}
		if(value > 100)	{
			value = 100;
		}
		// The bar value is truncated but the text keeps the fraction; for example, 42.7f sets the
		// bar to 42 and shows 42.7%.
		getProgressBar().setValue((int)value);
		getProgressBar().setString(String.valueOf(value)+"%");
	}
	
	public void setGlassPane(Component comp) {
		// getRootPane() returns null when the page is not inside a root pane container, so this
		// must be called only once the page has been added to a window.
		this.getRootPane().setGlassPane(comp);
	}
	
	public Component getGlassPane() {
		return this.getRootPane().getGlassPane();
	}
	
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setVisible(false);
		}
		return cancelButton;
	}
}
