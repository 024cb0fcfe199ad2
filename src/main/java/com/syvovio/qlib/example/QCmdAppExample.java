/*
 * Runs the command-line example as a loop of application passes. Arguments are parsed once. Each
 * pass prepares the app and registers a fresh ExampleController with a save pool rooted at the
 * config root path and an attach pool, then hands control to CmdUtils.run. When run returns, the
 * shared CmdUtils flags decide what follows. If gmsJavaRestart is set, that command is launched
 * and the loop ends; if gmbIsRestarting is set, a pause precedes another pass; otherwise the app
 * is cleared and main ends.
 */
package com.syvovio.qlib.example;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.cmdline.ArgUtils;
import com.syvovio.qlib.util.cmdline.CmdUtils;
import com.syvovio.qlib.util.cmdline.QCmdAppHelper;
import com.syvovio.qlib.util.cmdline.a.CmdMethod;
import com.syvovio.qlib.util.cmdline.var.QDefaultVarPool;
import com.syvovio.qlib.util.cmdline.var.QSaveVarPool;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.util.List;

/**
 * The short command-line example program: config from cfg/qlib.json under the root path (-r),
 * auto-bind, one controller with its own command and the default ones, restart and reloadapp.
 */
public class QCmdAppExample {
    private static final String sval_app_name = "qlib";
    private static final String logKey = "QCmdAppExample";

    /**
     * Registers under the name qlib; the CmdMethod annotation exposes hello as a command, which
     * writes its reply into resultLog.
     */
    public static class ExampleController extends CmdUtils.CmdControllerHelper {
        @Override
        public String getName() {
            return sval_app_name;
        }

        @CmdMethod(cmd = "hello", disc = "Say hello, e.g. hello <name>", paraCheck = "1=a name is needed=hello you")
        public boolean hello(QIData param, List<String> resultLog) {
            // Argument index 1 is the word after the command, so "hello you" logs "Hello, you!".
            ISLog.SimpleLogging(resultLog, "Hello, " + ArgUtils.getArgParam(param, 1, null) + "!");
            return true;
        }
    }

    public static void main(String[] args) {
        // Parsed once, outside the loop, so every restart pass reuses the same arguments.
        QIData argdata = ArgUtils.handleArgVList(args);
        do {
            // Cleared before each pass so that only a restart asked for during this pass keeps the
            // loop going.
            CmdUtils.gmbIsRestarting = false;
            QCmdAppHelper.glPrepareForAppStart(argdata, sval_app_name, "lib", "cfg", null, "", "com.syvovio");
            // A new controller is made for each pass and registered again after
            // glPrepareForAppStart has set the app up anew.
            ExampleController controller = new ExampleController();
            CmdUtils.appendController(controller);
            controller.appendVarPool("save", new QSaveVarPool(QConfig.getRootPath()));
            controller.appendVarPool("attach", new QDefaultVarPool("attach"));
            CmdUtils.run(false, argdata, sval_app_name + "_");
            if (CmdUtils.gmsJavaRestart != null) {
                // reloadapp: the script starts the application anew, so this one ends.
                ISLog.Log(logKey, SystemUtils.runSystemCommandDelay(CmdUtils.gmsJavaRestart, CmdUtils.gmiWaitTimes).toArray(new String[0]));
                // Clearing the flag ends the loop, so this process goes on to glClearApp and
                // exits.
                CmdUtils.gmbIsRestarting = false;
            } else if (CmdUtils.gmbIsRestarting) {
                // Pauses gmiWaitTimes before the loop starts the next pass.
                SystemUtils.tryWait(CmdUtils.gmiWaitTimes);
            }
        } while (CmdUtils.gmbIsRestarting);
        QCmdAppHelper.glClearApp();
    }
}
