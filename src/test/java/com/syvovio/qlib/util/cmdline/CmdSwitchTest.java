/*
 * Stores commands under a switch key and value, then checks that a matching switch runs the stored
 * command once and that clearing the key removes its commands.
 */
package com.syvovio.qlib.util.cmdline;

import org.junit.Test;

import static org.junit.Assert.*;

public class CmdSwitchTest {
    @Test
    public void switchRunsStoredCommandOnce() {
        CmdUtils.CmdRunner r = CmdUtils.buildCmdTable(new CmdTestSupport.NamedController("sw"));
        String out = CmdTestSupport.exec(r, "set speed fast", "switch_add mode fast echo going [[$speed]]",
                "switch_add mode @# whoami", "switch mode slow -k");
        assertTrue(out.contains("I am sw"));
        assertTrue(CmdTestSupport.exec(r, "switch mode fast").contains("going fast"));
        // The second identical switch prints nothing, so a stored command is used up once it has
        // run.
        assertFalse(CmdTestSupport.exec(r, "switch mode fast").contains("going"));

        // switch_clear removes the entry just added, so the following switch runs nothing.
        out = CmdTestSupport.exec(r, "switch_add mode fast echo going fast", "switch_clear mode", "switch mode fast");
        assertFalse(out.contains("going"));
    }
}
