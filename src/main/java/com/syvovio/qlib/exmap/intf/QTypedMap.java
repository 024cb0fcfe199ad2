/*
 * Two-level map contract in which entries are grouped under type strings, each type holding its
 * own key-to-value map. Per-type counts, listings, removal and iteration sit beside the flat
 * operations inherited from QBaseMap. A global capacity is exposed through QmaxCount and QisFull,
 * and typed puts may throw when it is exceeded.
 */
package com.syvovio.qlib.exmap.intf;

import com.syvovio.qlib.exmap.common.QExceedMapSizeException;

import java.util.Collection;
import java.util.Map;

public interface QTypedMap<T> extends QBaseMap<T> {
    char cval_reserved_char = '$';
    T   getDefaultValue(String type, Class<?> cls);

    boolean QcontainsType(String type);
    boolean QcontainsKey(String type, String key);
    boolean QaddType(String... types);
    Map<String, T> QremoveType(String type);

    boolean QisFull();
    boolean QisEmpty();
    boolean QisEmpty(String type);

    int Qsize();
    int QsizeOfType(String type);
    int QtypeCount();
    int QmaxCount();

    Map<String, T> QsubSet(String type);

    Collection<String> QkeySetOf(String type);
    Collection<T> Qvalues(String type);
    Collection<String> QtypeSet();

    T Qput(String type, String key, T val) throws QExceedMapSizeException;
    T Qget(String type, String key);
    T Qremove(String type, String key);

    void Qclear(String type);
    void Qclear();
    void QiteratorItem(QBaseMap.QItemHandler<T> handler);
    void QiteratorItem(String type, QBaseMap.QItemHandler<T> handler);

}
