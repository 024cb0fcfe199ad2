package com.syvovio.qlib.util.cmdline.control;

import com.syvovio.qlib.util.cmdline.ArgUtils;
import com.syvovio.qlib.util.cmdline.CmdUtils;

import java.util.List;

/**
 * A switch branch that runs a stored command line through the controller each time the branch is
 * chosen.
 */
public class QCmdStrInvoker implements QCmdSwitcherInvoker {

    private CmdUtils.CmdController mController;
    private String mCmd;

    public QCmdStrInvoker(CmdUtils.CmdController ctrl, String targetCmd) {
        mController = ctrl;
        // Turns [[...]] into {{...}}, the marker form handled by handleVarsInPools. Variables in
        // the stored command are therefore resolved on each invoke, not when the switch is added.
        mCmd = targetCmd.replaceAll("\\[\\[", "{{").replaceAll("]]", "}}");
    }

    @Override
    public void doSwitchInvoke(List<String> resultLog) {
        // Variables are expanded first, then the result runs through the controller's runner,
        // which still offers it to handleControllerExtCommand first.
        String switchCmd = mController.handleVarsInPools(mCmd);
        mController.getRunner().handleCommand(switchCmd, ArgUtils.handleArgVList(switchCmd), resultLog);
    }
}
