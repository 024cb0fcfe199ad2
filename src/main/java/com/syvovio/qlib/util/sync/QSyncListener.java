/*
 * Lets a thread hand a task to TriggerUtil and block until completion is signalled or mTimeout
 * milliseconds pass. Every wait and notify goes through the private mSyncSignal monitor, so
 * onCallOk wakes only threads waiting in this instance. A timeout of 0 waits without limit, as
 * Object.wait(0) does.
 */
package com.syvovio.qlib.util.sync;

import com.syvovio.qlib.util.trigger.EventTask;
import com.syvovio.qlib.util.trigger.TriggerUtil;

public class QSyncListener {
    private final Object mSyncSignal = new Object();
    private final int mTimeout;

    public QSyncListener(int timeout) {
        mTimeout = timeout;
    }


    public void onCallOk() {
        synchronized (mSyncSignal) {
            mSyncSignal.notifyAll();
        }
    }

    public void waitForCallOK() {
        synchronized (mSyncSignal) {
            try {
                mSyncSignal.wait(mTimeout);
            } catch (InterruptedException ignored) {
            }
        }
    }

    //Caution: task must not be null
    public void syncCall(EventTask task) {
        // The monitor is held while the event is triggered; if the event runs on another thread,
        // its synchronized block cannot enter until wait releases the monitor, so no signal is
        // lost before the caller waits. Nothing here notifies: the task or another thread must
        // call onCallOk, or the caller sleeps the full timeout.
        synchronized (mSyncSignal) {
            TriggerUtil.trigEvent(() -> {
                synchronized (mSyncSignal) {
                    task.run();
                }
            });
            try {
                mSyncSignal.wait(mTimeout);
            } catch (InterruptedException ignored) {
            }
        }
    }

    //Caution: task must not be null
    public void simpleSyncCall(EventTask task) {
        // Same as syncCall but calls onCallOk after the task, so the caller wakes as soon as the
        // task returns; if the task throws, onCallOk is not reached and the caller waits out the
        // timeout.
        synchronized (mSyncSignal) {
            TriggerUtil.trigEvent(() -> {
                synchronized (mSyncSignal) {
                    task.run();
                    onCallOk();
                }
            });
            // An interrupt ends the wait early and is swallowed, so the caller cannot tell it from
            // completion.
            try {
                mSyncSignal.wait(mTimeout);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
