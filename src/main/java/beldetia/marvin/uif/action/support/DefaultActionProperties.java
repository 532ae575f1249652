/*
 * Holds the display properties of one action as plain bean fields, firing a change event from most
 * setters. The two icons can also be given as resource names. The resource is kept until the icon
 * getter first runs, which builds the icon with LazyIcon.createIcon, stores it and drops the name,
 * so each resource is resolved at most once. The copy constructor takes a snapshot of another
 * ActionProperties through its getters, and isEmpty reports whether any display value is set.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.bean.Model;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class DefaultActionProperties extends Model implements ActionProperties {
    
    /**
     * Not part of the ActionProperties values: it is skipped by the copy constructor and isEmpty,
     * and changing it fires no event.
     */
    private String contextID;
    
    private String name;

    private String shortDescription;

    private String longDescription;
    
    /**
     * Pending resource name for the small icon; non-null only until getSmallIcon resolves it or an
     * icon is set.
     */
    private String smallIconResource;
    
    private Icon smallIcon;
    
    /**
     * Same pending role as smallIconResource, for the large icon.
     */
    private String largeIconResource;
    
    private Icon largeIcon;
    
    private Integer mnemonicKey;
    
    private Integer displayedMnemonicIndex;
    
    private KeyStroke accelerator;
    
    private String namePattern;
    
    private String helpID;
    
    public DefaultActionProperties() {
        super();
    }

    /**
     * Reading through the getters resolves any pending icon resource on the source, and the copy
     * starts with no contextID and no pending resources. Assigning fields directly fires no
     * events.
     */
    public DefaultActionProperties(final ActionProperties properties) {
        this.name = properties.getName();
        this.shortDescription = properties.getShortDescription();
        this.longDescription = properties.getLongDescription();
        this.smallIcon = properties.getSmallIcon();
        this.largeIcon = properties.getLargeIcon();
        this.mnemonicKey = properties.getMnemonicKey();
        this.displayedMnemonicIndex = properties.getDisplayedMnemonicIndex();
        this.accelerator = properties.getAccelerator();
        this.namePattern = properties.getNamePattern();
        this.helpID = properties.getHelpID();
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getAccelerator()
     */
    public KeyStroke getAccelerator() {
        return accelerator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setAccelerator(javax.swing.KeyStroke)
     */
    public void setAccelerator(final KeyStroke accelerator) {
        this.accelerator = accelerator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getDisplayedMnemonicIndex()
     */
    public Integer getDisplayedMnemonicIndex() {
        return displayedMnemonicIndex;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setDisplayedMnemonicIndex(java.lang.Integer)
     */
    public void setDisplayedMnemonicIndex(final Integer displayedMnemonicIndex) {
        // Each firing setter reads the old value through the getter before assigning, and reads
        // the new value through it again for the event.
        final Integer oldValue = getDisplayedMnemonicIndex();
        this.displayedMnemonicIndex = displayedMnemonicIndex;
        firePropertyChange("displayedMnemonicIndex", oldValue, getDisplayedMnemonicIndex());
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getLargeIcon()
     */
    public Icon getLargeIcon() {
        // Both conditions are needed: an icon set directly wins over a pending resource, and with
        // neither there is nothing to build.
        if (largeIcon == null && largeIconResource != null) {
            largeIcon = LazyIcon.createIcon(largeIconResource);
            // Dropping the name means createIcon runs once even if it returns null; a later
            // setLargeIconResource is needed to try again.
            largeIconResource = null;
        }
        return largeIcon;
    }
    
    /**
     * This method resets the value of large icon
     */
    public void setLargeIconResource(final String name) {
        // Clearing the icon makes the next getLargeIcon build from the new name.
        largeIconResource = name;
        largeIcon = null;
        // The event carries no values because the icon is not built yet; listeners must call
        // getLargeIcon to see it.
        firePropertyChange("largeIcon", null, null);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setLargeIcon(javax.swing.Icon)
     */
    public void setLargeIcon(final Icon largeIcon) {
        // Calling the getter first resolves and clears any pending resource, so setting null
        // afterwards really removes the icon instead of letting the old resource rebuild it.
        final Icon oldValue = getLargeIcon();
        this.largeIcon = largeIcon;
        // Reading back through the getter reports the stored icon, which is the argument since no
        // resource is pending any more.
        firePropertyChange("largeIcon", oldValue, getLargeIcon());
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getLongDescription()
     */
    public String getLongDescription() {
        return longDescription;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setLongDescription(java.lang.String)
     */
    public void setLongDescription(final String longDescription) {
        final String oldValue = getLongDescription();
        this.longDescription = longDescription;
        firePropertyChange("longDescription", oldValue, getLongDescription());
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getMnemonicKey()
     */
    public Integer getMnemonicKey() {
        return mnemonicKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setMnemonicKey(java.lang.Integer)
     */
    public void setMnemonicKey(final Integer mnemonicKey) {
        final Integer oldValue = getMnemonicKey();
        this.mnemonicKey = mnemonicKey;
        firePropertyChange("mnemonicKey", oldValue, getMnemonicKey());
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getName()
     */
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setName(java.lang.String)
     */
    public void setName(final String name) {
        final String oldValue = getName();
        this.name = name;
        firePropertyChange("name", oldValue, getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getShortDescription()
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setShortDescription(java.lang.String)
     */
    public void setShortDescription(final String shortDescription) {
        final String oldValue = getShortDescription();
        this.shortDescription = shortDescription;
        firePropertyChange("shortDescription", oldValue, getShortDescription());
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getSmallIcon()
     */
    public Icon getSmallIcon() {
        // Same lazy resolution as getLargeIcon: the resource is used only while no icon is stored,
        // and cleared after one attempt.
        if (smallIcon == null && smallIconResource != null) {
            smallIcon = LazyIcon.createIcon(smallIconResource);
            smallIconResource = null;
        }
        return smallIcon;
    }
    
    public void setSmallIconResource(final String name) {
        // Example: setSmallIconResource("open.png") followed by getSmallIcon() builds the icon
        // once; a second getSmallIcon() returns the stored one.
        smallIconResource = name;
        smallIcon = null;
        firePropertyChange("smallIcon", null, null);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setSmallIcon(javax.swing.Icon)
     */
    public void setSmallIcon(final Icon smallIcon) {
        // As in setLargeIcon, the getter call clears any pending resource before the new icon is
        // stored.
        final Icon oldValue = getSmallIcon();
        this.smallIcon = smallIcon;
        firePropertyChange("smallIcon", oldValue, getSmallIcon());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getNamePattern()
     */
    public String getNamePattern() {
        return namePattern;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setNamePattern(java.lang.String)
     */
    public void setNamePattern(final String namePattern) {
        final String oldValue = getNamePattern();
        this.namePattern = namePattern;
        firePropertyChange("namePattern", oldValue, getNamePattern());
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#getHelpID()
     */
    public String getHelpID() {
        return helpID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.marvin.uif.action.ActionProperties#setHelpID(java.lang.String)
     */
    public void setHelpID(final String helpID) {
        final String oldValue = getHelpID();
        this.helpID = helpID;
        firePropertyChange("helpID", oldValue, getHelpID());
    }

    /**
     * Sets context
     * 
     * @param context The context to set.
     */
    public void setContextID(final String context) {
        this.contextID = context;
    }

    /**
     * Returns the context
     * 
     * @return The context
     */
    public String getContextID() {
        return contextID;
    }

    public boolean isEmpty() {
        // Checks the fields directly, so an icon still pending as a resource name counts as unset;
        // contextID is not considered.
        return name == null &&
                shortDescription == null && 
                longDescription == null &&
                smallIcon == null &&
                largeIcon == null &&
                mnemonicKey == null &&
                displayedMnemonicIndex == null &&
                accelerator == null &&
                namePattern == null &&
                helpID == null;
    }
}
