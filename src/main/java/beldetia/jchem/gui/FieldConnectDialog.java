/*
 * Modal dialog that shows a three-column table for linking fields and reports whether the user
 * confirmed it. Each component is created lazily by its getter on the first call and cached in a
 * field; initialize builds the content pane through these getters and then registers this object
 * as the listener for both buttons. A caller passes the model and the file fields to setModel,
 * shows the dialog, and then calls getModel, which returns the model only if OK was pressed since
 * the last setModel. Exceptions during component creation go to handleException, which discards
 * them.
 */
package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class FieldConnectDialog extends JDialog implements ActionListener{
    /**
     * Becomes true only through OK and is reset only by setModel, so a dialog shown again without
     * setModel keeps an earlier OK.
     */
    private boolean isOkPressed = false;

	private JPanel ivjJDialogContentPane = null;
	private JButton ivjCancelButton = null;
	private JScrollPane ivjJScrollPane1 = null;
	private JTable ivjScrollPaneTable = null;
	private JButton ivjOkButton = null;

    public FieldConnectDialog(Frame owner) {
        super(owner);
        initialize();
    }

	/**
	 * Both buttons hide the dialog; only OK sets the flag. Cancel or the close box leaves it as it
	 * was.
	 */
	public void actionPerformed(ActionEvent e) {
		isOkPressed = (e.getSource() == getOkButton()) ? true : isOkPressed;

		if (e.getSource() == getOkButton()) 
			connOkPressed();

		if (e.getSource() == getCancelButton()) 
			connCancelPressed();
	}

	public void cancelButton_ActionEvents() {
		return;
	}

	private void connCancelPressed() {
		try {
			setVisible(false);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connOkPressed() {
		try {
			setVisible(false);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private JButton getCancelButton() {
		if (ivjCancelButton == null) {
			try {
				ivjCancelButton = new JButton();
				ivjCancelButton.setName("CancelButton");
				ivjCancelButton.setText("Cancel");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCancelButton;
	}

    /**
     * The table sits in the center with 10-pixel spacers on the north, east and west sides. The
     * buttons sit at the bottom, pushed right by leading glue, with a 10-pixel gap between them.
     */
    private JPanel getJDialogContentPane() {
        if (ivjJDialogContentPane == null) {
            try {
                ivjJDialogContentPane = new JPanel();
                ivjJDialogContentPane.setName("JDialogContentPane");
                ivjJDialogContentPane.setLayout(new BorderLayout(10, 10));
                JPanel buttonPane = new JPanel();
                buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
                buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
                buttonPane.add(Box.createHorizontalGlue());
                buttonPane.add(getOkButton()); 
                buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
                buttonPane.add(getCancelButton());
                ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.NORTH);
                ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.EAST);
                ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.WEST);
                ivjJDialogContentPane.add(getJScrollPane1(), BorderLayout.CENTER);
                ivjJDialogContentPane.add(buttonPane, BorderLayout.SOUTH);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJDialogContentPane;
    }

	/**
	 * getJScrollPane1 and getScrollPaneTable call each other while creating their components. Each
	 * assigns its field before the cross call, so the inner call returns the cached object and the
	 * recursion ends.
	 */
	private JScrollPane getJScrollPane1() {
		if (ivjJScrollPane1 == null) {
			try {
				ivjJScrollPane1 = new JScrollPane();
				ivjJScrollPane1.setName("JScrollPane1");
				ivjJScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				ivjJScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				ivjJScrollPane1.setViewportView(getScrollPaneTable());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane1;
	}

    /**
     * Returns the table's current model cast to FieldConnectTableModel, or null when the dialog
     * was not confirmed.
     */
    public FieldConnectTableModel getModel() {
        return (isOkPressed) ? 
			(FieldConnectTableModel)getScrollPaneTable().getModel() : null ;
    }

	private JButton getOkButton() {
		if (ivjOkButton == null) {
			try {
				ivjOkButton = new JButton();
				ivjOkButton.setName("OkButton");
				ivjOkButton.setText("Ok");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjOkButton;
	}

	/**
	 * Row height is raised to at least 20 pixels, the header is attached to the scroll pane
	 * explicitly, and row selection is turned off.
	 */
	private JTable getScrollPaneTable() {
		if (ivjScrollPaneTable == null) {
			try {
				ivjScrollPaneTable = new JTable();
				if (ivjScrollPaneTable.getRowHeight() < 20)
					ivjScrollPaneTable.setRowHeight(20);
				ivjScrollPaneTable.setName("ScrollPaneTable");
				getJScrollPane1().setColumnHeaderView(ivjScrollPaneTable.getTableHeader());
				getJScrollPane1().getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
				ivjScrollPaneTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				ivjScrollPaneTable.setBackground(Color.lightGray);
				ivjScrollPaneTable.setPreferredScrollableViewportSize(new java.awt.Dimension(500, 200));
				ivjScrollPaneTable.setRowSelectionAllowed(false);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjScrollPaneTable;
	}

    /**
     * Discards the exception; the calling getter then returns whatever its field holds.
     */
    private void handleException(java.lang.Throwable exception) {
        return;
    }

    private void initConnections() {
        getOkButton().addActionListener(this);
        getCancelButton().addActionListener(this);
    }

    /**
     * Modal, so showing the dialog blocks the caller until OK or Cancel hides it or the close box
     * disposes it.
     */
    private void initialize() {
        setName("ImportDialog");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Connecting Fields");
        setModal(true);
        setContentPane(getJDialogContentPane());
        initConnections();
        pack();
    }

    /**
     * Resets the OK flag and installs the model, then looks up the first three columns by their
     * header names, so the model needs at least three. Columns 0 (200 px) and 1 (100 px) get gray
     * renderers. Column 2 is white, 200 px wide, and is edited with a ConnectTableCellEditor built
     * from the model and fileFields.
     */
    public void setModel(FieldConnectTableModel model,Vector fileFields) {
        isOkPressed = false;
		JTable table = getScrollPaneTable();
		table.setModel(model);
        for (int col = 0; col < 3; col++) {
            TableColumn column = table.getColumn(table.getColumnName(col));
            DefaultTableCellRenderer columnRenderer = new DefaultTableCellRenderer();
            switch (col) {
                case 0:
                    column.setPreferredWidth(200);
					columnRenderer.setBackground(Color.lightGray);
					column.setCellRenderer(columnRenderer);
                    break;
                case 1:
                    column.setPreferredWidth(100);
					columnRenderer.setBackground(Color.lightGray);
					column.setCellRenderer(columnRenderer);
                    break;
                case 2:
                    column.setCellEditor(new ConnectTableCellEditor(model,fileFields));
					columnRenderer.setBackground(Color.white);
					columnRenderer.setToolTipText("Click into the cell to change connection");
					column.setCellRenderer(columnRenderer);
                    column.setPreferredWidth(200);
					break;
            }
        }
        // Packs again so the dialog fits the new column widths.
        pack();
    }
}
