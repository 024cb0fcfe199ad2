/*
 * Base for payload-wrapping data kept in a multi-key timeout map. The map calls onRemoved with the
 * item once it is removed and ignores any exception it throws.
 */
package com.syvovio.qlib.exmap.timed.multi;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

public abstract class QMultiKeyTimeoutData<T extends QIData> extends QData {
    public QMultiKeyTimeoutData() {
        super();
    }

    public QMultiKeyTimeoutData(QIData payload) {
        super(payload);
    }

    protected abstract void onRemoved(QMultiKeyTimeoutMap<T> multiKeyTimeoutMap, T item);
}
