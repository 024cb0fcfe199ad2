/*
 * Wraps a TimerTask so that, after the wrapped task runs, a listener learns the Timer and key it
 * ran under; TimerUtil uses this to return a pooled Timer once a critical single-shot task ends.
 */
package com.syvovio.qlib.util.timer;

import java.util.Timer;
import java.util.TimerTask;

public class OnceCtrlTimerTask extends TimerTask {
    private final TimerTask mWorkTask;
    private final Timer mHolder;
    private final TimerCtrlEventListener mEventListener;
    private final String mTaskKey;

    public OnceCtrlTimerTask(Timer holder, String taskKey, TimerTask workTask, TimerCtrlEventListener lis) {
        mHolder = holder;
        mWorkTask = workTask;
        mEventListener = lis;
        mTaskKey = taskKey;
    }

    /**
     * With a null work task nothing runs and the listener is not called; if the work task throws,
     * the listener call is skipped as well.
     */
    public void run() {
        if (mWorkTask != null) {
            mWorkTask.run();

            if (mEventListener != null) {
                mEventListener.onTimerTaskEnd(mHolder, mTaskKey, mWorkTask);
            }
        }
    }

    public interface TimerCtrlEventListener {
		void onTimerTaskEnd(Timer holder, String taskKey, final TimerTask task);
    }
}
