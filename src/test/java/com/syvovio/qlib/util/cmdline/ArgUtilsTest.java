/*
 * Parses command-line text into QIData parameters, reads positionals and options back out, and
 * checks that the parameters survive a round trip to text.
 */
package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.intf.QIData;
import org.junit.Test;

import static org.junit.Assert.*;

public class ArgUtilsTest {
    @Test
    public void parsesArgumentsAndRoundTripsQuoted() {
        // 'a b' stays one positional, -v is a bare flag, --mode takes the next word, and -n3
        // carries its value attached.
        QIData p = ArgUtils.handleArgVList("copy 'a b' -v --mode fast -n3 --title 'x y'");
        assertArrayEquals(new String[]{"copy", "a b"}, ArgUtils.getArgParamList(p));
        // A lone "-" counts as a positional, not as an option.
        assertArrayEquals(new String[]{"cat", "-"}, ArgUtils.getArgParamList(ArgUtils.handleArgVList("cat -")));
        assertTrue(ArgUtils.getArgBool(p, "v", false));
        assertEquals("fast", ArgUtils.getArgStr(p, "mode", null));
        assertEquals(3, ArgUtils.getArgInt(p, "n", 0));

        QIData back = ArgUtils.handleArgVList(ArgUtils.paramToCommandStr(p));
        assertArrayEquals(new String[]{"copy", "a b"}, ArgUtils.getArgParamList(back));
        assertEquals("fast", ArgUtils.getArgStr(back, "mode", null));
        // After the round trip the value of n comes back as the text "3".
        assertEquals("3", ArgUtils.getArgStr(back, "n", null));
        assertEquals("x y", ArgUtils.getArgStr(back, "title", null));
    }

    @Test
    public void paraCheckRefusesMissingArgument() {
        QIData p = ArgUtils.handleArgVList("only");
        // Each ';'-separated rule names a positional index; with only one positional, index 0
        // passes, index 1 fails, and an empty rule set passes.
        assertTrue(ArgUtils.checkGetParam(p, "0=need a name=x"));
        assertFalse(ArgUtils.checkGetParam(p, "0=need a name=x;1=need a value=y"));
        assertTrue(ArgUtils.checkGetParam(p, ""));
    }
}
