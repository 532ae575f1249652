package beldetia.marvin.uif.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultItemGroupTest {

    @Test
    public void itemOfTheSameGroupIsMovedToTheEnd() {
        DefaultItemGroup group = new DefaultItemGroup("g");
        DefaultItem a = new DefaultItem("a");
        group.add(a);
        group.add(new DefaultItem("b"));
        group.add(a);
        assertEquals(2, group.getItemCount());
        assertEquals(1, group.indexOf("a"));
        assertEquals(group, a.getParent());
    }
}
