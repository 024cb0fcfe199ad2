package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.util.cmdline.a.CmdMethod;
import com.syvovio.qlib.intf.QIData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/** Feeds command lines to a runner or to the REPL and gathers what they print. */
public class CmdTestSupport {
    public static class NamedController extends CmdUtils.CmdControllerHelper {
        private final String mName;
        private CmdUtils.CmdRunner mRunner;

        public NamedController(String name) { mName = name; }

        @Override public String getName() { return mName; }
        @Override public void setRunner(CmdUtils.CmdRunner r) { mRunner = r; }
        @Override public CmdUtils.CmdRunner getRunner() { return mRunner; }

        @CmdMethod(cmd = "whoami", disc = "prints the runner name")
        public boolean whoami(QIData param, List<String> resultLog) {
            System.out.println("I am " + mName);
            return true;
        }
    }

    /** Runs each line as the REPL does: variables first, then the runner. */
    public static String exec(CmdUtils.CmdRunner r, String... lines) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            for (String line : lines) {
                String s = r.preHandleCommandVars(line);
                r.handleCommand(s, ArgUtils.handleArgVList(s), null);
            }
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /** Runs body with the given text as standard input and returns what it printed. */
    public static String withConsole(String input, Runnable body) {
        PrintStream old = System.out;
        InputStream oldIn = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            body.run();
        } finally {
            System.setOut(old);
            System.setIn(oldIn);
        }
        return buf.toString();
    }
}
