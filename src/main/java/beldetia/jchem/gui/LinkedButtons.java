package beldetia.jchem.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 *This class helps to "enable" and "disable" a set of buttons.
 */
public class LinkedButtons extends ArrayList{

    /**
     * These lists are separate from the inherited ArrayList storage. add(JButton) overloads
     * ArrayList.add(Object) rather than overriding it, so an argument typed as Object goes to the
     * inherited list and never reaches these buttons.
     */
    private ArrayList buttons=null;
    private ArrayList actionListeners=null;
    /**
     * Creates an empty LinkedButtons object
     */
    public LinkedButtons()
    {
        buttons=new ArrayList();
        actionListeners=new ArrayList();
    }


    /**
     * Adds a JButton to the linked buttons.
     *
     * @param  button The new button.
     */
    public void add(JButton button)
    {
        // A button added later still gets every listener registered so far, so the order of add
        // and addActionListener calls does not matter.
        buttons.add(button);
        if (actionListeners!=null)
            for (int x=0;x<actionListeners.size();x++)
                button.addActionListener((ActionListener)actionListeners.get(x));

    }

    /**
     * Adds an ActionListener to all buttons
     * in the linked buttons object.
     *
     * @param  actionListener The listener which should be added.
     */
    public void addActionListener(ActionListener actionListener)
    {
            // Registering the same listener twice adds it twice to each button, and it then fires
            // twice per click.
            actionListeners.add(actionListener);
            for (int x=0;x<buttons.size();x++)
            {
                JButton button=(JButton)buttons.get(x);
                button.addActionListener(actionListener);
            }
    }


    /**
     * Sets all buttons to enabled or disabled state.
     *
     * @param  enabled The value which will be set.
     */
    public void setEnabled(boolean enabled)
    {
        for (int x=0;x<buttons.size();x++)
        {
                JButton button=(JButton)buttons.get(x);
                button.setEnabled(enabled);
        }
    }

}
