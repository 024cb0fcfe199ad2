/*
 * Wraps a JSON array as a QData by storing it under the _list key of an internal object, and
 * offers building, parsing, indexed access, search and iteration over that array. Parsing accepts
 * either a bare array or an object, turning an object without _list into a one-item list. Items
 * read back through getItem or the iterators are new QData wrappers over the stored elements, with
 * non-object elements wrapped under a value key. The constructors and factories fall back to an
 * empty array on null, empty or unparsable input.
 */
package com.syvovio.qlib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.intf.QIDataList;
import com.syvovio.qlib.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;

public  class QDataList extends QData implements QIDataList
{
    /**
     * Key under which the wrapped array lives inside _obj; every accessor below reads the list
     * through it.
     */
    public static final String vkey_qdl    = "_list" ;

    public QDataList()
    {
       buildNewDataList(new JSONArray());
    }

    public QDataList(JSONObject o)
    {
        // The given object is adopted without copying and gains an empty _list if it had none, so
        // the caller's object is changed and stays shared with this list.
        if(o == null) o = new JSONObject();
        JSONArray a = o.getJSONArray(vkey_qdl);
        if(a == null)
        {
            a = new JSONArray();
            o.put(vkey_qdl,a);
        }

        this._obj = o ;
    }
    public QDataList(JSONArray a)
    {
        buildNewDataList(a);
    }
    public QDataList(QData data)
    {
        // Only data that already has a _list entry is copied; any other data, including null,
        // yields an empty list rather than its fields.
        if (data != null && !data.isEmpty() && data.containsKey(vkey_qdl))
        {
            copyFrom(data,vkey_qdl);
        }
        else
        {
           buildNewDataList(new JSONArray());
        }
    }
    public QDataList(QDataList dl)
    {
        // 是否可以直接对顶层_list 进行copy？
        if (dl != null && !dl.isEmpty())
        {
            copyFrom(dl,vkey_qdl);
        }
        else
        {
            buildNewDataList(new JSONArray());
        }
    }

    private void buildNewDataList(JSONArray a)
    {
        this._obj   = new JSONObject() ;
        this._obj.put(vkey_qdl, a);
    }


    public String toJSONString()
    {
        // Prints only the array, not the wrapper object, e.g. [1,2] rather than {"_list":[1,2]}.
        return _obj.get(vkey_qdl).toString();
    }

    public void updateWith(String s)
    {
        if(StringUtils.isValidStr(s))
        {
            try
            {
                // A parsed array replaces the whole list; a parsed object or scalar leaves the
                // list unchanged, while text that fails to parse clears it.
                Object tmp = JSON.parse(s);
                if (tmp instanceof JSONArray)
                {
                    this.buildNewDataList((JSONArray)tmp);
                }
            } catch (Exception e) {
                this.buildNewDataList(new JSONArray());
            }
        }
    }

    public static QDataList fromString(String dlStr)
    {
        if(StringUtils.isValidStr(dlStr))
        {
            dlStr = dlStr.trim();
            try
            {
                // OrderedField keeps the key order of parsed objects.
                Object target = JSON.parse(dlStr, Feature.OrderedField);
                if(target instanceof  JSONArray)
                {
                    return new QDataList((JSONArray) target);
                }else if(target instanceof JSONObject){
                    JSONObject jobj = (JSONObject)target ;
                    QDataList re = new QDataList() ;
                    // An object carrying _list is taken as a serialised list; any other object
                    // becomes the single item, e.g. {"a":1} gives [{"a":1}].
                    if(jobj.containsKey(vkey_qdl))
                    {
                        re.copyData(jobj);
                    }
                    else
                    {
                        re.appendItem(new QData(jobj));
                    }
                    return re ;
                }
            } catch (Exception e) {
            }
        }

        /// 返回空的datalist
        return new QDataList() ;
    }

    public static QDataList fromFile(String fn)
    {
        return fromString(StringUtils.readStringFromFile(fn)) ;
    }

    public static QDataList fromFile(File f)
    {
        return fromString(StringUtils.readStringFromFile(f)) ;
    }

    public static QDataList fromStringList(String[] strlist)
    {
        QDataList re = new QDataList();
        if(strlist != null && strlist.length > 0)
        {
            for (String obj : strlist)
            {
                re.appendItem(obj);
            }
        }
        return re ;
    }

    public QIData getItem(int index)
    {
        JSONArray ar = _obj.getJSONArray(vkey_qdl);
        // An index at or past the end gives null rather than throwing.
        if(ar == null || ar.size() <= index) return null   ;

        Object val = ar.get(index) ;
        if(val instanceof JSONObject) return new QData((JSONObject)val) ;
        // Non-object elements are wrapped as their text under value, e.g. element 5 reads as
        // {"value":"5"}.
        if(val != null) return new QData().putString("value",val.toString());
        return null ;
    }

    public int getItemCount()
    {
        JSONArray ar = _obj.getJSONArray(vkey_qdl);
        return ar == null ? 0 : ar.size();
    }

    public String toJSONString(boolean purify)
    {
        try {
            JSONArray ar = (JSONArray)_obj.get(vkey_qdl) ;
            // The purify flag is not consulted; the output is the array alone, or [] when it is
            // missing or not an array.
            return ar == null ? "[]" : ar.toJSONString();
        }
        catch (Exception e)
        {
        }
        return "[]";
    }

    /// 以jsonArray方式输出
    public JSONArray asJsonArray()
    {
        try {
            JSONArray ar = (JSONArray)_obj.get(vkey_qdl) ;
            // Returns the stored array itself when present, so changes to the result change the
            // list; only the fallbacks are fresh arrays.
            return ar == null ? new JSONArray() : ar;
        }
        catch (Exception e)
        {
        }
        return new JSONArray();
    }

    public JSON asJson()
    {
        return this.asJsonArray() ;
    }


    public QIDataList appendItem(QIData data)
    {
        // Another list is flattened: its elements are appended one by one rather than as a nested
        // array.
        if(data instanceof QDataList)
        {
            JSONArray obj = ((QDataList) data).asJsonArray() ;
            _obj.getJSONArray(vkey_qdl).addAll(obj);
        }
        else if(data != null)
        {
            // Any other data is appended in its JSON object form.
            JSONObject obj = (JSONObject)data.asJson();
            appendItem(obj);
        }
        return this ;
    }

    public QIDataList appendItem(JSONObject data)
    {
        _obj.getJSONArray(vkey_qdl).add(data);
        return this ;
    }

    // 追加字符串或者json对象
    public QDataList  appendItem(Object data)
    {
        JSONArray ar = _obj.getJSONArray(vkey_qdl);
        if(ar == null)
        {
            ar = new JSONArray();
            _obj.put(vkey_qdl,ar);
        }

        // A string is parsed first; if it parses to a JSON object or array, that structure is
        // stored, otherwise the parse error or failed cast falls through and the raw text is
        // stored.
        if(data instanceof String)
        {
            try
            {
                JSON a = (JSON)JSON.parse((String)data, Feature.OrderedField);
                ar.add(a);
                return this ;
            }
            catch (Exception e)
            {
            }
            ar.add(data) ;
        }
        else if(data instanceof JSONObject
        || data instanceof JSONArray
        || data instanceof Integer
        || data instanceof Boolean)
        {
            // Only these types are stored; other values, such as Long or Double, are not added and
            // the list is returned unchanged.
            ar.add(data);
        }

        return this ;
    }

    // 删除值
    public QDataList  removeItem(int i)
    {
        JSONArray ar = _obj.getJSONArray(vkey_qdl) ;
        if(ar != null)
        {
            // Elements after i shift down by one, so indices held by callers past i now point one
            // element further along.
            ar.remove(i) ;
        }
        return this ;
    }


    public QDataList  deepDuplicate()
    {
        QDataList d = new QDataList() ;
        d.deepCopyData(this);
        return d ;
    }

    public QDataList deepCopyData(QDataList data)
    {
        super.deepCopyData(data) ;
        return this;
    }

    @Override
    public boolean isEmpty()
    {
        try
        {
            // An exception while reading the array counts as empty.
            return super.isEmpty() || _obj.getJSONArray(vkey_qdl) == null || _obj.getJSONArray(vkey_qdl).size() == 0;
        }
        catch (Exception e)
        {
        }

        return true ;
    }

    @Override
    public QIDataList sort(Comparator<Object> comparator) {
        // Sorts the stored array in place, since asJsonArray returns it directly.
        this.asJsonArray().sort(comparator);
        return this ;
    }


    public Object getJsonFmtPropValues(String propindex)
    {
        // Prefixes the path with _list so it is resolved inside the wrapped array rather than on
        // the wrapper object.
        return super.getJsonFmtPropValues(vkey_qdl+propindex) ;
    }


    // ======================================================================
    /// 遍历接口：按 getItem 的结果逐项遍历
    @Override
    public Iterator iterator() {
        // Builds a snapshot of wrapped items first, so changes to the list during iteration do not
        // affect it and removals through the iterator do not touch the list.
        List<QIData> items = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) items.add(getItem(i));
        return items.iterator();
    }

    @Override
    public void forEach(Consumer consumer)
    {
        for (Object item : this) consumer.accept(item);
    }

    @Override
    public Spliterator spliterator() {
        return Spliterators.spliterator(iterator(), getItemCount(), 0);
    }


    /// ====================================================================================
    /// QDataList数据遍历处理接口，handle 返回 true 时停止遍历
    public interface QDataListIteratorHandler
    {
        boolean handle(QIData data);
    }


    public  String[]   stringValueSets(String key)
    {
        List<String> re = new ArrayList<>() ;
        // Only object elements with a non-null value for key contribute; duplicates are kept, in
        // list order.
        for (Object v:this.asJsonArray())
        {
           if(v instanceof JSONObject)
           {
               String val = ((JSONObject)v).getString(key) ;
               if(val != null)
               {
                   re.add(val) ;
               }
           }
        }

        String[] sl = new String[re.size()];
        re.toArray(sl) ;
        return sl ;
    }


    public void iterateDataReverse(QDataListIteratorHandler handler)
    {
        if( handler == null) return ;
        // Unlike iterateData, this goes through getItem, so non-object elements are passed too,
        // wrapped under value.
        for (int i=getItemCount() - 1 ;i > -1 ;i--)
        {
            QIData d = getItem(i) ;
            if(handler.handle(d))
            {
                break;
            }
        }
    }
    public void iterateData(QDataListIteratorHandler handler)
    {
        if( handler == null) return ;
        for (Object o:_obj.getJSONArray(vkey_qdl))
        {
            // Non-object elements are skipped and never reach the handler.
            if(o instanceof JSONObject)
            {
                if(handler.handle(new QData((JSONObject)o)))
                {
                    break;
                }
            }
        }
    }

    /*
    * containsData
    * 判断是否包含指定数据，用于高级用法
    * @param key 数据检索key
    * @param  val , 数据检索value
    * @return  返回是否包含此项
    * */
    public boolean containsData(String key,String val)
    {
        // A null or invalid val gives false, so this cannot search for missing or empty values.
        if (_obj == null || !_obj.containsKey(vkey_qdl) || StringUtils.isNotValidStr(val))
            return false;

        JSONArray l = _obj.getJSONArray(vkey_qdl);
        if(l == null) return false;

        for (Object v:l)
        {
            if(v instanceof JSONObject)
            {
                // Compares the element's value as text, so a stored number 5 matches val "5".
                if(val.equals(((JSONObject)v).getString(key)))
                {
                    return true ;
                }
            }
        }

        return false;
    }


    // duplicate json array
    public static JSONArray duplicateJsonArray(JSONArray a)
    {
        QDataList dl = new QDataList(a) ;
        dl = dl.deepDuplicate() ;
        return (JSONArray)dl.asJson();
    }

    ///  创建数据列表数据
    public static QDataList  CreateDataListWithValList(String key,String... vals)
    {
        QDataList r = new QDataList();
        // A missing key or no values gives an empty list; otherwise each value becomes one object,
        // e.g. key "id" with "a","b" gives [{"id":"a"},{"id":"b"}].
        if(StringUtils.isNotValidStr(key)
        || vals == null
        || vals.length == 0)
        {
            return r;
        }

        for (String v:vals)
        {
            r.appendItem(new QData().putString(key,v));
        }
        return r ;
    }
}
