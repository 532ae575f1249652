package beldetia.alchemist;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is to be used to store the attributes
 * of the view, the user created last time. This way,
 * the users does not have to create every parameter
 * of the alchemistview every time.
 *
 */
public class AlchemistProfile {

	/**
	 * Values must be writable by XMLEncoder, such as beans or standard types, to survive a write
	 * and read.
	 */
	private Map<String, Object> propertyMap = null;
	
	public AlchemistProfile()	{
		this.propertyMap = new HashMap<String, Object>();
	}
	
	public void put(String key, Object object)	{
		this.propertyMap.put(key, object);
	}
	
	public Object get(String key) {
		return this.propertyMap.get(key);
	}
	
	public Object remove(String key)	{
		return this.propertyMap.remove(key);
	}
	
	public void clear()	{
		this.propertyMap.clear();
	}
	
	public boolean containsKey(String key)	{
		return this.propertyMap.containsKey(key);
	}
	
	public boolean isEmpty() {
		return this.propertyMap.isEmpty();
	}
	
	/**
	 * Replaces the whole map with the decoded one, dropping current entries; closing the decoder
	 * also closes inStream.
	 */
	public void read(InputStream inStream)	{
		XMLDecoder decoder = new XMLDecoder(inStream);
		propertyMap = (Map)decoder.readObject();
		decoder.close();
	}
	
	/**
	 * Closing the encoder also closes outStream.
	 */
	public void write(OutputStream outStream)	{
		XMLEncoder encoder = new XMLEncoder(outStream);
		encoder.writeObject(this.propertyMap);
		encoder.close();
	}
	
	@Override
	public String toString()	{
		return this.propertyMap.toString();
	}
}
