/*
 * Adds listener events and a size gate on top of the typed timeout map. Each four-argument put
 * first asks the QDataExpireChecker whether the composed key may be stored, then fires CREATE and
 * ACCESS when nothing was replaced, or ACCESS, UPDATE and MODIFY when a value was. The parent's
 * onItemRemoved and onDataAccess hooks are overridden to fire REMOVE and ACCESS. Composed-key
 * methods split the key with QSimpleTypedMap and reuse the parent's type-and-key methods.
 */
package com.syvovio.qlib.exmap.timed.typed;

import com.syvovio.qlib.exmap.common.QExceedMapSizeException;
import com.syvovio.qlib.exmap.dtrigger.QDataTrigger;
import com.syvovio.qlib.exmap.expire.QDataExpireChecker;
import com.syvovio.qlib.exmap.timed.intf.QWatchedTimeoutMap;
import com.syvovio.qlib.exmap.typed.QSimpleTypedMap;

public class QSizeWatchedTypedTimeoutMap<T> extends QTypedTimeoutMap<T> implements QWatchedTimeoutMap<T> {

    /**
     * Holds the listeners and dispatches events keyed by composed key; it is given this map when
     * the field is initialised.
     */
    private final QDataTrigger<T> mTriggerMan = new QDataTrigger<>(this) ;
    private final QDataExpireChecker<T> mExpireMan ;

    public QSizeWatchedTypedTimeoutMap(int expire, int maxSize) {
        super(expire, maxSize, true) ;

        // Built with the maxSize passed to this constructor; Qput asks it before each store.
        mExpireMan = new QDataExpireChecker<>(this, maxSize) ;
    }

    @Override
    protected void onItemRemoved(String type, String dataKey, T item) {
        super.onItemRemoved(type, dataKey, item);

        mTriggerMan.invokeDataListener(QSimpleTypedMap.makeDataComposedKey(type, dataKey),
                item, QDataTrigger.QWatchedType.QWDMOP_REMOVE);
    }

    @Override
    public T Qput(String type, String dataKey, T item, int expire) throws QExceedMapSizeException {
        // Every put reaches this overload (the parent routes the others here); a full map throws.
        if (!mExpireMan.QcheckSize(QSimpleTypedMap.makeDataComposedKey(type, dataKey))) {
            throw new QExceedMapSizeException() ;
        }

        // When the key already held a different object, the parent reports the old value through
        // onItemRemoved, so listeners get REMOVE with the old value before the events below with
        // the new one.
        T old = super.Qput(type, dataKey, item, expire);

        if (old != null) {
            mTriggerMan.invokeDataListener(QSimpleTypedMap.makeDataComposedKey(type, dataKey),
                    item, QDataTrigger.QWatchedType.QWDMOP_ACCESS, QDataTrigger.QWatchedType.QWDMOP_UPDATE,
                    QDataTrigger.QWatchedType.QWDMOP_MODIFY) ;
        }
        else {
            mTriggerMan.invokeDataListener(QSimpleTypedMap.makeDataComposedKey(type, dataKey),
                    item, QDataTrigger.QWatchedType.QWDMOP_CREATE, QDataTrigger.QWatchedType.QWDMOP_ACCESS) ;
        }

        return old ;
    }

    public void makeUserTrigger(String type, String dataKey, final QDataTrigger.QWatchedType wTypeList) {
        // Qget records an access. That refreshes the timeout and fires ACCESS through
        // onDataAccess before the requested trigger fires.
        T item = super.Qget(type, dataKey) ;
        // A missing key fires nothing, not even ACCESS.
        if (item != null) {
            mTriggerMan.invokeDataListener(QSimpleTypedMap.makeDataComposedKey(type, dataKey),
                    item, wTypeList) ;
        }
    }

    @Override
    public void makeUserTrigger(String composedKey, final QDataTrigger.QWatchedType opType) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        String dataKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        makeUserTrigger(type, dataKey, opType);
    }

    @Override
    protected void onDataAccess(QTypedTimeoutMap<T>.QTpdMapTmItem item) {
        super.onDataAccess(item);
        if (item != null) {
            // Every recorded read notifies listeners with ACCESS.
            mTriggerMan.invokeDataListener(QSimpleTypedMap.makeDataComposedKey(item.mType, item.mDataKey),
                    item.mItem, QDataTrigger.QWatchedType.QWDMOP_ACCESS) ;
        }
    }

    /**
     * A null type or data key registers the listener under the empty key, as a null composed key
     * does in the overload below.
     */
    public boolean addDataListener(String type, String dataKey, QDataTrigger.QDataListener<T> l, QDataTrigger.QWatchedType... wTypeList) {
        if (type != null && dataKey != null) {
            return mTriggerMan.addDataListener(QSimpleTypedMap.makeDataComposedKey(type, dataKey), l, wTypeList) ;
        }

        return mTriggerMan.addDataListener("", l, wTypeList) ;
    }

    @Override
    public boolean addDataListener(String composedKey, QDataTrigger.QDataListener<T> l, QDataTrigger.QWatchedType... wTypeList) {
        if (composedKey == null) {
            return mTriggerMan.addDataListener("", l, wTypeList) ;
        }

        return mTriggerMan.addDataListener(composedKey, l, wTypeList) ;
    }

    @Override
    public void addDataListener(QDataTrigger.QDataListener<T> l) {
        mTriggerMan.addDataListener(l) ;
    }

    @Override
    public void removeDataListener(QDataTrigger.QDataListener<T> l) {
        mTriggerMan.removeDataListener(l) ;
    }

    @Override
    public T getTargetItem(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        String dataKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        return tryGet(type, dataKey);
    }

    @Override
    public boolean QcontainsKey(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        String dataKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        return super.QcontainsKey(type, dataKey);
    }

    @Override
    public T Qremove(String composedKey) {
        String type = QSimpleTypedMap.typeOfComposedKey(composedKey) ;
        String dataKey = QSimpleTypedMap.dataKeyOfComposedKey(composedKey) ;
        return Qremove(type, dataKey);
    }

    @Override
    public T removeOnExpireCheck(String composedKey) {
        return Qremove(composedKey) ;
    }

    @Override
    public String findItemToExpired() {
        return null ;
    }
}
