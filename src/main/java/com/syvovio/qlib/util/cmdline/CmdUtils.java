/*
 * Runs a command console in the foreground or in the background. Each CmdController's @CmdMethod
 * methods are bound by reflection into its CmdRunner's table. Each input line has its variables
 * substituted, is parsed into a QIData and is dispatched by name, falling back to the shared
 * default commands implemented by CmdControllerImpl. Runners live in the static gmRunners registry
 * keyed by controller name, and the single gmActiveRunner receives console input; the shift,
 * release, quit and quitAll commands change that state. A controller must be registered through
 * appendController (run(cmdCtrl, ...) does this) before the loop starts, and the loop ends once
 * the active runner is quit or inactive. In foreground mode the loop keeps a short command history
 * saved to a file, while in background mode it only waits on waitControl until closeRunner wakes
 * it or the timeout passes.
 */
package com.syvovio.qlib.util.cmdline;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.syvovio.qlib.JsonV.QStringVarHandleUtil;
import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.Log.ISLogReseter;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.cmdline.a.CmdMethod;
import com.syvovio.qlib.util.cmdline.a.CmdResultHanlder;
import com.syvovio.qlib.util.cmdline.control.QCmdStrInvoker;
import com.syvovio.qlib.util.cmdline.control.QCmdSwitcher;
import com.syvovio.qlib.util.cmdline.control.QCmdSwitcherHandler;
import com.syvovio.qlib.util.cmdline.control.QCmdSwitcherInvoker;
import com.syvovio.qlib.util.cmdline.func.QCmdFuncIntf;
import com.syvovio.qlib.util.cmdline.func.QDefaultFuncPool;
import com.syvovio.qlib.util.cmdline.var.QCmdVarHandler;
import com.syvovio.qlib.util.cmdline.var.QDefaultVarPool;
import com.syvovio.qlib.util.cmdline.var.QVarPoolHolder;
import com.syvovio.qlib.util.cmdline.var.QVarPoolIntf;
import com.syvovio.qlib.util.sync.SystemUtils;
import com.syvovio.qlib.util.timer.TimerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class CmdUtils {
    private final static String prompt = "\n>>";
    /**
     * Shared table of default command methods, filled once by the CmdControllerImpl constructor
     * when defaultCtrl is created; every runner falls back to it after a miss in its own table.
     */
    private final static Map<String, Method> gmDftCmdTable = new HashMap<>();
    /**
     * Holds the names from slval_opencmd_list. A default command listed here stays reachable from
     * directInvoke even when bTryDefaultCmds is false, and isDefaultCommand reports it as not
     * default.
     */
    private final static Map<String, Boolean> gmOpenDftCmdTable = new HashMap<>();
    private final static String dftHdlrName = "DefaultCmdHandler";
    private final static String dftHlpMsg = "%s : type quit to quit, help for this message.";
    private final static String dftActiveRunnersPrompt = "Runnring from [ %s @ %s ]: active runners below: ";
    private final static String runnerItemInfo = "\t %s @ %s  as [%s : %s] ";
    private final static String runnerItemInfoActive = "\t*%s @ %s  as [%s : %s] ";//runner starts with '*' means active.
    private final static String quitMsg = ":: <%s> is quitting...";
    private final static String endMsg = dftHdlrName + " end.";
    /**
     * Delimiters that foreach passes to QStringVarHandleUtil.handleVars when it substitutes each
     * array element into the repeated command.
     */
    public final static String[] vkey_foreach_prefix_sign = {"[[", "]]"};
    public final static String sval_help_cmd = "help";
    public final static String vkey_help_show_default_cmds = "show-defaults";
    public final static int ival_min_sleep_tims = 50;//sleep命令的最小休眠时间（ms）
    private final static int ival_dot_count_for_return = 120;//后台运行时，每打印120个点输出一次循环日志
    private final static int ival_maxCommandListCnt = 8;//最多保存最近的8个执行命令，便于后续快速执行。
    public final static int ival_default_restart_wait_time = 3000;//默认重启等待时间（ms）
    public static boolean gmbIsRestarting = false;//执行重启（退出所有runner）的标记
    public static String gmsJavaRestart = null;//指定重启时，执行脚本
    public static int gmiWaitTimes = ival_default_restart_wait_time;//重启时退出应用等待的时间，以便各自线程结束。

    /**
     * Runner names that quitAll stops first, walking the array from the last entry back to the
     * first; null skips that ordered pass.
     */
    private static String[] runnerQuitOrders = null;
    private final static String logKey = "CmdUtils";
    private final static String[] slval_opencmd_list = {"echo", "log", "quit", "set", "var", "foreach", "calMd5", "sleep", "attach", "store", "load", "save", "quitAll", "switch_add", "switch_clear", "switch"};
    /**
     * Backs the default setRunner and getRunner of CmdController. The IdentityHashMap keys by
     * reference, so two controllers that compare equal still keep separate runners.
     */
    private final static Map<CmdController, CmdRunner> gmGlbDftRunners = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Stores the array reference as given; quitAll reads it at the time it is called.
     */
    public static void setQuitOrder(String[] orderList){
        runnerQuitOrders = orderList;
    }

    public interface CmdController extends QVarPoolHolder, QVarPoolIntf {
        /**
         * Hook tried by handleCommand before reflective dispatch; returning true means the
         * controller consumed the command, and the bound tables are skipped.
         */
        default boolean handleControllerExtCommand(QIData cmdPara, List<String> resultLog) {
            return false;
        }

        /**
         * Gate before dispatch. A value of 1 or more lets the command go on, 0 stops it and
         * reports success, and a negative value stops it and reports failure, which the console
         * loop treats as quit.
         */
        default int checkPrehandleCommand(QIData cmdPara, List<String> resultLog) {
            return 1;
        }

        default String getName() {
            return "noname";
        }

        /**
         * The default setRunner and getRunner keep each controller's own runner in one static
         * table, keyed by the controller itself.
         */
        default void setRunner(CmdRunner cmdRunner) {
            gmGlbDftRunners.put(this, cmdRunner);
        }

        default CmdRunner getRunner() {
            return gmGlbDftRunners.get(this);
        }

        /**
         * The console loop stops when the active runner's controller reports inactive, and
         * removeController and releaseRunner skip inactive controllers.
         */
        default boolean isActive() {
            return true;
        }

        /**
         * Checked by the quit command; returning false refuses the quit and keeps the runner.
         */
        default boolean checkRunnerQuittable(List<String> resultLog) {
            return true;
        }

        /**
         * Called before a runner is closed. releaseRunner only closes and unregisters the runner
         * when this returns false, so returning true keeps it alive.
         */
        default boolean stopController(QIData param, List<String> resultLog) {
            return false;
        }

        default void ShowCmdEnd(List<String> resultLog) {
            ISLog.SimpleLogging(resultLog, "\t===[.] [ @" + SystemUtils.getStackLineInfo(2) + " ]");
        }

        String getControllerName();

        void setControllerName(String name);

        /**
         * This default and the var, pool and function defaults below all delegate to the runner
         * from getRunner. Before setRunner has run, they return null, the default value or the
         * input string unchanged, and writes are dropped.
         */
        default QVarPoolIntf getVarPool(String poolKey) {
            CmdRunner runner = getRunner();
            return runner != null ? runner.getVarPool(poolKey) : null;
        }

        /**
         * 将一个新的varpool追加到本机的列表中。
         */
        default boolean appendVarPool(String poolKey, QVarPoolIntf pool) {
            CmdRunner runner = getRunner();
            return runner != null && runner.appendVarPool(poolKey, pool);
        }

        /**
         * 将指定key的var pool 移除本机。
         */
        default QVarPoolIntf removeVarPool(String poolKey) {
            CmdRunner runner = getRunner();
            return runner != null ? runner.removeVarPool(poolKey) : null;
        }

        @Override
        default void putVar(String varKey, Object varVal) {
            // Single-key forms use the pool named by QCmdVarHandler.vkey_pool_default.
            putVar(QCmdVarHandler.vkey_pool_default, varKey, varVal);
        }

        @Override
        default void putVar(String poolKey, String varKey, Object varVal) {
            CmdRunner runner = getRunner();
            if (runner != null) runner.putVar(poolKey, varKey, varVal);
        }

        @Override
        default Object getVar(String varKey) {
            return getVar(QCmdVarHandler.vkey_pool_default, varKey, null);
        }

        @Override
        default Object getVar(String poolKey, String varKey) {
            return getVar(poolKey, varKey, null);
        }

        @Override
        default Object getVar(String varKey, Object defVal) {
            return getVar(QCmdVarHandler.vkey_pool_default, varKey, defVal);
        }

        @Override
        default Object getVar(String poolKey, String varKey, Object defVal) {
            CmdRunner runner = getRunner();
            return runner != null ? runner.getVar(poolKey, varKey, defVal) : defVal;
        }

        /**
         * 处理字符串中所有适用的变量定义。
         */
        default String handleVarsInPools(String cmd) {
            CmdRunner runner = getRunner();
            return runner != null ? runner.handleVarsInPools(cmd) : cmd;
        }

        /**
         * 处理字符串中所有适用的变量定义。
         *
         * @param cmd           原始字符串
         * @param blankNotFound 变量未找到时，使用空白而非原值（空变量表示变量未定义。）
         */
        default String handleVarsInPools(String cmd, boolean blankNotFound) {
            CmdRunner runner = getRunner();
            return runner != null ? runner.handleVarsInPools(cmd, blankNotFound) : cmd;
        }

        /**
         * 处理字符串中所有适用的变量定义。
         *
         * @param cmd     原始字符串
         * @param auxPara 辅助参数
         */
        default String handleVarsInPools(String cmd, QIData auxPara) {
            CmdRunner runner = getRunner();
            return runner != null ? runner.handleVarsInPools(cmd, auxPara) : cmd;
        }

        /**
         * Defaults to null, so callers get no QIData view unless a controller overrides this.
         */
        default QIData asQData() {
            return null;
        }

        /**
         * 添加命令上下文属性
         */
        default void appendContextFunctionDef(String funcKey, QCmdFuncIntf funcDef) {
            CmdRunner runner = getRunner();
            if (runner != null) runner.appendContextFunctionDef(funcKey, funcDef);
        }

        @Override
        default void listVars(String poolKey) {
            CmdRunner runner = getRunner();
            if (runner != null) runner.listVars(poolKey);
        }

        @Override
        default void listVars() {
            // A null pool key makes CmdRunner.listVars list every pool.
            listVars(null);
        }
    }

    /*
     * 默认命名base，用以给控制器提供默认命令。
     * 优先使用类自身命令，未找到时再使用默认命令。
     */
    private final static class CmdControllerImpl implements CmdController {
        /**
         * Set only through setRunner. Dispatch to defaultCtrl passes the calling runner and
         * controller as arguments, so the command methods use those arguments rather than this
         * field.
         */
        private CmdRunner mRunner;
        private String mCtrlName = "DftCmdCtr";

        /**
         * Binds methods annotated with CmdMethod that return boolean and take one of four
         * parameter lists into gmDftCmdTable, then marks the open commands. It runs once, through
         * the static defaultCtrl, which is declared after both tables and the open list, so they
         * already exist during static initialization.
         */
        private CmdControllerImpl() {
            MethodBindUtils.bindMethodTable(CmdMethod.class, gmDftCmdTable, "cmd", CmdControllerImpl.class, CmdController.class, boolean.class, QIData.class);
            MethodBindUtils.bindMethodTable(CmdMethod.class, gmDftCmdTable, "cmd", CmdControllerImpl.class, CmdController.class, boolean.class, QIData.class, List.class);
            MethodBindUtils.bindMethodTable(CmdMethod.class, gmDftCmdTable, "cmd", CmdControllerImpl.class, CmdController.class, boolean.class, CmdRunner.class, CmdController.class, QIData.class);
            MethodBindUtils.bindMethodTable(CmdMethod.class, gmDftCmdTable, "cmd", CmdControllerImpl.class, CmdController.class, boolean.class, CmdRunner.class, CmdController.class, QIData.class, List.class);

            for (String s : slval_opencmd_list) gmOpenDftCmdTable.put(s, true);
        }

        /**
         * Returning false makes directInvoke yield -1, which the runner treats as a quit result.
         */
        @CmdMethod(cmd = "quit", disc = "default Quit command. user --forcequit to quit by force")
        public boolean quit(CmdRunner r, CmdController o, QIData param, List<String> resultLog) {
            // Refuses when the controller vetoes quitting, or when other runners exist and this
            // controller's name equals the configured default runner. For example, with runners A
            // and B and default A, typing quit into A only prints the hint.
            if (!o.checkRunnerQuittable(resultLog) || ((gmRunners.size() > 1 && defaultRunner != null && defaultRunner.equals(o.getName())))) {
                CmdUtils.Logging(o, resultLog, "Runner is default or not quittable, user quitAll instead.");
                return true;
            } else {
                String logContent = String.format(quitMsg, o.getName());
                if (o instanceof QData) ((QData) o).SimpleLogging(resultLog, logContent);
                else System.out.println(logContent);
            }
            // When the calling runner is a registered one, the runner actually stopped is the
            // active one; an unregistered caller stops itself.
            for (CmdRunner rr : gmRunners.values()) {
                if (r == rr) {
                    r = gmActiveRunner;
                    break;
                }
            }
            r.cmdController.stopController(param, resultLog);
            r.closeRunner();
            return false;
        }

        /**
         * Arguments 1 and 2 are the key and the value. The key is split into pool and variable
         * name, and a blank pool part falls back to the default pool inside CmdRunner.putVar.
         */
        @CmdMethod(cmd = "set,var", disc = "存储一个系统变量,e.g. var varKey$poolKey value")
        public boolean setVar(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String varKey = ArgUtils.getArgParam(param, 1, null);
            String varVal = ArgUtils.getArgParam(param, 2, null);
            String poolKey = QStringVarHandleUtil.getPoolKey(varKey);
            varKey = QStringVarHandleUtil.getRealVarKey(varKey);
            c.putVar(poolKey, varKey, varVal);
            ISLog.SimpleLogging(resultLog, "Var set : " + varKey);
            return true;
        }

        /**
         * A missing pool argument passes null, so every pool is listed.
         */
        @CmdMethod(cmd = "listVar", disc = "存储一个系统变量,e.g. var varKey$poolKey value")
        public boolean listVar(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String poolKey = ArgUtils.getArgParam(param, 1, null);
            c.listVars(poolKey);
            return true;
        }

        /**
         * Stores null under the key rather than removing it; what a null value means is left to
         * the pool implementation.
         */
        @CmdMethod(cmd = "unset", disc = "清除一个系统,e.g. unset varKey$poolKey")
        public boolean unsetVar(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String varKey = ArgUtils.getArgParam(param, 1, null);
            String poolKey = QStringVarHandleUtil.getPoolKey(varKey);
            varKey = QStringVarHandleUtil.getRealVarKey(varKey);
            c.putVar(poolKey, varKey, null);
            ISLog.SimpleLogging(resultLog, "Var cleared : " + varKey);
            return true;
        }

        /**
         * doSwitch and clearSwitch do nothing until switch_add has created the runner's switcher.
         */
        @CmdMethod(cmd = "switch", disc = "针对变量的不同值，执行不同的命令逻辑。")
        public boolean doSwitch(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            r.doSwitch(param, resultLog);
            return true;
        }

        @CmdMethod(cmd = "switch_add", disc = "添加switch选项。")
        public boolean addSwitch(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            r.addSwitch(param);
            return true;
        }

        @CmdMethod(cmd = "switch_clear", disc = "清除switch")
        public boolean clearSwitch(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            r.clearSwitch(param);
            return true;
        }

        /**
         * Argument 1 must be text starting with '['. The command word and that argument are then
         * removed, so the inner command becomes argument 0 and its own arguments follow it.
         */
        @CmdMethod(cmd = "foreach", disc = "针对一个QDataList结构的数据进行遍历命令调用，<>。 e.g.: foreach -g 200 {{$list_var}} <cmd> # [params...]")
        public boolean forEach(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String targetValue = ArgUtils.getArgParam(param, 1, null);
            if (targetValue == null || targetValue.charAt(0) != '[') {
                ISLog.SimpleLogging(resultLog, "\tJson Array Objects needed here.");
                return true;
            }
            Object ja;
            // Both removals must happen before the inner command is read, because it is then read
            // at index 0 of the shortened list.
            ArgUtils.removeParam(param, 0);//去掉本命令
            ArgUtils.removeParam(param, 0);//去掉第一个参数
            try {
                // A value that fails to parse, or parses to null, is kept as the raw string; only
                // a JSONArray result is iterated, and anything else returns without running.
                ja = JSON.parse(targetValue);
                if (ja == null) {
                    ja = targetValue;//不是json，就当做字符串处理吧。
                }
            } catch (Exception e) {
                ja = targetValue;//不是json，就当做字符串处理吧。
            }
            int gapInterval = param.getInteger("g"); //尝试休眠间隔
            String cmd = ArgUtils.getArgParam(param, 0, null);//获取命令
            if (cmd == null) {
                ISLog.SimpleLogging(resultLog, "\tEmpty command on foreach.");
                return true;
            }
            switch (ja.getClass().getSimpleName()) {
                case "JSONArray":
                    return doForEachOnJsonArray((JSONArray) ja, r, param, cmd, gapInterval, resultLog);

                default:
                    return true;
            }
        }

        /**
         * Runs the inner command once per element. The command text is rebuilt from the remaining
         * parameters each time, so every element starts from the same template.
         */
        private boolean doForEachOnJsonArray(JSONArray ja, CmdRunner r, QIData param, String cmd, int gapInterval, List<String> resultLog) {
            if (ja.isEmpty()) {
                ISLog.SimpleLogging(resultLog, "\tEmpty Json Array Objects provided.");
                return true;
            }
            ISLog.SimpleLogging(resultLog, String.format("Repeat [%s] data , interval [%d] ms : ", cmd, Math.max(gapInterval, 0)));
            for (Object d : ja) {
                String rptCmd = ArgUtils.paramToCommandStr(param);
                // The regex matches the literal $#, and the escaped replacement writes a literal
                // $_V, so the placeholder $# becomes $_V before substitution.
                rptCmd = rptCmd.replaceAll("\\$#", "\\$_V");//将$#变量替换为$_V; 设置到待处理的变量池中。
                // Substitution uses a throwaway QData holding the current element under _V, passes
                // no var handler, and uses the foreach delimiters with blank-on-missing set to
                // true.
                rptCmd = QStringVarHandleUtil.handleVars(rptCmd, null, new QData().put("_V", d), vkey_foreach_prefix_sign, true);//直接处理变量池（另一块池子）中的变量。
                /*
                 * 重新解析替换后的命令参数
                 */
                QIData runPara = ArgUtils.handleArgVList(rptCmd);
                // Code 1 means no handler matched; the failure is logged and the gap wait is
                // skipped for that element. Other codes, including a -1 quit result, are ignored.
                if (r.directInvoke(cmd, runPara, resultLog, true) == 1) {
                    ISLog.SimpleLogging(resultLog, String.format(" Exec failed : %s ", rptCmd));
                    continue;
                }
                // A gap of 0 or less runs the elements back to back.
                if (gapInterval > 0) SystemUtils.tryWait(gapInterval);
            }
            return true; //foreach不处理执行失败的问题。
        }

        @CmdMethod(cmd = "calMd5", disc = "计算一个Md5值，并存储在一个系统变量中")
        public boolean calMd5(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String srcVal = ArgUtils.getArgParam(param, 1, null);
            String md5Val = StringUtils.getMD5(srcVal);
            String targetVarkey = ArgUtils.getArgParam(param, 2, null);
            if (StringUtils.isNotValidStr(targetVarkey)) targetVarkey = param.getString("@target");
            String poolKey = QStringVarHandleUtil.getPoolKey(targetVarkey);
            targetVarkey = QStringVarHandleUtil.getRealVarKey(targetVarkey);
            c.putVar(poolKey, targetVarkey, md5Val);
            return true;
        }

        @CmdMethod(cmd = "sleep", disc = "在执行过程中阻塞一定时间")
        public boolean sleep(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            int toSleep = ArgUtils.getArgParamToInt(param, 1, -1);
            // Waits only above the 50 ms floor. A missing argument defaults to -1, so a plain
            // sleep or sleep 30 returns at once.
            if (toSleep > ival_min_sleep_tims) {
                SystemUtils.tryWait(toSleep);
            }
            return true;
        }

        @CmdMethod(cmd = "attach", disc = "保存一个变量")
        public boolean attachVar(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String varVal = ArgUtils.getArgParam(param, 1, null);
            if (varVal == null) {
                ISLog.SimpleLogging(resultLog, "\t var must be set : attach value <target_key>");
                return true;
            }
            String varKey = ArgUtils.getArgParam(param, 2, null);
            varKey = QStringVarHandleUtil.getRealVarKey(varKey);//设置一个变量
            // Writes into the pool keyed attach. CmdRunner.putVar ignores a pool that is not
            // registered, and only the default and function pools exist until appendVarPool adds
            // more.
            r.putVar("attach", varKey, varVal);
            return true;
        }

        /**
         * Works like attach but writes to the pool key save, with the value taken from argument 2,
         * which may be null.
         */
        @CmdMethod(cmd = "store", disc = "保存一个变量")
        public boolean saveVar(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String varKey = ArgUtils.getArgParam(param, 1, null);
            String varVal = ArgUtils.getArgParam(param, 2, null);
            varKey = QStringVarHandleUtil.getRealVarKey(varKey);//设置一个变量
            r.putVar("save", varKey, varVal);
            return true;
        }

        /**
         * Reads a file into a variable. A name without a dot gets .json appended, so load cfg
         * reads cfg.json.
         */
        @CmdMethod(cmd = "load", disc = "加载一个json文件到变量")
        public boolean loadVarFromFile(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String varFileName = ArgUtils.getArgParam(param, 1, null);
            if (varFileName == null) {
                ISLog.SimpleLogging(resultLog, "\t json file must be set : load <jsonfile> varkey");
                return true;
            }
            if (!varFileName.contains(".")) varFileName += ".json";
            String val = StringUtils.readStringFromFile(varFileName);
            if (val == null) {
                ISLog.SimpleLogging(resultLog, "\t json file not exists : " + varFileName);
                return true;
            }

            Object targetVal;
            try {
                // Text that fastjson cannot parse is stored as the raw string.
                targetVal = JSON.parse(val);
            } catch (Exception e) {
                targetVal = val;
            }
            String varKey = ArgUtils.getArgParam(param, 2, null);
            String poolKey = QStringVarHandleUtil.getPoolKey(varKey);
            varKey = QStringVarHandleUtil.getRealVarKey(varKey);//读取变量名称
            if (varKey == null) {
                ISLog.SimpleLogging(resultLog, "\t var name must be set.");
                return true;
            }
            r.putVar(poolKey, varKey, targetVal);
            ISLog.SimpleLogging(resultLog, varFileName + "loaded ok as : " + varKey);
            return true;
        }

        /**
         * Writes the String.valueOf text of a variable to a file, using the same .json suffix rule
         * as load; an absent variable is written as the text null.
         */
        @CmdMethod(cmd = "save", disc = "加载一个json文件到变量")
        public boolean saveVarToFile(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            String varFileName = ArgUtils.getArgParam(param, 1, null);
            if (varFileName == null) {
                ISLog.SimpleLogging(resultLog, "\t json file must be set : load <jsonfile> varkey");
                return true;
            }
            if (!varFileName.contains(".")) varFileName += ".json";
            File f = new File(varFileName);
            // An existing file is never overwritten: the method logs and returns before writing
            // anything.
            if (f.exists()) {
                ISLog.SimpleLogging(resultLog, "\t json file exists, it will be overlapped." + varFileName);
                return true;
            }
            String varKey = ArgUtils.getArgParam(param, 2, null);
            String poolKey = QStringVarHandleUtil.getPoolKey(varKey);
            varKey = QStringVarHandleUtil.getRealVarKey(varKey);//设置一个变量
            if (varKey == null) {
                ISLog.SimpleLogging(resultLog, "\t var name must be set.");
                return true;
            }
            Object val = r.getVar(poolKey, varKey);
            StringUtils.writeStringToFile(varFileName, String.valueOf(val));
            ISLog.SimpleLogging(resultLog, varKey + "saved to " + varFileName + ".");
            return true;
        }


        /**
         * Stops every runner, empties the registry and returns false, so the caller sees a quit
         * result. Only a runner present in gmRunners may call it.
         */
        @CmdMethod(cmd = "quitAll", disc = "default Quit All Runners command.")
        public boolean quitAll(CmdRunner r, CmdController o, QIData param, List<String> resultLog) {
            if (!checkServerCall(r)) {
                CmdUtils.Logging(o, resultLog, "Cannot run in not-server runner.");
                return true;
            }
            // Ordered pass first: names in runnerQuitOrders are stopped from the last entry back
            // to the first, with forcequit set on the shared param.
            if (runnerQuitOrders != null) {
                for (int i = runnerQuitOrders.length; i > 0; i--) {
                    String index = runnerQuitOrders[i - 1];
                    CmdRunner cr = gmRunners.get(index);
                    if (cr != null) {
                        cr.cmdController.stopController(param.putBoolean("forcequit", true), resultLog);
                        cr.closeRunner();
                    }
                }
            }
            // Second pass, under the registry lock. Runners closed in the ordered pass were marked
            // inactive by closeRunner, so they are not stopped twice.
            synchronized (gmRunners) {
                for (CmdRunner cr : gmRunners.values()) {
                    if (!cr.isActive()) continue;
                    cr.cmdController.stopController(param.putBoolean("forcequit", true), resultLog);
                    cr.closeRunner();
                }
            }
            // gmActiveRunner is left pointing at its now-closed runner, whose quit flag ends the
            // console loop.
            gmRunners.clear();//由于全这会关闭所有的runner，所以全局表清空。但注意全局表的遍历。
            return false;
        }

        /**
         * Sets the wait time (from the t or time option, else the current value) and the restart
         * flag, then quits all runners. Returning true avoids a second quit report, since quitAll
         * has already closed the runners.
         */
        @CmdMethod(cmd = "restartAll,restart", disc = "重启应用")
        public boolean restart(CmdRunner r, CmdController o, QIData param, List<String> resultLog) {
            gmiWaitTimes = ArgUtils.getArgInt(param, "t,time", gmiWaitTimes);
            gmbIsRestarting = true;
            quitAll(r, o, param, resultLog);
            return true;
        }

        /**
         * Works like restart, but everything after the command word, with the t/time option
         * removed, becomes the script text kept in gmsJavaRestart.
         */
        @CmdMethod(cmd = "reloadapp", disc = "重启Java应用重新加载应用")
        public boolean javaRestart(CmdRunner r, CmdController o, QIData param, List<String> resultLog) {
            gmiWaitTimes = ArgUtils.getArgInt(param, "t,time", gmiWaitTimes);
            // The command word and the wait option are removed first, so neither ends up in the
            // script string.
            ArgUtils.removeParam(param, 0);
            ArgUtils.removeParam(param, "t,time");
            gmsJavaRestart = ArgUtils.paramToCommandStr(param);
            gmbIsRestarting = true;
            quitAll(r, o, param, resultLog);
            CmdUtils.Logging(o, resultLog, "Restarting by run script :" + gmsJavaRestart);
            return true;
        }

        /*
         * 检查调用者是否为已注册的runner。
         */
        private boolean checkServerCall(CmdRunner r) {
            // Matches by reference, so a runner with the same name that was never registered is
            // rejected.
            synchronized (gmRunners) {
                for (CmdRunner rr : gmRunners.values()) {
                    if (r == rr) return true;
                }
            }
            return false;
        }

        /**
         * A plain help lists only this runner's commands. Help with any argument adds the shared
         * defaults first, and setting show-defaults to false suppresses them even then.
         */
        @CmdMethod(cmd = "help", disc = "Show this info（显示帮助消息）")
        public boolean help(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {

            boolean withDefaultCmd = param.getBoolean(vkey_help_show_default_cmds, true);
            if (withDefaultCmd) {
                String showall = ArgUtils.getArgParam(param, 1, null);
                withDefaultCmd = StringUtils.isValidStr(showall);
            }
            String logContent = String.format(dftHlpMsg, c == null ? dftHdlrName : c.getName());
            CmdUtils.Logging(c, resultLog, logContent);
            if (withDefaultCmd) {
                // Passing two tables prints two sections, with the defaults first.
                showCmdHelpInfo(c, resultLog, gmDftCmdTable, r.mCmdTable);
            } else {
                showCmdHelpInfo(c, resultLog, r.mCmdTable);
            }
            return true;
        }

        /**
         * Only a registered runner may list runners; the header names the calling controller and
         * its class.
         */
        @CmdMethod(cmd = "rr,runner", disc = "List all active Runners.")
        public boolean listRunner(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            if (!checkServerCall(r)) {
                CmdUtils.Logging(c, resultLog, "Cannot run in not-server runner.");
                return true;
            }
            String logContent = String.format(dftActiveRunnersPrompt, c.getName(), c.getClass().getSimpleName());
            CmdUtils.Logging(c, resultLog, logContent);
            doListRunner(resultLog);
            return true;
        }

        @CmdMethod(cmd = "echo,log", disc = "显示一条打印信息")
        public boolean showLog(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            ArgUtils.removeParam(param, 0);
            // The command word is dropped and the remaining arguments are joined with spaces.
            // Because this method runs on defaultCtrl, getControllerName gives the default
            // controller's name, not the caller's.
            CmdUtils.Logging(c, resultLog, String.format("\t->[LOG@%s]:%s", getControllerName(), StringUtils.ListToString(ArgUtils.getArgParamList(param), ' ')));
            return true;
        }

        /**
         * Lists registered runners that are not yet quit, marking with '*' the one whose key
         * equals the active runner's name. The app label comes from the controller's appname entry
         * when the controller is a QData.
         */
        private void doListRunner(List<String> resultLog) {

            synchronized (gmRunners) {
                for (String crKey : gmRunners.keySet()) {
                    if (gmRunners.get(crKey).quit) continue;
                    CmdController ctrl = gmRunners.get(crKey).cmdController;
                    String logContent = String.format(crKey.equals(gmActiveRunner.name) ? runnerItemInfoActive : runnerItemInfo,
                            crKey,
                            ctrl instanceof QData ? ((QData) ctrl).getString("appname", "App") : "App",
                            ctrl.getClass().getSimpleName(),
                            ctrl.getControllerName());
                    CmdUtils.Logging(ctrl, resultLog, logContent);
                }
            }
        }

        /**
         * A bare ` repeats history entry 0 and ` 3 repeats entry 3; entries are counted from the
         * newest.
         */
        @CmdMethod(cmd = sval_hist_cmd_sign, disc = "repeat Last Command.` 3 means get the last 3 commands.")
        public boolean repeatLast(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            int lastCnt = ArgUtils.getArgParamToInt(param, 1, 0);
            return doRepeatLastCommand(r, c, param, lastCnt, resultLog);
        }

        /**
         * Registered under the bare numbers 0 to 19, so typing 2 repeats history entry 2 directly.
         */
        @CmdMethod(cmd = sval_hist_number_cmd_sign, disc = "repeat Last Command.")
        public boolean repeatLastWithNumber(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            int lastCnt = ArgUtils.getArgParamToInt(param, 0, 0);
            return doRepeatLastCommand(r, c, param, lastCnt, resultLog);
        }

        /**
         * Valid indexes run from 0 to size - 1. The chosen entry is moved to the front before it
         * runs: with history [a, b, c], the command ` 2 reorders it to [c, a, b] and runs c.
         */
        private boolean doRepeatLastCommand(CmdRunner r, CmdController c, QIData param, int lastCnt, List<String> resultLog) {
            if (lastCnt < 0 || lastCnt >= historyCommands.size()) {
                CmdUtils.Logging(c, resultLog, String.format("Invalid command index number :%d, max %d.", lastCnt, historyCommands.size()));
                return true;
            }
            //需要将执行的命令提前到首位。
            String cmd = historyCommands.remove(lastCnt);
            historyCommands.add(0, cmd);
            // History holds the raw input, so variables are resolved again through the active
            // runner's controller, leaving unknown ones in place, before the text is run through
            // the calling runner's handleCommand.
            String sCmd = gmActiveRunner.preHandleCommandVars(cmd);
            param = ArgUtils.handleArgVList(sCmd);
            CmdUtils.Logging(c, resultLog, "=>repeat command as: >>" + cmd + ":...\n");
            return r.handleCommand(sCmd, param, resultLog);
        }

        @CmdMethod(cmd = sval_list_hist_cmd_sign, disc = "list Last Commands.")
        public boolean listLast(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            CmdUtils.Logging(c, resultLog, "Log History:");
            int i = 0;
            for (String cmd : historyCommands) {
                CmdUtils.Logging(c, resultLog, String.format("\t%3d : %s", i++, cmd));
            }
            return true;
        }

        /**
         * Switches which registered runner receives console input. The target is compared with the
         * active controller's name first, then looked up by key in gmRunners.
         */
        @CmdMethod(cmd = "shift,sf", disc = "switch active Runners.")
        public boolean switchRunner(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            if (!checkServerCall(r)) {
                CmdUtils.Logging(c, resultLog, "Cannot run in not-server runner.");
                return true;
            }
            String targetKey = ArgUtils.getArgParam(param, 1, null);
            if (StringUtils.isNotValidStr(targetKey)) {
                CmdUtils.Logging(c, resultLog, "Unkown target runner.");
                return true;
            }
            if (gmActiveRunner != null && targetKey.equals(gmActiveRunner.cmdController.getName())) {
                CmdUtils.Logging(c, resultLog, "Target is already active : " + targetKey);
                return true;
            }
            CmdRunner cr;
            synchronized (gmRunners) {
                cr = gmRunners.get(targetKey);
            }
            if (cr == null) {
                CmdUtils.Logging(c, resultLog, "Runner not exists : " + targetKey);
                return true;
            }

            // Only the static pointer changes; the previous runner stays registered and running.
            gmActiveRunner = cr;
            doListRunner(resultLog);
            CmdUtils.Logging(c, resultLog, "Runner switched to :" + targetKey);
            return true;
        }

        /**
         * Asks the named runner's controller to stop. A controller that returns true from
         * stopController keeps its runner; otherwise the runner is marked quit and passed to
         * removeController, which closes it.
         */
        @CmdMethod(cmd = "release", disc = "Release a active Runner.")
        public boolean releaseRunner(CmdRunner r, CmdController c, QIData param, List<String> resultLog) {
            if (!checkServerCall(r)) {
                CmdUtils.Logging(c, resultLog, "Cannot run in not-server runner.");
                return true;
            }
            String targetKey = ArgUtils.getArgParam(param, 1, null);
            if (StringUtils.isNotValidStr(targetKey)) {
                CmdUtils.Logging(c, resultLog, "Unkown target runner.");
                return true;
            }
            CmdRunner cr;
            synchronized (gmRunners) {
                cr = gmRunners.get(targetKey);
            }
            if (cr == null || cr.cmdController == null || !cr.cmdController.isActive()) {
                CmdUtils.Logging(c, resultLog, "Runner not exists : " + targetKey);
                return true;
            }
            cr.quit = !cr.cmdController.stopController(param, resultLog);
            if (cr.quit) {
                CmdUtils.removeController(cr.cmdController);
                CmdUtils.Logging(c, resultLog, "Runner released :" + targetKey);
            }
            return true;
        }

        @Override
        public boolean handleControllerExtCommand(QIData cmdPara, List<String> resultLog) {
            return false;
        }

        @Override
        public String getName() {
            return dftHdlrName;
        }

        @Override
        public void setRunner(CmdRunner cmdRunner) {
            mRunner = cmdRunner;
        }

        @Override
        public CmdRunner getRunner() {
            return mRunner;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean checkRunnerQuittable(List<String> resultLog) {
            return true;
        }

        @Override
        public boolean stopController(QIData param, List<String> resultLog) {
            return false;
        }

        @Override
        public String getControllerName() {
            return mCtrlName;
        }

        @Override
        public void setControllerName(String name) {
            mCtrlName = name;
        }

        /**
         * Reads the field, so defaultCtrl needs a runner set through setRunner before this is
         * called.
         */
        @Override
        public void listVars() {
            mRunner.listVars(null);
        }
    }

    /**
     * Controllers that are QData log into resultLog through SimpleLogging; any other controller,
     * including null, prints to standard output.
     */
    private static void Logging(CmdController c, List<String> resultLog, String content) {
        if (c instanceof QData)
            ((QData) c).SimpleLogging(resultLog, content);
        else
            System.out.println(content);
    }

    /**
     * Prints one section per table with the keys sorted. Each section keeps its own showed map, so
     * a method bound under several keys prints once per table, showing the annotation's full cmd
     * text instead of the key.
     */
    public static void showCmdHelpInfo(CmdController c, List<String> resultLog, Map<String, Method>... cmdTables) {
        for (Map<String, Method> t : cmdTables) {
            Map<Method, Boolean> showed = new HashMap<>();
            Logging(c, resultLog, " ---------- \n Command Availables : ");
            Set<String> keySet = t.keySet();
            Object[] keyArr = keySet.toArray();
            Arrays.sort(keyArr);
            for (Object key : keyArr) {
                Method m = t.get(key);
                if (m == null || !m.isAnnotationPresent(CmdMethod.class) || showed.containsKey(m)) continue;
                CmdMethod cmdDisc = m.getAnnotation(CmdMethod.class);
                String disc = cmdDisc.disc();
                key = cmdDisc.cmd();
                // The width comes from ival_cmdnamelen, which yields the format %16s and
                // right-aligns names within 16 characters.
                Logging(c, resultLog, String.format("\t%" + ival_cmdnamelen + "s\t:\t%s", key, disc));
                showed.put(m, true);
            }
        }
        Logging(c, resultLog, " ======");
    }

    /**
     * Created during static initialization after the tables it fills; this single instance binds
     * the default commands once and is the target of every default-command call.
     */
    private final static CmdControllerImpl defaultCtrl = new CmdControllerImpl();

    public final static int ival_cmdnamelen = 16;

    /**
     * Per-controller dispatcher. It holds the controller's bound command and result-handler
     * tables, its variable pools and an optional switcher, plus the quit and active flags that the
     * console loop and the registry read.
     */
    public static class CmdRunner implements QVarPoolHolder, QCmdSwitcherHandler {
        private final Map<String, Method> mCmdTable = new HashMap<>();
        private final Map<String, Method> mCmdResultHdlrTable = new HashMap<>();
        private final String name;
        private CmdController cmdController;
        /**
         * quit is set by a quit result or by closeRunner and ends the loop; mActive is set by
         * appendController after registration and cleared by closeRunner.
         */
        private boolean quit = false;
        private boolean mActive = false;
        private final Map<String, QVarPoolIntf> mVarPools = new HashMap<>();
        /**
         * Wraps the same map as mVarPools, so pools added or removed later are seen by variable
         * substitution.
         */
        private final QCmdVarHandler mVarHandler = new QCmdVarHandler(mVarPools);
        private QCmdSwitcher mSwitcherHandler;

        /**
         * Captures the controller's name once, so renaming the controller later does not change
         * the runner's name. setRunner is called before binding, which links the controller's var
         * and pool defaults to this runner.
         */
        public CmdRunner(CmdController cmdCtrl) {
            cmdController = cmdCtrl;
            name = cmdCtrl.getName();
            cmdCtrl.setRunner(this);
            for (Class<?>[] para_table : CmdMethodParaTables) {
                MethodBindUtils.bindMethodTable(CmdMethod.class, mCmdTable, "cmd", cmdCtrl.getClass(), CmdController.class, boolean.class, para_table);
            }
            // Result handlers are bound for two five-parameter signatures ending in QData or
            // QIData; handleCommandResult only invokes five-parameter methods.
            MethodBindUtils.bindMethodTable(CmdResultHanlder.class, mCmdResultHdlrTable, "cmd", cmdCtrl.getClass(), CmdController.class, null, Object.class, String.class, int.class, String.class, QData.class);
            MethodBindUtils.bindMethodTable(CmdResultHanlder.class, mCmdResultHdlrTable, "cmd", cmdCtrl.getClass(), CmdController.class, null, Object.class, String.class, int.class, String.class, QIData.class);

            // Every runner starts with a default variable pool and a function pool.
            mVarPools.put(QCmdVarHandler.vkey_pool_default, new QDefaultVarPool(QCmdVarHandler.vkey_pool_default));
            mVarPools.put(QCmdVarHandler.vkey_pool_function, new QDefaultFuncPool(QCmdVarHandler.vkey_pool_function));
        }

        /**
         * Wakes every loop waiting on the shared waitControl, so a background loop sees the quit
         * at once rather than after its timeout.
         */
        public void closeRunner() {
            quit = true;
            mActive = false;
            synchronized (waitControl) {
                waitControl.notifyAll();
            }
        }

        /**
         * Looks up and invokes a command. It returns 1 when no handler exists, 0 when the command
         * is handled (also when the parameter check fails or reflection throws), and -1 when the
         * handler returned false, which callers treat as quit.
         */
        public int directInvoke(String cmd, QIData p, List<String> resultLog, boolean bTryDefaultCmds) {
            Method m = null;
            CmdController target = cmdController;
            if (StringUtils.isValidStr(cmd)) {
                cmd = cmd.toLowerCase();
                synchronized (mCmdTable) {
                    m = mCmdTable.get(cmd);
                }
                // The runner's own table wins. On a miss, the shared default table is used with
                // defaultCtrl as the target, either always (bTryDefaultCmds) or only for open
                // commands.
                if (m == null && (bTryDefaultCmds || isOpenCommand(cmd))) {
                    m = gmDftCmdTable.get(cmd);
                    target = defaultCtrl;
                }
            }
            if (m == null) return 1;
            // A failed paraCheck reports 0, so the command counts as handled and nothing runs.
            if (!ArgUtils.checkGetParam(p, m.getAnnotation(CmdMethod.class).paraCheck())) {
                return 0;
            }
            try {
                Object r;
                // The argument count picks the call shape: 1 and 2 pass the parameters and the
                // log, while 3 and 4 also pass this runner and its controller first. A method with
                // any other count is not called and counts as handled.
                switch (m.getParameterCount()) {
                    case 1:
                        r = m.invoke(target, p);
                        break;
                    case 2:
                        r = m.invoke(target, p, resultLog);
                        break;
                    case 3:
                        r = m.invoke(target, this, cmdController, p);
                        break;
                    case 4:
                        r = m.invoke(target, this, cmdController, p, resultLog);
                        break;
                    default:
                        r = null;
                        break;
                }
                // Only a Boolean false becomes -1; void and any other result count as success.
                return (r instanceof Boolean && !((boolean) r) ? -1 : 0);
            } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                e.printStackTrace();
                return 0;
            }
        }

        private boolean isOpenCommand(String cmd) {
            return gmOpenDftCmdTable.containsKey(cmd);
        }

        public boolean handleCommand(String cmd, QIData cmdPara, List<String> resultLog) {
            boolean onactive = cmdPara.getBoolean("onactive", false);
            // With onactive set, a runner that is not the active one forwards the command, minus
            // that key, to the active runner's handleCommandForResult.
            if (onactive && this != gmActiveRunner) {
                return gmActiveRunner.handleCommandForResult(cmd, cmdPara.removeKey("onactive"), resultLog);
            }
            if (StringUtils.isNotValidStr(cmd)) {
                resultLog.add("Empty Command.");
                return true;
            }

            /*
             * 已知的function，是特殊命令，不经过prehandleCommand处理。
             */
            if (!isFunctionCommand(cmd)) {
                // History commands skip this gate and the extension hook, so they still work when
                // a controller's precheck blocks input.
                int re = cmdController.checkPrehandleCommand(cmdPara, resultLog);
                if (re < 1) return (re >= 0);
                if (cmdController.handleControllerExtCommand(cmdPara, resultLog)) return true;
            }
            return handleClassAutoBindCommand(cmd, cmdPara, resultLog);
        }

        private boolean handleClassAutoBindCommand(String cmd, QIData cmdPara, List<String> resultLog) {
            int re;
            // The cmd argument is replaced by parameter 0, so the dispatched name always comes
            // from the parsed parameters.
            cmd = ArgUtils.getArgParam(cmdPara, 0, "");
            try {
                re = directInvoke(cmd, cmdPara, resultLog, true);
            } catch (Exception e) {
                ISLog.stackLog(logKey, "Error when call command : " + cmd + ", message :" + e.getMessage());
                e.printStackTrace();
                // An exception maps to 1000, which counts as handled without quitting.
                re = 1000;
            }
            // A -1 quit result marks this runner quit; the console loop then removes it.
            if (re < 0) quit = true;
            if (re == 1) Logging(cmdController, resultLog, "No command handler found:" + cmd);
            return re >= 0;

        }

        /**
         * The constants are compile-time strings, so they can be used here although they are
         * declared later; splitting gives `, `` and the numbers 0 to 19.
         */
        private final static String[] sval_special_cmd_list = (sval_hist_cmd_sign + "," + sval_list_hist_cmd_sign + "," + sval_hist_number_cmd_sign).split(",");

        private boolean isFunctionCommand(String cmd) {
            return StringUtils.StringInList(cmd, sval_special_cmd_list);
        }

        /**
         * Finds a result handler by command name. It returns false when none exists, and otherwise
         * true unless the handler returned Boolean false; a reflection failure also returns true,
         * and handlers with other than five parameters are not called.
         */
        public boolean handleCommandResult(SocketChannel sc, String cmd, int code, String msg, QData result) {
            Method m;
            CmdController target = cmdController;
            synchronized (mCmdResultHdlrTable) {
                m = mCmdResultHdlrTable.get(cmd);
            }
            if (m == null) {
                return false;
            }
            try {
                Object r;
                switch (m.getParameterCount()) {
                    case 5:
                        r = m.invoke(target, sc, cmd, code, msg, result);
                        break;
                    default:
                        r = null;
                        break;
                }
                return ((r instanceof Boolean && !((boolean) r)) ? false : true);

            } catch (IllegalAccessException | InvocationTargetException e) {
                return true;
            }
        }

        /**
         * Variant for callers outside the console loop. The same gates run, but a quit result
         * unregisters the controller through removeController instead of setting the flag, and
         * resultLog may be null.
         */
        public boolean handleCommandForResult(String cmd, QIData cmdPara, List<String> resultLog) {
            int re;
            boolean onactive = cmdPara.getBoolean("onactive", false);
            if (onactive && this != gmActiveRunner) {
                return gmActiveRunner.handleCommandForResult(cmd, cmdPara.removeKey("onactive"), resultLog);
            }
            // An empty command with a null resultLog falls through to the prechecks.
            if (StringUtils.isNotValidStr(cmd) && resultLog != null) {
                resultLog.add("Handlering Empty Command.");
                return true;
            }
            re = cmdController.checkPrehandleCommand(cmdPara, resultLog);
            if (re < 1) return (re >= 0);
            if (cmdController.handleControllerExtCommand(cmdPara, resultLog)) return true;

            cmd = ArgUtils.getArgParam(cmdPara, 0, "");
            re = directInvoke(cmd, cmdPara, resultLog, true);
            if (re < 0) {
                removeController(cmdController);
            } else if (re == 1) {
                if (resultLog != null) resultLog.add("No command handler found:" + cmd);
            }
            return re >= 0;
        }

        public boolean isActive() {
            return mActive;
        }

        public String getRunnerInfo() {
            return getName();
        }

        private String getName() {
            return cmdController.getName();
        }

        /**
         * Signatures accepted for controller commands; the QData and QIData forms are bound
         * separately.
         */
        private final static Class<?>[][] CmdMethodParaTables = {
                {QData.class},
                {QIData.class},
                {QData.class, List.class},
                {QIData.class, List.class},
                {CmdRunner.class, CmdController.class, QData.class},
                {CmdRunner.class, CmdController.class, QIData.class},
                {CmdRunner.class, CmdController.class, QData.class, List.class},
                {CmdRunner.class, CmdController.class, QIData.class, List.class},
        };

        /**
         * True for commands that are reachable only when bTryDefaultCmds is true.
         */
        public boolean isDefaultCommand(String cmd) {
            return gmDftCmdTable.containsKey(cmd) && !gmOpenDftCmdTable.containsKey(cmd);
        }

        /**
         * Refuses a null pool or a key already present, so the default and function pools cannot
         * be replaced through this call.
         */
        @Override
        public boolean appendVarPool(String poolKey, QVarPoolIntf pool) {
            synchronized (mVarPools) {
                if (pool == null || mVarPools.containsKey(poolKey)) return false;
                mVarPools.put(poolKey, pool);
                return true;
            }
        }

        @Override
        public QVarPoolIntf removeVarPool(String poolKey) {
            if (StringUtils.isValidStr(poolKey))
                synchronized (mVarPools) {
                    return mVarPools.remove(poolKey);
                }
            return null;
        }

        @Override
        public QVarPoolIntf getVarPool(String poolKey) {
            if (StringUtils.isValidStr(poolKey))
                synchronized (mVarPools) {
                    return mVarPools.get(poolKey);
                }
            return null;
        }

        @Override
        public Object getVar(String poolKey, String valKey) {
            return getVar(poolKey, valKey, null);
        }

        /**
         * A blank variable key returns defVal, a blank pool key means the default pool, and an
         * unknown pool also returns defVal.
         */
        @Override
        public Object getVar(String poolKey, String valKey, Object defVal) {
            if (!StringUtils.isValidStr(valKey)) return defVal;
            if (!StringUtils.isValidStr(poolKey)) poolKey = QCmdVarHandler.vkey_pool_default;
            synchronized (mVarPools) {
                QVarPoolIntf pool = mVarPools.get(poolKey);
                return (pool == null) ? defVal : pool.getVar(valKey, defVal);
            }
        }

        /**
         * A blank variable key is ignored, and a value for an unregistered pool is dropped.
         */
        @Override
        public void putVar(String poolKey, String valKey, Object var) {
            if (!StringUtils.isValidStr(valKey)) return;
            if (!StringUtils.isValidStr(poolKey)) poolKey = QCmdVarHandler.vkey_pool_default;
            synchronized (mVarPools) {
                QVarPoolIntf pool = mVarPools.get(poolKey);
                if (pool != null) pool.putVar(valKey, var);
            }
        }

        /**
         * The one-argument form blanks unknown variables; preHandleCommandVars uses the
         * two-argument form with false to keep them.
         */
        @Override
        public String handleVarsInPools(String cmd) {
            return QStringVarHandleUtil.handleVars(cmd, mVarHandler, null, QCmdVarHandler.vkey_def_var_prefix_sign, true);
        }

        @Override
        public String handleVarsInPools(String cmd, boolean blankNotFound) {
            return QStringVarHandleUtil.handleVars(cmd, mVarHandler, null, QCmdVarHandler.vkey_def_var_prefix_sign, blankNotFound);
        }

        @Override
        public String handleVarsInPools(String cmd, QIData param) {
            return QStringVarHandleUtil.handleVars(cmd, mVarHandler, param, QCmdVarHandler.vkey_def_var_prefix_sign, true);
        }

        @Override
        public void appendContextFunctionDef(String funcKey, QCmdFuncIntf funcDef) {
            QVarPoolIntf pool;
            synchronized (mVarPools) {
                pool = mVarPools.get(QCmdVarHandler.vkey_pool_function);
            }
            // Puts a fresh QDefaultFuncPool in the function slot when that slot is empty or holds
            // another pool type.
            if (!(pool instanceof QDefaultFuncPool)) {
                pool = new QDefaultFuncPool(QCmdVarHandler.vkey_pool_function);
                synchronized (mVarPools) {
                    mVarPools.put(QCmdVarHandler.vkey_pool_function, pool);
                }
            }
            ((QDefaultFuncPool) pool).addFunctionDefine(funcKey, funcDef);
        }

        @Override
        public void listVars(String poolKey) {
            // A blank key lists every pool in map order.
            if (StringUtils.isNotValidStr(poolKey)) {
                synchronized (mVarPools) {
                    for (QVarPoolIntf intf : mVarPools.values()) {
                        intf.listVars();
                    }
                }
            } else {
                QVarPoolIntf pool;
                synchronized (mVarPools) {
                    pool = mVarPools.get(poolKey);
                }
                if (pool != null) pool.listVars();
            }
        }

        /**
         * Goes through the controller, so an override of handleVarsInPools applies; the default
         * delegates back to this runner with unknown variables left as typed.
         */
        public String preHandleCommandVars(String input) {
            return cmdController.handleVarsInPools(input, false);
        }

        public void doSwitch(QIData param, List<String> resultLog) {
            if (mSwitcherHandler != null) mSwitcherHandler.doSwitcher(param, resultLog);
        }

        public void addSwitch(QIData param) {
            // The switcher is created on the first switch_add, with this runner as its handler.
            if (mSwitcherHandler == null) mSwitcherHandler = new QCmdSwitcher(this);
            mSwitcherHandler.addSwitch(param);
        }

        public void clearSwitch(QIData param) {
            if (mSwitcherHandler != null) mSwitcherHandler.clearSwitch(param);
        }

        @Override
        public QCmdSwitcherInvoker getNewSwitchHandler(String targetCmd) {
            // Each switch option gets a string invoker bound to this runner's controller and the
            // target command.
            return new QCmdStrInvoker(cmdController, targetCmd);
        }
    }

    public static CmdRunner buildCmdTable(CmdController cmdCtrl) {
        return new CmdRunner(cmdCtrl);
    }

    /**
     * Registry of runners keyed by controller name, guarded by synchronizing on the map itself.
     */
    private final static Map<String, CmdRunner> gmRunners = new HashMap<>();
    /**
     * The runner that receives console input; it may point at a closed runner until
     * removeController picks another.
     */
    private static CmdRunner gmActiveRunner = null;
    private static String defaultRunner = null;

    public static void setDefaultRun(String def_run) {
        defaultRunner = def_run;
    }

    /**
     * Registering a name that already exists replaces the old runner. The first registration, or
     * the one matching defaultRunner, becomes active: registering A and then default B leaves B
     * active.
     */
    public static void appendController(CmdController cmdCtrl) {
        CmdRunner cr = buildCmdTable(cmdCtrl);
        synchronized (gmRunners) {
            String name = cmdCtrl.getName();
            gmRunners.put(name, cr);
            if (gmRunners.size() == 1 || name.equals(defaultRunner)) {
                gmActiveRunner = cr;
            }
        }
        // mActive is set only here, so a runner built through buildCmdTable without registration
        // stays inactive.
        cr.mActive = true;
    }

    /**
     * Closes the controller's runner but leaves its entry in gmRunners; closed runners are
     * afterwards skipped by their quit flag or inactive state.
     */
    public static void removeController(CmdController cmdCtrl) {
        synchronized (gmRunners) {
            CmdRunner cr = gmRunners.get(cmdCtrl.getName());
            if (cr == null) return;
            // When the active runner is removed, the first runner in map order that is not quit
            // and whose controller is active takes over. If none qualifies, or the removed runner
            // itself qualifies first, the pointer stays unchanged.
            if (cr == gmActiveRunner && gmRunners.size() > 0) {
                for (CmdRunner r : gmRunners.values()) {
                    if (r.quit || !r.cmdController.isActive()) continue;
                    gmActiveRunner = r;
                    break;
                }
            }
            cr.closeRunner();
        }
    }

    /**
     * Shared monitor: background loops wait on it, and closeRunner notifies all waiters.
     */
    private final static Object waitControl = new Object();

    /**
     * Registers the controller, then starts the loop with a log prefix of its name plus an
     * underscore, such as Svc_ for a controller named Svc.
     */
    public static void run(CmdController cmdCtrl, boolean backRun, QIData argv) {
        appendController(cmdCtrl);
        run(backRun, argv, cmdCtrl.getName() + "_");
    }

    /**
     * True when the prompt should be printed before the next read; it is set after each command,
     * after a blank line and by log output.
     */
    private static boolean gmLoggingUpdated = true;
    private static InputStreamReader is;
    private static BufferedReader br;
    /**
     * Most recent command first, capped after each recorded command.
     */
    private final static ArrayList<String> historyCommands = new ArrayList<>();

    public static void run(boolean backRun, QIData argv, String logPrefix) {
        int cmdCnt = 0;

        // The per-cycle background wait comes from the timeoutForOnOpr setting, 180000 ms by
        // default.
        int waitTimeout = QConfig.getToInt("timeoutForOnOpr", 180000);
        if (StringUtils.isValidStr(logPrefix)) {
            ISLogReseter.resetLogFileNameWithPrefix(null, logPrefix);
        }
        if (!backRun) {
            // Foreground only: log output triggers a delayed prompt reprint, and the stdin reader
            // and the saved history are set up once per call.
            ISLog.setLoggedCallback(s -> setLogUpdated());
            is = new InputStreamReader(System.in);
            br = new BufferedReader(is);
            readSavedCommandHistory();
        }
        // gmActiveRunner is read again each cycle, so a shift command moves input to another
        // runner without leaving the loop.
        while (gmActiveRunner != null) {
            if (gmActiveRunner.quit || !gmActiveRunner.cmdController.isActive()) break;
            cmdCnt++;
            if (backRun) {
                synchronized (waitControl) {
                    try {
                        waitControl.wait(waitTimeout);//等待唤醒，最多等待waitTimeout毫秒。
                    } catch (InterruptedException ignored) {
                    }
                }

                // Each wake-up prints a dot, and every 120th cycle also logs the cycle count, as
                // at cycles 120 and 240.
                System.out.print('.');
                if (cmdCnt % ival_dot_count_for_return == 0) {
                    ISLog.stackLog(logKey, String.format("\nCmd Recycle:[%d]", cmdCnt));
                }
                continue;
            } else {
                tryShowPrompt();
            }
            String input;
            try {
                input = br.readLine();
                if (input == null) {
                    // End of input is taken as a quit of the active runner.
                    input = "quit";
                    gmActiveRunner.quit = true;
                }
                input = input.trim();
            } catch (IOException e1) {
                e1.printStackTrace();
                input = "quit";
                gmActiveRunner.quit = true;
            }
            // A blank line only re-arms the prompt.
            if (StringUtils.isNotValidStr(input)) {
                gmLoggingUpdated = true;
                continue;
            }
            // Variables are substituted before parsing, so a variable can expand into several
            // arguments.
            String sCmd = gmActiveRunner.preHandleCommandVars(input);
            QIData cmdPara = ArgUtils.handleArgVList(sCmd);
            String cmd = ArgUtils.getArgParam(cmdPara, 0, null);
            if (StringUtils.isNotValidStr(cmd)) {
                ISLog.stackLog(logKey, "Null command inputed:" + cmd);
                continue;
            }
            // handleCommand returns false only on a quit result. A runner the command closed
            // itself (restart, reloadapp) stays quit.
            if (!gmActiveRunner.handleCommand(cmd, cmdPara, null)) gmActiveRunner.quit = true;
            // Removal hands control to another runner if one qualifies; otherwise the next check
            // ends the loop, because the pointer still holds the quit runner.
            if (gmActiveRunner != null && gmActiveRunner.quit) {
                removeController(gmActiveRunner.cmdController);
            }
            // Commands starting with ` and bare numbers are not recorded, so repeating history
            // adds no duplicate entries.
            if (!cmd.startsWith(sval_hist_cmd_sign) && !StringUtils.isNumeric(cmd)) {
                historyCommands.add(0, input);
                // Keeps at most ival_maxCommandListCnt entries by dropping the last, oldest
                // element.
                if (historyCommands.size() > ival_maxCommandListCnt) historyCommands.remove(historyCommands.size() - 1);
            }
            // History is written after every command, not only at exit.
            saveCommandHistory();
            gmLoggingUpdated = true;
        }
        ISLog.stackLog(logKey, endMsg);
        clearRunner(backRun);
    }

    /**
     * Clears the flag before printing, so the timer task and the loop print the prompt only once
     * per update.
     */
    private static void tryShowPrompt() {
        if (gmLoggingUpdated) {
            gmLoggingUpdated = false;
            System.out.print(prompt);
        }
    }

    /**
     * Called from the log callback. When the prompt has already been shown, it re-arms the flag
     * and schedules a single reprint after a delay of 200, so the prompt follows log lines written
     * while waiting for input.
     */
    private static void setLogUpdated() {
        if (!gmLoggingUpdated) {
            gmLoggingUpdated = true;
            TimerUtil.createDelayedOnceTimerTask(CmdUtils.class, new TimerTask() {
                @Override
                public void run() {
                    tryShowPrompt();
                }
            }, 200);
        }

    }

    /**
     * The history command names; as constant strings they can appear in CmdMethod annotations.
     */
    private final static String sval_hist_cmd_sign = "`";
    private final static String sval_hist_number_cmd_sign = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19";
    private final static String sval_list_hist_cmd_sign = "``";
    /**
     * A relative path, resolved against the working directory.
     */
    private final static String sval_history_command_fn = "log/_cmdhist.log";

    /**
     * Replaces the in-memory history with the saved file's lines; a missing file leaves the
     * history empty.
     */
    private static void readSavedCommandHistory() {
        List<String> lines = StringUtils.readStringLinesFromFile(sval_history_command_fn);
        historyCommands.clear();
        if (lines != null) {
            historyCommands.addAll(lines);
        }
    }

    private static void saveCommandHistory() {
        String content = StringUtils.ListToString(historyCommands, '\n');
        StringUtils.writeStringToFile(sval_history_command_fn, content);
    }

    /**
     * Background loops never set up history or the prompt timer, so only the foreground cleans
     * them up.
     */
    public static void clearRunner(boolean backRun) {
        if (!backRun) {
            TimerUtil.cancelTask(CmdUtils.class);
            saveCommandHistory();//用以记录（备份）上一次执行的命令列表。
        }
    }

    /**
     * 获取所有runner信息拼接的字符串。
     */
    public static String getRunnerListInfo() {
        // Names are concatenated in map order without a separator, so runners A and B give AB.
        String runnerInfo = "";
        synchronized (gmRunners) {
            for (CmdRunner r : gmRunners.values()) {
                runnerInfo += r.getRunnerInfo();
            }
        }
        return runnerInfo;
    }


    /**
     * This class only stores the controller name. Runner access, variables and everything else
     * come from the interface defaults.
     */
    public static class CmdControllerHelper implements CmdController {
        /**
         * Protected so that subclasses can set a name directly.
         */
        protected String mCtrlName = "CmdControllerHelper";

        @Override
        public String getControllerName() {
            return mCtrlName;
        }

        @Override
        public void setControllerName(String name) {
            mCtrlName = name;
        }
    }
}
