/*
 * Lets the user type a Chemical Terms expression in a code-assist text pane and checks whether it
 * compiles against MolContext. Each insert or remove in the editor's document marks the text as
 * changed and restarts a 500 ms timer. When the timer fires, isCorrect compiles the text and
 * caches the outcome, and then updateButtons and the message label reflect it. getChemTerm and
 * setChemTerm read and write the editor text directly, and setChemTerm also passes through the
 * document listener.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.TokenMgrError;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The interactive view's chemical term panel. It controls
 * the inner workings of chemical term related calculations.
 * 
 * 	
 */
public class MetabolizerChemtermPanel extends AlchemistApplicationInnerDialog {
	private static final long serialVersionUID = -8570759663296075151L;
	
	private static final String CHEMTERM_PANEL_TITLE = "Specify termination condition";
	private static final String CHEMTERM_PANEL_TEXT = "You can customize the termination condition for metabolite generation process by setting Chemical Terms. "
			+ "When condition evaluated true, metabolism will stop at given molecule. "
			+ "For example, you can set a solubility requirement for your molecules. "
			+ "Note: this condition affects both Batch-mode calculation, and manual node-open.";
	private static final String CHEMTERM_PANEL_BOTTOMTEXT = "Press <ctrl-space> or Right Click while editing chemical terms for code assist.";
	private static final String INVALID_CHEMTERM = "This Chemical Term is not valid.";
	
	private JScrollPane editorScroll = null;
	private JTextPane editor = null;
	
	private JPanel content = null;
	
	/**
	 * Cached result of the last compile, returned by isCorrect while changed is false.
	 */
	private boolean lastState = false;
	/**
	 * Starts true so the first isCorrect call compiles the text even before any edit.
	 */
	private boolean changed = true;
	
	/**
	 * How long to wait to evaluate changes
	 */
	private static int EVALUATE_TIMER_INTERVAL = 500;
	
	/**
	 * Each document edit calls restart, so continued typing keeps pushing the evaluation back; it
	 * fires only 500 ms after the last edit.
	 */
	private Timer evaluateTimer = new Timer(EVALUATE_TIMER_INTERVAL,
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Swing timers repeat by default; stopping here makes each burst of edits
					// produce a single evaluation.
					evaluateTimer.stop();
					// run() is called directly rather than start(), so the check runs on the
					// timer's own thread, the Swing event thread, before actionPerformed returns.
					new Thread(new Runnable() {
						public void run() {
							boolean correct = isCorrect();
							updateButtons();
							getMessageLabel().setVisible(!correct);
						}
					}).run();
				}
			});
	
	public MetabolizerChemtermPanel(AlchemistApplication owner, Action previousAction, Action nextAction) {
		super(owner, previousAction, nextAction);
		initialize();
	}
	
	protected JComponent getContentPane() {
		if (content == null) {
			content = new JPanel();
			content.setLayout(new BorderLayout());
			content.add(getChemTermEditorScroll(), BorderLayout.CENTER);
		}
		return content;
	}

	@Override
	public boolean isCorrect() {
		// Clearing changed before compiling means later calls return lastState until the document
		// listener sets changed again.
		if (changed) {
			changed = false;
			// Empty text skips compilation and counts as valid, so having no termination condition
			// is accepted; whitespace-only text is still compiled.
			if (!getChemTermEditor().getText().equalsIgnoreCase("")) {
				try {
					// Only compilation is attempted and the compiled result is discarded; a parse
					// error or a lexical error in the text maps to false.
					new Evaluator().compile(getChemTermEditor().getText(),
							MolContext.class);
				} catch (ParseException e) {
					lastState = false;
					return false;
				} catch (TokenMgrError e) {
					lastState = false;
					return false;
				}
			}
			lastState = true;
			return true;
		} else {
			return lastState;
		}
	}

	/**
	 * Initializes the panel.
	 */
	private void initialize() {
		getMessageLabel().setText(INVALID_CHEMTERM);
		getMessageLabel().setStyle(4);
		
		setTopText(CHEMTERM_PANEL_TITLE, CHEMTERM_PANEL_TEXT);
		setTopTextVisible(true);

		setBottomText(CHEMTERM_PANEL_BOTTOMTEXT);
		setBottomTextVisible(true);
		
		setMainComponent(getContentPane());
	}
	
	/**
	 * Returns the chemical term stored.
	 * 
	 * @return	the chemical term as string
	 */
	public String getChemTerm() {
		return getChemTermEditor().getText();
	}
	
	/**
	 * Sets the chemical term.
	 * 
	 * @param	chemTerm
	 */
	public void setChemTerm(String chemTerm) {
		getChemTermEditor().setText(chemTerm);
	}

	/**
	 * Returns the inner Chemical Terms editor.
	 * 
	 * @return	the Chemical Terms editor.
	 */
	private JTextPane getChemTermEditor() {
		if (editor == null) {
			editor = CodeAssistFactory.createChemicalTermsTextPane();
			
			// Only insertions and removals mark the term changed; changedUpdate reports attribute
			// changes, which leave the expression text as it is.
			editor.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {}
				@Override
				public void insertUpdate(DocumentEvent e) {
					changed = true;
					evaluateTimer.restart();
				}
				@Override
				public void removeUpdate(DocumentEvent e) {
					changed = true;
					evaluateTimer.restart();
				}});
			
		}
		return editor;
	}

	/**
	 * Returns the Chemical Terms editor wrapped by a scroll pane.
	 * 
	 * @return	editor
	 */
	private JScrollPane getChemTermEditorScroll() {
		if (editorScroll == null) {
			editorScroll = new JScrollPane();
			editorScroll.setViewportView(getChemTermEditor());
			editorScroll.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(0, 0, 5, 0),
					BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY)));
		}
		return editorScroll;
	}
}
