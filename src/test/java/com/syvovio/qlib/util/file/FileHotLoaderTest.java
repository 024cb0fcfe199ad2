/*
 * Checks that QFileHotLoader tells a registered watcher when a watched file is created, changed or
 * deleted, and that watching can be turned on again after every watcher is cleared.
 */
package com.syvovio.qlib.util.file;

import com.syvovio.qlib.util.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

public class FileHotLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls for up to 100 × 100 ms, about 10 s, and returns quietly on timeout, so the assertion
     * that follows is what fails.
     */
    private static void waitFor(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) Thread.sleep(100);
    }

    @Test
    public void createModifyDeleteReachWatcher() throws Exception {
        // The canonical path gives the watched name and the expected event strings the same
        // spelling.
        File dir = tmp.getRoot().getCanonicalFile();
        File f = new File(dir, "a.json");
        // The callbacks can fire on another thread while the test reads the list.
        final List<String> events = new CopyOnWriteArrayList<>();
        QFileHotLoader.HotLoaderWatcher watcher = new QFileHotLoader.HotLoaderWatcher() {
            public void reloadWatchingFile(String fileName) { events.add("load:" + fileName); }
            public void onWatchingFileRemoved(String fileName) { events.add("del:" + fileName); }
        };
        // The directory must be watched before a file watcher is added in it.
        assertTrue(QFileHotLoader.activePathWatching(dir.getAbsolutePath(), true));
        QFileHotLoader.appendFileWatcher(f.getAbsolutePath(), watcher);
        StringUtils.writeStringToFile(f.getAbsolutePath(), "{}");
        waitFor(events, 1);
        assertEquals("load:" + f.getAbsolutePath(), events.get(0));
        // Each change is made only after a half-second pause since the one before it.
        Thread.sleep(500);
        StringUtils.writeStringToFile(f.getAbsolutePath(), "{\"a\":1}");
        waitFor(events, 2);
        assertEquals("load:" + f.getAbsolutePath(), events.get(1));
        Thread.sleep(500);
        assertTrue(f.delete());
        waitFor(events, 3);
        // Only the last event is checked, so any extra load events before the delete do not fail
        // the test.
        assertEquals("del:" + f.getAbsolutePath(), events.get(events.size() - 1));
        QFileHotLoader.clearAllWatcher();

        // Watching starts again after a clear.
        assertTrue(QFileHotLoader.activePathWatching(dir.getAbsolutePath(), true));
        QFileHotLoader.appendFileWatcher(f.getAbsolutePath(), watcher);
        StringUtils.writeStringToFile(f.getAbsolutePath(), "{}");
        waitFor(events, 4);
        assertEquals("load:" + f.getAbsolutePath(), events.get(events.size() - 1));
        QFileHotLoader.clearAllWatcher();
    }
}
