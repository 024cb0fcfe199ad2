/*
 * Resolves built-in system variables by name, case-insensitively and with an optional leading '$';
 * only "now" is known, others give null, and the name must be non-empty.
 */
package com.syvovio.qlib.util.cmdline.var;

import com.syvovio.qlib.util.TimeUtils;

public class QCmdSystemVars {

    public static Object findSysVar(String lVarKey) {
        if(lVarKey.charAt(0) == '$') {
            lVarKey = lVarKey.substring(1);
        }

        switch (lVarKey.toLowerCase()) {

            case "now":
                return TimeUtils.getNowDateString(null);

            default:
                break;
        }

        return null;
    }
}
