/*
 * Runs the example command-line app in-process, with scripted console input and a temporary root
 * passed by -r. It then checks the greeting, the variable echo, the root path, the config read
 * from cfg/qlib.json, and that the store command saved its value to _saveVar.json under the root.
 */
package com.syvovio.qlib.example;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.cmdline.CmdTestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

public class QCmdAppExampleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsFromRootPathAndRunsSession() throws Exception {
        String root = tmp.getRoot().getCanonicalPath();
        StringUtils.writeStringToFile(root + "/cfg/qlib.json", "{\"greeting\":{\"text\":\"hi\"}}");
        // Each input line is one command, and the closing quit ends the session so main returns.
        // {{$x}} expands to the 42 set just before it.
        String out = CmdTestSupport.withConsole("hello you\nset x 42\necho {{$x}}\nstore k v\nattach w a\nquit\n",
                () -> QCmdAppExample.main(new String[]{"-r", root}));
        assertTrue(out.contains("Hello, you!"));
        assertTrue(out.contains(":42"));
        assertEquals(root, QConfig.getRootPath());
        assertEquals("hi", QConfig.cfgGetString("greeting.text"));
        assertEquals("v", QData.fromFile(new File(root, "_saveVar.json")).getString("k"));
    }
}
