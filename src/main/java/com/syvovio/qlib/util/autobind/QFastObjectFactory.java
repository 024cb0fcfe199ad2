/*
 * Maps string type keys to implementation classes and builds instances of them by reflection. Each
 * instance registers itself at construction in a static map under its runtime class name, and the
 * static lookups use that map to turn a factory class into its latest instance. bindObjectCls
 * reads the configured annotation's type and classtype elements to fill mClsMap. createObject
 * looks up a key, can fall back to a default class, checks the arguments against conList and calls
 * the matching public constructor. Keys exist only after binding, so createObject and the static
 * queries see only classes bound so far.
 */
package com.syvovio.qlib.util.autobind;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通用对象的快速工厂类, 加入annotation类进行绑定,
 */
public class QFastObjectFactory<T> extends QData
{

    public static final String vkey_default_type_key = "default";
    public static final String vkey_type_key_connector = "_";

    /**
     * A second instance of the same factory class replaces the first under the same name.
     */
    private static final Map<String, QFastObjectFactory> gmFactories = new HashMap<String, QFastObjectFactory>();

    /**
     * 存储所有的 bind 的对象
     */
    private final Map<String, Class<? extends T>> mClsMap = new HashMap<String, Class<? extends T>>();
    /**
     * Parameter types of the public constructor that every bound class must have; with no
     * conParaList, varargs gives an empty array.
     */
    private Class<?>[] conList = null;
    private final String baseType;
    private final Class<? extends Annotation> anoCls;

    protected QFastObjectFactory(String baseType, Class<? extends Annotation> anoCls, Class<?>... conParaList)
    {
        // A blank base type becomes "Object", which bindObjectCls compares case-insensitively with
        // the annotation's classtype.
        if (StringUtils.isNotValidStr(baseType))
            baseType = "Object";
        this.baseType = baseType;
        this.anoCls = anoCls;
        String name = getClass().getName();
        synchronized (gmFactories)
        {
            gmFactories.put(name, this);
        }
        this.conList = conParaList;
    }

    /**
     * 创建一个参数指定的对象
     *
     * @param objType      指定的对象参数
     * @param createDefault 当给定参数无法找到的时候, 是否创建默认值
     * @return 创建的对象, 如果无法创建, 会返回空
     */
    public T createObject(String objType, boolean createDefault, Class<? extends T> dftCls, Object... crparams)
    {
        // A blank objType returns null unless createDefault is set, in which case the "default"
        // key is looked up.
        if (StringUtils.isNotValidStr(objType))
        {
            if (!createDefault)
                return null;
            objType = vkey_default_type_key;
        }

        Class<? extends T> cls;
        synchronized (mClsMap)
        {
            cls = mClsMap.get(objType);
        }
        // Example: objType "csv" is unbound, createDefault is true and dftCls is given, so the
        // miss is logged and dftCls is built, still tagged with type "csv".
        if (cls == null && createDefault && dftCls != null)
        {
            Logging(String.format("Create type %s not exists ,using defaultType : %s with:%s", objType, dftCls.getSimpleName(), Arrays.toString(crparams)));
            cls = dftCls;
        }

        if (cls != null)
        {
            try
            {
                // The argument count must equal conList's length, and each non-null argument's
                // class must be assignable to the type at its position. Nulls pass any position.
                // Example: with conList {String.class} and arguments {42}, Integer is not a
                // String, so the result is null.
                if (conList != null && conList.length > 0)
                {
                    if (crparams == null || crparams.length < 1)
                        return null;
                    if (crparams.length != conList.length)
                        return null;
                    for (int i = 0; i < crparams.length; i++)
                    {
                        if (crparams[i] != null)
                            if (!conList[i].isAssignableFrom(crparams[i].getClass()))
                                return null;
                    }
                }

                Constructor con = cls.getConstructor(conList);
                if (con == null)
                    return null;
                Object obj = con.newInstance(crparams);
                // QIData results are tagged with the requested key, which may be "default".
                if (obj instanceof QIData)
                    ((QIData) obj).setType(objType);
                return (T) obj;
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e)
            {
                // Reflection failures are logged and printed, and the method falls through to
                // return null.
                Logging(String.format("Create Object failed : %s @ %s,with: %s", objType, cls.getSimpleName(), Arrays.toString(crparams)));
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 根据指定的 声明类对象进行绑定
     *
     * @param amCls : 指定的 对象类
     */
    public void bindObjectCls(Class<? extends T> amCls)
    {
        // A missing annotation class, an abstract or anonymous class, or a class without the
        // annotation is skipped silently.
        if (anoCls == null)
            return;
        if (SystemUtils.isAbstractClass(amCls))
            return;
        if (amCls.isAnonymousClass())
            return;
        Annotation annotation = amCls.getAnnotation(anoCls);
        if (annotation == null)
            return;
        try
        {
            // getMethod throws when the annotation lacks type or classtype, and the catch below
            // ignores that, so both elements are required for binding.
            Method type = anoCls.getMethod("type");
            Method cls = anoCls.getMethod("classtype");

            if (type == null)
                return;
            Object binderKeys = type.invoke(annotation);

            if (cls != null)
            {
                Object clsType = cls.invoke(annotation);
                if (clsType instanceof String)
                {
                    // A String classtype must equal baseType, ignoring case. A classtype of any
                    // other type is not checked.
                    if (!baseType.toLowerCase().equals(((String) clsType).toLowerCase()))
                        return;

                }
            }

            if (binderKeys instanceof String && !StringUtils.isNotValidStr((String) binderKeys))
            {
                // Example: type "a,b" binds the class under both "a" and "b". The split does not
                // trim, so "a, b" produces the key " b".
                String[] keys = ((String) binderKeys).split(",");
                synchronized (mClsMap)
                {
                    for (String key : keys)
                    {
                        Class<? extends T> oldCls = mClsMap.get(key);
                        // A key is replaced only by the same class or a subclass of the current
                        // one, so the most specific class wins whatever the order. Example: A is
                        // bound to "x", and B extends A, so "x" becomes B; a later unrelated C
                        // leaves B.
                        if (oldCls == null || oldCls.isAssignableFrom(amCls))
                            mClsMap.put(key, amCls);
                    }
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored)
        {
        }

    }

    protected Set<String> getFactoryAvailableKeySet()
    {
        // Returns mClsMap's live key set, not a copy, and without taking its lock.
        return mClsMap.keySet();
    }


    /**
     * Returns null when no instance of factoryCls has been constructed.
     */
    public static Set<String> getClassTypes(Class<? extends QFastObjectFactory> factoryCls)
    {
        QFastObjectFactory factory;
        synchronized (gmFactories)
        {
            factory = gmFactories.get(factoryCls.getName());
        }
        if (factory != null)
        {
            return factory.getFactoryAvailableKeySet();
        }
        return null;
    }

    public static Class<?> getTargetClass(Class<? extends QFastObjectFactory> factoryCls, String typeKey)
    {
        QFastObjectFactory factory;
        synchronized (gmFactories)
        {
            factory = gmFactories.get(factoryCls.getName());
        }
        if (factory != null)
        {
            // Reads mClsMap without its lock, and returns null for an unknown key.
            return (Class<?>) factory.mClsMap.get(typeKey);
        }
        return null;
    }

    /**
     * get all the name of the type defined in the factory class, take off the prefix.
     *
     * @param factoryCls the class of the factory
     * @param prefix     the prefix of the type to be searched
     * @return the name list of the types
     */
    public static String[] getClassNameList(Class<? extends QFastObjectFactory> factoryCls, String prefix, String suffix)
    {
        List<String> rels = new ArrayList<>();
        // A null prefix returns an empty array. A blank suffix disables the suffix filter.
        // Example: prefix "db_", suffix "_x" and key "db_mysql_x" give "mysql_x", because only the
        // prefix is removed.
        if (prefix != null)
        {

            String name = factoryCls.getName();
            QFastObjectFactory factory;
            synchronized (gmFactories)
            {
                factory = gmFactories.get(name);
            }
            if (factory != null)
            {
                for (Object s : factory.mClsMap.keySet())
                {
                    if (s instanceof String && !StringUtils.isNotValidStr((String) s))
                        if (((String) s).startsWith(prefix) && (!StringUtils.isValidStr(suffix) || ((String) s).endsWith(suffix)))
                        {
                            rels.add(((String) s).substring(prefix.length()));
                        }
                }
            }
            if (rels.size() > 0)
            {
                String[] re = new String[rels.size()];
                return rels.toArray(re);
            }
        }
        return new String[0];
    }


}
