/*
 * Membership test by a type and a key within it.
 */
package com.syvovio.qlib.exmap.timed.intf;

public interface QTypedMap<T> {
    boolean QcontainsKey(String type, String key);
}
