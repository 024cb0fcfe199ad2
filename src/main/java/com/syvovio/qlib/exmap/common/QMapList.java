package com.syvovio.qlib.exmap.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multimap from a string key to a list of items, where duplicates are kept. The map lock covers
 * only lookup and creation and each list has its own lock, so work on different keys does not
 * contend.
 */
public class QMapList<T> {
    private final Map<String, List<T>> mItemMaps = new HashMap<>();

    public QMapList(){
    }

    public void appendItem(String object, T owner){
        List<T> rBcList;
        synchronized (mItemMaps){
            rBcList = mItemMaps.computeIfAbsent(object, k -> new ArrayList<>());
        }

        synchronized (rBcList){
            rBcList.add(owner);
        }
    }

    public boolean containsKey(String key){
        boolean rval = false;
        synchronized (mItemMaps){
            // A key whose list has been emptied by removeItem counts as absent.
            rval = mItemMaps.containsKey(key) && mItemMaps.get(key).size() > 0;
        }
        return rval;
    }

    public void appendItems(String[] sNl, T object){
        for(String ele : sNl){
            appendItem(ele, object);
        }
    }

    public void removeItems(String[] cNl, T object){
        for(String ele : cNl){
            removeItem(ele, object);
        }
    }

    public void removeItem(String signature, T object){
        List<T> rBcList;
        synchronized (mItemMaps){
            rBcList = mItemMaps.get(signature);
            if(rBcList == null){
                return;
            }
        }

        synchronized (rBcList){
            // Removes a single occurrence, the last equal one in the list; null is never matched.
            T ro = null;
            for(T o : rBcList){
                if(o != null && o.equals(object)){
                    ro = o;
                }
            }
            if(ro != null){
                rBcList.remove(ro);
            }
        }
    }

    public T[] getObjectList(String target, Class<T> cTag){
        List<T> rBcList = null;
        synchronized (mItemMaps){
            rBcList = mItemMaps.get(target);
        }
        if(rBcList != null){
            synchronized (rBcList){
                // A missing key and an empty list both give null, never an empty array.
                if(rBcList.size() < 1){
                    return null;
                }
                return rBcList.toArray(newArrayByArrayClass(cTag, rBcList.size()));
            }
        }
        else{
            return null;
        }
    }

    public static <T> T[] newArrayByArrayClass(Class<?> clazz, int length) {
        return (T[]) Array.newInstance(clazz,length);
    }

    /**
     * Also lists keys whose lists are empty.
     */
    public String[] getAvailableKeySet(){
        synchronized (mItemMaps){
            final String[] sets = new String[mItemMaps.size()];
            return mItemMaps.keySet().toArray(sets);
        }
    }

    public void clear(){
        synchronized (mItemMaps){
            mItemMaps.clear();
        }
    }
}
