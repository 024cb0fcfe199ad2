/*
 * Registers several named controllers with CmdUtils and drives their runners to list, switch,
 * release and quit runners, route a command to the active runner and request a restart.
 */
package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class CmdRunnersTest {
    @Test
    public void severalRunnersSwitchReleaseAndQuit() throws Exception {
        CmdTestSupport.NamedController a = new CmdTestSupport.NamedController("a");
        CmdTestSupport.NamedController b = new CmdTestSupport.NamedController("b");
        CmdUtils.appendController(a);
        CmdUtils.appendController(b);
        // "rr" lists the runners with a star on the active one; shifting to b twice reports that
        // it is already active, and an unknown name is refused.
        String out = CmdTestSupport.exec(a.getRunner(), "rr", "shift b", "shift b", "shift nobody");
        assertTrue(out.contains("*a @ App"));
        assertTrue(out.contains("Runner switched to :b"));
        assertTrue(out.contains("Target is already active : b"));
        assertTrue(out.contains("Runner not exists : nobody"));
        // A runner built with buildCmdTable alone, without appendController, refuses "rr".
        assertTrue(CmdTestSupport.exec(CmdUtils.buildCmdTable(new CmdTestSupport.NamedController("x")), "rr")
                .contains("Cannot run in not-server runner"));

        List<String> log = new ArrayList<>();
        // An unknown command still returns true; the message goes into the result log.
        assertTrue(a.getRunner().handleCommandForResult("nocmd", new QData(), log));
        assertTrue(log.contains("No command handler found:"));
        // --onactive sends the command to the active runner, which is b after the shift.
        assertTrue(CmdTestSupport.exec(a.getRunner(), "whoami --onactive").contains("I am b"));

        // This controller returns true from stopController, and its runner is expected to stay
        // active after "release keep".
        CmdTestSupport.NamedController keep = new CmdTestSupport.NamedController("keep") {
            @Override public boolean stopController(QIData p, List<String> l) { return true; }
        };
        CmdUtils.appendController(keep);
        CmdTestSupport.exec(a.getRunner(), "release keep");
        assertTrue(keep.getRunner().isActive());

        out = CmdTestSupport.exec(a.getRunner(), "release b");
        assertTrue(out.contains("Runner released :b"));
        assertFalse(b.getRunner().isActive());

        // The loop runs in server mode on its own thread; the 200 ms sleep lets it start before
        // quitAll, and the 5 s join limits how long the test waits for it to end.
        Thread bg = new Thread(() -> CmdUtils.run(true, new QData(), null));
        bg.start();
        Thread.sleep(200);
        CmdTestSupport.exec(a.getRunner(), "quitAll");
        bg.join(5000);
        assertFalse(bg.isAlive());
        assertFalse(a.getRunner().isActive());

        CmdTestSupport.NamedController c = new CmdTestSupport.NamedController("c");
        CmdUtils.appendController(c);
        // The restart request sets the static CmdUtils flags, with a wait of 10 from -t, and makes
        // runner c inactive.
        CmdTestSupport.exec(c.getRunner(), "restart -t 10");
        assertTrue(CmdUtils.gmbIsRestarting);
        assertEquals(10, CmdUtils.gmiWaitTimes);
        assertFalse(c.getRunner().isActive());
    }
}
