package beldetia.marvin.uif.dialog.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.ItemGroup;

import org.junit.Test;

public class ItemGroupModelTest {

    private static ItemGroup group(String... ids) {
        ItemGroup result = new DefaultItemGroup("g");
        for (String id : ids) {
            result.add(new DefaultItem(id));
        }
        return result;
    }

    @Test
    public void moveAndRemoveChangeTheGroupAndFollowTheSelection() {
        ItemGroup group = group("a", "b", "c");
        ItemGroupModel model = new ItemGroupModel(group, null, null, null);
        model.getMoveDownAction().actionPerformed(null);
        assertEquals(1, group.indexOf("a"));
        assertEquals(1, model.getSelection().getMinSelectionIndex());
        assertEquals("a", ((DefaultItem) model.getItems().getElementAt(1)).getID());
        model.getRemoveAction().actionPerformed(null);
        assertEquals(2, group.getItemCount());
        assertEquals(-1, group.indexOf("a"));
        assertEquals(1, model.getSelection().getMinSelectionIndex());
        // The last item cannot move further down.
        assertFalse(model.getMoveDownAction().isEnabled());
    }

    @Test
    public void addedItemGoesAfterTheSelection() {
        ItemGroup group = group("a", "b");
        ItemGroupModel model = new ItemGroupModel(group, null, null, null);
        model.add(new DefaultItem("x"));
        assertEquals(1, group.indexOf("x"));
        assertEquals(1, model.getSelection().getMinSelectionIndex());
    }
}
