package beldetia.alchemist.utils;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The un-persistent properties are not relevant as all get disposed with the 
 * end of the instance. This makes possible to use simple Map implementations.
 */
public class AlchemistState {

    /** The properties listed in the current state instance. */
    private Map<String, Object> properties = new HashMap<String, Object>();

    /** The properties assumed to be persistent. */
    private Map<String, Object> persistentProperties = 
        new HashMap<String, Object>();

    /** A dummy exception listener which does nothing when an exception occurs. */
    private StateExceptionListener dummyExceptionListener = new StateExceptionListener();

    /** Loads the properties from the given file.
     * 
     * @param path The fullname of the file to load.
     * 
     * @throws FileNotFoundException If the file cannot be loaded for some reason.
     */
    public void loadProperties(String path) throws FileNotFoundException {
        loadProperties(new File(path));
    }

    /** Loads the properties from the given file.
     * 
     * @param file The file to load.
     * 
     * @throws FileNotFoundException If the file cannot be loaded for some reason.
     */
    public void loadProperties(File file) throws FileNotFoundException {

        // The exception listener swallows decoding errors, so they do not surface as exceptions
        // here.
        XMLDecoder decoder = new XMLDecoder(new FileInputStream(file), this, this.dummyExceptionListener);
        // The decoded root object must be a map of names to values; any other type fails this
        // cast.
        this.properties = (HashMap<String, Object>) decoder.readObject();
        // Everything loaded is treated as persistent, so it will be saved again by saveProperties.
        this.persistentProperties = new HashMap<String, Object>(this.properties);
        decoder.close();
    }

    /** Saves the current state's properties to the given file.
     * 
     * @param path The fullname of the file where the state should be saved.
     * 
     * @throws FileNotFoundException If the file cannot be saved for some reason.
     */
    public void saveProperties(String path) throws FileNotFoundException {
        saveProperties(new File(path));
    }

    /** Saves the current state's properties to the given file.
     * 
     * @param file The file where the state should be saved.
     * 
     * @throws FileNotFoundException If the file cannot be saved for some reason.
     */
    public void saveProperties(File file) throws FileNotFoundException {

        // A bare file name has no parent, so no directories are created for it.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }

        XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file));
        encoder.setExceptionListener(this.dummyExceptionListener);
        // Only persistent properties are written; values set through setProperty are dropped.
        encoder.writeObject(this.persistentProperties);
        // close writes the document's end and closes the stream; without it the file is
        // incomplete.
        encoder.close();
    }

    /** Gets the property having the given identifier.
     * 
     * @param identifier The identifier of the property.
     * 
     * @return The property or null if not found.
     */
    public Object getProperty(String identifier) {
        return this.properties.get(identifier);
    }

    /** Sets the property with the given identifier.
     * 
     * @param identifier The identifier.
     * @param property The value of the property.
     */
    public void setProperty(String identifier, Object property) {
        this.properties.put(identifier, property);
    }

    /** Sets the persistent property with the given identifier.
     * 
     * @param identifier The identifier.
     * @param property The value of the property.
     */
    public void setPersistentProperty(String identifier, Object property) {
        // Stored in both maps so getProperty sees it without a reload.
        this.properties.put(identifier, property);
        this.persistentProperties.put(identifier, property);
    }

    /** Removes the property with the given identifier.
     * 
     * @param identifier The identifier.
     */
    public void removeProperty(String identifier) {
        this.properties.remove(identifier);
        this.persistentProperties.remove(identifier);
    }

    /** Simple exception listener which does nothing when an exception occurs. */
    private static class StateExceptionListener implements ExceptionListener {

        @Override
        public void exceptionThrown(Exception e) {}
    }
}
