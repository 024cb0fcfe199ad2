/*
 * Builds a failure message from the operation name, appending each extra parameter after a comma.
 */
package com.syvovio.qlib.util.msg;

public class JRMessageUtil{

    public static final String sval_msg_fail_operation = "Operation %s failed.";
    /**
     * For example, ("save", 1, "x") gives "Operation save failed.,1,x"; every element of params
     * must be non-null for toString.
     */
    public static String failOperationMsg(String optype, Object... params){
        String msg = String.format(sval_msg_fail_operation,optype);
        if (params!=null && params.length>0) {
            for (Object p:params)
                msg+=("," + p.toString());
        }
        return msg;
    }

}
