package com.syvovio.qlib;

import org.junit.Test;

import static org.junit.Assert.*;

public class QDataTest {
    @Test
    public void paraStringRoundTrip() {
        QData d = new QData();
        d.put("a", "x=y");
        d.put("b", "2");
        String para = d.toParaString();
        QData back = new QData();
        back.initWithParaList(para);
        assertEquals("x=y", back.getString("a"));
        assertEquals("2", back.getString("b"));

        back.initWithParaList(new String[]{"c='p&q'", "e="});
        assertEquals("p&q", back.getString("c"));
        assertTrue(back.containsKey("e"));
        assertFalse(back.containsKey("a"));
    }
}
