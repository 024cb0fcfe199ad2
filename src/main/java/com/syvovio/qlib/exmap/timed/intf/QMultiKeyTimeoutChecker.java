/*
 * Item-only callback that may cancel an item's timeout and supplies its description.
 */
package com.syvovio.qlib.exmap.timed.intf;

public interface QMultiKeyTimeoutChecker<T> {
    boolean checkCancelTimeout(T item);
    String getTimeoutChackeInfo(T item);
}
