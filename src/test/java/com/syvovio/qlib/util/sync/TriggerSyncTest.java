/*
 * Runs TriggerUtil events before and after init and release, sync calls and listeners that wait
 * for another thread, a system command's output lines, and the bounds and shutdown of
 * QDataMessageQue.
 */
package com.syvovio.qlib.util.sync;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataMessageQue;
import com.syvovio.qlib.Waits;
import com.syvovio.qlib.util.trigger.TriggerUtil;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class TriggerSyncTest {
    @Test
    public void triggersSyncCallsCommandsAndQueue() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        // Before init, trigEvent refuses the task and does not run it.
        assertFalse(TriggerUtil.trigEvent(ran::incrementAndGet));
        TriggerUtil.init(40);
        assertTrue(TriggerUtil.trigEvent(ran::incrementAndGet));
        assertTrue(Waits.waitUntil(2000, () -> ran.get() == 1));

        long t0 = System.currentTimeMillis();
        // The body waits 100 ms and then increments the counter, so the result read afterwards is
        // 1 from the trigger + 1 = 2.
        QSyncCaller caller = SystemUtils.syncCall(5000, () -> {
            SystemUtils.tryWait(100);
            ran.incrementAndGet();
        }, () -> ran.get());
        assertEquals(2, caller.getResult());
        // Finishing well under the 5 s timeout shows the call returned when the body was done.
        assertTrue(System.currentTimeMillis() - t0 < 4000);

        QSyncListener listener = new QSyncListener(5000);
        new Thread(() -> { SystemUtils.tryWait(100); listener.onCallOk(); }).start();
        t0 = System.currentTimeMillis();
        listener.waitForCallOK();
        assertTrue(System.currentTimeMillis() - t0 < 4000);

        // The command must be on the path; 30000 output lines are followed by one extra element,
        // "0".
        List<String> out = SystemUtils.runSystemCommandDelay("seq 1 30000", 0);
        assertEquals(30001, out.size());
        assertEquals("30000", out.get(29999));
        assertEquals("0", out.get(30000));

        QDataMessageQue que = new QDataMessageQue();
        que.postMessage(new QData().putString("m", "1"));
        que.postMessage(new QData().putString("m", "2"));
        assertEquals("1", que.retreiveMessage().getString("m"));
        assertEquals(1, que.size());
        for (int i = 0; i < 2000; i++) que.postMessage(new QData());
        // After 2000 posts the queue holds max + 1 messages, not 2001.
        assertEquals(QDataMessageQue.ival_max_message_queue_size + 1, que.size());
        que.shutdown();
        // After shutdown, retrieving returns null.
        assertNull(que.retreiveMessage());
        TriggerUtil.release();

        TriggerUtil.init(40);
        // After the re-init the test waits 200 ms before triggering, and the counter goes from 2
        // to 3.
        Thread.sleep(200);
        assertTrue(TriggerUtil.trigEvent(ran::incrementAndGet));
        assertTrue(Waits.waitUntil(2000, () -> ran.get() == 3));
        TriggerUtil.release();
    }
}
