/*
 * Routes keys pressed on the sketch canvas to named Swing actions that act on the keyboard input
 * buffer, the focused text box, the panel's buttons and the system clipboard. initKeyMap first
 * builds the separate text box map and registers its actions. It then installs a SketchInputMap on
 * the canvas for the focused condition, with the canvas's earlier map as its parent. On each
 * lookup, SketchInputMap prefers a text box binding while the editor has a focused text box, and
 * otherwise turns unbound printable keystrokes into the "keytype" action. Actions that fully
 * handle a key press set the shared consumed flag so that "keytype" ignores the typed event of
 * that same press. The cursor and selection actions end with updateTextBoxEditor and
 * handleKeyType.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SketchKeyBindings {
    SketchCanvas sketchCanvas;
    SketchPanel sketchPanel;
    KeyboardInput keyboardInput;
    /**
     * Refreshed by updateTextBoxEditor; it may be any MObjectEditor, while textEditor below is
     * filled only when it is a TextEditor.
     */
    MObjectEditor textBoxEditor;
    /**
     * Used only by the bold and italic actions.
     */
    TextEditor textEditor;
    /**
     * Set by actions that handle a key press, so that the "keytype" action skips the typed event
     * of that press; it is cleared by keytype itself and on every KEY_PRESSED lookup.
     */
    boolean consumed = false;
    /**
     * Never installed on a component; SketchInputMap.get consults it only while the editor has a
     * focused text box, and then its bindings override the canvas ones.
     */
    InputMap boxInputMap;

    /**
     * The canvas is taken from the panel before initKeyMap runs, because every binding and action
     * is registered on that canvas.
     */
    public SketchKeyBindings (SketchPanel skpan, 
	    KeyboardInput keyin, MObjectEditor editor)  {
		sketchPanel = skpan;
		sketchCanvas = skpan.getCanvas();
		keyboardInput = keyin;
		setTextBoxEditor (editor);
		initKeyMap();
	}
    
    public void setTextBoxEditor(MObjectEditor editor) {
	textBoxEditor = editor;
	// When the new editor is not a TextEditor, textEditor keeps whatever value it held before.
	if (editor instanceof TextEditor) {
	    textEditor = (TextEditor)editor;
	}
    }
    
    /**
     * Has an empty body, so the print calls in the actions produce no output.
     */
    private void print(String s) {
    }

    void initTextBoxKeyMap() {
	// A fresh map with no parent, so a lookup here returns only text box bindings or null, and a
	// null result lets SketchInputMap fall back to the canvas bindings.
	boxInputMap = new InputMap();
	
	// Text box cut/copy/paste keystrokes
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
			       "textboxcopy");
	// Ctrl+Insert and Shift+Insert reach the same copy and paste actions as Ctrl+C and Ctrl+V.
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK),
			       "textboxcopy");
	
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
			    "textboxpaste");
	
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK),
			    "textboxpaste");
	
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK),
			    "textboxcut");
	
	// Home
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_HOME, 0),
			       "home");
	// Shift-Home
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK),
			       "shifthome");
	// Ctrl-Home
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK),
			       "controlhome");
	// Ctrl-Shift-Home
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_HOME, 
									KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),
			       "controlshifthome");
	// End
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_END,0),
			       "end");
	// Shift-End
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_END,KeyEvent.SHIFT_DOWN_MASK),
			       "shiftend");
	// Ctrl-End
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_END,KeyEvent.CTRL_DOWN_MASK),
			       "controlend");
	// Ctrl-Shift-End
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_END,
									KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),
			       "controlshiftend");
	// Up, Shift-Up
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_UP, 0),
			       "up");
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK),
			       "shiftup");
	// Down, Shift-Down
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_DOWN, 0),
			       "down");
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK),
			       "shiftdown");
	// Right, Shift-Right
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_RIGHT, 0),
			       "right");
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK),
			       "shiftright");
	// Left, Shift-Left
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_LEFT, 0),
			       "left");
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK),
			       "shiftleft");
	// Ctrl-B, Ctrl-I, Ctrl-A
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK),
			       "boldfont");
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK),
			       "italicfont");
	boxInputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK),
			       "selectall");
	
	// Begin -- Box Key Commmands ----------------------------------------
	sketchCanvas.getActionMap().put ("textboxcopy", new AbstractAction() {
	    // Registered on the canvas action map, so the names bound in boxInputMap resolve here even
	    // though that map is not installed.
	    public void actionPerformed (ActionEvent e) {
            // Pending typed-in text is copied from the keyboard input.
            if (keyboardInput.insertChar (true)) {
                copyInTextBox();
                // if successful, clear all typein
                keyboardInput.clear();
            }
            print("TextBox Copy");
            // Marks the press as handled, so the typed event that follows it is not typed in again
            // by "keytype".
            consumed (true);
	    }
	});
	
	sketchCanvas.getActionMap().put ("textboxpaste", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            // Targets the editor's focused text box; pasteInTextBox returns false and changes
            // nothing when there is none.
            pasteInTextBox(sketchPanel.getEditor().getFocusedMTextBox());                           
            print("TextBox Paste");
            consumed (true);
	    }
	});
	
	sketchCanvas.getActionMap().put ("textboxcut", new AbstractAction () {
	    public void actionPerformed (ActionEvent e) {
            // When deleteChar(true) reports true, the removed text is copied and the key-in
            // cleared; otherwise the delete character 127 is handed to the keyboard input, as a
            // plain Delete does.
            if (keyboardInput.deleteChar (true)) {
                copyInTextBox();
                keyboardInput.clear();
            }
            else {
                keyboardInput.add ((char)127, sketchPanel);
            }
            // History and repaint happen in both branches, after either the cut or the forwarded
            // delete.
            sketchPanel.getEditor().historize();
            sketchCanvas.repaint();
            print("TextBox Cut");
            consumed (true);
	    }
	});
	
	sketchCanvas.getActionMap().put ("selectall", new AbstractAction () {
	    public void actionPerformed (ActionEvent e) {
            // Moves to the start without extending, then extends to the end with cursorEnd(true),
            // which together select the whole text.
            keyboardInput.cursorHome (false);
            keyboardInput.cursorEnd (true);
            updateTextBoxEditor();
            handleKeyType();
            print("TextBox SelectAll");
            consumed (true);
	    }
	});
	
	sketchCanvas.getActionMap().put ("home", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Home");
            // Only the Shift variants pass true, which extends the selection; the Ctrl variants
            // use cursorHome and cursorEnd instead of the row calls.
            keyboardInput.cursorToRowStart (false);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	
	sketchCanvas.getActionMap().put ("shifthome", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+Home");
            keyboardInput.cursorToRowStart (true);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});   
		
	sketchCanvas.getActionMap().put ("controlhome", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Home");
            keyboardInput.cursorHome (false);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});   
		
	sketchCanvas.getActionMap().put ("controlshifthome", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+Home");
            keyboardInput.cursorHome (true);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});   
		
	sketchCanvas.getActionMap().put ("end", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("End");
            // When cursorToRowEnd reports false, the action falls back to keyboardInput.complete()
            // before refreshing.
            if (!keyboardInput.cursorToRowEnd (false)) {
                keyboardInput.complete();
            }
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	sketchCanvas.getActionMap().put ("shiftend", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+End");
            if (!keyboardInput.cursorToRowEnd (true)) {
                keyboardInput.complete();
            }
            updateTextBoxEditor();
            handleKeyType();
	    }
	}); 
	
	sketchCanvas.getActionMap().put ("controlend", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("End");
            // The same fallback applies for Ctrl+End, with cursorEnd in place of the row call.
            if (!keyboardInput.cursorEnd (false)) {
                keyboardInput.complete();
            }
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	sketchCanvas.getActionMap().put ("controlshiftend", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+End");
            if (!keyboardInput.cursorEnd (true)) {
                keyboardInput.complete();
            }
            updateTextBoxEditor();
            handleKeyType();
	    }
	}); 
		
	// Up Key
	sketchCanvas.getActionMap().put ("up", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Up");
            keyboardInput.cursorUp (false);
            updateTextBoxEditor();
            handleKeyType();
	    }
	}); 
		
	// Shift-Up Key
	sketchCanvas.getActionMap().put ("shiftup", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+Up");
            keyboardInput.cursorUp (true);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	
	// Down Key
	sketchCanvas.getActionMap().put ("down", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Down");
            keyboardInput.cursorDown (false);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	// Shift Down 
	sketchCanvas.getActionMap().put ("shiftdown", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+Down");
            keyboardInput.cursorDown (true);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	
	// Right Key
	sketchCanvas.getActionMap().put ("right", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Right");
            keyboardInput.cursorRight (false);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	
	// Shift-Right
	sketchCanvas.getActionMap().put ("shiftright", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+Right");
            keyboardInput.cursorRight (true);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});	
	
	// Left Key
	sketchCanvas.getActionMap().put ("left", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Left");
            keyboardInput.cursorLeft (false);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});
	
	// Shift-Left
	sketchCanvas.getActionMap().put ("shiftleft", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Shift+Left");
            keyboardInput.cursorLeft (true);
            updateTextBoxEditor();
            handleKeyType();
	    }
	});	   

	// Ctrl-B and Ctrl-I toggle bold and italic font in a text box
	
	// Ctrl-B
	sketchCanvas.getActionMap().put ("boldfont", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Ctrl+B");
            // The toggle reads the current state and writes its inverse, so each Ctrl+B flips bold
            // once.
            textEditor.setBoldFont(!textEditor.isBoldFont());
            updateTextBoxEditor();
            sketchCanvas.repaint();
	    }
	});
	
	// Ctrl-I
	sketchCanvas.getActionMap().put ("italicfont", new AbstractAction() {
	    public void actionPerformed (ActionEvent e) {
            print ("Ctrl+I");
            textEditor.setItalicFont(!textEditor.isItalicFont());
            updateTextBoxEditor();
            sketchCanvas.repaint();
	    }
	});
	
	
	// End of Text Box Key Commands --------------------------------------
    }

	/**
	 * The text box map and its actions are built first; the map installed here then takes over the
	 * WHEN_FOCUSED condition of the canvas.
	 */
	void initKeyMap()  {
		int type = JComponent.WHEN_FOCUSED;

		initTextBoxKeyMap();
		
		SketchInputMap sketchInputMap = new SketchInputMap();
		// Chaining the canvas's existing focused map as parent keeps its bindings reachable
		// through super.get in SketchInputMap.
		sketchInputMap.setParent (sketchCanvas.getInputMap(type));

        // WHEN_FOCUSED bindings fire only while the canvas holds focus, so it must be focusable.
        sketchCanvas.setFocusable (true);

		// Tab is bound to "texttab" instead of moving the focus
		sketchCanvas.setFocusTraversalKeysEnabled (false);
        
        sketchCanvas.setInputMap     (type, sketchInputMap);	
		
		
		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0),
		"escape");
		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0),
		"enter");
		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_TAB, 0),
		"texttab");

		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0),
		"delete");

		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK),
		"shiftdelete");

		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_PAGE_UP, 0),
		"pageup");

		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_PAGE_DOWN, 0),
		"pagedown");

		// Shift press and release both update the editor's modifiers
		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK, false),
		"shiftmodifier");
		
		// The release stroke carries no modifiers, because the Shift mask is no longer set once
		// Shift is released.
		sketchInputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_SHIFT, 0, true),
		"shiftmodifier");

		sketchCanvas.getActionMap().put ("shiftmodifier", new AbstractAction () {
		public void actionPerformed (ActionEvent e) {
	            // Only Shift, Ctrl and Alt are compared. For example, pressing Shift with stored
	            // modifiers 0 compares 0 against SHIFT_MASK and sends the new mask, while a
	            // repeated press with SHIFT_MASK already stored does nothing.
	            int mod = e.getModifiers();
	            int oldmod = sketchPanel.getEditor().getModifiers();
	            int mask = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;

	            if ((oldmod & mask) != (mod & mask)) {
	                // reflect the change immediately
	                if (sketchPanel.getEditor().command (
					8, mod & mask) != 0) {
				sketchPanel.repaint();
			    }
	            }
	        }
		});

		sketchCanvas.getActionMap().put ("delete", new AbstractAction() {
		public void actionPerformed (ActionEvent e) {
	            print ("Delete");
	            // handleDelete chooses between deleting from the key-in and forwarding a delete
	            // character; consumed keeps a typed event from this press from being added again.
	            handleDelete (false);
	            consumed (true);
	        }
		});

		sketchCanvas.getActionMap().put ("shiftdelete", new AbstractAction() {
		public void actionPerformed (ActionEvent e) {
	            print ("Shift+Delete");
	            handleDelete (true);
	            consumed (true);
	        }
		});


		sketchCanvas.getActionMap().put ("texttab", new AbstractAction() {
		public void actionPerformed (ActionEvent e) {
	            print ("Tab");
	            // Tab is added from the key press; the typed tab character (9) that follows is
	            // below 31, so SketchInputMap.get filters it out.
	            keyboardInput.add ('\t',sketchPanel);
	            handleKeyType();
	        }
		});

		sketchCanvas.getActionMap().put ("escape", new AbstractAction() {
		public void actionPerformed (ActionEvent e) {
	            print ("Escape");
		    // Resets the canvas, drops any key-in and releases the pressed button.
		    sketchCanvas.reset();
	            keyboardInput.clear();
	            sketchPanel.pressButton (false);
	        }
		});

		sketchCanvas.getActionMap().put ("enter", new AbstractAction() {
		public void actionPerformed (ActionEvent e) {
	            print ("Enter");
	            // When enter() reports true, only the mode or template lookup follows; otherwise a
	            // possible completion is applied, or else the key-in is discarded.
	            if (!keyboardInput.enter()) {
	                
	                if (keyboardInput.isUnfinishedButCompletionPossible()) {
	                    keyboardInput.complete();
	                    handleKeyType();
	                }
	                else {
	                    keyboardInput.clear();
	                // Need to reset the onscreen string after resetting the keyboard input:
                    sketchCanvas.repaintKeyinString();

	                }
	            }
	            else  {
	                handleKeyType();
	            }
	        }
		});

		sketchCanvas.getActionMap().put ("pageup", new AbstractAction() {
		public void actionPerformed (ActionEvent e) {
	            print ("Page Up");
	            sketchPanel.pageUp();      
	            consumed (true);
	        }
		});

		sketchCanvas.getActionMap().put ("pagedown", new AbstractAction() {
		public void actionPerformed (ActionEvent e) {
	            print ("Page Down");
	            sketchPanel.pageDown();
	            consumed (true);
	        }
		});

		// Typed characters not bound elsewhere
		sketchCanvas.getActionMap().put ("keytype", new AbstractAction () {
		public void actionPerformed (ActionEvent e) {

	            // Set by the press action of this same key; resetting it here means only one typed
	            // event is skipped.
	            if (consumed) {
	                consumed (false);
	                return;
	            }

	            String content = e.getActionCommand();
	            int mod = e.getModifiers();

	            if (content != null && content.length() > 0) {
	                // A character is typed in only when Ctrl and Alt are both up or both down.
	                // Ctrl+letter or Alt+letter alone is skipped, while a Ctrl+Alt combination, as
	                // AltGr characters are often reported, is typed in.
	                if (((mod & InputEvent.ALT_MASK) != 0) ==
	                    ((mod & InputEvent.CTRL_MASK) != 0)) {
	
	                    // Only the first character of the action command is used.
	                    keyboardInput.add (content.charAt(0), sketchPanel);
	                    handleKeyType();
	                }
	            }
	        }
		});

	}

	// Uses the text box bindings while a text box has focus, and maps
	// other typed characters to "keytype".
	private class SketchInputMap extends InputMap {
	    /**
	     * Text box bindings win over the own and parent bindings; then the keytype fallback
	     * applies, and last the control character filter.
	     */
	    @Override
	    public Object get (KeyStroke keyStroke) {
	        Object result;
	        MTextBox box;
	        // A new key press starts a new keystroke, so an earlier skip request no longer applies.
	        if (keyStroke.getKeyEventType() == KeyEvent.KEY_PRESSED) {
	            consumed (false);
	        }
	        // Also searches the parent map set in initKeyMap.
	        result = super.get(keyStroke);

	        // Checked on every lookup, so the bindings switch as soon as a text box gains or loses
	        // focus.
	        box = sketchPanel.getEditor().getFocusedMTextBox();
	        if (box != null) {
	                Object boxResult = boxInputMap.get(keyStroke);
	                if (boxResult != null) {
	                    return boxResult;
	                }
	        }
	            
	        // Unbound keystrokes carrying a character are typed in.
	        if ((result == null) && (keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED)) {
	            result = "keytype";
	        }
                
	        // Control characters other than backspace are not typed in.
	        if (result != null && result.equals("keytype") && 
		    keyStroke.getKeyChar() != KeyEvent.VK_BACK_SPACE && 
		    keyStroke.getKeyChar() < 31) {
	            result = null;
	        }
        
	        return result;
	    }
	}
    
    private void consumed (boolean b) {
	consumed = b;
    }
    
    /**
     * With shift, deleteChar(true) is used and the removed text is copied to the clipboard. A
     * plain delete that removes nothing from the key-in is forwarded as character 127 and then
     * handled like typing.
     */
    private void handleDelete (boolean shift) {
	if (shift) {
            // Shift-delete copies the deleted text to the clipboard.
            if (keyboardInput.deleteChar (true)) {
                updateTextBoxEditor();
                copyInTextBox();

                sketchCanvas.repaint();
            }
            // Shift-delete when nothing else is happening has no effect
	}
	else {
            if (keyboardInput.deleteChar (false)) {
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
            else {
                // Nothing was deleted from the typed text, so the delete
                // character is passed to the keyboard input.
                keyboardInput.add ((char)127, sketchPanel);
                updateTextBoxEditor();
                handleKeyType();
            }
                        
        }
    }
    
    /**
     * A sketch mode from the keyboard input is moved to the pointer and pressed, unless the editor
     * does not allow its molecule, in which case nothing happens. Otherwise a template number
     * above 0 presses that template, and failing both, only the canvas and the key-in string
     * repaint.
     */
    private void handleKeyType () {
	DPoint3 ptrPos = sketchCanvas.getPointerPos();
        SketchMode so = keyboardInput.getSketchMode();
        int tmpl = keyboardInput.getTemplateNumber();

        if (so != null) {
            Molecule m = so.getMol();
            if (m == null || sketchPanel.getEditor().isAllowed(m)) {
                so.moveTo (ptrPos);
                sketchPanel.pressButton (so,false);
            }
        }
        else if (tmpl > 0) {
            // Template numbers are 1-based here: number 3 presses the template at index 2, at the
            // pointer's x and y.
            sketchPanel.pressTmplButton(tmpl - 1, ptrPos.x, ptrPos.y);
        }
        else {
            sketchCanvas.repaint();
            sketchCanvas.repaintKeyinString();
        }
        
	}
    
    /**
     * The update is skipped when no editor was set or no text box has focus; the delete and tab
     * paths call this without a text box necessarily being focused.
     */
    private void updateTextBoxEditor () {
	MolEditor med = sketchCanvas.getEditor();

	if (textBoxEditor != null && med.getFocusedMTextBox() != null) {
	    textBoxEditor.update();
	}
	
    }
    
    /**
     * Returns true only when the keyboard input held temporary clipboard text; a null string
     * leaves the system clipboard unchanged.
     */
    private boolean copyInTextBox() {
	String s = keyboardInput.getTemporaryTextClipboardContents();
	
	if (s != null) {
	    ClipboardHandler.putStringToClipboard(s);
	    return true;
	}
	return false;
    }
    
    /**
     * Returns false without change when t is null, and resets the canvas when the clipboard holds
     * no string; a successful paste is historized and repainted.
     */
    private boolean pasteInTextBox(MTextBox t) {
	if (t != null) {
	    String s = ClipboardHandler.getStringFromClipboard();
        
	    // If the clipboard contains a string, add it to the text box.
	    if (s != null) {
		t.addString(s);
		sketchPanel.getEditor().historize();
		sketchCanvas.repaint();
		return true;
	    }
	    else {
		sketchCanvas.reset();
		return false;
	    }
	}
	return false;
    }
    
} // End KeyBindings
