/*
 * Registers change listeners, either for all data or for one key and chosen change kinds, and
 * removes them.
 */
package com.syvovio.qlib.exmap.timed.intf;

import com.syvovio.qlib.exmap.dtrigger.QDataTrigger;

public interface QWatchedMap<T> {
    void addDataListener(QDataTrigger.QDataListener<T> l);
    boolean addDataListener(String key, QDataTrigger.QDataListener<T> l, QDataTrigger.QWatchedType... wTypeList);
    void removeDataListener(QDataTrigger.QDataListener<T> pDataListener);
}
