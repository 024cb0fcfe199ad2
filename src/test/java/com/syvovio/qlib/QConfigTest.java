/*
 * Unit tests for QConfig. They cover the values from qlib_test.json on the class path, a file
 * loaded over them, and the typed getters with their defaults. They also cover loadActiveConfigs,
 * which loads every json file under a folder into a map and then follows later file changes. The
 * first test reads class-path values before its own loadConfig call replaces some of them.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

/** The class-path root holds qlib_test.json (timeouts and the db block). */
public class QConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void classPathThenLoadedFileAndGetters() {
        // Before any load, only the class-path file supplies values.
        assertEquals("127.0.0.1", QConfig.cfgGetString("db.host"));
        assertEquals(3306, QConfig.cfgGetInteger("db.port", 0));
        String fn = new File(tmp.getRoot(), "app.json").getPath();
        StringUtils.writeStringToFile(fn, "{\"db\":{\"host\":\"h2\"},\"app\":{\"n\":\"5\",\"flag\":\" TRUE \",\"name\":\"x\",\"sub\":{\"k\":1}},"
                + "\"flat.num\":7,\"flat.bool\":true,\"flat.key\":\"fv\"}");
        // The loaded file's db block holds only host, and afterwards db.port is missing, so the
        // whole db block is replaced while timeoutConfig from the class path remains.
        QConfig.loadConfig(fn);
        assertEquals("h2", QConfig.cfgGetString("db.host"));
        // Without a default, a missing integer gives -1.
        assertEquals(-1, QConfig.cfgGetInteger("db.port"));
        assertEquals(300, QConfig.cfgGetInteger("timeoutConfig.qd_check_gap", 0));

        // The text "5" is read as the integer 5.
        assertEquals(5, QConfig.cfgGetInteger("app.n", 0));
        // A top-level key that itself contains dots, such as flat.num, is found as well as nested
        // paths.
        assertEquals(7, QConfig.cfgGetInteger("flat.num", 0));
        assertEquals(9, QConfig.cfgGetInteger("app.none", 9));
        // The text " TRUE " counts as true, with spaces and case ignored.
        assertTrue(QConfig.cfgGetBoolean("app.flag", false));
        assertTrue(QConfig.cfgGetBoolean("flat.bool", false));
        assertTrue(QConfig.cfgGetBoolean("app.none", true));
        assertEquals("x", QConfig.cfgGetString("app.name"));
        assertEquals("fv", QConfig.cfgGetString("flat.key"));
        // The two-argument form is expected to give "d" here, although app.name holds "x".
        assertEquals("d", QConfig.cfgGetString("app.name", "d"));
        assertEquals(1, QConfig.cfgGetConfigData("app.sub").getInteger("k"));
        // cfgGetConfigData gives a QData only for an object; a text value gives null.
        assertNull(QConfig.cfgGetConfigData("app.name"));
        assertEquals("x", QConfig.cfgGetConfigData("app").getString("name"));
    }

    @Test
    public void activeConfigsLoadReloadAndRemove() throws Exception {
        File dir = tmp.getRoot().getCanonicalFile();
        StringUtils.writeStringToFile(dir + "/a.json", "{\"v\":1}");
        StringUtils.writeStringToFile(dir + "/sub/b.json", "{\"v\":2}");
        Map<String, QData> cfgs = new ConcurrentHashMap<>();
        List<String> calls = new CopyOnWriteArrayList<>();
        // Keys are file names without extension, found in subfolders too, so sub/b.json becomes b;
        // the handler hears a reload for each file at the first load.
        QConfig.loadActiveConfigs(cfgs, dir.getPath(), "json", new QConfig.QConfigFileModifyHandler() {
            public void configFileRemoved(String key, File f) { calls.add("removed:" + key); }
            public void configFileReload(String key, File f) { calls.add("reload:" + key); }
        });
        assertEquals(2, cfgs.get("b").getInteger("v"));
        assertTrue(calls.contains("reload:a") && calls.contains("reload:b"));
        Thread.sleep(300);

        StringUtils.writeStringToFile(dir + "/sub/b.json", "{\"v\":3}");
        // The watcher, not this thread, updates the map, so the check polls for up to 5000 ms.
        assertTrue(Waits.waitUntil(5000, () -> cfgs.get("b").getInteger("v") == 3));
        // A change fires reload again for that key, so there are at least two in all.
        assertTrue(calls.stream().filter("reload:b"::equals).count() >= 2);
        Thread.sleep(400);

        assertTrue(new File(dir, "a.json").delete());
        // Deleting a file removes its key and calls configFileRemoved, while the other file's key
        // stays.
        assertTrue(Waits.waitUntil(5000, () -> !cfgs.containsKey("a")));
        assertTrue(calls.contains("removed:a"));
        assertTrue(cfgs.containsKey("b"));
    }
}
