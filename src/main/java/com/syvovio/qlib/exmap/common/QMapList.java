/*
 * Thread-safe multimap from string keys to lists of items, where one item can be filed under
 * several keys at once. The outer map lock is held only to find or create a key's list, and each
 * list is then locked on its own, so the two locks are never held together. Keys whose lists have
 * been emptied stay in the map. containsKey and getObjectList treat them as absent, but
 * getAvailableKeySet still returns them.
 */
package com.syvovio.qlib.exmap.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QMapList<T> {
    private final Map<String, List<T>> mItemMaps = new HashMap<>();

    public QMapList(){
    }

    public void appendItem(String key, T item){
        List<T> items;
        synchronized (mItemMaps){
            items = mItemMaps.computeIfAbsent(key, k -> new ArrayList<>());
        }

        synchronized (items){
            items.add(item);
        }
    }

    public boolean containsKey(String key){
        boolean rval = false;
        synchronized (mItemMaps){
            rval = mItemMaps.containsKey(key) && mItemMaps.get(key).size() > 0;
        }
        return rval;
    }

    public void appendItems(String[] keys, T object){
        for(String ele : keys){
            appendItem(ele, object);
        }
    }

    public void removeItems(String[] keys, T object){
        for(String ele : keys){
            removeItem(ele, object);
        }
    }

    /**
     * Each call removes one equal element: the loop keeps the last match, and List.remove drops
     * the first element equal to it. A null object removes nothing.
     */
    public void removeItem(String key, T object){
        List<T> items;
        synchronized (mItemMaps){
            items = mItemMaps.get(key);
            if(items == null){
                return;
            }
        }

        synchronized (items){
            T ro = null;
            for(T o : items){
                if(o != null && o.equals(object)){
                    ro = o;
                }
            }
            if(ro != null){
                items.remove(ro);
            }
        }
    }

    /**
     * Returns null rather than an empty array for a missing or emptied key. cTag fixes the runtime
     * array type, so String.class gives a String[] sized to the list.
     */
    public T[] getObjectList(String key, Class<T> cTag){
        List<T> items = null;
        synchronized (mItemMaps){
            items = mItemMaps.get(key);
        }
        if(items != null){
            synchronized (items){
                if(items.size() < 1){
                    return null;
                }
                return items.toArray(newArrayByArrayClass(cTag, items.size()));
            }
        }
        else{
            return null;
        }
    }

    public static <T> T[] newArrayByArrayClass(Class<?> clazz, int length) {
        return (T[]) Array.newInstance(clazz,length);
    }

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
