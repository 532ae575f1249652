package beldetia.marvin.common.swing.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Panel with an optional message and one radio button per option. It tracks the index of the
 * chosen option.
 */
public class MessagePanel extends JPanel {
    
    /**
     * Stays -1 until an option equal to initialOption is found or the user picks one.
     */
    private int selectedIndex = -1;
    
    /**
     * Returns the index in {@link String String[]} of the option selected by the user.
     * Or returns -1 if no option is selected.
     * */
    public int getSelectedIndex(){
        return selectedIndex;
    }
    
    /**
     * For internal use
     * */
    private void setSelectedIndex(int x){
        selectedIndex = x;
    }
    
    /**
     * Returns a component containing the specified message on the top of the panel and the options 
     * represented by {@link javax.swing.JRadioButton JRadioButtons} in the middle of the panel.
     * <p>
     * The option initialOption gets selected by default.
     * <p>
     * To get the index of the chosen option call {@link #getSelectedIndex}.
     * */
    public static MessagePanel createMessagePanel(String message, Object[] selectOptions, Object initialOption){
        final MessagePanel panel = new MessagePanel();
        EmptyBorder border = new EmptyBorder(5,0,0,15);
        panel.setBorder(border);
        panel.setLayout(new BorderLayout());
        if(message!=null){
            JTextArea textArea = new JTextArea(message);
            textArea.setBackground(panel.getBackground());
            textArea.setEditable(false);
            panel.add(textArea,BorderLayout.NORTH);
        }
        JPanel optionsPanel = new JPanel();
        panel.add(optionsPanel,BorderLayout.CENTER);
        Box vbox = Box.createVerticalBox();
        optionsPanel.add(vbox);
        final ButtonGroup bgroup = new ButtonGroup();
        for(int i=0;i<selectOptions.length;i++){
            JRadioButton rb = new JRadioButton(selectOptions[i].toString());
            bgroup.add(rb);
            vbox.add(rb);
            if(selectOptions[i].equals(initialOption)) {
                rb.setSelected(true);
                panel.setSelectedIndex(i);
            }
            // Added after the initial setSelected, so the initial choice does not fire this
            // listener. The index is recomputed from ButtonGroup order, which is the order of
            // addition and matches selectOptions.
            rb.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange()==ItemEvent.SELECTED) {
                        Enumeration options = bgroup.getElements();
                        int i = 0;
                        while (options.hasMoreElements()) {
                            JRadioButton rb = (JRadioButton)options.nextElement();
                            if (rb.isSelected()){
                                panel.setSelectedIndex(i);
                                break;
                            }
                            i++;
                        }
                    }
                }});
        }
        
        return panel;
    }
    
    /**
     * Creates an instance of MessagePanel,
     * then shows an OptionDialog by using {@link JOptionPane JOptionPane}.
     * It is similar to {@link JOptionPane#showOptionDialog(Component,Object,String,int,int,Icon,Object[],Object) JOptionPane.showOptionDialog(parent,panel,title,2,3,null,null,null)}
     * 
     * @return the index of {@link String String[]} selectOptions which 
     * points to the option which is selected by the user.
     * Or returns -1 if the user canceled the option panel.
     */
    public static int showOptionDialog(Component parent, String title, 
    String message, Object[] selectOptions, Object initialOption){
        
        MessagePanel panel = createMessagePanel(message, selectOptions, initialOption);
        
        // NOTE you have to take care of drawing proper icon !!!! 
        int res = JOptionPane.showOptionDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
        
        int selectedIndex = panel.getSelectedIndex();
        // On OK this can still be -1 when no option was ever selected.
        if(res==JOptionPane.OK_OPTION){
            return selectedIndex;
        } else {
            return -1;
        }
    }
}
