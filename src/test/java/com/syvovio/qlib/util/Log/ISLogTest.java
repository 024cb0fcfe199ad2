/*
 * Tests ISLog's key filters, its callback and list sink, and its file output, plus the dated file
 * names from ISLogReseter. The screen helper swaps System.out for a buffer so console output can
 * be checked.
 */
package com.syvovio.qlib.util.Log;

import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.file.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class ISLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Restoring System.out in a finally keeps a failing runnable from leaving output redirected
     * for later tests.
     */
    private static String screen(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try { r.run(); } finally { System.setOut(old); }
        return buf.toString();
    }

    @Test
    public void filtersResultListsCallbacksAndFiles() throws Exception {
        String fn = new File(tmp.getRoot(), "x/test.log").getPath();
        // Folder x does not exist beforehand, so writing the first line must create it; the file
        // is read back at the end.
        ISLog.setLogFileName(fn);
        ISLog.SimpleLogging("first line");
        ISLog.setLogFileName(fn);

        List<String> seen = new ArrayList<>();
        ISLog.setLoggedCallback(seen::add);
        // net is shown, ui is left out by the show list, db is hidden by the hide list, and
        // "a:net" matches through its last colon-separated part.
        ISLog.setLogKeys("net,db");
        ISLog.setNoLogKeys("db");
        String out = screen(() -> {
            ISLog.Log("net", "shown");
            ISLog.Log("ui", "hidden by the show list");
            ISLog.Log("db", "hidden by the hide list");
            ISLog.Log("a:net", "shown by its last part");
        });
        assertTrue(out.contains("<       net>shown"));
        assertTrue(out.contains("shown by its last part"));
        assertFalse(out.contains("hidden"));
        // Only the two shown lines reach the callback.
        assertEquals(2, seen.size());
        // A null show list together with an empty hide list turns filtering off.
        ISLog.setLogKeys(null);
        ISLog.setNoLogKeys("");
        assertTrue(screen(() -> ISLog.Log("ui", "now shown")).contains("now shown"));

        List<String> result = new ArrayList<>();
        // The list form appends to the list and prints nothing, yet the line still goes to the
        // file.
        assertEquals("", screen(() -> ISLog.SimpleLogging(result, "to the list")));
        assertEquals("[to the list]", result.toString());
        String file = StringUtils.readStringFromFile(fn);
        assertTrue(file.contains("shown by its last part"));
        assertTrue(file.contains("to the list"));
    }

    @Test
    public void reseterDatesTheFileName() {
        // A null first argument builds the name under the base log dir, in islog/year/year-month,
        // as the prefix plus a date suffix and ".log".
        ISLogReseter.resetLogFileNameWithPrefix(null, "app_");
        String expected = FileUtils.contactPath(ISLog.getBaseLogDir(), "islog",
                TimeUtils.getNowDateString("yyyy"), TimeUtils.getNowDateString("yyyy-MM"), "app_" + TimeUtils.getNowDateFileSuffix() + ".log");
        assertEquals(expected, ISLog.logFilename);
        ISLogReseter.resetLogFileNameWithPrefix(null, "next_");
        assertTrue(ISLog.logFilename.endsWith("next_" + TimeUtils.getNowDateFileSuffix() + ".log"));
        // Cancels the reseters this test started.
        ISLogReseter.cancelAllReseters();
    }
}
