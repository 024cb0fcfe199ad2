/*
 * Low-level helpers behind QStringVarHandleUtil.handleVars: they find the next marker between two
 * sign strings while honouring nesting, append output to a shared JVKeyVarScanner and advance its
 * position. They also pull the "@target" control key out of parameters. findNextKey must fill the
 * scanner's findResult before checkVarResult or moveByNullValue use it.
 */
package com.syvovio.qlib.JsonV;

import com.alibaba.fastjson.JSON;
import com.syvovio.qlib.intf.QIData;

public class QStringVarUtil {

    /**
     * The control key read by getTargetKey; funcKeyList holds the keys it strips from the
     * parameters afterwards.
     */
    public static final String vkey_command_var_target = "@target";

    /**需要从参数中移除的功能关键字*/
    public static final String[] funcKeyList = new String[]{
            vkey_command_var_target
    };

    /**
     * Appends the text from the read position up to the marker, then the value (JSON as its JSON
     * text, anything else via toString), and moves past the marker. A null value leaves the
     * scanner untouched and returns false, so the caller can try another source.
     */
    public static boolean checkVarResult(JVKeyVarScanner scanner, String paraStr, String lVarKey, Object lVarVal) {
        if(lVarVal != null){
            if(lVarVal instanceof JSON){
                scanner.rVal += paraStr.substring(scanner.startIndex, scanner.findResult.startIndex) + ((JSON) lVarVal).toJSONString();
            }else{
                scanner.rVal += paraStr.substring(scanner.startIndex, scanner.findResult.startIndex) + lVarVal.toString();
            }
            // The +4 skips two opening and two closing characters, so both signs are expected to
            // be two characters long; a marker at 5 with key "$ab" resumes at 12.
            scanner.startIndex = scanner.findResult.startIndex + lVarKey.length() + 4;
            return true;
        }
        return false;
    }

    /**
     * Drops a marker: copies only the preceding text and skips the marker the same way
     * checkVarResult does.
     */
    public static void moveByNullValue(JVKeyVarScanner scanner, String paraStr, String lVarKey) {
        scanner.rVal += paraStr.substring(scanner.startIndex, scanner.findResult.startIndex);
        scanner.startIndex = scanner.findResult.startIndex + lVarKey.length() + 4;
    }

    /**
     * Returns startIndex -1 when there is no opening sign or no closing sign after it. Otherwise
     * returns the opening sign's position and the text between the signs, with nested openings
     * balanced.
     */
    public static JVKeyFindResult findNextKey(String cmdline, int start, String[] keySign){
        JVKeyFindResult result = new JVKeyFindResult();
        int varIndexStart = cmdline.indexOf(keySign[0], start);
        if(varIndexStart < 0){
            result.startIndex = -1;
            return result;
        }
        // The search starts two characters in, past an opening sign of length two.
        int varIndexEnd = cmdline.indexOf(keySign[1], varIndexStart + 2);
        if(varIndexEnd < 0){
            result.startIndex = -1;
            return result;
        }
        //##$$ABCD$$ 此时需要取得 $$ABCD$$, 找$$之间的匹配结果 V1
        int vbCnt = 0;
        // Counts opening signs that come before the first closing sign; each one needs a closing
        // sign of its own.
        int vbStt = varIndexStart + 2;
        do{
            int nVbStt = cmdline.indexOf(keySign[0], vbStt);
            if(nVbStt < 0 || nVbStt > varIndexEnd){
                break;
            }
            ++vbCnt;
            vbStt = nVbStt + 2;
            //再找下一个$$之间的匹配结果，如果有则 vbCnt++
        }while(vbStt > -1 && vbStt < varIndexEnd);
        //判断后续匹配结果 varIndexEnd ，当需要准备输出的结果中含有匹配结果时，就需要跳过这些匹配. V1.$$ABCD$$
        if(vbCnt > 0){
            //循环匹配后续，直至跳出最后一个,如果提前中断,就提前终止操作
            for(; vbCnt > 0; --vbCnt){
                // Trace with "{{" and "}}": in "x{{$a{{$b}}}}y" the first close is at 9 and one
                // inner opening at 5 is counted, so the close moves to 11 and the key becomes
                // "$a{{$b}}".
                varIndexEnd = cmdline.indexOf(keySign[1], varIndexEnd + 2);
                // Unbalanced nesting yields the same not-found result as a missing sign.
                if(varIndexEnd < 0){
                    result.startIndex = -1;
                    return result;
                }
            }
        }
        result.lVarKey = cmdline.substring(varIndexStart + 2, varIndexEnd);
        result.startIndex = varIndexStart;
        return result;
    }

    public static String getTargetKey(QIData param){
        String targetKey = param.getString(vkey_command_var_target);
        for(String funcKey: funcKeyList){
            param.removeKey(funcKey);
        }
        return targetKey;
    }

    /**
     * startIndex is -1 when nothing was found; lVarKey is then left null.
     */
    public static class JVKeyFindResult {
        public int startIndex;
        public String lVarKey;
    }

    /**
     * Shared cursor: startIndex is the next unread position in the source and rVal the output
     * built so far.
     */
    public static class JVKeyVarScanner {
        public int startIndex;
        public JVKeyFindResult findResult;
        public String rVal;
    }

}
