/*
 * Adds a concurrent map of named items to a QData, so one object carries both its own fields, such
 * as a type string, and a keyed set of child items. Item lookups, counts and containsKey work only
 * on the map, while clear and isEmpty cover both parts.
 */
package com.syvovio.qlib;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按key管理数据项
 */
public class QDataItemManager<T extends QData> extends QData
{
    protected Map<String, T> _fclsmap = new ConcurrentHashMap<String, T>();
    protected static QDataItemManager _qdm = null;


    public QDataItemManager(QData data)
    {
        super(data);
    }

    public QDataItemManager()
    {
    }

    /**
     * Creates one shared raw-typed manager on the first call and returns that same instance
     * afterwards.
     */
    public static  QDataItemManager getManager()
    {
        if (_qdm == null)
        {
            _qdm = new QDataItemManager();
        }

        return _qdm;
    }

    public void putDataItem(String key, T item)
    {
        _fclsmap.put(key, item);
    }

    public T getDataItem(String key)
    {
        return _fclsmap.get(key);
    }

    @Override
    public boolean containsKey(String key)
    {
        // Checks only the item map, not the inherited fields, so a key set with putString is not
        // reported here.
        return _fclsmap != null && _fclsmap.containsKey(key);
    }

    public T removeItem(Object key)
    {
        return _fclsmap.remove(key);
    }

    public int getItemCount()
    {
        return _fclsmap.size();
    }

    public void putType(String type)
    {
        this.putString("type", type);
    }

    public String getType()
    {
        return this.getString("type");
    }

    public Set<Map.Entry<String, T>> getItemEntrySet()
    {
        return _fclsmap.entrySet();
    }

    public void setInitObject(QDataItemManager initdata)
    {
        super.setInitObject(initdata);
        // Adopts the other manager's map by reference, so later puts or removals on either manager
        // are seen by both.
        _fclsmap = initdata._fclsmap;
    }

    /**
     * Entries are added to this map rather than replacing it; keys already present are
     * overwritten, and the item objects themselves are shared, not copied.
     */
    public void copyData(QDataItemManager data)
    {
        super.copyData(data);
        Set<Map.Entry<String, T>> entrys = data.getItemEntrySet();
        for (Map.Entry<String, T> entry : entrys)
        {
            T val = entry.getValue();
            _fclsmap.put(entry.getKey(), val);
        }
    }

    public QDataItemManager<T> duplicateData()
    {
        // The copy gets its own map but holds the same item objects as this one.
        QDataItemManager<T> newdata = new QDataItemManager();
        newdata.copyData(this);
        return newdata;
    }

    @Override
    public void clear()
    {
        super.clear();
        this._fclsmap.clear();
    }

    public ArrayList<T> toArrayList()
    {
        ArrayList<T> re = new ArrayList<>() ;
        Set<Map.Entry<String, T>> entrys = _fclsmap.entrySet();
        for (Map.Entry<String, T> entry : entrys)
        {
            T val = entry.getValue();
            re.add(val);
        }
        return re ;
    }

    @Override
    public boolean isEmpty()
    {
        // Empty only when both the inherited data and the item map are empty.
        return (_obj == null || _obj.isEmpty()) && (_fclsmap == null || _fclsmap.isEmpty());
    }
}
