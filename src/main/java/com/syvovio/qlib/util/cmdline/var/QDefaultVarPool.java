/*
 * Variable pool backed by the QData it extends: reads go through getJsonFmtPropValues and return
 * the default when that gives null, and writing null deletes the key. Each method here locks a
 * private object, and the nested getVar call works because Java monitors are reentrant.
 */
package com.syvovio.qlib.util.cmdline.var;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;

import java.util.Map;

public class QDefaultVarPool extends QData implements QVarPoolIntf {

    private final Object mAccessCtrl = new Object();

    public QDefaultVarPool(QIData cs) {
        super(cs);
    }

    public QDefaultVarPool(String poolName) {
        setName(poolName);
    }

    @Override
    public void putVar(String varKey, Object varVal) {
        synchronized (mAccessCtrl) {
            // Because null means removal, a stored value is never null, so getVar can treat null
            // as missing.
            if (varVal == null) {
                removeKey(varKey);
            } else {
                put(varKey, varVal);
            }
        }
    }

    @Override
    public Object getVar(String varKey) {
        synchronized (mAccessCtrl) {
            return getVar(varKey, null);
        }
    }

    @Override
    public Object getVar(String varKey, Object defVal) {
        synchronized (mAccessCtrl) {
            Object v = getJsonFmtPropValues(varKey);
            return v == null ? defVal : v;
        }
    }

    /**
     * Returns the pool itself, so callers can reach the backing data directly, outside this lock.
     */
    @Override
    public QIData asQData() {
        synchronized (mAccessCtrl) {
            return this;
        }
    }

    @Override
    public void listVars() {
        synchronized (mAccessCtrl) {
            String name = getName();
            for (Map.Entry<String, Object> values : getJsonEntrySet()) {
                ISLog.SimpleLogging(String.format("Pool : %s, Var Def : %s -> %s", name, values.getKey(), values.getValue()));
            }
        }
    }
}
