/*
 * Base map whose puts take a per-entry expiry time, with remaining-time, default-timeout and
 * cancel-checker hooks.
 */
package com.syvovio.qlib.exmap.timed.intf;

import com.syvovio.qlib.exmap.intf.QBaseMap;

public interface QTimeoutMap<T> extends QBaseMap<T> {
    T QtryGet(String key);
    T Qput(String key, T val, int expireTime) throws Exception;

    long leftTimeoutOf(String key);
    int QdefaultTimeout();
    void addTimeoutChecker(QTimeoutChecker<T> checker);
}
