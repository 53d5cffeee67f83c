/*
 * Loads the item catalogue that ships with the app, through a Robolectric application context, and
 * checks lookups by id. The cases cover an exact id, ids inside one entry's range, ids just past
 * that range, and an id below the first entry, where get returns null.
 */
package com.bridator.prototype;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemCatalogTest {
    static ItemCatalog catalog() throws Exception { return new ItemCatalog(RuntimeEnvironment.getApplication()); }

    @Test public void loadsShippedItems() throws Exception {
        ItemCatalog.Entry e = catalog().get(10);
        assertEquals("Miecz", e.name);
        assertEquals("icons/item-10.png", e.icon);
        assertEquals("1/0/2/10", e.type + "/" + e.subtype + "/" + e.size + "/" + e.range);
        // The sword's two values are 15 and 19.
        assertArrayEquals(new int[] {15, 19}, e.values);
    }

    @Test public void getFindsExactId() throws Exception {
        assertEquals(7, catalog().get(27004).values[0]);
    }

    @Test public void getCoversTheRangeAndNothingPastIt() throws Exception {
        ItemCatalog c = catalog();
        // Ids 10 to 19 all resolve to the sword entry, and 20 does not.
        assertEquals("Miecz", c.get(19).name);
        assertNull(c.get(20));
        // 27002 has no entry even though 27004 does, so gaps between entries give null.
        assertNull(c.get(27002));
    }

    @Test public void getGivesNullBelowTheFirstId() throws Exception {
        assertNull(catalog().get(9));
    }
}
