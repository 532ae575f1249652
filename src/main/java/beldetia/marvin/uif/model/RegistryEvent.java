package beldetia.marvin.uif.model;

import java.util.EventObject;

/**
 * Tells that the menu bar, a popup or a toolbar of a GUI registry was added or removed.
 */
public class RegistryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ItemGroup group;

    public RegistryEvent(Object source, ItemGroup group) {
        super(source);
        this.group = group;
    }

    public ItemGroup getGroup() {
        return group;
    }
}
