/*
 * Action run when a switch value fires; it writes into the caller's result log.
 */
package com.syvovio.qlib.util.cmdline.control;

import java.util.List;

public interface QCmdSwitcherInvoker {

    void doSwitchInvoke(List<String> resultLog);
}
