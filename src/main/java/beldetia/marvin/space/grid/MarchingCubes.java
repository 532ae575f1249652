package beldetia.marvin.space.grid;

import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;

import java.util.HashMap;

/**
 * Triangulates the iso-surface of a grid (values above the iso-value are inside). Each grid cube
 * is split into six tetrahedra along its main diagonal, so no case table is needed and the
 * surface has no holes. Vertices on a grid edge are shared by the triangles around it. The
 * surface can be smoothed and its triangle count reduced by clustering vertices.
 */
public class MarchingCubes {

	/** cube corner offsets (x, y, z) */
	private static final int[][] CORNERS = {
		{0,0,0}, {1,0,0}, {1,1,0}, {0,1,0}, {0,0,1}, {1,0,1}, {1,1,1}, {0,1,1}
	};

	/** six tetrahedra around the diagonal from corner 0 to corner 6 */
	private static final int[][] TETRAHEDRA = {
		{0,5,1,6}, {0,1,2,6}, {0,2,3,6}, {0,3,7,6}, {0,7,4,6}, {0,4,5,6}
	};

	private Grid grid;
	private float isoValue;
	private SurfaceComponent source;
	private boolean simplification = false;
	private int smoothnessFactor = 0;

	private ProgressBarInterface progressBar = null;
	private int progressStart, progressEnd;

	// the growing mesh
	private float[] vx = new float[3 * 1024];
	private int vertexCount = 0;
	private int[] tri = new int[3 * 1024];
	private int triangleCount = 0;

	public MarchingCubes(Grid grid, float isoValue) {
		this.grid = grid;
		this.isoValue = isoValue;
	}

	/**
	 * For simplification of an existing surface.
	 */
	public MarchingCubes(SurfaceComponent surface) {
		source = surface;
	}

	public void setProgressBar(ProgressBarInterface progressBar, int start, int end) {
		this.progressBar = progressBar;
		progressStart = start;
		progressEnd = end;
	}

	public void setSimplification(boolean b) {
		simplification = b;
	}

	/**
	 * Number of smoothing passes over the vertices of the new surface.
	 */
	public void setSmoothnessFactor(int f) {
		smoothnessFactor = f;
	}

	/**
	 * Builds the triangulated iso-surface of the grid.
	 */
	public SurfaceComponent generate() {
		int sx = grid.getSizeX(), sy = grid.getSizeY(), sz = grid.getSizeZ();
		HashMap edgeVertices = new HashMap();
		float[] v = new float[8];
		int[] id = new int[8];
		for (int z = 0; z < sz - 1; z++) {
			if (progressBar != null) {
				progressBar.setProgress(progressStart + (progressEnd - progressStart) * z / sz);
			}
			for (int y = 0; y < sy - 1; y++) {
				for (int x = 0; x < sx - 1; x++) {
					int inside = 0;
					for (int c = 0; c < 8; c++) {
						int cx = x + CORNERS[c][0], cy = y + CORNERS[c][1], cz = z + CORNERS[c][2];
						v[c] = grid.grid[cz][cy][cx];
						id[c] = (cz * sy + cy) * sx + cx;
						if (v[c] > isoValue) inside++;
					}
					if (inside == 0 || inside == 8) continue;
					for (int t = 0; t < TETRAHEDRA.length; t++) {
						tetrahedron(TETRAHEDRA[t], x, y, z, v, id, edgeVertices);
					}
				}
			}
		}
		smooth(smoothnessFactor);
		if (simplification) {
			cluster(Math.min(grid.getStepX(), Math.min(grid.getStepY(), grid.getStepZ())));
		}
		return toSurface();
	}

	/**
	 * Merges the vertices lying in the same cube of the given edge length and drops the
	 * triangles that collapse.
	 */
	public SurfaceComponent reduceTriangleCount(float tolerance) {
		vertexCount = source.getVertexCount();
		vx = new float[3 * Math.max(vertexCount, 1)];
		for (int i = 0; i < vertexCount; i++) {
			vx[3 * i] = source.getVertexX(i);
			vx[3 * i + 1] = source.getVertexY(i);
			vx[3 * i + 2] = source.getVertexZ(i);
		}
		int[] p = source.getPrimitives();
		tri = p.clone();
		triangleCount = p.length / 3;
		if (progressBar != null) progressBar.setProgress(progressStart);
		cluster(tolerance);
		if (progressBar != null) progressBar.setProgress(progressEnd);
		return toSurface();
	}

	private void tetrahedron(int[] t, int x, int y, int z, float[] v, int[] id, HashMap edgeVertices) {
		int[] in = new int[4], out = new int[4];
		int ni = 0, no = 0;
		for (int i = 0; i < 4; i++) {
			if (v[t[i]] > isoValue) in[ni++] = t[i];
			else out[no++] = t[i];
		}
		if (ni == 0 || no == 0) return;
		// direction from the inside to the outside, for orienting the triangles
		float[] d = new float[3];
		for (int i = 0; i < no; i++) for (int k = 0; k < 3; k++) d[k] += CORNERS[out[i]][k] / (float) no;
		for (int i = 0; i < ni; i++) for (int k = 0; k < 3; k++) d[k] -= CORNERS[in[i]][k] / (float) ni;
		if (ni == 1 || no == 1) {
			int a = ni == 1 ? in[0] : out[0];
			int[] o = ni == 1 ? out : in;
			triangle(edge(a, o[0], x, y, z, v, id, edgeVertices), edge(a, o[1], x, y, z, v, id, edgeVertices),
					edge(a, o[2], x, y, z, v, id, edgeVertices), d);
		} else {
			int p0 = edge(in[0], out[0], x, y, z, v, id, edgeVertices);
			int p1 = edge(in[0], out[1], x, y, z, v, id, edgeVertices);
			int p2 = edge(in[1], out[1], x, y, z, v, id, edgeVertices);
			int p3 = edge(in[1], out[0], x, y, z, v, id, edgeVertices);
			triangle(p0, p1, p2, d);
			triangle(p0, p2, p3, d);
		}
	}

	/**
	 * The vertex where the iso-surface crosses the edge of two cube corners, made once per edge.
	 */
	private int edge(int a, int b, int x, int y, int z, float[] v, int[] id, HashMap edgeVertices) {
		long ia = id[a], ib = id[b];
		Long key = new Long(ia < ib ? ia * 0x100000000L + ib : ib * 0x100000000L + ia);
		Integer n = (Integer) edgeVertices.get(key);
		if (n != null) return n.intValue();
		float f = (isoValue - v[a]) / (v[b] - v[a]);
		float px = grid.getWorldX(x) + (CORNERS[a][0] + f * (CORNERS[b][0] - CORNERS[a][0])) * grid.getStepX();
		float py = grid.getWorldY(y) + (CORNERS[a][1] + f * (CORNERS[b][1] - CORNERS[a][1])) * grid.getStepY();
		float pz = grid.getWorldZ(z) + (CORNERS[a][2] + f * (CORNERS[b][2] - CORNERS[a][2])) * grid.getStepZ();
		int i = addVertex(px, py, pz);
		edgeVertices.put(key, new Integer(i));
		return i;
	}

	private int addVertex(float x, float y, float z) {
		if (3 * vertexCount + 3 > vx.length) {
			float[] n = new float[vx.length * 2];
			System.arraycopy(vx, 0, n, 0, vx.length);
			vx = n;
		}
		vx[3 * vertexCount] = x;
		vx[3 * vertexCount + 1] = y;
		vx[3 * vertexCount + 2] = z;
		return vertexCount++;
	}

	/**
	 * Adds a triangle with its corners ordered so that its normal points along d.
	 */
	private void triangle(int a, int b, int c, float[] d) {
		if (a == b || b == c || a == c) return;
		float[] n = normal(a, b, c);
		if (n[0] * d[0] + n[1] * d[1] + n[2] * d[2] < 0) {
			int s = b; b = c; c = s;
		}
		if (3 * triangleCount + 3 > tri.length) {
			int[] m = new int[tri.length * 2];
			System.arraycopy(tri, 0, m, 0, tri.length);
			tri = m;
		}
		tri[3 * triangleCount] = a;
		tri[3 * triangleCount + 1] = b;
		tri[3 * triangleCount + 2] = c;
		triangleCount++;
	}

	private float[] normal(int a, int b, int c) {
		float ux = vx[3 * b] - vx[3 * a], uy = vx[3 * b + 1] - vx[3 * a + 1], uz = vx[3 * b + 2] - vx[3 * a + 2];
		float wx = vx[3 * c] - vx[3 * a], wy = vx[3 * c + 1] - vx[3 * a + 1], wz = vx[3 * c + 2] - vx[3 * a + 2];
		return new float[] {uy * wz - uz * wy, uz * wx - ux * wz, ux * wy - uy * wx};
	}

	/**
	 * Moves every vertex half way to the mean of its neighbours, passes times.
	 */
	private void smooth(int passes) {
		for (int p = 0; p < passes; p++) {
			float[] sum = new float[3 * vertexCount];
			int[] count = new int[vertexCount];
			for (int t = 0; t < triangleCount; t++) {
				for (int e = 0; e < 3; e++) {
					int a = tri[3 * t + e], b = tri[3 * t + (e + 1) % 3];
					for (int k = 0; k < 3; k++) {
						sum[3 * a + k] += vx[3 * b + k];
						sum[3 * b + k] += vx[3 * a + k];
					}
					count[a]++;
					count[b]++;
				}
			}
			for (int i = 0; i < vertexCount; i++) {
				if (count[i] == 0) continue;
				for (int k = 0; k < 3; k++) {
					vx[3 * i + k] = 0.5f * vx[3 * i + k] + 0.5f * sum[3 * i + k] / count[i];
				}
			}
		}
	}

	/**
	 * Vertex clustering: the vertices in one cube of edge length cell become their mean.
	 */
	private void cluster(float cell) {
		if (cell <= 0) return;
		HashMap cells = new HashMap();
		int[] map = new int[vertexCount];
		float[] nv = new float[3 * Math.max(vertexCount, 1)];
		int[] count = new int[vertexCount];
		int n = 0;
		for (int i = 0; i < vertexCount; i++) {
			String key = (int) Math.floor(vx[3 * i] / cell) + " " + (int) Math.floor(vx[3 * i + 1] / cell)
					+ " " + (int) Math.floor(vx[3 * i + 2] / cell);
			Integer c = (Integer) cells.get(key);
			if (c == null) {
				c = new Integer(n++);
				cells.put(key, c);
			}
			map[i] = c.intValue();
			for (int k = 0; k < 3; k++) nv[3 * map[i] + k] += vx[3 * i + k];
			count[map[i]]++;
		}
		for (int i = 0; i < n; i++) for (int k = 0; k < 3; k++) nv[3 * i + k] /= count[i];
		int m = 0;
		for (int t = 0; t < triangleCount; t++) {
			int a = map[tri[3 * t]], b = map[tri[3 * t + 1]], c = map[tri[3 * t + 2]];
			if (a == b || b == c || a == c) continue;
			tri[3 * m] = a;
			tri[3 * m + 1] = b;
			tri[3 * m + 2] = c;
			m++;
		}
		vx = nv;
		vertexCount = n;
		triangleCount = m;
	}

	/**
	 * The mesh as a surface component, with normals averaged from the triangles around each
	 * vertex.
	 */
	private SurfaceComponent toSurface() {
		float[] nr = new float[3 * vertexCount];
		for (int t = 0; t < triangleCount; t++) {
			float[] n = normal(tri[3 * t], tri[3 * t + 1], tri[3 * t + 2]);
			for (int e = 0; e < 3; e++) for (int k = 0; k < 3; k++) nr[3 * tri[3 * t + e] + k] += n[k];
		}
		SurfaceComponent s = new SurfaceComponent(vertexCount, triangleCount);
		for (int i = 0; i < vertexCount; i++) {
			s.putVertex(vx[3 * i], vx[3 * i + 1], vx[3 * i + 2]);
			float l = (float) Math.sqrt(nr[3 * i] * nr[3 * i] + nr[3 * i + 1] * nr[3 * i + 1] + nr[3 * i + 2] * nr[3 * i + 2]);
			if (l == 0) l = 1;
			s.putNormal(nr[3 * i] / l, nr[3 * i + 1] / l, nr[3 * i + 2] / l);
		}
		for (int t = 0; t < triangleCount; t++) {
			s.putTriangle(tri[3 * t], tri[3 * t + 1], tri[3 * t + 2]);
		}
		return s;
	}
}
