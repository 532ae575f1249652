/*
 * Orders Items by display name with a collator for the default locale at PRIMARY strength. Case
 * and accent differences therefore count as equal, and null names sort first.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.Utils;

import java.text.Collator;
import java.util.Comparator;

/**
 * ItemComparator
 */
class ItemComparator implements Comparator {
    private Collator collator = Collator.getInstance();

    public ItemComparator() {
        // At PRIMARY strength, "a", "A" and "á" compare as equal.
        collator.setStrength(Collator.PRIMARY);
    }

    public int compare(Object o1, Object o2) {
        String name0 = ((Item) o1).getDisplayProperties().getDisplayName();
        String name1 = ((Item) o2).getDisplayProperties().getDisplayName();
        // Names equal under Utils.equals give 0 before any null check.
        if (Utils.equals(name0, name1)) {
            return 0;
        }
        // A null name sorts before any non-null name.
        if (name0 == null && name1 != null) {
            return -1;
        }
        if (name0 != null && name1 == null) {
            return 1;
        }
        return collator.compare(name0, name1);
    }
}
