package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.Serializable;

/**
 * Works out the transform that lays one atom pair onto another: a rotation of phi about z, then a
 * tilt of alpha about an in-plane axis, both taken in the trot-rotated view.
 */
class BondMerger implements Serializable {
    private static final long serialVersionUID = 5825332934415879783L;

    private double adjustmentPhi = 0;
    private double adjustmentAlpha = 0;
    private double adjustmentAlphaEx = 0;
    private double adjustmentAlphaEy = 1;
    private MolAtom atom10, atom20;
    private CTransform3D trot;

    public BondMerger(MolAtom a1, MolAtom a2, CTransform3D trot) {
        atom10 = a1;
        atom20 = a2;
        this.trot = trot;
    }

    public BondMerger(MolAtom[] a1, MolAtom[] a2, CTransform3D trot) {
        // atom10 and atom20 are the translation anchors for getTransform; init replaces atom20
        // with its partner when the pairs point in opposite directions.
        this(a1[0], a2[0], trot);
        init(a1,a2, trot);
    }

    public BondMerger(MolBond b1, MolBond b2, CTransform3D trot) {
        this(b1.getAtom1(), b2.getAtom1(), trot);
        MolAtom[] a1 = new MolAtom[2]; a1[0] = b1.getAtom1(); a1[1] = b1.getAtom2();
        MolAtom[] a2 = new MolAtom[2]; a2[0] = b2.getAtom1(); a2[1] = b2.getAtom2(); 
        init(a1,a2, trot);
    }
    
    private void init(MolAtom[] a1, MolAtom[] a2, CTransform3D trot) {
        //P_0-P_1 and Q_0-Q_1 should be matched
        MolAtom j1 = a1[0];
        MolAtom j1m = a2[0];
        MolAtom j2 = a1[1];
        MolAtom j2m = a2[1];
    
        DPoint3 pj1 = j1.getLocation();
        DPoint3 pj2 = j2.getLocation();
        DPoint3 pj1m = j1m.getLocation();
        DPoint3 pj2m = j2m.getLocation();
        
        // Both pairs are compared in the trot-rotated frame, so the angles depend on the current
        // view.
        trot.transform(pj1);
        trot.transform(pj2);
        trot.transform(pj1m);
        trot.transform(pj2m);
        
        double Dx = pj1.x - pj2.x;
        double Dy = pj1.y - pj2.y;
        double Dz = pj1.z - pj2.z;
        double Drsqxy = Dx*Dx + Dy*Dy;
        double Drxy = Math.sqrt(Drsqxy);
        double Dr = Math.sqrt(Drsqxy + Dz*Dz);
    
        double Dxm = pj1m.x - pj2m.x;
        double Dym = pj1m.y - pj2m.y;
        double Dzm = pj1m.z - pj2m.z;
        double Drsqxym = Dxm*Dxm + Dym*Dym ;
        double Drxym = Math.sqrt(Drsqxym);
        double Drm = Math.sqrt(Drsqxym + Dzm*Dzm);
        // Cosine of the angle between the two bonds projected on the xy plane; it divides by zero
        // when either bond is parallel to z.
        double cf = (Dx*Dxm + Dy*Dym) / (Drxy*Drxym);
    
        if (cf < 0) { 
    				// must swap j1m,j2m 'coz vector1 (P_1-P_0) and vector2 (Q_1-Q_0)
    				// are in opposite direction on the xy plane (connect a1 to j1m)
            MolAtom t; t = j2m; j2m = j1m; j1m = t;
            atom20 = j1m;
            Dxm = -Dxm; Dym = -Dym; Dzm = -Dzm;
            cf = -cf;
        }
    
    
        // Clamped because rounding can push the cosine slightly past plus or minus 1, where acos
        // returns NaN.
        if (cf >= 1) adjustmentPhi = 0;
        else if (cf <= -1) adjustmentPhi = Math.PI;
        else adjustmentPhi = Math.acos(cf);
    
        // if rotated around the z axis and phi's are positive for the two vectors
        // (Py,Pz<=Qy,Qz) then we don't need to modify phi otherwise
        if (Dxm*Dy < Dym*Dx) adjustmentPhi = -adjustmentPhi;
    
        // mirror rot around the z axis and screen projection
        double alpha = Math.atan2((pj1.z-pj2.z), Drxy);
        double alpham = Math.atan2(Dzm, Drxym);
        // we adjust horizontal rotation (theta) too, although I don't know 
        // whether it is appropriate. Doesn't seem to be neccessary.
    
        adjustmentAlpha = alpham - alpha;
        // this is the common perpendicular vector which defines the axis of
        // screen projection rotation
        adjustmentAlphaEx = -Dy / Drxy;
        adjustmentAlphaEy = Dx / Drxy;
    }

    /**
     * Compares only the xy components of the two pairs after trot; a negative dot product means
     * opposite directions, and zero counts as the same direction.
     */
    public static boolean areInOppositeDirection(MolAtom[] a1, MolAtom[] a2, CTransform3D trot) {
        MolAtom j1 = a1[0];
        MolAtom j1m = a2[0];
        MolAtom j2 = a1[1];
        MolAtom j2m = a2[1];
    
        DPoint3 pj1 = j1.getLocation();
        DPoint3 pj2 = j2.getLocation();
        DPoint3 pj1m = j1m.getLocation();
        DPoint3 pj2m = j2m.getLocation();
        
        trot.transform(pj1);
        trot.transform(pj2);
        trot.transform(pj1m);
        trot.transform(pj2m);
        
        double Dx = pj1.x - pj2.x;
        double Dy = pj1.y - pj2.y;
        double Dz = pj1.z - pj2.z;
        double Drsqxy = Dx*Dx + Dy*Dy;
        double Drxy = Math.sqrt(Drsqxy);
        double Dr = Math.sqrt(Drsqxy + Dz*Dz);
    
        double Dxm = pj1m.x - pj2m.x;
        double Dym = pj1m.y - pj2m.y;
        double Dzm = pj1m.z - pj2m.z;

        return (Dx*Dxm + Dy*Dym) < 0;
    }

    public static boolean areInOppositeDirection(MolBond b1, MolBond b2, CTransform3D trot) {
        MolAtom[] a1 = new MolAtom[2]; a1[0] = b1.getAtom1(); a1[1] = b1.getAtom2();
        MolAtom[] a2 = new MolAtom[2]; a2[0] = b2.getAtom1(); a2[1] = b2.getAtom2(); 
        return areInOppositeDirection(a1, a2, trot);
    }
  
    /**
     * Applied right to left: move atom20 to the origin, rotate into the view, apply phi and then
     * alpha about the view origin, undo the view rotation, then move to atom10.
     */
    public CTransform3D getTransform() {
        CTransform3D t = new CTransform3D();
        t.setTranslation(atom10.getX(),atom10.getY(),atom10.getZ());
        DPoint3 origin = new DPoint3(0,0,0);
        CTransform3D t1 = new CTransform3D(trot);
        t1.invert();
    
        t.mul(t1);
        CTransform3D t2 = new CTransform3D();
        trot.transform(origin);
        t2.setRotation(adjustmentAlphaEx, adjustmentAlphaEy, 0.0, adjustmentAlpha);
        CTransform3D t3 = new CTransform3D();
        t3.setRotation(0,0,1,adjustmentPhi);
        
        t2.mul(t3);    
        t2.setRotationCenter(origin);
        
        t.mul(t2);
        t.mul(trot);
    
        t1.setIdentity();
        t1.setTranslation(-atom20.getX(),-atom20.getY(),-atom20.getZ());
        t.mul(t1);
        
        return t;
    }
}
