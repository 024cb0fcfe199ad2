/*
 * Maps type-name strings to registered classes and resource objects, and builds new instances of
 * those classes by reflection. registerDataType fills the class map and the resource map.
 * getNewItem and getInhiratedNewItem look a class up, optionally falling back to the "default"
 * entry, and construct it. When the result is a QData, they initialise it with the init data and
 * with the resource registered under the same name. The four-argument overloads join a category
 * and a type with an underscore to form the key, then retry with the category's default key. One
 * shared instance is kept in the static _qdm and returned by getManager.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本类封装所有QData子类.
 *
 * <p>所有子类必须先提前注册
 */
public class QDataTypeManager<T> extends QData {
    /**
     * Key of the fallback class, used when tryDefault is set and the requested type has no entry.
     */
    public final static String vkey_dtm_default = "default";

    /**
     * Shared instance, created by the first getManager call.
     */
    protected static QDataTypeManager _qdm = null;

    public static QDataTypeManager getManager() {
        if (null == _qdm) {
            _qdm = new QDataTypeManager();
        }
        return _qdm;
    }

    /**
     * Type name to class; getInhiratedNewItem also reads keys ending in "#father" here to get a
     * constructor parameter type.
     */
    protected Map<String, Class<? extends T>> _dtmap = new ConcurrentHashMap<>();
    /**
     * Type name to the resource object passed to initWithRes for items built under that name.
     */
    protected Map<String, Object> _resmap = new ConcurrentHashMap<>();

    protected QDataTypeManager() {
        //do nothing
    }

    /**
     * 获取对象管理器
     *
     * @return 对象管理器
     */
    public QDataTypeManager getClassManager() {
        return getManager();
    }

    /**
     * An invalid type or a null class is ignored. An existing entry is replaced only when the new
     * class is the old class or a subclass of it, so a subtype can refine a registration but an
     * unrelated class cannot overwrite it. When the class is rejected, the resource is left
     * unchanged as well. A null res keeps any earlier resource.
     */
    public void registerDataType(String type, Object res, Class<? extends T> cls) {
        if (StringUtils.isNotValidStr(type) || null == cls) return;
        Class<? extends T> oldCls = _dtmap.get(type);
        if (null == oldCls || oldCls.isAssignableFrom(cls)) {
            _dtmap.put(type, cls);
            if (null != res) {
                _resmap.put(type, res);
            }
        } //else do nothing
    }

    /**
     * Builds an item whose constructor takes the holder, with the parameter type read from the
     * "#father" entry. Init data, resource and type name are then applied as in getNewItem, with
     * setType added.
     */
    public T getInhiratedNewItem(String type, Object initdata, boolean tryDefault, QData holder) {
        if (StringUtils.isNotValidStr(type)) return null;
        T data = null;
        Class<? extends T> cls = _dtmap.get(type);
        if (cls == null && tryDefault) {
            //使用默认类型
            cls = _dtmap.get(vkey_dtm_default);
        }
        if (null != cls) {
            try {
                // The constructor's parameter type is looked up under the separate key type +
                // "#father", for example "item#father", using "default" when cls came from
                // "default". Any lookup or construction exception gives null.
                Class<? extends T> fathercls = _dtmap.get((_dtmap.containsKey(type) ? type : vkey_dtm_default) + "#father");

                Constructor c = cls.getDeclaredConstructor(fathercls);
                data = (T) c.newInstance(holder);
            } catch (Exception ex) {
                data = null;
            }
            // The resource is looked up by the requested type even when the class came from
            // "default", so a default-built item gets a resource only if one was registered under
            // the requested name.
            if (data != null && data instanceof QData) {
                ((QData) data).initWithRes(initdata, _resmap.get(type));
                ((QData) data).setType(type);

                // A String init value also becomes the class type, and a QData one is copied in
                // after initWithRes.
                if (null != initdata) {
                    if (initdata instanceof String) {
                        ((QData) data).setClassType((String) initdata);
                    } else if (initdata instanceof QData) {
                        ((QData) data).copyData((QData) initdata);
                    }
                }
            }
        }
        return data;
    }

    /**
     * @param objType   指定返回的对象类型
     * @param initdata  对象初始化传入参数
     * @param tryDefalt 如果不能识别该对象类型，是否使用默认对象
     * @param conParams 指定其他构造函数参数
     * @return 新建的对象
     */
    public T getNewItem(String objType, Object initdata, boolean tryDefalt, Object... conParams) {
        if (StringUtils.isNotValidStr(objType)) {
            return (null);
        }

        T data = null;
        Class<? extends T> cls = _dtmap.get(objType);
        if (cls == null && tryDefalt) {
            //使用默认类型
            cls = _dtmap.get(vkey_dtm_default);
        }
        if (null != cls) {
            try {
                // Constructor arguments are used only when the first element is a Class array
                // whose length equals the number of remaining arguments. For example, {new
                // Class[]{String.class}, "x"} calls the public (String) constructor with "x". Any
                // other shape, including a single element, falls back to the no-argument
                // constructor.
                if (null != conParams && conParams.length > 1 && conParams[0] instanceof Class[]
                        && ((Class[]) conParams[0]).length == conParams.length - 1) {
                    Constructor con = cls.getConstructor((Class[]) conParams[0]);
                    Object callPara[] = new Object[conParams.length - 1];
                    System.arraycopy(conParams, 1, callPara, 0, conParams.length - 1);
                    data = (T) con.newInstance(callPara);
                } else {
                    // Needs an accessible no-argument constructor; any failure is printed and
                    // gives null.
                    data = (T) cls.newInstance();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                data = null;
            }
            if (data instanceof QData) {
                ((QData) data).initWithRes(initdata, _resmap.get(objType));
                if (null != initdata) {
                    if (initdata instanceof String) {
                        ((QData) data).setClassType((String) initdata);
                    } else if (initdata instanceof QData) {
                        ((QData) data).copyData((QData) initdata);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Returns the registered class for type, or else the first type argument of this class's
     * generic superclass.
     */
    protected Class<? extends T> getInnerClassType(String type) {
        Class<? extends T> cls = _dtmap.get(type);
        if (null == cls) {
            //查找当前类的类型反射
            Class c = getClass();
            Type cc = c.getGenericSuperclass();
            // The item type is the superclass's type argument, e.g. QDataItemManager for
            // QItemManagerTypeManager; without one it is unknown.
            if (cc instanceof ParameterizedType) cc = ((ParameterizedType) cc).getActualTypeArguments()[0];
            cls = cc instanceof Class ? (Class<T>) cc : null;
        }
        return cls;
    }

    //----------------------------------------------------------------
    //下面方法在获取对象是，除了考虑类型之外，还考虑了类别
    //----------------------------------------------------------------
    public void registerDataType(String fdCls, String fdType, Object o, Class<? extends T> cls) {
        // Category and type are joined with '_', so "list" and "row" give the key "list_row".
        registerDataType(fdCls + '_' + fdType, o, cls);

    }

    /**
     * The inner call already falls back to the global "default" class when tryDefault is set. The
     * "cls_default" key is therefore tried only when that call still returns null, for example
     * when no global default is registered or construction fails.
     */
    public T getNewItem(String fdCls, String fdType, QIData data, boolean tryDefault, Object... conParam) {
        T t = getNewItem(fdCls + '_' + fdType, data, tryDefault, conParam);
        if (null == t && tryDefault) {
            t = getNewItem(fdCls + '_' + vkey_dtm_default, data, tryDefault, conParam);
        }
        return t;
    }

    /**
     * Same two-step lookup as the getNewItem overload, used for constructors that take the holder.
     */
    public T getInhiratedNewItem(String fdCls, String fdType, QIData data, boolean tryDefault, QData holder) {
        T t = getInhiratedNewItem(fdCls + '_' + fdType, data, tryDefault, holder);
        if (null == t && tryDefault) {
            t = getInhiratedNewItem(fdCls + '_' + vkey_dtm_default, data, tryDefault, holder);
        }
        return t;
    }
}
