package beldetia.clustering;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Graph node holding a molecule as a SMILES string plus its own property container.
 */
public class SmilesNode extends MBaseNode {

    /** The structural content of the node in SMILES format */
    protected String smilesRepresent = null;
    
    /** The property associated with the node */
    protected MPropertyContainer propertyContainer;

    /**
     * Creates an empty SmilesNode objects.
     */
    public SmilesNode() {
    }

    /**
     * Creates a SMILES node instance.
     * @param m A Molecule object which is converted into
     * a SMILES String and set as content of the new SMILES node object. 
     */
    public SmilesNode(Molecule m) {
      createRepresentation(m);
    }
    
    /**
     * Creates a new SmilesNode instance.
     * @param m A Molecule object which is converted into a SMILES String
     * and set as content of the new SmilesNode.
     * @param g The MGraph object contains the new mode object. 
     */
    public SmilesNode(Molecule m, MGraph g) {
      super(g);

      createRepresentation(m);
    }

    /** Creates the SMILES representation of the node content
     * from a Molecule object. The properties associated with the molecule
     * are loaded into the internal MPropertyContainer object. 
     * @param m The molecule which will be represented by the SmilesNode
     * object. */
    
    private void createRepresentation(Molecule m)  {
      
      // Only the SMILES text is kept, so anything that format cannot express is lost for
      // getMolecule.
      smilesRepresent = m.toFormat("smiles");
      // Cloned, so the node's properties do not share the molecule's container.
      propertyContainer = m.properties().clonePropertyContainer(null);
    }

    /**
     * Gets the content data-object of the SMILES node object (the SMILES String).
     */
    public Object getContent() {
      
        // Returns the stored String itself, not a Molecule.
        return smilesRepresent;
    }

    /**
     * Gets the molecule instance represented by the SMILES node object.
     * @return a Molecule instance whose content is the same as the content
     * of the node object, or null if the SMILES cannot be parsed.
     */
    public Molecule getMolecule() {
      
      // Parses again on every call; a parse failure is swallowed and null is returned.
      try {
        return MolImporter.importMol(smilesRepresent);
      } catch (MolFormatException e) {
      }
      return null;
    }


    /**
     * Returns the molecule instance represented by the SmilesNode object and 
     * also the assigned string properties are set on molecule properties.
     */
    public Molecule getMoleculeWithProperty(){
      
        // getMolecule returns null for an unparsable SMILES, and this loop dereferences its
        // result.
        Molecule tmpmol = getMolecule();
        for (int i = 0; i < getPropertyCount(); i++)
          tmpmol.setPropertyObject(getPropertyKey(i),getPropertyObject(getPropertyKey(i)) );
    
        return tmpmol;
    }


    /**
     * Gets the number of properties associated with the SMILES node object. 
     */
    public int getPropertyCount() {
      return propertyContainer.size();
    }


    /**
     * Gets the property key for the index-th property of the molecule.
     * @param index The index-th property of the molecule whose we want to get its key. 
     */
    public String getPropertyKey(int index) {
      return propertyContainer.getKey(index);
    }


    /**
     * Gets the value for the key'd property of the molecule (as a String).
     * @param key The key for which we want to get the property value. 
     */
    public String getProperty(String key) {
      return propertyContainer.getString(key);
    }


    /**
     * Gets the value for the key'd property of the molecule (as an Obejct).
     * @param key The key for which we want to get the property value. 
     */
    public Object getPropertyObject(String key) {
      return propertyContainer.getObject(key);
    }


    /**
     * Sets the value for the key'd property of the molecule (as a String)
     * @param key The key for which we want to set the property value. 
     * @param value The value to set property to. 
     */
    public void setProperty(String key, String value) {
      propertyContainer.setString(key, value);
    }


    /**
     * Sets the value for the key'd property of the molecule (as a Object)
     * @param key The key for which we want to set the property value. 
     * @param value The value to set property to. 
     */
    public void setPropertyObject(String key, Object value) {
      propertyContainer.setObject(key, value);
    }


    /**
     * Converts object-properties associated with the molecule into string-properties.
     */
    public void convertPropertiesToStringProperties() {
        for (int j = 0; j < propertyContainer.size(); j++) {
          String propKey = propertyContainer.getKey(j);
          if (!(propertyContainer.getObject(propKey) instanceof String)) {
            // Values that are not Strings are replaced by their toString form under the same key.
            propertyContainer.setString(propKey, propertyContainer.getObject(propKey).toString());
          }
      }
    
    }



    /**
     * Reads in the order saveNodeData writes: base node data, SMILES string, then property
     * container.
     */
    protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
        throws IOException, ClassNotFoundException {
        
      super.loadNodeData(in, multiNodes);
      
      smilesRepresent = (String)in.readObject();
      propertyContainer = (MPropertyContainer)in.readObject();
    }

    
    public void saveNodeData(ObjectOutputStream out,
        Vector multiNodes, Integer actualSerialForMultiNodes) throws IOException
    {
    
      super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
        
      // Nulls are written as an empty string and an empty container, so loadNodeData always reads
      // objects of the expected types.
      out.writeObject(smilesRepresent == null ? new String() : smilesRepresent);
      out.writeObject(propertyContainer == null ? new MPropertyContainer() : propertyContainer);
    }

    
    public MBaseNode copy() {
      
      // The String is immutable and can be shared; the property container is cloned so the copies
      // edit properties independently.
      SmilesNode copy = new SmilesNode();      
      copy.propertyContainer = propertyContainer.clonePropertyContainer(null);
      copy.smilesRepresent = smilesRepresent;
      return copy;
    }

}
