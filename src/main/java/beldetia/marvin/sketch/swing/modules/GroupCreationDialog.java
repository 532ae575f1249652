package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Dialog for creating a group from the selection or editing an existing Sgroup.
 */
public class GroupCreationDialog implements CallbackIface, Serializable,
                                            WindowListener, ActionListener,
                                            KeyListener{
  
  // VARIABLES
  /**
   * A class within class to hold information about each type of Sgroup command.
   */
  private class GroupType{
    private String typeName;  // Name of the type of group e.g. "Component Group"
    private int create_action;   // Code for the group type -- used for the edit command
    private String subscriptValue;  // Value to display in the text box
    private String subscriptLabel;  // Label for the text box
    private String savedSubscriptValue; // Saved value if the dialog is cancelled
    
    // Constructor for group type
    public GroupType(String name, int action, String value, String label, String savedValue){
      typeName = name;
      create_action = action;
      subscriptValue = value;
      subscriptLabel = label;
      savedSubscriptValue = savedValue;
    }
  }
  
  /**
   * A list of all groups
   */
  private final GroupType[] GROUPS = new GroupType[19];
  
  /**
   * Current sketch panel
   */
  private SketchPanel sketchPanel;
  
  /** Module's dialog.*/
  private JDialog dialog = null;
  
  /** Command buttons. */
  private JButton okay = null, cancel = null;
  
  /** Entry fields. */
  private JComboBox typeCombo = null;  // Drop down box with the type of group commands
  private JComboBox superscriptCombo = null; // Drop down box with superscripts for bracket group
  private JLabel superscriptLabel = null;
  private JLabel chargeLocationLabel = null; // Label for choosing charge location 
  private JLabel subscriptLabel = null; // Label for subscript text field
  private JTextField subscriptTxt = null;
  private JButton subscriptHelp = null;
  
  /**
   * Index into GROUPS, not an edit command code; GROUPS[17] holds the superatom entry with command
   * 10.
   */
  private int creationActionI = 17; // index of the selected group type, superatom by default
  private int savedCreationActionI; // saved group type index
  
  /** Repeating pattern types. */
  private String[] superscripts = { "htn", "htf", "hhn", "hhf", "eun" };
  
  /* Charge location radio buttons */                                      
   private JRadioButton onAtoms, onGroup; 

  private Sgroup sgroup; // The editted Sgroup object
  private JLabel typeLabel;

	/**
	 * A missing resource bundle ends the whole JVM while the class is loading.
	 */
	private static final ResourceBundle RESOURCES;
  static{
    ResourceBundle rc = null;
    try{
    	rc = MolPanel.getResourceBundle( GroupCreationDialog.class.getName() );
    } catch(MissingResourceException ex){
      System.err.println("GroupCreationDialog.properties not found");
      System.exit(1);
    }
    RESOURCES = rc;
  }
      
  /**
   * Builds values for the group types
   * 
   */
   public GroupCreationDialog(){
    /* 0 */ GROUPS[0] = new GroupType(RESOURCES.getString("anypolymerGroup"), 20, "","", null);
    /* 1 */ GROUPS[1] = new GroupType(RESOURCES.getString("componentGroup"), 15, "none", RESOURCES.getString("orderNumber"), null);
    /* 2 */ GROUPS[2] = new GroupType(RESOURCES.getString("copolymerGroup"), 21, "","", null);
    /* 3 */ GROUPS[3] = new GroupType(RESOURCES.getString("alternatingCopolymerGroup"), 22, "","", null);
    /* 4 */ GROUPS[4] = new GroupType(RESOURCES.getString("blockCopolymerGroup"), 23, "","", null);
    /* 5 */ GROUPS[5] = new GroupType(RESOURCES.getString("randomCopolymerGroup"), 24, "","", null);
    /* 6 */ GROUPS[6] = new GroupType(RESOURCES.getString("crosslinkGroup"), 25, "","", null);
    /* 7 */ GROUPS[7] = new GroupType(RESOURCES.getString("genericGroup"), 26, "","", null);
    /* 8 */ GROUPS[8] = new GroupType(RESOURCES.getString("graftGroup"), 27, "","", null);
    /* 9 */ GROUPS[9] = new GroupType(RESOURCES.getString("merGroup"), 28, "","", null);
    /* 10 */ GROUPS[10] = new GroupType(RESOURCES.getString("modificationGroup"), 29, "","", null);
    /* 11 */ GROUPS[11] = new GroupType(RESOURCES.getString("monomerGroup"), 30, "","", null);
    /* 12 */ GROUPS[12] = new GroupType(RESOURCES.getString("multipleGroup"), 11, "3", RESOURCES.getString("mulSgroupRepeatCount"), null); 
    /* 13 */ GROUPS[13] = new GroupType(RESOURCES.getString("orderedMixtureGroup"), 17, "","", null);
    /* 14 */ GROUPS[14] = new GroupType(RESOURCES.getString("rangeGroup"), 19, "3",RESOURCES.getString("rsruLabel"), null);
    /* 15 */ GROUPS[15] = new GroupType(RESOURCES.getString("rgroupGroup"), 14, "R1", RESOURCES.getString("rgroupNumber"), null);
    /* 16 */ GROUPS[16] = new GroupType(RESOURCES.getString("sruGroup"), 18, "n", RESOURCES.getString("sruLabel"), null);
    /* 17 */ GROUPS[17] = new GroupType(RESOURCES.getString("superatomGroup"), 10, "noname", RESOURCES.getString("supSgroupName"), null);
    /* 18 */ GROUPS[18] = new GroupType(RESOURCES.getString("unorderedMixtureGroup"), 16, "","", null);
  }

  public Object callback(String method, Object o){
    // The callback protocol: "setSketchPanel" must come first, because "show" and "edit" build the
    // dialog from the panel's font, editor and parent window.
    if (method.equals("setSketchPanel")) {
    	this.sketchPanel = (SketchPanel) o;
    	init0();
    } else if (method.equals("show")) {
    	init1(false);
    } else if (method.equals("edit")) {
    	// In edit mode the given Sgroup is kept until OK, so doIt() only changes its charge
    	// location instead of creating a new group.
    	sgroup = (Sgroup)o;
    	init1(true);
    }
    return null;
  }
  
  /** Called on creating. */
  private void init0(){
  	
  }
  
  private JDialog createDialog() {
  	JDialog result;
  	
  	if(this.sketchPanel.isParentWindowDialog()){
  		result = new JDialog(this.sketchPanel.getParentDialog(), true);
  	} else {
  		result = new JDialog(this.sketchPanel.getParentFrame(), true);
  	}
    result.setTitle("Create Group");
    result.setResizable(false);
    return result;
  }

  private void init1(boolean editing) {
    dialog = createDialog();
    
    // Save currently selected command in case of a cancel
    savedCreationActionI = creationActionI;
    
    // Save selection for in case of a cancel -- does saved values for ALL group types
    for(int i = GROUPS.length - 1; i >= 0; --i){
      GROUPS[i].savedSubscriptValue = GROUPS[i].subscriptValue;
    }

    Container contentPane = dialog.getContentPane();
    contentPane.removeAll();

    final GridBagLayout gbl = new GridBagLayout();
    final GridBagConstraints gbc = new GridBagConstraints();
    contentPane.setLayout(gbl);

    FontMetrics fm = this.sketchPanel.getFontMetrics(this.sketchPanel.getFont());
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.insets = new Insets(5, 5, 0,5);
    gbc.fill = GridBagConstraints.BOTH;

    // First column is the different labels
    // First row is the type of group
    this.typeLabel = new JLabel(RESOURCES.getString("groupTypeLabel"), JLabel.LEFT);
    gbl.setConstraints(contentPane.add(typeLabel), gbc);
    
    gbc.gridx++;
    gbc.insets = new Insets(5, 5, 0,5);
    
    // Gets the group names and puts them into array
    String[] types = new String[GROUPS.length];
    for(int i = types.length - 1; i >= 0; --i){
      types[i] = GROUPS[i].typeName;
    }
    
    // Set up the group type entry
    this.typeCombo = new JComboBox(types);
    this.typeCombo.addActionListener(this);
    
    gbl.setConstraints(contentPane.add(typeCombo), gbc);

    gbc.gridy++;
    int ipad = fm.stringWidth("aa");
    gbc.ipadx = ipad;
    
    // Set up the Label for Text field -- can be changed based on the type of group
    subscriptLabel = new JLabel("", JLabel.LEFT);
    gbc.gridx = 0;
    gbl.setConstraints(contentPane.add(subscriptLabel), gbc);

    // Set up the text field where subscript text can be entered
    subscriptTxt = new JTextField();
    subscriptTxt.addActionListener(this);
    SketchPanel.allowKeyListener(subscriptTxt, this);
    subscriptTxt.selectAll();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 1;
    gbl.setConstraints(contentPane.add(subscriptTxt), gbc);
    
    // Add a help button next to the text field -- only enabled when the Sup Atom is chosen
    subscriptHelp = new JButton("Help");
    subscriptHelp.addActionListener(this);
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 2;
    gbl.setConstraints(contentPane.add(subscriptHelp), gbc);

    // SUPERSCRIPT GROUP WITH LABEL ' Repeating Pattern '
    // Repeat pattern type
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.BOTH;
    superscriptLabel = new JLabel(RESOURCES.getString("repeatPattern"), JLabel.LEFT);
    gbl.setConstraints(contentPane.add(superscriptLabel), gbc);
    
    gbc.gridx++;
    gbc.insets = new Insets(5, 5, 0,5);
    
    // Gets the different superscript groups to fill the combo box
    String[] superscriptTypes =  MStringTokenizer.convertToArray(RESOURCES.getString("superscriptTypes"));
    superscriptCombo = new JComboBox(superscriptTypes);
    superscriptCombo.addActionListener(this);
    
    gbl.setConstraints(contentPane.add(superscriptCombo), gbc);
    
    
    // CHARGE LOCATION OF THE SGROUP
    // Charge location of the sgroup -- where to place the charge of the sgroup
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.BOTH;
    chargeLocationLabel = new JLabel(RESOURCES.getString("chargeLocation"), JLabel.LEFT);      
    gbl.setConstraints(contentPane.add(chargeLocationLabel), gbc);
    
    gbc.gridx++;
    gbc.insets = new Insets(5, 5, 0,5);
    
    // Radio button panel -- two radio buttons for atoms and group
    String[] chargeLocationTypes =  MStringTokenizer.convertToArray(RESOURCES.getString("chargeLocationTypes"));
    onAtoms = new JRadioButton(chargeLocationTypes[0]);
    onAtoms.setActionCommand(chargeLocationTypes[0]);
    onAtoms.setToolTipText(RESOURCES.getString("chargToolTipText"));
    onGroup = new JRadioButton(chargeLocationTypes[1]);
    onGroup.setActionCommand(chargeLocationTypes[1]);
    onGroup.setToolTipText(RESOURCES.getString("chargToolTipText"));

    //Group the radio buttons.
    ButtonGroup group = new ButtonGroup();
    group.add(onAtoms);
    group.add(onGroup);
    onAtoms.addActionListener(this);
    onGroup.addActionListener(this);
    
    gbl.setConstraints(contentPane.add(onAtoms), gbc);
    gbc.gridy++;
    gbl.setConstraints(contentPane.add(onGroup), gbc);
    
    //                                                       
    //  O K    A N D   C A N C E L     B U T T O N S
    //

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;

    final JPanel panel = new JPanel();
    gbl.setConstraints(contentPane.add(panel), gbc);

    panel.add(okay = new JButton("OK"));
    okay.setMnemonic('O');
    okay.addActionListener(this);
    panel.add(cancel = new JButton("Cancel"));
    cancel.setMnemonic('C');
    cancel.addActionListener(this);

    dialog.addWindowListener(this);

    // Runs after every widget exists, because setType touches the text field, help button,
    // superscript combo, radio buttons and dialog.
    setType(creationActionI);
    dialog.setLocationRelativeTo(this.sketchPanel);
    
    // Editing leaves only the charge location and OK/Cancel usable; the type and subscript of an
    // existing group are not changed here.
    if (editing) {
    	this.typeCombo.setEnabled(false);
    	this.superscriptCombo.setEditable(false);
    	disableTextField();
    	this.typeLabel.setEnabled(false);
    	this.onAtoms.setEnabled(true);
    	this.onGroup.setEnabled(true);
    	// charge location 1: on atoms, 2: on group
    	if (this.sgroup.getChargeLocation() == 1) {
    		this.onAtoms.setSelected(true);
    	} else if (this.sgroup.getChargeLocation() == 2) {
    		this.onGroup.setSelected(true);
    	}
    } else {
    	this.onAtoms.setSelected(true);
    }
    this.sketchPanel.showWindow(dialog);
  }

  public void windowOpened(WindowEvent e){}   
  /** Called on window closing. */
  public synchronized void windowClosing(WindowEvent e){
     cancel();
     sketchPanel.closeGroupCreationDialog(dialog);
  }
  public void windowClosed(WindowEvent e){} 
  public void windowIconified(WindowEvent ev){}
  public void windowDeiconified(WindowEvent ev){}
  public void windowActivated(WindowEvent ev){}
  public void windowDeactivated(WindowEvent ev){}

  /** Called if any button is pressed. */
  public void actionPerformed(ActionEvent e){
    Object t = e.getSource();
    // A Timer event only reshows the dialog; the other branches compare the source against this
    // dialog's own widgets.
    if (t instanceof Timer){
      sketchPanel.showWindow(dialog);
    } else if (t == cancel) {
   	   cancel();
   	   sketchPanel.closeGroupCreationDialog(dialog);
    } else if (t == typeCombo){
      // Checks to see whether the selected index is the same as what is already chosen -- if not then continue with the changes
      int i = typeCombo.getSelectedIndex();
      // Skipping an unchanged index avoids re-entering setType, which itself calls
      // setSelectedIndex and so fires this listener again.
      if(i != creationActionI){
          setType(i);
      }
    } else if (t == okay){
      doIt();
    } else if (t == subscriptTxt){
      doIt();
    } else if (t == subscriptHelp){
      JOptionPane.showMessageDialog(sketchPanel, RESOURCES.getString("subscriptHelp"), RESOURCES.getString("helpTitle"), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  public void keyReleased(KeyEvent ev){
    if (ev.getKeyCode() == KeyEvent.VK_ESCAPE){
      cancel();
      sketchPanel.closeGroupCreationDialog(dialog);
      return;
    }
    // Every released key revalidates the text, so OK is enabled only while the subscript is valid
    // for the current type.
    setOK();
  }
  
  /**
   * Checks that the contents of the textfield is good -- it is acceptable and OK button is activated
   */
  private void setOK(){
    String s = this.getSubscript();
    
    boolean acceptable = false;
    
    // Checking if the string is valid for the selected group type
    int id = this.GROUPS[this.creationActionI].create_action;
    
    if (id == 10) { // superatom
    	acceptable = isAcceptableSuperatomName(s);
    } else if (id == 11) { // multiple group
    	acceptable = isAcceptableGroupMultiplier(s);
    } else if (id == 14) { // R-group
    	acceptable = isAcceptableRgroupNumber(s);
    } else if (id == 15) { // component
    	acceptable = isAcceptableComponentIndex(s);
    } else if (id == 17 || id == 20 || id == 21 || 
    		id == 23 || id == 24 || id == 22 || 
    		id == 25 || id == 26 || id == 27 || 
    		id == 28 || id == 29 || id == 30) {
        acceptable = true;
    } else if (id == 16) {
  	  acceptable = true;
    } else if (id == 18) { // SRU
      acceptable = RepeatingUnitSgroup.isAcceptableSru(s);
    } else if (id == 19) { // ranged SRU
      acceptable = isAcceptableRangedSru(s);
    }

    // Types without a matching branch leave acceptable false and keep OK disabled.
    okay.setEnabled(acceptable);
  }

  public void keyPressed(KeyEvent ev){}
  public void keyTyped(KeyEvent ev){}

  private void enableTextField(int index){
    this.subscriptLabel.setText(GROUPS[index].subscriptLabel);
    this.subscriptTxt.setText(GROUPS[index].subscriptValue);
    this.subscriptTxt.setEditable(true);
    this.subscriptTxt.setEnabled(true);
  }

  private void disableTextField(){
    this.subscriptTxt.setEditable(false);
    this.subscriptTxt.setEnabled(false);
    this.subscriptHelp.setEnabled(false);
  }
  
  private boolean hasRepeatingPattern(int id) {
	  return (id == 20) || (id == 18) ||
  			(id == 21) || (id == 22) ||
  			(id == 23) || (id == 24) ||
  			(id == 25) || (id == 27) ||
  			(id == 29) || (id == 30) ||
  			(id == 19);
  }
  
  private boolean canHaveCharge(int id) {
	  return (id == 15) || (id == 26) ||
  		(id == 28) || (id == 30);
  }
  
  /* This method is used to set up the type of group command that is being used -- also enables/disables the 
   * text box if it needs it for a particular command
   */
  private void setType(int i){
  	int id = GROUPS[i].create_action; // the command for the group

    typeCombo.setSelectedIndex(i);
    // The outgoing type's text is stored before the index moves, so switching back shows what the
    // user typed.
    if (i != creationActionI){
   	   
      // Save the changing user text into the GROUP array -- so that it can be brought back if the user switches types.
      GROUPS[creationActionI].subscriptValue = this.getSubscript();

      // Sets value of the new command
      creationActionI = i;
      
    }
    
    // Determine whether to enable textbox or not for the Subscript text field -- it enables/disables based on id 
    if(id == 10 || id == 11 || id == 14
	||id == 15 || id == 18 || id == 19){
	    enableTextField(i);
	  }else{
	    disableTextField();
	  }
    // The help text only concerns superatom names, so the button is enabled for command 10 alone.
    this.subscriptHelp.setEnabled(id == 10);
    this.superscriptCombo.setEnabled( this.hasRepeatingPattern(id) );
    this.onAtoms.setEnabled( this.canHaveCharge(id) );
    this.onGroup.setEnabled( this.canHaveCharge(id) );
    this.setOK();
    // the sizes of the components are changed, so we have to pack the dialog
    this.dialog.pack();
  }

  // Handle okay button being clicked
  private void doIt(){
    // Enter in the text field also lands here, so an invalid subscript is stopped by the disabled
    // OK state.
    if (!okay.isEnabled()) return;
    if (this.sgroup != null) {
    	sgroup.setChargeLocation(onAtoms.isSelected() ? 1 : 2);
    	this.sgroup = null;
    } else {
    	String params = ""; // Parameters string for the edit command -- the format of the string depends on the command
    	String subscr = getSubscript(); //  Text inputted in subscript text box
    	String superscript = getSuperScript(); // chosen item from super script combo box

    	MolEditor medit = sketchPanel.getEditor(); // Editor for the commands

    	// If subscript has default none, then treat it as if the subscript is empty -- just want to reset the value
    	if (subscr.equals("none")){
    		subscr = "";
    	}

    	int create_cmd = this.GROUPS[this.creationActionI].create_action; // get id for edit command

    	// Ordered and unordered mixtures take no subscript
    	if (create_cmd == 17 || create_cmd == 16) {
    		subscr = "";
    	}

    	// Build up parameter string based on the current selected command -- string has always superscript first and then subscript
    	if (hasRepeatingPattern(create_cmd)){
    		params = params.concat(superscript);
    		params = params.concat(subscr);
    	}

    	// R-groups, multiple groups and superatoms take the subscript only
    	if (create_cmd == 14 || create_cmd == 11 || create_cmd == 10){
    		params = params.concat(subscr);
    	}

    	// Continues building up the param string -- handles subscripts for components and adds 'c'
    	if (create_cmd == 15){
    		params = params.concat("c");
    		params = params.concat(subscr);
    	}

    	// Adds charge location into param string if there should be one
    	if (canHaveCharge(create_cmd)) {
    		params = params.concat(getChargeLocation());
    	}

    	// Edits the selection based on the command and parameters
    	medit.edit(create_cmd, params);

    	// Some subscripts have default values if ones are not found  -- generated here
    	GROUPS[this.creationActionI].subscriptValue = subscr;

    	// After component 3 the next suggested order number is 4; an empty order shows "none"
    	// again.
    	if(create_cmd == 15){
    		if(subscr.equals("")){
    			GROUPS[this.creationActionI].subscriptValue = "none";
    		}else if(this.isPositiveInteger(subscr)){
    			// The next component gets the following order number
    			try{
    				int n = Integer.parseInt(subscr);
    				n++;
    				GROUPS[this.creationActionI].subscriptValue = Integer.toString(n);
    			}catch(NumberFormatException ex){}
    		}
    	}

    	if (create_cmd == 18){        // labels of two or more characters reset to the default n
    		if(subscr.length() >= 2){
    			GROUPS[this.creationActionI].subscriptValue = "n";
    		}
    	}
    	
    	if (create_cmd == 19){        // labels of two or more characters reset to the default 3
    		if(subscr.length() >= 2){
    			GROUPS[this.creationActionI].subscriptValue = "3";
    		}
    	}
    }

    sketchPanel.closeGroupCreationDialog(dialog);
  }

  private String getChargeLocation(){
    Integer chargeLocation = onAtoms.isSelected() ? 1 : 2;
    return chargeLocation.toString();
  }

  private String getSuperScript(){
    // The index of the chosen superscript group - matches index of array of superscripts[]
    int i = superscriptCombo.getSelectedIndex();
    // The combo text comes from resources while the code comes from this array, so both lists must
    // have the same length and order.
    return this.superscripts[i];
  }

  private String getSubscript(){
    return this.subscriptTxt.getText();
  }
    
  // Handles command cancellation
  private void cancel(){
    // Restores the selected id
    creationActionI = this.savedCreationActionI;
    this.sgroup = null;
    
    // Restores all the values of the subscripts for ALL types
    for(int i = GROUPS.length - 1; i >= 0; --i){
      GROUPS[i].subscriptValue = GROUPS[i].savedSubscriptValue;
    }
    MolEditor medit = sketchPanel.getEditor();
    // Cancelling also drops the sketch selection, not just the dialog's values.
    medit.unselect();
  }

  /** Accepts a non-empty name made of letters, digits, single spaces, the escapes
   * \n, \s, \S and the special characters:
   * - + * / = . ! ? | ~ @ # $ % ^ _ & ( ) [ ] { } < > , ; : ` '
   */
  private static boolean isAcceptableSuperatomName(String s) {
    boolean acceptable = s.length() != 0;
    char c; // the current looked at character in the string
    for(int i = 0; i < s.length() && acceptable; ++i){
      c = s.charAt(i);
      boolean alphabet = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
      boolean numbers = (c >= '0' && c <='9');
      boolean special_chars = " -+*/=.!?|~@#$%^_&()[]{}<>,;:`'".indexOf(c) >= 0;

      // A backslash starting an escape sequence is not checked
      if(c != '\\' || i >= s.length() - 1 || "nsS".indexOf(s.charAt(i + 1)) < 0){
        acceptable &= alphabet || numbers || special_chars;

        // Check to make sure there is not two spaces in a row
        if(c == ' ') acceptable &= (i > 0 && s.charAt(i -  1) != ' ');
      }
    }

    return acceptable;
  }

  /** Accepts a positive integer.
   */
  private static boolean isAcceptableGroupMultiplier(String s) {
    if (isPositiveInteger(s)){
      try {
        // The parse rejects digit strings too long for an int, such as "99999999999".
        Integer.parseInt(s);
        return true;
      } catch (NumberFormatException ex){
        return false;
      }
    }
    return false;
  }

  /** Accepts an empty subscript, "none" or a positive integer order number.
   */
  private boolean isAcceptableComponentIndex(String s) {
    if (!s.equals("") && !s.equals("none")) {
      if (isPositiveInteger(s)) {
        try {
          Integer.parseInt(s);
          return true;
        } catch (NumberFormatException ex) {}
      }
      return false;
    }
    return true;
  }
  
  /** Syntax of Ranged SRU labels:
   *  a list of comma-separated ranges
   * where a range is
   *  <lower-bound>"-"<upper-bound>
   * or simply
   *  <multiplity-value>
   * where lower-bound = non-negative integer (0,1,...)
   *       upper-bound = positive integer > (lower-bound)
   *       multiplity-value = positive integer
   * for example valid Ranged SRU lables:
   *   "2"
   *   "2,3-5,10"
   * that is just to describe, because here only a primitive syntax check occurs
   */
  private boolean isAcceptableRangedSru(String s) {
    boolean rangeSruLabel = false; 
    // Empty pieces come back as null and are skipped, so "2,,3" passes.
    String[] ranges = MStringTokenizer.convertToArray(s, ',', '\0');
    for (int i = 0; i < ranges.length; i++) {
    	if (ranges[i] == null) {
    		continue;
    	}
    	String[] range = MStringTokenizer.convertToArray(ranges[i], '-', '\0');
    	int rl = range.length;
    	boolean integerRange = true;
    	// rl == 1 for the "multiplication" syntax 
    	// rl == 2 for the range syntax 
    	if ( 0 < rl && rl < 3 ) {
        	for (int j = 0; j < rl && integerRange; j++) {
        		if (j == 0) {
          			// first one, a lower bound which can be zero
        			integerRange &= isNonNegativeInteger(range[j]);	    			
        		} else {
          			// 2nd one, an upper bound which must be positive
        			integerRange &= isPositiveInteger(range[j]);		    				
		        }
        	}	
    	} else {
    		// no bounds or too many bounds
    		return false;
    	}
		// Only the last range decides the result; an earlier non-integer range does not fail the
		// label, whereas a wrong bound count anywhere fails at once.
		rangeSruLabel = integerRange;
    }
    return rangeSruLabel;
  }

  /** Accepts "R", "R0", "0" or a positive integer up to 32767, optionally prefixed by "R".
   */
  private static boolean isAcceptableRgroupNumber(String s) {
    // "R", "R0" and "0" are accepted whole; after stripping an "R" the rest must be a positive
    // integer, so "R01" and "00" fail.
    if (!s.equals("R") && !s.equals("R0") && !s.equals("0")) {
      if (s.startsWith("R")) {
        s = s.substring(1);
      }
      if (isPositiveInteger(s)) {
        try {
          int rgid = Integer.parseInt(s);
          return rgid >= 0 && rgid <= 32767;
        } catch (NumberFormatException ex) {}
      }
      return false;
    }
    return true;
  }

  private boolean isNonNegativeInteger(String s) {
    boolean acceptable = s != null && s.length() != 0;
    char c;
    int i = 0;
    while (acceptable && i < s.length()) {
      c =  s.charAt(i);
      acceptable &= c >= '0' && c <= '9';
      ++i;
    }
    return acceptable;
  }

  private static boolean isPositiveInteger(String s) {
    // A leading zero is rejected, so "0" and "05" are not positive integers, while "5" is.
    boolean acceptable = s != null && s.length() != 0 && s.charAt(0) != '0';
    char c;
    int i = 0;
    while (acceptable && i < s.length()) {
      c =  s.charAt(i);
      acceptable &= c >= '0' && c <= '9';
      ++i;
    }
    return acceptable;
  }

  // Listeners are detached while the object is serialized and attached again afterwards
  private synchronized void writeObject(ObjectOutputStream out) throws
   ClassNotFoundException,
   IOException{
   if (subscriptTxt != null){
     subscriptTxt.removeKeyListener(this);
     subscriptTxt.removeActionListener(this);
   }
   if (okay != null) okay.removeActionListener(this);
   if (cancel != null) cancel.removeActionListener(this);
   out.defaultWriteObject();
   if (subscriptTxt != null){
    SketchPanel.allowKeyListener(subscriptTxt, this);
     subscriptTxt.addActionListener(this);
   }
   if (okay != null) okay.addActionListener(this);
   if (cancel != null) cancel.addActionListener(this);
  }   
}
