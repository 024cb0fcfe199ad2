/*
 * Indexes each object under every type at once, treating each type name as a field: the object's
 * getString of that type is its key there. One shared timed item, and so one timeout watch, fills
 * all of the object's slots. A put first removes any stored object sharing a key value and then
 * writes every slot, while removing an object clears its slots and reports it once through
 * onItemRemoved, which forwards to QMultiKeyTimeoutData.onRemoved. Because every type holds every
 * object, values, iteration and emptiness look only at the first type, and type-scoped put, clear
 * and emptiness ignore their type. Work on mTypedMap is done under a lock on it.
 */
package com.syvovio.qlib.exmap.timed.multi;

import com.syvovio.qlib.QTimeOutWatchData;
import com.syvovio.qlib.exmap.common.QExceedMapSizeException;
import com.syvovio.qlib.exmap.intf.QBaseMap;
import com.syvovio.qlib.exmap.timed.intf.QMultiKeyTimeoutChecker;
import com.syvovio.qlib.exmap.timed.intf.QTimeoutChecker;
import com.syvovio.qlib.exmap.timed.typed.QTypedTimeoutMap;
import com.syvovio.qlib.exmap.typed.QSimpleTypedMap;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QMultiKeyTimeoutMap<T extends QIData> extends QTypedTimeoutMap<T> {

    /**
     * Consulted by every item's timeout watch. When null, each timeout runs and the item gets the
     * default "<MultiKeyMap>" description. Set by either addTimeoutChecker.
     */
    private QMultiKeyTimeoutChecker<T> mMultiKeyTimeoutCancelChecker = null;



    public QMultiKeyTimeoutMap(int expire, int maxSize, String... typeList){
        super(expire, maxSize, false, typeList);
    }

    // ===================== 单个数据项目的信息持有者  --------------------------
    protected class QMultiKeyMapTmItem extends QTpdMapTmItem {
        protected QMultiKeyMapTmItem(String type, String datakey, int expireTime, T item){
            super(type, datakey, expireTime, item);
        }

        /**
         * Each watch calls back into this map: at timeout it removes the object from every type,
         * and it relies on the checker both to cancel a timeout and to describe the item.
         */
        @Override
        protected QTimeOutWatchData getTimeoutHandler(int expireTime){
            return new QTimeOutWatchData(expireTime){
                @Override
                protected String getTimeoutItemInfo() {
                    if(mMultiKeyTimeoutCancelChecker != null){
                        return mMultiKeyTimeoutCancelChecker.getTimeoutChackeInfo(mItem);
                    }else {
                        return String.format("<MultiKeyMap>: %s", mItem.toString());
                    }
                }

                @Override
                protected void onTimeOut() {
                    // Flagged as a timeout, so doRemove leaves the fired watch uncancelled.
                    doRemove(QMultiKeyMapTmItem.this, true);
                    ISLog.stackLog(String.format("Typed timeout : %s ", mItem.toString()));
                }

                @Override
                protected boolean checkCancelTimeout() {
                    return (mMultiKeyTimeoutCancelChecker != null &&
                            mMultiKeyTimeoutCancelChecker.checkCancelTimeout(mItem)
                    );
                }
            };
        }


    }

    @Override
    protected QTpdMapTmItem getNewTypedItem(String type, String dataKey, int expire, T obj){
        return new QMultiKeyMapTmItem(type, dataKey, expire, obj);
    }

    /**
     * Removes the wrapped object from all types through Qremove(T). That call returns its
     * argument, so itm is null only when mItem is null, and only then is the watch left
     * uncancelled. Returns mItem in any case.
     */
    private T doRemove(QMultiKeyMapTmItem item, boolean bByTimeout){
        if(item == null){
            return null;
        }
        T itm = null;
        synchronized (mTypedMap){
            // Qremove already reports the removal through onItemRemoved.
            itm = Qremove(item.mItem);
            if(itm != null){
                if(!bByTimeout){
                    if(item.mWatchFacy != null) {
                        item.mWatchFacy.cancelTimeoutWatch();
                    }
                }
            }
        }
        return item.mItem;
    }

    /**
     * Raw cast: any QMultiKeyTimeoutData is passed itself to onRemoved, and any exception it
     * throws is swallowed so the removal still completes.
     */
    protected void onItemRemoved(T item){
        if(item instanceof QMultiKeyTimeoutData){
            try{
                ((QMultiKeyTimeoutData) item).onRemoved(this, item);
            }catch (Exception e){
            }
        }
    }

    @Override
    public T Qget(String valKey) {
        synchronized (mTypedMap){
            for(String kt : mTypedMap.QtypeSet()){
                T obj = Qget(kt, valKey);
                if(obj != null){
                    return obj;
                }
            }
        }
        return null;
    }
    @Override
    public boolean QcontainsKey(String valKey) {
        synchronized (mTypedMap){
            for(String kt : mTypedMap.QtypeSet()){
                if(QcontainsKey(kt, valKey)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates to the two-argument overload with the default expiry, so an override of that
     * overload also covers this put.
     */
    public T Qput(T obj) throws QExceedMapSizeException {
        return Qput(obj, mExpireTime);
    }

    public T Qput(T obj, int expire) throws QExceedMapSizeException {
        if(obj == null){
            return null;
        }
        // The replaced object, if any, is what this put returns. Every stored object sharing a
        // key value is removed, until none is left or one cannot be removed.
        T old = QcontainsObj(obj);
        for(T next = old; next != null; ){
            Qremove(next);
            T found = QcontainsObj(obj);
            next = found == next ? null : found;
        }

        // A non-positive expiry, such as 0 or -5, falls back to mExpireTime.
        if(expire < 1){
            expire = mExpireTime;
        }
        // One item with a null type and key, and so one timeout watch, is shared by every type's
        // slot. If no item is created, the put returns null after the removals above have already
        // run.
        QTpdMapTmItem newtpd = getNewTypedItem(null, null, expire, obj);
        if(newtpd == null){
            return null;
        }
        synchronized (mTypedMap){
            for(String tpKey : mTypedMap.QtypeSet()) {
                String vkey = obj.getString(tpKey);
                // An object with no valid value for a type gets five random characters written
                // into that field, so it is still indexed under every type.
                if(StringUtils.isNotValidStr(vkey)){
                    vkey = StringUtils.randomChars(5);
                    obj.putString(tpKey, vkey);
                }
                QTpdMapTmItem oldtpd = super.QputTpdItem(tpKey, vkey, newtpd);
                // Each type whose slot was empty subtracts one, and one is added after the loop,
                // so with 3 types and 3 empty slots this method changes the size by -2. A slot
                // that already held an object makes that object the return value.
                if(oldtpd == null){
                    mTypedMap.modiSize(-1);
                }else {
                    old = oldtpd.mItem;
                }
            }
            mTypedMap.modiSize(1);
        }
        return old;
    }

    /**
     * Probes the object's valid key values type by type and returns the first stored object found
     * under any of them, or null. Invalid values are skipped.
     */
    public T QcontainsObj(T obj){
        if(obj != null){
            synchronized (mTypedMap) {
                for (String tpKey : mTypedMap.QtypeSet()) {
                    String vkey = obj.getString(tpKey);
                    if(StringUtils.isNotValidStr(vkey)){
                        continue;
                    }
                    // A lookup, not an access: it neither refreshes the timeout nor fires ACCESS.
                    T old = tryGet(tpKey, vkey);
                    if(old != null){
                        return old;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The type and key arguments here and in the overloads below are ignored, because keys always
     * come from the object's own fields.
     */
    @Override
    public T Qput(String type, String key, T item) throws QExceedMapSizeException {
        return Qput(item);
    }

    @Override
    public T Qput(String composedKey, T obj) throws QExceedMapSizeException {
        return Qput(obj);
    }

    @Override
    public T Qput(String composedKey, T obj, int expire) throws QExceedMapSizeException {
        return Qput(obj, expire);
    }

    @Override
    public T Qput(String type, String dataKey, T item, int expire) throws QExceedMapSizeException {
        return Qput(item, expire);
    }

    /**
     * Removes obj's entry under each type where obj has a valid key. For 3 removed entries this
     * adds +3 then -1. When nothing was found neither the callback nor the -1 runs; obj itself is
     * returned.
     */
    public T Qremove(T obj){
        T old = null;
        if(obj == null){
            return old;
        }
        synchronized (mTypedMap){
            boolean removed = false;
            List<String> keyList = new ArrayList<>(mTypedMap.QtypeSet());
            for(String key : keyList){
                String vkey = obj.getString(key);
                if(StringUtils.isValidStr(vkey)){
                    old = super.Qremove(key, vkey);
                    if(old != null){
                        mTypedMap.modiSize(1);
                        removed = true;
                    }
                }
            }
            // An object that was not stored is not counted or reported.
            if(removed){
                onItemRemoved(obj);
                mTypedMap.modiSize(-1);
            }
        }
        return obj;
    }


    @Override
    public T Qremove(String type, String dataKey) {
        T obj = Qget(type, dataKey);
        if(obj == null){
            return null;
        }else {
            return Qremove(obj);
        }
    }

    @Override
    protected T doRemove(String type, String dataKey, boolean bByTimeout) {
        QTpdMapTmItem item = mTypedMap.Qremove(type, dataKey);
        if(item != null && !bByTimeout){
            if(item.mWatchFacy != null) {
                item.mWatchFacy.cancelTimeoutWatch();
            }
        }
        return item == null ? null : item.mItem;
    }

    @Override
    protected void onItemRemoved(String type, String dataKey, T item){
    }


    @Override
    public T Qremove(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey);
        if(StringUtils.isValidStr(type)){
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey);
            return Qremove(type, composedKey);
        }else {
            synchronized (mTypedMap){
                List<String> keyList = new ArrayList<>(mTypedMap.QtypeSet());
                for(String kt : keyList){
                    T obj = Qget(kt, composedKey);
                    if(obj != null){
                        Qremove(obj);
                        return obj;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Collection<T> Qvalues() {
        List<T> result = new ArrayList<>();
        // every item is stored under each type, so the first type holds them all
        for(String type : QtypeSet()){
            Map<String, T> submap = QsubSet(type);
            result.addAll(submap.values());
            break;
        }
        return result;
    }

    @Override
    public boolean QisEmpty(String type) {
        return QisEmpty();
    }

    @Override
    public void QiteratorItem(QBaseMap.QItemHandler<T> handler) {
        String tTypeKey = null;
        synchronized (mTypedMap){
            List<String> keyset = new ArrayList<>(mTypedMap.QtypeSet());
            for(String tpKey : keyset){
                tTypeKey = tpKey;
                break;
            }
        }
        if(tTypeKey != null){
            super.QiteratorItem(tTypeKey, handler);
        }
    }

    @Override
    public void Qclear(String type) {
        Qclear();
    }

    public void addTimeoutChecker(QMultiKeyTimeoutChecker<T> checker){
        mMultiKeyTimeoutCancelChecker = checker;
    }

    @Override
    public void addTimeoutChecker(QTimeoutChecker<T> checker) {
        if(checker == null){
            return;
        }
        mMultiKeyTimeoutCancelChecker = new QMultiKeyTimeoutChecker<T> (){
            @Override
            public boolean checkCancelTimeout(T item) {
                return checker.checkCancelTimeout(null, item);
            }
            @Override
            public String getTimeoutChackeInfo(T item) {
                return checker.getTimeoutChackeInfo(null, item);
            }
        };
    }

    // ========= inner functions ===========================================
    private QBaseMap.QItemHandler<T> mBeforeItemClear = (type, dataKey, item) -> {
        onItemRemoved(item);
        return false;
    };

    @Override
    public void Qclear() {
        QiteratorItem(mBeforeItemClear);
        // The parent's clear also cancels every timeout watch.
        super.Qclear();
    }

    @Override
    public long leftTimeoutOf(String composedKey){
        String tTypeKey = QSimpleTypedMap.typeOfComposedKey(composedKey);
        if(StringUtils.isValidStr(tTypeKey)){
            composedKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey);
        }else {
            synchronized (mTypedMap){
                List<String> keyset = new ArrayList<>(mTypedMap.QtypeSet());
                for(String tpKey : keyset){
                    tTypeKey = tpKey;
                    break;
                }
            }
        }
        if(tTypeKey != null){
            synchronized (mTypedMap){
                QTpdMapTmItem item = mTypedMap.Qget(tTypeKey, composedKey);
                if(item == null || item.mWatchFacy == null){
                    return -1;
                }else {
                    return item.mWatchFacy.getLeftTimeoutMs();
                }
            }
        }else {
            return -1;
        }
    }
}
