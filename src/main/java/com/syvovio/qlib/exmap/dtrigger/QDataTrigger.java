/*
 * Notifies listeners when a data item is created, changed, read or removed. Listeners are
 * registered either globally or for a data key and operation type. Per-key listeners live in one
 * map under a composite string from makeValueListenerKey, one listener per key and type, while
 * global listeners sit in a list and hear every event. invokeDataListener collects the matching
 * listeners under their locks into a snapshot, then hands one task to TriggerUtil.trigEvent that
 * calls each of them.
 */
package com.syvovio.qlib.exmap.dtrigger;

import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.trigger.TriggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QDataTrigger<T> {

    public enum QWatchedType{
        QWDMOP_NULL,
        QWDMOP_ALL,
        QWDMOP_CREATE,
        QWDMOP_MODIFY,
        QWDMOP_UPDATE,
        QWDMOP_ACCESS,
        QWDMOP_REMOVE,
        QWDMOP_CAT_RETRIEVE,
        QWDMOP_CAT_UPDATE
    }

    public interface QTriggerHolder<T>{
        T getTargetItem(String key);
    }

    public interface QDataListener<T>{
        void onDataOperated(String dataKey, T dataItem, QWatchedType... wTypeList);
    }

    /**
     * Pairs a listener with the operation type it will be told about. QWDMOP_NULL marks a global
     * listener, which is given the caller's whole type list instead of one type.
     */
    private class QWatchTrigger{
        QWatchedType mWatchType;
        QDataListener mListener;

        QWatchTrigger(QWatchedType op, QDataListener ll){
            mWatchType  = op;
            mListener   = ll;
        }

    }

    private static final String sval_key_prefix = "@V_";
    private static final String cval_eventkey_connector = "_";

    private final Map<String, QDataListener> mDataListeners = new HashMap<>();
    private final List<QDataListener> mGblListeners = new ArrayList<>();
    private final QTriggerHolder<T> mHolder;
    
    public QDataTrigger(QTriggerHolder<T> holder){
        mHolder = holder;
    }
    //=======listener operation==================================================================
    public  <T> void addDataListener(QDataListener<T> l){
        if(l == null){
            return;
        }

        synchronized (mGblListeners) {
            mGblListeners.add(l);
        }
    }

    /**
     * Registration stops at the first type whose slot is taken, or at once if l is null, and
     * returns false. Types already stored stay registered: with [CREATE, MODIFY] and MODIFY taken,
     * CREATE is kept. An empty dataKey registers for every data key, and an empty array returns
     * true with nothing added.
     */
    public boolean addDataListener(String dataKey, QDataListener<T> l, QWatchedType[] wTypeList){
        String theKey;
        for(QWatchedType wType : wTypeList){
            theKey = makeValueListenerKey(dataKey, wType);
            synchronized (mDataListeners){
                if (mDataListeners.containsKey(theKey) || l == null) {
                    return false;
                }
                else{
                    mDataListeners.put(theKey, l);
                }
            }
        }
        return true;
    }

    public void removeDataListener(QDataListener<T> l){
        QDataListener ll;
        if(l != null){
            synchronized (mGblListeners){
                mGblListeners.remove(l);
            }

            synchronized (mDataListeners){
                Iterator it = mDataListeners.entrySet().iterator();
                Map.Entry<String, QDataListener> e;
                while(it.hasNext()){
                    e = (Map.Entry<String, QDataListener>) it.next();
                    ll = e.getValue();
                    // Matching is by identity here, while the global-list removal above uses
                    // equals.
                    if(ll == l){
                        it.remove();
                    }
                }
            }
        }
    }

    //=======event trigger==============================================================================
    public void invokeDataListener(String dataKey, T item, QWatchedType... wTypeList){
        if(wTypeList == null || wTypeList.length <= 0){
            return;
        }
        String [] lKey;
        QDataListener ll;
        List<QWatchTrigger> llList = null;

        if(mDataListeners.size() > 0){
            for(QWatchedType op : wTypeList){
                if(llList == null){
                    llList = new ArrayList<>();
                }
                if(StringUtils.isValidStr(dataKey)){
                    // For each operation four slots are tried, from the exact key and type to any
                    // key and any type. A listener held under the key with QWDMOP_ALL is added
                    // once per operation, so an event with CREATE and MODIFY calls it twice, each
                    // time with one type.
                    lKey = new String[]{
                        makeValueListenerKey(dataKey, op),
                        makeValueListenerKey(dataKey, QWatchedType.QWDMOP_ALL),
                        makeValueListenerKey("", op),
                        makeValueListenerKey("", QWatchedType.QWDMOP_ALL),
                    };
                }
                else{
                    // Without a valid data key, only the slots registered with an empty key are
                    // consulted.
                    lKey = new String[]{
                        makeValueListenerKey("", op),
                        makeValueListenerKey("", QWatchedType.QWDMOP_ALL),
                    };
                }
                synchronized (mDataListeners){
                    for (String l : lKey){
                        ll = mDataListeners.get(l);
                        if(ll != null){
                            llList.add(new QWatchTrigger(op, ll));
                        }
                    }
                }
            }
        }

        if(mGblListeners.size() > 0){
            if(llList == null){
                llList = new ArrayList<>();
            }
            synchronized (mGblListeners){
                for(QDataListener dl: mGblListeners){
                    llList.add(new QWatchTrigger(QWatchedType.QWDMOP_NULL, dl));
                }
            }
        }
        if(llList != null){

            //分离出监听列表，执行触发的时刻，监听变化了
            final List<QWatchTrigger> finalLlList = llList;
            TriggerUtil.trigEvent(()->{
                for (QWatchTrigger l : finalLlList) {
                    if(l.mWatchType == QWatchedType.QWDMOP_NULL){
                        l.mListener.onDataOperated(dataKey, item, wTypeList);
                    }
                    else{
                        l.mListener.onDataOperated(dataKey, item, l.mWatchType);
                    }
                }
            });

        }
    }

    public static String makeValueListenerKey(String dataKey, QWatchedType optype){
        // Key "k1" with QWDMOP_CREATE gives "@V_k1_QWDMOP_CREATE", and an empty key gives
        // "@V__QWDMOP_CREATE", the slot checked on every event.
        return sval_key_prefix + dataKey + cval_eventkey_connector + optype;
    }

}
