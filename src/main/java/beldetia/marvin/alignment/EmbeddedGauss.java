package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * Runs the Gaussian alignment of a Gauss object from several starting orientations and keeps the
 * result of lowest energy. Every molecule but the first is centred on the first one and turned by
 * 180 degrees about the x, y or z axis (or not at all) before a run. In a rigid search the
 * molecules are kept rigid (forced rigid alignment).
 */
class EmbeddedGauss {

    /**
     * the starting rotations: identity and 180 degrees about x, y and z
     */
    private static final int[][] TURNS = {{1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}};

    Gauss g;
    boolean rigid;
    Visualizer vis;
    StatusOpt best;

    public EmbeddedGauss(Gauss g, boolean rigid) {
        this.g = g;
        this.rigid = rigid;
    }

    public void setVisualizer(Visualizer vis) {
        this.vis = vis;
    }

    public StatusOpt getBest() {
        return best;
    }

    public void start() throws AlignmentException {
        if (vis != null) {
            g.setVisualizer(vis);
        }
        int n = g.f.molecules.size();
        double[][][] start = new double[n][][];
        for (int i = 0; i < n; i++) {
            start[i] = MolGeom.arrayCopy(g.getMolecule(i).getCrd());
        }
        boolean[] forced = new boolean[n];
        int rigidFlags = StatusMol.MOL_IS_RIGID | StatusMol.FORCEDRIGID;
        if (rigid) {
            for (int i = 0; i < n; i++) {
                StatusMol st = g.getMolecule(i).getStatus();
                if (!st.isRigidMol()) {
                    st.setStatus(rigidFlags);
                    forced[i] = true;
                }
            }
        }
        try {
            double[] center0 = center(start[0]);
            for (int[] turn : TURNS) {
                for (int i = 1; i < n; i++) {
                    double[][] crd = MolGeom.arrayCopy(start[i]);
                    double[] c = center(crd);
                    for (double[] x : crd) {
                        for (int k = 0; k < 3; k++) {
                            x[k] = turn[k] * (x[k] - c[k]) + center0[k];
                        }
                    }
                    g.getMolecule(i).copyCrd(crd);
                }
                StatusOpt st = g.align();
                if (best == null || st.getEnergy() < best.getEnergy()) {
                    best = st.clone();
                    for (int i = 0; i < n; i++) {
                        best.getStatusMol(i).setAlignedCrd(g.getMolecule(i).getCrd());
                    }
                }
            }
        } finally {
            // Only the flags set here are cleared, so molecules rigid by themselves stay rigid.
            for (int i = 0; i < n; i++) {
                if (forced[i]) {
                    StatusMol st = g.getMolecule(i).getStatus();
                    st.status = st.status & ~rigidFlags;
                }
            }
        }
    }

    private static double[] center(double[][] crd) {
        double[] c = new double[3];
        for (double[] x : crd) {
            for (int k = 0; k < 3; k++) {
                c[k] += x[k] / crd.length;
            }
        }
        return c;
    }
}
