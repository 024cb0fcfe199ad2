package com.syvovio.qlib.exmap.typed;

import com.syvovio.qlib.exmap.intf.QBaseMap;
import com.syvovio.qlib.exmap.intf.QTypedMap;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Note:
 * 1. To avoid the dangerous that user get the type set failed duo to using the reserved char in type,
 * **WE DROP THIS TYPE AND STOP THE OPERATION** !
 * 2. This implement use hashMap as the default key type, using the key: default , to maintain the default
 * Stored items.
 * 3. A composed key has the form "dataKey$type"; the part after the last '$' is the type.
 */
public class QSimpleTypedMap<T> implements QTypedMap<T> {
    /**
     * Field logger.
     */
    private static final String logKey = QSimpleTypedMap.class.getSimpleName();

    private static final String reservedCharErrMsg = "Warning! Reserved char found in type :$";

    /**
     * Maps each type name to its own map of data key to item. It is guarded by synchronizing on
     * this map itself. Type names stored here never contain '$', because the constructors and
     * QaddType reject such types.
     */
    protected final Map<String, Map<String, T>> mKeyType = new HashMap<>();

    // Field mMaxSize.
    private final int mMaxSize;
    // Field mItemSize.
    protected int mItemSize;
    // Field mbAutoRemoveType.
    protected final boolean mbAutoRemoveType;


    /**
     * Used whenever a type argument is invalid and for keys without '$'.
     */
    private static final String sval_default_type = "default";


    /**
     * Method ctor.
     *
     * @param maxSize int
     * @param typeList String[]
     */
    public QSimpleTypedMap(final int maxSize, final String... typeList) {
        super();

        // A negative limit is clamped to 0, which means no limit.
        this.mMaxSize = maxSize < 0 ? 0 : maxSize;
        mItemSize = 0;

        if (typeList != null && typeList.length > 0) {
            for (String type : typeList) {
                if (StringUtils.isValidStr(type)) {
                    // A type containing '$' could never be addressed through a composed key, which
                    // is split at '$'. Such a type is logged and skipped.
                    if (type.indexOf(cval_reserved_char) >= 0) {
                        ISLog.stackLog(logKey, reservedCharErrMsg);
                        continue;
                    }

                    // A repeated type name just replaces its map with another empty one.
                    mKeyType.put(type, new HashMap<>());
                }
            }
        }

        // always automatically remove the empty type
        mbAutoRemoveType = true;
    }

    /**
     * Method ctor.
     *
     * @param typeList String[]
     */
    public QSimpleTypedMap(final String... typeList) {
        super();

        this.mMaxSize = 0;
        mItemSize = 0;

        if (typeList != null && typeList.length > 0) {
            for (String type : typeList) {
                if (StringUtils.isValidStr(type)) {
                    if (type.indexOf(cval_reserved_char) >= 0) {
                        ISLog.stackLog(logKey, reservedCharErrMsg);
                        continue;
                    }

                    mKeyType.put(type, new HashMap<>());
                }
            }
        }

        // always automatically remove the empty type
        mbAutoRemoveType = true;
    }

    /**
     * Method ctor.
     *
     * @param typeList    String[]
     * @param autoRemoveType boolean
     */
    public QSimpleTypedMap(final String[] typeList, final boolean autoRemoveType) {
        super();

        this.mMaxSize = 0;
        mItemSize = 0;

        if (typeList != null && typeList.length > 0) {
            for (String type : typeList) {
                if (StringUtils.isValidStr(type)) {
                    if (type.indexOf(cval_reserved_char) >= 0) {
                        ISLog.stackLog(logKey, reservedCharErrMsg);
                        continue;
                    }

                    mKeyType.put(type, new HashMap<>());
                }
            }
        }

        this.mbAutoRemoveType = autoRemoveType;
    }

    /**
     * Method ctor.
     *
     * @param maxSize     int
     * @param typeList    String[]
     * @param autoRemoveType boolean
     */
    public QSimpleTypedMap(final int maxSize, final String[] typeList, final boolean autoRemoveType) {
        super();
        mItemSize = 0;

        // Stored as given. Any value of 0 or less acts as no limit, because every check requires a
        // limit above 0.
        this.mMaxSize = maxSize;
        if (typeList != null && typeList.length > 0) {
            for (String type : typeList) {
                if (StringUtils.isValidStr(type)) {
                    if (type.indexOf(cval_reserved_char) >= 0) {
                        ISLog.stackLog(logKey, reservedCharErrMsg);
                        continue;
                    }

                    mKeyType.put(type, new HashMap<>());
                }
            }
        }

        this.mbAutoRemoveType = autoRemoveType;
    }

    /**
     * Method getDefaultValue.
     *
     * @param type  String
     * @param tCls Class<?>
     * @return T
     */
    @Override
    public T getDefaultValue(String type, Class<?> tCls) {
        // An invalid type falls back to the default type. An absent type gives null.
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type;
        }

        synchronized (mKeyType) {
            if (mKeyType.containsKey(type)) {
                final Map<String, T> item = mKeyType.get(type);
                Object obj = getFirstDefault(item, tCls);
                //noinspection unchecked
                return ((obj == null || !tCls.isAssignableFrom(obj.getClass())) ? null : (T) obj);
            }

            return null;
        }
    }

    /**
     * Method Qput.
     *
     * @param _type  String   - data type
     * @param key  String   - data key
     * @param data T          - data
     * @return T                    -  old data
     */
    @Override
    public T Qput(String _type, String key, final T data) {
        String type = _type;
        if (StringUtils.isNotValidStr(_type)) {
            // With no valid type, the type comes from the composed key. A key without '$' is
            // stored under the default type, unsplit.
            type = typeOfComposedKey(key);
            if (type == null) {
                type = sval_default_type;
            } else {
                key = dataKeyOfComposedKey(key);
            }
        }

        // A missing type is added; an invalid key or a refused type stops the put.
        if (!checkValid(type, key) && (StringUtils.isNotValidStr(key) || !QaddType(type))) {
            return null;
        }

        T oldItem;
        synchronized (mKeyType) {
            // Once the limit is reached, a new key is refused and the given data is returned
            // instead of the old value. A key already present is replaced, so it needs no room.
            if (mMaxSize > 0 && Qsize() >= mMaxSize && !mKeyType.get(type).containsKey(key)) {
                return data;
            }

            oldItem = mKeyType.get(type).remove(key);
            mKeyType.get(type).put(key, data);

            // Only keys that were absent raise the count, so a replacement leaves Qsize unchanged.
            if (oldItem == null) {
                // 新增数据
                mItemSize++;
            }
        }

        return oldItem;
    }

    /**
     * Method size.
     * <p>
     * 返回的是类型中实际映射中的项数
     *
     * @return int
     */
    @Override
    public int Qsize() {
        return mItemSize;
    }

    /**
     * Method Qvalues.
     *
     * @return Collection<T>
     */
    @Override
    public Collection<T> Qvalues() {
        // Covers only the default type, not all types.
        return Qvalues(sval_default_type);
    }

    /**
     * Method Qvalues.
     *
     * @param _type String
     * @return Collection<T>
     */
    @Override
    public Collection<T> Qvalues(String _type) {
        if (StringUtils.isNotValidStr(_type)) {
            _type = sval_default_type;
        }

        Collection<T> rs;
        synchronized (mKeyType) {
            Map<String, T> item = mKeyType.get(_type);
            // The result is the type's own values view, so later changes to this type show through
            // it. An absent type gives a new empty list.
            rs = (item == null) ? new ArrayList<>() : item.values();
        }

        return rs;
    }

    /**
     * Method Qkeys.
     *
     * @return Collection<String>
     */
    @Override
    public Collection<String> QkeySet() {
        return QkeySetOf(sval_default_type);
    }


    /**
     * Method containsKey.
     * 指定复合key, 且dataKey中可能没有内含类型, 那么就需要自己进行分析了
     *
     * @param composedKey String - 可以是使用了的复合key, 也可以是非复合key(数据key)
     * @return boolean
     */
    @Override
    public boolean QcontainsKey(String composedKey) {
        String type = typeOfComposedKey(composedKey);
        if (type == null) {
            type = sval_default_type;
        } else {
            composedKey = dataKeyOfComposedKey(composedKey);
        }

        return QcontainsKey(type, composedKey);
    }

    /**
     * Method put.
     *
     * @param composedKey String - DataKey, 不一定都是 dataKey, 也可以是复合key
     * @param item      T         - 数据项
     * @return T                               - 如果是新增项, 那么返回null, 否则返回旧值
     */
    @Override
    public T Qput(String composedKey, final T item) {
        String type = typeOfComposedKey(composedKey);
        if (type == null) {
            type = sval_default_type;
        } else {
            composedKey = dataKeyOfComposedKey(composedKey);
        }
        return Qput(type, composedKey, item);
    }

    /**
     * Method getItem.
     *
     * @param composedKey String
     * @return T
     */
    @Override
    public T Qget(String composedKey) {
        String type = typeOfComposedKey(composedKey);
        if (type == null) {
            type = sval_default_type;
        } else {
            composedKey = dataKeyOfComposedKey(composedKey);
        }
        return Qget(type, composedKey);
    }

    /**
     * Method removeItem.
     *
     * @param composedKey String
     * @return T
     */
    @Override
    public T Qremove(String composedKey) {
        String type = typeOfComposedKey(composedKey);
        if (type == null) {
            type = sval_default_type;
        } else {
            composedKey = dataKeyOfComposedKey(composedKey);
        }
        return Qremove(type, composedKey);
    }

    /**
     * Method clearAll.
     */
    @Override
    public void Qclear() {
        // Inner maps are emptied, then dropped unless types are kept (mbAutoRemoveType false, as
        // the multi-key maps use it). Views previously returned by QsubSet, Qvalues or QkeySetOf
        // therefore become empty too.
        synchronized (mKeyType) {
            for (Map<String, T> item : mKeyType.values()) {
                item.clear();
            }

            if (mbAutoRemoveType) mKeyType.clear();
            mItemSize = 0;
        }
    }

    /**
     * Method QcontainsKey.
     *
     * @param _type  String   - data type
     * @param dataKey   String   - data key
     * @return boolean
     */
    @Override
    public boolean QcontainsKey(String _type, String dataKey) {
        // An invalid or unknown type gives false. Unlike Qget, the type is not derived from
        // dataKey here.
        if (!checkValid(_type, dataKey)) {
            return false;
        }

        boolean rs;

        synchronized (mKeyType) {
            rs = mKeyType.get(_type).containsKey(dataKey);
        }
        return rs;
    }

    /**
     * Method getItem.
     *
     * @param _type  String   - data type
     * @param dataKey   String   - data key
     * @return T                    -
     */
    @Override
    public T Qget(String _type, String dataKey) {
        String type = _type;
        if (StringUtils.isNotValidStr(_type)) {
            type = typeOfComposedKey(dataKey);
            if (type == null) {
                type = sval_default_type;
            } else {
                dataKey = dataKeyOfComposedKey(dataKey);
            }
        }

        if (!checkValid(type, dataKey)) {
            return null;
        }

        synchronized (mKeyType) {
            Map<String, T> theMap = mKeyType.get(type);
            // checkValid released the lock, so the type may have been removed since. The lookup is
            // checked again here under the lock.
            if (theMap == null) {
                return null;
            }

            return theMap.get(dataKey);
        }
    }

    /**
     * True only when both strings are valid, the type has no '$', and the type already exists.
     */
    private boolean checkValid(final String _type, final String dataKey) {
        if (StringUtils.isNotValidStr(_type) || StringUtils.isNotValidStr(dataKey)) {
            return false;
        }

        if (_type.indexOf(cval_reserved_char) >= 0) {
            ISLog.stackLog(logKey, reservedCharErrMsg);
            return false;
        } else {
            synchronized (mKeyType) {
                if (!mKeyType.containsKey(_type)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Method Qremove.
     *
     * @param _type  String   - data type
     * @param dataKey   String   - data key
     * @return T
     */
    @Override
    public T Qremove(String _type, String dataKey) {
        String type = _type;
        if (StringUtils.isNotValidStr(_type)) {
            type = typeOfComposedKey(dataKey);
            if (type == null) {
                type = sval_default_type;
            } else {
                dataKey = dataKeyOfComposedKey(dataKey);
            }
        }

        if (!checkValid(type, dataKey)) {
            return null;
        }

        synchronized (mKeyType) {
            Map<String, T> theMap = mKeyType.get(type);
            if (theMap == null) {
                return null;
            }

            T oldItem = theMap.remove(dataKey);
            if (oldItem != null) {
                mItemSize--;
            }

            // When auto-removal is on, a type whose last item is gone is dropped entirely, the
            // default type included. It then leaves QtypeSet and QtypeCount.
            if (theMap.size() == 0 && mbAutoRemoveType) {
                mKeyType.remove(type);
            }

            return oldItem;
        }
    }

    /**
     * Method Qclear.
     *
     * @param type String - type key
     */
    @Override
    public void Qclear(String type) {
        if (StringUtils.isNotValidStr(type)) {
            type = sval_default_type;
        }

        synchronized (mKeyType) {
            // This removes the type itself, whatever mbAutoRemoveType is. The count is reduced by
            // the type's size before its map is cleared.
            Map<String, T> map = mKeyType.remove(type);

            if (map != null) {
                mItemSize -= map.size();
                map.clear();
            }
        }
    }

    /**
     * Method QsubSet.
     *
     * @param _type String
     * @return Map<String, T>
     */
    @Override
    public Map<String, T> QsubSet(String _type) {
        if (StringUtils.isNotValidStr(_type)) {
            _type = sval_default_type;
        }

        Map<String, T> rs;
        synchronized (mKeyType) {
            // Returns the type's internal map itself, or null when the type is absent.
            rs = mKeyType.getOrDefault(_type, null);
        }
        return rs;
    }

    /**
     * Method QkeySetOf.
     *
     * @param _type String
     * @return Collection<String>
     */
    @Override
    public Collection<String> QkeySetOf(String _type) {
        if (StringUtils.isNotValidStr(_type)) {
            _type = sval_default_type;
        }

        Map<String, T> item;
        synchronized (mKeyType) {
            item = mKeyType.getOrDefault(_type, null);
        }
        return (item == null) ? new ArrayList<>() : item.keySet();
    }

    /**
     * Method QtypeSet.
     *
     * @return Collection<String>
     */
    @Override
    public Collection<String> QtypeSet() {
        Collection<String> rs;
        synchronized (mKeyType) {
            // Returns the live key set of the type table.
            rs = mKeyType.keySet();
        }
        return rs;
    }

    /**
     * Method QsizeOfType.
     *
     * @param _type String
     * @return int
     */
    @Override
    public int QsizeOfType(String _type) {
        if (StringUtils.isNotValidStr(_type)) {
            _type = sval_default_type;
        }

        int rs;
        synchronized (mKeyType) {
            rs = mKeyType.containsKey(_type) ? mKeyType.get(_type).size() : 0;
        }
        return rs;
    }

    /**
     * Method QtypeCount.
     *
     * @return int
     */
    @Override
    public int QtypeCount() {
        return mKeyType.size();
    }

    /**
     * Method QmaxCount.
     *
     * @return int
     */
    @Override
    public int QmaxCount() {
        return mMaxSize;
    }

    /**
     * Method QcontainsType.
     *
     * @param _type String
     * @return boolean
     */
    @Override
    public boolean QcontainsType(String _type) {
        if (StringUtils.isNotValidStr(_type)) {
            _type = sval_default_type;
        }

        boolean rs;

        synchronized (mKeyType) {
            rs = mKeyType.containsKey(_type);
        }

        return rs;
    }

    /**
     * Method addKey.
     *
     * @param typeList String[] key name
     * @return boolean false - key name 含有保留字符
     */
    @Override
    public boolean QaddType(final String... typeList) {
        if (typeList == null || typeList.length < 1) {
            return true;
        }

        // All names are checked before any is added. One name containing '$' makes the call return
        // false and leaves every type unchanged.
        for (String type : typeList) {
            if (!StringUtils.isNotValidStr(type)) {
                if (type.indexOf(cval_reserved_char) >= 0) {
                    ISLog.stackLog(logKey, reservedCharErrMsg);
                    return false;
                }
            }
        }

        synchronized (mKeyType) {
            for (String type : typeList) {
                if (!StringUtils.isNotValidStr(type)) {
                    // A type that already exists keeps its map and items.
                    mKeyType.putIfAbsent(type, new HashMap<>());
                }
            }
        }

        return true;
    }

    /**
     * Method removeKey.
     *
     * @param _type String key name
     * @return Map<String, T>
     */
    @Override
    public Map<String, T> QremoveType(String _type) {
        if (StringUtils.isNotValidStr(_type)) {
            _type = sval_default_type;
        }

        Map<String, T> item;

        synchronized (mKeyType) {
            // The removed map still holds its items for the caller, while the count here is
            // reduced by their number.
            item = mKeyType.remove(_type);

            if (item != null) {
                mItemSize -= item.size();
            }
        }

        return item;
    }

    /**
     * Method isFull.
     *
     * @return boolean
     */
    @Override
    public boolean QisFull() {
        // a max size of 0 means no limit
        return mMaxSize > 0 && mItemSize >= mMaxSize;
    }

    /**
     * Method isEmpty.
     *
     * @return boolean
     */
    @Override
    public boolean QisEmpty() {
        // Checks the maps themselves rather than mItemSize.
        synchronized (mKeyType) {
            for (Map<String, T> item : mKeyType.values()) {
                if (!item.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Method QisEmpty.
     *
     * @param _type String
     * @return boolean
     */
    @Override
    public boolean QisEmpty(String _type) {
        if (StringUtils.isNotValidStr(_type)) {
            _type = sval_default_type;
        }

        boolean rs;

        synchronized (mKeyType) {
            Map<String, T> item = mKeyType.get(_type);
            rs = item == null || item.isEmpty();
        }

        return rs;
    }

    /**
     * Method iteratorItem.
     *
     * @param itemCB QItemHandler<T> - callback to handle the item
     */
    @Override
    public void QiteratorItem(final QBaseMap.QItemHandler<T> itemCB) {
        if (itemCB == null) {
            return;
        }

        synchronized (mKeyType) {
            boolean breakall = false;
            // Both the type list and each item list are copied before the walk. The callback runs
            // on the same thread and re-enters the lock, so it may put or remove items without
            // breaking the iteration.
            List<Map.Entry<String, Map<String, T>>> typeList = new ArrayList<>(mKeyType.entrySet());
            for (Map.Entry<String, Map<String, T>> iType : typeList) {
                List<Map.Entry<String, T>> itemList = new ArrayList<>(iType.getValue().entrySet());
                for (Map.Entry<String, T> iItem : itemList) {
                    // If the callback throws, that item is skipped and the walk goes on with the
                    // next one. A true result stops the walk across all types.
                    try {
                        breakall = itemCB.handleItem(iType.getKey(), iItem.getKey(), iItem.getValue());
                    } catch (Exception ignored) {
                        ;
                    }
                    if (breakall) {
                        break;
                    }
                }
                if (breakall) {
                    break;
                }
            }
        }
    }

    /**
     * Iterates the items of the given type, or of all types if no valid type is given.
     *
     * @param _type String
     * @param itemCB QItemHandler<T>
     */
    @Override
    public void QiteratorItem(String _type, final QBaseMap.QItemHandler<T> itemCB) {
        if (itemCB == null) {
            return;
        }

        if (StringUtils.isValidStr(_type)) {
            synchronized (mKeyType) {
                Map<String, T> item = mKeyType.get(_type);
                if (item == null) {
                    return;
                }

                // In this single-type walk an exception from the callback propagates, and a true
                // result stops the walk. An invalid type walks every type instead.
                List<Map.Entry<String, T>> itemList = new ArrayList<>(item.entrySet());
                for (Map.Entry<String, T> iItem : itemList) {
                    if (itemCB.handleItem(_type, iItem.getKey(), iItem.getValue())) {
                        break;
                    }
                }
            }
        } else {
            QiteratorItem(itemCB);
        }
    }

    /**
     * Method getFirst.
     *
     * @param addrs Map<String, ?>
     * @param tCls Class<?>
     * @return Object
     */
    static public Object getFirstDefault(Map<String, ?> addrs, final Class<?> tCls) {
        // Returns the first value assignable to tCls in HashMap iteration order. When several
        // match, which one comes first is unspecified. Values must be non-null, since getClass()
        // is called on each.
        for (Object iObj : addrs.values()) {
            if (tCls.isAssignableFrom(iObj.getClass())) {
                return iObj;
            }
        }

        return null;
    }

    /**
     * Precondition: the map must not be empty. With size 0 the index is 0 into an empty array,
     * which throws ArrayIndexOutOfBoundsException.
     */
    static public String randomSelectedKey(Map<String, ?> item) {
        String[] targetKeyList = new String[item.size()];
        targetKeyList = item.keySet().toArray(targetKeyList);

        // Math.random() is below 1, so the index stays within 0..size-1. With size 4 and 0.99 the
        // index is 3.
        int index = (int) (Math.random() * item.size());
        return targetKeyList[index];
    }

    /**
     * Changes the item count directly without checks. The capacity check in Qput and QisFull both
     * rely on this count.
     */
    public void modiSize(int delta) {
        mItemSize += delta;
    }

    /**
     * For example, ("k", "vip") gives "k$vip". An invalid type gives the bare data key, which
     * reads back as the default type only if the data key has no '$'. A data key containing '$'
     * would be split at its last '$' when parsed.
     */
    static public String makeDataComposedKey(final String type, final String dataKey) {
        return StringUtils.isNotValidStr(type) ? dataKey : dataKey + cval_reserved_char + type;
    }

    /**
     * Returns the text after the last '$', or null when there is none. For example, "user$1$vip"
     * gives "vip". A key ending in '$' gives "". A null key throws NullPointerException.
     */
    static public String typeOfComposedKey(final String innerKey) {
        int idx = innerKey.lastIndexOf(cval_reserved_char);
        return idx > -1 ? innerKey.substring(idx + 1) : null;
    }

    /**
     * Returns the text before the last '$', so "user$1$vip" gives "user$1". A key without '$' is
     * returned unchanged.
     */
    static public String dataKeyOfComposedKey(final String innerKey) {
        int idx = innerKey.lastIndexOf(cval_reserved_char);
        return idx > -1 ? innerKey.substring(0, idx) : innerKey;
    }
}
