package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.bean.Observable;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The displayed properties of an action (a face): name, descriptions, icons, mnemonic,
 * accelerator, name pattern and help ID. Changes are reported as bean property changes.
 */
public interface ActionProperties extends Observable {

    KeyStroke getAccelerator();

    void setAccelerator(KeyStroke keyStroke);

    Integer getDisplayedMnemonicIndex();

    void setDisplayedMnemonicIndex(Integer mnemonicIndex);

    Icon getLargeIcon();

    void setLargeIcon(Icon largeIcon);

    String getLongDescription();

    void setLongDescription(String longDescription);

    Integer getMnemonicKey();

    void setMnemonicKey(Integer mnemonicKey);

    String getName();

    void setName(String name);

    String getNamePattern();

    void setNamePattern(String namePattern);

    String getShortDescription();

    void setShortDescription(String shortDescription);

    Icon getSmallIcon();

    void setSmallIcon(Icon smallIcon);

    String getHelpID();

    void setHelpID(String helpID);
}
