/*
 * Tree node for a molecule that appears in several places of a graph. Every such instance holds
 * the same Vector of instances, and each new instance adds itself to it. When saving and loading,
 * the multiNodes Vector holds pairs of an Integer serial and the first node written or read for a
 * group. Later instances write only the serial. On load they look it up to share the molecule and
 * instance list of the node loaded first.
 */
package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * MBaseNode containig a molecula. This class binds multiple nodes if there are multiple instances of a molecule in a graph.
 */

public class MMultiMoleculeNode  extends MMoleculeNode implements MultiNode {
    /**
     * Shared between all instances of the molecule. It stays null after the no-argument
     * constructor until loadNodeData fills it.
     */
    private Vector listOfInstances = null;

    private void initList(){
        listOfInstances=new Vector(2,2);
        listOfInstances.add(this);
    }
    public MMultiMoleculeNode(){
        super();
    }
    public MMultiMoleculeNode(Molecule m){
        super(m);
        initList();
    }
    public MMultiMoleculeNode(Molecule m, MGraph g){
        super(m,g);
        initList();
    }
    /**
     * Joins the instance group of m. It takes m's molecule and copies each property of the first
     * instance onto it, then adds itself to m's shared list.
     */
    public MMultiMoleculeNode(MultiNode m){
        super(m.getMolecule());
        MBaseNode copyNode= m.instance(0);
        for(int i = 0 ; i < copyNode.getPropertyCount(); i++){
           setPropertyObject(copyNode.getPropertyKey(i),copyNode.getPropertyObject(copyNode.getPropertyKey(i)));
        }
        listOfInstances=m.getInstances();
        listOfInstances.add(this);
    }
    public Vector getInstances(){
        return listOfInstances;
    }
    public int countInstances(){
       return listOfInstances.size();
    }
    public MBaseNode instance(int i){
        if(i>=0 && i<countInstances()){
            return (MBaseNode)listOfInstances.elementAt(i);
        }
        return null;
    }
    public String allInstancesString(){
        String allInst="\n>Instances:";
        for(int i = 0 ; i < countInstances(); i++){
            // Uses whoamINoInstances so that each listed instance does not list the whole group
            // again.
            allInst+="\n>>"+ ((MMultiMoleculeNode)listOfInstances.elementAt(i)).whoamINoInstances();
        }
        return allInst;
    }
    public String whoamI(){
        return super.whoamI()+allInstancesString();
    }
    public String whoamINoInstances(){
        return super.whoamI();
    }
    protected void loadNodeData(ObjectInputStream in, java.util.Vector multiNodes)
        throws java.io.IOException, java.lang.ClassNotFoundException{
        super.loadNodeData(in, multiNodes);
        // Serial written by saveNodeData; nodes with equal serials belong to one group.
        int multiID = in.readInt();
        int indexInMultiNodes = -1;
        for(int i = 0; indexInMultiNodes == -1 && i<multiNodes.size(); i++){
            if((indexInMultiNodes > -1) || (((Integer)((java.lang.Object[])multiNodes.get(i))[0]).intValue()==multiID))indexInMultiNodes = i;
        }

        // No earlier node carried this serial, so this node starts a new group and registers
        // itself under it.
        if(indexInMultiNodes == -1){

            initList();
            java.lang.Object[] insertMultiNode = new java.lang.Object[2];
            insertMultiNode[0] = new Integer(multiID);
            insertMultiNode[1] = this;
            multiNodes.add(insertMultiNode);
        }else {
            MultiNode m =(MultiNode)((java.lang.Object[])multiNodes.get(indexInMultiNodes))[1];

            // the molecule is shared with the already loaded instance
            molecule =m.getMoleculeWithProperty();
            listOfInstances=m.getInstances();
            listOfInstances.add(this);
        }
    }
    public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws java.io.IOException{

        super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);

        int indexInMultiNodes = -1;
        for(int i=0;indexInMultiNodes == -1 && i<multiNodes.size();i++){
            // A group counts as already written if any registered node is in this node's instance
            // list.
            if (listOfInstances.indexOf(((java.lang.Object[])multiNodes.get(i))[1]) != -1) {
                indexInMultiNodes = i;
            }
        }
        if( indexInMultiNodes == -1 ){

            java.lang.Object[] insertMultiNode = new java.lang.Object[2];
            insertMultiNode[0] = actualSerialForMultiNodes;
            insertMultiNode[1] = this;
            multiNodes.add(insertMultiNode);
            // The serial follows the base fields and the molecule in the stream, matching the read
            // in loadNodeData.
            out.writeInt(actualSerialForMultiNodes.intValue());

            actualSerialForMultiNodes = new Integer( actualSerialForMultiNodes.intValue() + 1);
        }else
            out.writeInt(((Integer)((java.lang.Object[])multiNodes.get(indexInMultiNodes))[0]).intValue());



    }
    public MBaseNode copy(){
        return new MMultiMoleculeNode(this);
    }
}
