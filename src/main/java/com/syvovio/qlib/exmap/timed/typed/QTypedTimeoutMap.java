/*
 * Keeps values under a type plus data key in a QSimpleTypedMap, each wrapped in a QTpdMapTmItem
 * that may own a QTimeOutWatchData timer. Reads through Qget refresh that timer via onDataAccess,
 * and when it fires the entry is removed through doRemove. Composed keys are split into type and
 * data key, falling back to the "default" type when there is no type part. Manual removal,
 * timeout, replacement through Qput, removeType and clear all report the dropped value through
 * onItemRemoved, the hook subclasses override.
 */
package com.syvovio.qlib.exmap.timed.typed;

import com.syvovio.qlib.QTimeOutWatchData;
import com.syvovio.qlib.exmap.common.QExceedMapSizeException;
import com.syvovio.qlib.exmap.intf.QBaseMap;
import com.syvovio.qlib.exmap.intf.QTypedMap;
import com.syvovio.qlib.exmap.timed.intf.QTimeoutChecker;
import com.syvovio.qlib.exmap.timed.intf.QTimeoutMap;
import com.syvovio.qlib.exmap.timed.intf.QTypedTimeoutChecker;
import com.syvovio.qlib.exmap.typed.QSimpleTypedMap;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QTypedTimeoutMap<T> implements QTypedMap<T>, QTimeoutMap<T> {
    /**
     * Type used whenever a type argument is null or invalid, or a composed key carries no type
     * part.
     */
    private final static String sval_default_type = "default" ;
    /**
     * Default timeout after constructor clamping; 0 means entries get no watch and never time out.
     * It also replaces any expire below 1 passed to Qput.
     */
    protected int mExpireTime ;
    protected final QSimpleTypedMap<QTpdMapTmItem> mTypedMap ;

    /**
     * Wrapper stored in mTypedMap for each value; as an inner class its watch reaches this map's
     * mTimeoutChecker and doRemove. mWatchFacy is null when expireTime is 0 or less.
     */
    protected class QTpdMapTmItem {
        public final QTimeOutWatchData mWatchFacy ;
        final String mType ;
        final String mDataKey ;
        public final T mItem ;

        protected QTpdMapTmItem(String type, String dataKey, int expireTime, T item) {
            mDataKey = dataKey ;
            mType = type ;
            mWatchFacy = expireTime > 0 ? getTimeoutHandler(expireTime) : null ;
            mItem = item ;
        }

        /**
         * The watch's callbacks close over this item's type, key and value, so a timeout removes
         * whatever is stored under that type and key.
         */
        protected QTimeOutWatchData getTimeoutHandler(int expireTime) {
            return new QTimeOutWatchData(expireTime) {
                @Override
                protected String getTimeoutItemInfo() {
                    // Log text comes from the checker when one is installed, else from the type,
                    // the key and the value's toString.
                    return mTimeoutChecker != null ?
                            mTimeoutChecker.getTimeoutChackeInfo(mType, mDataKey, mItem) : String.format("<TypedMap> %s - > %s : %s", mType, mDataKey, mItem.toString()) ;
                }

                @Override
                protected void onTimeOut() {
                    // Passing true keeps doRemove from cancelling the watch that is firing;
                    // onItemRemoved still runs before the log line.
                    QTypedTimeoutMap.this.doRemove(mType, mDataKey, true) ;
                    ISLog.stackLog(String.format("Typed timeout : %s -> %s : %s ", mType, mDataKey, mItem.toString())) ;
                }

                @Override
                protected boolean checkCancelTimeout() {
                    if (mTimeoutChecker != null) {
                        return mTimeoutChecker.checkCancelTimeout(mType, mDataKey, mItem) ;
                    }

                    return false;
                }
            } ;
        }
    }

    /**
     * Read by the watches each time a callback runs, so a checker set later also applies to
     * entries already stored. While it is null, checkCancelTimeout answers false.
     */
    private QTypedTimeoutChecker<T> mTimeoutChecker = null ;

    /**
     * Clamps inputs: expire below 1 becomes 0, expire from 1 up to below ival_min_timeout_cycle is
     * raised to that minimum, and maxSize under 100 becomes 100. For example, expire -5 and
     * maxSize 20 give mExpireTime 0 and a QSimpleTypedMap built with 100.
     */
    public QTypedTimeoutMap(int expire, int maxSize, boolean autoRemoveType) {
        super();
        if (expire < 1) {
            expire = 0 ;
        }
        else {
            if (expire < QTimeOutWatchData.ival_min_timeout_cycle) {
                expire = QTimeOutWatchData.ival_min_timeout_cycle;
            }
        }

        mExpireTime = expire ;
        if (maxSize < 100) maxSize = 100 ;
        mTypedMap = new QSimpleTypedMap<>(maxSize, null, autoRemoveType) ;
    }

    public QTypedTimeoutMap(int expire, int maxSize, boolean autoRemoveType, String... typeList) {
        super();
        if (expire < 1) {
            expire = 0 ;
        }
        else {
            if (expire < QTimeOutWatchData.ival_min_timeout_cycle) {
                expire = QTimeOutWatchData.ival_min_timeout_cycle;
            }
        }

        mExpireTime = expire ;

        if (maxSize < 100) maxSize = 100 ;
        mTypedMap = new QSimpleTypedMap<>(maxSize, typeList, autoRemoveType) ;
    }

    @Override
    public T getDefaultValue(String type, Class<?> cls) {

        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        QTpdMapTmItem item = mTypedMap.getDefaultValue(type, cls) ;
        return item != null ? item.mItem : null ;
    }

    @Override
    public boolean QcontainsType(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        return mTypedMap.QcontainsType(type) ;
    }

    /**
     * With an invalid type, dataKey is treated as a possible composed key. If it has a type part,
     * the lookup uses that type and its data-key part; otherwise dataKey is looked up unchanged
     * under "default". Qput, QputTpdItem, doGet and doRemove normalise the same way.
     */
    @Override
    public boolean QcontainsKey(String type, String dataKey) {
        if (StringUtils.isNotValidStr(type)) {
            /**
             * type is null maybe : composedKey case
             */
            type = QSimpleTypedMap.typeOfComposedKey(dataKey) ;
            if (type == null) {
                type = sval_default_type ;
            }
            else {
                dataKey = QSimpleTypedMap.dataKeyOfComposedKey(dataKey) ;
            }
        }

        return mTypedMap.QcontainsKey(type, dataKey);
    }

    @Override
    public boolean QaddType(String... typeList) {
        return mTypedMap.QaddType(typeList) ;
    }

    /**
     * Copies unwrapped values into a new HashMap, so callers can change the result without
     * touching the map; null in gives null out.
     */
    private Map<String, T> valueMapFromItemMap(Map<String, QTpdMapTmItem> itemMap) {
        if (itemMap != null) {
            Map<String, T> valueMap = new HashMap<>() ;

            for (Map.Entry<String, QTpdMapTmItem> entry : itemMap.entrySet()) {
                valueMap.put(entry.getKey(), entry.getValue().mItem) ;
            }

            return valueMap ;
        }
        return null;
    }

    @Override
    public boolean QisEmpty() {
        return mTypedMap.QisEmpty();
    }

    @Override
    public boolean QisEmpty(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        return mTypedMap.QisEmpty(type) ;
    }

    @Override
    public int Qsize() {
        return mTypedMap.Qsize();
    }

    /**
     * Builds a new list from one QsubSet copy per type. Each copy is taken in its own synchronized
     * block, so the list is not one snapshot across all types.
     */
    @Override
    public Collection<T> Qvalues() {
        List<T> result = new ArrayList<>() ;
        for (String type : QtypeSet()) {
            Map<String, T> submap = QsubSet(type) ;
            result.addAll(submap.values());
        }

        return result ;
    }

    /**
     * Returns the values view of a fresh copy, or null when QsubSet finds no entries map for the
     * type.
     */
    @Override
    public Collection<T> Qvalues(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        Map<String, T> subMap = QsubSet(type) ;
        return subMap == null ? null : subMap.values();
    }

    @Override
    public Collection<String> QkeySet() {
        return mTypedMap.QkeySet();
    }

    /**
     * After the split, composedKey holds only the data key, or the whole key under "default" when
     * it had no type part. The test runs against a copy of the type's entries built by QsubSet.
     */
    @Override
    public boolean QcontainsKey(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        if (type == null) {
            type = sval_default_type ;
        }
        else {
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        }

        Map<String, T> subSet = QsubSet(type) ;
        return subSet != null && subSet.containsKey(composedKey) ;
    }

    /**
     * Uses mExpireTime and reaches the four-argument Qput by dynamic dispatch, so a subclass
     * override of that overload also handles this path.
     */
    @Override
    public T Qput(String composedKey, T item) throws QExceedMapSizeException {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        if (type == null) {
            type = sval_default_type ;
        }
        else {
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        }

        return Qput(type, composedKey, item, mExpireTime) ;
    }

    @Override
    public T Qget(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        if (type == null) {
            type = sval_default_type ;
        }
        else {
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        }

        return Qget(type, composedKey) ;
    }

    @Override
    public T Qput(String composedKey, T item, int expire) throws QExceedMapSizeException {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        if (type == null) {
            type = sval_default_type ;
        }
        else {
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        }

        return Qput(type, composedKey, item, expire) ;
    }

    /**
     * Reads through tryGet, so no access is recorded and the timeout is not refreshed.
     */
    @Override
    public T QtryGet(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        if (type == null) {
            type = sval_default_type ;
        }
        else {
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        }

        return tryGet(type, composedKey) ;
    }

    @Override
    public T Qremove(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        if (type == null) {
            type = sval_default_type ;
        }
        else {
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        }

        return Qremove(type, composedKey) ;
    }

    @Override
    public int QsizeOfType(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        return mTypedMap.QsizeOfType(type) ;
    }

    @Override
    public int QtypeCount() {
        return mTypedMap.QtypeCount() ;
    }

    @Override
    public int QmaxCount() {
        return mTypedMap.QmaxCount() ;
    }

    /**
     * Copies under a lock on mTypedMap; returns null when the typed map has no entries map for the
     * type.
     */
    @Override
    public Map<String, T> QsubSet(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        synchronized (mTypedMap) {
            Map<String, QTpdMapTmItem> itemMap = mTypedMap.QsubSet(type) ;
            return itemMap == null ? null : valueMapFromItemMap(itemMap) ;
        }
    }

    @Override
    public Collection<String> QkeySetOf(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        return mTypedMap.QkeySetOf(type);
    }

    @Override
    public Collection<String> QtypeSet() {
        return mTypedMap.QtypeSet();
    }

    @Override
    public T Qput(String type, String dataKey, T item) throws QExceedMapSizeException {
        return Qput(type, dataKey, item, mExpireTime) ;
    }

    public T Qput(String type, String dataKey, T item, int expire) throws QExceedMapSizeException {
        if (StringUtils.isNotValidStr(type)) {
            /**
             * type is null maybe : composedKey case
             */
            type = QSimpleTypedMap.typeOfComposedKey(dataKey) ;
            if (type == null) {
                type = sval_default_type ;
            }
            else {
                dataKey = QSimpleTypedMap.dataKeyOfComposedKey(dataKey) ;
            }
        }

        // Reference check: putting the object already stored under the key returns null with no
        // new watch, no refreshed timeout and no onItemRemoved call.
        if (checkSameItem(type, dataKey, item)) {
            return null ;
        }

        // For example, with mExpireTime 30 an expire of 0 becomes 30; with mExpireTime 0 it stays
        // 0 and the item gets no watch. An explicit expire is not raised to ival_min_timeout_cycle
        // here.
        if (expire < 1) {
            expire = mExpireTime ;
        }

        QTpdMapTmItem tpdItem = getNewTypedItem(type, dataKey, expire, item) ;
        // A replaced value goes through onItemRemoved, so subclasses see a replace as removal of
        // the old value. Its watch is cancelled, so it cannot remove the new value.
        QTpdMapTmItem old = mTypedMap.Qput(type, dataKey, tpdItem) ;
        if (old != null) {
            if (old.mWatchFacy != null) {
                old.mWatchFacy.cancelTimeoutWatch();
            }
            onItemRemoved(type, dataKey, old.mItem) ;
        }

        return old == null ? null : old.mItem;
    }

    /**
     * Stores a prebuilt wrapper with the same type normalisation, but skips the same-item check,
     * the cancel of a displaced watch and onItemRemoved. The displaced wrapper is returned for the
     * caller to handle.
     */
    protected QTpdMapTmItem QputTpdItem(String type, String dataKey, QTpdMapTmItem obj) throws QExceedMapSizeException {
        if (StringUtils.isNotValidStr(type)) {
            /**
             * type is null maybe : composedKey case
             */
            type = QSimpleTypedMap.typeOfComposedKey(dataKey) ;
            if (type == null) {
                type = sval_default_type ;
            }
            else {
                dataKey = QSimpleTypedMap.dataKeyOfComposedKey(dataKey) ;
            }
        }

        return mTypedMap.Qput(type, dataKey, obj) ;
    }

    /**
     * Factory hook for the wrapper; a subclass can return its own QTpdMapTmItem subclass, since
     * the constructor is protected.
     */
    protected QTpdMapTmItem getNewTypedItem(String type, String dataKey, int expire, T obj) {
        return new QTpdMapTmItem(type, dataKey, expire, obj);
    }

    /**
     * Uses ==, so an equal but distinct object is treated as a new value and replaces the old one.
     */
    private boolean checkSameItem(String type, String dataKey, T obj) {
        QTpdMapTmItem mpItem = mTypedMap.Qget(type, dataKey) ;
        return mpItem != null && mpItem.mItem == obj;
    }

    @Override
    public T Qget(String type, String dataKey) {
        /* need not timeout check */
        return doGet(type, dataKey, true);
    }

    /**
     * recAccess separates Qget, which calls onDataAccess on a hit, from tryGet, which leaves the
     * watch untouched; a miss returns null without any hook.
     */
    private T doGet(String type, String dataKey, boolean recAccess) {

        if (StringUtils.isNotValidStr(type)) {
            /**
             * type is null maybe : composedKey case
             */
            type = QSimpleTypedMap.typeOfComposedKey(dataKey) ;
            if (type == null) {
                type = sval_default_type ;
            }
            else {
                dataKey = QSimpleTypedMap.dataKeyOfComposedKey(dataKey) ;
            }
        }

        QTpdMapTmItem item =  mTypedMap.Qget(type, dataKey) ;
        if (item != null && recAccess) {
            onDataAccess(item);
        }

        return item != null ? item.mItem : null ;
    }

    /**
     * Hook run on each recorded read; the base only updates the watch's access time and ignores
     * items without a watch.
     */
    protected void onDataAccess(QTpdMapTmItem item) {
        if (item != null && item.mWatchFacy != null) {
            item.mWatchFacy.updateAccessTime();
        }
    }

    /**
     * get item without timeout update
     * @param type item-type
     * @param dataKey item-key
     * @return item or null
     */
    public T tryGet(String type, String dataKey) {
        return doGet(type, dataKey, false);
    }

    @Override
    public T Qremove(String type, String dataKey) {
        return doRemove(type, dataKey, false) ;
    }

    /**
     * Qremove passes false and a watch's onTimeOut passes true. Both paths remove the wrapper
     * first and then call onItemRemoved with the unwrapped value; a missing key returns null with
     * no hook call.
     */
    protected T doRemove(String type, String dataKey, boolean bByTimeout) {

        if (StringUtils.isNotValidStr(type)) {
            /**
             * type is null maybe : composedKey case
             */
            type = QSimpleTypedMap.typeOfComposedKey(dataKey) ;
            if (type == null) {
                type = sval_default_type ;
            }
            else {
                dataKey = QSimpleTypedMap.dataKeyOfComposedKey(dataKey) ;
            }
        }

        QTpdMapTmItem item =  mTypedMap.Qremove(type, dataKey) ;
        if (item != null) {
            if (!bByTimeout && item.mWatchFacy != null) {
                item.mWatchFacy.cancelTimeoutWatch(); /* remove manually, cancel timeout watch */
            }

            onItemRemoved(type, dataKey, item.mItem) ;
        }

        return item == null ? null : item.mItem;
    }

    /**
     * The base notifies only values that extend QTypedTimeoutData. Any exception from their
     * onRemoved is caught and dropped, so it does not propagate out of a removal, replacement or
     * clear; overrides that skip super lose this callback.
     */
    protected void onItemRemoved(String type, String dataKey, T item) {
        if (item instanceof QTypedTimeoutData) {
            try {
                ((QTypedTimeoutData)item).onRemoved(this, type, dataKey, item);
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Cancels each item's watch and reports it to onItemRemoved before a bulk clear. The entries
     * stay in the map until the clear call that follows.
     */
    private final QBaseMap.QItemHandler<QTpdMapTmItem> mBeforeItemClear = new QBaseMap.QItemHandler<QTpdMapTmItem>() {
        @Override
        public boolean handleItem(String type, String dataKey, QTpdMapTmItem item) {
            if (item.mWatchFacy != null) {
                item.mWatchFacy.cancelTimeoutWatch();
            }

            onItemRemoved(type, dataKey, item.mItem) ;

            return false;
        }
    } ;

    @Override
    public Map<String, T> QremoveType(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        // Each entry is reported and its watch cancelled before the type is removed, so
        // onItemRemoved callbacks still find the entries in the map.
        mTypedMap.QiteratorItem(type, mBeforeItemClear);

        Map<String, QTpdMapTmItem> itemMap = mTypedMap.QremoveType(type);
        return valueMapFromItemMap(itemMap) ;
    }

    @Override
    public boolean QisFull() {
        return mTypedMap.QisFull();
    }

    @Override
    public void Qclear(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type ;
        }

        // Same notify-then-clear order as QremoveType, limited to one type, where an invalid type
        // means "default".
        mTypedMap.QiteratorItem(type, mBeforeItemClear);
        if (StringUtils.isValidStr(type)) {
            mTypedMap.Qclear(type);
        }
        else
        {
            mTypedMap.Qclear();
        }
    }

    @Override
    public void Qclear() {
        // Reports and unwatches every entry of every type before the whole map is cleared.
        mTypedMap.QiteratorItem(mBeforeItemClear);
        mTypedMap.Qclear();
    }

    /**
     * Adapts the caller's handler to the wrapper map, passing unwrapped values and handing its
     * result back to mTypedMap; a null handler does nothing.
     */
    @Override
    public void QiteratorItem(QBaseMap.QItemHandler<T> handler) {
        if (handler != null) {
            mTypedMap.QiteratorItem(new QBaseMap.QItemHandler<QTpdMapTmItem>() {
                @Override
                public boolean handleItem(String type, String dataKey, QTpdMapTmItem item) {
                    return handler.handleItem(type, dataKey, item.mItem);
                }
            });
        }
    }

    @Override
    public void QiteratorItem(String type, QBaseMap.QItemHandler<T> handler) {
        if (handler == null) {
            return ;
        }

        // Unlike most methods here, an invalid type does not mean "default": it iterates every
        // type.
        if (StringUtils.isValidStr(type)) {
            mTypedMap.QiteratorItem(type, new QBaseMap.QItemHandler<QTpdMapTmItem>() {
                @Override
                public boolean handleItem(String itemType, String itemKey, QTpdMapTmItem item) {
                    return handler.handleItem(itemType, itemKey, item.mItem);
                }
            });
        }
        else
        {
            mTypedMap.QiteratorItem(new QBaseMap.QItemHandler<QTpdMapTmItem>() {
                @Override
                public boolean handleItem(String itemType, String itemKey, QTpdMapTmItem item) {
                    return handler.handleItem(itemType, itemKey, item.mItem);
                }
            });
        }
    }

    /**
     * Replaces any earlier checker; null removes it, which restores the default log text and makes
     * checkCancelTimeout answer false.
     */
    public void addTimeoutChecker(QTypedTimeoutChecker<T> checker) {
        mTimeoutChecker = checker;
    }

    @Override
    public void addTimeoutChecker(QTimeoutChecker<T> checker) {
        // A null generic checker is ignored and the current one is kept, unlike the typed overload
        // above.
        if (checker == null) {
            return;
        }

        // The adapter rebuilds the composed key from type and key, so the generic checker sees the
        // same key form as composed-key callers.
        mTimeoutChecker = new QTypedTimeoutChecker<T>() {
            @Override
            public boolean checkCancelTimeout(String type, String key, T item) {
                return checker.checkCancelTimeout(
                        QSimpleTypedMap.makeDataComposedKey(type, key), item) ;
            }

            @Override
            public String getTimeoutChackeInfo(String type, String key, T item) {
                return checker.getTimeoutChackeInfo(
                        QSimpleTypedMap.makeDataComposedKey(type, key), item);
            }
        } ;
    }

    @Override
    public int QdefaultTimeout() {
        return mExpireTime;
    }

    /**
     * Returns the watch's getLeftTimeoutMs, or -1 when the key is absent or its entry has no
     * watch; the lookup runs under a lock on mTypedMap.
     */
    @Override
    public long leftTimeoutOf(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        if (type == null) {
            type = sval_default_type ;
        }
        else {
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        }

        synchronized (mTypedMap) {
            QTpdMapTmItem item = mTypedMap.Qget(type, composedKey) ;
            return (item != null && item.mWatchFacy != null) ? item.mWatchFacy.getLeftTimeoutMs() : -1 ;
        }
    }
}
