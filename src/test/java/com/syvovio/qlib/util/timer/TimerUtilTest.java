/*
 * Schedules repeating, named, critical, untargeted and one-shot tasks through TimerUtil, checks
 * that duplicates are refused and that cancelling stops a task, and runs a OnceCtrlTimerTask
 * directly.
 */
package com.syvovio.qlib.util.timer;

import com.syvovio.qlib.Waits;
import org.junit.Test;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class TimerUtilTest {
    /**
     * Wraps a counter as a task so each run is seen as an increment.
     */
    static TimerTask counting(AtomicInteger n) {
        return new TimerTask() { public void run() { n.incrementAndGet(); } };
    }

    @Test
    public void repeatingOnceAndCriticalTasks() throws Exception {
        Object target = new Object();
        AtomicInteger rep = new AtomicInteger();
        assertFalse(TimerUtil.hasTaskStarted(target));
        assertTrue(TimerUtil.createTimerTask(target, null, counting(rep), 10, 20));
        // A second task with the same target and null name is refused while the first one runs.
        assertFalse(TimerUtil.createTimerTask(target, null, counting(new AtomicInteger()), 10, 20));
        assertTrue(TimerUtil.hasTaskStarted(target));
        assertTrue(Waits.waitUntil(2000, () -> rep.get() >= 3));
        TimerUtil.cancelTask(target);
        assertFalse(TimerUtil.hasTaskStarted(target));
        int stopped = rep.get();
        Thread.sleep(100);
        // One run already under way when cancel is called may still add a single count.
        assertTrue(rep.get() <= stopped + 1);

        AtomicInteger crit = new AtomicInteger();
        assertTrue(TimerUtil.createCriticalTimerTask(target, "c", counting(crit), 1, 20));
        assertTrue(Waits.waitUntil(2000, () -> crit.get() >= 2));
        AtomicInteger beside = new AtomicInteger();
        // A critical task and a normal one can run side by side on one target under different
        // names.
        assertTrue(TimerUtil.createTimerTask(target, "p", counting(beside), 1, 20));
        assertTrue(Waits.waitUntil(2000, () -> beside.get() >= 2));
        TimerUtil.cancelTask(target, "p");
        TimerUtil.cancelTask(target, "c");

        AtomicInteger untargeted = new AtomicInteger();
        // A null target is accepted as long as a name is given.
        assertTrue(TimerUtil.createTimerTask(null, "u", counting(untargeted), 1, 20));
        assertTrue(Waits.waitUntil(2000, () -> untargeted.get() >= 2));
        TimerUtil.cancelTask(null, "u");
        stopped = untargeted.get();
        Thread.sleep(100);
        assertTrue(untargeted.get() <= stopped + 1);

        AtomicInteger once = new AtomicInteger();
        AtomicInteger onceCrit = new AtomicInteger();
        assertTrue(TimerUtil.createDelayedOnceTimerTask(target, counting(once), 10));
        assertTrue(TimerUtil.createOnceCriticalTimerTask(target, counting(onceCrit)));
        assertTrue(Waits.waitUntil(2000, () -> once.get() == 1 && onceCrit.get() == 1));
        Thread.sleep(100);
        // After a further 100 ms the one-shot task has still run only once.
        assertEquals(1, once.get());

        AtomicInteger ended = new AtomicInteger();
        // Running it directly calls the task and then the end callback once each, so once goes
        // from 1 to 2.
        new OnceCtrlTimerTask(new Timer(), "k", counting(once), (h, k, t) -> ended.incrementAndGet()).run();
        assertEquals(2, once.get());
        assertEquals(1, ended.get());
        TimerUtil.clearAllTimers();
    }
}
