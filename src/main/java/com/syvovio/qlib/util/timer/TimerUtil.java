/*
 * Schedules TimerTasks on java.util.Timer instances chosen by the kind of task. Repeating tasks
 * are recorded in mTimerTasks under a type (the target's hashCode string) and a key, and run
 * either on one shared Timer per type or, when critical, on a pooled Timer of their own. Once
 * tasks run on the shared mSingleTimer or, when critical, on a pooled Timer that OnceCtrlTimerTask
 * hands back to the pool after the run. Cancelling by type and key removes the record, cancels the
 * task and releases its Timer; where mTimers and mTimerTasks are both locked, mTimers is taken
 * first.
 */
package com.syvovio.qlib.util.timer;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.exmap.typed.QSimpleTypedMap;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.NumberUtils;
import com.syvovio.qlib.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class TimerUtil {

    /**
     * Read once at class load from config key "debugTimer", false by default; when true, timer
     * creation and missing shared-timer warnings are logged.
     */
    public static boolean debug_timer = QConfig.getToBool("debugTimer", false);
    private static final String logKey = "TimerUtil";

    /**
     * single timer works for all non-critical once tasks.
     * Cycle timers work separately for each target type.
     */
    private static Timer mSingleTimer = new Timer();
    /**
     * One Timer per type for non-critical repeating tasks, created lazily by getAvailableTimer and
     * cancelled when the type's last recorded task is cancelled.
     */
    private static final Map<String, Timer> mTimers = new HashMap<>();
    /**
     * Every repeating task that scheduled, critical or not, under (type, key); once tasks are
     * never recorded, so they cannot be cancelled or queried through this class.
     */
    private static final QSimpleTypedMap<TimerTaskItem> mTimerTasks = new QSimpleTypedMap<>();

    /**
     * Idle Timers reused by critical tasks; addToFreeTimers caps the queue at ival_max_free_times.
     */
    static final Queue<Timer> mFreeTimers = new LinkedList<>();

    /**
     * Critical once tasks: pooled Timer to the task it runs, cleared by onceTaskCompleteListener
     * after the run.
     */
    static final Map<Timer, TimerTask> mOnceTimers = new HashMap<>();
    /**
     * Critical repeating tasks: task to its own Timer, so cancelling the task can give that Timer
     * back to the pool.
     */
    static final Map<TimerTask, Timer> mCritiTimers = new HashMap<>();

    private static final int ival_max_free_times = 10;
    /**
     * Runs on the Timer's thread after a critical once task finishes: drops the Timer's entry and
     * returns the Timer to the pool. The stored and finished tasks are normally the same object,
     * because getOnceFreeTimer records the unwrapped task and OnceCtrlTimerTask passes that same
     * task back; a mismatch is only logged.
     */
    static final OnceCtrlTimerTask.TimerCtrlEventListener onceTaskCompleteListener = (holder, taskKey, task) -> {
        TimerTask storedtask;
        synchronized (mOnceTimers) {
            storedtask = mOnceTimers.get(holder);
        }

        if (task != storedtask) {
            ISLog.SimpleLogging(
                    String.format("\t\tTimer Warning, task not equals : %s != %s", task, storedtask));
        }

        synchronized (mOnceTimers) {
            mOnceTimers.remove(holder);
        }
        addToFreeTimers(holder);
    };

    /**
     * Example: with ten idle Timers, adding an eleventh gives size 11 > 10, so the oldest is
     * polled and cancelled, leaving ten; a cancelled Timer can never schedule again, so it cannot
     * stay in the pool.
     */
    private static void addToFreeTimers(Timer holder) {
        synchronized (mFreeTimers) {
            mFreeTimers.add(holder);
            ISLog.stackLog(logKey, "\t\t add to free timer : " + holder);
            if (mFreeTimers.size() > ival_max_free_times) {
                Timer timer = mFreeTimers.poll();
                timer.cancel();
            }
        }
    }

    public static boolean createTimerTask(Object baseTarget, String tmKey, TimerTask timerTask, long delay, long dure) {
        return createTimerTask(baseTarget, tmKey, timerTask, delay, dure, false);
    }

    /**
     * A critical repeating task gets a Timer thread of its own, so it is not delayed by other
     * tasks of its type sharing one Timer thread.
     */
    public static boolean createCriticalTimerTask(Object baseTarget, String tmKey, TimerTask timerTask, long delay, long dure) {
        return createTimerTask(baseTarget, tmKey, timerTask, delay, dure, true);
    }

    private static final int ival_timer_key_len = 12;

    /**
     * Type used for a null target, computed once at class load.
     */
    private static final String sval_default_timer_key = StringUtils.getMD5Short("default_timer", ival_timer_key_len);

    /**
     * Record of a repeating task; iRepeatDure is the period given at creation and mBaseObj appears
     * only in showTimers output.
     */
    private static class TimerTaskItem {
        TimerTask mTimerTask;
        long iRepeatDure;
        Object mBaseObj;

        TimerTaskItem(Object baseTarget, TimerTask timerTask, long dure) {
            mBaseObj = baseTarget;
            mTimerTask = timerTask;
            iRepeatDure = dure;
        }
    }

    private static void removeAllTasks(String type) {
        cancelTask(type, null);
    }


    /**
     * Returns the type's shared Timer, creating it when absent; with bOverlap true the existing
     * Timer is cancelled and replaced first. A new Timer tries to schedule every task recorded
     * under the type, each once with its period as the delay; Timer.schedule refuses tasks already
     * scheduled or cancelled, and those are skipped.
     */
    private static Timer getAvailableTimer(String type, boolean bOverlap) {
        Timer timer;
        synchronized (mTimers) {
            if (bOverlap) {
                Timer oldTimer = mTimers.remove(type);
                if (oldTimer != null) {
                    try {
                        oldTimer.cancel();
                    } catch (Exception ignored) {
                    }
                }
            }
            timer = mTimers.get(type);

            if (timer == null) {
                timer = new Timer();
                if (debug_timer) {
                    ISLog.stackLog(logKey, String.format("Created New Timer %s->%s:", type, timer));
                }
                mTimers.put(type, timer);

                synchronized (mTimerTasks) {
                    Map<String, TimerTaskItem> tasks = mTimerTasks.QsubSet(type);
                    if (tasks != null && !tasks.isEmpty()) {
                        for (TimerTaskItem tsk : tasks.values()) {
                            try {
                                timer.schedule(tsk.mTimerTask, tsk.iRepeatDure);
                            } catch (IllegalStateException ignored) {
                                // Already scheduled, e.g. a critical task on its own Timer.
                            }
                        }
                    }
                }
            }
        }
        return timer;
    }

    /**
     * The type comes from the target's hashCode, or the default key for null; a tmKey failing
     * StringUtils.isValidStr cancels every task of that type.
     */
    public static void cancelTask(Object baseTarget, String tmKey) {
        String typeHash = getTypeHashOfObject(baseTarget);
        cancelTask(typeHash, tmKey);
    }


    /**
     * With a key, one record is removed, its task cancelled and its critical Timer pooled, and the
     * shared Timer goes when that was the type's last record; without a key the whole type is
     * removed the same way.
     */
    private static void cancelTask(String type, String tmKey) {
        if (StringUtils.isNotValidStr(type)) {
            return;
        }
        if (StringUtils.isValidStr(tmKey)) {
            boolean typeEmptied = false;
            synchronized (mTimerTasks) {
                TimerTaskItem old = mTimerTasks.Qremove(type, tmKey);
                if (old != null) {
                    old.mTimerTask.cancel();
                    ISLog.stackLog(logKey, String.format("Removed Single TimerTask %s:%s->%s:", type, tmKey, old.toString()));

                    // Last task of the type is gone, so the type is dropped and its shared Timer
                    // cancelled below.
                    if (mTimerTasks.QsizeOfType(type) == 0) {
                        mTimerTasks.QremoveType(type);
                        typeEmptied = true;
                    }

                    // A non-critical task has no mCritiTimers entry, so for it this only logs a
                    // warning.
                    removeEmptyTimer(old.mTimerTask);
                } else {
                    ISLog.SimpleLogging(String.format("\t\t Task of key not found: %s ", tmKey));
                }
            }
            // Outside the mTimerTasks lock: getAvailableTimer takes mTimers before mTimerTasks.
            if (typeEmptied) {
                removeEmptyTimer(type);
            }
        } else {
            synchronized (mTimerTasks) {
                Map<String, TimerTaskItem> timers = mTimerTasks.QremoveType(type);
                if (timers != null && !timers.isEmpty()) {

                    for (Map.Entry<String, TimerTaskItem> entry : timers.entrySet()) {
                        entry.getValue().mTimerTask.cancel();
                        removeEmptyTimer(entry.getValue().mTimerTask);//remove timer after its task is canceled

                        ISLog.stackLog(logKey, String.format("Removed Group Timer %s:%s->%s:", type, entry.getKey(), entry.getValue().toString()));
                    }
                    timers.clear();
                }
            }

            // The type's shared Timer is cancelled only after mTimerTasks is released, keeping the
            // mTimers-first lock order.
            removeEmptyTimer(type);
        }
    }

    /**
     * Returns the Timer of a cancelled critical repeating task to the free pool without cancelling
     * it, so the next critical task can reuse its thread.
     */
    private static void removeEmptyTimer(TimerTask timerTask) {
        Timer timer;
        synchronized (mCritiTimers) {
            timer = mCritiTimers.remove(timerTask);
        }
        if (timer == null) {
            ISLog.SimpleLogging(
                    String.format("\t\tTimer Warning, task's timer not found : %s",
                            timerTask));
        } else {
            addToFreeTimers(timer);
        }
    }


    /**
     * Cancels and forgets the type's shared Timer; a later repeating task of that type makes
     * getAvailableTimer create a fresh one, since a cancelled Timer accepts no more tasks.
     */
    private static void removeEmptyTimer(String type) {
        synchronized (mTimers) {
            Timer timer = mTimers.remove(type);
            if (timer == null) {
                if (debug_timer) {
                    ISLog.stackLog(logKey, String.format("Warning : target timer of (%s) not found, check it.", type));
                }
            } else {
                timer.cancel();
            }
        }
    }

    /**
     * Cancels the task created for this target without an explicit key, as keyOfObject yields the
     * same key createTimerTask uses when tmKey is null.
     */
    public static void cancelTask(Object baseTarget) {
        if (baseTarget == null) {
            return;
        }
        String type = getTypeHashOfObject(baseTarget);
        String key = keyOfObject(baseTarget);
        cancelTask(type, key);
    }

    private static String keyOfObject(Object baseTarget) {
        // The length argument is ival_timer_key_len - 7, that is 5.
        return StringUtils.getMD5Short(String.valueOf(baseTarget), ival_timer_key_len - 7);
    }

    /**
     * Removes every task under the target's type, whatever its key.
     */
    public static void cancelAllTask(Object baseTarget) {
        if (baseTarget == null) {
            return;
        }
        String type = getTypeHashOfObject(baseTarget);

        ISLog.stackLog(logKey, String.format("Cancel All timer tasks on [%s], On Object: %s:", type, baseTarget));
        removeAllTasks(type);
    }

    /**
     * Returns false for a null task, an already recorded (type, key), or a failed schedule; true
     * otherwise.
     */
    public static boolean createTimerTask(Object baseTarget, String tmKey, TimerTask timerTask, long delay, long dure, boolean critical) {
        if (timerTask == null) {
            return false;
        }

        Timer timer;
        // A positive dure makes a repeating fixed-delay task; zero or negative makes a single run
        // after delay.
        if (dure > 0) {
            // With no target, repeating tasks group under the default key, where cancelTask looks.
            String typeHash = getTypeHashOfObject(baseTarget);

            if (tmKey == null) {
                tmKey = keyOfObject(baseTarget);
            }

            // A second call with the same target and null key is refused here, so the task is
            // scheduled only once.
            if (mTimerTasks.QcontainsKey(typeHash, tmKey)) {
                return false;
            }

            timer = critical ? getFreeCriticalTimer(timerTask) : getAvailableTimer(typeHash, false);

            if (timer != null) {
                if (debug_timer) {
                    ISLog.stackLog(logKey, String.format("\n-----\nCreating timer task on [%s] of [%s,%s/%s], \nOn Object: %s, \nTask:%s.", baseTarget, tmKey, NumberUtils.numberFormat(delay), NumberUtils.numberFormat(dure), baseTarget, timerTask));
                }
                try {
                    // Timer.schedule throws IllegalStateException when the task was already
                    // scheduled or cancelled or the Timer is cancelled; the task is then not
                    // recorded and false is returned.
                    timer.schedule(timerTask, delay, dure);
                } catch (IllegalStateException e) {
                    ISLog.stackLog(logKey, String.format("Timer error happened, recreating new one : %s", baseTarget));
                    return false;
                }


                synchronized (mTimerTasks) {
                    // Recorded only after scheduling succeeded, so a failed call leaves no entry
                    // to cancel.
                    mTimerTasks.Qput(typeHash, tmKey, new TimerTaskItem(baseTarget, timerTask, dure));
                }
            }

        } else {
            // Non-critical once tasks all share mSingleTimer's single thread and run one after
            // another; critical ones get a pooled Timer that is returned after their run.
            timer = critical ? getOnceFreeTimer(timerTask) : mSingleTimer;

            if (timer != null) {
                if (debug_timer) {
                    ISLog.stackLog(logKey, String.format("\n-----\nCreating timer task on [%s] of [%s,%s/%s], \nOn Object: %s, \nTask:%s.", baseTarget, tmKey, NumberUtils.numberFormat(delay), NumberUtils.numberFormat(dure), baseTarget, timerTask));
                }

                try {
                    if (critical) {
                        // The wrap happens after getOnceFreeTimer recorded the original task,
                        // which is what the completion listener compares against.
                        timerTask = new OnceCtrlTimerTask(timer, null, timerTask, onceTaskCompleteListener);
                    }
                    timer.schedule(timerTask, delay);
                } catch (IllegalStateException e) {
                    ISLog.SimpleLogging("Warning!! Timer task failed!!!" + timerTask);
                    // A Timer that threw is cancelled and not pooled. If it was mSingleTimer it is
                    // replaced, so after clearAllTimers cancelled it the next once task fails here
                    // and the one after succeeds.
                    timer.cancel();
                    synchronized (mOnceTimers) {
                        mOnceTimers.remove(timer);
                    }

                    if (timer == mSingleTimer) {
                        mSingleTimer = new Timer();
                        ISLog.stackLog(logKey, String.format("Timer error happened, recreating new one : %s", baseTarget));
                    }
                    return false;
                }

            }
        }

        if (timer == null) {
            ISLog.stackLog(logKey, String.format("Warning : create timer of %s : %s failed! check it.", baseTarget, baseTarget));
            return false;
        }

        return true;
    }

    /**
     * Takes an idle Timer from the pool or makes one, and records task to Timer so cancelling the
     * task can return it.
     */
    private static Timer getFreeCriticalTimer(TimerTask timerTask) {
        Timer timer;
        synchronized (mFreeTimers) {
            timer = mFreeTimers.poll();
        }

        if (timer == null) {
            timer = new Timer();
            ISLog.stackLog(logKey, "\t\t mking new timer : " + timer + "  --> criti size : " + mCritiTimers.size());
        } else {
            ISLog.stackLog(logKey, "\t\t using old timer : " + timer);
        }

        synchronized (mCritiTimers) {
            mCritiTimers.put(timerTask, timer);
        }
        return timer;
    }

    /**
     * Takes an idle Timer from the pool or makes one, and records Timer to task for the completion
     * listener's check.
     */
    private static Timer getOnceFreeTimer(TimerTask task) {
        Timer timer;
        synchronized (mFreeTimers) {
            timer = mFreeTimers.poll();
        }

        if (timer == null) {
            timer = new Timer();
            ISLog.stackLog(logKey, "\t\t mking new timer : " + timer + " --> once size : " + mOnceTimers.size());
        } else {
            ISLog.stackLog(logKey, "\t\t using old timer : " + timer);
        }
        synchronized (mOnceTimers) {
            mOnceTimers.put(timer, task);
        }
        return timer;
    }

    private static String getTypeHashOfObject(Object baseTarget) {
        // Example: an Integer 42 gives type "42"; unrelated targets with equal hash codes share a
        // type, so cancelling by type reaches both.
        return baseTarget == null ? sval_default_timer_key : String.valueOf(baseTarget.hashCode());
    }


    public static boolean createDelayedOnceTimerTask(Object baseTarget, TimerTask timerTask, long delay) {
        // A dure of -1 takes the once path, so nothing is recorded and the task cannot be
        // cancelled by key.
        return createTimerTask(baseTarget, null, timerTask, delay, -1);
    }

    public static boolean createOnceTimerTask(Object baseTarget, TimerTask timerTask) {
        // Runs on mSingleTimer after 1 ms.
        return createTimerTask(null, null, timerTask, 1, -1);
    }

    public static boolean createDelayedOnceCriticalTimerTask(Object baseTarget, TimerTask timerTask, long delay) {
        // Runs once on a pooled Timer that returns to the pool after the run.
        return createTimerTask(baseTarget, null, timerTask, delay, -1, true);
    }

    public static boolean createOnceCriticalTimerTask(Object baseTarget, TimerTask timerTask) {
        return createTimerTask(baseTarget, null, timerTask, 1, -1, true);
    }

    /**
     * True while a repeating task created for this target with the default key is recorded; once
     * tasks and tasks with explicit keys give false.
     */
    public static boolean hasTaskStarted(Object baseTarget) {
        if (baseTarget == null) {
            return false;
        }
        String type = getTypeHashOfObject(baseTarget);
        String key = keyOfObject(baseTarget);
        synchronized (mTimerTasks) {
            return mTimerTasks.QcontainsKey(type, key);
        }
    }


    /**
     * Cancels every recorded task and every Timer the class holds and empties the maps;
     * mSingleTimer is cancelled but not replaced here.
     */
    public static void clearAllTimers() {
        synchronized (mTimerTasks) {
            mTimerTasks.QiteratorItem((type, key, item) -> {
                item.mTimerTask.cancel();

                ISLog.stackLog(logKey, String.format("Removed Unclosed TimerTask %s:%s->%s:", type, key, item.toString()));

                return false;
            });
            mTimerTasks.Qclear();
        }

        synchronized (mTimers) {
            for (Map.Entry<String, Timer> tm : mTimers.entrySet()) {
                tm.getValue().cancel();
                ISLog.stackLog(logKey, String.format("Removed Unclosed Timer %s->%s:", tm.getKey(), tm.getValue()));
            }
            mTimers.clear();
        }

        synchronized (mFreeTimers) {
            for (Timer tmr : mFreeTimers) {
                tmr.cancel();
            }
            mFreeTimers.clear();
        }


        synchronized (mCritiTimers) {
            for (Timer tmr : mCritiTimers.values()) {
                tmr.cancel();
            }
            mCritiTimers.clear();
        }

        synchronized (mOnceTimers) {
            for (Timer tmr : mOnceTimers.keySet()) {
                tmr.cancel();
            }
            mOnceTimers.clear();
        }
        mSingleTimer.cancel();
    }

    private static final Object mShowTimerCtrl = new Object();

    /**
     * Appends a dump of all Timers and recorded tasks to logs; mShowTimerCtrl keeps concurrent
     * dumps from interleaving.
     */
    public static void showTimers(List<String> logs) {
        synchronized (mShowTimerCtrl) {
            ISLog.SimpleLogging(logs, "======== Timers ========");

            synchronized (mTimers) {
                int i = 0;
                for (Timer tm : mTimers.values()) {
                    ISLog.SimpleLogging(logs, String.format("Cycle Timers %d: %s", ++i, tm.toString()));
                }
            }

            synchronized (mCritiTimers) {
                int i = 0;
                for (Timer tm : mCritiTimers.values()) {
                    ISLog.SimpleLogging(logs, String.format("Critical Cycle Working Timers %d: %s", ++i, tm.toString()));
                }
            }

            synchronized (mOnceTimers) {
                int i = 0;
                for (Timer tm : mOnceTimers.keySet()) {
                    ISLog.SimpleLogging(logs, String.format("Critical Once Working Timers %d: %s", ++i, tm.toString()));
                }
            }

            synchronized (mFreeTimers) {
                int i = 0;
                for (Timer tm : mFreeTimers) {
                    ISLog.SimpleLogging(logs, String.format("Critical Free Timers %d: %s", ++i, tm.toString()));
                }

            }

            ISLog.SimpleLogging(logs, String.format("Critical Free Timers Single Timer: %s", mSingleTimer.toString()));

            ISLog.SimpleLogging(logs, "------------");
            mTimerTasks.QiteratorItem((type, key, item) -> {
                ISLog.SimpleLogging(logs, String.format("Active Task [%s] : timer :%s , baseObj: %s", key, item.mTimerTask, item.mBaseObj));
                return false;
            });

            ISLog.SimpleLogging(logs, "=============");
        }
    }
}
