package beldetia.marvin.space.util;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.ProgressBarInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads a CHARMM PBEQ potential grid written in card (text) form: title lines starting with '*',
 * then NCLX NCLY NCLZ DCEL XBCEN YBCEN ZBCEN, then NCLX*NCLY*NCLZ values with z running fastest
 * and x slowest. The grid points are DCEL apart, centred on (XBCEN, YBCEN, ZBCEN).
 */
public class CharmmGridImport {
    private BufferedReader in;
    private StringTokenizer tokens = null;
    private ProgressBarInterface progressBar = null;

    public CharmmGridImport(InputStream is) {
        in = new BufferedReader(new InputStreamReader(is));
    }

    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }

    public void readVolumetricData(VolumetricData vd) throws IOException {
        int nx = Integer.parseInt(next());
        int ny = Integer.parseInt(next());
        int nz = Integer.parseInt(next());
        float dcel = parse(next());
        float[] center = {parse(next()), parse(next()), parse(next())};
        int[] n = {nx, ny, nz};
        for (int a = 0; a < 3; a++) {
            vd.origo[a] = center[a] - (n[a] - 1) * dcel / 2;
            vd.step[a] = dcel;
            vd.axes[a][a] = 1;
        }
        // sizes and values are kept in z, y, x order
        vd.size[0] = nz;
        vd.size[1] = ny;
        vd.size[2] = nx;
        vd.grid = new float[nz][ny][nx];
        for (int x = 0; x < nx; x++) {
            if (progressBar != null) {
                progressBar.setProgress(100 * x / nx);
            }
            for (int y = 0; y < ny; y++) {
                for (int z = 0; z < nz; z++) {
                    vd.grid[z][y][x] = parse(next());
                }
            }
        }
    }

    /** Fortran card output may write exponents with D. */
    private static float parse(String s) {
        return Float.parseFloat(s.replace('D', 'E').replace('d', 'e'));
    }

    private String next() throws IOException {
        while (tokens == null || !tokens.hasMoreTokens()) {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("Unexpected end of CHARMM grid file");
            }
            if (line.startsWith("*")) {
                continue;
            }
            tokens = new StringTokenizer(line, " \t,");
        }
        return tokens.nextToken();
    }
}
