/*
 * Factory that turns a switch's target command string into the invoker QCmdSwitcher stores.
 */
package com.syvovio.qlib.util.cmdline.control;

public interface QCmdSwitcherHandler {

    QCmdSwitcherInvoker getNewSwitchHandler(String targetCmd);
}
