package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Abstract base class for the status bars used in Marvin.
 */
public abstract class CommonStatusBar
    extends JPanel
{
    // The current "pages" items as UI components.
    protected JPanel pagesPanel;

    // the field showing the selected page
    protected JTextField selectedPageField;

    protected JLabel allPagesLabel;

    protected JLabel pagesLabel;

    protected JButton previousPageButton;

    protected JButton nextPageButton;

    protected JButton firstPageButton;

    protected JButton lastPageButton;

    // --------

    public CommonStatusBar(final PagesActions pgActions)
    {
        // The page controls are built once, here. Later changes only update their text and enabled
        // state through update().
        createStatusBarItems(pgActions);
    }

    // -------- Implementation --------

    private void createStatusBarItems(final PagesActions pgActions)
    {
        pagesPanel = new JPanel();
        pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.X_AXIS));

        firstPageButton = pgActions.createFirstPageButton();
        previousPageButton = pgActions.createPreviousPageButton();
        nextPageButton = pgActions.createNextPageButton();
        lastPageButton = pgActions.createLastPageButton();

        selectedPageField = pgActions.createPageField();

        pagesLabel = pgActions.createPagesLabel();

        Font labelFont = pagesLabel.getFont();
        // The pages label and field get the plain, non-bold version of the label font, at the same
        // family and size.
        Font font = new Font(labelFont.getName(), Font.PLAIN, labelFont.getSize());
        
        pagesLabel.setFont(font);
        selectedPageField.setFont(font);

        // The labels are sized to the height of the navigation buttons so the row lines up.
        pagesLabel.setSize(pagesLabel.getWidth(), nextPageButton.getHeight());
        
        allPagesLabel = new JLabel();
        allPagesLabel.setSize(allPagesLabel.getWidth(), nextPageButton.getHeight());
        allPagesLabel.setFont(font);

        pagesPanel.add(pagesLabel);
        pagesPanel.add(firstPageButton);
        pagesPanel.add(previousPageButton);
        pagesPanel.add(selectedPageField);
        pagesPanel.add(nextPageButton);
        pagesPanel.add(lastPageButton);
        pagesPanel.add(allPagesLabel);
    }

    private void updatePagesItems(final PageSettings ps)
    {
        // The page index is zero-based, so it is shown plus one. For example, selected page 0 is
        // shown as "1".
        selectedPageField.setText(Integer.toString(ps.getSelectedPage() + 1));
        // The page total is rows times columns. For example, 2 rows and 3 columns show "of 6".
        allPagesLabel.setText("   of " + ps.getColumnCount()*ps.getRowCount());


        // Update the enabled state of next-/prev-page buttons
        previousPageButton.setEnabled(ps.getSelectedPage() != 0);
        // The last page index is total pages minus one. For example, 6 pages gives 5, which turns
        // off the next button on that page.
        int lastPage = ps.getRowCount()*ps.getColumnCount() - 1;
        nextPageButton.setEnabled(ps.getSelectedPage() != lastPage);
    }

    /**
     * Return the JTextField which selects the current page.
     */
    public JTextField getSelectedPageField()
    {
        return selectedPageField;
    }

    /**
     * Call this whenever the active document changes, or its
     * pagesettings change.  The subclasses should override
     * this to do whatever is necessary, but this hook is provided
     * here for code factorization.
     */
    protected void update(final MDocument doc)
    {
        // Update the "pages" items according to the given document's
        // page settings.
        if (doc != null) {

            PageSettings ps = doc.getPageSettings();

            if (ps.isMultiPageEnabled()) {

                // relayout is called only when the pages panel's presence must change, so repeated
                // updates do not rebuild the layout.
                if (!isAncestorOf(pagesPanel))
                    relayout(true);

                updatePagesItems(ps);

            } else if (isAncestorOf(pagesPanel)) {

                relayout(false);
            }
        }
    }

    // --------

    /**
     * Takes care of adding those elements to the status bar that are
     * only relevant when we have multipages.
     */
    public abstract void relayout(final boolean withPages);
}
