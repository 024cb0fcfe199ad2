/*
 * Registers a folder, and in subfolder mode each folder below it, with one WatchService, then
 * turns its events into calls on a FileActionCallback. Registration happens in the constructor and
 * again for folders created later, so the watch grows with the tree. run loops on the blocking
 * take and returns once closeWatch has closed the service from another thread.
 */
package com.syvovio.qlib.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches a folder (and with subDir every folder below it) and hands create, modify and delete
 * events to a callback. run() blocks until closeWatch is called.
 */
public class FileWatcher {
    public interface FileActionCallback {
        void delete(File file);
        void modify(File file);
        void create(File file);
    }

    private final WatchService mWatchService;
    private final boolean mbSubDir;
    private final FileActionCallback mCallback;

    public FileWatcher(File dir, boolean subDir, FileActionCallback callback) throws IOException {
        // One service serves all registered folders; each folder gets its own key, and the key's
        // watchable tells which folder an event came from.
        mWatchService = FileSystems.getDefault().newWatchService();
        mbSubDir = subDir;
        mCallback = callback;
        register(dir);
    }

    private void register(File dir) throws IOException {
        dir.toPath().register(mWatchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        if (!mbSubDir) return;
        // Walks the tree depth first at start; each folder needs its own registration because a
        // WatchService reports only direct children.
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs != null)
            for (File sub : subs) register(sub);
    }

    public void run() throws InterruptedException {
        while (true) {
            WatchKey key;
            try {
                // take blocks until a key has events; closing the service wakes it with
                // ClosedWatchServiceException, which ends run.
                key = mWatchService.take();
            } catch (ClosedWatchServiceException e) {
                return;
            }
            Path dir = (Path) key.watchable();
            for (WatchEvent<?> event : key.pollEvents()) {
                // Overflow means events were lost; it names no file, so it is skipped.
                if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue;
                // The event context is a name relative to the watched folder, so it is resolved
                // against that folder to get the full path.
                File file = dir.resolve((Path) event.context()).toFile().getAbsoluteFile();
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                    // A new subfolder is registered before the callback, so changes inside it are
                    // reported from then on.
                    if (mbSubDir && file.isDirectory()) {
                        try {
                            register(file);
                        } catch (IOException e) {
                            // A folder removed at once is not watched.
                        }
                    }
                    mCallback.create(file);
                } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                    mCallback.modify(file);
                } else {
                    // Any other kind here is ENTRY_DELETE, the only registered kind left.
                    mCallback.delete(file);
                }
            }
            // A key is not queued again until reset, so leaving this out would stop all later
            // events from that folder.
            key.reset();
        }
    }

    public void closeWatch(String dir) {
        try {
            mWatchService.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
