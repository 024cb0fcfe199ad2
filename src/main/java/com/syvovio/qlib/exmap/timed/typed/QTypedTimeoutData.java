/*
 * Values of this type get onRemoved whenever a QTypedTimeoutMap removes, replaces, expires or
 * clears them; any exception it throws is ignored.
 */
package com.syvovio.qlib.exmap.timed.typed;

import com.syvovio.qlib.QData;

public abstract class QTypedTimeoutData<T> extends QData {
    public QTypedTimeoutData(QData payload) {
        super(payload);
    }

    protected abstract void onRemoved(QTypedTimeoutMap<T> map, String type, String dataKey, T item) ;
}
