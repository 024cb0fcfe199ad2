/*
 * Unit tests for variable expansion between {{ and }} markers in QStringVarHandleUtil.handleVars,
 * and for path lookups in JsonVarUtil.findInVarPool. A variable is looked up through a handler, a
 * JSON object or both. The last handleVars flag chooses whether an unresolved marker is removed or
 * kept.
 */
package com.syvovio.qlib.JsonV;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataItemManager;
import org.junit.Test;

import static org.junit.Assert.*;

public class VarExpansionTest {
    private static final String[] SIGN = {"{{", "}}"};

    @Test
    public void handlerJsonNestedAndMisses() {
        // Handler keys include the leading $, and a null return means the handler does not know
        // the name.
        QStringVarHandler handler = key -> "$name".equals(key) ? "ann" : "$which".equals(key) ? "city" : null;
        QData json = QData.fromString("{\"city\":\"Oslo\",\"user\":{\"home\":{\"t\":\"y\"}}}");
        assertEquals("hi ann", QStringVarHandleUtil.handleVars("hi {{$name}}", handler, null, SIGN, true));
        // The handler does not know $city, so the JSON object supplies Oslo.
        assertEquals("in Oslo", QStringVarHandleUtil.handleVars("in {{$city}}", handler, json, SIGN, true));
        // Dotted names walk nested objects: user, then home, then t.
        assertEquals("tag y", QStringVarHandleUtil.handleVars("tag {{$user.home.t}}", null, json, SIGN, true));
        // Inner markers are resolved first: {{$which}} becomes city, leaving {{$city}}, which then
        // becomes Oslo.
        assertEquals("Oslo!", QStringVarHandleUtil.handleVars("{{${{$which}}}}!", handler, json, SIGN, true));
        assertEquals("[{{$nope}}]", QStringVarHandleUtil.handleVars("[{{$nope}}]", handler, json, SIGN, false));
        // With the flag true the unresolved marker is removed; with false it stays as written.
        assertEquals("[]", QStringVarHandleUtil.handleVars("[{{$nope}}]", handler, json, SIGN, true));
        // A value that holds a space comes back wrapped in single quotes.
        assertEquals("'a b'", QStringVarHandleUtil.handleVars("{{$s}}", k -> "a b", null, SIGN, true));
        // An opening marker with no closing of its own leaves the whole text unchanged, the inner
        // {{$b}} included.
        assertEquals("x {{$a{{$b}} y", QStringVarHandleUtil.handleVars("x {{$a{{$b}} y", handler, null, SIGN, true));
    }

    /**
     * The timeout fails the test if expansion with neither handler nor JSON never finishes.
     */
    @Test(timeout = 10000)
    public void noSourceKeepsTheMarker() {
        assertEquals("[{{$x}}]", QStringVarHandleUtil.handleVars("[{{$x}}]", null, null, SIGN, false));
    }

    @Test
    public void findInVarPool() {
        QDataItemManager<QData> pool = new QDataItemManager<>();
        // Pool keys carry the #default suffix, yet the lookups below name only $cfg or $rows.
        pool.putDataItem("$cfg#default", QData.fromString("{\"host\":\"h\",\"n\":{\"p\":1}}"));
        pool.putDataItem("$rows#default", QData.fromString("[{\"v\":\"first\"},{\"v\":\"second\"}]"));
        // size on an array gives its length, here 2.
        assertEquals(2, JsonVarUtil.findInVarPool(pool, "$rows.size"));
        assertEquals("h", JsonVarUtil.findInVarPool(pool, "$cfg.host"));
        assertEquals(1, JsonVarUtil.findInVarPool(pool, "$cfg.n.p"));
        assertEquals("second", JsonVarUtil.findInVarPool(pool, "$rows[1].v"));
        // An index past the end, or an unknown variable, gives null.
        assertNull(JsonVarUtil.findInVarPool(pool, "$rows[5].v"));
        assertNull(JsonVarUtil.findInVarPool(pool, "$none.x"));
        // Text without a leading $ comes back as it is.
        assertEquals("plain", JsonVarUtil.findInVarPool(pool, "plain"));
    }
}
