/*
 * Adds change listeners and a size limit to the multi-key timeout map. A put notifies CREATE and
 * ACCESS for a new object, or ACCESS, UPDATE and MODIFY for a replacement. Removals notify REMOVE
 * through onItemRemoved, and data access notifies ACCESS. The limit comes from a
 * QDataExpireChecker holding this map, with the maximum raised to at least 100. Because this map
 * never names an item to evict, a full map refuses new objects instead of making room.
 */
package com.syvovio.qlib.exmap.timed.multi;

import com.syvovio.qlib.exmap.common.QExceedMapSizeException;
import com.syvovio.qlib.exmap.dtrigger.QDataTrigger;
import com.syvovio.qlib.exmap.expire.QDataExpireChecker;
import com.syvovio.qlib.exmap.timed.intf.QWatchedTimeoutMap;
import com.syvovio.qlib.exmap.typed.QSimpleTypedMap;
import com.syvovio.qlib.intf.QIData;

public class QSizeWatchedMultiKeyTimeoutMap<T extends QIData> extends QMultiKeyTimeoutMap<T> implements QWatchedTimeoutMap<T> {
    private final QDataTrigger<T> mTriggerMan = new QDataTrigger<>(this);
    private final QDataExpireChecker<T> mExpireMan;

    public QSizeWatchedMultiKeyTimeoutMap(int expire, int maxSize, String... typeList){
        super(expire, maxSize, typeList);
        mExpireMan = new QDataExpireChecker<>(this, maxSize);
    }

    @Override
    protected void onItemRemoved(T item){
        super.onItemRemoved(item);
        mTriggerMan.invokeDataListener(null, item, QDataTrigger.QWatchedType.QWDMOP_REMOVE);
    }

    @Override
    public T getTargetItem(String triggerKey) {
        return null;
    }

    public void makeUserTrigger(T item, QDataTrigger.QWatchedType wTypeList){
        if(item != null){
            mTriggerMan.invokeDataListener(null, item, wTypeList);
        }
    }

    @Override
    public T Qput(T item, int expireTime) throws QExceedMapSizeException {
        // findItemToExpired here always returns null, so nothing is evicted. At 100 of 100 entries
        // a new object throws; replacing a stored one needs no room.
        if(QcontainsObj(item) == null && !mExpireMan.QcheckLeftSize(1)){
            throw new QExceedMapSizeException();
        }
        T old = super.Qput(item, expireTime);
        if(old != null){
            mTriggerMan.invokeDataListener(null, item,
                    QDataTrigger.QWatchedType.QWDMOP_ACCESS,
                    QDataTrigger.QWatchedType.QWDMOP_UPDATE,
                    QDataTrigger.QWatchedType.QWDMOP_MODIFY);
        }else {
            mTriggerMan.invokeDataListener(null, item,
                    QDataTrigger.QWatchedType.QWDMOP_CREATE,
                    QDataTrigger.QWatchedType.QWDMOP_ACCESS);
        }
        return old;
    }

    @Override
    public T removeOnExpireCheck(String lastKey) {
        return Qremove(lastKey);
    }

    @Override
    protected void onDataAccess(QTpdMapTmItem item){
        super.onDataAccess(item);
        if(item != null){
            mTriggerMan.invokeDataListener(null, item.mItem,
                    QDataTrigger.QWatchedType.QWDMOP_ACCESS);
        }
    }

    @Override
    public boolean addDataListener(String dataKey, QDataTrigger.QDataListener<T> l, QDataTrigger.QWatchedType... wTypeList){
        // A null key registers under the empty key. Otherwise there is one registration per type
        // under its composed key, and the first refusal returns false, leaving earlier
        // registrations in place.
        if(dataKey == null){
            return mTriggerMan.addDataListener("", l, wTypeList);
        }
        for(String keySet : mTypedMap.QtypeSet()){
            if(!mTriggerMan.addDataListener(QSimpleTypedMap.makeDataComposedKey(keySet, dataKey), l, wTypeList)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void addDataListener(QDataTrigger.QDataListener<T> l) {
        mTriggerMan.addDataListener(l);
    }

    @Override
    public void removeDataListener(QDataTrigger.QDataListener<T> l) {
        mTriggerMan.removeDataListener(l);
    }

    @Override
    public String findItemToExpired() {
        return null;
    }

    @Override
    public void makeUserTrigger(String composedKey, QDataTrigger.QWatchedType opType) {
        T data = this.Qget(composedKey);
        if(data != null){
            makeUserTrigger(data, opType);
        }
    }
}
