/*
 * Contract for an owner of keyed variable pools: add, remove and fetch pools, read and write
 * variables by pool and key, expand variable references inside strings, register context functions
 * and log a pool's contents.
 */
package com.syvovio.qlib.util.cmdline.var;

import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.cmdline.func.QCmdFuncIntf;

public interface QVarPoolHolder {

    boolean appendVarPool(String poolKey, QVarPoolIntf pool);

    QVarPoolIntf removeVarPool(String poolKey);

    QVarPoolIntf getVarPool(String poolKey);

    Object getVar(String poolKey, String varKey);

    Object getVar(String poolKey, String varKey, Object defVal);

    void putVar(String poolKey, String varKey, Object varVal);

    String handleVarsInPools(String s);

    String handleVarsInPools(String s, boolean jsonValue);

    String handleVarsInPools(String s, QIData item);

    void appendContextFunctionDef(String funcKey, QCmdFuncIntf func);

    void listVars(String poolKey);
}
