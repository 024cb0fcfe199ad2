/*
 * Exercises timeout watches run by the trigger thread, which TriggerUtil.init and
 * QTimeOutWatchData.startTimeout set going before any watch is made. A watch calls onTimeOut once
 * after its delay, and a cancelled watch never does. A TimeOutAction whose checkCancelTimeout
 * returns true keeps its watch from firing until it returns false. The sleeps are sized against
 * the 300 ms check gap, so the timings hold only with that config.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.util.trigger.TriggerUtil;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** The test config sets timeoutConfig.qd_check_gap to 300 ms. */
public class QTimeOutWatchDataTest {
    /**
     * Counts firings and lets the test veto them; checkCancelTimeout just returns mVeto.
     */
    static class Action implements QTimeOutWatchData.TimeOutAction {
        final AtomicInteger mFired = new AtomicInteger();
        final AtomicBoolean mVeto = new AtomicBoolean();
        public void onTimeOut(QTimeOutWatchData self) { mFired.incrementAndGet(); }
        public boolean checkCancelTimeout(QTimeOutWatchData self) { return mVeto.get(); }
        public String getTimeoutItemInfoDbg(QTimeOutWatchData self) { return "test"; }
    }

    /**
     * A subclass-style watch whose onTimeOut override counts firings.
     */
    static class Item extends QTimeOutWatchData {
        final AtomicInteger mFired = new AtomicInteger();
        Item(int ms) { super(ms); }
        protected String getTimeoutItemInfo() { return "item"; }
        protected void onTimeOut() { mFired.incrementAndGet(); }
    }

    @Test
    public void expiryVetoCancelAndDelayedJoin() throws Exception {
        TriggerUtil.init(40);
        QTimeOutWatchData.startTimeout();
        Action delayed = new Action();
        new QTimeOutWatchData(new QData(), delayed, 600, true) { protected String getTimeoutItemInfo() { return ""; } protected void onTimeOut() { } };
        Action delayedCancel = new Action();
        QTimeOutWatchData dc = new QTimeOutWatchData(new QData(), delayedCancel, 600, true) { protected String getTimeoutItemInfo() { return ""; } protected void onTimeOut() { } };

        Item plain = new Item(600);
        Item cancelled = new Item(600);
        cancelled.cancelTimeoutWatch();
        Action vetoed = new Action();
        vetoed.mVeto.set(true);
        new QTimeOutWatchData(new QData(), vetoed, 600, false) { protected String getTimeoutItemInfo() { return ""; } protected void onTimeOut() { } };

        // 400 ms is under the 600 ms timeout, so an early firing would show here as a nonzero
        // count.
        Thread.sleep(400);
        assertEquals(0, plain.mFired.get());
        // dc is cancelled after it is registered but before it expires, and delayedCancel must
        // stay at zero at the end.
        dc.cancelTimeoutWatch();
        assertTrue(Waits.waitUntil(3000, () -> plain.mFired.get() == 1));
        assertTrue(Waits.waitUntil(3000, () -> delayed.mFired.get() == 1));
        // 1.5 s spans the 600 ms timeout and several check gaps, so the vetoed watch would have
        // fired by now if the veto were ignored.
        Thread.sleep(1500);
        assertEquals(0, vetoed.mFired.get());
        // Lifting the veto lets a later check fire it, so a veto defers the firing rather than
        // cancelling it.
        vetoed.mVeto.set(false);
        assertTrue(Waits.waitUntil(3000, () -> vetoed.mFired.get() == 1));
        // The closing wait covers more check gaps to show that each watch fired at most once.
        Thread.sleep(800);
        assertEquals(1, plain.mFired.get());
        assertEquals(1, delayed.mFired.get());
        assertEquals(0, cancelled.mFired.get());
        assertEquals(0, delayedCancel.mFired.get());
    }
}
