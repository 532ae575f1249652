package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * This module can displace the molecule's atoms if they are coinciding.
 */

public class Clean2D extends MarvinModule
								implements StereoConstants {
    private static int Error = 0;

    int[] atomFlags;
    int[] fragID;
    int[][] ctab;

    /**
     * Finds the unfixed node (z != 2) with the most bonds.
     * @param sm     graph whose nodes are the fragments
     * @param f      the fragments
     * @return index of the first fragment to fix, or -1 if all are fixed
     */
    static int locateFirstFragment(MoleculeGraph sm, CGraph[] f ) {

        int maxConn = -1;
        int fixAround =-1;
        MolAtom a;
        
        int l = sm.getNodeCount();

        for( int i = 0; i<l; i++ )
        {
            a = (MolAtom)sm.getAtom(i);
            // A z of 2.0 on a fragment node marks that fragment as already placed, and the other
            // methods set it the same way.
            if( a.getZ() == 2.0 ) continue; //fixed
            // The strict comparison keeps the earliest index on ties, and -1 comes back when every
            // node is fixed or there are none.
            if( a.getBondCount() > maxConn ) {
                maxConn = a.getBondCount();
                fixAround = i;
            }
        }
        return fixAround;
    }

    /**
     * Whether the molecule has a multicenter attachment point
     */
    static boolean hasMulticenterAtom(CGraph m) {
        int n = m.getNodeCount();
        for (int i = n - 1; i >= 0; i--) {
            MolAtom a = (MolAtom)m.getNode(i);
            if (a.getAtno() == 118) return true;
        }
            
        return false;
    }


    static int locateNextFragToFixAround(int idx, MoleculeGraph m, CGraph[] f){

        MolAtom a = (MolAtom)m.getAtom(idx);

        MolAtom n;
        int fixAround = -1;
        int maxConn = 0;
        int l = a.getBondCount();
        int fragID;

        for( int i = 0; i<l; i++ ) {
            n =(MolAtom)a.getLigand(i);
            fragID = m.indexOf(n);
            if( n.getZ() == 2.0 ) continue ;//already fixed
            if( n.getEdgeCount() > maxConn ) {
                maxConn = a.getEdgeCount();
                // A candidate replaces the current choice only if its fragment has fewer nodes.
                if( fixAround < 0  || f[fixAround].getNodeCount() > f[fragID].getNodeCount() ) {
                    fixAround = fragID;
                }
            }
        }
        // The result is -1 when every neighbour of idx is already fixed.
        return fixAround;
    }

    /**
     * Arrange the fragments connected by multicenter sgroups around the fixed fragment.
     *  f:          Array of fragments
     *  s:          graph whose nodes are the fragments
     *  fixedID:    the index of starting fragment
     */
    static void arrangeMcSgFragmentAround(CGraph[] f, MoleculeGraph s,  int fixedID, Molecule m, int[] fragsID) {

        MolAtom l, startAtom;
        int bc, fId;
        // Bonds to atno 118 atoms of the fixed fragment are lengthened by half before the
        // neighbours are placed against them.
        increaseCoordBondLength((MoleculeGraph)f[fixedID], 0.5);
        CTransform3D T = new CTransform3D();
        startAtom = (MolAtom)s.getAtom(fixedID);
        bc = startAtom.getBondCount();
        for (int i = 0; i < bc; i ++) {
            l = (MolAtom)startAtom.getLigand(i);
            fId = s.indexOf(l);
            if (l.getZ() == 2.0) continue;
                
            fixMcSgFrag(fId, fixedID, f, m, fragsID);
            // Marking the neighbour fixed keeps it from being placed again from another fragment.
            l.setZ(2.0); //fixed         
        }

    }

    /**
     * @param id_fixed: the fragment that stays in place 
     *
     */
    static void fixMcSgFrag(int id_toFix, int id_fixed, CGraph[] f, Molecule m, int[] fragsID)  {
    	CTransform3D T = new CTransform3D();
        MoleculeGraph fragTofix = (MoleculeGraph)f[id_toFix];
        MoleculeGraph fixedFrag = (MoleculeGraph)f[id_fixed];
        int fc = fixedFrag.getAtomCount();
        IntVector cIdx = new IntVector();
        IntVector mcsgIdx = new IntVector();
        MolAtom a;
        for (int i = 0; i < fc; i++) {
            a = (MolAtom)fixedFrag.getAtom(i);
            int mcsg = -1;
            if (a.getAtno() == 118 &&
                (mcsg = connectToFrag(a, id_toFix, m, fragsID)) >= 0) {
                // cIdx and mcsgIdx are parallel, holding the attachment atom index in fixedFrag
                // and the index of its sgroup in m.
                cIdx.add(i);
                mcsgIdx.add(mcsg);
            }
        }

        int centerIdx;
        MulticenterSgroup mcsg;
        double s_tofix, s_fixed, fi;
        int l = mcsgIdx.size();
        if (l == 1) {
            centerIdx= cIdx.get(0);
            a = (MolAtom)fixedFrag.getAtom(centerIdx);
            int mcsgIndex = ((Integer)mcsgIdx.get(0)).intValue();
            mcsg = (MulticenterSgroup)m.getSgroup(mcsgIndex);
            double[] cm = calcCM(mcsg);
            // This moves the sgroup's centre of mass onto the attachment atom.
            T.setTranslation(a.getX() - cm[0], a.getY() - cm[1], 0.0);
            fragTofix.transform(T);
            // The translation above is kept even when no rotation follows.
            if (a.getBondCount() <=1 || mcsg.getAtomCount() <=1) return;
            DPoint3 o = new DPoint3(a.getX(), a.getY(), 0.0);
            int[][] ctab = fixedFrag.getCtab();
            IntVector lIdx = new IntVector(ctab[centerIdx]);
            IntVector mcIdx = new IntVector();
            // mcIdx repeats the single sgroup index once per neighbour of the attachment atom, so
            // getDist pairs every neighbour with that sgroup. The two vectors must stay the same
            // length.
            for (int i = 0; i < lIdx.size(); i++)
                mcIdx.add(mcsgIndex);
                            
            // A two-atom fragment is turned by the slope angle, while larger fragments are
            // searched in 10 steps of 36 degrees.
            if (fragTofix.getAtomCount() == 2) { // line shaped fragment
                s_tofix = slope(fragTofix.getAtomArray());
                s_fixed = slope(fixedFrag.getAtomArray());
                // This is the angle between the direction vectors (1, s) of the two lines. For
                // s_tofix = 0 and s_fixed = 1 it is acos(1/sqrt 2) = 45 degrees, which the 90
                // degree offset below turns into -45 degrees.
                fi = Math.acos((1.0 + s_tofix*s_fixed)/(Math.sqrt(1.0 + s_tofix*s_tofix) * Math.sqrt(1.0 +
                                                                                                    s_fixed*s_fixed)));
                fi -= Math.PI/2.0;
            } else { 
                int n = 10;
                int min_angle = rotateToMinDist(fragTofix, o, n, mcIdx, lIdx, T, fixedFrag, m);  
                // rotateToMinDist has already turned the fragment a full circle back to its start,
                // and its step i was measured after i+1 rotations. The best angle is therefore
                // (i+1) steps; with n = 10, step 0 means 36 degrees.
                fi = 2.0*Math.PI/n*(min_angle+1);
            }
            T.setRotation(0.0, 0.0, 1.0, fi);
            T.setRotationCenter(o);
            fragTofix.transform(T);
            
        } else if( l > 1) { //connected via many multicenter sgroups
            // The fragment is shifted so the mean of its sgroup centres lands on the mean of the
            // attachment atoms, and is then turned about that point.
            double[]    cm_c = new double[2];
            for( int i = 0; i < l; i++ ) {
                a = (MolAtom)fixedFrag.getAtom(((Integer)cIdx.get(i)).intValue());
                cm_c[0] += a.getX();
                cm_c[1] += a.getY();
            }
            cm_c[0] /= l;
            cm_c[1] /= l;
            double[]    cm_g = new double[2];
            double[][]   cm_s = new double[l][2];
            for (int i = 0; i < l; i++) {
                mcsg = (MulticenterSgroup)m.getSgroup(((Integer)mcsgIdx.get(i)).intValue());
                cm_s[i] = calcCM(mcsg);
                cm_g[0] += cm_s[i][0];
                cm_g[1] += cm_s[i][1];
            }
            cm_g[0] /= l;
            cm_g[1] /= l;
            T.setTranslation(cm_c[0] - cm_g[0], cm_c[1] -cm_g[1], 0);
            fragTofix.transform(T);

            //do rotation to have min distance
            DPoint3 o = new DPoint3(cm_c[0], cm_c[1], 0.0);
            int n = 36;
            int min_angle = rotateToMinDist(fragTofix, o, n, mcsgIdx, cIdx, T, fixedFrag, m);  
            
            // This uses the same step-to-angle rule as the single-sgroup case, with 36 steps of 10
            // degrees, so step 4 gives 50 degrees.
            T.setRotation(0.0, 0.0, 1.0, 2.0*Math.PI/n*(min_angle+1));
            T.setRotationCenter(o);
            fragTofix.transform(T);

            // The fixed fragment is changed too: after the final rotation, each of its attachment
            // atoms is moved onto the centre of its sgroup.
            for (int i = 0; i < l; i++) {
                mcsg = (MulticenterSgroup)m.getSgroup(((Integer)mcsgIdx.get(i)).intValue());
                cm_s[i] = calcCM(mcsg);
                a = (MolAtom)fixedFrag.getAtom(((Integer)cIdx.get(i)).intValue());
                a.setXYZ(cm_s[i][0], cm_s[i][1], a.getZ());
            }
        } else {
            if (Error ==1) System.err.println("Some unexpected situation during multicenter arrangement");
        }
    }
    
    /**
     * Rotates f around o in n equal steps (a full turn) and returns the step with the smallest distance.
     */
    static int rotateToMinDist(MoleculeGraph f, DPoint3 o, int n, IntVector mcsgIdx, IntVector cIdx, CTransform3D T,
                               MoleculeGraph fixed, Molecule m) {
        int min_angle = 0;
        double dist_min = Double.MAX_VALUE;
        // T arrives still holding the caller's translation, so clearing it first makes each step a
        // pure rotation about o. After n steps the fragment is back at its starting orientation,
        // and ties keep the earliest step.
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, 2.0*Math.PI/n); // rotation around center
        T.setRotationCenter(o);
        for (int i =0; i < n; i++) {
            f.transform(T); // multiple rotation
            double d = getDist(mcsgIdx, m, cIdx, fixed);
            if (d < dist_min) {
                dist_min = d;
                min_angle = i;
            }
        }
        return min_angle;
    }

    /**
     * Arrange fragments containing central atoms connected by multicenter Sgroup around the fixed fragment
     */
    static void arrangeCentralAtomFragsAround(CGraph[] f, MoleculeGraph s,  int fixedID, Molecule m, int[] fragsID) {
        CTransform3D T = new CTransform3D();
        // search for multicenter sgroups
        IntVector sgroupIdx = new IntVector();
        // Each multicenter sgroup index is recorded once, in sgroup order.
        for (int i = 0; i < m.getSgroupCount(); i++ ) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                int sgac = sg.getAtomCount();
                for (int j = 0; j < sgac; j++) {
                    MolAtom a = sg.getAtom(j);
                    int ix = m.indexOf(a);
                    // check if not already added
                    if (!sgroupIdx.contains(i)) {
                        sgroupIdx.add(i);
                    }
                }
            }
        }
        // add fragments containing central atom
        int sgl = sgroupIdx.size();
        int[] groups = new int[sgl];
        int[] groupc = new int[sgl+1]; // group count 1..
        int[] centralAtom = new int[sgl];
        int[] fragIdx = new int[sgl];
        int n = 0;
        for (int i = 0; i < sgl; i++) {
            MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(((Integer)sgroupIdx.get(i)).intValue());
            double[] cm = calcCM(mcsg);
            MolAtom ca = (MolAtom)mcsg.getCentralAtom();
            int idx = m.indexOf(ca);
            centralAtom[i] = idx;
            int id_toFix = fragsID[idx];
            fragIdx[i] = id_toFix;
            MoleculeGraph fragTofix = (MoleculeGraph)f[id_toFix];
            
            increaseCoordBondLength(fragTofix, 0.5);
            // shift fragment on top of Sgroup
            T.setIdentity();
            T.setTranslation(cm[0] - ca.getX(), cm[1] - ca.getY(), 0.0);
            fragTofix.transform(T);
            // check if already connected to same central atom
            for (int j = 0; j < i; j++) {
                MolAtom a = (MolAtom) m.getAtom(centralAtom[j]);
                double d2 = dist2(ca, a);
                // Central atoms whose dist2 is below 0.154 after the shift are treated as one
                // site, and the count goes to the earliest such entry.
                if (d2 < 0.154) {
                    groups[i] = groups[j];
                    groupc[j] ++;
                    break;
                }
            }
            // not connected to already placed central atom -> new group
            if (groups[i] == 0) {
                // groups uses 0 for unassigned, so group ids start at 1.
                groups[i] = ++n;
                groupc[i] ++;
            }
            
            // rotate if needed
            if (ca.getBondCount() > 0) { // only one ligand as we are next to mcsg
                double fi = calcNeededAngle(mcsg, cm);
                DPoint3 o = ca.getLocation();
                MolAtom l = (MolAtom)ca.getLigand(0); // only bond is connection to mcsg
                
                double fi_0 = o.angle2D(l.getX(), l.getY());
                T.setIdentity();
                T.setRotation(0.0, 0.0, 1.0, fi-fi_0);
                T.setRotationCenter(o);
                fragTofix.transform(T);
            }
                        
            // This marks the fragment node as fixed (z = 2) in s.
            s.getAtom(id_toFix).setZ(2.0); // set fixed
        }
        // arrange fragments connected by same central atom around it in steps of 45 degrees
        
        for (int i = 0; i < sgl; i++) {
            int count = groupc[i];
            if (count > 1) {
                int g = groups[i];
                double dfi = 0.0;
                if (count % 2 == 1) {
                    n = 1;
                } else {
                    n = 0;
                    dfi = Math.PI/8.0;
                }
                    
                //find fragments connected by same central atom
                for (int j = i; j < sgl; j++) {
                    if (g == groups[j]) {
                        MolAtom a = (MolAtom) m.getAtom(centralAtom[j]);
                        DPoint3 o = a.getLocation();
                        MolAtom l = (MolAtom)a.getLigand(0);
                        MoleculeGraph fragTofix = (MoleculeGraph)f[fragIdx[j]];
                        // shift a quarter of the way towards the ligand
                        T.setIdentity();
                        T.setTranslation((l.getX() - a.getX())/4.0 , (l.getY() - a.getY())/4.0, 0.0);
                        fragTofix.transform(T);
                        // Members alternate between the two sides of the ligand direction. With an
                        // odd count n starts at 1, giving 0, +45, -45, +90 degrees and so on. With
                        // an even count n starts at 0 and the extra 22.5 degrees gives +22.5,
                        // -22.5, +67.5, -67.5, so the fan stays symmetric.
                        int pm = (n%2 == 0) ? 1: -1;
                        T.setRotation(0.0, 0.0, 1.0,  pm*(n/2)* Math.PI/4.0 + pm*dfi);
                        T.setRotationCenter(o);
                        fragTofix.transform(T);
                        // Clearing the count stops later passes of the outer loop from laying out
                        // this group again.
                        groupc[j] = 0; // done
                        n++;
                    }
                }
            }
            groupc[i] = 0;
        }
        
        // realign fragments attached by more than one multicenter group
        for (int i = 0; i <sgl; i++) {
            int fid = fragIdx[i];
            boolean fragHasMoreConnection = false;
            // Only later entries are searched, so a fragment with k connections is realigned k-1
            // times.
            for (int j = i + 1; j < sgl; j++)
                if(fragIdx[j] == fid) {
                    fragHasMoreConnection = true;
                    break;
                }
            // if fragment has more than one connection, fit the fixed fragment to it, then restore the fixed fragment's position
            if (fragHasMoreConnection) {
                MoleculeGraph attached = (MoleculeGraph)f[fid];
                MoleculeGraph fixed = (MoleculeGraph)f[fixedID];
                MolAtom a0 = fixed.getAtom(0);
                MolAtom a1 = (fixed.getNodeCount() > 1) ? fixed.getAtom(1): null;
                            
                DPoint3 p0 = a0.getLocation();
                DPoint3 p1 = (a1 !=null) ? a1.getLocation() : null;
                //fix mc sg fragment
                fixMcSgFrag(fixedID, fid, f, m, fragsID);
                // shift to have same position
                T.setIdentity();
                T.setTranslation(a0.getX() - p0.x, a0.getY() - p0.y, 0.0);
                fixed.transform(T);
                attached.transform(T);
                // rotate back to the original orientation
                
                if (a1 != null) {
                    double fi = p0.angle2D(p1.x, p1.y)-p0.angle2D(a1.getX(), a1.getY());
                    T.setRotation(0.0, 0.0, 1.0, fi);
                    T.setRotationCenter(p0);
                    fixed.transform(T);
                    attached.transform(T);
                }
                
            }
        }
                    
            
    }

    /**
     * calculate needed angle to rotate around central atom of mcsg next to cm
     */
    static double calcNeededAngle(MulticenterSgroup m, double[] cm) {
        int ac = m.getAtomCount();
        double[] cm2;
        int n = 0;
        // With fewer than three sgroup atoms, the reference point is the mean of their neighbours
        // outside the group, and the angle runs from that point toward cm. Otherwise it is the
        // mean of the group atoms that have two in-group neighbours, and the angle runs from cm
        // toward it.
        if (ac < 3) {// calculate cm using the neighbours outside the group
            cm2 = new double[2];
            for (int j = 0; j < m.getAtomCount(); j++) {
                MolAtom a = (MolAtom)m.getAtom(j);
                for (int i = 0; i< a.getEdgeCount(); i++) {
                    MolAtom l = (MolAtom)a.getLigand(i);
                    if (m.hasAtom(l)) // skip atoms of the group
                        continue;
                    cm2[0] += l.getX();
                    cm2[1] += l.getY();
                    n++;
                }
            }                
            cm2[0] /= n;
            cm2[1] /= n;
            if (dist2(cm, cm2) < 0.077) { // cm is already positioned 
                return 0.0;
            }
            DPoint3 o =  new DPoint3(cm2[0], cm2[1], 0.0);
            double fi = o.angle2D(cm[0], cm[1]);
            return fi;
        }
        cm2 = new double[2];
        n = 0;
        for (int i = 0; i < ac; i++) {
            MolAtom a = (MolAtom)m.getAtom(i);
            // count neighbours inside the group (at most 2)
            int nn = 0;
            // Counting stops at two, which is enough to tell whether the atom has at least two
            // neighbours in the group.
            for (int j = 0; j<  a.getEdgeCount() && nn < 2; j++)
                if (m.hasAtom((MolAtom)a.getLigand(j)))
                    nn++;
            
            if (nn > 1) {
                n++;
                cm2[0] += a.getX();
                cm2[1] += a.getY(); 
            }
        }
        
        cm2[0] /= n;
        cm2[1] /= n;
        if (dist2(cm, cm2) < 0.077) { // cm is already positioned 
            return 0.0;
        }

        DPoint3 o =  new DPoint3(cm[0], cm[1], 0.0);
        return o.angle2D(cm2[0], cm2[1]); 
    }
    
    /**
     * This is the mean slope of the lines from atom 0 to each other atom, so (0,0) and (2,1) give
     * 0.5. It needs at least two atoms.
     */
    static double slope(MolAtom[] a) {
        double s = 0.0;
        int l = a.length;
        double x0 = a[0].getX();
        double y0 = a[0].getY();
        for (int i = 1; i < l; i++)
            s += (a[i].getY() - y0)/(a[i].getX() - x0);
        s/=(l-1);
        return s;
    }

   
    /**
     * This sums the squared distances from each attachment atom to every atom of its sgroup,
     * reading mcsgIdx and cIdx pairwise.
     */
    static double getDist(IntVector mcsgIdx, Molecule m, IntVector cIdx, MoleculeGraph fixedFrag) {
        double d = 0.0, dx, dy;
        MolAtom a;
        MulticenterSgroup mcsg;
        for( int i=0; i < mcsgIdx.size(); i++) {
            a = (MolAtom)fixedFrag.getAtom(((Integer)cIdx.get(i)).intValue());
            double x = a.getX();
            double y = a.getY();
            int idx = ((Integer)mcsgIdx.get(i)).intValue();
            mcsg = (MulticenterSgroup)m.getSgroup(idx);
            for( int j = 0; j < mcsg.getAtomCount(); j++ ) {
                a = (MolAtom)mcsg.getAtom(j);
                dx = (x - a.getX());
                dy = (y - a.getY());
                d += dx * dx + dy * dy;
            }
        }
        return d;
    }

    /**
     * Index of the multicenter Sgroup of an atom if that Sgroup lies in the given fragment, -1 otherwise
     */
    static int connectToFrag(MolAtom a, int id,  Molecule m, int[] fragsID) {
        // The fragment is judged by the sgroup's first atom only.
        MulticenterSgroup mcsg = m.findContainingMulticenterSgroup(a);
        MolAtom sa = (MolAtom)mcsg.getAtom(0);
        int idx = m.indexOf(sa);
        if (fragsID[idx]  == id)  //connected via mcsg
            return m.indexOf(mcsg);
        else
            return -1;
    }

    /**
     * Lengthen the bonds of multicenter attachment atoms by factor f, keeping the center in place
     */
    static void increaseCoordBondLength(MoleculeGraph m, double f) {
        DPoint3 c = m.calcCenter();
        CTransform3D T = new CTransform3D();
        MolBond b;
        MolAtom a1, a2;
        int bc = m.getBondCount();
        for (int i = bc - 1; i >=0; i--) {
            b = (MolBond)m.getBond(i);
            a1 = (MolAtom)b.getNode1();
            a2 = (MolAtom)b.getNode2();
            // Only the atno 118 end moves, by f times the bond vector, so f = 0.5 turns a bond of
            // length 1.0 into 1.5. If both ends are atno 118, only node 1 moves.
            if (a1.getAtno() == 118) {
                T.setTranslation((a1.getX() - a2.getX())*f, (a1.getY() - a2.getY())*f, 0.0);
                a1.transform(T, false);
            } else if (a2.getAtno() == 118) {
                T.setTranslation((a2.getX() - a1.getX())*f, (a2.getY() - a1.getY())*f, 0.0);
                a2.transform(T, false);
            }
        }
        // Shifting back by the change in calcCenter keeps the graph's centre where it was.
        DPoint3 c_new = m.calcCenter();
        T.setTranslation(c.x - c_new.x, c.y - c_new.y, 0.0);
        m.transform(  T );
    }

    static double[] calcCM(BitSet s, MoleculeGraph m) {
        double[] cm = new double[2];
        // BitSet.length() is one past the highest set bit, so every set bit is visited.
        int l = s.length();
        MolAtom a;
        int n = 0;
        for (int i = 0; i< l; i++)
            if (s.get(i)) {
                a = (MolAtom)m.getAtom(i);
                cm[0] += a.getX();
                cm[1] += a.getY();
                n++;
            }
        cm[0] /= n;
        cm[1] /= n;
        return cm;
    }

    static double[] calcCM(Sgroup s) {
        double[] cm = new double[2];
        MolAtom a;
        int l = s.getAtomCount();
        for (int i = 0; i< l; i++) {
            a = (MolAtom)s.getAtom(i);
            cm[0] += a.getX();
            cm[1] += a.getY();
        }
        cm[0] /= l;
        cm[1] /= l;
        return cm;
    }

    static double[] calcCM(double[] c) {
        double[] cm = new double[2];
        // c holds interleaved x, y pairs; the loop walks backwards and the inner --i consumes the
        // x. For example, {1, 2, 3, 4} gives (2, 3).
        for (int i = c.length - 1; i >=0; i--)
            {
                cm[1] += c[i];
                cm[0] += c[--i];

            }
        cm[0] /= (c.length/2);
        cm[1] /=(c.length/2);
        return cm;
    }

    static boolean setParityFromFlags(MoleculeGraph m, boolean useActualWedges) {
        int ac = m.getAtomCount();
        int[] p = null;
        // For an expandable Molecule the array is sized to the expanded clone's atom count. Only
        // the first ac entries are filled from the flags and the rest stay 0.
        if (m instanceof Molecule && ((Molecule)m).isExpandable(0)) {
            Molecule molecule = (Molecule)m;
            Molecule molc = (Molecule)molecule.clone();
            molc.expandSgroups(8);
            p = new int[molc.getAtomCount()];
        } else {
            p = new int[ac];
        }

        
        for (int i = 0; i < ac; i++) {
            // Only the 0x70 bits of each atom's flags are passed on as parity.
            p[i] = m.getAtom(i).getFlags() & 0x70;
        }
        return m.setParity(p, useActualWedges);
    }
    
    static boolean hasBondBetween(MolAtom a1, MolAtom a2) {
        int l = a1.getBondCount();
        for (int i = 0; i < l; i++)
            if((MolAtom)a1.getLigand(i) == a2)
                return true;
        return false;
    }
  
    
    static int[] hasCoincidence(MoleculeGraph m, int[] atomFlags, int[][] d, int[][] pred, int[] fragID,
                         double distLimit2) {
        int[] coll = new int[2];
        if (coincidingAtoms(-1, m, fragID, distLimit2, coll)) {
            int i = coll[0];
            int j = coll[1];
            int pathL = d[i][j];
            int[] path = new int[pathL + 1];
            // The path holds d[i][j] + 1 atom indices from i to j, built from the predecessor
            // table.
            getPath(i, j, path, pred);
            return path;
        } else if (coincidingBonds(-1, m, fragID, distLimit2, coll)) {
            MolBond b1 = (MolBond)m.getBond(coll[0]);
            int[] n = new int[4];
            n[0] = m.indexOf(b1.getNode1());
            n[1] = m.indexOf(b1.getNode2());
            
            MolBond b2 = (MolBond)m.getBond(coll[1]);
            n[2] = m.indexOf(b2.getNode1());
            n[3] = m.indexOf(b2.getNode2());

            int idx1 = -1;
            int idx2 = -1;
            int pathL = -1;
            // Of the four endpoint pairs of the two bonds, the pair farthest apart in d is used
            // for the returned path.
            for (int i = 0; i <2; i++)
                for (int j = 2; j<4; j++) {
                    if (d[n[i]][n[j]] > pathL) {
                        pathL = d[n[i]][n[j]];
                        idx1 = n[i];
                        idx2 = n[j];
                    }
                }
            int[] path = new int[pathL + 1];
            getPath(idx1, idx2, path,pred);
            return path;
        }
        // null means nothing coincides.
        return null;
    }

    static boolean checkCoincidence(int s, int e, int fixed, IntVector startIndexes, int[] fragID, int[] atomFlags,  
                             MoleculeGraph m, double coll_dist_sq) {
        boolean c = false;
        int id = -1;
        for (int i = s; i < e; i++) {
            // startIndexes is read in pairs: the first entry must equal fixed, and the second is
            // an atom whose fragment is checked. The ++i below makes each iteration consume one
            // pair, and the scan ends at the first pair that does not start with fixed.
            if (c || fixed !=  ((Integer)startIndexes.get(i)).intValue()) // stop if collision
                return c;
            id = fragID[((Integer)startIndexes.get(++i)).intValue()];
            c |= coincidingAtoms(id, m, fragID, coll_dist_sq, null);
            if (c) return true;
            c |= coincidingBonds(id, m, fragID, coll_dist_sq, null);
            if (c) return true;
        }
        return c;
    }

    static boolean checkCoincidence(BitSet s, BitSet b, int[] fragID,  
                             MoleculeGraph m, double coll_dist_sq) {
        int id = -1;
        // s holds atom indices and b holds bond indices, and the first hit returns true.
        for (int i = s.nextSetBit(0); i >=0; i = s.nextSetBit(i+1)) {
            if (atomCoincidence(i, m, fragID, coll_dist_sq, null))
                return true;
        }
        for (int i = b.nextSetBit(0); i >=0; i = b.nextSetBit(i+1)) {
            if (bondCoincidence(i, m, fragID, coll_dist_sq, null))
                return true;
        }
        return false;
    }

}
