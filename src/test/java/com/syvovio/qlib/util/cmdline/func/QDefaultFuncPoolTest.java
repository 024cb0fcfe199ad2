/*
 * Calls the built-in functions of the default function pool through "name:arg,arg" keys.
 */
package com.syvovio.qlib.util.cmdline.func;

import org.junit.Test;

import static org.junit.Assert.*;

public class QDefaultFuncPoolTest {
    @Test
    public void functionsTakeTheirArguments() {
        QDefaultFuncPool pool = new QDefaultFuncPool("func");
        assertEquals(7, pool.getVar("add:3,4"));
        // From 1 up to but not including 3 gives "el"; a reversed range gives an empty string.
        assertEquals("el", pool.getVar("subStr:hello,1,3"));
        assertEquals("", pool.getVar("subStr:hello,3,1"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", pool.getVar("strMd5:abc"));
        // The second argument cuts the digest to its first 8 characters.
        assertEquals("90015098", pool.getVar("strMd5:abc,8"));
        // The quotes keep "a,b" as one argument.
        assertEquals("a,b", pool.getVar("subStr:'a,b',0"));
        assertEquals(true, pool.getVar(">:5,x"));
        String rand = (String) pool.getVar("randStr:40");
        assertTrue(rand.matches("[A-Za-z0-9]{40}"));
        // An unknown function name yields null.
        assertNull(pool.getVar("nofunc:1"));
    }
}
