package beldetia.clustering;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Graph node holding a molecule as a StaticMolecule plus its own property container.
 */
public class SimpleMoleculeNode extends MBaseNode {

    /** The structural content of the node in StaticMolecule format */
    protected StaticMolecule sm = null;
    
    /** The property associated with the node */
    protected MPropertyContainer properties;

    /**
     * Creates an empty MoleculeNode objects.
     */
    public SimpleMoleculeNode() {
    }

    /**
     * Creates a MoleculeNode instance.
     * @param m A Molecule object which is converted into
     * a StaticMolecule and set as content of the new MoleculeNodeobject.
     */
    public SimpleMoleculeNode(Molecule m) {
        createRepresentation(m);
    }
    
    /**
     * Shares the StaticMolecule with n but clones its properties, so property changes on the copy
     * do not reach n.
     */
    public SimpleMoleculeNode(SimpleMoleculeNode n) {
        sm = n.sm;  // TODO this should be clone?
        properties = n.properties.clonePropertyContainer(null);
    }


    /**
     * Takes m as given and starts with no properties.
     */
    public SimpleMoleculeNode(StaticMolecule m) {
      sm = m;
      properties = new MPropertyContainer();
    }



    /**
     * Creates a MoleculeNode instance.
     * @param m A Molecule object which is converted into
     * a StaticMolecule and set as content of the new MoleculeNode object.
     * @param g The MGraph object contains the new mode object. 
     */
    public SimpleMoleculeNode(Molecule m, MGraph g) {
        super(g);

        createRepresentation(m);
    }

    /**
     * Destroys this MoleculeNode object.
     */
    protected void finalize() throws java.lang.Throwable { 
        super.finalize(); 
        sm = null;
    } 
    
    /** Creates the StaticMolecule representation of the node content
     * from a Molecule object. The properties associated with the molecule
     * are loaded into the internal MPropertyContainer object. 
     * @param m The molecule which will be represented by the MoleceNode
     * object. */
    private void createRepresentation(Molecule m)  {
        // Properties are cloned, so later edits on the node leave m's properties unchanged.
        sm = new StaticMolecule(m,true);
        properties = m.properties().clonePropertyContainer(null);
    }

    /**
     * Gets the content data-object of the MoleculeNode object.
     */
    public Object getContent() {
        return sm;
    }

    /**
     * Gets the molecule instance represented by the MoleculeNode object.
     * @return a Molecule instance whose content is the same as the content
     * of the MoleculeNode object.
     */
    public Molecule getMolecule() {
        // Builds a new Molecule on every call and calls clean(2, null) on that copy, leaving sm
        // untouched.
        Molecule m = sm.toMolecule();
        m.clean(2,null);
        return m;
    }

    /**
     * Returns the molecule instance represented by the MoleculeNode object and 
     * also the assigned string properties are set on molecule properties.
     */
    public Molecule getMoleculeWithProperty(){
        // Node properties are copied onto the fresh molecule, overwriting any of the same key.
        Molecule tmpmol = getMolecule();
        for (int i = 0; i < getPropertyCount(); i++)
          tmpmol.setPropertyObject(getPropertyKey(i),getPropertyObject(getPropertyKey(i)) );
    
        return tmpmol;

    }

    /**
     * Gets the number of properties associated with the MoleculeNode object. 
     */
    public int getPropertyCount() {
        return properties.size();
    }

    /**
     * Gets the property key for the index-th property of the molecule.
     * @param index The index-th property of the molecule whose we want to get its key. 
     */
    public String getPropertyKey(int index) {
        return properties.getKey(index);
    }

    /**
     * Gets the value for the key'd property of the molecule (as a String).
     * @param key The key for which we want to get the property value. 
     */
    public String getProperty(String key) {
        return properties.getString(key);
    }

    /**
     * Gets the value for the key'd property of the molecule (as an Obejct).
     * @param key The key for which we want to get the property value. 
     */
    public Object getPropertyObject(String key) {
        return properties.getObject(key);
    }

    /**
     * Sets the value for the key'd property of the molecule (as a String)
     * @param key The key for which we want to set the property value. 
     * @param value The value to set property to. 
     */
    public void setProperty(String key, String value) {
        properties.setString(key, value);
    }

    /**
     * Sets the value for the key'd property of the molecule (as a Object)
     * @param key The key for which we want to set the property value. 
     * @param value The value to set property to. 
     */
    public void setPropertyObject(String key, Object value) {
        properties.setObject(key, value);
    }

    /**
     * Converts object-properties associated with the molecule into string-properties.
     */
    public void convertPropertiesToStringProperties() {
        // Values that are not Strings are replaced by their toString form under the same key.
        for (int j = 0; j < properties.size(); j++) {
          String propKey = properties.getKey(j);
          if (!(properties.getObject(propKey) instanceof String)) {
            properties.setString(propKey, properties.getObject(propKey).toString());
          }
        }
    }


    /**
     * Reads in the order saveNodeData writes: base node data first, then the molecule, then the
     * property container.
     */
    protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
        throws IOException, ClassNotFoundException {
        
      super.loadNodeData(in, multiNodes);
      
      sm = (StaticMolecule)in.readObject();
      properties = (MPropertyContainer)in.readObject();
    }

    
    public void saveNodeData(ObjectOutputStream out,
        Vector multiNodes, Integer actualSerialForMultiNodes) throws IOException
    {
    
      super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
      
      // A null molecule or container is written as an empty one, so loadNodeData always reads
      // objects of the expected types.
      out.writeObject(sm == null ? new StaticMolecule() : sm);
      out.writeObject(properties == null ? new MPropertyContainer() : properties);
    }

    
    /**
     * Same sharing as the copy constructor: the molecule is shared, the properties are cloned.
     */
    public MBaseNode copy() {
      
      return new SimpleMoleculeNode(this);
    }

}
