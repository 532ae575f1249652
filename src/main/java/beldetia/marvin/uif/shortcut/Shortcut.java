package beldetia.marvin.uif.shortcut;

/**
 * An input that invokes a command. Shortcuts are compared by value.
 */
public interface Shortcut {
}
