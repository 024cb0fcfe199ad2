/*
 * Builds one process-wide list of QData subclasses found by scanning the classpath and the lib
 * directory's jars that match AutoBinder.jarPrefix, limited by a class-name prefix. getBinder
 * creates the singleton on its first call and later returns that same instance, ignoring new
 * arguments. bindClazz gets a QClassAutoBinder through getNewItem with a suffix, "Common" by
 * default, and runs it. That binder reads this same list through getAutoBindClassList.
 * registerAutobindClass adds classes by hand.
 */
package com.syvovio.qlib.util.autobind.base;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataTypeManager;
import com.syvovio.qlib.util.autobind.QClassAutoBinder;
import com.syvovio.qlib.util.autobind.ServerClassSearcher;
import com.syvovio.qlib.util.file.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QAutoBinderOperator extends QDataTypeManager<QClassAutoBinder>
{

    public static final String svkey_lib_path = "SALibPath";
    public static final String svkey_lib_reqire = "jarReqire";

    protected static QAutoBinderOperator _qdm = null;

    /**
     * Static and shared. Every construction and every registerAutobindClass call appends without
     * checking for duplicates.
     */
    protected static ArrayList<Class<? extends QData>> _autocls = new ArrayList<Class<? extends QData>>();

    protected QAutoBinderOperator(String clsPrefix)
    {
        String[] jarlist = FileUtils.findJarFileList(AutoBinder.libPath, "", AutoBinder.jarPrefix).split(",");
        if (jarlist.length > 0)
        {
            List<String> jarLists = new ArrayList(Arrays.asList(jarlist));
            // ",".split(",") gives an empty array, because trailing empty strings are dropped, so
            // no class-name prefix or suffix filter is passed.
            List<Class<?>> clsList = ServerClassSearcher.findInClasspathAndJars(AutoBinder.libPath, ",".split(","), Object.class, jarLists, clsPrefix);
            if (clsList != null)
                for (Class<?> c : clsList)
                {
                    if (QData.class.isAssignableFrom(c))
                    {
                        _autocls.add((Class<? extends QData>) c);
                    }
                }
        }
    }

    public QAutoBinderOperator(String setLibPath, String clsPrefix)
    {
        String[] jarlist = FileUtils.findJarFileList(setLibPath, "", AutoBinder.jarPrefix).split(",");
        if (jarlist.length > 0)
        {
            List<String> jarLists = new ArrayList(Arrays.asList(jarlist));
            List<Class<?>> clsList = ServerClassSearcher.findInClasspathAndJars(setLibPath, ",".split(","), Object.class, jarLists, clsPrefix);
            if (clsList != null)
                for (Class<?> c : clsList)
                {
                    if (QData.class.isAssignableFrom(c))
                    {
                        _autocls.add((Class<? extends QData>) c);
                    }
                }
        }

    }

    public static QAutoBinderOperator getBinder(String setLibPath, String clsPrefix)
    {
        // Only the first call chooses the path. A null setLibPath uses AutoBinder.libPath.
        if (_qdm == null)
            _qdm = setLibPath != null ? new QAutoBinderOperator(setLibPath, clsPrefix) : new QAutoBinderOperator(clsPrefix);
        return _qdm;
    }

    public static QAutoBinderOperator getBinder(String clsPrefix)
    {
        return getBinder(null, clsPrefix);
    }


    public void bindClazz(String suffix, String clsPrefix)
    {
        // getBinder returns the existing singleton when there is one, so clsPrefix matters only on
        // first use. A null binder means nothing is bound.
        QClassAutoBinder binder = getBinder(clsPrefix).getNewItem(suffix, null, false);
        if (binder != null)
            binder.bindClazz();
    }

    public void bindClazz(String clsPrefix)
    {
        bindClazz("Common", clsPrefix);
    }

    public static void registerAutobindClass(Class cls)
    {
        _autocls.add(cls);
    }

    public static ArrayList<Class<? extends QData>> getAutoBindClassList()
    {
        // Returns the live list, so QClassAutoBinder also sees classes registered later.
        return _autocls;
    }
}
