/*
 * Checks the ListAppender string-array helpers and the OrderListUtil walks over QData items that
 * are sorted by an optional integer "order" field.
 */
package com.syvovio.qlib.util;

import com.syvovio.qlib.QData;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class OrderingTest {
    @Test
    public void arraysAndOrderedWalks() {
        String[] ab = {"a", "b"};
        assertArrayEquals(new String[]{"x", "a", "b"}, ListAppender.StringAppender.ListPreAppend(ab, "x"));
        // The later assertions still start from {"a","b"}, so each helper is expected to return a
        // new array and leave ab as it was.
        assertArrayEquals(new String[]{"a", "b", "x", "y"}, ListAppender.StringAppender.ListAppend(ab, "x", "y"));
        assertArrayEquals(new String[]{"b"}, ListAppender.StringAppender.ListPreRemove(ab, 1));
        assertArrayEquals(new String[]{"a"}, ListAppender.StringAppender.ListRemove(ab, 1));
        // A count of 5 is larger than the array length of 2, and it is expected to give an empty
        // array rather than an error.
        assertEquals(0, ListAppender.StringAppender.ListRemove(ab, 5).length);

        // "low" (3) comes before both 5s, the two 5s keep their list order, and "none" has no
        // order key, so it is walked last.
        List<QData> items = Arrays.asList(item("first", 5), item("low", 3), item("second", 5), item("none", -1));
        List<String> walk = new ArrayList<>();
        assertTrue(OrderListUtil.orderedListAccess(items, "order", true, d -> walk.add(d.getName())));
        assertEquals("[low, first, second, none]", walk.toString());
        walk.clear();
        assertTrue(OrderListUtil.reversOrderedListAccess(items, "order", true, d -> walk.add(d.getName())));
        assertEquals("[none, second, first, low]", walk.toString());
        walk.clear();
        // The callback returns false on "first", so the walk stops there and reports false.
        assertFalse(OrderListUtil.orderedListAccess(items, "order", true, d -> walk.add(d.getName()) && !"first".equals(d.getName())));
        assertEquals("[low, first]", walk.toString());
        assertTrue(OrderListUtil.listAccess(items, d -> false, false));
    }

    /**
     * A negative order leaves the "order" key out entirely.
     */
    private static QData item(String name, int order) {
        QData d = new QData();
        d.setName(name);
        if (order >= 0) d.putInteger("order", order);
        return d;
    }
}
