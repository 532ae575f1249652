/*
 * Registers a popup into the registry on apply, using a clone so the held popup is not changed by
 * apply. If basedOn names an existing popup, each of that parent's items whose id is absent from
 * the clone is cloned and put in front of the clone's own items. The parent's order among those
 * inserted items is preserved.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

public class PopupConfigurationEntry implements ConfigurationEntry {

    private ItemGroup popup;
    private String basedOn;

    
    public PopupConfigurationEntry(ItemGroup popup) {
        this(popup, null);
    }
    
    public PopupConfigurationEntry(ItemGroup popup, String basedOn) {
        this.popup = popup;
        this.basedOn = basedOn;
    }

    public PopupConfigurationEntry() {
    }

    public ItemGroup getPopup() {
        return popup;
    }
    
    public void setPopup(ItemGroup popup) {
        this.popup = popup;
    }
    
    
    @Override
    public void apply(GUIRegistry registry) {
        try {
            ItemGroup entry = (ItemGroup) popup.clone();
            if (basedOn != null) {
                ItemGroup parent = registry.getPopup(basedOn);
                if (parent != null) {
                    // Walking backwards and inserting at 0 keeps the parent's order. For example,
                    // with parent [a,b,c] and entry [b,x]: c is inserted to give [c,b,x], b is
                    // skipped because it is already present, and a is inserted to give [a,c,b,x].
                    for (int i = parent.getItemCount() - 1; i >= 0; i--) {
                        Item item = parent.getItem(i);
                        if (entry.indexOf(item.getID()) == -1) {
                            entry.add((Item) item.clone(), 0);
                        }
                    }
                } else {
                    // A missing parent is reported, but the popup is still registered without
                    // inherited items.
                    System.err.println("Missing parent for popup " + entry.getID());
                }
            }
            registry.addPopup(entry);
        } catch (Throwable e) {
            // Any throwable, including a checked CloneNotSupportedException from clone(),
            // propagates unwrapped even though apply declares none.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
