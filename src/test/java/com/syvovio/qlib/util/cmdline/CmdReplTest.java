/*
 * Drives the interactive command loop from scripted standard input and checks the greetings, help
 * listing, log output, unknown-command message and quit text it prints.
 */
package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.example.QCmdAppExample;
import org.junit.Test;

import static org.junit.Assert.*;

public class CmdReplTest {
    @Test
    public void replRunsBoundCommandsHelpAndHistory() {
        CmdUtils.appendController(new QCmdAppExample.ExampleController());
        String out = CmdTestSupport.withConsole("hello you\nhello\n1\nsleep 60\necho done\n2\nhelp\nhelp all\nnocmd\nquit\n",
                () -> CmdUtils.run(false, new QData(), null));
        // Splitting with limit -1 keeps trailing empty pieces, so the number of greetings is the
        // piece count minus one.
        assertEquals(3, out.split("Hello, you!", -1).length - 1);
        assertTrue(out.contains("Command Availables"));
        assertTrue(out.contains("hello\t:\tSay hello"));
        assertTrue(out.contains("quitAll\t:\t"));
        assertTrue(out.contains("[LOG@DftCmdCtr]:done"));
        assertTrue(out.contains("No command handler found:nocmd"));
        assertTrue(out.contains("is quitting"));

        CmdUtils.appendController(new QCmdAppExample.ExampleController());
        // This input ends without a quit line, yet the runner is still expected to report that it
        // is quitting.
        out = CmdTestSupport.withConsole("hello end\n", () -> CmdUtils.run(false, new QData(), null));
        assertTrue(out.contains("Hello, end!") && out.contains("is quitting"));
    }
}
