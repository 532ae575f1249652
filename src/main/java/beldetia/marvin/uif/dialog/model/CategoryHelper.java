/*
 * Groups the registry's action IDs by category ID, then sorts the categories by display name and
 * each category's IDs by action NAME. getActionIDs(String) both looks up and registers: the first
 * request for a category ID creates an empty list and appends that category. The lists returned
 * are the helper's own mutable lists, so sorting or adding to them changes the helper's state.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * CategoryHelper
 */
class CategoryHelper {
    /**
     * Maps a category ID to the mutable list of action IDs in that category.
     */
    private Map categoryMap;
    /**
     * Categories in the order first seen until the constructor sorts them.
     */
    private List categories = new ArrayList();
    private ActionRegistry registry;

    CategoryHelper(ActionRegistry registry) {
        categoryMap = new HashMap();
        this.registry = registry;
        init();
        // Sorting happens after init, because init appends categories in registry order.
        Collections.sort(categories, new CategoryComparator());
    }

    private void init() {
        String[] ids = registry.getActionIDs();
        for (int i = 0; i < ids.length; ++i) {
            String categoryID = registry.getActionCategoryID(ids[i]);
            // Actions without a category ID are left out of every list.
            if (categoryID != null) {
                getActionIDs(categoryID).add(ids[i]);
            }
        }
        // sort actions on every category 
        for (Iterator it = getCategories().iterator(); it.hasNext(); ) {
            Category cat = (Category) it.next();
            Comparator comp = new ActionComparator();
            // Sorts the map's own list in place, so later getActionIDs calls return the sorted
            // order.
            Collections.sort(getActionIDs(cat), comp);
        }
    }

    List getCategories() {
        return categories;
    }

    List getActionIDs(Category category) {
        if (category == null) {
            throw new NullPointerException();
        }
        return getActionIDs(category.getID());
    }

    /**
     * Returns the action ID list of the category, registering the category
     * on first access.
     */
    List getActionIDs(String categoryID) {
        if (categoryID == null) {
            throw new NullPointerException();
        }
        List result = (List) categoryMap.get(categoryID);
        // On first access the category object comes from the registry and is stored alongside its
        // new empty list.
        if (result == null) {
            result = new ArrayList();
            categories.add(registry.getCategory(categoryID));
            categoryMap.put(categoryID, result);
        }
        return result;
    }

    /**
     * Unlike CategoriesModel.convert, a null ID list gives an empty list here rather than null.
     */
    List convertIDsToActons(List ids) {
        if (ids == null) {
            return Collections.EMPTY_LIST;
        }
        List result = new ArrayList(ids.size());
        for (Iterator it = ids.iterator(); it.hasNext(); ) {
            result.add(registry.getAction((String) it.next()));
        }
        return result;
    }

    private class CategoryComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Category cat1 = ((Category) o1);
            Category cat2 = ((Category) o2);
            String name1 = cat1.getDisplayName();
            String name2 = cat2.getDisplayName();
            return compareString(name1, name2);
        }

    }

    private class ActionComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Each comparison looks both actions up in the registry again.
            Action action1 = registry.getAction((String) o1);
            Action action2 = registry.getAction((String) o2);
            String name1 = (String) action1.getValue(Action.NAME);
            String name2 = (String) action2.getValue(Action.NAME);
            return compareString(name1, name2);
        }
    }

    /**
     * Null names sort first: (null, "A") gives -1 and (null, null) gives 0. Otherwise
     * String.compareTo applies, which is case-sensitive, so "Zoo" sorts before "apple".
     */
    private static int compareString(String name1, String name2) {
        if (name1 == null && name2 == null) {
            return 0;
        }
        if (name1 == null) {
            return -1;
        }
        if (name2 == null) {
            return 1;
        }
        return name1.compareTo(name2);
    }
}
