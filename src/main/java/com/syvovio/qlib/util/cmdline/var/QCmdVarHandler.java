/*
 * Resolves '$'-prefixed variable references against a map of named pools. "$@expr" goes to the
 * function pool "fnc", "$pool.key" goes to the pool named before the first dot, and a plain "$key"
 * goes to the default pool "dft". Keys without a leading '$', empty keys and a null pool map all
 * give null.
 */
package com.syvovio.qlib.util.cmdline.var;

import com.syvovio.qlib.JsonV.QStringVarHandler;
import com.syvovio.qlib.util.StringUtils;

import java.util.Map;

public class QCmdVarHandler implements QStringVarHandler {

    public static final String vkey_pool_default = "dft";
    public static final String vkey_pool_function = "fnc";
    /**
     * QCmdStrInvoker rewrites "[[" and "]]" into these markers before expansion.
     */
    public static final String[] vkey_def_var_prefix_sign = new String[]{"{{", "}}"};

    private final Map<String, QVarPoolIntf> mVarPools;

    public QCmdVarHandler(Map<String, QVarPoolIntf> varPools) {
        mVarPools = varPools;
    }

    @Override
    public Object findTargetVar(String lVarKey) {
        if(mVarPools == null || StringUtils.isNotValidStr(lVarKey)) return null;

        if(lVarKey.charAt(0) == '$') {
            // Find Vars Here
            String poolKey;
            String varKey;
            if(lVarKey.startsWith("$@")) {
                varKey = lVarKey.substring(2);
                poolKey = vkey_pool_function;
            } else {
                lVarKey = lVarKey.substring(1);
                int dotDiv = lVarKey.indexOf('.');
                // The dot must come after the first character, so "$.x" reads key ".x" from the
                // default pool.
                if(dotDiv > 0) {
                    poolKey = StringUtils.getSplitBlockIndex(lVarKey, '.', 0);
                    varKey = StringUtils.getSplitBlockRest(lVarKey, '.', 1);
                } else {
                    poolKey = vkey_pool_default;
                    varKey = lVarKey;
                }
            }
            QVarPoolIntf pool = mVarPools.get(poolKey);
            if(pool == null) {
                pool = mVarPools.get(vkey_pool_default);
                // An unknown pool falls back to the default pool with the whole key, e.g.
                // "$cfg.port" without a "cfg" pool reads "cfg.port" from "dft". A "$@" key keeps
                // its "$@" prefix here, because only the other branch strips the '$'.
                varKey = lVarKey;
            }
            return pool == null ? null : pool.getVar(varKey);
        }
        return null;
    }
}
