/*
 * Reads the shared class list from QAutoBinderOperator and binds its classes in two passes. The
 * first pass collects every class that carries FastFactory, extends QFastObjectFactory and has a
 * public exBindObjectCls(Class) method, keyed by class name. The second pass offers each listed
 * class to all collected factories, then calls bindClass on those assignable to baseClass and not
 * in excludeClasses. The passes must stay in this order so that every factory is known before any
 * class is offered. bindClass only returns true here, and subclasses can replace it along with
 * getTypeManager and defaultKey.
 */
package com.syvovio.qlib.util.autobind;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataTypeManager;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.autobind.a.FastFactory;
import com.syvovio.qlib.util.autobind.base.QAutoBinderOperator;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QClassAutoBinder
{


    protected List<Class<? extends QData>> excludeClasses = new ArrayList();
    protected boolean autoScan = true;
    protected Class<? extends QData> baseClass = QData.class;
    protected List<Class<? extends QData>> binditemclasses = null;
    /**
     * Keyed by fully qualified class name, so a factory class listed twice is registered only
     * once.
     */
    protected Map<String, Class<? extends QFastObjectFactory>> mFaseFactories = new HashMap<>();

    public void bindClazz()
    {
        List<Class<? extends QData>> binditems = QAutoBinderOperator.getAutoBindClassList();
        // A null list means there is nothing to bind, and binditemclasses keeps its earlier value.
        if (binditems == null)
            return;
        binditemclasses = binditems;
        for (Class itemclass : binditemclasses)
        {
            Annotation fastFactory = itemclass.getAnnotation(FastFactory.class);
            // FastFactory is @Inherited, so a subclass of an annotated factory also passes this
            // check.
            if (fastFactory != null && QFastObjectFactory.class.isAssignableFrom(itemclass))
            {
                try
                {
                    // getMethod finds only public methods, inherited ones included. It throws
                    // NoSuchMethodException instead of returning null, and the catch below then
                    // skips the class.
                    Method exBindMethod = itemclass.getMethod("exBindObjectCls", Class.class);
                    if (exBindMethod != null && !mFaseFactories.containsKey(itemclass.getName()))
                    {
                        mFaseFactories.put(itemclass.getName(), (Class<? extends QFastObjectFactory>) itemclass);
                    }
                } catch (NoSuchMethodException ignored)
                {
                }
            }
        }

        for (Class itemclass : binditemclasses)
        {
            // Every listed class is offered to the factories, including excluded ones and ones
            // outside baseClass, so each factory does its own filtering.
            exBindClasses(itemclass);
            if ((!excludeClasses.contains(itemclass)) && (baseClass.isAssignableFrom(itemclass)))
            {
                bindClass(itemclass);
            }
        }
    }


    // Pass the class to every registered fast factory's exBindObjectCls,
    // giving it the chance to bind the class to that factory.
    protected void exBindClasses(Class itemclass)
    {
        // An exception thrown inside a factory's exBindObjectCls arrives as
        // InvocationTargetException and is dropped, so the remaining factories are still called.
        if (mFaseFactories.values().size() > 0)
            for (Class<? extends QFastObjectFactory> factory : mFaseFactories.values())
            {
                try
                {
                    Method method = factory.getMethod("exBindObjectCls", Class.class);
                    if (method != null)
                        method.invoke(factory, itemclass);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored)
                {
                }
            }
    }

    protected boolean bindClass(Class itemclass)
    {
        return true;
    }

    protected QDataTypeManager getTypeManager()
    {
        return QDataTypeManager.getManager();
    }


    /**
     * Default key: the simple class name with its first letter lower-cased.
     *
     * @param clazz clazz
     */
    protected String defaultKey(Class<?> clazz)
    {
        return StringUtils.toLowerCaseFirst(clazz.getSimpleName());
    }

}
