/*
 * Swing label that stands for one wizard step in a progress list. Its state string picks the icon,
 * the font weight and the cursor. Clicking a label that is neither disabled nor active, and that
 * has a jump action, calls the action with the step id as the event id and JUMP_TO_STEP as the
 * command. Icons are kept per state in a map, and setCollapsed swaps the text for a dot while
 * keeping the original.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistIconFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AlchemistProgressLabel extends JLabel {
	
	private static final long serialVersionUID = -2026203285204334201L;
	
	public static final String JUMP_TO_STEP = "JumpToStep";
	
	private final Action jumpAction;
	
	public static final String NORMAL = "normal";
	public static final String ACTIVE = "active";
	public static final String DONE = "done";
	public static final String DISABLED = "disabled";
	
	/**
	 * Clicks and the cursor compare the state with == against these constants, so callers should
	 * pass the constants themselves.
	 */
	private String state = NORMAL;
	
	private String text = null;
	
	private Map<String, Icon> iconMap = new HashMap<String, Icon>();
	
	private int id;

	public AlchemistProgressLabel(String text, int id){
		this(text, id, null);
	}
	
	public AlchemistProgressLabel(String text, int id, Action jumpAction){
		super(text);
		this.jumpAction = jumpAction;
		this.text = text;
		this.id = id;
		setCursor(jumpAction == null || state == DISABLED || state == ACTIVE ? 
				Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// No icon is stored for NORMAL, so a normal label shows none until setIcon(icon, NORMAL)
		// is called.
		iconMap.put(ACTIVE, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/active.gif"));
		iconMap.put(DONE, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/done.gif"));
		iconMap.put(DISABLED, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/disabled.gif"));
		this.setHorizontalTextPosition(SwingConstants.LEFT);
		this.setHorizontalAlignment(SwingConstants.LEFT);
		this.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		this.setOpaque(false);
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				itemClicked();
			}
		});
		this.setForeground(Color.WHITE);
	}
	
	private void itemClicked() {
		if (state != DISABLED && state != ACTIVE && jumpAction != null) {
			// The step id travels as the event id, so the action can read getID() to learn which
			// step was clicked.
			this.jumpAction.actionPerformed(new ActionEvent(this,this.id,JUMP_TO_STEP));
		}
	}
	
	private void refresh() {
		if(state != null) {
			// super.setIcon is used here because the overridden setIcon stores into the map and
			// calls refresh again, which would recurse without end.
			super.setIcon(iconMap.get(state));
			Font font = this.getFont();
			// The new font is derived from the current one, so only the weight changes and the
			// family and size are kept.
			this.setFont(state.equalsIgnoreCase(ACTIVE) ? 
					font.deriveFont(Font.BOLD) : font.deriveFont(Font.PLAIN));			
			this.setCursor( jumpAction == null || state == DISABLED || state == ACTIVE ? 
					Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
		refresh();
	}
	
	/**
	 * Returns the map entry for the current state, so the displayed icon follows setState.
	 */
	public Icon getIcon(){
		return getIcon(state);
	}
	
	
	public Icon getIcon(String state) {
		return state != null ? iconMap.get(state) : null;
	}
	
	public void setIcon(Icon icon){
		setIcon(icon, state);
	}
	
	public void setIcon(Icon icon, String state) {
		if(state != null) {
			iconMap.put(state, icon);
			refresh();
		}
	}
	
	public void setCollapsed(boolean collapsed) {
		// The text saved by the constructor is what gets restored, so a setText made in between is
		// lost when the label is expanded again.
		this.setText(collapsed ? "." : text);
	}

}
