/*
 * Exercises QDataList as a list of QIData items. Items are added from JSON text, from value lists
 * and from plain text, then read by index, removed, sorted, searched by field, and walked in three
 * ways, one of which stops early.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.intf.QIData;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class QDataListTest {
    @Test
    public void appendGetRemoveSortSearchAndWalk() {
        QDataList list = new QDataList();
        list.appendItem("{\"name\":\"c\",\"v\":3}");
        // A value list adds one item per value, each under the field name, so this adds two items
        // and the count becomes 3.
        list.appendItem((QIData) QDataList.CreateDataListWithValList("name", "a", "b"));
        // Text that is not JSON becomes an item holding it under value.
        list.appendItem("plain");
        assertEquals(4, list.getItemCount());
        assertEquals("plain", list.getItem(3).getString("value"));
        // An index past the end gives null.
        assertNull(list.getItem(4));
        list.removeItem(3);
        // After the removal, index 2 is the second value-list item, with name b.
        assertEquals("b", list.getJsonFmtPropValues("[2].name"));

        // Items are fastjson JSONObjects, so the comparator casts them to read name.
        list.sort((x, y) -> ((com.alibaba.fastjson.JSONObject) x).getString("name")
                .compareTo(((com.alibaba.fastjson.JSONObject) y).getString("name")));
        assertArrayEquals(new String[]{"a", "b", "c"}, list.stringValueSets("name"));
        assertTrue(list.containsData("name", "b"));
        assertFalse(list.containsData("name", "z"));
        // An empty search value matches nothing.
        assertFalse(list.containsData("name", ""));

        List<String> seen = new ArrayList<>();
        // iterateData stops once the callback returns true, so it sees a and b and never reaches
        // c.
        list.iterateData(d -> { seen.add(d.getString("name")); return "b".equals(d.getString("name")); });
        assertEquals(2, seen.size());
        seen.clear();
        for (QIData d : list) seen.add(d.getString("name"));
        assertEquals("[a, b, c]", seen.toString());
        seen.clear();
        // forEach hands out plain objects, hence the cast to QIData.
        list.forEach(d -> seen.add(((QIData) d).getName()));
        assertEquals(3, seen.size());
    }
}
