/*
 * A source of one result on request; QDefaultSyncCaller implements it.
 */
package com.syvovio.qlib.util.sync;

public interface QSyncCaller {
    Object getResult();
}
