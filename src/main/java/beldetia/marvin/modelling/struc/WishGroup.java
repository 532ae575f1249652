/*
 * Keeps a molecule's atom and bond tables and, on construction, asks the force field for an
 * equilibrium length for each bond, which getBlen then returns.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.mm.ForceField;

public class WishGroup {
  private int[][] ctab=null;
  private int[][] btab=null;

  private double[] desLen=null;

  private int[][] bat=null;

  private int[][] desAnglA=null;
  private double[] desAnglV=null;

  public WishGroup(int[][] bat,int[][] ctab,int[][] btab,int[][] cssr,ForceField ff,VerbosePrinter vp) {
      if (vp!=null)
	vp.print("Construct WishGroup");
      this.bat=bat;
      this.ctab=ctab; this.btab=btab;
      
      // Let's assign MM lengths first
    
      assignMMLengths(ff,bat,vp);
  }
    
  private void assignMMLengths(ForceField ff,int[][] bat,VerbosePrinter vp) {
    if (vp!=null)
      vp.print("Assign bond lengths");
    // bat holds one column per bond: bat[0][i] and bat[1][i] are the atoms of bond i, so desLen is
    // indexed like the bond columns.
    int b=bat[0].length;
    desLen=new double[b];
    for (int i=0;i<b;i++) {
      int a1=bat[0][i];
      int a2=bat[1][i];

      double dlen=ff.getEqulibriumBondLength(a1,a2);
      desLen[i]=dlen;
      if (vp!=null)
	vp.print("Bond #"+i+" ("+a1+"-"+a2+"): "+dlen);
    }

  }

  public double[] getBlen() {
    return desLen;
  }

}
