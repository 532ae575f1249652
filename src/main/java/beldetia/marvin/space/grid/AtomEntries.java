/*
 * Builds, for each vertex of a molecular surface, the list of atoms lying close to it. setEntries
 * first sorts vertex indices into cubic grid cells of edge step. fillEntryLists then walks every
 * atom of every molecule, and setCurrentEntry adds a (molecule index, atom index) pair to all
 * vertices in nearby cells. Radius mode, radius values, step and the progress bar must be set
 * before setEntries runs, because the map is built once from them. Results are read back per
 * vertex through getAtomEntries.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class contains the map of the molecular surface. It determines the
 * entries of the surface vertices, that is, the atoms whose vdw spheres cut
 * this vertex.
 */
public class AtomEntries {
        
    /**
     * Modes stored in entryRadius by setEnrtyRadiusMode and read by getRadius; any other value
     * falls back to the constant radius.
     */
    public static final int RADIUS_VDW = 1, 
                            RADIUS_VDW_EXTENDED = 2, RADIUS_CONSTANT = 3;
    private int entryRadius = 1;
    private float constantRadius = 2.f;
    private float atomRadiusExtension = 0.f;
    /**
     * Edge length of a grid cell in world units; getCell* divides by it and getWorld* multiplies
     * by it, so both directions share this scale.
     */
    private float step = 1.f;

    private ArrayList molecules;
    private SurfaceComponent surface;
    
    /**
     * Indexed by vertex; each row is laid out as [count, mol, atom, mol, atom, ...] with spare
     * slots at the end, or null if no atom reached that vertex.
     */
    private int[][] entries;
    /**
     * Maps an EntryKey cell to an ArrayList of Integer vertex indices falling in that cell; only
     * cells holding vertices are present.
     */
    private Hashtable vertices;
    private boolean onVisibleOnly = false;

    private ProgressBarInterface progressBar;
    private int startProgress;
    private int progressLength;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        molecules = null;
        surface = null;
        vertices.clear();
        vertices = null;
        entries = null;
    }
    
    /**
     * Must be called before setEntries to have any effect, since progress is only reported while
     * the map is built; progressLength is the span end - start.
     */
    public void setProgressBar(ProgressBarInterface progressBar, int start, 
                               int end) {
        this.progressBar = progressBar;
        startProgress = start;
        progressLength = end - startProgress;
    }        
    
    /**
     * Restores only the radius and step settings; an already built entries map is left as it is.
     */
    public void reset() {
        entryRadius = 1;  
        constantRadius = 2.f;
        atomRadiusExtension = 0.f;
        step = 1.f;
    }

    /**
     * It sets the member variables and creates the entries map.
     * @param molecules the list of the molecules
     * @param surface the surface component
     */
    public void setEntries(ArrayList molecules, SurfaceComponent surface) {
        this.molecules = molecules;
        this.surface = surface;
        setEntries();
    }    
    
    /**
     * It sets the member variables and creates the entries map.
     * @param molecules the list of the molecules
     * @param surface the surface component
     * @param step the step value
     */
    public void setEntries(ArrayList molecules, SurfaceComponent surface, 
                           float step) {
        this.molecules = molecules;
        this.surface = surface;
        this.step = step;
        setEntries();
    }

    public void setEnrtyRadiusMode(int mode) {
      entryRadius = mode;
    }

    public void setAtomRadiusExtension(float r) {
       atomRadiusExtension = r;
    }
    
    public void setConstantAtomRadius(float r) {
      constantRadius = r;
    }

    /**
     * Valid only after setEntries; returns the raw row, so callers read element 0 as the pair
     * count and pairs from index 1 on.
     */
    public int[] getAtomEntries(int i) {
        return entries[i];
    }

    /**
     * Creates the entries map. 
     */
    private void setEntries() {                        
        if (surface != null) {
            setProgress(startProgress); 
            // Progress advances one unit every pl vertices: 1000 vertices over a length of 10
            // gives pl = 100, so vertex 300 reports start + 3; with fewer vertices than the
            // length, pl is 0 and no intermediate steps are reported.
            int pl = progressLength > 0 ? surface.getVertexCount() / progressLength : 0;
            entries = new int[surface.getVertexCount()][];            
            vertices = new Hashtable(surface.getVertexCount());
            for (int i = 0; i < surface.getVertexCount(); i++) {
                int x = getCellX(surface.getVertexX(i));
                int y = getCellY(surface.getVertexY(i));
                int z = getCellZ(surface.getVertexZ(i));
                // A fresh key per vertex still finds an existing bucket because EntryKey compares
                // by value.
                EntryKey key = new EntryKey(x, y, z); 
                if (vertices.get(key) == null) {                    
                    ArrayList list = new ArrayList();
                    list.add(new Integer(i));
                    vertices.put(key, list);
                }
                else {        
                    ((ArrayList)vertices.get(key)).add(new Integer(i));
                }  
                if (pl > 0 && i % pl == 0) {
                    setProgress(startProgress + i / pl); 
                }
            }           
            // Runs only after every vertex is bucketed, since atom lookup probes this completed
            // cell map.
            fillEntryLists();
        }
        else {
            System.out.println("Surface must be set in AtomEntries.");
        }           
    }

    private void setProgress(int i) {
        if (progressBar != null) {
            progressBar.setProgress(i);
        }
    }

    private void fillEntryLists() {
        boolean clippedSurface = surface.isClipped();
        BoundingBox bb = null;
        
        // For a clipped surface, atoms outside the surface bounding box are skipped, so bb is only
        // read in that case.
        if (clippedSurface) {
            bb = surface.getBoundingBox();
        }
        
        for (int i = 0; i < molecules.size(); i++) {
            try {
                MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.
                        MoleculeInterface) molecules.get(i);
                MacroMoleculeComponent.MoleculeVisualizer mv = null;

                if (mi instanceof MacroMoleculeComponent.MoleculeVisualizer) {
                    mv = (MacroMoleculeComponent.MoleculeVisualizer) mi;
                }

                MoleculeIterators.AtomIteratorInterface mai = mi.
                                                     getAtomIterator(true);
                // The iterator is reset before the walk so it always starts from the first atom.
                mai.reset();

                while (mai.hasNext()) {
                    if (!onVisibleOnly || (mv == null || mv.isAtomVisible(mai.
                                                       current()))) {
                        // Atoms of type 111 never receive entries.
                        if (mai.getAtomType() != 111) {
                            if (!clippedSurface || 
                                bb.contains(mai.getX(), mai.getY(), mai.getZ())) {

                                setCurrentEntry(i, mai);
                            }
                        }
                    }
                    mai.next();
                }

            } catch (ClassCastException e) {
                // A list element of the wrong type is reported and skipped; the remaining
                // molecules are still processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the current atom of the given iterator to the entry lists of the 
     * surrounding vertices.
     * @param index index of the molecule
     * @param mai given atom iterator
     */
    private void setCurrentEntry(int index, MoleculeIterators.AtomIteratorInterface mai) {
        int cx = getCellX(mai.getX());
        int cy = getCellY(mai.getY());
        int cz = getCellZ(mai.getZ());
        
        float rad = getRadius(mai.getAtomType());
              
        // Search radius in cells: an atom radius of 1.7 with step 1 gives (int)2.55 + 1 = 3, so a
        // cube of 6 cells per side is scanned.
        int r = (int)(1.5 * rad / step) + 1;   
        int r2 = r * r;
        
        // Moves the start to the cube corner, so offset i - r is measured from the atom's own
        // cell.
        cx -= r;
        cy -= r;
        cz -= r;
        
        for (int i = 0; i < 2 * r; i++) {
            for (int j = 0; j < 2 * r; j++) {
                for (int k = 0; k < 2 * r; k++) {
                    EntryKey key = new EntryKey(cx + i, cy + j, cz + k); 
                    if (vertices.get(key) != null) {                            
                        // The test compares squared cell offsets from the centre cell with r
                        // squared; with r = 3, any offset whose squares sum to 9 or less passes.
                        if ((i - r) * (i - r) + (j - r) * (j - r) + (k - r) * (k - r) <= r2) {
                            putEntry(key, index, mai.current());
                        }           
                        else if (Math.pow(getWorldZ(cz + k) - getWorldZ(cz + r), 2) + 
                                 Math.pow(getWorldY(cy + j) - getWorldY(cy + r), 2) + 
                                 Math.pow(getWorldX(cx + i) - getWorldX(cx + r), 2) <= r2 * step * step) {

                                // Reached only when the cell test fails; it repeats the distance
                                // check in world units, comparing squared distance against (r *
                                // step) squared.
                                putEntry(key, index, mai.current());
                            }
                        }
                    }
                }
            }
        }    

    /**
     * Adds the given atom to the entry list of the given vertex. 
     * @param key EntryKey of the given vertex
     * @param index index of the molecule
     * @param entry atom index
     */
    private void putEntry(EntryKey key, int index, int entry) {
        Object value = vertices.get(key);
        if (value == null) {
            return;
        }

        // This local holds the cell's vertex indices and hides the field; every vertex in the cell
        // receives the same pair.
        ArrayList vertices = (ArrayList) value;
        for (int i = 0; i < vertices.size(); ++i) {
            int idx = ((Integer) vertices.get(i)).intValue();
            int[] list = entries[idx];
            if (list == null) {
                // A new row holds exactly one pair, so its length is 3 and its count is 1.
                entries[idx] = new int[3];
                entries[idx][0] = 1;
                entries[idx][1] = index;
                entries[idx][2] = entry;
            }

            else {
                // The row is full when count equals (length - 1) / 2; capacity then doubles, so
                // lengths go 3, 5, 9, 17, and the pair is written after the copied pairs.
                if (list[0] == (list.length - 1) / 2) {
                    int[] newList = new int[(list.length - 1) * 2 + 1];
                    System.arraycopy(list, 0, newList, 0, list.length);
                    entries[idx] = newList;
                    entries[idx][list[0] * 2 + 1] = index;
                    entries[idx][list[0] * 2 + 2] = entry;
                    entries[idx][0]++;
                }
                else {            
                    // With room left, the pair goes into slots 2n + 1 and 2n + 2 for the current
                    // count n.
                    int n = list[0] * 2;
                    list[n + 1] = index;
                    list[n + 2] = entry;
                    list[0]++;
                }
            }
        }
    }

    /**
     * Rounds to the nearest cell: with step 1, x = 2.6 maps to cell 3 and x = 2.4 to cell 2.
     */
    int getCellX(double x) {
        return (int) Math.round(x / step);
    }

    int getCellY(double y) {
        return (int) Math.round(y / step);
    }

    int getCellZ(double z) {
        return (int) Math.round(z / step);
    }

    private float getWorldX(int x) {
        return x * step;
    }

    private float getWorldY(int y) {
        return y * step;
    }

    private float getWorldZ(int z) {
        return z * step;
    }

    /**
     * Van der Waals radii come from PeriodicSystem; the extended mode adds atomRadiusExtension,
     * and unknown modes use constantRadius.
     */
    float getRadius(int atomType) {
        switch (entryRadius) {
          case RADIUS_VDW:                        
            return (float)PeriodicSystem.getVanDerWaalsRadius(atomType);
          case RADIUS_VDW_EXTENDED:
            return (float)PeriodicSystem.getVanDerWaalsRadius(atomType) + 
                             atomRadiusExtension;
          case RADIUS_CONSTANT:
            return constantRadius;
          default:
            return constantRadius;
        }
    }
    
    /**
     * Value key for a grid cell; the equals and hashCode overrides let separately built keys with
     * the same coordinates find one Hashtable bucket.
     */
    private class EntryKey {
        private int x;
        private int y;
        private int z;
        
        public EntryKey(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        
        @Override
        public int hashCode() {
            // Combines the three coordinates with factor 31, so equal keys always hash alike;
            // collisions are resolved by equals.
            return (x * 31 + y) * 31 + z;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof EntryKey)) {
                return false;
            }
        
            EntryKey ek = (EntryKey) obj;
            return ek.x == x && ek.y == y && ek.z == z;
        }    
    }
}
