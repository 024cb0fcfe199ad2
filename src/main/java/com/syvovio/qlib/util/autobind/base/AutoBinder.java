/*
 * Gathers candidate classes and processes those that carry a given annotation. The classes come
 * either from a ServerClassSearcher scan of a lib directory plus the classpath, or from a list
 * passed in. config walks the classes and hands each annotated one to handleAnotation, which is
 * empty here, so subclasses supply the handling. The scanning constructors only collect, so
 * config() must be called afterwards, while the list constructor processes at once. libPath is
 * static, and the jar-list constructor overwrites it for every instance.
 */
package com.syvovio.qlib.util.autobind.base;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.autobind.ServerClassSearcher;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 提供对一批类，按照指定的annotation类型，进行识别及预处理
 */
public class AutoBinder
{

    private static final URL classPathUrl = ServerClassSearcher.class.getResource("/");

    /**
     * The default is the "lib" directory beside the classpath root. Example: a root of
     * /app/classes/ gives /app/lib/.
     */
    protected static String libPath = new File((classPathUrl == null ? "" : classPathUrl.getFile())).getParent() + "/lib/";
    /**
     * Read once from QConfig with "" as the default. QAutoBinderOperator uses it to select jar
     * files.
     */
    protected static final String jarPrefix = QConfig.getStr("jarPrefix", "");

    protected final String prefix;
    protected static String ignoreList = null;

    //jars passed to the class search
    protected List<String> includeJars = new ArrayList<String>();
    private List<Class<?>> baseClasses = new ArrayList<Class<?>>();//基础的类列表
    Class<? extends Annotation> anoClass = null;

    /**
     * includeJars is still empty here, so this scan uses no extra jars and no class-name filter.
     */
    public AutoBinder(String libPath, Class<? extends Annotation> ano, Class<?> baseClass, String prefix)
    {
        anoClass = ano;
        this.prefix = prefix;
        findServerClasses(libPath, null, baseClass);
    }

    public AutoBinder(String libPath, String[] jarList, String[] jarFnPrefix, String[] clsNamePrefixSuffix, Class<? extends Annotation> ano, Class<?> baseClass, String clsPackagePrefix)
    {
        this.prefix = clsPackagePrefix;
        AutoBinder.libPath = libPath;
        if (jarList != null)
            for (String jar : jarList)
            {
                // Only jars whose names start with one of jarFnPrefix are added, and this happens
                // before the scan, so the scan sees them.
                if (StringUtils.startWithInList(jar, jarFnPrefix))
                {
                    addJar(jar);
                }
            }
        anoClass = ano;
        findServerClasses(libPath, clsNamePrefixSuffix, baseClass);
    }

    public AutoBinder(List<Class<?>> classes, Class<? extends Annotation> ano, String prefix)
    {   //prefix 在此构造函数中没有使用
        this.prefix = prefix;
        if (classes != null)
            baseClasses.addAll(classes);
        // This constructor runs config right away, unlike the scanning ones.
        config(ano);
    }


    //libPath: jar 包存放的地址
    //prefixs : 类名匹配的前缀/后缀，可以有多个
    private void findServerClasses(String libPath, String[] prefixs, Class<?> baseClass)
    {
        // Searches with Object.class as the type bound, limited by the instance's package prefix
        // and includeJars.
        List<Class<?>> nodeClasses = ServerClassSearcher.findInClasspathAndJars(libPath, prefixs, Object.class, includeJars, prefix);
        if (nodeClasses != null && !nodeClasses.isEmpty())
            baseClasses.addAll(nodeClasses);
    }

    /**
     * set the jar name to be included
     *
     * @param jarName jar name
     * @return a reference of self
     */
    public AutoBinder addJar(String jarName)
    {
        // Blank names are ignored, and returning this allows chained calls.
        if (StringUtils.isValidStr(jarName))
            includeJars.add(jarName);
        return this;
    }

    protected void config(Class<? extends Annotation> ano)
    {
        // A null annotation class means no class is handled.
        if (ano == null)
            return;
        for (Class<?> nodeClass : baseClasses)
        {
            Annotation nodeAnno = nodeClass.getAnnotation(ano);
            if (nodeAnno != null)
                handleAnotation(nodeAnno, nodeClass);
        }
    }

    public void config()
    {
        config(anoClass);
    }

    protected void handleAnotation(Annotation annotation, Class<?> nodeClass)
    {
    }


    public List<String> getIncludeJars()
    {
        return includeJars;
    }

    public void setIncludeJars(List<String> includeJars)
    {
        // Replaces the list reference, so a later addJar appends to the caller's list.
        this.includeJars = includeJars;
    }
}
