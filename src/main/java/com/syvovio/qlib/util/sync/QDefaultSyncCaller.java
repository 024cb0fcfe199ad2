/*
 * Pairs a task with a QSyncListener: getResult first runs the task through simpleSyncCall,
 * blocking until the task finishes or the timeout passes, and then returns whatever the subclass
 * builds in makeResult.
 */
package com.syvovio.qlib.util.sync;

import com.syvovio.qlib.util.trigger.EventTask;

public abstract class QDefaultSyncCaller implements QSyncCaller {
    private final QSyncListener mSync;
    private final EventTask mSyncTask;

    public QDefaultSyncCaller(int timeout, EventTask task) {
        mSync = new QSyncListener(timeout);
        mSyncTask = task;
    }

    protected abstract Object makeResult();

    public Object getResult() {
        mSync.simpleSyncCall(mSyncTask);
        return makeResult();
    }
}
