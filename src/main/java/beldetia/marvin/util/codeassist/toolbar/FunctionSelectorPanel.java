/*
 * Lets a user pick a function from a filterable list, fill in its arguments and have the choice
 * turned into call text. Two cards share one CardLayout: the function card holds a search field, a
 * category combo and the list, and the argument card holds one label and one text field per
 * parameter. updateFunctions fills the list model and the combo from a provider. Searching or
 * changing the category calls listModel.filter(), whose filter(Object) override tests each item
 * against the search words or the selected category. Accepting a function either fires the
 * caller's accept action at once or switches to the argument card, whose OK also fires it;
 * getFunctionText then builds the call string from the fields.
 */
package beldetia.marvin.util.codeassist.toolbar;

import beldetia.jep.UserParam;
import beldetia.marvin.util.codeassist.CodeAssistDataProvider;
import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletableDisplayHelper;
import beldetia.marvin.util.codeassist.CompletionItemCellRenderer;
import beldetia.marvin.util.codeassist.DefaultCompletable;
import beldetia.marvin.util.codeassist.UserDefinedCompletable;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FunctionSelectorPanel extends JPanel {

	private static final long serialVersionUID = 1249420531113851182L;

	/**
	 * Painted in grey, centred over the function list, whenever its model is empty; each newline
	 * starts a separately drawn line.
	 */
	private static final String EMPTY_FUNCTIONS =
							"There is no function matches\n" +
							"the filters. Select another category,\n" +
							"or choose All functions.";

	/**
	 * Shown in the description pane while no function is selected.
	 */
	private static final String NO_FUNCTION_SELECTED = "<html><b>No selected function</b></html>";

	/**
	 * Card names for the shared CardLayout; reset and CANCEL_FUNCTION_ACTION return to
	 * FUNCTION_PANEL.
	 */
	private static final String FUNCTION_PANEL = "FunctionPanel";
	private static final String ARGUMENT_PANEL = "ArgumentPanel";

	/**
	 * Pseudo-categories that updateFunctions adds beside the provider's own; filter(Object) tests
	 * them by name instead of through matchCategory.
	 */
	private static final String ALL_FUNCTIONS = "All functions";
	private static final String USER_DEFINED = "User-defined";
	private static final String FAVORITES = "Favorites";

	/**
	 * Only stored and returned here; no shown method reads it.
	 */
	private JTextPane associatedTextPane = null;

	private JPanel functionListPanel = null;
	private JPanel argumentListPanel = null;
	private JPanel argumentComponentPanel = null;

	private JScrollPane argumentPane = null;
	private JScrollPane argumentDescScroll = null;

	/**
	 * Used by initialize, reset and the actions to switch cards; the two panel builders declare a
	 * local FormLayout also named layout, which shadows this field inside them.
	 */
	private CardLayout layout = new CardLayout();

	private JScrollPane functionScroll = null;
	private JScrollPane descScroll = null;

	private JList functionList = null;
	private JTextPane searchText = null;
	private JScrollPane searchScroll = null;
	private JButton searchButton = null;
	private JComboBox categoryCombo = null;

	private JEditorPane descText = null;
	private JEditorPane argDescText = null;

	private JButton okButton = null;
	private JButton cancelButton = null;
	private JButton okArgumentsButton = null;
	private JButton cancelArgumentsButton = null;

	/**
	 * True only while SEARCH_ACTION's filter call runs, which makes filter(Object) match words;
	 * every other filter call takes the category branch.
	 */
	private boolean searching = false;

	/**
	 * Caller-supplied; fired when a chosen function has no parameters, when the argument card's OK
	 * is pressed, and, deferred, for items that are not DefaultCompletable.
	 */
	private final Action ACCEPT_ACTION;

	/**
	 * Bound to the function card's Cancel; the argument card's Cancel uses CANCEL_FUNCTION_ACTION
	 * instead, which only returns to the list.
	 */
	private final Action CANCEL_ACTION;

	private final CodeAssistFavoritesHelper favoritesHelper;

	/**
	 * Parallel arrays, one entry per parameter of the last accepted DefaultCompletable and
	 * index-aligned with its getParameters(); null until refreshArgComponents first runs.
	 */
	private JLabel[] argLabel;
	private JTextField[] argField;

	public FunctionSelectorPanel(final CodeAssistFavoritesHelper helper,
									final Action acceptAction,
									final Action cancelAction) {
		ACCEPT_ACTION = acceptAction;
		CANCEL_ACTION = cancelAction;
		favoritesHelper = helper;

		// initialize reaches getFunctionList, which needs listModel and listSelectionListener, and
		// updateActions needs ACCEPT_FUNCTION_ACTION; these are instance field initializers, so
		// Java has already set them when the constructor body runs.
		initialize();
		// Nothing is selected yet, so this leaves the function card's OK disabled.
		updateActions();
	}

	private void initialize() {
		setLayout(layout);

		// The argument card is added first and CardLayout shows the first card by default, so the
		// explicit show is needed to start on the function list.
		add(getArgumentListPanel(), ARGUMENT_PANEL);
		add(getFunctionListPanel(), FUNCTION_PANEL);
		layout.show(this, FUNCTION_PANEL);
	}

	//------------------------------------------------------------------------//
	//--------------------------- UI components -------------------------------//
	//------------------------------------------------------------------------//

	// Functions listing UI components

	/**
	 * JGoodies FormLayout is used
	 */
	private JPanel getFunctionListPanel() {
		if(functionListPanel == null) {
			functionListPanel = new JPanel();

			FormLayout layout = new FormLayout(
					"4dlu, 4dlu, pref, 2dlu, fill:pref:grow, 2dlu, pref, 2dlu, pref, 4dlu", //colums

					"4dlu, " + //spacing
					"pref, " + //search label
					"4dlu, " + //spacing
					"pref, " + //search field and button
					"2dlu, " + //spacing
					"pref, " + //category label and combo
					"8dlu, " + //spacing
					"pref, " + //function label
					"4dlu, " + //spacing
					"fill:pref:grow, " + //function list
					"2dlu, " + //spacing
					"fill:pref, " + //description
					"4dlu, " +
					"pref, " + //buttons
					"4dlu");
			// The column group forces columns 7 and 9, which hold OK and Cancel, to the same
			// width.
			layout.setColumnGroups(new int[][]{{7,9}});
			functionListPanel.setLayout(layout);

			CellConstraints cc = new CellConstraints();
			functionListPanel.add(new JLabel("Search for a function"),	cc.xywh( 2, 2, 8, 1));

			// The search field spans columns 3 to 7, ending where OK sits in the button row; the
			// button takes column 9, aligned to the top.
			functionListPanel.add(getSearchScroll(),	cc.xywh( 3, 4, 5, 1));
			functionListPanel.add(getSearchButton(),	cc.xy(	 9, 4, "default, top"));

			functionListPanel.add(new JLabel("Or select a category: "),cc.xy(	3, 6));

			functionListPanel.add(getCategoryCombo(),	cc.xywh( 5, 6, 3, 1));

			functionListPanel.add(new JLabel("Select a function"), cc.xywh(  2, 8, 8, 1));

			functionListPanel.add(getFunctionScroll(),	cc.xywh(  3, 10, 7, 1));
			functionListPanel.add(getDescScroll(),		cc.xyw(   3, 12, 7));

			functionListPanel.add(getOkButton(),		cc.xy(7,  14));
			functionListPanel.add(getCancelButton(),	cc.xy(9,  14));
		}
		return functionListPanel;
	}

	// Arguments panel UI components

	/**
	 * JGoodies FormLayout is used
	 */
	private JPanel getArgumentListPanel() {
		if(argumentListPanel == null) {
			argumentListPanel = new JPanel();
			FormLayout layout = new FormLayout(
					"4dlu, fill:pref:grow, pref, 2dlu, pref, 4dlu", //colums

					"4dlu, " + //spacing
					"fill:pref:grow, " + //arguments
					"2dlu, " + //spacing
					"fill:pref, " + //description
					"2dlu, " + //spacing
					"pref, " + //buttons
					"4dlu");
			// Columns 3 and 5, holding OK and Cancel, get equal width.
			layout.setColumnGroups(new int[][]{{3,5}});
			argumentListPanel.setLayout(layout);

			CellConstraints cc = new CellConstraints();
			argumentListPanel.add(getArgumentPane(),		cc.xyw( 2, 2, 4));
			argumentListPanel.add(getArgumentDescScroll(),	cc.xyw( 2, 4, 4));
			// This OK fires ACCEPT_ACTION directly, so the caller reads the typed arguments
			// through getFunctionText after it.
			argumentListPanel.add(getOkAgrumentsButton(),	cc.xy(  3, 6));
			argumentListPanel.add(getCancelAgrumentsButton(),cc.xy( 5, 6));

		}
		return argumentListPanel;
	}

	private JScrollPane getArgumentPane() {
		if(argumentPane == null) {
			argumentPane = new JScrollPane();
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			// Placing the grid at NORTH keeps its rows at preferred height at the top instead of
			// stretching them over the viewport.
			panel.add(getArgumentComponentPanel(), BorderLayout.NORTH);
			argumentPane.setViewportView(panel);
		}
		return argumentPane;
	}

	private JPanel getArgumentComponentPanel() {
		if(argumentComponentPanel == null) {
			argumentComponentPanel = new JPanel();
			argumentComponentPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		}
		return argumentComponentPanel;
	}

	private JScrollPane getArgumentDescScroll() {
		if(argumentDescScroll == null) {
			argumentDescScroll = new JScrollPane();
			argumentDescScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			argumentDescScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			// Zero preferred width leaves the width to the layout column; the 100-pixel height
			// sizes the "fill:pref" description row.
			argumentDescScroll.setPreferredSize(new Dimension(0,100));
			argumentDescScroll.setViewportView(getArgDescText());
		}
		return argumentDescScroll;
	}

	/** creates and returns the function list's scroll pane */
	private JScrollPane getFunctionScroll() {
		if(functionScroll == null) {
			functionScroll = new JScrollPane();
			functionScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			functionScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			functionScroll.setViewportView(getFunctionList());
		}
		return functionScroll;
	}

	/** creates and returns the function description's scroll pane */
	private JScrollPane getDescScroll() {
		if(descScroll == null) {
			descScroll = new JScrollPane();
			descScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			descScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			descScroll.setPreferredSize(new Dimension(0,100));
			descScroll.setViewportView(getDescText());
		}
		return descScroll;
	}

	/** creates and returns the search's scroll pane */
	private JScrollPane getSearchScroll() {
		if(searchScroll == null) {
			searchScroll = new JScrollPane();
			searchScroll.setViewportView(getSearchText());
			searchScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			searchScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}
		return searchScroll;
	}

	/** creates and returns the function list */
	private JList getFunctionList() {
		if(functionList == null) {
			// listModel is an instance field initialized before the constructor runs, so it is
			// non-null here.
			functionList = new JList(listModel) {

				private static final long serialVersionUID = -6192223935345831587L;

				@Override
				protected void paintComponent(final Graphics g) {
					super.paintComponent(g);

					//if we have an empty function list, then we should display an info message
					if (functionList.getModel().getSize() == 0) {
						Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(Color.GRAY);

						String[] text = EMPTY_FUNCTIONS.split("\n");

						//get the height of multiple lines and the same with the width
						float height = getFontMetrics(getFont()).getLineMetrics(EMPTY_FUNCTIONS, g2).getHeight() + 5;
						float top = (getHeight() - text.length * height) / 2;
						for(int i=0; i<text.length; i++) {
							// The subtraction and division are done in int before widening, so a
							// 201-pixel list and a 150-pixel line give 25, not 25.5.
							float left = (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;
							g2.drawString(text[i], left, top + i * height);
						}
						g2.dispose();
					}
				}

				@Override
				public String getToolTipText(final MouseEvent event) {
					// locationToIndex returns the closest cell, and -1 only when the list is
					// empty, so a tooltip appears anywhere over a non-empty list.
					int index = locationToIndex(event.getPoint());
					if (index > -1) {
						return "<html>"
								+ ((Completable) getModel().getElementAt(index)).getDescription()
								+ "</html>";
					}
					return null;
				}

			};
			functionList.setCellRenderer(new CompletionItemCellRenderer());
			functionList.addListSelectionListener(listSelectionListener);
		}
		return functionList;
	}

	/** creates and returns the search's text component */
	private JTextPane getSearchText() {
		if(searchText == null) {
			String text =  " Type some keywords and then click Search ";
			searchText = new JTextPane() {

				private static final long serialVersionUID = 7477509280790937426L;

				@Override
				protected void paintComponent(final Graphics g) {
					super.paintComponent(g);

					//if we have an empty text, then we should display the search tip
					if (searchText.getText().length() == 0) {
						Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(Color.GRAY);

						//get the height of multiple lines and the same with the width
						Font font = searchText.getFont();
						float height = searchText.getFontMetrics(font).getLineMetrics(text, g2).getHeight();

						float top = (searchText.getHeight() - height) / 2;
						float left = (searchText.getWidth() - searchText.getFontMetrics(font).stringWidth(text)) / 2;
						// drawString takes a baseline, so top + height places the text at the
						// bottom of its centred box, then 4 pixels are taken off to lift it.
						g2.drawString(text, left, top + height - 4);
						g2.dispose();
					}
				}

			};
			// Preferred width equals the tip text's width so the whole tip fits; the default
			// preferred height is kept.
			searchText.setPreferredSize(new Dimension(searchText.getFontMetrics(searchText.getFont()).stringWidth(text),
														searchText.getPreferredSize().height));
		}
		return searchText;
	}

	/** creates and returns the search's button */
	private JButton getSearchButton() {
		if(searchButton == null) {
			searchButton = new JButton(SEARCH_ACTION);
			// setText replaces any name the action carries.
			searchButton.setText("Search");
		}
		return searchButton;
	}

	/** creates and returns the categories's combo box */
	private JComboBox getCategoryCombo() {
		if(categoryCombo == null) {
			categoryCombo = new JComboBox<Object>();
			categoryCombo.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Any selection change in the combo re-filters with searching false, so the
					// category decides, not the search text.
					listModel.filter();
				}
			});
		}
		return categoryCombo;
	}

	/** creates and returns the description text area */
	private JEditorPane getDescText() {
		if(descText == null) {
			descText = CompletableDisplayHelper.createDescriptionField();
			descText.setText("<b>" + NO_FUNCTION_SELECTED + "</b>");
		}
		return descText;
	}

	/** creates and returns the argument description text area */
	private JEditorPane getArgDescText() {
		if(argDescText == null) {
			argDescText = CompletableDisplayHelper.createDescriptionField();
			argDescText.setText("<b>" + NO_FUNCTION_SELECTED + "</b>");
		}
		return argDescText;
	}

	/** creates and returns the ok arguments's button*/
	private JButton getOkAgrumentsButton() {
		if(okArgumentsButton==null) {
			okArgumentsButton = new JButton(ACCEPT_ACTION);
			okArgumentsButton.setText("Ok");
		}
		return okArgumentsButton;
	}

	/** creates and returns the cancel arguments's button*/
	private JButton getCancelAgrumentsButton() {
		if(cancelArgumentsButton ==null) {
			cancelArgumentsButton = new JButton(CANCEL_FUNCTION_ACTION);
			cancelArgumentsButton.setText("Cancel");
		}
		return cancelArgumentsButton;
	}

	/** creates and returns the ok button*/
	private JButton getOkButton() {
		if(okButton == null) {
			okButton = new JButton(ACCEPT_FUNCTION_ACTION);
			okButton.setText("Ok");
		}
		return okButton;
	}

	/** creates and returns the cancel's button*/
	private JButton getCancelButton() {
		if(cancelButton == null) {
			cancelButton = new JButton(CANCEL_ACTION);
			cancelButton.setText("Cancel");
		}
		return cancelButton;
	}

	/** sets the text pane that will be affected by this ui
	 *
	 * @param textPane */
	public void setTextPane(JTextPane textPane) {
		associatedTextPane = textPane;
	}

	public JTextPane getTextPane() {
		return associatedTextPane;
	}

	/** updates this component's functions and categories from the given provider
	 *
	 * @param provider provider of the functions and categories
	 */
	public void updateFunctions(final CodeAssistDataProvider provider) {
		// The list is rebuilt from scratch on each call.
		listModel.removeAllElements();

		/* The set filters out the duplicated items. */
		Set<Completable> tmpSet = new HashSet<Completable>();
		List<Completable> functions = new ArrayList<Completable>();

		Iterator<Completable> it = provider.getItemIterator();
		while (it.hasNext()) {
			Completable item = it.next();
			// Constants are left out; the set removes duplicates by Completable's equals and
			// hashCode.
			if (item.getType() != Completable.CompletableType.CONSTANT) {
				tmpSet.add(item);
			}
		}
		functions.addAll(tmpSet);

		// HashSet order is unspecified, so sorting by Completable's natural order is what gives
		// the list a stable order.
		Collections.sort(functions);
		for (Completable item : functions) {
			listModel.addElement(item);
		}

		// Filling the category combobox

		List<String> categoryList = new ArrayList<String>();
		Iterator<String> it1 = provider.getCategoryIterator();
		while (it1.hasNext()) {
			categoryList.add(it1.next());
		}

		categoryList.add(FAVORITES);
		categoryList.add(USER_DEFINED);
		categoryList.add(ALL_FUNCTIONS);

		// String order compares char codes, so the fixed entries are mixed in with the provider's
		// categories, e.g. "All functions" precedes "Favorites", and capitalised names precede
		// lowercase ones.
		Collections.sort(categoryList);

		((DefaultComboBoxModel) getCategoryCombo().getModel()).removeAllElements();
		for (int i = 0; i < categoryList.size(); i++) {
			((DefaultComboBoxModel) getCategoryCombo().getModel()).addElement(categoryList.get(i));
		}
	}

	/**
	 * A linear equals scan over the helper's list, repeated for every item filtered under
	 * Favorites.
	 */
	private boolean inFavorites(final Completable item) {

		List<Completable> favorites = favoritesHelper.getFavorites();

		for (int i = 0; i < favorites.size(); i++) {
			if (favorites.get(i).equals(item)) {
				return true;
			}
		}
		return false;
	}

	private void updateActions() {
		// getSelectedIndex returns -1 when nothing is selected, which disables OK.
		ACCEPT_FUNCTION_ACTION.setEnabled(getFunctionList().getSelectedIndex() != -1);
	}

	/**
	 * Removes the previous labels and fields, then builds one row per parameter.
	 */
	private void refreshArgComponents(UserParam[] args){

		if(argLabel != null){
			for(int i=0; i<argLabel.length; ++i)
				getArgumentComponentPanel().remove(argLabel[i]);
			argLabel = null;
		}

		if(argField != null){
			for(int i=0; i<argField.length; ++i)
				getArgumentComponentPanel().remove(argField[i]);
			argField = null;
		}

		// Two columns, label then field, with 10-pixel horizontal and 5-pixel vertical gaps; for
		// zero parameters the row count is zero, which GridLayout accepts because columns is
		// non-zero.
		getArgumentComponentPanel().setLayout(new GridLayout(args.length,2,10,5));

		argLabel = new JLabel[args.length];
		argField = new JTextField[args.length];

		for(int i = 0; i< args.length; ++i){
			// First letter upper, rest lower: "TARGET" and "target" both become "Target".
			argLabel[i] = new JLabel("<html><b>" +
					args[i].getName().substring(0,1).toUpperCase() +
					args[i].getName().substring(1).toLowerCase() +
					"</b></html>");

			// Only a first parameter named target, in any case, gets a field with tip text; all
			// others get a plain field.
			if(i == 0 && args[0].getName().equalsIgnoreCase("target")) {
				argField[0] = CompletableDisplayHelper.createTipOnEmptyTextField(
						"Only for Reaction Context");
			} else {
				argField[i] = new JTextField();
			}

			getArgumentComponentPanel().add(argLabel[i]);
			getArgumentComponentPanel().add(argField[i]);
		}
	}

	/** gets the selected function
	 *
	 * @return function text
	 */
	public String getFunctionText() {
		// Relies on argField having been rebuilt from this same selection by
		// ACCEPT_FUNCTION_ACTION, because fields are paired with getParameters() by index.
		Completable completable = (Completable)getFunctionList().getSelectedValue();

		if (completable != null) {
			if (completable instanceof DefaultCompletable) {
				StringBuffer buffer = new StringBuffer(completable.getName());
				buffer.append("(");

				boolean commaNeeded = false;
				for (int i=0; i<argField.length; ++i) {
					// Remove the quotation marks typed by the user.
					String arg = argField[i].getText().replaceAll("\\\"", "").trim();

					// Comma separated values of a multiple parameter become separately quoted values.
					if (((DefaultCompletable) completable).getParameters()[i].isMultiple()) {
						// Example: `a , b` becomes `a", "b`, which the quoting below turns into
						// "a", "b".
						arg = arg.replaceAll("[ ]*,[ ]*", "\", \"");
					}

					// Empty fields are omitted, and commaNeeded puts separators only between
					// emitted arguments: name f with fields x, empty and a,b (multiple) yields
					// f("x", "a", "b").
					if (arg.length() > 0) {
						if (commaNeeded)
							buffer.append(", ");
						arg = "\"" + arg + "\"";
						buffer.append(arg);
						commaNeeded = true;
					}
				}

				buffer.append(")");
				return buffer.toString();

			} else if (completable instanceof UserDefinedCompletable) {
				// User-defined items return their macro text as is; the argument fields are
				// ignored.
				return ((UserDefinedCompletable) completable).getMacro();
			}
		}
		// Also returned when nothing is selected or the item is of another Completable type.
		return "";
	}

	/** resets the panel: shows the function list and clears the search text
	 *
	 */
	public void reset() {
		// Clearing the text and filtering with searching false restores the category-filtered
		// list.
		layout.show(this, FUNCTION_PANEL);
		getSearchText().setText("");
		listModel.filter();
	}

	/** sets the given function as selected
	 *
	 * @param completable function to be selected
	 */
	public void set(final Completable completable) {
		// Filters the same way as reset before selecting; setSelectedValue with true also scrolls
		// the item into view.
		getSearchText().setText("");
		listModel.filter();
		getFunctionList().setSelectedValue(completable, true);
		// The accept is queued on the event thread; it takes the same path as pressing OK, so it
		// may show the argument card or fire ACCEPT_ACTION.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				ACCEPT_FUNCTION_ACTION.actionPerformed(new ActionEvent(this, 0, "fake"));
			}
		});
	}

	//------------------------------------------------------------------------//
	//----------------------------- Actions -----------------------------------//
	//------------------------------------------------------------------------//

	private Action ACCEPT_FUNCTION_ACTION = new AbstractAction(){
		private static final long serialVersionUID = -2543173272799109526L;

		@Override
		public void actionPerformed(final ActionEvent e) {
			Completable completable = (Completable)getFunctionList().getSelectedValue();

			if (completable != null) {
				if (completable instanceof DefaultCompletable) {
					UserParam[] args = ((DefaultCompletable)completable).getParameters();

					//if we have no args call the accept action
					if(args==null || args.length == 0){
						refreshArgComponents(new UserParam[0]);
						ACCEPT_ACTION.actionPerformed(e);
					} else {
						refreshArgComponents(args);
						layout.show(FunctionSelectorPanel.this, ARGUMENT_PANEL);
					}
				} else {
					// For any item that is not a DefaultCompletable, the caller's action is queued
					// with invokeLater rather than fired at once.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							ACCEPT_ACTION.actionPerformed(e);
						}
					});
				}
			}
		}
	};

	private Action CANCEL_FUNCTION_ACTION = new AbstractAction(){
		private static final long serialVersionUID = 3237982719199267837L;

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Only switches back to the list; the argument fields keep their contents until the
			// next refreshArgComponents.
			layout.show(FunctionSelectorPanel.this, FUNCTION_PANEL);
		}
	};

	private Action SEARCH_ACTION = new AbstractAction(){
		private static final long serialVersionUID = 1651765312675258149L;

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The flag is set and cleared around the call so that only this filtering pass matches
			// search words.
			searching = true;
			listModel.filter();
			searching = false;
		}
	};

	//------------------------------------------------------------------------//
	//------------------------- Listeners and models ---------------------------//
	//------------------------------------------------------------------------//

	private AbstractFilterListModel listModel = new AbstractFilterListModel(){

		private static final long serialVersionUID = -6791893180981140160L;

		@Override
		protected boolean filter(final Object element) {
			// With no category selected, for example while the combo is still empty, or for
			// non-Completable elements, everything passes.
			if (getCategoryCombo().getSelectedItem() == null || !(element instanceof Completable) ) {
				return true;
			}

			Completable item = (Completable) element;
			if (searching) {
				// Words are split on single spaces and one matching word suffices, so "sin cos"
				// keeps items whose name or description mentions either; an empty search gives one
				// empty word, which every haystack contains, so all items pass.
				String[] needle = getSearchText().getText().toLowerCase().split(" ");
				String haystack = (item.getName() + " " + item.getDescription()).toLowerCase();

				for (int i = 0; i < needle.length; i++) {
					if (haystack.contains(needle[i])) {
						return true;
					}
				}
				return false;

			} else {
				// Under Favorites only members pass here; a non-member falls through to the last
				// branch, which tests it against the category name "Favorites".
				if (getCategoryCombo().getSelectedItem().equals(FAVORITES)
										&& inFavorites(item)) {
					return true;
				} else if (getCategoryCombo().getSelectedItem().equals(ALL_FUNCTIONS)) {
					return true;
				} else {

					boolean catMatch = false;

					if (item instanceof DefaultCompletable) {
						catMatch = ((DefaultCompletable)item)
											.matchCategory((String)getCategoryCombo().getSelectedItem());

					} else if(item instanceof UserDefinedCompletable) {
						// User-defined items match only the User-defined category; other
						// Completable types match no category in this branch.
						catMatch = getCategoryCombo().getSelectedItem().equals(USER_DEFINED);
					}

					return catMatch;
				}
			}
		}
	};

	private ListSelectionListener listSelectionListener = new ListSelectionListener(){
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Adjusting events are skipped so the panes and OK state update once per settled
			// selection.
			if(!e.getValueIsAdjusting()){
				Completable item = (Completable)getFunctionList().getSelectedValue();
				if (item != null) {
					getDescText().setText("<b>" + item.getName() + "</b><br>" +
							CompletableDisplayHelper.getFullDescription(item));

					String argDesc = "";
					if (item instanceof DefaultCompletable) {
						argDesc = "<b>Parameters:</b><br>" +
											((DefaultCompletable)item).getParameterDescription() +
											"<br><br>";

					}
					// The argument pane shows the parameter descriptions and then the example, or
					// only the example for other item types; when the selection is cleared, only
					// the function description is reset and this pane keeps its old text.
					getArgDescText().setText(argDesc + item.getExample());

				} else {
					getDescText().setText("<b>" + NO_FUNCTION_SELECTED + "</b>");
				}

				//edit pane's scrollbars should be scrolled in any case
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						getDescText().scrollRectToVisible(new Rectangle(0,0));
						getArgDescText().scrollRectToVisible(new Rectangle(0,0));
					}
				});

				updateActions();
			}
		}
	};

}
