/*
 * Tree node that carries one molecule and hands every content and property call to it. The
 * molecule is written after the base node fields and read back in the same order.
 */
package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * MNode containig a molecule
*/
public class MMoleculeNode extends MBaseNode{

    /**
     * May be null after the no-argument constructor; the property methods then need it set before
     * use.
     */
    protected Molecule molecule = null;

    public MMoleculeNode(){}
    public MMoleculeNode(Molecule m){
        molecule = m;
    }
    public MMoleculeNode(Molecule m, MGraph g){
        super(g);
        molecule = m;

    }
    public Object	getContent(){
        return molecule;
    }

    public Molecule	getMolecule(){
        return molecule;
    }
    public Molecule	getMoleculeWithProperty(){
        return getMolecule();
    }

    public int getPropertyCount(){
        return molecule.getPropertyCount();
    }

    public String getPropertyKey(int i){
        return molecule.getPropertyKey(i);
    }
    public String getProperty(String key){
        return molecule.getProperty(key);
    }
    public Object getPropertyObject(String key){
        return molecule.getPropertyObject(key);
    }
    public void setProperty(String key,String value){
        molecule.setProperty(key, value);
    }
    public void setPropertyObject(String key,Object value){
        molecule.setPropertyObject(key, value);
    }
    /**
     * Replaces each property value that is not a String with its toString form, keeping the key.
     * Property values must be non-null here, since toString is called on each of them.
     */
    public void convertPropertiesToStringProperties(){
        for(int j = 0 ; j < molecule.getPropertyCount(); j++){
            String propKey = molecule.getPropertyKey(j);
            if (!(molecule.getPropertyObject(propKey) instanceof String)){
                molecule.setProperty(propKey,molecule.getPropertyObject(propKey).toString());
            }
        }
    }
    protected void loadNodeData(ObjectInputStream in, java.util.Vector multiNodes)
        throws java.io.IOException, java.lang.ClassNotFoundException{

        super.loadNodeData(in, multiNodes);
        // Must come right after the base fields, mirroring the order in saveNodeData.
        molecule = (Molecule) in.readObject();
    }


    public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException{

        super.saveNodeData(out,multiNodes,actualSerialForMultiNodes);
        // A null molecule is saved as a new empty Molecule, so a node loaded from the stream
        // always has a molecule.
        out.writeObject(molecule == null ? new Molecule() : molecule);
    }
    public MBaseNode copy(){
        // Shares the same molecule object with the new node. The copy gets no children and no
        // graph.
        MMoleculeNode copy = new MMoleculeNode(molecule);
        return copy;
    }
}
