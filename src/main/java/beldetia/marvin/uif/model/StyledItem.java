package beldetia.marvin.uif.model;

/**
 * An item with a button style: 0 icon only, 1 text only, 2 icon and text.
 * Fires "style" when the style changes.
 */
public interface StyledItem extends Item {

    int getButtonStyle();

    void setButtonStyle(int style);
}
