package beldetia.marvin.util.codeassist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;

/**
 * <p>This is the main class for the active code completion UI component.</p>
 * 
 * <p>Use the completion items to provide dynamic contents to the popup list
 * and the help field. You can define completion items in the {@link CodeAssistDataProvider}.</p>
 * 
 * <p>Use this component by calling {@code getTextPane()}-function to get a text input component where
 * code completion works.</p>
 * 
 * <p>If you want the input of your text component to be restricted, use the {@code prefix} constructor parameter
 * to predefine the start of the text. If your text does not start with the prefix (ie. "name=") the code completion window 
 * will not pop up. If you set the prefix to null, the code completion window will pop up anywhere.</p>
 * 
 * <p>If you want to use this component without the additional help text use the appropriate
 * constructors. If the help text is shown, it displays
 * directions for usage in the code-assist text area, until the text pane contains 
 * any text.</p>
 * 
 * <p>The completion items are displayed (in alphabetical order) in the popup list. You can distinct
 * these elements by icons: each type has it's own icon.</p>
 * 
 * <p>The code completion popup window opens on <ctrl> and <space> or on a right click
 * in the text pane.</p>
 */
public class CodeAssist {
	/**
	 * Shown in gray, centered in the empty text pane. Each "\n" starts a new drawn line.
	 */
	static final String DEFAULT_HELPTEXT =
			"Type your Chemical Terms here.\n"
					+ "Press <ctrl> and <space> to get a list of available commands.";
	
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 150;
	
	static final ImageIcon fuctionIcon = new ImageIcon(CodeAssist.class.getResource("images/builtin.gif"));
	static final ImageIcon pluginIcon = new ImageIcon(CodeAssist.class.getResource("images/plugin.gif"));
	static final ImageIcon userdefinedIcon = new ImageIcon(CodeAssist.class.getResource("images/userdefined.gif"));
	
	private final JTextPane assignedTextPane;
	private JPanel popupContent;
	private Window popupWindow = null;
	private JEditorPane helpPane = null;
	private JList<Completable> popupList = null;
	private KeyListener globalKeyListener = null;
	private MouseListener globalMouseListener = null;
	private String prefix = null;
	private JScrollPane listScrollPane;
	private JScrollPane helpScrollPane;
	private final CodeAssistDataProvider dataProvider;
	private boolean autoPopup = false;
	
	CodeAssist(CodeAssistDataProvider dataProvider) {
		this(dataProvider, null);
	}
	
	/**
	 * Constructs the class, code completion works only if the
	 * input field starts with the given prefix-string.
	 * 
	 * @param prefix prefix for the input field
	 */
	CodeAssist(CodeAssistDataProvider dataProvider, String prefix) {
		this(dataProvider, prefix, true);
	}
	
	/**
	 * Constructs the class.
	 * 
	 * @param showHelpText if false, the help text (in the text pane) will not be displayed
	 */
	CodeAssist(CodeAssistDataProvider dataProvider, boolean showHelpText) {
		this(dataProvider, null, showHelpText);
	}
	
	/**
	 * Constructs the class, code completion works only if the
	 * input field starts with the given prefix-string.
	 * 
	 * @param prefix prefix for the input field
	 * @param showHelpText if false, the help text (in the text pane) will not be displayed
	 */
	CodeAssist(CodeAssistDataProvider dataProvider, String prefix, boolean showHelpText) {
		this(dataProvider, prefix, showHelpText ? DEFAULT_HELPTEXT : null);
	}
	
	/**
	 * Constructs the class, code completion works only if the
	 * input field starts with the given prefix-string.
	 * 
	 * @param prefix prefix for the input field
	 * @param helpText displayed help text in the text pane
	 */
	CodeAssist(CodeAssistDataProvider dataProvider, String prefix, String helpText) {
		this.prefix = prefix;
		
		assignedTextPane = new JTextPane() {
			private static final long serialVersionUID = -4935696358622718118L;
			
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				// draw the help text centered while the text pane is empty
				if (helpText != null) {
					// The hint is painted only while the pane holds no text, so it disappears as
					// soon as anything is typed.
					if(assignedTextPane.getText().length() == 0) {
						Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(Color.GRAY);
						
						final String[] text = helpText.split("\n");
						// Line pitch is the font line height plus a 5 pixel gap. The top offset
						// centers the whole block: for 2 lines at pitch 20 in a 100 pixel high
						// pane, top is (100 - 40) / 2 = 30.
						final float height = getFontMetrics(getFont()).getLineMetrics(helpText, g2).getHeight() + 5;
						float top = (getHeight() - (text.length * height)) / 2;
						
						for (int i = 0; i < text.length;i++) {
							final float left = (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;
							g2.drawString(text[i], left, top + i * height);
						}
						
						g2.dispose();
					}
				}
			}
			
			public String getToolTipText(MouseEvent event) {
				// Maps the mouse point to a character offset in the document, so the tooltip
				// describes the word under the pointer.
				final int charIndex = assignedTextPane.viewToModel(event.getPoint());
				final String word = getWordContainsPosition(charIndex);
				String help = null;
				
				// Returning null hides the tooltip when there is no word under the pointer or no
				// item matches. The first item whose name equals the word, ignoring case, supplies
				// the description.
				if(word.length() > 0) {
					Iterator<Completable> iterator = dataProvider.getItemIterator();
					while(iterator.hasNext() && help == null) {
						Completable item = iterator.next();
						
						if(item.getName().equalsIgnoreCase(word)) {
							help = item.getDescription();
						}
					}
				}
				
				return help;
			}
		};
		// The overridden getToolTipText is only consulted for components registered with the
		// shared tooltip manager.
		ToolTipManager.sharedInstance().registerComponent(assignedTextPane);
		
		this.dataProvider = dataProvider;
		
		EditorKit editorKit = new StyledEditorKit() {
			private static final long serialVersionUID = -5603397288488848353L;
			
			@Override
			public Document createDefaultDocument() {
				// Each document the kit creates is also registered as a caret listener of the
				// pane, so it is notified of caret moves.
				ChemTermDocument doc = new ChemTermDocument(dataProvider, prefix);
				assignedTextPane.addCaretListener(doc);
				return doc;
			}
		};
		assignedTextPane.setEditorKit(editorKit);
		// The text pane and the popup list share these listener instances. The handlers tell them
		// apart by the event's component or source.
		assignedTextPane.addKeyListener(getGlobalKeyListener());
		assignedTextPane.addMouseListener(getGlobalMouseListener());
	}
	
	private JPanel getPopupContent() {
		if (popupContent == null) {
			popupContent = new JPanel();
			popupContent.setLayout(new BorderLayout());
			// The item list goes on top and the help for the selected item goes below it.
			popupContent.add(getListScrollPane(), BorderLayout.NORTH);
			popupContent.add(getHelpScrollPane(), BorderLayout.SOUTH);
		}
		
		return popupContent;
	}
	
	private JList<Completable> getPopupList() {
		if (popupList == null) {
			popupList = new JList<Completable>();
			popupList.setFocusable(true);
			
			popupList.addMouseListener(getGlobalMouseListener());
			popupList.addKeyListener(getGlobalKeyListener());
			
			popupList.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 8921012746315349556L;
								
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
					JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
					
					if(value instanceof Completable) {
						Completable.CompletableType type = ((Completable)value).getType();
						ImageIcon newIcon = null;
						
						if(type == Completable.CompletableType.FUNCTION) {
							newIcon = fuctionIcon;
						}
						else if(type == Completable.CompletableType.PLUG_IN) {
							newIcon = pluginIcon;
						}
						else if(type == Completable.CompletableType.USER_DEFINED) {
							newIcon = userdefinedIcon;
						}
						
						label.setIcon(newIcon);
					}
					
					return label;
				}
			});
			
			// refresh the help of the selected item, close the popup when the list loses focus
			popupList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// The selection index is -1 while the selection is cleared, for example after
					// new list data is set. Help is refreshed only for a real selection.
					if(popupList.getSelectedIndex() != -1) {
						refreshHelp();
					}
				}
			});
			popupList.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// Losing focus closes the popup, so clicking elsewhere dismisses it.
					hideWindow();
				}
			});
		}
		
		return popupList;
	}
	
	/**
	 * @return the {@link JScrollPane} in which the completion items are put. 
	 */
	private JScrollPane getListScrollPane() {
		if (listScrollPane == null) {
			listScrollPane = new JScrollPane();
			listScrollPane.setViewportView(getPopupList());
			listScrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		}
		return listScrollPane;
	}
	
	/**
	 * @return the {@link JScrollPane} in which the selected item's help is displayed. 
	 */
	private JScrollPane getHelpScrollPane() {
		if (helpScrollPane == null) {
			helpScrollPane = new JScrollPane();
			helpScrollPane.setFocusable(false);
			helpScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			helpScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			helpScrollPane.setViewportView(getHelpPane());
			listScrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		}
		
		return helpScrollPane;
	}
	
	/**
	 * @return the {@link JEditorPane} where the help of the
	 * selected item is displayed.
	 */
	private JEditorPane getHelpPane() {
		if(helpPane == null) {
			helpPane = CompletableDisplayHelper.createDescriptionField();
		}
		
		return helpPane;
	}
	
	/**
	 * @return a {@link KeyListener} that handles keyboard input.
	 */
	private KeyListener getGlobalKeyListener() {
		if (globalKeyListener == null) {
			globalKeyListener = new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Key presses only open the popup, and only from the text pane while no popup
					// is open.
					if(e.getComponent() == assignedTextPane) {
						if(popupWindow == null) {
							if(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_SPACE) {
								e.consume();
								showList();
							}
							else if (autoPopup && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
								String key = String.valueOf(e.getKeyChar());
								
								// In auto popup mode a typed letter opens the list. Refiltering is
								// deferred because keyPressed fires before the letter reaches the
								// document, and the filter must include that letter.
								if(key.matches("[a-zA-Z]")) {
									showList();
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											setList();
										}
									});
								}
							}
						}
					}
				}
				
				public void keyTyped(KeyEvent e) {
					// the component should be only the popup list
					if(e.getComponent() != assignedTextPane) {
						try {
							if (e.getKeyChar() == KeyEvent.VK_ENTER) { // enter pressed
								acceptSelection();
							}
							else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) { // escape pressed
								hideWindow();
							}
							else {
								if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
									// At caret 0 this offset is -1. The BadLocationException that
									// results is ignored, so nothing is removed.
									assignedTextPane.getDocument().remove(assignedTextPane.getCaretPosition() - 1, 1);
								}
								else if (e.getKeyChar() == KeyEvent.VK_DELETE) {
									assignedTextPane.getDocument().remove(assignedTextPane.getCaretPosition(), 1);
								}
								else {
									assignedTextPane.getDocument().insertString(assignedTextPane.getCaretPosition(), String.valueOf(e.getKeyChar()), null);
								}
								
								// Refilters the list against the word as edited.
								if(popupWindow != null) {
									setList();
								}
							}
						}
						catch (BadLocationException ex) {
						}
					}
				}
			};
		}
		
		return globalKeyListener;
	}
	
	/**
	 * @return a {@link MouseListener} that handles mouse input.
	 */
	private MouseListener getGlobalMouseListener() {
		if (globalMouseListener == null) {
			globalMouseListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double left click on the list accepts the selection. A right click on the
					// text pane opens the popup.
					if (e.getSource() == getPopupList()) {
						if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
							acceptSelection();
						}
					}
					else if(e.getSource() == assignedTextPane && popupWindow == null && e.getButton() == MouseEvent.BUTTON3) {
						showList();
					}
				}
			};
		}
		
		return globalMouseListener;
	}
	
	/**
	 * Fills the popup list with items matching the word before the caret. Returns false and leaves
	 * the list unchanged when nothing matches.
	 */
	private boolean setList() {
		final String word = getCurrentWord();
		final List<Completable> tmpItems = new LinkedList<Completable>();
		final String currentFuctionName = getCurrentFunctionName();
		
		// Inside the argument list of match or matchCount only constants are offered. Everywhere
		// else only non-constant items are offered.
		if(currentFuctionName.equalsIgnoreCase("match") || currentFuctionName.equalsIgnoreCase("matchCount")) {
			Iterator<Completable> iterator = dataProvider.getItemIterator();
			while(iterator.hasNext()) {
				Completable item = iterator.next();
				String name = item.getName();
				// The comparison is clipped to the name's length. For word "ab" and name "a", "a"
				// is compared with "ab" and does not match.
				if(item.getType() == Completable.CompletableType.CONSTANT && (word == "" || name.substring(0, word.length() > name.length() ? name.length() : word.length()).equalsIgnoreCase(word))) {
					tmpItems.add(item);
				}
			}
		}
		else {
			Iterator<Completable> iterator = dataProvider.getItemIterator();
			while(iterator.hasNext()) {
				Completable item = iterator.next();
				String name = item.getName();
				if(item.getType() != Completable.CompletableType.CONSTANT && (word == "" || name.substring(0, word.length() > name.length() ? name.length() : word.length()).equalsIgnoreCase(word))) {
					if(item instanceof DefaultCompletable) {
						// A DefaultCompletable is expanded into one clone per parameter set
						// returned by the walker, so each set is listed as its own entry.
						ParamSetWalker walker = new ParamSetWalker(((DefaultCompletable)item).getParameters());
						while(walker.hasNext()) {
							DefaultCompletable clone = ((DefaultCompletable)item).cloneCompletable();
							clone.setParameters(walker.next());
							tmpItems.add(clone);
						}
					}
					else {
						tmpItems.add(item);
					}
				}
			}
		}
		
		if(tmpItems.size() > 0) {
			getPopupList().removeAll();
			final Completable[] items = tmpItems.toArray(new Completable[0]);
			// Items are ordered case-insensitively by their displayed text.
			Arrays.sort(items, new Comparator<Completable>() {
				public int compare(Completable o1, Completable o2) {
					return o1.toString().compareToIgnoreCase(o2.toString());
				}
			});
			
			getPopupList().setListData(items);
			
			// set first element as selected
			getPopupList().setSelectedIndex(0);
			// Scrolling to the top is deferred until the list has been laid out with the new data.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getPopupList().scrollRectToVisible(new Rectangle(0,0));
				}
			});
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates and shows the code completion window near the code 
	 * editor text pane.
	 */
	private void showList() {
		// With a prefix set, completion is offered only when the pane text starts with it.
		if (prefix != null && !assignedTextPane.getText().startsWith(prefix)) {
			return;
		}
		
		if(!setList()) {
			return;
		}
		else {
			// A single match is inserted at once and no window is shown.
			if(getPopupList().getModel().getSize() == 1) {
				acceptSelection();
				return;
			}
		}
		
		Point position, p2;
		// The magic caret position can be null, for example before the caret has moved vertically.
		// The popup then anchors at the pane origin.
		if (assignedTextPane.getCaret().getMagicCaretPosition() != null) {
			p2 = assignedTextPane.getCaret().getMagicCaretPosition();
			position = (Point) p2.clone();
		} else {
			position = new Point(0, 0);
		}
		SwingUtilities.convertPointToScreen(position, assignedTextPane);
		
		int xpos = position.x;
		FontRenderContext context = ((Graphics2D) assignedTextPane.getGraphics()).getFontRenderContext();
		LineMetrics metrics = assignedTextPane.getFont().getLineMetrics("g", context);
		// The popup is placed one line height (measured on "g") plus 5 pixels below the caret, so
		// it does not cover the current line.
		int ypos = position.y + (int) metrics.getHeight() + 5;
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		if (xpos < 0) {
			xpos = 0;
		}
		if (ypos < 0) {
			ypos = 0;
		}
		// Clamps the popup to the screen. The height is doubled because the window stacks the list
		// and the help pane.
		if (xpos + DEFAULT_WIDTH > screen.width) {
			xpos = screen.width - DEFAULT_WIDTH;
		}
		if (ypos + DEFAULT_HEIGHT * 2 > screen.height) {
			ypos = screen.height - DEFAULT_HEIGHT * 2;
		}
		
		// Owned by the pane's window so the popup stays tied to it.
		popupWindow = new Window(SwingUtilities.getWindowAncestor(assignedTextPane));
		popupWindow.setLayout(new BorderLayout());
		popupWindow.add(getPopupContent(), BorderLayout.CENTER);
		popupWindow.setBounds(xpos, ypos, 0, 0);
		popupWindow.pack();
		popupWindow.setVisible(true);
		
		// Focus is requested after the window is shown, so arrow keys and Enter go to the list.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(getPopupList().getModel().getSize() != 0) {
					getPopupList().setSelectedIndex(0);
				}
				
				getPopupList().requestFocus();
			}
		});
	}
	
	private void acceptSelection() {
		try {
			String word = getCurrentWord();
			
			// The partially typed word before the caret is replaced by the chosen item.
			assignedTextPane.getDocument().remove(assignedTextPane.getCaretPosition() - word.length(), word.length());
			boolean bracketNeeded = true;
			
			// "()" is appended unless the next character is already '('. Constants and
			// user-defined items never get brackets.
			if(assignedTextPane.getText().length() > assignedTextPane.getCaretPosition()) {
				bracketNeeded = assignedTextPane.getText().charAt(assignedTextPane.getCaretPosition()) != '(';
			}
			
			Completable item = getPopupList().getSelectedValue();
			
			if(item.getType() == Completable.CompletableType.CONSTANT || item.getType() == Completable.CompletableType.USER_DEFINED) {
				bracketNeeded = false;
			}
			
			// User-defined items insert their macro text, not their name.
			if(item instanceof UserDefinedCompletable) {
				assignedTextPane.getDocument().insertString(assignedTextPane.getCaretPosition(), ((UserDefinedCompletable)item).getMacro() + (bracketNeeded?"()":""), null);
			}
			else {
				assignedTextPane.getDocument().insertString(assignedTextPane.getCaretPosition(), item.getName() + (bracketNeeded?"()":""), null);
			}
			
			// With brackets, the caret steps back one position so it lands between them.
			assignedTextPane.setCaretPosition((bracketNeeded) ? assignedTextPane.getCaretPosition() - 1 : assignedTextPane.getCaretPosition());
		}
		catch (BadLocationException ex) {
		}
		
		hideWindow();
	}
	
	private void hideWindow() {
		// Deferred so that pending events are handled first. Focus always returns to the text
		// pane, even when no popup was open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (popupWindow != null) {
					popupWindow.dispose();
					popupWindow = null;
				}
				assignedTextPane.requestFocus();
			}
		});
	}
	
	private String getCurrentWord() {
		return getCurrentWord(assignedTextPane.getCaretPosition());
	}
	
	/**
	 * Takes the text from the start of the line up to the given position. Text after the position
	 * is ignored. On the first line a leading prefix is dropped. Leading characters are then
	 * dropped until only word characters remain: "a+logp" becomes "logp", and "a+" becomes "".
	 */
	private String getCurrentWord(int position) {
		String word = "";
		try {
			int startpos = position;
			int endpos = startpos;
			
			while (startpos > 0 && !assignedTextPane.getText(startpos - 1, 1).equalsIgnoreCase("\n")) {
				startpos--;
			}
			
			word = assignedTextPane.getText(startpos, endpos - startpos);
			if(prefix != null && startpos == 0 && word.startsWith(prefix)) {
				word = word.substring(prefix.length());
			}
			
		}
		catch (BadLocationException ex) {
		}
		
		while(!Pattern.matches("\\w*", word)) {
			word = word.substring(1);
		}
		
		return word;
	}
	
	/**
	 * Walks back from the caret, balancing parentheses, until it reaches the unmatched '(' that
	 * encloses the caret. It then returns the word just before that '('. For "f(g(x), y" with the
	 * caret at the end, the result is "f". When no unmatched '(' exists, the walk stops at offset
	 * 0 and the result is "".
	 */
	private String getCurrentFunctionName() {
		String word = "";
		try {
			int startpos = assignedTextPane.getCaretPosition();
			int counter = 1;
			while(startpos > 0 && counter != 0) {
				if(assignedTextPane.getText(startpos - 1, 1).equalsIgnoreCase(")")) {
					counter++;
				}
				
				if(assignedTextPane.getText(startpos - 1, 1).equalsIgnoreCase("(")) {
					counter--;
				}
				
				startpos--;
			}
			
			word = getCurrentWord(startpos);
		}
		catch (BadLocationException ex) {
		}
		
		return word;
	}
	
	private void refreshHelp() {
		// Shows the full description of the selected item. The help view is scrolled back to its
		// top after the text is replaced.
		Completable term = getPopupList().getSelectedValue();
		getHelpPane().setText(CompletableDisplayHelper.getFullDescription(term));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getHelpPane().scrollRectToVisible(new Rectangle(0,0));
			}
		});
	}
	
	/**
	 * Returns the run of word characters around the given offset, extending both left and right.
	 * On the first line a leading prefix is removed. The result is "" when the character at the
	 * offset is not a word character.
	 */
	private String getWordContainsPosition(int index) {
		String word = "";
		int leftEnd = index;
		int rightEnd = 1;
		final int length = assignedTextPane.getText().length();
		
		try {
			word = assignedTextPane.getText(index, 1);
			if(Pattern.matches("\\w*", word)) {
				
				while(Pattern.matches("\\w*", assignedTextPane.getText(leftEnd--, index - leftEnd)) && leftEnd >= 0) {
					word = assignedTextPane.getText(leftEnd, index - leftEnd + 1);
				}
				
				while(!Pattern.matches("\\w*", word)) {
					leftEnd++;
					
					word = assignedTextPane.getText(leftEnd, index - leftEnd + 1);
				}
				
				if(leftEnd < 0) {
					leftEnd = 0;
				}
				
				while(Pattern.matches("\\w*", word) && (index + rightEnd + 1 <= length)) {
					word = assignedTextPane.getText(leftEnd, index - leftEnd + 1 + rightEnd);
					rightEnd++;
				}
				
				while(!Pattern.matches("\\w*", word)) {
					rightEnd--;
					
					word = assignedTextPane.getText(leftEnd, index - leftEnd + 1 + rightEnd);
				}
			}
		}
		catch(BadLocationException ex) {}
		
		if(prefix != null && leftEnd == 0 && word.startsWith(prefix)) {
			word = word.substring(prefix.length());
		}
		
		return word;
	}
	
	/**
	 * @return the text pane, where code completion works.
	 */
	public JTextPane getTextPane() {
		return assignedTextPane;
	}
	
	/**
	 * @return the class which provides dynamic contents for the 
	 * code completion window.
	 */
	public CodeAssistDataProvider getDataProvider() {
		return dataProvider;
	}
	
	/**
	 * @return true if auto popup mode on, false otherwise.
	 * 
	 * @see #setAutoPopup(boolean)
	 */
	public boolean isAutoPopup() {
		return autoPopup;
	}
	
	/**
	 * If auto popup mode is on the code completion window will pop up automatically
	 * when a letter {a..z}{A..Z} is typed.
	 * 
	 * @param autoPopup if true auto popup mode will be on, off otherwise.
	 */
	public void setAutoPopup(boolean autoPopup) {
		this.autoPopup = autoPopup;
	}
}
