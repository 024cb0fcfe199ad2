/*
 * Expands variable markers embedded in free text. handleVars walks the string with a
 * QStringVarUtil scanner and asks findNextKey for each marker. It expands inner markers
 * recursively, looks the key up first through a QStringVarHandler and then in an auxiliary QIData
 * read as JSON, and appends the text between markers plus each value to the scanner's output. The
 * two small helpers split a key at its first '$'.
 */
package com.syvovio.qlib.JsonV;

import com.alibaba.fastjson.JSON;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;

/**
 * <p>用于处理非结构化的复合json字符串</p>
 */
public class QStringVarHandleUtil {

    /**
     * Returns the text after the first '$', or null when the key is null or has no '$'; "ab$cd"
     * gives "cd".
     */
    public static String getPoolKey(String varKey){
        if(varKey == null){
            return null;
        }
        int idx = varKey.indexOf('$');
        if(idx < 0){
            return null;
        }
        return varKey.substring(idx+1);
    }

    /**
     * Counterpart of getPoolKey: returns the text before the first '$', or the whole key when
     * there is none; "ab$cd" gives "ab", and null stays null.
     */
    public static String getRealVarKey(String varKey){
        if(varKey == null){
            return null;
        }
        int idx = varKey.indexOf('$');
        if(idx < 0){
            return varKey;
        }
        return varKey.substring(0, idx);
    }

    /***
     * 长文字串中中嵌有变量的处理函数
     * @param paraStr 需要处理变量的目标字符串
     * @param handler 处理变量的回调函数，所有变量的 “key” 将通过这个函数进行处理
     * @param auxParam 处理变量作用的辅助json源，如果 handler 为空或者 handler没能成功取得结果时，将使用 json 里的内容进行变量值查找
     * @param varSign 特殊字符串 ,0：前缀(变量开始)，1：后缀（变量结束）
     * @param blankNotFound true 如果变量值未发现将返回空字符串；否则返回原始字符串（变量拼写串）
     * */
    public static String handleVars(
            String paraStr,
            QStringVarHandler handler,
            QIData auxParam,
            String[] varSign,
            boolean blankNotFound
    ){
        // The scanner carries the read position, the latest match and the growing output between
        // this method and the QStringVarUtil helpers that move it forward.
        QStringVarUtil.JVKeyVarScanner scanner = new QStringVarUtil.JVKeyVarScanner();
        scanner.rVal = "";
        // paraStr must not be null, since its length is read straight away.
        int paraLen = paraStr.length();
        //逐个查找变量名
        for(scanner.startIndex = 0; scanner.startIndex < paraLen; ) {
            // The loop has no step of its own: each branch either moves scanner.startIndex past
            // the current marker or breaks when no complete marker remains.
            Object lVarVal = null;
            scanner.findResult = QStringVarUtil.findNextKey(paraStr, scanner.startIndex, varSign);
            if(scanner.findResult.startIndex < 0){
                break;
            }
            // The unresolved key is kept because the scanner skips the marker by its length in
            // paraStr; with signs "{{" and "}}", "x{{$a}}y" yields key "$a" and reading resumes at
            // 'y'.
            String srcValKey = scanner.findResult.lVarKey;
            // varSign[0] + '$' concatenates into a string, so an inner marker is seen only when
            // its opening sign is followed directly by '$'.
            int subVarIdx = scanner.findResult.lVarKey.indexOf(varSign[0] + '$');
            if(subVarIdx > -1){
                // Inner markers are expanded first, so the outer key is built from their values
                // before its own lookup.
                scanner.findResult.lVarKey = handleVars(scanner.findResult.lVarKey, handler, auxParam, varSign, blankNotFound);
            }
            // Only keys starting with '$' are variables; an empty or other key is dropped from the
            // output, keeping only the text before it.
            if(StringUtils.isNotValidStr(scanner.findResult.lVarKey) || scanner.findResult.lVarKey.charAt(0) != '$'){
                QStringVarUtil.moveByNullValue(scanner, paraStr, srcValKey);
                continue;
            }
            // The handler receives the key with its leading '$'. When blankNotFound is false, a
            // null value becomes the marker text inside checkVarResult, which then reports
            // success, so later sources are not tried.
            if(handler != null){
                //当存在变量key查询处理器时
                //使用回调函数查找
                lVarVal = handler.findTargetVar(scanner.findResult.lVarKey);
                if(checkVarResult(scanner, paraStr, srcValKey, lVarVal, varSign, blankNotFound)){
                    continue;
                }
            }
            if(auxParam != null){
                //使用json对象来估算结果
                lVarVal = JsonVarUtil.getSourceValueObject(scanner.findResult.lVarKey.substring(1), auxParam.asJsonObject());
                if(checkVarResult(scanner, paraStr, srcValKey, lVarVal, varSign, blankNotFound)){
                    continue;
                }
            }
            // Reached only when no source produced a value; with blankNotFound the marker vanishes
            // and a log line names the key.
            if(lVarVal == null && blankNotFound){
                QStringVarUtil.moveByNullValue(scanner, paraStr, srcValKey);
                ISLog.SimpleLogging(String.format("Var [%s] not found.", scanner.findResult.lVarKey));
            }else{
                // No source to look in: the marker text is written back.
                checkVarResult(scanner, paraStr, srcValKey, lVarVal, varSign, blankNotFound);
            }
        }
        // Text after the last complete marker, or the whole string when none was found, is
        // appended unchanged.
        if(scanner.startIndex < paraLen){
            //把剩余文字串拷贝回去
            scanner.rVal += paraStr.substring(scanner.startIndex);
        }
        return scanner.rVal;
    }

    /**
     * Prepares a found value for QStringVarUtil.checkVarResult. Null becomes the original marker
     * when blankNotFound is false, and JSON becomes its JSON text. A string whose first space is
     * past position 0 is wrapped in single quotes, e.g. "a b" becomes "'a b'".
     */
    private static boolean checkVarResult(QStringVarUtil.JVKeyVarScanner scanner, String paraStr, String lVarKey, Object lVarVal, String[] varSign, boolean blankNotFound) {
        if(lVarVal == null && !blankNotFound){
            lVarVal = varSign[0] + lVarKey + varSign[1];
        }
        if(lVarVal instanceof JSON){
            lVarVal = ((JSON) lVarVal).toJSONString();
        }
        if(lVarVal instanceof String && ((String) lVarVal).indexOf(' ') > 0){
            lVarVal = "'" + lVarVal + '\'';
        }
        // Returns false only when the value is still null, that is, blankNotFound is true and
        // nothing was found.
        return QStringVarUtil.checkVarResult(scanner, paraStr, lVarKey, lVarVal);
    }

}
