/*
 * Builds a tabbed editor for a reaction's rule texts and exposes each text as a plain String
 * property. getRuleEditor assembles three tabs: Reactivity, Selectivity (which also carries
 * Tolerance) and Exclude. Each tab is a vertical stack of labels and scrolled text panes. Every
 * component is created lazily by its own getter and then reused. The getText/setText accessors
 * reach the panes through those same getters, so callers may set or read values before or after
 * the tab set is built, in any order.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReactionRuleEditor {

    /**
     * Each component field stays null until its getter first runs; code should go through the
     * getters, because a field read directly may still be null.
     */
    private JScrollPane scrlpExcludeRule = null;
    private JTextPane txtExcludeRule = null;
    private JTabbedPane pnlRules = null;
    private JLabel lblExcludeRule = null;
    private JScrollPane scrlpExcludeExplanation = null;
    private JTextPane txtExcludeExplanation = null;
    private JLabel lblExcludeExplanation = null;
    private JScrollPane srclpReactivity = null;
    private JTextPane txtReactivity = null;
    private JLabel lblReactivity = null;
    private JScrollPane scrlpReactivityExplanation = null;
    private JTextPane txtReactivityExplanation = null;
    private JLabel lblReactivityExplanation = null;
    private JScrollPane srclpSelectivity = null;
    private JTextPane txtSelectivity = null;
    private JScrollPane scrlpSelectivityExplanation = null;
    private JTextPane txtSelectivityExplanation = null;
    private JLabel lblSelectivity = null;
    private JLabel lblSelectivityExplanation = null;
    private JScrollPane scrlpTolerance = null;
    private JTextPane txtTolerance = null;
    private JTextPane txtToleranceExplanation = null;
    private JLabel lblTolerance = null;
    private JLabel lblToleranceExplanation = null;

    /**
     * This method initializes pnlRules	
     * 	
     * @return javax.swing.JTabbedPane	
     */
    public JTabbedPane getRuleEditor() {
        // The tab set is built only once. Later calls return the same JTabbedPane, and its panes
        // are the ones the accessors use, so text set earlier is already present when the tabs
        // first appear.
        if (pnlRules == null) {
            // Every label gets bold 11-point SansSerif and LEFT_ALIGNMENT, which sets its x
            // alignment within the vertical BoxLayout panels below.
            lblReactivity = new JLabel();
            lblReactivity.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblReactivity.setText("Reactivity");
            lblReactivity.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblReactivityExplanation = new JLabel();
            lblReactivityExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblReactivityExplanation.setText("Reactivity Explanation");
            lblReactivityExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblSelectivity = new JLabel();
            lblSelectivity.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblSelectivity.setText("Selectivity");
            lblSelectivity.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblSelectivityExplanation = new JLabel();
            lblSelectivityExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblSelectivityExplanation.setText("Selectivity Explanation");
            lblSelectivityExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblTolerance = new JLabel();
            lblTolerance.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblTolerance.setText("Tolerance");
            lblTolerance.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblToleranceExplanation = new JLabel();
            lblToleranceExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblToleranceExplanation.setText("Tolerance Explanation");
            lblToleranceExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblExcludeExplanation = new JLabel();
            lblExcludeExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblExcludeExplanation.setText("Exclude Explanation");
            lblExcludeExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblExcludeRule = new JLabel();
            lblExcludeRule.setFont(new Font("SansSerif", Font.BOLD, 11));
            lblExcludeRule.setText("Exclude");
            lblExcludeRule.setAlignmentX(Component.LEFT_ALIGNMENT);
            pnlRules = new JTabbedPane();
            // When the selected tab changes, keyboard focus moves onto the tab pane itself, so it
            // does not stay on a text pane belonging to a tab that has just been hidden.
            pnlRules.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    pnlRules.requestFocus();
                }
            });

            // Each tab panel stacks label, rule pane, label and explanation pane from top to
            // bottom. The null constraint is passed because BoxLayout takes none.
            JPanel pnlReactvity = new JPanel();
            pnlReactvity.setLayout(new BoxLayout(pnlReactvity, BoxLayout.Y_AXIS));
            pnlReactvity.add(lblReactivity, null);
            pnlReactvity.add(getScrlpReactivity(), null);
            pnlReactvity.add(lblReactivityExplanation, null);
            pnlReactvity.add(getScrlpReactivityExplanation(), null);

            // The Selectivity tab holds a third label and pane for tolerance below the selectivity
            // explanation, making six components.
            JPanel pnlSelectivity = new JPanel();
            pnlSelectivity.setLayout(new BoxLayout(pnlSelectivity, BoxLayout.Y_AXIS));
            pnlSelectivity.add(lblSelectivity, null);
            pnlSelectivity.add(getScrlpSelectivity(), null);
            pnlSelectivity.add(lblSelectivityExplanation, null);
            pnlSelectivity.add(getScrlpSelectivityExplanation(), null);
            pnlSelectivity.add(lblTolerance, null);
            pnlSelectivity.add(getScrlpTolerance(), null);
            JPanel pnlExclude = new JPanel();
            pnlExclude.setLayout(new BoxLayout(pnlExclude, BoxLayout.Y_AXIS));
            pnlExclude.add(lblExcludeRule, null);
            pnlExclude.add(getScrlpExcludeRule(), null);
            pnlExclude.add(lblExcludeExplanation, null);
            pnlExclude.add(getScrlpExcludeExplanation(), null);



            // Tab order sets the indices: Reactivity is 0, Selectivity is 1 and Exclude is 2.
            pnlRules.addTab("Reactivity", pnlReactvity);
            pnlRules.addTab("Selectivity", pnlSelectivity);
            pnlRules.addTab("Exclude", pnlExclude);
        }
        return pnlRules;
    }

    /**
     * This method initializes scrlpExcludeRule	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrlpExcludeRule() {
        // Wrapping the text pane here calls getTxtExcludeRule, so the first call creates both the
        // scroll pane and its text pane.
        if (scrlpExcludeRule == null) {
            scrlpExcludeRule = new JScrollPane();
            scrlpExcludeRule.setViewportView(getTxtExcludeRule());
        }
        return scrlpExcludeRule;
    }

    /**
     * This method initializes txtExcludeRule	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtExcludeRule() {
        if (txtExcludeRule == null) {
            // The rule panes for exclude, reactivity and selectivity come from CodeAssistFactory's
            // chemical terms text pane. The explanation panes and the tolerance pane are plain
            // JTextPanes.
            txtExcludeRule = CodeAssistFactory.createChemicalTermsTextPane();
            // Minimum and preferred size are both 0 wide and 50 high, so the pane asks for 50
            // pixels of height and no width of its own.
            txtExcludeRule.setMinimumSize(new Dimension(0, 50));
            txtExcludeRule.setPreferredSize(new Dimension(0, 50));
            // This keeps the font family the pane already has, which for this pane is whatever the
            // factory chose, and forces plain 12-point.
            txtExcludeRule.setFont(new Font(txtExcludeRule.getFont().getName(), Font.PLAIN, 12));
        }
        return txtExcludeRule;
    }

    /**
     * This method initializes scrlpExcludeExplanation	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrlpExcludeExplanation() {
        if (scrlpExcludeExplanation == null) {
            scrlpExcludeExplanation = new JScrollPane();
            scrlpExcludeExplanation.setViewportView(getTxtExcludeExplanation());
        }
        return scrlpExcludeExplanation;
    }

    /**
     * This method initializes txtExcludeExplanation	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtExcludeExplanation() {
        if (txtExcludeExplanation == null) {
            // Explanation panes are plain JTextPanes with no code assist, but they get the same
            // size and font treatment as the rule panes.
            txtExcludeExplanation = new JTextPane();
            txtExcludeExplanation.setMinimumSize(new Dimension(0, 50));
            txtExcludeExplanation.setPreferredSize(new Dimension(0, 50));
            txtExcludeExplanation.setFont(new Font(txtExcludeExplanation.getFont().getName(), Font.PLAIN, 12));
        }
        return txtExcludeExplanation;
    }

    /**
     * This method initializes srclpReactivity	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrlpReactivity() {
        // The field name begins with srclp rather than scrlp, while the getter name uses scrlp.
        if (srclpReactivity == null) {
            srclpReactivity = new JScrollPane();
            srclpReactivity.setViewportView(getTxtReactivity());
        }
        return srclpReactivity;
    }

    /**
     * This method initializes txtReactivity	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtReactivity() {
        if (txtReactivity == null) {
            // This is set up like the exclude rule pane: a chemical terms pane from the factory,
            // 50 pixels high and plain 12-point.
            txtReactivity = CodeAssistFactory.createChemicalTermsTextPane();
            txtReactivity.setMinimumSize(new Dimension(0, 50));
            txtReactivity.setPreferredSize(new Dimension(0, 50));
            txtReactivity.setFont(new Font(txtReactivity.getFont().getName(), Font.PLAIN, 12));
        }
        return txtReactivity;
    }

    /**
     * This method initializes scrlpReactivityExplanation	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrlpReactivityExplanation() {
        if (scrlpReactivityExplanation == null) {
            scrlpReactivityExplanation = new JScrollPane();
            scrlpReactivityExplanation.setViewportView(getTxtReactivityExplanation());
        }
        return scrlpReactivityExplanation;
    }

    /**
     * This method initializes txtReactivityExplanation	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtReactivityExplanation() {
        if (txtReactivityExplanation == null) {
            txtReactivityExplanation = new JTextPane();
            txtReactivityExplanation.setMinimumSize(new Dimension(0, 50));
            txtReactivityExplanation.setPreferredSize(new Dimension(0, 50));
            txtReactivityExplanation.setFont(new Font(txtReactivityExplanation.getFont().getName(), Font.PLAIN, 12));
        }
        return txtReactivityExplanation;
    }

    /**
     * This method initializes srclpSelectivity	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrlpSelectivity() {
        if (srclpSelectivity == null) {
            srclpSelectivity = new JScrollPane();
            srclpSelectivity.setViewportView(getTxtSelectivity());
        }
        return srclpSelectivity;
    }

    /**
     * This method initializes txtSelectivity	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtSelectivity() {
        if (txtSelectivity == null) {
            // The selectivity rule pane is the third and last pane built by CodeAssistFactory.
            txtSelectivity = CodeAssistFactory.createChemicalTermsTextPane();
            txtSelectivity.setMinimumSize(new Dimension(0, 50));
            txtSelectivity.setPreferredSize(new Dimension(0, 50));
            txtSelectivity.setFont(new Font(txtSelectivity.getFont().getName(), Font.PLAIN, 12));
        }
        return txtSelectivity;
    }

    /**
     * This method initializes scrlpSelectivityExplanation	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrlpSelectivityExplanation() {
        if (scrlpSelectivityExplanation == null) {
            scrlpSelectivityExplanation = new JScrollPane();
            scrlpSelectivityExplanation.setViewportView(getTxtSelectivityExplanation());
        }
        return scrlpSelectivityExplanation;
    }

    /**
     * This method initializes txtSelectivityExplanation	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtSelectivityExplanation() {
        if (txtSelectivityExplanation == null) {
            txtSelectivityExplanation = new JTextPane();
            txtSelectivityExplanation.setMinimumSize(new Dimension(0, 50));
            txtSelectivityExplanation.setPreferredSize(new Dimension(0, 50));
            txtSelectivityExplanation.setFont(new Font(txtSelectivityExplanation.getFont().getName(), Font.PLAIN, 12));
        }
        return txtSelectivityExplanation;
    }

    /**
     * This method initializes scrlpTolerance	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrlpTolerance() {
        if (scrlpTolerance == null) {
            scrlpTolerance = new JScrollPane();
            scrlpTolerance.setViewportView(getTxtTolerance());
        }
        return scrlpTolerance;
    }

    /**
     * This method initializes txtTolerance	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtTolerance() {
        if (txtTolerance == null) {
            // Tolerance uses a plain JTextPane even though it sits in the Selectivity tab next to
            // a code-assisted pane.
            txtTolerance = new JTextPane();
            txtTolerance.setMinimumSize(new Dimension(0, 50));
            txtTolerance.setPreferredSize(new Dimension(0, 50));
            txtTolerance.setFont(new Font(txtTolerance.getFont().getName(), Font.PLAIN, 12));
        }
        return txtTolerance;
    }

    /**
     * This method initializes txtToleranceExplanation	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtToleranceExplanation() {
        // This pane is created on first use by the tolerance explanation accessors, with the same
        // size and font as the other plain panes.
        if (txtToleranceExplanation == null) {
            txtToleranceExplanation = new JTextPane();
            txtToleranceExplanation.setMinimumSize(new Dimension(0, 50));
            txtToleranceExplanation.setPreferredSize(new Dimension(0, 50));
            txtToleranceExplanation.setFont(new Font(txtToleranceExplanation.getFont().getName(), Font.PLAIN, 12));
        }
        return txtToleranceExplanation;
    }

    /**
     * Each accessor pair goes through the lazy text pane getter, so calling it before
     * getRuleEditor creates the pane. A value set that way shows up once the tabs are built.
     */
    public String getReactivity() {
        return getTxtReactivity().getText();
    }

    public void setReactivity(String reactivity) {
        getTxtReactivity().setText(reactivity);
    }

    public String getReactivityExplanation() {
        return getTxtReactivityExplanation().getText();
    }

    public void setReactivityExplanation(String reactivityExplanation) {
        getTxtReactivityExplanation().setText(reactivityExplanation);
    }

    public String getSelectivity() {
        return getTxtSelectivity().getText();
    }

    public void setSelectivity(String selectivity) {
        getTxtSelectivity().setText(selectivity);
    }

    public String getSelectivityExplanation() {
        return getTxtSelectivityExplanation().getText();
    }

    public void setSelectivityExplanation(String selectivityExplanation) {
        getTxtSelectivityExplanation().setText(selectivityExplanation);
    }

    /**
     * Tolerance is read from and written to the plain pane placed in the Selectivity tab.
     */
    public String getTolerance() {
        return getTxtTolerance().getText();
    }

    public void setTolerance(String tolerance) {
        getTxtTolerance().setText(tolerance);
    }

    public String getToleranceExplanation() {
        return getTxtToleranceExplanation().getText();
    }

    public void setToleranceExplanation(String toleranceExplanation) {
        getTxtToleranceExplanation().setText(toleranceExplanation);
    }

    /**
     * The Exclude property maps to the exclude rule pane, the code-assisted pane on the Exclude
     * tab.
     */
    public String getExclude() {
        return getTxtExcludeRule().getText();
    }

    public void setExclude(String exclude) {
        getTxtExcludeRule().setText(exclude);
    }

    public String getExcludeExplanation() {
        return getTxtExcludeExplanation().getText();
    }

    public void setExcludeExplanation(String excudeExplanation) {
        getTxtExcludeExplanation().setText(excudeExplanation);
    }
}
