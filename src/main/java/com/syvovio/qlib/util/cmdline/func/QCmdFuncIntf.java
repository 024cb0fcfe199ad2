/*
 * Function reachable through a variable key; receives the split argument array and may return any
 * value or null.
 */
package com.syvovio.qlib.util.cmdline.func;

public interface QCmdFuncIntf {

    public Object getFuncVal(String[] args);

}
