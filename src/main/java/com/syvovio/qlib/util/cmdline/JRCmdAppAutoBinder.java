/*
 * Sets up class auto-binding for command-line applications from the jar files in a library
 * directory. autoScanBind builds a myAutoBind and then calls config() on it. The constructor lists
 * the candidate jars and stores the library path and ignore list in AutoBinder's static fields. It
 * then warns about required jars that are missing, and binds classes with the given prefix through
 * getBinder before config() runs.
 */
package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.autobind.QClassAutoBinder;
import com.syvovio.qlib.util.autobind.base.AutoBinder;
import com.syvovio.qlib.util.autobind.base.QAutoBinderOperator;
import com.syvovio.qlib.util.file.FileUtils;

public class JRCmdAppAutoBinder extends QAutoBinderOperator
{
    protected JRCmdAppAutoBinder(String clsPrefix){
        super(clsPrefix);
    }
    
    /**
     * Registers a "Common" data type handled by QClassAutoBinder; this runs on every binder
     * returned by getBinder.
     */
    private static void init(final QAutoBinderOperator binder) {
        binder.registerDataType("Common", null, QClassAutoBinder.class);
    }
    
    public static QAutoBinderOperator getBinder(String setLibPath, String prefix) {
        QAutoBinderOperator binder = QAutoBinderOperator.getBinder(setLibPath, prefix);
        init(binder);
        return binder;
    }
    
    /**
     * @param libPath - lib目录
     * @param ignoreJarList - 形如：a.jar,b.jar,c.jar  这些jar将不参与扫描
     * @param jarRequire - 形如：a,b,c   请求匹配上如： a.jar, b.cpv1.jar, c.jar; ("" | null表示不自动请求)
     * @param jarFnPrefix - 参与扫描的jar实例名前缀
     * @param binderClassPrefix - 注解的类名前缀
     */
    public static void autoScanBind(String libPath, String ignoreJarList, String jarRequire, String jarFnPrefix
            , String binderClassPrefix) {
        new myAutoBind(libPath, ignoreJarList, jarRequire, jarFnPrefix, binderClassPrefix).config();
        
    }
    
    public static class myAutoBind extends AutoBinder {
        public myAutoBind(String setLibPath, String ignoreJarList, String jarRequire, String jarFnPrefix
                , String binderClassPrefix) {
            // A null setLibPath falls back to AutoBinder's current libPath, and jarFnPrefix is
            // split on commas into the jar name prefixes.
            super((setLibPath==null) ? libPath : setLibPath
                    , FileUtils.findJarFileList((setLibPath==null) ? libPath : setLibPath, "", jarPrefix, ignoreJarList).split(",")
                    , jarFnPrefix.split(",")
                    , new String[0]
                    , null, null, binderClassPrefix);
            
            // These static fields are shared by all AutoBinder users, so each scan replaces the
            // values left by the previous one.
            AutoBinder.ignoreList = ignoreJarList;
            AutoBinder.libPath = (setLibPath==null) ? libPath : setLibPath;
            if(jarRequire != null && !jarRequire.isEmpty()) {
                for(String jar : jarRequire.split(",")) {
                    // A required name such as "a" is looked for as "a.jar" in includeJars; a miss
                    // only logs a warning, and binding still goes on.
                    if(!StringUtils.StringInList(jar + ".jar", includeJars)) {
                        ISLog.stackLog(this.getClass().getSimpleName(), "Warning!!! Required jar not found : " + jar + ".");
                    }
                }
            }
            
            JRCmdAppAutoBinder.getBinder(setLibPath, binderClassPrefix).bindClazz(binderClassPrefix);
        }
    }
}
