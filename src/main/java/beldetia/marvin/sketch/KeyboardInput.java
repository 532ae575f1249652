/*
 * Turns key presses in a molecule sketch editor into either text editing of the focused text box
 * or a chosen drawing tool. Outside a text box, characters build up in keysSbuf. add() then tests
 * the whole buffer against a fixed chain of try methods: bond, eraser, template number, lone pair,
 * charge, any-atom, stereo group, R-group or map, query and valence properties, abbreviation
 * group, element and user template. The first match stores a sketch mode or template number, which
 * callers read with getSketchMode() or getTemplateNumber(). A Swing timer clears the buffer five
 * seconds after the last key, and every key also refreshes the completion candidates that Tab
 * applies.
 */
package beldetia.marvin.sketch;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Keyboard input processor for Marvin Sketch. If the focused component contains
 * an MTextBox, the processor passes the input there. Otherwise, processes editing shortcuts
 * (e.g. bond types, atom symbols).
 */

public class KeyboardInput {
	/**
	 * Stereo group keywords; tryEnhancedStereo reads them by index, so reordering the array
	 * changes which group type a keyword yields.
	 */
	private static final String [] STGRP_NAMES = { "abs", "or", "&", "and" };
	/**
	 * Milliseconds without a key press after which the timer calls clear().
	 */
	private static final int DEFAULT_CLEAR_DELAY = 5000;
	/**
	 * Keys typed since the last clear; add() cuts it back to the newest character once it no
	 * longer starts any shortcut.
	 */
	private StringBuffer keysSbuf = new StringBuffer();
	/**
	 * Snapshot of keysSbuf that add() takes after clear0() and that every try method matches
	 * against; empty after a clear.
	 */
	private String keysString;
	private String[] possibleCompletions;
	private String completion;
	private SketchMode sketchObject;
	/**
	 * Digit chosen by typing it twice, such as 3 for "33"; 0 when the last parse chose no
	 * template.
	 */
	private int templateNumber;
	/**
	 * Marks a sketch mode built from an abbreviation group, so getSketchMode() prepares a fresh
	 * molecule instead of cloning.
	 */
	private boolean isAbbrevGroup;
	private AbbrevGroupCollection abbrevGroups = null;
	private MolEditor molEditor;
	private Molecule[] myTemplates = null;
	private String[] myTemplateNamesLC = null; // my Templates' name in lower case
	private String[] myTemplateNames = null; // my Templates' name
	/**
	 * Abbreviation names come first, then user template names, at the same indices as
	 * groupAndTemplateNames; findCompletions reads only these two arrays.
	 */
	private String[] groupAndTemplateNamesLC = null; // the names or groups and templates in lower case.
	private String[] groupAndTemplateNames = null; // the names or groups and templates
	/**
	 * Text captured by shift-delete or ctrl-insert, handed out once by
	 * getTemporaryTextClipboardContents.
	 */
	private String temporaryTextClipboard = null;
	private Timer timer;
	private CallbackIface observer;

	/**
	 * Constructs a new keyboard input processor.
	 * @param medit the editor containing this object
	 * @param observer an observer object to be notified when the keys buffer is cleared: observer.callback("keyBufferCleared", null)
	 */
	public KeyboardInput(MolEditor medit, CallbackIface observer) {
		molEditor = medit;
		// The timer's action calls clear(), which stops the timer, so it fires once per idle
		// period. The observer is set after clear(), so construction sends no notification.
		timer  = new Timer(DEFAULT_CLEAR_DELAY, createClearAction());
		clear();
		this.observer = observer;
	}

	/**
	 * Clears the keyboard string buffer.
	 * */
	public void clear() {
		// Stopping first keeps a pending timeout from clearing again; clear0 then drops the parse
		// results before the observer is told.
		stopTimer();
		keysSbuf.setLength(0);
		clear0();
		if (observer != null) {
			observer.callback("keyBufferCleared", null);
		}
	}

	/**
	 * Sets abbreviation groups collection.
	 */
	public void setAbbrevGroups(AbbrevGroupCollection groups) {
		abbrevGroups = groups;
		// The combined name arrays must be rebuilt whenever either source changes.
		setGroupAndTemplateNames();
	}

	/**
	 * Sets user defined templates.
	 */
	public void setMyTemplates(Molecule[] mols) {
		// A null array removes all template names, so no template can match or be offered for
		// completion; myTemplates keeps its previous contents.
		if (mols == null) {
			myTemplateNamesLC = null;
			myTemplateNames = null;
		} else {
			// keeping only the templates that have a name
			Vector vmols = new Vector<Object>();
			// Molecules and names are stored alternately, so entry 2*i is a molecule and 2*i+1 its
			// name, and n counts the pairs. Example: templates with abbreviation "Bn", with no
			// name at all, and named "Ring" give n = 2 and [mol, "Bn", mol, "Ring"]; the
			// "abbreviation" property wins over getName().
			int n = 0;
			for (int i = 0; i < mols.length; i++) {
				String s = mols[i].getProperty("abbreviation");
				if (s == null || s.length() == 0) {
					s = mols[i].getName();
				}
				if (s != null && s.length() != 0) {
					vmols.addElement(mols[i]);
					vmols.addElement(s);
					n++;
				}
			}
			// The three arrays are index-parallel, so tryMyTemplate can pick myTemplates[i] for a
			// name found at i.
			myTemplates = new Molecule[n];
			myTemplateNamesLC = new String[n];
			myTemplateNames = new String[n];
			for (int i = 0; i < n; i++) {
				myTemplates[i] = (Molecule)vmols.elementAt(2 * i);
				String s = (String)vmols.elementAt(2 * i + 1);
				myTemplateNamesLC[i] = s.toLowerCase();
				myTemplateNames[i] = s;
			}
		}
		setGroupAndTemplateNames();
	}
	
	private void setGroupAndTemplateNames() {
		int n1 = abbrevGroups != null ? abbrevGroups.getSize() : 0;
		int n2 = myTemplateNames != null ? myTemplateNames.length : 0;
		groupAndTemplateNames = new String[n1 + n2];
		groupAndTemplateNamesLC = new String[n1 + n2];
		if (n1 != 0) {
			System.arraycopy(abbrevGroups.getAbbrevNames(), 0, groupAndTemplateNames, 0, n1);
			System.arraycopy(abbrevGroups.getAbbrevNamesLC(), 0, groupAndTemplateNamesLC, 0, n1);
		}
		if (n2 != 0) {
			System.arraycopy(myTemplateNames, 0, groupAndTemplateNames, n1, n2);
			System.arraycopy(myTemplateNamesLC, 0, groupAndTemplateNamesLC, n1, n2);
		}
	}

	/**
	 * Adds the given key character to the keyboard buffer, and processes the new buffer string.
	 * */
	public void add(char keychar,CallbackIface hourglass) {
		// A focused text box takes the key directly, and the shortcut buffer is cleared so typed
		// text and shortcuts never mix.
		MTextBox t = molEditor.getFocusedMTextBox();

		if (t != null) {
			clear();
			// Backspace deletes before the cursor; a key with no character edits nothing, but the
			// selection is still refreshed.
			if (keychar == '\b') {
				t.deleteCharBackward();
			} else if (keychar != KeyEvent.CHAR_UNDEFINED) {
				t.addChar(keychar);
			}
			setSelection(t);
			return;
		}

		// Every key outside a text box, including Tab and keys with no character, pushes the
		// five-second timeout back.
		restartTimer();

		if (keychar == KeyEvent.CHAR_UNDEFINED) {
			return;
		} else if (keychar == KeyEvent.VK_TAB){
			complete();
			return;
		}

		keysSbuf.append(keychar);
		String s = keysSbuf.toString();

		// When the longer buffer can start no shortcut, only the new key is kept, so a new
		// shortcut needs no pause. Example: after "12" (bond type 5), typing "3" gives "123",
		// which fits nothing unless an abbreviation or template name starts with it, so the buffer
		// becomes "3" and picks bond type 3.
		if (!canBeBond(s) && !canBeEraser(s) && ! canBeTemplate(s) &&
                    !canBeCharge(s) && ! canBeAnyAtom(s) &&
		    !canBeEnhancedStereo(s) && !canBeRgroupOrMap(s) &&
				!canBeQueryProp(s) && !canBeValenceProp(s, true) && !canBeAbbrevGroup(s) &&
				!canBeElement(s) && !canBeMyTemplate(s) && !s.equals("lp"))
		{
			keysSbuf.setLength(0);
			keysSbuf.append(keychar);
		}

		// Dropping the previous key's result means that when nothing matches, getSketchMode()
		// returns null and getTemplateNumber() returns 0.
		clear0();
		keysString = keysSbuf.toString();
		findCompletions();

		// The order settles ambiguous buffers: "1" is a bond before it can become template "11",
		// and "R" is R-group 0 before it is tried as an element. After "R", typing "b" gives "Rb",
		// which is no R-group number and so reaches tryElement.
		if (tryBond()) {
			return;
		}
		if (tryEraser(hourglass)) {
			return;
		}
		if (tryTemplate()) {
			return;
		}
		if (tryLP()) {
			return;
		}
		if (tryCharge()) {
			return;
		}
		if (tryAnyAtom()) {
			return;
		}
		if (tryEnhancedStereo()) {
			return;
		}
		if (tryRgroupAndMap()) {
			return;
		}
		if (tryQueryProp()) {
			return;
		}
		if (tryValenceProp()) {
			return;
		}
		// if element can be abbrev as well, the order is important!
		if (tryAbbrevGroup()) {
			return;
		}
		// elements and (my)templates names can be ambiguous
		if (tryElement()) {
			return;
		}
		if (tryMyTemplate()) {
			return;
		}
	}

	/**
	 * Moves only when not at the start; shift is passed on so the box can extend its selection.
	 */
	public void cursorLeft(boolean shift) {
		MTextBox t = molEditor.getFocusedMTextBox();

		if (t != null) {
			int i = t.getCursorPos();

			if (i > 0) {
				t.setCursorPos(i-1, shift);
				setSelection(t);
			}
		}
	}
	
	/**
	 * At the end of the text the position stays the same, but setCursorPos still receives the
	 * shift flag.
	 */
	public void cursorRight(boolean shift) {
		MTextBox t = molEditor.getFocusedMTextBox();

		if (t != null) {
			int i = t.getCursorPos();

			if (i < t.getText().length()) {
				t.setCursorPos(i + 1, shift);
				setSelection(t);
			}
			else {
				t.setCursorPos(i, shift);
				setSelection(t);
			}
		}
	}

	/** 
	 * @return true if the event is consumed. 
	 */
	public  boolean cursorHome(boolean shift) {
		// Like the other cursor methods below, it returns false without a focused text box, so the
		// caller can use the key for something else.
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.setCursorPos(0, shift);
			setSelection(t);
			return true;
		}
		return false;
	}
	
	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean cursorToRowStart(boolean shift) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorToRowStart(shift);
			setSelection(t);
			return true;
		}
		return false;
	}

	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean cursorToRowEnd(boolean shift) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorToRowEnd(shift);
			setSelection(t);
			return true;
		}
		return false;
	}
	
	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean cursorEnd(boolean shift) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.setCursorPos(t.getText().length(), shift);
			setSelection(t);
			return true;
		}
		return false;
	}
	
	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean cursorUp(boolean shift) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorUp(shift);
			setSelection(t);
			return true;
		}
		return false;
	}

	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean cursorDown(boolean shift) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorDown(shift);
			setSelection(t);
			return true;
		}
		return false;
	}
	
	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean enter() {
		// Inserts a line break, then calls historize so the edit is recorded by the editor.
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.addChar('\n');
			setSelection(t);
			molEditor.historize();
			return true;
		}
		return false;
	}
		
	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean deleteChar(boolean shift) {
		// With shift, the selected text is saved before deleting, which acts as cut;
		// getTemporaryTextClipboardContents hands it out later.
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			if (shift) {
				temporaryTextClipboard = t.getSelectedString();
			}
			t.deleteChar();
			setSelection(t);
			molEditor.historize();
			return true;
		}
		return false;
	}

	/** 
	 * @return true if the event is consumed. 
	 */
	public boolean insertChar(boolean ctrl) {
		// With ctrl, this copies the selected text; nothing is inserted into the box either way.
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			if (ctrl) {
				temporaryTextClipboard = t.getSelectedString();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the pending text and resets it, so a second call returns null until the next cut or
	 * copy.
	 */
	public String getTemporaryTextClipboardContents() {
		String s = temporaryTextClipboard;
		temporaryTextClipboard = null;
		return s;
	}

	/**
	 * With a selection inside the box, every other selection except the subselection is cleared
	 * and the box is registered in both documents. Without one, null is registered in both.
	 */
	public void setSelection(MTextBox t) {
		if (t.hasSelection()) {
			molEditor.edit(MolEditor.UNSELECTALL_EXCEPT_SUBSELECTION);
		} else {
			t = null;
		}
		molEditor.getDocument().setObjectContainingSelection(t);
		molEditor.getSelectionDocument().setObjectContainingSelection(t);
	}

	public String getString() {
		return keysString;
	}     

	public String[] getPossibleCompletions() {
		return possibleCompletions;
	}

	public String getCompletion() {
		return completion;
	}     

	/**
	 * True when something is typed and the completion differs in length. Example: "co" with
	 * completion "COOH" (2 against 4) is true; "c" with completion "C" is false.
	 */
	public boolean isUnfinishedButCompletionPossible() {
		int l = keysString.length();
		return l != 0 && l != completion.length();
	}

	/**
	 * Each call returns a new object: an abbreviation molecule is prepared and wrapped in a new
	 * sketch mode, anything else is cloned. It returns null when the last key matched nothing or
	 * only set a template number.
	 */
	public SketchMode getSketchMode() {
		SketchMode sm = sketchObject;
		if (isAbbrevGroup) {
			Molecule m = sm.getMol();
			prepareAbbrevGroup(m);
			return molEditor.createSM(m, false, null);
		} else {
			return sm != null ? (SketchMode)sm.clone() : null;
		}
	}
	
	/**
	 * S-groups are expanded first so that cleaning to the editor's dimension and centring cover
	 * every atom. The location is then reset to the origin and the groups contracted again, and
	 * atom 0 is put at the origin.
	 */
	public void prepareAbbrevGroup(Molecule m) {
		m.expandSgroups();
		int dim = molEditor.getMolDim();
		if (m.getDim() != dim) {
			m.clean(dim, null);
		}
		DPoint3 p = m.calcCenter();
		m.moveTo(p);
		m.setLocation(new DPoint3(0, 0, 0));
		m.contractSgroups();
		m.getAtom(0).setXYZ(0, 0, 0);
	}

	public int getTemplateNumber() {
		return templateNumber;
	}

	/**
	 * Replaces the buffer with the completion and tries only abbreviation groups, so a completed
	 * user template name yields no sketch mode here.
	 */
	public void complete() {
		if (keysString != completion) {
			keysString = completion;
			keysSbuf.setLength(0);
			keysSbuf.append(keysString);
			tryAbbrevGroup();
		}
	}

	/**
	 * Collects query-property descriptions and every group or template name that starts with the
	 * typed keys, ignoring case, and works out how long a prefix the matches share.
	 */
	private void findCompletions() {
		Vector v = new Vector();
		// n ends as the shortest shared prefix length; it stays MAX_VALUE when no name matched.
		int n = Integer.MAX_VALUE;
		findQPropCompletions(keysString, v);
		String keys = keysString.toLowerCase(); 
		if (groupAndTemplateNamesLC != null) {
			for (int i = 0; i < groupAndTemplateNamesLC.length; i++) {
				String s = groupAndTemplateNamesLC[i];
				if (s.startsWith(keys)) {
					// The first match sets n to its own length. Later matches lower n to the first
					// position where they differ from an earlier entry, or to the shorter length.
					if (v.size() == 0) {
						n = s.length();
					} else {
						for (int j = 0; j < v.size(); j++) {
							String ss = ((String)v.elementAt(j)).toLowerCase();
							int l = ss.length() < s.length() ? ss.length() : s.length();
							for (int k = 0; k < l; k++) {
								if (ss.charAt(k) != s.charAt(k)) {
									if (k < n) {
										n = k;
									}
								}
							}
							if (l < n) {
								n = l;
							}
						}
					}
					v.addElement(groupAndTemplateNames[i]);
				}
			}
		}
		// Example: keys "c" with names "CH3" and "COOH" give n = 3, then 1 at the h/o mismatch, so
		// the completion is "C". With no name match the lower-cased keys are used as they are.
		if (v.size() == 0 || n == Integer.MAX_VALUE) {
			completion = keys;
		} else {
			// The prefix is cut from the first collected entry, which is a query-property
			// description when any of those were added.
			completion = ((String)v.elementAt(0)).substring(0, n);
		} 

		possibleCompletions = new String[v.size()];
		v.copyInto(possibleCompletions);
	}

	/**
	 * Resets only the parse results; keysSbuf is left for add() and clear() to manage.
	 */
	private void clear0() {
		keysString = "";
		completion = "";
		possibleCompletions = new String[0];
		sketchObject = null;
		templateNumber = 0;
		isAbbrevGroup = false;
	}

	private void setSketchMode(SketchMode so) {
		sketchObject = so;
	}

	private void setAtomSM(MolAtom a) {
		setSketchMode(new AtomSM(molEditor, a));
	}

	/**
	 * Accepts a single digit 0 to 4, or one of the two-digit codes "12", "14" and "24".
	 */
	private static boolean canBeBond(String s) {
		if (s.length() == 1) {
			char c = s.charAt(0);
			return c >= '0' && c <= '4';
		} else {
			return s.equals("12") || s.equals("14") || s.equals("24");
		}
	}

	/**
	 * A single digit becomes the bond type of its value, for example "2" gives 2; "12", "14" and
	 * "24" give types 5, 6 and 7.
	 */
	private boolean tryBond() {
		String s = keysString;
		if ( !canBeBond(s)) {
			return false;
		}
		int t = -1;
		Molecule mol = null;
		if (s.equals("12")) {
			t = 5;
		}
		else if (s.equals("14")) {
			t = 6;
		}
		else if (s.equals("24")) {
			t = 7;
		}
		else if (s.length() == 1) {
			int c = s.charAt(0);
			t = c - '0';
		}

		if (t >= 0) {
			setSketchMode(new BondSM(molEditor, t));
			return true;
		}
		return false;
	}

	/**
	 * "\177" is the octal escape for the delete character, code 127.
	 */
	private static boolean canBeEraser(String s) {
		return s.equals("\177");
	}

	public boolean tryEraser(CallbackIface hourglass) {
		Molecule m = null;
		if (canBeEraser(keysString)) {
			setSketchMode(new RubberSM(molEditor));
			return true;
		}
		return false;
	}

	/**
	 * Accepts one digit from 1 to 9, or that digit typed twice; "0" and mixed pairs such as "12"
	 * fail.
	 */
	private static boolean canBeTemplate(String s) {
		int l = s.length();
		if (l != 1 && l != 2) {
			return false;
		}
		char c = s.charAt(0);
		if (c < '1' || c > '9') {
			return false;
		}
		return l == 1 || l == 2 && s.charAt(1) == c;
	}

	/**
	 * Only the doubled digit picks a template. A single 5 to 9 matches nothing yet, but it stays
	 * in the buffer so the next key can double it.
	 */
	private boolean tryTemplate() {
		String s = keysString;
		if (canBeTemplate(s) && s.length() == 2) {
			templateNumber = s.charAt(0) - '0';
			return true;
		}
		return false;
	}

	private static boolean canBeCharge(String s) {
		return s.equals("-") || s.equals("+");
	}

	/**
	 * Charge shortcuts give an atom with number 0 and charge -1 or +1.
	 */
	private boolean tryCharge() {
		if (canBeCharge(keysString)) {
			int c = keysString.charAt(0);
			MolAtom a = new MolAtom(0);
			a.setCharge(c == '-' ? -1 : 1);
			setAtomSM(a);
			return true;
		}
		return false;
	}

	private static boolean canBeAnyAtom(String s) {
		return s.equals("*") || s.toUpperCase().equals("Q");
	}
        
    
	/**
	 * '*' selects atom number 112; 'Q' or 'q' selects 113.
	 */
	private boolean tryAnyAtom() {
		if(canBeAnyAtom(keysString)) {
            int c = keysString.charAt(0);
            int atno = (c == '*' ? 112 : 113);
			setAtomSM(new MolAtom(atno));
			return true;
		}

		return false;
	}
    
	/**
	 * Case-insensitive, so "lp", "Lp" and "LP" all select atom number 111.
	 */
	private boolean tryLP() {
		if(keysString.toUpperCase().equals("LP")){
			setAtomSM(new MolAtom(111));
			return true;
		}
		return false;
	}
	
	/**
	 * First letter R or M in either case. The letter alone, or "M=" or "M+", is accepted;
	 * otherwise R needs a number from 1 to 32767 and M one from 0 to 1023, so "R0" and "M1024"
	 * fail.
	 */
	private static boolean canBeRgroupOrMap(String s) {
		if (s.length() >= 1) {
			char c = Character.toUpperCase(s.charAt(0));
			if (c != 'R' && c != 'M') {
				return false;
			}
			s = s.substring(1);
			if (s.length() == 0) {
				return true;
			} else if (c == 'M' && (s.equals("=") || s.equals("+"))) {
				return true;
			}
			int n = getNonnegativeInteger(s);
			return c == 'R' && n >= 1 && n <= 32767 || c == 'M' && n >= 0 && n <= 1023;
		}
		return false;
	}

	/**
	 * A bare "M" is not taken here, but a bare "R" gives R-group 0. "M+" or "M=" gives atom 210
	 * with a free map number found by the editor; "M5" gives atom 209 with map 5; "R12" gives atom
	 * 115 with R-group 12.
	 */
	private boolean tryRgroupAndMap() {
       String s = keysString;
	   if (!canBeRgroupOrMap(s)) {
		return false;
	   }
	   if (s.length() < 2 && !s.equalsIgnoreCase("R")) {
			return false;
	   }
		
		try {
			char c = Character.toUpperCase(s.charAt(0));
			MolAtom a = null;
			if (c == 'R') {
				a = new MolAtom(115);
				int k;
				if (s.equalsIgnoreCase("R")) {
					k = 0;
				} else {
					k = Integer.parseInt(s.substring(1));
				}
				a.setRgroup(k);
			} else if (c == 'M') {
				char d = s.charAt(1);
				if (d == '+' || d == '=') {
					a = new MolAtom(210);
					int k = molEditor.findFreeAtomMap();
					a.setAtomMap(k);
				} else {
					a = new MolAtom(209);
					int k = Integer.parseInt(s.substring(1));
					a.setAtomMap(k);
				}
			} else {
				return false;
			}
			setAtomSM(a);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
    }

	/**
	 * Descriptions are offered only while the keys are short: single-letter properties below three
	 * characters and ".rb" below four. A lone "." lists them all.
	 */
	private void findQPropCompletions(String keys, Vector v) {
		int l = keys.length();
		if (l < 3) {
			if (canBeQProp_a(keys, true)) {
				v.addElement(".a - aromatic");
			}
			if (canBeQProp_A(keys, true)) {
				v.addElement(".A - aliphatic");
			}
			if (canBeMDLUnsat(keys, true)) {
				v.addElement(".u - unsaturated");
			}
			if (canBeQProp_H(keys, true)) {
				v.addElement(".H# - number of hydrogens");
			}
			if (canBeQProp_h(keys, true)) {
				v.addElement(".h# - implicit hydrogens");
			}
			if (canBeQProp_X(keys, true)) {
				v.addElement(".X# - connectivity");
			}
			if (canBeQProp_D(keys, true)) {
				v.addElement(".D# - degree ");
			}
			if (canBeQProp_R(keys, true)) {
				v.addElement(".R# - number of rings");
			}
			if (canBeQProp_r(keys, true)) {
				v.addElement(".r# - smallest ring size");
			}
			if (canBeMDLSubstCount(keys, true)) {
				v.addElement(".s# - substitution count");
			}
			if (canBeValenceProp(keys, true)) {
				v.addElement(".v# - valence");
			}
		}
		if (l < 4 && canBeMDLRBCount(keys, true)) {
			v.addElement(".rb# - ring bond count");
		}
	}
    
	/**
	 * Case-insensitive. With incomplete set, any prefix of ".X" passes; otherwise a non-negative
	 * number must follow, as in ".X2" or ".x2", while ".X05" fails.
	 */
	private static boolean canBeQProp_X(String s, boolean incomplete) {
		s = s.toUpperCase();
		if (incomplete && ".X".startsWith(s)) {
			return true;
		}
		int off = 0;
		if (s.startsWith(".X") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
	}

	/**
	 * The complete check needs a leading dot, so off is 2 and k is the number after ".X".
	 */
	private boolean tryQProp_X() {
		String s = keysString;
    	if (canBeQProp_X(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("X", k);
			setAtomSM(a);
            return true;
        }

        return false;
    }

    private static boolean canBeQProp_D(String s, boolean incomplete) {
    	s = s.toUpperCase();
   	if (incomplete && ".D".startsWith(s)) {
			return true;
    	}
		int off = 0;
		if (s.startsWith(".D") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
    }

    private boolean tryQProp_D() {
		String s = keysString;
    	if (canBeQProp_D(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("D", k);
			setAtomSM(a);
            return true;
        }

        return false;
    }

    /**
     * Unlike X and D, this check keeps case, so ".H" (total hydrogens) and ".h" (implicit
     * hydrogens) stay separate.
     */
    private static boolean canBeQProp_H(String s, boolean incomplete) {
    	if (incomplete && ".H".startsWith(s)) {
			return true;
    	}
		int off = 0;
		if (s.startsWith(".H") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
    }

    private boolean tryQProp_H() {
		String s = keysString;
    	if (canBeQProp_H(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("H", k);
			setAtomSM(a);
           return true;
        }
        return false;
    }

	private static boolean canBeQProp_h(String s, boolean incomplete) {
    	if (incomplete && ".h".startsWith(s)) {
			return true;
    	}
		int off = 0;
		if (s.startsWith(".h") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
    }

    private boolean tryQProp_h() {
		String s = keysString;
    	if (canBeQProp_h(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("h", k);
			setAtomSM(a);
           return true;
        }
        return false;
    }
 // .R# - number of rings

    private static boolean canBeQProp_R(String s, boolean incomplete) {
    	if (incomplete && ".R".startsWith(s)) {
			return true;
    	}
		int off = 0;
		if (s.startsWith(".R") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
    }

    private boolean tryQProp_R() {
		String s = keysString;
    	if (canBeQProp_R(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("R", k);
			setAtomSM(a);
           return true;
        }
        return false;
    }
  
 // .r# - smallest ring size

    private static boolean canBeQProp_r(String s, boolean incomplete) {
    	if (incomplete && ".r".startsWith(s)) {
			return true;
    	}
		int off = 0;
		if (s.startsWith(".r") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
    }

    private boolean tryQProp_r() {
		String s = keysString;
    	if (canBeQProp_r(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("r", k);
			setAtomSM(a);
           return true;
        }
        return false;
    }

 // .a - aromatic

    private static boolean canBeQProp_a(String s, boolean incomplete) {
    	if (incomplete && ".a".startsWith(s)) {
			return true;
    	}
		return s.equals(".a");
    }

    private boolean tryQProp_a() {
		String s = keysString;
    	if (canBeQProp_a(s, false)) {
			MolAtom a = new MolAtom(0);
			a.setQueryAromaticity(1);
			setAtomSM(a);
           return true;
        }
        return false;
    }

 // .A - aliphatic

    private static boolean canBeQProp_A(String s, boolean incomplete) {
    	if (incomplete && ".A".startsWith(s)) {
			return true;
    	}
		return s.equals(".A");
    }

    private boolean tryQProp_A() {
		String s = keysString;
    	if (canBeQProp_A(s, false)) {
			MolAtom a = new MolAtom(0);
			a.setQueryAromaticity(2);
			setAtomSM(a);
           return true;
        }
        return false;
    }


 // .s# - substitution count

    private static boolean canBeMDLSubstCount(String s, boolean incomplete) {
    	// ".s*" is accepted on its own and stored as value -2; any other input needs a number
    	// after ".s".
    	if (incomplete && ".s".startsWith(s)) {
			return true;
    	}
		if (s.equals(".s*")) {
			return true;
		}
		int off = 0;
		if (s.startsWith(".s") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
    }

    private boolean tryMDLSubstCount() {
		String s = keysString;
    	if (canBeMDLSubstCount(s, false)) {
			MolAtom a = null;
			if (s.equalsIgnoreCase(".s*") || s.equalsIgnoreCase("s*")) {
				a = new MolAtom(0);
				a.setQProp("s", -2);
			} else {
				int off = s.startsWith(".") ? 2 : 1;
				int k = getNonnegativeInteger(s.substring(off));
				a = new MolAtom(0);
				a.setQProp("s", k);
			}
			setAtomSM(a);
           return true;
        }
        return false;
    }

 // .rb# - ring bond count

    private static boolean canBeMDLRBCount(String s, boolean incomplete) {
    	// Needs at least four characters, as in ".rb2"; ".rb*" is stored as -2.
    	if (incomplete && ".rb".startsWith(s)) {
    	       return true;
    	}
    	if (s.equals(".rb*")) {
    	       return true;
    	}
    	int off = 0;
    	if (s.startsWith(".rb") && s.length() >= 4) {
    	       off = 3;
    	} else {
    	       return false;
    	}
    	return getNonnegativeInteger(s.substring(off)) >= 0;
    }

    private boolean tryMDLRBCount() {
    	String s = keysString;
    	if (canBeMDLRBCount(s, false)) {
    	 	MolAtom a = null;
    	    	if (s.equalsIgnoreCase(".rb*") || s.equalsIgnoreCase("rb*")) {
    	    		a = new MolAtom(0);
    	    		a.setQProp("rb", -2);
    	    	} else {
    	    		int off = s.startsWith(".") ? 3 : 2;
    	    		int k = getNonnegativeInteger(s.substring(off));
    	    		a = new MolAtom(0);
    	    		a.setQProp("rb", k);
    	    	}
    	    	setAtomSM(a);
    	       return true;
    	}
    	return false;
    }


 // .u - unsaturated

    private static boolean canBeMDLUnsat(String s, boolean incomplete) {
    	if (incomplete && ".u".startsWith(s)) {
			return true;
    	}
		return s.equals(".u");
    }

    private boolean tryMDLUnsat() {
		String s = keysString;
    	if (canBeMDLUnsat(s, false)) {
			MolAtom a = new MolAtom(0);
			a.setQProp("u", 1);
			setAtomSM(a);
           return true;
        }
        return false;
    }

    /**
     * Every check runs in prefix mode, so partial input such as "." or ".r" stays in the buffer in
     * add().
     */
    private static boolean canBeQueryProp(String s) {
    	return canBeQProp_X(s, true) || canBeQProp_D(s, true) || canBeQProp_H(s, true)
		 || canBeQProp_h(s, true) || canBeQProp_R(s, true) || canBeQProp_r(s, true)
		 || canBeQProp_a(s, true) || canBeQProp_A(s, true) || canBeMDLSubstCount(s, true)
		 || canBeMDLRBCount(s, true)
		 || canBeMDLUnsat(s, true); 
    }

    /**
     * The order matters for the shared ".r" prefix: ".r1" is taken by the smallest-ring check,
     * while ".rb1" fails it, because "b1" is no number, and reaches the ring-bond check.
     */
    private boolean tryQueryProp() {
    	if (tryQProp_X()) {
    		return true;
    	}
    	if (tryQProp_D()) {
    		return true;
    	}
    	if (tryQProp_H()) {
    		return true;
    	}
    	if (tryQProp_h()) {
    		return true;
    	}
    	if (tryQProp_R()) {
    		return true;
    	}
    	if (tryQProp_r()) {
    		return true;
    	}
    	if (tryQProp_a()) {
    		return true;
    	}
    	if (tryQProp_A()) {
    		return true;
    	}
    	if (tryMDLSubstCount()) {
    		return true;
    	}
    	if (tryMDLRBCount()) {
    	       return true;
    	}
    	if (tryMDLUnsat()) {
    		return true;
    	}
      return false;
    }

    /**
     * Same shape as the query checks; ".v3" sets valence property 3 on an atom with number 0.
     */
    private static boolean canBeValenceProp(String s, boolean incomplete) {
		if (incomplete && ".v".startsWith(s)) {
			return true;
		}
		int off = 0;
		if (s.startsWith(".v") && s.length() >= 3) {
			off = 2;
		} else {
			return false;
		}
	 	return getNonnegativeInteger(s.substring(off)) >= 0;
	}

	private boolean tryValenceProp() {
		String s = keysString;
    	if (canBeValenceProp(s, false)) {
	 		MolAtom a = null;
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
	 		a = new MolAtom(0);
	 		a.setValenceProp(k);
			setAtomSM(a);
			return true;
		}
		return false;
	}

	/**
	 * Needs two or more characters, so a lone "&" does not qualify. Prefixes of the keywords pass,
	 * as do "or", "and" or "&" followed by a positive number.
	 */
	private static boolean canBeEnhancedStereo(String s) {
		if (s.length() < 2) {
			return false;
		}
		s = s.toLowerCase();
		for (int i = 0; i < STGRP_NAMES.length; i++) {
			if (STGRP_NAMES[i].startsWith(s)) {
				return true;
			}
		}
		return s.startsWith("or") && getNonnegativeInteger(s.substring(2)) > 0 ||
			s.startsWith("and") && getNonnegativeInteger(s.substring(3)) > 0 ||
			s.startsWith("&") && getNonnegativeInteger(s.substring(1)) > 0;
	}

	/**
	 * "abs" gives type 1 with no number; "or2" gives type 2, group 2; "and3" or "&3" gives type 3,
	 * group 3. "or" alone yields k = 0 and is rejected.
	 */
	private boolean tryEnhancedStereo() {
		String s = keysString;
		if (s.length() < 2) {
			return false;
		}
		s = s.toLowerCase();
		int t = 0;
		int k = 0;
		if (s.equals(STGRP_NAMES[0])) {
			t = 1;
		} else if (s.startsWith(STGRP_NAMES[1])) {
			t = 2;
			k = getNonnegativeInteger(s.substring(2));
		} else if (s.startsWith(STGRP_NAMES[3])) {
			t = 3;
			k = getNonnegativeInteger(s.substring(3));
		} else if (s.startsWith(STGRP_NAMES[2])) {
			t = 3;
			k = getNonnegativeInteger(s.substring(1));
		}
		if (k < 0) {
			return false;
		}
		if (t == 0 || (t == 2 || t == 3) && k < 1) {
			return false;
		}
		MolAtom a = new MolAtom(0);
		a.setStereoGroupType(t);
		if (k > 0) {
			a.setStereoGroupNumber(k);
		}
		setAtomSM(a);
		return true;
	}

	/**
	 * One letter always passes. For two characters only the first is upper-cased, so "cl" is
	 * looked up as "Cl" but "CL" as "CL".
	 */
	private static boolean canBeElement(String s) {
		int l = s.length();
		if (l == 1) {
			char c = Character.toUpperCase(s.charAt(0));
			return c >= 'A' && c <= 'Z';
		} else if (l == 2) {
			char name[] = new char[2];
			name[0] = Character.toUpperCase(s.charAt(0));
			name[1] = s.charAt(1);
			int atno = MolAtom.numOf(new String(name));
			return atno > 0;
		} else {
			return false;
		}
	}

	/**
	 * "D" and "T" become hydrogen with mass 2 or 3 and ask for the isotope symbol; atom numbers
	 * outside 1 to 109 are rejected.
	 */
	private boolean tryElement() {
		String s = keysString;
		if ( !canBeElement(s)) {
			return false;
		}
		int l = s.length();
		int atno = 0;
		int iso = 0;
		boolean specIsoSymPref = false;
		if (l == 1) {
			char c = Character.toUpperCase(s.charAt(0));
			atno = MolAtom.numOf(String.valueOf(c));
			if (c == 'D') {
				atno = 1;
				iso = 2;
				specIsoSymPref = true;
			} else if (c == 'T') {
				atno = 1;
				iso = 3;
				specIsoSymPref = true;
			}
		} else if (l == 2) {
			char name[] = new char[2];
			name[0] = Character.toUpperCase(s.charAt(0));
			name[1] = s.charAt(1);
			atno = MolAtom.numOf(new String(name));
		}
		if (!(atno >= 1 && atno <= 109)) {
			return false;
		}
		MolAtom a = new MolAtom(atno);
		a.setSpecIsotopeSymbolPreferred(specIsoSymPref);
		if (iso != 0) {
			a.setMassno(iso);
		}
		setAtomSM(a);
		return true;
	}

	/**
	 * Any ASCII capital in the input makes the prefix test case-sensitive. Example: "co" matches
	 * "COOH", but "Co" only matches names that start with "Co".
	 */
	private boolean canBeAbbrevGroup(String s) {
		boolean cs = isCaseSensitiveInput(s);
		String sLC = s.toLowerCase();
		if (abbrevGroups != null) {
			for (int i = 0; i < abbrevGroups.getSize(); i++) {
				String name = abbrevGroups.getAbbrevName(i);
				if (cs && name.startsWith(s)
					|| !cs && name.toLowerCase().startsWith(sLC)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean canBeMyTemplate(String s) {
		boolean cs = isCaseSensitiveInput(s);
		String sLC = s.toLowerCase();
		if (myTemplateNamesLC != null) {
			for (int i = 0; i < myTemplateNames.length; i++) {
				String name = myTemplateNames[i];
				if (cs && name.startsWith(s)
					|| !cs && myTemplateNamesLC[i].startsWith(sLC)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs an exact name match, using the same case rule as the prefix test.
	 */
	private boolean tryAbbrevGroup() {
		String s = keysString;
		if (s.length() < 1) {
			return false;
		}
		boolean cs = isCaseSensitiveInput(s);
		String sLC = s.toLowerCase();
		if (abbrevGroups != null) {
			for (int i = 0; i < abbrevGroups.getSize(); i++) {
				String name = abbrevGroups.getAbbrevName(i);
				if (cs && name.equals(s)
					|| !cs && name.toLowerCase().equals(s)) {
					Molecule m;
					// A load failure is printed and still returns true, so the key is used up with
					// no sketch mode and elements and templates are not tried.
					try {
						m = abbrevGroups.getMolecule(i);
					} catch (MRecordParseException ex) {
						ex.printStackTrace();
						return true;
					} catch (MolFormatException ex) {
						ex.printStackTrace();
						return true;
					} catch (IOException ex) {
						ex.printStackTrace();
						return true;
					}
					isAbbrevGroup = true;
					SketchMode sm = molEditor.createSM(m, false, null);
					setSketchMode(sm);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Exact match on a user template name; a sketch mode is built from the molecule at the same
	 * index.
	 */
	private boolean tryMyTemplate() {
		String s = keysString;
		if (s.length() < 1) {
			return false;
		}
		boolean cs = isCaseSensitiveInput(s);
		String sLC = s.toLowerCase();
		if (myTemplateNamesLC != null) {
			for (int i = 0; i < myTemplateNames.length; i++) {
				String name = myTemplateNames[i];
				if (cs && name.equals(s)
					|| !cs && myTemplateNamesLC[i].equals(s)) {
					SketchMode sm = molEditor.createSM(myTemplates[i], false, null);
					setSketchMode(sm);
					return true;
				}
			}
		}
		return false;
	}

    private ActionListener createClearAction() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				clear();
            }
        };
    }

    private void stopTimer() {
        timer.stop();
    }

    private void restartTimer() {
        timer.restart();
    }

	/**
	 * True when the string holds any capital from A to Z; other characters never count.
	 */
	private static boolean isCaseSensitiveInput(String s) {
		boolean cs = false;		
		for (int i = 0; i < s.length() && !cs; i++) {
			char c = s.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				cs = true;
			};
		}
		return cs;
	}

	/**
	 * Returns 0 for "" or "0" and -1 for a leading zero, a non-digit or a value too large for int.
	 * Example: "07" gives -1, "12" gives 12, and "" gives 0, which lets "or" parse as group 0.
	 */
	private static int getNonnegativeInteger(String s) {
		if (s.length() == 0) {
			return 0;
		}
		int c = s.charAt(0);
		if (s.equals("0")) {
			return 0;
		}
		if (!(c >= '1' && c <= '9')) {
			return -1;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!(c >= '0' && c <= '9')) {
				return -1;
			}
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

}
