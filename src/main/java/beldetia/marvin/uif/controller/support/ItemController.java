package beldetia.marvin.uif.controller.support;

/**
 * Builds and keeps the component of one item of a menu or toolbar.
 */
public interface ItemController {

    /**
     * Releases the component and its bindings.
     */
    void dispose();

    /**
     * @return true if the content is computed each time it is shown
     */
    boolean isDynamic();

    void updateUI();
}
