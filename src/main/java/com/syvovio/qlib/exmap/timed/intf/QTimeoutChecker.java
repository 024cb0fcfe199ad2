/*
 * Like the item-only checker, but each call also receives the item's type.
 */
package com.syvovio.qlib.exmap.timed.intf;

public interface QTimeoutChecker<T> {
    boolean checkCancelTimeout(String type, T item);
    String getTimeoutChackeInfo(String type, T item);
}
