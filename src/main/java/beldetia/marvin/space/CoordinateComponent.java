package beldetia.marvin.space;

/**
 * The axes of the coordinate system of a cell, drawn by GraphicComponent.draw().
 */
public class CoordinateComponent extends GraphicComponent {
}
