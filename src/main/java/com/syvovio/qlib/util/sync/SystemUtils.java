/*
 * Collects static helpers: waits that wakeAllWaitThreads can end all at once, stack-position
 * strings for log text, running an external command and capturing its output lines and exit code,
 * class modifier checks, and a factory for blocking task callers. The waits share glQuitting and
 * two kinds of monitor: tryWait blocks on glWaitBaseObj, while tryWaitforSingal blocks on a
 * caller's object that it registers in glOutWaitObjects so wakeAllWaitThreads can reach it.
 */
package com.syvovio.qlib.util.sync;

import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.trigger.EventTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemUtils {

    /**
     * Common monitor for every tryWait(int) call, so one notifyAll wakes them all.
     */
    private final static Object glWaitBaseObj = new Object();
    /**
     * Used as a set of objects currently waited on in tryWaitforSingal; the values are always
     * true.
     */
    private final static Map<Object, Boolean> glOutWaitObjects = new HashMap<>();
    /**
     * Only ever set to true, so once wakeAllWaitThreads runs every later wait returns at once.
     */
    private static boolean glQuitting = false;

    /**
     * The flag is set before notifying, so a thread about to wait sees it under the lock and
     * returns instead of sleeping; registered objects are notified and the registry is emptied.
     */
    public static void wakeAllWaitThreads() {
        glQuitting = true;
        synchronized (glWaitBaseObj) {
            glWaitBaseObj.notifyAll();
        }
        synchronized (glOutWaitObjects) {
            for (Object outObj : glOutWaitObjects.keySet()) {
                synchronized (outObj) {
                    outObj.notifyAll();
                }
            }
            glOutWaitObjects.clear();
        }
    }

    /**
     * Waits up to timetowait ms on the shared monitor; 0 waits until notified and a negative value
     * makes Object.wait throw IllegalArgumentException. An interrupt ends the wait with a printed
     * stack trace.
     */
    public static void tryWait(int timetowait) {
        try {
            synchronized (glWaitBaseObj) {
                if (glQuitting) {
                    return;
                }
                glWaitBaseObj.wait(timetowait);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is this method, 1 its caller and so on; a depth past the end of the stack throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getStackLineInfo(int stackDepth) {
        StackTraceElement ste = new Throwable().getStackTrace()[stackDepth];
        return ste.getFileName() + ":" + ste.getLineNumber();
    }

    public static String dbgSrc() {
        // Depth 2 skips getStackLineInfo and dbgSrc, so the file and line named are those of
        // dbgSrc's caller.
        return "(From <" + getStackLineInfo(2) + ">)";
    }

    /**
     * Example: waitTime 1000 and cntCycle 3 give perCycle 333 by integer division, logging 3, 2
     * and 1 before each 333 ms wait and 0 at the end, about 999 ms in total. msgFormat must accept
     * one integer; if either count is 0 or less only the final 0 line is logged.
     */
    public static void tryWait(int waitTime, int cntCycle, String msgFormat) {
        if (waitTime > 0 && cntCycle > 0) {
            int perCycle = waitTime / cntCycle;
            for (int i = cntCycle; i > 0; i--) {
                ISLog.SimpleLogging(String.format(msgFormat, i));
                tryWait(perCycle);
            }
        }
        ISLog.SimpleLogging(String.format(msgFormat, 0));
    }

    /**
     * A null signal returns at once. The object is registered before its monitor is taken and
     * removed after a wake or timeout; after an interrupt the entry stays until a notify or
     * wakeAllWaitThreads removes it.
     */
    public static void tryWaitforSingal(Object waitSignal, int timeOut) {
        if (waitSignal != null) {
            synchronized (glOutWaitObjects) {
                if (glQuitting) {
                    return;
                }
                glOutWaitObjects.put(waitSignal, true);
            }
            synchronized (waitSignal) {
                try {
                    waitSignal.wait(timeOut);
                    synchronized (glOutWaitObjects) {
                        glOutWaitObjects.remove(waitSignal);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Notifying requires holding the signal's monitor, which is taken first; the registry entry is
     * dropped as well.
     */
    public static void notifyAllObject(Object waitSignal) {
        synchronized (waitSignal) {
            waitSignal.notifyAll();
            synchronized (glOutWaitObjects) {
                glOutWaitObjects.remove(waitSignal);
            }
        }
    }

    /**
     * Wakes one waiter but removes the whole registry entry, so other threads still waiting on the
     * same object are no longer reached by wakeAllWaitThreads.
     */
    public static void notifyObject(Object waitSignal) {
        synchronized (waitSignal) {
            waitSignal.notify();
            synchronized (glOutWaitObjects) {
                glOutWaitObjects.remove(waitSignal);
            }
        }
    }

    /**
     * Output and error lines are read on separate threads; both are read to the end before the
     * exit code is appended last.
     */
    public static List<String> runSystemCommandDelay(String cmd, int delay) {
        // Synchronized because both reader threads add to it at once. On an exception the list
        // holds only the lines read so far, with no exit code.
        final List<String> logs = Collections.synchronizedList(new ArrayList<>());
        // The delay goes through tryWait, so wakeAllWaitThreads cuts it short.
        if (delay > 0) {
            SystemUtils.tryWait(delay);
        }
        try {
            // Runtime.exec splits cmd on whitespace and runs no shell, so pipes, redirects and
            // quotes are not interpreted.
            Process process = Runtime.getRuntime().exec(cmd);
            Thread outReader = printMessage(process.getInputStream(), logs);
            Thread errReader = printMessage(process.getErrorStream(), logs);

            int value = process.waitFor();
            outReader.join();
            errReader.join();
            logs.add(String.valueOf(value));
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Starts a thread that reads the stream line by line into logs until end of stream and returns
     * it so the caller can join it; lines from both streams interleave in arrival order.
     */
    private static Thread printMessage(final InputStream input, List<String> logs) {
        Thread readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Reader reader = new InputStreamReader(input);
                BufferedReader bf = new BufferedReader(reader);
                String line = null;
                try {
                    while ((line = bf.readLine()) != null) {
                        logs.add(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        readerThread.start();
        return readerThread;
    }

    private static final String sval_abstract_sign = "abstract";

    /**
     * Null counts as abstract. Interfaces carry the abstract modifier too, so they also give true.
     */
    public static boolean isAbstractClass(final Class<?> clsDef) {
        if (clsDef == null) {
            return true;
        }

        String modifiers = Modifier.toString(clsDef.getModifiers());
        return (modifiers.contains(sval_abstract_sign));
    }

    /**
     * Passes the fully qualified class name, '.' and len to StringUtils.getSubStrBefore; a null
     * class throws NullPointerException.
     */
    public static String getClassPrefix(Class<?> clsDef, int len) {

        return StringUtils.getSubStrBefore(clsDef.getName(), '.', len);
    }

    /**
     * The returned caller, on getResult, runs task through a QSyncListener with this timeout and
     * then returns caller.getResult(), or null when caller is null.
     */
    public static QSyncCaller syncCall(int timeout, EventTask task, QSyncCaller caller) {

        return new QDefaultSyncCaller(timeout, task) {

            @Override
            protected Object makeResult() {
                return caller != null ? caller.getResult() : null;
            }
        };
    }
}
