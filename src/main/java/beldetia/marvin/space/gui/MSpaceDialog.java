/*
 * Provides a dialog base class that hides itself when Escape is pressed and centres itself over an
 * owning panel the first time it is shown. Every constructor passes its owner to JDialog and then
 * calls init, which installs the Escape binding. The JPanel constructors use the panel's enclosing
 * Frame as the dialog owner and keep the panel for positioning.
 */
package beldetia.marvin.space.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class MSpaceDialog extends JDialog {

	protected boolean mspaceInit=false;
	/**
	 * Makes the centring happen only on the first showing, so later moves by the user are kept.
	 */
	protected boolean positioned=false;
	/**
	 * Set only by the JPanel constructors; for every other owner type no centring is done.
	 */
	protected JPanel owner=null;
	
	public MSpaceDialog() throws HeadlessException {
		super();
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(JPanel owner) throws HeadlessException {
		// getAncestorOfClass gives null when the panel is not inside a Frame, and JDialog then
		// uses its shared hidden owner.
		super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner));
		this.owner=owner;
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Dialog owner) throws HeadlessException {
		super(owner);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Dialog owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Frame owner) throws HeadlessException {
		super(owner);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Frame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Dialog owner, String title) throws HeadlessException {
		super(owner, title);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(JPanel owner, String title, boolean modal) throws HeadlessException {
		super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner), title, modal);
		this.owner=owner;
		if(!mspaceInit){
			init();
		}
	}
	
	public MSpaceDialog(Frame owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		if(!mspaceInit){
			init();
		}
	}

	public MSpaceDialog(Dialog owner, String title, boolean modal,
			GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modal, gc);
		if(!mspaceInit){
			init();
		}

	}

	public MSpaceDialog(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		if(!mspaceInit){
			init();
		}
	}


	@Override
	public void setVisible(boolean b){
		// Positioning needs the dialog to be shown and the owner panel to be known; hiding never
		// changes the position.
		if(!positioned && b && (owner!=null)){
			setLocationRelativeTo(owner);
			positioned = true;
		}
		super.setVisible(b);
	}

	/**
	 * Common stuff
	 */
	protected void init(){
		handleEsc();
		mspaceInit=false;
	}
	
	protected void handleEsc(){
        JRootPane rootPane = this.getRootPane();
        // Bound in the root pane's map for focused descendants, so Escape works whatever component
        // inside the dialog has focus.
        InputMap iMap = rootPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        iMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
        ActionMap aMap = rootPane.getActionMap();
        aMap.put( "escape",
                new AbstractAction()
                {
                  public void actionPerformed(ActionEvent e)
                  {
                    // The dialog is only hidden, not disposed, so it can be shown again with its
                    // state intact.
                    setVisible( false );
                  }
                }
        );
	}
	
}
