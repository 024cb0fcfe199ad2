/*
 * Synchronized Map from string keys to values that stops accepting new entries once it holds
 * mMaxSize of them. Every overridden operation locks the inner HashMap, and keySet, values and
 * entrySet hand back copies instead of live views. Writes that could add a key check the size
 * first; at the cap they return null without changing anything. Methods not overridden here, such
 * as putIfAbsent or merge, are Map's defaults built from this class's get, put and remove, so they
 * see the cap but don't run under one lock.
 */
package com.syvovio.qlib.exmap.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public class QSizedMap<T> implements Map<String, T> {
    private final Map<String, T> mMap = new HashMap<>();
    private final int mMaxSize;
    
    /**
     * The cap has a floor of 100: 50 gives 100, and 500 stays 500.
     */
    public QSizedMap(int maxSize){
        this.mMaxSize = (maxSize < 100)? 100: maxSize;
    }

    //===============maxSize=====================
    public int getmMaxSize() {
        return mMaxSize;
    }
    
    //===============size()=====================
    @Override
    public int size() {
        synchronized (mMap){
            return mMap.size();
        }
    }
    //===============isEmpty()=====================
    @Override
    public boolean isEmpty() {
        synchronized (mMap){
            return mMap.isEmpty();
        }
    }
    //===============containsKey(Object key)=====================
    @Override
    public boolean containsKey(Object key) {
        synchronized (mMap){
            return mMap.containsKey(key);
        }
    }
    //===============containsValue(Object value)=====================
    @Override
    public boolean containsValue(Object value) {
        synchronized (mMap){
            return mMap.containsValue(value);
        }
    }
    //===============get(Object key)=====================
    @Override
    public T get(Object key) {
        synchronized (mMap){
            return mMap.get(key);
        }
    }
    //===============put(K key, V value)=====================
    @Override
    public T put(String key, T value) {
        synchronized (mMap){
            // At the cap even an existing key is refused, so its old value is kept and null comes
            // back. That is the same result as for a refused new key or a key that had no value.
            if(mMap.size() >= mMaxSize) return null;
            else return mMap.put(key, value);
        }

    }
    //===============remove(Object key)=====================
    @Override
    public T remove(Object key) {
        synchronized (mMap){
            return mMap.remove(key);
        }
    }
    //===============putAll(Map<? extends K, ? extends V> m)=====================
    @Override
    public void putAll(Map<? extends String, ? extends T> m) {
        synchronized (mMap){
            // Only the size before the copy is checked, so at 99 of 100 entries, a putAll of 10
            // new keys leaves 109.
            if(mMap.size() >= mMaxSize) return;
            else mMap.putAll(m);
        }
    }
    //===============clear()=====================
    @Override
    public void clear() {
        synchronized (mMap){
            mMap.clear();
        }
    }
    //===============keySet()=====================
    @Override
    public Set<String> keySet() {
        synchronized (mMap){
            // Copies, so no caller walks the map outside the lock.
            return new HashSet<>(mMap.keySet());
        }
    }
    //===============values()=====================
    @Override
    public Collection<T> values() {
        synchronized (mMap){
            return new ArrayList<>(mMap.values());
        }
    }
    //===============entrySet()=====================
    @Override
    public Set<Entry<String, T>> entrySet() {
        synchronized (mMap){
            return new HashSet<>(mMap.entrySet());
        }
    }

    @Override
    public boolean equals(Object o) {
        synchronized (mMap){
            // Compares contents with o, so a QSizedMap equals a plain HashMap holding the same
            // pairs.
            return mMap.equals(o);
        }
    }

    @Override
    public int hashCode() {
        synchronized (mMap){
            return mMap.hashCode();
        }
    }

    @Override
    public T computeIfAbsent(String key, Function<? super String, ? extends T> mappingFunction) {
        synchronized (mMap){
            // At the cap a new key is refused, as put refuses it.
            if(mMap.size() >= mMaxSize && !mMap.containsKey(key)) return null;
            return mMap.computeIfAbsent(key, mappingFunction);
        }
    }

    @Override
    public T computeIfPresent(String key, BiFunction<? super String, ? super T, ? extends T> remappingFunction) {
        synchronized (mMap){
            // No cap check is needed here because computeIfPresent only changes or removes
            // existing keys.
            return mMap.computeIfPresent(key, remappingFunction);
        }
    }

    @Override
    public T compute(String key, BiFunction<? super String, ? super T, ? extends T> remappingFunction) {
        synchronized (mMap){
            if(mMap.size() >= mMaxSize && !mMap.containsKey(key)) return null;
            return mMap.compute(key, remappingFunction);
        }
    }
}
