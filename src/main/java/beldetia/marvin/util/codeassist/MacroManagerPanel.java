/*
 * Shows a card panel with two views: a list of the helper's macros with Add, Edit, Delete and the
 * caller's Ok and Cancel buttons, and an editor with name, description and macro code fields. Add,
 * Edit and saveAsMacro fill the editor and switch to it. Save writes the result into both the
 * helper and the list model, then returns to the list and re-sorts it. The field editedItem
 * carries the choice between adding and replacing from the button that opened the editor to Save.
 * Components are built lazily by their getters, so each getter returns the same instance on every
 * call.
 */
package beldetia.marvin.util.codeassist;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MacroManagerPanel extends JPanel {
    private static final long serialVersionUID = -4703035835623320688L;
    
    /**
     * Hint painted in gray at the centre of the macro list while its model is empty; each
     * newline-separated part is drawn as its own line.
     */
    private static final String EMPTY_MACROS = 
        "You have no macros saved yet.\n" +
        "To create a macro, click\n" +
        "the Add button in the right.";
        
    /**
     * Hint painted over the description pane while it holds no text; it mentions html because the
     * list tooltip wraps the description in html tags.
     */
    private static final String EMPTY_DESCRIPTION =
        "Type the description of your macro here.\n" +
        "You may use simple html tags such as <b>bold</b> for formatting,\n" +
        "as this description will appear on tooltip.";
    
    private static final String EMPTY_MACRONAME =
        "Type the name of the macro. This should be a single word.";
    
    /**
     * Card names; the strings passed to add in initialize must match those given to
     * CardLayout.show.
     */
    private static final String LIST_PANEL = "listPanel";
    private static final String EDIT_PANEL = "editPanel";


    private JScrollPane macroListScroll, descScrollPane, macroScrollPane;
    
    private JList macroList;
    
    private JButton addButton, editButton, deleteButton, acceptButton, cancelButton, acceptEditButton, cancelEditButton;
    private JPanel listPanel, editPanel;
    private JTextField nameField;
    
    private JTextPane macroPane, descPane;
    /**
     * Switches between the list and edit cards; inside getListPanel and getEditPanel a local
     * FormLayout of the same name hides this field.
     */
    private CardLayout layout = new CardLayout();
    
    // holds the index of the edited item, -1 if a new macro is being added
    private int editedItem = -1;
    
    /**
     * The helper whose macros this component lists and edits.
     */
    private final CodeAssistMacrosHelper helper;
    
    /**
     * Supplied by the caller for the Ok and Cancel buttons of the list card; this panel only
     * attaches them to buttons and never invokes them itself.
     */
    private Action ACCEPT_ACTION;
    private Action CANCEL_ACTION;
    
    public MacroManagerPanel(CodeAssistMacrosHelper helper, Action acceptAction, Action cancelAction) {
        // The actions are stored before initialize runs, because initialize builds the Ok and
        // Cancel buttons from these fields.
        this.helper = helper;
        this.ACCEPT_ACTION = acceptAction;
        this.CANCEL_ACTION = cancelAction;
        initialize();
    }
    
    private void initialize() {
        this.setLayout(layout);
        // The list card is added first: building it creates macroList, which updateActionStates
        // reads directly through the field below.
        this.add(getListPanel(), LIST_PANEL);
        this.add(getEditPanel(), EDIT_PANEL);
        layout.show(this, LIST_PANEL);
        this.setPreferredSize(new Dimension(400, 400));
        // Disables Edit and Delete at start, as nothing is selected yet.
        updateActionStates();
    }
    
    /**
     * Edit and Delete act on the selected value, so they are enabled only while a row is selected;
     * this runs on every selection change.
     */
    private void updateActionStates() {
        getEditButton().setEnabled(macroList.getSelectedIndex() != -1);
        getDeleteButton().setEnabled(macroList.getSelectedIndex() != -1);
    }
    
    private JPanel getListPanel() {
        if (listPanel == null) {
            listPanel = new JPanel();
            // Columns are margin, growing list column, button column 3, gap, button column 5,
            // margin; row 7 grows to give the list its height.
            FormLayout layout = new FormLayout(
                    "4dlu, fill:pref:grow, pref, 2dlu, pref, 4dlu",
                    "4dlu, pref, 2dlu, pref, 2dlu, pref, fill:pref:grow, 2dlu, pref, 4dlu");
            CellConstraints cc = new CellConstraints();
            // The column group keeps Ok (column 3) and Cancel (column 5) equal in width, and the
            // row group gives every button row the same height.
            layout.setColumnGroups(new int[][]{{3, 5}});
            layout.setRowGroups(new int[][]{{2, 4, 6, 9}});
            listPanel.setLayout(layout);
            
            // The list spans columns 2-3 and rows 2-7, so its right edge lines up with the Ok
            // button below it.
            listPanel.add(getMacroListScroll(), cc.xywh(2, 2, 2, 6));
            
            listPanel.add(getAddButton(), cc.xy(5, 2));
            listPanel.add(getEditButton(), cc.xy(5, 4));
            listPanel.add(getDeleteButton(), cc.xy(5, 6));
            
            listPanel.add(getAcceptButton(), cc.xy(3, 9));
            listPanel.add(getCancelButton(), cc.xy(5, 9));
        }
        
        return listPanel;
    }

    private JScrollPane getMacroListScroll() {
        if (macroListScroll == null) {
            macroListScroll = new JScrollPane();
            macroListScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            // The vertical bar stays visible even for short lists, so the viewport width does not
            // change as rows are added.
            macroListScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            macroListScroll.setViewportView(getMacroList());
        }
        
        return macroListScroll;
    }

    private JList getMacroList() {
        if (macroList == null) {
            macroList = new JList(new DefaultListModel()) {
                private static final long serialVersionUID = -8825589735519311997L;
                
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // Draws the hint only for an empty model, after super has painted the
                    // background.
                    if (macroList.getModel().getSize() == 0) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);

                        String[] text = (EMPTY_MACROS).split("\n");

                        // The line step is the font's line height plus 5 pixels, and the block is
                        // centred vertically. Example: 3 lines with a 15-pixel line height give a
                        // 20-pixel step; in a 200-pixel tall list top is (200 - 60) / 2 = 70, so
                        // the baselines fall at 70, 90 and 110.
                        float height = getFontMetrics(getFont()).getLineMetrics(EMPTY_MACROS, g2).getHeight() + 5;
                        float top = (getHeight() - text.length * height) / 2; 

                        for (int i=0; i<text.length; ++i) {
                            // Each line is centred horizontally on its own width.
                            float left = (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;
                            g2.drawString(text[i], left, top + i * height);
                        }
                        // Disposes the copy made by create, leaving the caller's Graphics
                        // untouched.
                        g2.dispose();
                    }
                }
                
                @Override
                public String getToolTipText(MouseEvent event) {
                    // JList returns the closest row for a point outside any row, and -1 only for
                    // an empty list, so a tooltip shows whenever there are rows.
                    int index = locationToIndex(event.getPoint());
                    if (index > -1) {
                        // The description is wrapped in html so that simple tags typed by the user
                        // are rendered in the tooltip.
                        return "<html>" + ((Completable) this.getModel().getElementAt(index)).getDescription() + "</html>";
                    }
                    return null;
                }
            };
            macroList.setCellRenderer(new CompletionItemCellRenderer());
            macroList.addListSelectionListener(new ListSelectionListener() {
                
                public void valueChanged(ListSelectionEvent e) {
                    updateActionStates();
                }
            });
        }
        
        return macroList;
    }

    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton(new AbstractAction() {
                private static final long serialVersionUID = 175247414705527463L;

                public void actionPerformed(ActionEvent e) {
                    // -1 tells Save to append a new macro rather than replace one.
                    editedItem = -1;
                    getNameField().setText("");
                    getDescPane().setText("");
                    getMacroPane().setText("");
                    layout.show(MacroManagerPanel.this, EDIT_PANEL);
                }
            });
            addButton.setText("Add");
        }
        return addButton;
    }

    private JButton getEditButton() {
        if (editButton == null) {
            editButton = new JButton(new AbstractAction() {
                private static final long serialVersionUID = 3914369514939054878L;

                public void actionPerformed(ActionEvent e) {
                    // The button is enabled only with a selection, so the index is at least 0 here
                    // and Save will replace this row.
                    editedItem = getMacroList().getSelectedIndex();
                    // The cast requires the selected entry to be a UserDefinedCompletable, the
                    // only type Save inserts; entries loaded by updateMacros must be of this type
                    // too.
                    UserDefinedCompletable item = (UserDefinedCompletable) getMacroList().getSelectedValue();
                    getNameField().setText(item.getName());
                    getDescPane().setText(item.getDescription());
                    getMacroPane().setText(item.getMacro());
                    layout.show(MacroManagerPanel.this, EDIT_PANEL);
                }
            });
            editButton.setText("Edit");
        }
        return editButton;
    }

    private JButton getDeleteButton() {
        if (deleteButton == null) {
            deleteButton = new JButton(new AbstractAction() {
                private static final long serialVersionUID = 175247414705527463L;

                public void actionPerformed(ActionEvent e) {
                    if (JOptionPane.showConfirmDialog(MacroManagerPanel.this,
                            "Delete selected macro?",
                            "Delete macro",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        
                        // Removes from the helper first, then from the model by equality; for
                        // UserDefinedCompletable equality is by name. Removing the selected row
                        // fires a selection change, which updates the Edit and Delete buttons.
                        helper.removeFromMacros((Completable)getMacroList().getSelectedValue());
                        ((DefaultListModel)getMacroList().getModel()).removeElement(getMacroList().getSelectedValue());
                    }
                }
            });
            deleteButton.setText("Delete");
        }
        return deleteButton;
    }

    private JButton getAcceptButton() {
        if (acceptButton == null) {
            // The caller's action decides what Ok does; setText after construction replaces the
            // action's own name on the button.
            acceptButton = new JButton(ACCEPT_ACTION);
            acceptButton.setText("Ok");
        }
        return acceptButton;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(CANCEL_ACTION);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }
    
    private JPanel getEditPanel() {
        if (editPanel == null) {
            editPanel = new JPanel();
            // Row 2 holds the name field, while rows 4 and 6 grow, so the description and macro
            // panes share the spare height.
            FormLayout layout = new FormLayout(
                    "4dlu, fill:pref:grow, pref, 2dlu, pref, 4dlu",
                    "4dlu, pref, 4dlu, fill:pref:grow, 4dlu, fill:pref:grow, 2dlu, pref, 4dlu");
            CellConstraints cc = new CellConstraints();
            editPanel.setLayout(layout);
            
            // The name, description and macro fields span columns 2-5, the full width between the
            // margins.
            editPanel.add(getNameField(), cc.xywh(2, 2, 4, 1));
            editPanel.add(getDescScrollPane(), cc.xywh(2, 4, 4, 1));
            editPanel.add(getMacroScrollPane(), cc.xywh(2, 6, 4, 1));
            
            editPanel.add(getAcceptEditButton(), cc.xy(3, 8));
            editPanel.add(getCancelEditButton(), cc.xy(5, 8));
        }
        
        return editPanel;
    }

    private JTextField getNameField() {
        if (nameField == null) {
            nameField = CompletableDisplayHelper.createTipOnEmptyTextField(EMPTY_MACRONAME);
        }
        return nameField;
    }

    private JScrollPane getDescScrollPane() {
        if (descScrollPane == null) {
            descScrollPane = new JScrollPane();
            descScrollPane.setViewportView(getDescPane());
        }
        return descScrollPane;
    }

    private JTextPane getDescPane() {
        if (descPane == null) {
            descPane = new JTextPane() {
                private static final long serialVersionUID = -8411646873912006402L;
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // The same centred gray hint as the macro list, shown while the description is
                    // empty.
                    if (descPane.getText().length() == 0) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);

                        String[] text = (EMPTY_DESCRIPTION).split("\n");

                        float height = getFontMetrics(getFont()).getLineMetrics(EMPTY_DESCRIPTION, g2).getHeight() + 5;
                        float top = (getHeight() - text.length * height) / 2; 

                        for (int i=0; i<text.length; ++i) {
                            float left = (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;
                            g2.drawString(text[i], left, top + i * height);
                        }
                        g2.dispose();
                    }
                }
            };
            
            // The pane repaints on every document change, so the hint appears as soon as the text
            // becomes empty and disappears on the first typed character.
            descPane.getDocument().addDocumentListener(new DocumentListener() {
                
                public void changedUpdate(DocumentEvent e) {
                    descPane.repaint();
                }
                
                public void insertUpdate(DocumentEvent e) {
                    descPane.repaint();
                }
                
                public void removeUpdate(DocumentEvent e) {
                    descPane.repaint();
                }
            });
            
        }
        return descPane;
    }

    private JScrollPane getMacroScrollPane() {
        if (macroScrollPane == null) {
            macroScrollPane = new JScrollPane();
            macroScrollPane.setViewportView(getMacroPane());
        }
        return macroScrollPane;
    }

    private JTextPane getMacroPane() {
        if (macroPane == null) {
            macroPane = CodeAssistFactory.createChemicalTermsTextPane();
        }
        return macroPane;
    }

    private JButton getAcceptEditButton() {
        if (acceptEditButton == null) {
            acceptEditButton = new JButton(new AbstractAction() {
                private static final long serialVersionUID = -7322462692910181268L;

                public void actionPerformed(ActionEvent e) {
                    // The constructor takes name, macro, description in that order; the values are
                    // used as typed.
                    Completable newCompletable = new UserDefinedCompletable(getNameField().getText(), getMacroPane().getText(), getDescPane().getText());
                    
                    if (editedItem == -1) {
                		helper.addToMacros(newCompletable);
                		((DefaultListModel) getMacroList().getModel()).addElement(newCompletable);
                	} else {
                	    // When replacing, the old entry, still the list's selected value, is
                	    // removed from the helper before the new one is added, and the model row
                	    // at editedItem is overwritten in place.
                	    helper.removeFromMacros((Completable) getMacroList().getSelectedValue());
                		helper.addToMacros(newCompletable);
                		((DefaultListModel) getMacroList().getModel()).set(editedItem, newCompletable);
                	}
                    
                    // The list card is shown and then sorted, so a new macro appended at the end
                    // moves to its place by name.
                    layout.show(MacroManagerPanel.this, LIST_PANEL);
                    sortList();
                }
            });
            acceptEditButton.setText("Save");
        }
        return acceptEditButton;
    }

    private JButton getCancelEditButton() {
        if (cancelEditButton == null) {
            cancelEditButton = new JButton(new AbstractAction() {
                private static final long serialVersionUID = -7322462692910181268L;

                public void actionPerformed(ActionEvent e) {
                    // Leaves the fields as they are; Add, Edit and saveAsMacro overwrite all three
                    // before the editor is shown again.
                    layout.show(MacroManagerPanel.this, LIST_PANEL);
                }
            });
            cancelEditButton.setText("Cancel");
        }
        return cancelEditButton;
    }
    
    /**
     * Sorts the model by natural order, which for UserDefinedCompletable is case-sensitive by name
     * (so "Zeta" comes before "alpha"), then restores the previous selection. Every element must
     * be Comparable, or Arrays.sort throws ClassCastException.
     */
    private void sortList() {
        Object selected = getMacroList().getSelectedValue();
        Object[] items = new Object[getMacroList().getModel().getSize()];
        for (int i = 0; i < items.length; i++) {
            items[i] = getMacroList().getModel().getElementAt(i);
        }
        Arrays.sort(items);
        ((DefaultListModel) getMacroList().getModel()).removeAllElements();
        for (int i=0; i<items.length; ++i) {
            ((DefaultListModel) getMacroList().getModel()).addElement(items[i]);
        }
        // Reselects by equality and scrolls it into view; with no previous selection null is
        // passed, which leaves nothing selected.
        getMacroList().setSelectedValue(selected, true);
    }

    /**
     * Clears and fills the list with the current macros
     */
    public void updateMacros() {
        ((DefaultListModel)getMacroList().getModel()).clear();
        // Entries are added in the helper's order and are not sorted here.
        List<Completable> list = helper.getMacros();
        Iterator<Completable> it = list.iterator();
        while (it.hasNext()) {
            ((DefaultListModel)getMacroList().getModel()).addElement(it.next());
        }
    }
    
    /**
     * Opens the edit panel for a new macro, prefilled with the specified macro code.
     * @param macro the macro code to put into the editor
     */
    public void saveAsMacro(String macro) {
        // Works like Add, but the macro pane is prefilled; Save will then append a new entry.
        editedItem = -1;
        getNameField().setText("");
        getDescPane().setText("");
        getMacroPane().setText(macro);
        layout.show(this, EDIT_PANEL);
    }
}
