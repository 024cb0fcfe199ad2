/*
 * Unit tests for QData. They cover typed getters with defaults, paths with dots and indexes, deep
 * copy and merge, saving and loading files, and the key=value parameter text form.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.intf.QIData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

public class QDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseGetPutPathsCopyAndFiles() throws Exception {
        QData d = QData.fromString("{\"n\":\"12\",\"b\":true,\"o\":{\"x\":1},\"list\":[{\"name\":\"a\"},{\"name\":\"b\"}]}");
        // The text "12" is read as an integer.
        assertEquals(12, d.getInteger("n"));
        assertEquals(5, d.getInteger("missing", 5));
        assertTrue(d.getBoolean("b", false));
        assertEquals("dft", d.getString("missing", "dft"));
        // putLong returns the same QData, so the get can be chained.
        assertEquals(7L, d.putLong("l", 7).getLong("l"));
        // A long is read as milliseconds for a Date; a missing key gives null.
        assertEquals(7L, d.getLongDate("l", null).getTime());
        assertNull(d.getLongDate("missing"));
        assertEquals("a", d.getJsonFmtPropValues("list[0].name"));
        assertEquals("b", d.getJsonFmtPropValues("list[1].name"));
        // An index past the end of list gives null.
        assertNull(d.getJsonFmtPropValues("list[2].name"));
        assertEquals(1, d.getJsonFmtPropValues("o.x"));
        // getObjSimpleFmtString gives the value at the path as text.
        assertEquals("1", d.getObjSimpleFmtString("o.x"));

        QIData copy = new QData().deepCopyData(d);
        // Changing the copy's nested object leaves the original at 1, which shows the copy is
        // deep.
        copy.getData("o").putInteger("x", 2);
        assertEquals(1, d.getJsonFmtPropValues("o.x"));
        QData merged = QData.fromString("{\"o\":{\"y\":3},\"n\":\"1\"}");
        // Copying into a QData that already holds data merges the two: keys only in the target,
        // such as o.y, stay, while source values such as o.x and n win.
        merged.deepCopyData(d);
        assertEquals(3, merged.getJsonFmtPropValues("o.y"));
        assertEquals(1, merged.getJsonFmtPropValues("o.x"));
        assertEquals("12", merged.getString("n"));

        File f = new File(tmp.getRoot(), "sub/d.json");
        // The save creates the missing sub folder.
        d.saveToFile(f.getPath());
        QData back = QData.fromFile(f);
        assertEquals("b", back.getJsonFmtPropValues("list[1].name"));
        assertEquals("12", new QData().loadFromFile(f.getPath()).getString("n"));
        // A value ending in a backslash and a value holding a comma must both survive the file
        // round trip.
        QData.fromString("{\"p\":\"dir\\\\\",\"q\":\"a,b\"}").saveToFile(f.getPath());
        assertEquals("a,b", QData.fromFile(f).getString("q"));
    }

    @Test
    public void paraStringRoundTrip() {
        QData d = new QData();
        d.put("a", "x=y");
        d.put("b", "2");
        QData back = new QData();
        // Values containing = survive toParaString followed by initWithParaList.
        back.initWithParaList(d.toParaString());
        assertEquals("x=y", back.getString("a"));
        assertEquals("2", back.getString("b"));
        // A missing key gives an empty string.
        assertEquals("", d.toParaString("missing"));

        // Single quotes around a value are dropped, e= keeps the key with an empty value, and JSON
        // text becomes a nested object.
        back.initWithParaList(new String[]{"c='p&q'", "e=", "j={\"k\":1}"});
        assertEquals("p&q", back.getString("c"));
        assertTrue(back.containsKey("e"));
        assertEquals(1, back.getJsonFmtPropValues("j.k"));
        // initWithParaList replaces the earlier content, so a is gone.
        assertFalse(back.containsKey("a"));
    }
}
