/*
 * Checks a map that keeps named lists of QData entries. Appending an entry whose name is already
 * in the list replaces that entry in its slot instead of adding another. Entries are found by
 * name, by any key with an optional matcher, or by a dotted path with an index, and removal by
 * name drops the entry.
 */
package com.syvovio.qlib;

import org.junit.Test;

import static org.junit.Assert.*;

public class QNameMapDataTest {
    @Test
    public void appendReplaceFindRemoveByName() {
        QNameMapData m = new QNameMapData();
        m.appendDataToNamedList("items", (QData) new QData().setName("a").putInteger("v", 1));
        m.appendDataToNamedList("items", (QData) new QData().setName("b").putInteger("v", 2));
        m.appendDataToNamedList("items", (QData) new QData().setName("a").putInteger("v", 3));
        // There are three appends but only two entries, because the second "a" replaced the first
        // one.
        assertEquals(2, m.getJsonArray("items").size());
        assertEquals(3, m.findDataByNameInList("items", "a", true).getInteger("v"));
        // The replacing append keeps "a" at index 0, ahead of "b".
        assertEquals("a", m.getJsonFmtPropValues("items[0].name"));
        assertEquals(2, m.findDataByKeyInList("items", "v", 2, null, null, false).getInteger("v"));
        // The matcher gets the stored value first and the target second, so a case-insensitive
        // compare finds "b" from "B".
        assertEquals("b", m.findDataByKeyInList("items", "name", "B",
                (v, t) -> ((String) v).equalsIgnoreCase((String) t), null, false).getName());
        // A null target value finds nothing.
        assertNull(m.findDataByKeyInList("items", "name", null, null, null, false));
        assertEquals("b", m.findDataByNameInList("items", "B", (v, t) -> ((String) v).equalsIgnoreCase((String) t), null).getName());

        m.removeFromNamedList("items", "a");
        assertEquals(1, m.getJsonArray("items").size());
        assertNull(m.findDataByNameInList("items", "a", true));
        assertNotNull(m.findDataByNameInList("items", "b", true));

        // Fresh maps show that a replacing append overwrites slot 0 without disturbing another
        // map's entry.
        QNameMapData first = new QNameMapData();
        QNameMapData second = new QNameMapData();
        first.appendDataToNamedList("items", (QData) new QData().setName("a").putInteger("v", 1));
        second.appendDataToNamedList("items", (QData) new QData().setName("a").putInteger("v", 1));
        second.appendDataToNamedList("items", (QData) new QData().setName("a").putInteger("v", 2));
        assertEquals(1, first.getJsonFmtPropValues("items[0].v"));
        assertEquals(2, second.getJsonFmtPropValues("items[0].v"));
        assertEquals(1, first.findDataByNameInList("items", "a", true).getInteger("v"));
    }
}
