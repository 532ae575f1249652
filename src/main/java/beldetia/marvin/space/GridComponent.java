package beldetia.marvin.space;

import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.util.Palette;

import javax.media.opengl.GL;

/**
 * Shows the points of a property grid in the colors that the palette of a surface gives their
 * values.
 */
public class GridComponent extends GraphicComponent {
    private MolecularSurfaceComponent surface;
    private Grid grid;

    public GridComponent(MolecularSurfaceComponent surface, Grid grid) {
        this.surface = surface;
        this.grid = grid;
        modifiesOrigin = false;
    }

    public void draw() {
        Palette pal = surface.getPalette();
        if (pal == null) {
            return;
        }
        gl.glDisable(GL.GL_LIGHTING);
        gl.glPointSize(2.0f);
        gl.glBegin(GL.GL_POINTS);
        for (int k = 0; k < grid.getSizeZ(); k++) {
            for (int j = 0; j < grid.getSizeY(); j++) {
                for (int i = 0; i < grid.getSizeX(); i++) {
                    gl.glColor3fv(pal.getColor(grid.get(i, j, k)), 0);
                    gl.glVertex3fv(grid.getCoordinates(i, j, k), 0);
                }
            }
        }
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
    }
}
