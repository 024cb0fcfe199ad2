/*
 * Turns raw file-system events into batched reload and removal callbacks. activePathWatching
 * starts a FileWatcher for each directory on its own thread, with a QFileHotLoader instance as the
 * callback, and the first one also starts a repeating timer. Callbacks pass through pushEvent. It
 * keeps only paths registered by appendFileWatcher or lying under a directory registered by
 * appendDirWatch, and merges them into the shared mEventHandling map. On each timer tick,
 * handleFileEvent drains that map and calls the registered HotLoaderWatcher. All maps and the
 * started flag are static, so every instance shares them.
 */
package com.syvovio.qlib.util.file;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.timer.TimerUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class QFileHotLoader implements FileWatcher.FileActionCallback {
    /**
     * Gap in milliseconds before the first tick and between ticks of the event-draining timer,
     * read from config with 3000 as the fallback. Events for a path collect for up to one gap
     * before dispatch.
     */
    private static final int ival_wait_millisecs = QConfig.getToInt("timeoutConfig.file_watch_check_gap",3000);

    private static final String sval_fw_create = "@CRT";
    private static final String sval_fw_modified = "@MDF";
    private static final String sval_fw_delete = "@DEL";
    private static final char cval_fw_sign = '?';

    /**
     * Set when the timer starts and reset by clearAllWatcher, so one timer runs per activation.
     */
    private static boolean started = false;

    private static final String logKey = "QFileHotLoader";

    public interface HotLoaderWatcher {
        void reloadWatchingFile(final String fileName);
        void onWatchingFileRemoved(final String fileName);
    }

    /**
     * Exact file path to its watcher. The key is the canonical path if the file existed at
     * registration, otherwise the string as given.
     */
    private static final Map<String, HotLoaderWatcher> mFileWatching = new ConcurrentHashMap<>();
    /**
     * Canonical directory path to its watcher. It matches any event whose path or any ancestor
     * equals the key.
     */
    private static final Map<String, HotLoaderWatcher> mDirWatching = new ConcurrentHashMap<>();
    /**
     * Pending events keyed as described above. The value counts repeats of the same key, starting
     * at 0.
     */
    private static final Map<String, Integer> mEventHandling = new ConcurrentHashMap<>();
    /**
     * Watched directory path to its running FileWatcher. This is a plain HashMap, so every access
     * goes through synchronized (mWatches).
     */
    private static final Map<String,FileWatcher> mWatches = new HashMap<>();

    public static void clearAllWatcher(){
        synchronized (mFileWatching){
            mFileWatching.clear();
        }
        synchronized (mWatches){
            for (Map.Entry<String,FileWatcher> entry:mWatches.entrySet()){
                entry.getValue().closeWatch(entry.getKey());
            }
            // Closed watchers are forgotten, so the same path can be watched again.
            mWatches.clear();
        }
        // The timer was created under QFileHotLoader.class; the next watch starts it again.
        TimerUtil.cancelTask(QFileHotLoader.class);
        started = false;
    }

    /**
     * Removes the entry under the lock but calls closeWatch after releasing it. A path that is not
     * being watched does nothing.
     */
    public static void clearWatchingPath(String fnDir){
        FileWatcher watcher;
        synchronized (mWatches) {
            watcher = mWatches.remove(fnDir);
        }
        if (watcher!=null){
            watcher.closeWatch(fnDir);
        }
    }

    /**
     * Starts watching fnDir, including subdirectories when subDir is true, and returns whether
     * watching is active. An already watched path returns true at once without applying the new
     * subDir.
     */
    public static boolean activePathWatching(final String fnDir, boolean subDir){
        final FileWatcher fileWatcher;
        synchronized (mWatches) {
            if (mWatches.containsKey(fnDir))
                return true;
        }
        File f = new File(fnDir);
        // If fnDir is not a directory, opens a.txt inside it through FileUtils.openCreateFile,
        // deletes that file and checks again. If it is still not a directory, it logs and returns
        // false.
        if (!f.isDirectory()) {
            File df = FileUtils.openCreateFile(fnDir + File.separator + "a.txt");
            if (df != null) {
                df.delete();
            }
            f = new File(fnDir);
            if (!f.isDirectory()) {
                Logging("监控路径错误：" + fnDir);
                return false;
            }
        }
        Logging("添加文件监控：" + fnDir);
        try {
            fileWatcher = new FileWatcher(f, subDir, new QFileHotLoader());
            synchronized (mWatches) {
                mWatches.put(fnDir, fileWatcher);
            }
        } catch(Exception e){
            // A failure to construct the FileWatcher returns false; its stack trace is printed
            // only when dev_mode is set.
            if (QConfig.getToBool("dev_mode",false)) {
                e.printStackTrace();
            }
            return false;
        }
        // Only the first successful activation starts the dispatch timer.
        if (!started){
            activeWatchTimer();
        }

        try {
            // FileWatcher.run gets its own thread. When it returns or throws, the close is logged,
            // and the directory stays in mWatches until cleared.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fileWatcher.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logging("Watching closed on dir:"+fnDir);
                }
            }).start();
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private static void activeWatchTimer(){
        started = true;
        TimerUtil.createTimerTask(QFileHotLoader.class, null, new TimerTask() {
            @Override
            public void run() {
                handleFileEvent();
            }
        }, ival_wait_millisecs, ival_wait_millisecs);
    }

    private static void Logging(String msg){
        ISLog.stackLog(logKey,msg);
    }

    /**
     * Runs on the timer thread. It holds mEventHandling for the whole pass, so pushEvent waits
     * until the drain ends. The final clear drops every key seen, including those whose watcher
     * was missing or threw.
     */
    private static void handleFileEvent(){
        synchronized (mEventHandling) {
            for (String evkey : mEventHandling.keySet()) {
                int lidx = evkey.indexOf(cval_fw_sign);
                // Skips keys that have no sign or an empty tag.
                if (lidx < 1)
                    continue;
                String type = evkey.substring(0, lidx);
                String fn = evkey.substring(lidx+1);
                HotLoaderWatcher watcher;
                synchronized (mFileWatching) {
                    watcher = mFileWatching.get(fn);
                }
                // Only creations fall back to a directory watcher; modify and delete events reach
                // a watcher only if the exact file is registered.
                if (watcher == null && sval_fw_create.equals(type)) {
                    watcher = findDirWatcher(fn);
                }
                if (watcher == null)
                    continue;

                // An exception from one watcher is swallowed, so the rest of the batch is still
                // dispatched.
                try {
                    switch (type){
                        case sval_fw_create:
                            Logging("File created :"+fn);
                            watcher.reloadWatchingFile(fn);
                            break;
                        case sval_fw_modified:
                            Logging("File modified:"+fn);
                            watcher.reloadWatchingFile(fn);
                            break;
                        case sval_fw_delete:
                            Logging("File deleted:"+fn);
                            watcher.onWatchingFileRemoved(fn);
                            break;
                    }
                }catch(Exception e){

                }
            }
            mEventHandling.clear();
        }
    }

    /**
     * Walks from fn up through each parent and returns the watcher of the nearest registered
     * directory. For example, /d/sub/a.txt matches /d when only /d is registered. Absolute path
     * strings are compared with the stored keys.
     */
    private static HotLoaderWatcher findDirWatcher(String fn){
        synchronized (mDirWatching) {
            File f = new File(fn);
            while (f!=null) {
                String path = f.getAbsolutePath();
                HotLoaderWatcher watcher = mDirWatching.get(path);
                if (watcher != null)
                    return watcher;
                f = f.getParentFile();
            }
        }
        return null;
    }

    /**
     * Registers a watcher for one file, and the first registration for a path wins. An existing
     * file is keyed by its canonical path and any other path by the string as given. An
     * IOException while canonicalizing drops the registration.
     */
    public static void appendFileWatcher(String watchFn,HotLoaderWatcher watcher){
        if (StringUtils.isNotValidStr(watchFn))
            return;
        File f = new File(watchFn);
        if(f.isFile()) {
            try {
                watchFn = f.getCanonicalPath();
            }catch(IOException e){
                return;
            }
        }
        synchronized (mFileWatching) {
            if (mFileWatching.containsKey(watchFn)) {
                return;
            }
            Logging("文件修改监控："+watchFn);
            mFileWatching.put(watchFn, watcher);
        }
    }

    /**
     * Registers a watcher for every file under an existing directory. Non-directories and
     * IOExceptions are ignored, and duplicates are logged and ignored.
     */
    public static void appendDirWatch(String watchFn,HotLoaderWatcher watcher){
        if (StringUtils.isNotValidStr(watchFn))
            return;
        File f = new File(watchFn);
        if(!f.isDirectory()) {
            return;
        }
        try {
            watchFn = f.getCanonicalPath();
        }catch(IOException e){
            return;
        }
        synchronized (mDirWatching) {
            if (mDirWatching.containsKey(watchFn)) {
                Logging("重复监控目录");
                return;
            }
            Logging("文件修改监控："+watchFn);
            mDirWatching.put(watchFn, watcher);
        }
    }

    /**
     * Drops the file registration for filePath, or the directory registration if there is none.
     * The string must equal the stored key, e.g. its canonical form.
     */
    public static void removeWatcher(String filePath){
        HotLoaderWatcher target;
        synchronized (mFileWatching){
            target = mFileWatching.remove(filePath);
        }
        if (target==null){
            synchronized (mDirWatching){
                target = mDirWatching.remove(filePath);
            }
        }
    }

    /**
     * Drops the event unless its absolute path is a registered file or lies under a registered
     * directory, then merges it with any event already pending for the same path.
     */
    private void pushEvent(File file,String eventname){
        String fn = file.getAbsolutePath();
        synchronized (mFileWatching) {
            if (!mFileWatching.containsKey(fn)) {
                if (findDirWatcher(fn)==null)
                    return;
            }
        }

        synchronized (mEventHandling) {
            // A create after a pending delete becomes one modify, and a create is dropped while a
            // modify is pending. A delete cancels a pending create outright, so create then delete
            // within one gap yields nothing, and it replaces a pending modify. A modify is dropped
            // while a create or delete is pending.
            switch (eventname) {
                case sval_fw_create:
                    if (mEventHandling.containsKey(sval_fw_delete+cval_fw_sign+fn)){
                        mEventHandling.remove(sval_fw_delete+cval_fw_sign+fn);
                        mEventHandling.put(sval_fw_modified+cval_fw_sign+fn,0);
                        return;
                    }
                    if (mEventHandling.containsKey(sval_fw_modified+cval_fw_sign+fn))
                        return;
                    break;
                case sval_fw_delete:
                    if (mEventHandling.containsKey(sval_fw_create+cval_fw_sign+fn)) {
                        mEventHandling.remove(sval_fw_create+cval_fw_sign+fn);
                        return;
                    }
                    mEventHandling.remove(sval_fw_modified+cval_fw_sign+fn);
                    break;
                case sval_fw_modified:
                    if (mEventHandling.containsKey(sval_fw_create+cval_fw_sign+fn))
                        return;
                    if (mEventHandling.containsKey(sval_fw_delete+cval_fw_sign+fn))
                        return;
                    break;
            }
            String key = eventname+cval_fw_sign+fn;
            Integer i = mEventHandling.get(key);
            // A new key stores 0 and each repeat within the gap adds one, so three modifies store
            // 2.
            int c = i==null? 0:i+1;
            mEventHandling.put(key,c);
        }
    }

    /**
     * Each FileWatcher callback only queues a tagged event; dispatch waits for the next timer
     * tick.
     */
    @Override
    public void delete(File file) {
        pushEvent(file,sval_fw_delete);
    }

    @Override
    public void modify(File file) {
        pushEvent(file,sval_fw_modified);
    }

    @Override
    public void create(File file) {
        pushEvent(file,sval_fw_create);
    }
}
