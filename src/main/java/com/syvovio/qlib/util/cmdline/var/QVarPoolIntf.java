/*
 * Contract for a keyed variable store; asQData defaults to null for pools without QData backing.
 */
package com.syvovio.qlib.util.cmdline.var;

import com.syvovio.qlib.intf.QIData;

public interface QVarPoolIntf {

    void putVar(String varKey, Object varVal);

    Object getVar(String varKey);

    Object getVar(String varKey, Object defVal);

    default QIData asQData() {
        return null;
    }

    void listVars();
}
