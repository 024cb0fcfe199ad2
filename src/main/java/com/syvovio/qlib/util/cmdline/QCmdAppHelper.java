/*
 * Runs the start-up and shut-down steps shared by command-line applications. A start call sets up
 * triggers and log file naming, logs the parsed arguments, fixes the root path and loads the
 * configuration file named after the application. The longer overload also binds classes from the
 * library directory. Both keep the application name in a static field, and glClearApp cancels
 * timers, watchers and log resetters, wakes waiting threads, releases triggers and logs under that
 * name.
 */
package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.QTimeOutWatchData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.Log.ISLogReseter;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.autobind.base.QAutoBinderOperator;
import com.syvovio.qlib.util.file.FileUtils;
import com.syvovio.qlib.util.sync.SystemUtils;
import com.syvovio.qlib.util.timer.TimerUtil;
import com.syvovio.qlib.util.trigger.TriggerUtil;

import java.io.File;

/**
 * docs : 这是JRC的一些通用函数
 */
public class QCmdAppHelper 
{
    private static final String logkey = "QCmdAppHelper";
    
    /**
     * Set by either start method and used by glClearApp as its log key; it stays empty if no start
     * method ran.
     */
    private static String glAppname = "";
    
    /**
     * Comma-separated option keys for the root path, matching what handleArgVList stores for -r or
     * --rootpath.
     */
    public static final String sval_root_path_keylist = "r,rootpath";
    
    /**
     * docs : 在APP模块启动前的处理，非模块请慎用，一般用于App的启动初始化配置
     * @param argdata
     * @param appName
     * @param defaultLibPath
     * @param defaultCfgPath
     * @param defaultLibCheckList
     * @param jarFnPrefix (参与绑定的jar文件名前缀)
     * @param binderClassPrefix (指定绑定指定类前缀的类)
     */
    public static void glPrepareForAppStart(QIData argdata, String appName,
            String defaultLibPath, String defaultCfgPath, String defaultLibCheckList[]
            , String jarFnPrefix, String binderClassPrefix)
    {
        // init triggers
        TriggerUtil.init(200);
        
        // logs ...
        ISLogReseter.resetLogFileNameWithPrefix(null, appName + "_");
        ISLog.Log(logkey, "Starting with args: \n", argdata.toJSONString(true));

        // path / config ...
        String rootPath;
        rootPath = new File("").getAbsolutePath();
        // The working directory is the default; an -r or --rootpath argument overrides it.
        rootPath = argdata.getListString(sval_root_path_keylist, rootPath);
        // Set before the paths below are resolved, so relative library and config paths are taken
        // from this root.
        QConfig.setRootPath(rootPath);
        defaultLibPath = FileUtils.contactPath(rootPath, defaultLibPath);
        ISLog.fastLog("defaultLibPath=" + defaultLibPath);
        defaultCfgPath = FileUtils.contactPath(rootPath, defaultCfgPath);
        // The config file is the application name plus ".json" in the config directory, for
        // example app.json for an appName of "app".
        QConfig.loadConfig(FileUtils.contactPath(defaultCfgPath, appName + ".json"));
        QConfig.printfConfigs();

        // auto bind
        autoBindClasses(defaultLibPath, defaultLibCheckList, jarFnPrefix, binderClassPrefix);
        
        // others
        glAppname = appName;
        // The argument data is named after the application once start-up is done.
        argdata.setName(glAppname);
    }
    
    public static void autoBindClasses(String defaultLibPath, String defaultLibCheckList[]
            , String jarFnPrefix, String binderClassPrefix)
    {
        // Values from the loaded configuration win over the defaults, so this must run after
        // QConfig.loadConfig. The default required-jar list is joined with commas, the form
        // autoScanBind splits.
        String libPath = QConfig.cfgGetString(QAutoBinderOperator.svkey_lib_path, defaultLibPath);
        String jarRequire = QConfig.cfgGetString(QAutoBinderOperator.svkey_lib_reqire, StringUtils.ListToString(defaultLibCheckList, ','));
        // No jars are excluded from the scan here.
        JRCmdAppAutoBinder.autoScanBind(libPath, null, jarRequire, jarFnPrefix, binderClassPrefix);
    }
    
    /**
     * docs : 在APP模块正常退出的处理，非模块请慎用，一般用于App的退出清理配置
     */
    public static void glClearApp() {
        // Stops the services started during start-up before the final log line.
        ISLogReseter.cancelAllReseters();
        QTimeOutWatchData.cancel();
        TimerUtil.clearAllTimers();
        SystemUtils.wakeAllWaitThreads();
        TriggerUtil.release();
        ISLog.Log(glAppname, "Close done.\n");
    }
    
    /**
     * docs : 启动前的处理，只加载配置，不做自动绑定
     * @param argdata
     * @param appName
     * @param defaultCfgPath
     */
    public static void glPrepareForAppStart(QIData argdata, String appName, String defaultCfgPath) {
        // init triggers
        TriggerUtil.init(200);
        
        // logs ...
        ISLogReseter.resetLogFileNameWithPrefix(null, appName + "_");
        ISLog.Log(logkey, "Starting with args: \n", argdata.toJSONString(true));

        // path / config ...
        String rootPath;
        rootPath = new File("").getAbsolutePath();
        rootPath = argdata.getListString(sval_root_path_keylist, rootPath);
        QConfig.setRootPath(rootPath);
        // Only the config path is resolved here; this overload does no library scan and no class
        // binding.
        defaultCfgPath = FileUtils.contactPath(rootPath, defaultCfgPath);
        QConfig.loadConfig(FileUtils.contactPath(defaultCfgPath, appName + ".json"));
        QConfig.printfConfigs();

        // others
        glAppname = appName;
        argdata.setName(glAppname);
    }
}
