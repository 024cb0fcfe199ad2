/*
 * Tests the untimed maps. QSimpleTypedMap uses composed key$type keys, declared types and a size
 * limit. QSimpleMultiKeyDataMap indexes one object by two fields, and QSizedMap caps its entries.
 * QMapList keeps a list of items per key, and DataUtils reads the first entry of a map.
 */
package com.syvovio.qlib.exmap;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.exmap.common.QMapList;
import com.syvovio.qlib.exmap.common.QSizedMap;
import com.syvovio.qlib.exmap.typed.QSimpleTypedMap;
import com.syvovio.qlib.exmap.typed.multi.QSimpleMultiKeyDataMap;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.DataUtils;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.*;

public class TypedMapsTest {
    @Test
    public void typedMapComposedKeysTypesAndLimit() {
        // "vip" is named in the type list at construction.
        QSimpleTypedMap<String> m = new QSimpleTypedMap<>(new String[]{"vip"}, true);
        // Qput returns the previous value, null for a new key; "k$vip" splits into key k and type
        // vip.
        assertNull(m.Qput("k$vip", "a"));
        assertEquals("a", m.Qget("vip", "k"));
        assertEquals("a", m.Qget("k$vip"));
        assertNull(m.Qput("plain", "b"));
        assertEquals("b", m.Qget("plain"));
        assertTrue(m.QkeySet().contains("plain"));
        // Putting to an existing type and key returns the old "a" and keeps the size at 2.
        assertEquals("a", m.Qput("vip", "k", "c"));
        assertEquals(2, m.Qsize());
        // "tmp" is not in the declared list, yet storing under it creates the type, and removing
        // its only entry drops the type again.
        m.Qput("x$tmp", "t");
        assertTrue(m.QcontainsType("tmp"));
        assertEquals("t", m.Qremove("x$tmp"));
        assertFalse(m.QcontainsType("tmp"));
        assertEquals(2, m.Qsize());
        // An empty key is refused: Qput returns null, and nothing is stored or changed.
        assertNull(m.Qput("vip", "", "lost"));
        assertEquals("c", m.Qget("vip", "k"));
        assertEquals(2, m.Qsize());
        assertTrue(m.QaddType("vip"));
        assertEquals("c", m.Qget("vip", "k"));
        // A type that contains the $ separator is refused too, so "a$b" never becomes a type.
        assertNull(m.Qput("a$b", "k", "z"));
        assertFalse(m.QcontainsType("a$b"));

        // With limit 1 and type "t", a put of a new key into the full map returns the value it was
        // given and stores nothing. An existing key is still replaced and returns its old value.
        QSimpleTypedMap<String> small = new QSimpleTypedMap<>(1, "t");
        small.Qput("t", "a", "1");
        assertEquals("new", small.Qput("t", "b", "new"));
        assertNull(small.Qget("t", "b"));
        assertEquals("1", small.Qput("t", "a", "2"));
        assertEquals("2", small.Qget("t", "a"));
        assertTrue(small.QisFull());
    }

    @Test
    public void multiKeyMapByEitherKey() {
        // Both the "id" and "phone" fields index each entry.
        QSimpleMultiKeyDataMap<QIData> m = new QSimpleMultiKeyDataMap<>("id", "phone");
        QIData a = new QData().putString("id", "1").putString("phone", "555");
        m.Qput(a);
        assertSame(a, m.Qget("555"));
        assertSame(a, m.Qget("1"));
        assertEquals(1, m.Qsize());
        QIData noPhone = new QData().putString("id", "2");
        m.Qput(noPhone);
        // An object with no phone gets a five-character alphanumeric phone written into it.
        assertTrue(noPhone.getString("phone").matches("[A-Za-z0-9]{5}"));
        assertEquals(2, m.Qsize());
        // The new object with id 1 replaces a, so phone 555 no longer finds anything and the size
        // stays at 2.
        m.Qput(new QData().putString("id", "1").putString("phone", "777"));
        assertNull(m.Qget("555"));
        assertEquals(2, m.Qsize());
        m.Qremove(new QData().putString("id", "9"));
        assertEquals(2, m.Qsize());
        // Removing by the phone key also drops the entry from the id index.
        assertNotNull(m.Qremove("777"));
        assertNull(m.Qget("1"));
        assertEquals(1, m.Qsize());
        // The next object, id 2 with phone 444, collides with id 4 by phone and with the phoneless
        // object by id, so both go and one entry is left.
        m.Qput(new QData().putString("id", "4").putString("phone", "444"));
        m.Qput(new QData().putString("id", "2").putString("phone", "444"));
        assertNull(m.Qget("4"));
        assertEquals(1, m.Qsize());
    }

    @Test
    public void sizedMapListAndDataUtils() {
        // Built with 10, the map holds 100 entries after 120 puts, and k100 onward are not stored.
        QSizedMap<Integer> sm = new QSizedMap<>(10);
        for (int i = 0; i < 120; i++) sm.put("k" + i, i);
        assertEquals(100, sm.size());
        assertNull(sm.get("k100"));
        // A full map also refuses new keys through computeIfAbsent and compute, returning null and
        // storing nothing.
        assertNull(sm.computeIfAbsent("new", k -> 1));
        assertNull(sm.compute("new", (k, v) -> 1));
        assertEquals(100, sm.size());

        QMapList<String> ml = new QMapList<>();
        // appendItems adds the item under each key. The lists keep order and duplicates, so "a"
        // becomes x, y, x.
        ml.appendItems(new String[]{"a", "b"}, "x");
        ml.appendItem("a", "y");
        ml.appendItem("a", "x");
        assertArrayEquals(new String[]{"x", "y", "x"}, ml.getObjectList("a", String.class));
        // removeItem drops only one "x" from "a". Removing the only item under "b" removes the
        // key, after which getObjectList returns null.
        ml.removeItem("a", "x");
        assertEquals(2, ml.getObjectList("a", String.class).length);
        ml.removeItem("b", "x");
        assertFalse(ml.containsKey("b"));
        assertNull(ml.getObjectList("b", String.class));

        DataUtils<Integer> du = new DataUtils<>();
        // Singleton maps have one entry each, so the first key and value are known; a null map
        // gives null.
        assertEquals("one", du.getFirstKey(Collections.singletonMap("one", 1)));
        assertEquals(Integer.valueOf(1), du.getFirstValue(Collections.singletonMap("one", 1)));
        assertNull(du.getFirstValue(null));
    }
}
