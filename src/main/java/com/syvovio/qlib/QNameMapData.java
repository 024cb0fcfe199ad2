/*
 * Adds lookups by field value to the JSON arrays held in QData. findDataByKeyInList finds the
 * element of a named array whose field matches, either by a linear scan with a comparor and
 * preprocessor or through a shared static cache. The cache, _namedHash, maps each JSONArray
 * instance to per-field tables from value to element, built on the first hashed lookup. Appending
 * to and removing from a named list update the "name" table, and onJsonArrayUpdated drops all
 * tables of an array. A found element is returned as a new QData built from the matching
 * JSONObject.
 */
package com.syvovio.qlib;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.intf.QIDataList;
import com.syvovio.qlib.util.StringUtils;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 数据项目通过一个String 的key 获取具体数据
 *
 * <p>数据项目对应一个HashMap
 */
public class QNameMapData extends QData {

    /**
     * Applied to each element's field value before it is compared or hashed.
     */
    public interface valPreProcessor {
        /**
         * 获取指定key的数据，进行预处理，如去除空格等
         *
         * @param value 要处理的数据
         * @return 处理之后的数据
         */
        Object preProcess(Object value);
    }

    /**
     * Custom match test, applied only on the linear scan.
     */
    public interface keyComparor {
        /**
         * @param value  数据
         * @param target 要比较的目标
         * @return 是否符合
         */
        boolean compare(Object value, Object target);
    }

    /**
     * Cache keyed by the JSONArray object itself (by identity), then by valKey, then by the
     * preprocessed value, pointing to the matching element.
     */
    private static final Map<JSONArray, Map<Object, Map<Object, JSONObject>>> _namedHash = new IdentityHashMap<>();
    /**
     * Default match is equals on a non-null value.
     */
    private static keyComparor defaultComparor = (value, target) -> value != null && value.equals(target);

    /**
     * 当json增加或新的数据项进来时，
     */
    @Override
    public void onJsonArrayUpdated(JSONArray a) {
        //当数据发生变化时，清除之前构造的hash表
        clearNamedFindHashMapOfJSONArray(a);
    }

    /**
     * *****************对于jsonarray形市的数据，提供一个搜索函数**********************************
     */
    public QData findDataByKeyInList(String lstKey, String valKey, Object targetVal, keyComparor comparor, valPreProcessor prehandle, boolean useHash) {
        // A null target, or an invalid list or field name, returns null without looking at the
        // data.
        if (targetVal == null || StringUtils.isNotValidStr(lstKey) || StringUtils.isNotValidStr(valKey)) {
            return (null);
        }
        if (comparor == null) {
            comparor = defaultComparor;
        }
        JSONArray targetLs = this.getJsonArray(lstKey);
        if (targetLs == null) {
            return (null);
        }
        // The hash path matches by equals on the stored value, so a custom comparor is only
        // applied by the linear scan (findDataByNameInList takes it for that). A table is
        // built once per array and valKey using the processor of that first call. Later calls with
        // another processor reuse it.
        if (useHash) {
            return (findInKeyInListHashTable(targetLs, valKey, targetVal, prehandle));
        }
        // Elements that are not JSON objects are skipped, and the first match in array order wins.
        for (Object obj : targetLs) {
            if (!(obj instanceof JSONObject)) {
                continue;
            }
            Object val = ((JSONObject) obj).get(valKey);
            if (prehandle != null) {
                val = prehandle.preProcess(val);
            }
            // A value that the preprocessor turns into null never matches.
            if (val != null && comparor.compare(val, targetVal)) {
                return (new QData((JSONObject) obj));
            }
        }
        return (null);
    }

    /**
     * 从Hash表中查找，如果没有，就创建
     *
     * @param targetLs
     * @param valKey
     * @param targetVal
     * @param processor
     * @return
     */
    private static QData findInKeyInListHashTable(JSONArray targetLs, String valKey, Object targetVal, valPreProcessor processor) {
        JSONObject targetObj =
                buildKeyInListFindHashMap(targetLs, valKey, targetVal, processor);
        if (targetObj != null)
            return (new QData(targetObj));
        return (null);
    }

    /**
     * @param targetLs  目标json array
     * @param valKey    hash 条目索引项目名称
     * @param targetVal 返回满足该项目的JSONObject
     * @return JSONObject
     */
    private static JSONObject buildKeyInListFindHashMap(JSONArray targetLs, String valKey,
                                                        Object targetVal, valPreProcessor processor) {
        Map<Object, Map<Object, JSONObject>> targetLsHashTable;
        synchronized (_namedHash) {
            targetLsHashTable = _namedHash.get(targetLs);
        }

        if (null == targetLsHashTable) {
            targetLsHashTable = new HashMap<Object, Map<Object, JSONObject>>();
            synchronized (_namedHash) {
                _namedHash.put(targetLs, targetLsHashTable);
            }
        }
        Map<Object, JSONObject> keyNamedHashTable;
        // The table is built and read under the lock, so no caller sees it half filled.
        synchronized (targetLsHashTable) {
            keyNamedHashTable = targetLsHashTable.get(valKey);
            if (null == keyNamedHashTable) {
                keyNamedHashTable = new HashMap<Object, JSONObject>();
                targetLsHashTable.put(valKey, keyNamedHashTable);
                // When several elements share a value, the later one overwrites the earlier, so
                // the hash path returns the last match while the linear scan returns the first.
                for (Object obj : targetLs) {
                    if (!(obj instanceof JSONObject)) {
                        continue;
                    }
                    Object val = ((JSONObject) obj).get(valKey);
                    if (processor != null) {
                        val = processor.preProcess(val);
                    }
                    if (val != null) {
                        keyNamedHashTable.put(val, (JSONObject) obj);
                    }
                }
            }
            // Lookup relies on equals and hashCode of targetVal, so an Integer 5 does not find a
            // stored Long 5.
            return (keyNamedHashTable.get(targetVal));
        }
    }

    /**
     * Drops the cached "name" table of that list.
     */
    public void clearNamedFindHashMap(String lstKey) {
        clearFindKeyInListHashMap(lstKey, "name");
    }

    public void clearFindKeyInListHashMap(String lstKey, String valKey) {
        JSONArray targetLs = this.getJsonArray(lstKey);
        if (targetLs == null) {
            return;
        }
        clearFindKeyInListHashMap(targetLs, valKey);
    }

    /**
     * If the array or the field has no table yet, a full table is built from the array. Otherwise
     * only theData's raw field value is added, without any preprocessor.
     */
    private void appendKeyInListHashMap(String lstKey, String valKey, QData theData, valPreProcessor processor) {
        JSONArray targetLs = this.getJsonArray(lstKey);
        if (StringUtils.isNotValidStr(valKey) || targetLs == null) {
            return;
        }

        Map<Object, Map<Object, JSONObject>> objMap = getTargetObjectMap(targetLs);
        if (objMap == null) {
            buildKeyInListFindHashMap(targetLs, valKey, theData.get(valKey), processor);
        } else {
            Map<Object, JSONObject> keyMap = getTargetKeyMap(objMap, valKey);
            if (keyMap == null) {
                buildKeyInListFindHashMap(targetLs, valKey, theData.get(valKey), processor);
            } else {
                keyMap.put(theData.get(valKey), (JSONObject) theData.asJson());
            }
        }
    }

    /**
     * Only the cache entry for targetVal is removed; if no table exists there is nothing to
     * update.
     */
    private void removeKeyInListHashMap(String lstKey, String valKey, String targetVal) {
        JSONArray targetLs = this.getJsonArray(lstKey);
        if (StringUtils.isNotValidStr(valKey) || targetLs == null) {
            return;
        }

        Map<Object, Map<Object, JSONObject>> objMap = getTargetObjectMap(targetLs);
        if (objMap == null) {
            return;
        } else {
            Map<Object, JSONObject> keyMap = getTargetKeyMap(objMap, valKey);
            if (keyMap == null) {
                return;
            } else {
                keyMap.remove(targetVal);
            }
        }
    }

    /**
     * Removes only this field's table for the array, leaving its other field tables in place.
     */
    public static void clearFindKeyInListHashMap(JSONArray targetLs, String valKey) {
        if (StringUtils.isNotValidStr(valKey) || targetLs == null) {
            return;
        }
        Map<Object, Map<Object, JSONObject>> objMap = getTargetObjectMap(targetLs);
        if (objMap != null) {
            synchronized (objMap) {
                try {
                    objMap.remove(valKey);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the field table under the array-level table's lock, returning null if it is absent or
     * the read fails.
     */
    private static Map<Object, JSONObject> getTargetKeyMap(Map<Object, Map<Object, JSONObject>> objMap, String valKey) {
        synchronized (objMap) {
            Map<Object, JSONObject> keyMap;
            try {
                keyMap = objMap.get(valKey);
            } catch (Exception e) {
                keyMap = null;
            }
            return (keyMap);
        }
    }

    /**
     * Reads an array's tables under the _namedHash lock, returning null if they are absent or the
     * read fails.
     */
    private static Map<Object, Map<Object, JSONObject>> getTargetObjectMap(JSONArray targetLs) {
        synchronized (_namedHash) {
            Map<Object, Map<Object, JSONObject>> objMap;
            try {
                objMap = _namedHash.get(targetLs);
            } catch (Exception e) {
                objMap = null;
            }
            return (objMap);
        }
    }

    /**
     * Drops every field table of the array at once; onJsonArrayUpdated calls this.
     */
    static void clearNamedFindHashMapOfJSONArray(JSONArray targetLs) {
        if (targetLs == null) {
            return;
        }
        try {
            synchronized (_namedHash) {
                _namedHash.remove(targetLs);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 按名称匹配获取列表中的数据, 总是使用hash表查找
     *
     * @param lstKey
     * @param targetVal
     * @param makeHash  未使用
     * @return
     */
    public QData findDataByNameInList(String lstKey, String targetVal, boolean makeHash) {
        // makeHash has no effect: this always does a hashed "name" lookup without preprocessing.
        return (findDataByKeyInList(lstKey, "name", targetVal, null, null, true));
    }

    public QData findDataByNameInList(String lstKey, String targetVal, keyComparor comparor,
                                      valPreProcessor prehandle) {
        // Hashing is used only when no comparor is given, so any custom comparor forces the linear
        // scan. With a null comparor, prehandle shapes the table only if this call is the one that
        // builds it.
        return (findDataByKeyInList(lstKey, "name", targetVal, comparor, prehandle, comparor == null));
    }

    /**
     * 往列表后追加一个数据项, 同名数据项存在时覆盖其内容
     *
     * @param lstKey
     * @param theData
     */
    public void appendDataToNamedList(String lstKey, QData theData) {
        // An element found by name is cleared and refilled from theData through the returned
        // QData. Otherwise theData is appended to the list and added to the name table.
        QData tD = findDataByNameInList(lstKey, theData.getName(), true);
        if (tD != null) {
            tD.clear();
            tD.copyData(theData);
        } else {
            QIDataList targetLs = getDataListCreateIfNotExists(lstKey);
            targetLs.appendItem(theData);
            //更新hash表
            appendKeyInListHashMap(lstKey, "name", theData, null);
        }
    }

    /**
     * 从列表中移除指定条目
     *
     * @param lstKey
     * @param targetVal
     */
    public void removeFromNamedList(String lstKey, String targetVal) {
        JSONArray targetLs = this.getJsonArray(lstKey);
        if (targetLs == null)
            return;
        // The element is found through the hashed name table, and JSONArray.remove then takes out
        // the first element equal to its asJson() before the cache entry is dropped.
        QData tD = findDataByKeyInList(lstKey, "name", targetVal, null, null, true);
        if (tD != null) {
            targetLs.remove(tD.asJson());
            removeKeyInListHashMap(lstKey, "name", targetVal);
        }
    }
}
