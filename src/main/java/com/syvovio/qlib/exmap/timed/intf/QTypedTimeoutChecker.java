/*
 * Timeout-cancel and description callback receiving type, data key and item.
 */
package com.syvovio.qlib.exmap.timed.intf;

public interface QTypedTimeoutChecker<T> {
    boolean checkCancelTimeout(String type, String dataKey, T item);
    String getTimeoutChackeInfo(String type, String dataKey, T item);
}
