package beldetia.marvin.swing;

/**
 * A button or menu item bound to an action.
 */
public interface MActionComponent {

    /**
     * The target object the component acts on, reported to the action when
     * the component fires it.
     * @return the target or {@code null}
     */
    Object getCurrentTarget();

    /**
     * Unbinds the component from its action (stops listening to it).
     */
    void removeFromAction();
}
