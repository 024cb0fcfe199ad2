package com.syvovio.qlib.exmap.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Map with an entry cap; every call on the backing HashMap is made under its lock.
 */
public class QSizedMap<T> implements Map<String, T> {
    private final Map<String, T> mKeyType = new HashMap<>();
    private final int mMaxSize;
    
    public QSizedMap(int maxSize){
        // The cap never goes below 100, e.g. QSizedMap(10) holds up to 100 entries.
        this.mMaxSize = (maxSize < 100)? 100: maxSize;
    }

    //===============maxSize=====================
    public int getmMaxSize() {
        return mMaxSize;
    }
    
    //===============size()=====================
    @Override
    public int size() {
        synchronized (mKeyType){
            return mKeyType.size();
        }
    }
    //===============isEmpty()=====================
    @Override
    public boolean isEmpty() {
        synchronized (mKeyType){
            return mKeyType.isEmpty();
        }
    }
    //===============containsKey(Object key)=====================
    @Override
    public boolean containsKey(Object key) {
        synchronized (mKeyType){
            return mKeyType.containsKey(key);
        }
    }
    //===============containsValue(Object value)=====================
    @Override
    public boolean containsValue(Object value) {
        synchronized (mKeyType){
            return mKeyType.containsValue(value);
        }
    }
    //===============get(Object key)=====================
    @Override
    public T get(Object key) {
        synchronized (mKeyType){
            return mKeyType.get(key);
        }
    }
    //===============put(K key, V value)=====================
    @Override
    public T put(String key, T value) {
        synchronized (mKeyType){
            // At the cap nothing is stored, not even a new value for an existing key, and null is
            // returned, the same result as a fresh insert.
            if(mKeyType.size() >= mMaxSize) return null;
            else return mKeyType.put(key, value);
        }

    }
    //===============remove(Object key)=====================
    @Override
    public T remove(Object key) {
        synchronized (mKeyType){
            return mKeyType.remove(key);
        }
    }
    //===============putAll(Map<? extends K, ? extends V> m)=====================
    @Override
    public void putAll(Map<? extends String, ? extends T> m) {
        synchronized (mKeyType){
            // The batch is refused as a whole only when the map is already at the cap; otherwise
            // every entry of m is copied.
            if(mKeyType.size() >= mMaxSize) return;
            else mKeyType.putAll(m);
        }
    }
    //===============clear()=====================
    @Override
    public void clear() {
        synchronized (mKeyType){
            mKeyType.clear();
        }
    }
    //===============keySet()=====================
    @Override
    public Set<String> keySet() {
        synchronized (mKeyType){
            // Copies, so no caller walks the map outside the lock.
            return new HashSet<>(mKeyType.keySet());
        }
    }
    //===============values()=====================
    @Override
    public Collection<T> values() {
        synchronized (mKeyType){
            return new ArrayList<>(mKeyType.values());
        }
    }
    //===============entrySet()=====================
    @Override
    public Set<Entry<String, T>> entrySet() {
        synchronized (mKeyType){
            return new HashSet<>(mKeyType.entrySet());
        }
    }

    @Override
    public boolean equals(Object o) {
        synchronized (mKeyType){
            // Compares the backing map with o, so this equals any Map holding the same entries.
            return mKeyType.equals(o);
        }
    }

    @Override
    public int hashCode() {
        synchronized (mKeyType){
            return mKeyType.hashCode();
        }
    }

    @Override
    public T computeIfAbsent(String key, Function<? super String, ? extends T> mappingFunction) {
        synchronized (mKeyType){
            // At the cap a new key is refused, as put refuses it.
            if(mKeyType.size() >= mMaxSize && !mKeyType.containsKey(key)) return null;
            return mKeyType.computeIfAbsent(key, mappingFunction);
        }
    }

    @Override
    public T computeIfPresent(String key, BiFunction<? super String, ? super T, ? extends T> remappingFunction) {
        synchronized (mKeyType){
            return mKeyType.computeIfPresent(key, remappingFunction);
        }
    }

    @Override
    public T compute(String key, BiFunction<? super String, ? super T, ? extends T> remappingFunction) {
        synchronized (mKeyType){
            if(mKeyType.size() >= mMaxSize && !mKeyType.containsKey(key)) return null;
            return mKeyType.compute(key, remappingFunction);
        }
    }
}
