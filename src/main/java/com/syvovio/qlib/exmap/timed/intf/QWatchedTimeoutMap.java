/*
 * Joins trigger holding, listener registration, timed storage and the expire checker's holder
 * contract into one map type. It adds typed views, capacity and per-type counts, type-scoped
 * iteration and a way to fire a listener event for a key by hand.
 */
package com.syvovio.qlib.exmap.timed.intf;

import com.syvovio.qlib.exmap.dtrigger.QDataTrigger;
import com.syvovio.qlib.exmap.expire.QDataExpireChecker;
import com.syvovio.qlib.exmap.intf.QBaseMap;

import java.util.Collection;
import java.util.Map;

public interface QWatchedTimeoutMap<T> extends QDataTrigger.QTriggerHolder<T>, QWatchedMap<T>,
        QTimeoutMap<T>, QDataExpireChecker.QDataExpireHolder<T>{
    Map<String, T> QsubSet(String type);
    Collection<T> Qvalues(String type);
    boolean QcontainsType(String type);
    Collection<String> QtypeSet();
    int QmaxCount();
    int QsizeOfType(String type);
    void makeUserTrigger(final String key, QDataTrigger.QWatchedType opType);

    void QiteratorItem(String type, QBaseMap.QItemHandler<T> handler);
}
