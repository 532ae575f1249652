package beldetia.struc;

/**
 * An object whose coordinates can be transformed.
 */
public interface MTransformable {
    /**
     * Transforms the coordinates by the given matrix.
     */
    void transform(CTransform3D t);
}
