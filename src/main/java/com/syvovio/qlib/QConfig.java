/*
 * Keeps one process-wide merged configuration object and serves typed lookups from it. The first
 * getter call, or changeConfigDir, setRootPath or loadConfig, scans the configuration folder under
 * the class-path root. That scan merges every .json file into the shared object, then derives the
 * debug-mode flag and the log settings from it. loadConfig and the local update callback later
 * merge more files on top. loadActiveConfigs works apart from this: it loads each file of a folder
 * into a caller-supplied map keyed by file name and keeps those entries current through file
 * watchers.
 */
package com.syvovio.qlib;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.file.FileUtils;
import com.syvovio.qlib.util.file.QFileHotLoader;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

/// ==============================================================================================
///  用于维护系统配置参数
public class QConfig extends QData
{
    private static String logKey = "QConfig" ;
    private static String vkey_dev_mode         = "devMode" ;
    
    /**
     * classPath is null exactly when this resource is null, and checkConfigRead then skips the
     * folder scan.
     */
    private static final URL baseURL    = QConfig.class.getResource("/");
    private static final String classPath = baseURL == null ? null : new File(baseURL.getFile()).getPath();
    /**
     * Appended directly to classPath, so a folder given to changeConfigDir needs its own leading
     * separator, e.g. classPath "/app/classes" plus "/conf" gives "/app/classes/conf".
     */
    private static String configPath = "/" ;
    private static String webRootPath = null;
    private static String basePath    = null;
    /**
     * Single shared configuration instance; every lookup, merge and the scan callback below read
     * from or write to it.
     */
    private static final QConfig gmCfg    = new QConfig();
    /**
     * Set once the first read has started and never cleared, so the folder is scanned at most once
     * per process.
     */
    private static boolean cfgReadCheck = false;
    /**
     * Uses the one-argument boolean lookup, so a missing devMode key reads as false and dotted
     * paths are not resolved.
     */
    public static boolean isDevMode() { return cfgGetBoolean(vkey_dev_mode) ; }

    /**
     * Callback for the folder scan: files not ending in .json are skipped, and each other file is
     * merged into gmCfg in the order the iterator visits it.
     */
    private static FileUtils.FileAccessory readConfigJson = new FileUtils.FileAccessory()
    {
        @Override
        public Object doFileAccessary(File file)
        {
            if(file.getName().endsWith(".json"))
            {
                ISLog.stackLog(logKey, new String[]{"Loading config file :" + file.getAbsolutePath()});
                gmCfg.appendData(QData.fromFile(file));
            }
            return null;
        }
    };
    
    /**
     * Plain key lookup with false as the default; unlike the two-argument form it does not treat
     * dots as a path.
     */
    public static boolean cfgGetBoolean(String key)
    {
        checkConfigRead();
        return gmCfg.getBoolean(key,false) ;
    }

    public static boolean cfgGetBoolean(String key,boolean defVal)
    {
        checkConfigRead();
        // A key containing a dot is first resolved as a path into nested objects, e.g. "db.ssl"
        // holding the text "true" returns true. If the path finds nothing, or its text does not
        // convert to a boolean, the whole key is looked up literally with the default.
        if(key.indexOf('.') > -1)
        {
            String v = gmCfg.getObjSimpleFmtString(key);
            if(v == null) return gmCfg.getBoolean(key,defVal);
            Boolean val = StringUtils.toBoolean(v,null) ;
            if (val != null) return val;
        }
        return gmCfg.getBoolean(key,defVal);
    }

    /**
     * No dotted-path resolution here: the key is looked up literally.
     */
    public static String cfgGetString(String key,String defVal)
    {
        checkConfigRead();
        return gmCfg.getString(key,defVal);
    }
    public static String cfgGetString(String key)
    {
        checkConfigRead();
        // Dotted keys are resolved as a nested path first; a null result falls back to a literal
        // lookup of the full key, so a top-level key that itself contains a dot still works.
        if(key.indexOf('.') > -1)
        {
            String v = gmCfg.getObjSimpleFmtString(key);
            if(v != null) return v ;
        }
        return gmCfg.getString(key);
    }

    public static QIData cfgGetConfigData(String key)
    {
        checkConfigRead();
        // For a dotted path only a JSON object result is returned, wrapped in a new QData; a
        // missing path or a scalar value gives null, while plain keys go through
        // getDataCreateIfNotExists instead.
        if(key.indexOf('.') > -1)
        {
            Object v = gmCfg.getObjSimpleFmtValue(key);
            if (v instanceof  JSONObject) return new QData((JSONObject)v);
            return null ;
        }

        return gmCfg.getDataCreateIfNotExists(key);
    }

    public static int cfgGetInteger(String key)
    {
        checkConfigRead();
        // Returns -1 when the key is absent, so an absent key and a stored -1 look the same to the
        // caller.
        return gmCfg.getInteger(key,-1);
    }

    public static int cfgGetInteger(String key,int defVal)
    {
        checkConfigRead();
        // Same scheme as the boolean form: a dotted path whose text parses as an integer wins,
        // e.g. "pool.size" holding "8" gives 8; otherwise the full key is read literally with
        // defVal.
        if(key.indexOf('.') > -1)
        {
            String v = gmCfg.getObjSimpleFmtString(key);
            if(v == null) return gmCfg.getInteger(key,defVal);
            Integer val = StringUtils.toInteger(v,null) ;
            if (val != null)
            {
                return val ;
            }
        }

        return gmCfg.getInteger(key,defVal);
    }

    /**
     * Merges a changed .json file into gmCfg without starting the first read and without
     * recomputing the debug-mode flag or log settings, so those keep their earlier values until
     * loadConfig runs.
     */
    public static void onLocalConfigUpdated(File file)
    {
        if(file.getName().endsWith(".json"))
        {
            gmCfg.appendData(QData.fromFile(file));
        }
    }

    /**
     * The new folder is only used if the first read has not happened yet; once cfgReadCheck is
     * set, this call changes configPath but scans nothing.
     */
    public static void changeConfigDir(String dir)
    {
        configPath = dir ;
        checkConfigRead();
    }

    private static void checkConfigRead()
    {
        if(cfgReadCheck) return ;
        // The flag is raised before reading because initBaseParams calls the getters, which call
        // back into this method; setting it first makes those nested calls return at once instead
        // of recursing.
        cfgReadCheck = true ;

        if(StringUtils.isValidStr(classPath))
        {
            String filePath = classPath + configPath;
            FileUtils.iteratorDirectory(filePath, readConfigJson, null);
        }

        // Runs even when no folder was scanned, so the debug-mode flag and log settings still get
        // computed from their defaults.
        initBaseParams();
    }

    // =============================================================================================
    /// 初始化日志
    private static void initLogParams()
    {
        // Reads the log-stack switch with the debug-mode flag as its default, which is why
        // initBaseParams sets that flag before calling this.
        ISLog.setLogStack(getToBool(ISLog.vkey_log_config_prefix + ISLog.vkey_log_stack,gmQDataDbgMode));
        // Two-level lookup: this config entry names which key holds the active log keys, and that
        // key's value is then passed to ISLog; the deactivated keys below use the same
        // indirection.
        String activeKey = gmCfg.getObjSimpleFmtString(ISLog.vkey_log_config_prefix + ISLog.vkey_log_active_keyindex,ISLog.vkey_log_active_keys);
        ISLog.setLogKeys(getStr(ISLog.vkey_log_config_prefix+activeKey));

        String deactiveKey = gmCfg.getObjSimpleFmtString(ISLog.vkey_log_config_prefix + ISLog.vkey_log_deactive_keyindex,ISLog.vkey_log_deactive_keys);
        ISLog.setNoLogKeys(getStr(ISLog.vkey_log_config_prefix+deactiveKey));
    }
    // =============================================================================================

    // =============================================================================================
    /// 设置qdata 静态参数
    private static void initQDataStaticParams()
    {
        gmQDataDbgMode = getToBool(vkey_dev_mode,false);
    }
    // =============================================================================================

    /// ==========================================================================================
    /// 获取配置参数相关函数
    public static String getStr(String key)
    {
        return cfgGetString(key) ;
    }
    public static String getStr(String key,String defVal)
    {
        return cfgGetString(key,defVal) ;
    }
    public static int getToInt(String key,int defVal)
    {
        return cfgGetInteger(key,defVal);
    }
    public static boolean getToBool(String key,boolean defVal)
    {
        return cfgGetBoolean(key,defVal);
    }
    public static String getRootPath()
    {
        // Computed once and cached; setRootPath replaces the cached value.
        if(StringUtils.isValidStr(webRootPath))
        {
            return webRootPath ;
        }

        try
        {
            String pth = QConfig.class.getResource("/").toURI().getPath() ;
            // Goes two folders above the class-path root, e.g. "/srv/app/WEB-INF/classes/" gives
            // "/srv/app"; if the resource is missing or any step throws, the working directory is
            // used instead.
            webRootPath = new File(pth).getParentFile().getParentFile().getCanonicalPath();
            return webRootPath ;
        }
        catch (Exception e)
        {
        }
        webRootPath = new File("").getAbsolutePath();
        return webRootPath ;
    }

    public static void setRootPath(String rootPath)
    {
        webRootPath =rootPath ;
        // Starts the first configuration read if it has not run yet; that read is based on
        // classPath, not on the root path set here.
        checkConfigRead();
    }

    public static void loadConfig(String file)
    {
        // The folder is read first so that this file is merged on top of it; initBaseParams then
        // recomputes the debug-mode flag and log settings from the merged data.
        checkConfigRead();

        ISLog.stackLog(logKey, new String[]{"Loading config file :" + file});
        gmCfg.appendData(QData.fromFile(file));
        initBaseParams();
    }

    public static QIData getGlobalConfig()
    {
        // Like every getter, the first call reads the config directory.
        checkConfigRead();
        return gmCfg ;
    }

    private static void initBaseParams()
    {
        initQDataStaticParams();
        initLogParams();
    }

    public static void printfConfigs()
    {
        ISLog.stackLog(logKey, new String[]{"Loading System with configs : \n" + gmCfg.toJSONString(true)});
    }

    public static String getBasePath()
    {
        if(basePath == null)
        {
            // Cached on first use as the working directory at that moment.
            basePath = new File("").getAbsolutePath() ;
        }
        return basePath ;
    }

   /**
    * Each file is keyed by its name without extension, e.g. "db.json" becomes "db". Both modCfgs
    * and eventHandler may be null. The handler is called before the map entry is replaced, both on
    * load and on hot reload.
    */
   public static void loadActiveConfigs(Map<String, QData> modCfgs, String dftPath, String fileExt, QConfigFileModifyHandler eventHandler)
    {
        // The file list is collected once, so this call registers watchers only for files present
        // now.
        List<File> tCfgs = FileUtils.findFileWithExtInDir(dftPath, fileExt, -1);
        // Hot reload: the folder and its sub-folders are watched; a folder already watched returns
        // at once.
        QFileHotLoader.activePathWatching(dftPath, true);
        // Each file gets its own watcher and is then loaded at once; two files with the same base
        // name in different sub-folders share one map key, so the one processed later replaces the
        // other.
        for (final File f : tCfgs)
        {
            //load
            final String cfgModName = FileUtils.getFilenameWithoutExt(f.getName());
            ISLog.Log(logKey,"loading config "+cfgModName+"...");
            // The watcher captures cfgModName and f, so a reload re-reads the same file and writes
            // under the same key.
            QFileHotLoader.appendFileWatcher(f.getAbsolutePath(), new QFileHotLoader.HotLoaderWatcher() {
                @Override
                public void onWatchingFileRemoved(String fn)
                {
                    if(eventHandler != null)
                    {
                        eventHandler.configFileRemoved(cfgModName,f);
                    }
                    if(modCfgs != null)
                    {
                        modCfgs.remove(cfgModName);
                    }
                }

                @Override
                public void reloadWatchingFile(String fn)
                {
                    if(eventHandler != null)
                    {
                        eventHandler.configFileReload(cfgModName,f);
                    }
                    if(modCfgs != null)
                    {
                        // A fresh QData replaces the old map entry rather than updating it, so
                        // holders of the previous object keep the old values.
                        QData td = QData.fromFile(f);
                        td.setName(cfgModName);
                        modCfgs.put(cfgModName, td);
                    }
                }
            });

            if(eventHandler != null)
            {
                eventHandler.configFileReload(cfgModName,f);
            }
            if(modCfgs != null)
            {
                QData td = QData.fromFile(f);
                td.setName(cfgModName);
                modCfgs.put(cfgModName, td);
            }
        }
    }

    /// 提供文件修改回调
    public interface QConfigFileModifyHandler {
        /*
        * configFileRemoved
        * 配置文件删除回调
        * @param cfgKey , 配置名称
        * @param configFile  配置文件
        * */
        void configFileRemoved(String cfgKey,File configFile);
        /*
         * configFileReload
         * 配置文件加载回调
         * @param cfgKey , 配置名称
         * @param configFile  配置文件
         * */
        void configFileReload(String cfgKey,File configFile) ;
    }
}
