/*
 * Reads, edits and rebuilds command-line arguments held in a QIData map. handleArgVList turns an
 * argument array into that map: an option's value goes under its key, a bare flag becomes true,
 * keyless words are kept in order in a JSONArray under "@para", and the joined input is kept under
 * "@orgcmd". The typed getters read keyed values with a fallback default. The index-based methods
 * read, replace, insert and remove words in that positional array. paramToCommandStr writes the
 * map back as text that handleArgVList can parse again, and checkGetParam verifies required
 * positional words against a compact rule string.
 */
package com.syvovio.qlib.util.cmdline;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataList;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;

import java.util.Date;

public class ArgUtils
{
    /**
     * Key of the JSONArray that holds keyless positional arguments, in input order.
     */
    public static final String vkey_param_default = "@para";
    /**
     * Key of the raw arguments joined with spaces; paramToCommandStr leaves it out.
     */
    public static final String vkey_origin_comamnd = "@orgcmd";
    
    private static final String logKey = "ArgUtils";
        
    /**
     * Returns the stored value only when it is already a Boolean; a string such as "true" is not
     * parsed and yields defVal.
     */
    public static boolean getArgBool(QIData argdata, final String key, boolean defVal) {
        Object v = (argdata == null) ? defVal : argdata.getListValue(key, defVal);
        if(v instanceof Boolean) defVal = (Boolean)v;
        return defVal;
    }
    
    /**
     * An Integer is returned as is and a String is parsed; a failed parse or any other type yields
     * defVal, so "42" gives 42 and "4x" gives defVal.
     */
    public static int getArgInt(QIData argdata, final String key, int defVal) {
        Object v = (argdata == null) ? defVal : argdata.getListValue(key, defVal);
        if(v instanceof Integer) defVal = (Integer)v;
        else if(v instanceof String)
            try { defVal = Integer.valueOf((String)v); } 
            catch(Exception e) { }
        return defVal;
    }
    
    /**
     * Only a String value is parsed, with Long.valueOf; any other stored type, or a failed parse,
     * returns defVal.
     */
    public static long getArgLong(QData argdata, final String key, long defVal) {
        Object v = (argdata == null) ? defVal : argdata.getListValue(key, defVal);
        if(v instanceof String)
            try { defVal = Long.valueOf((String)v); } 
            catch(Exception e) { }
        return defVal;
    }
        
    /**
     * A non-string value, such as the true stored for a bare flag, returns defVal rather than
     * being converted.
     */
    public static String getArgStr(QIData argdata, final String key, final String defVal) {
        Object v = (argdata == null) ? defVal : argdata.getListValue(key, defVal);
        if(v instanceof String) return (String)v;
        return defVal;
    }
    
    /**
     * Follows the same rules as getArgLong, parsing with Float.valueOf.
     */
    public static float getArgFloat(QData argdata, final String key, float defVal) {
        Object v = (argdata == null) ? defVal : argdata.getListValue(key, defVal);
        if(v instanceof String)
            try { defVal = Float.valueOf((String)v); } 
            catch(Exception e) { }
        return defVal;
    }
    
    /**
     * A String is parsed through TimeUtils.getDate; an exception from it, or a non-string value,
     * returns defVal.
     */
    public static Date getArgDate(QData argdata, final String key, final Date defVal) {
        Object v = (argdata == null) ? defVal : argdata.getListValue(key, defVal);
        if(v instanceof String)
            try { return TimeUtils.getDate((String)v); } 
            catch(Exception e) { }
        return defVal;
    }
    
    /**
     * Non-string entries are converted with toString; an index past the end, or a null entry,
     * returns defVal.
     */
    public static String getArgParam(QIData argdata, int idx, String defVal) {
        JSONArray params = (argdata == null) ? null : argdata.getJsonArray(vkey_param_default);
        if(params == null || params.size() <= idx) { return defVal; }
        else {
            Object v = params.get(idx);
            if(v == null) return defVal;
            return v instanceof String ? (String)v : v.toString();
        }
    }
    
    /**
     * Removing shifts later words down by one. The removed value is returned only if it was a
     * String, and null is returned when idx is out of range.
     */
    public static String removeParam(QIData argdata, int idx) {
        JSONArray params = (argdata == null) ? null : argdata.getJsonArray(vkey_param_default);
        if(params == null || params.size() <= idx) { return null; }
        else {
            Object v = params.remove(idx);
            return v instanceof String ? (String)v : null;
        }
    }
    
    /**
     * docs : 用于删移命令行中的子配置项或配置项
     * @param argdata
     * @param key
     * @return : 被删除项的值
     */
    public static String removeParam(QIData argdata, final String key) {
        // key may be a comma-separated list of aliases. The value is read once, and only if it is
        // found is every alias removed, so no other spelling of the option is left behind.
        if(StringUtils.isNotValidStr(key)) return null;
        String val = argdata.getListString(key, null);
        if(val != null) {
            for(String k : key.split(","))
               argdata.removeKey(k);
        }
        return val;
    }
    
    /**
     * Replaces the word only when a String is already at idx and returns the old word; otherwise
     * nothing changes and null is returned.
     */
    public static String putParam(QIData argdata, int idx, String val) {
        JSONArray params = (argdata == null) ? null : argdata.getJsonArray(vkey_param_default);
        if(params == null || params.size() <= idx || !(params.get(idx) instanceof String)) { 
            return null;
        } else {
            Object v = params.get(idx);
            params.set(idx, val);
            return v instanceof String ? (String)v : null;
        }
    }
    
    /**
     * Adds the words after the existing positional words, in the order given.
     */
    public static void appendParam(QData argdata, String... paras) {
        if(paras != null && paras.length > 0) {
            JSONArray params = (argdata == null) ? new JSONArray() : argdata.getJsonArray(vkey_param_default);
            // The positional array is created and stored on first use, so later calls add to the
            // same list.
            if(params == null) {
                params = new JSONArray();
                argdata.put(vkey_param_default, params);
            }
            for(String s : paras) {
                params.add(s);
            }
        }
    }
    
    public static void insertParam(QIData argdata, int idx, String... paras) {
        if(paras != null && paras.length > 0) {
            JSONArray params = (argdata == null) ? new JSONArray() : argdata.getJsonArray(vkey_param_default);
            if(params == null) {
                params = new JSONArray();
                argdata.put(vkey_param_default, params);
            }
            for(String s : paras) {
                // idx grows after each insert so the words keep their given order: inserting
                // "a","b" at 1 into [x,y] gives [x,a,b,y].
                params.add(idx++, s);
            }
        }
    }
    
    public static void addHeadParam(QIData argdata, String... paras) {
        if(paras != null && paras.length > 0) {
            JSONArray params = (argdata == null) ? new JSONArray() : argdata.getJsonArray(vkey_param_default);
            if(params == null) {
                params = new JSONArray();
                argdata.put(vkey_param_default, params);
            }
            // Counting up from zero keeps the words in their given order at the head: adding
            // "a","b" to [x] gives [a,b,x].
            int idx = 0;
            for(String s : paras) {
                params.add(idx++, s);
            }
        }
    }
    
    /**
     * A String entry goes through StringUtils.toInteger with defVal as its fallback, an Integer is
     * returned directly, and any other type returns defVal.
     */
    public static int getArgParamToInt(QIData argdata, int idx, int defVal) {
        JSONArray params = (argdata == null) ? null : argdata.getJsonArray(vkey_param_default);
        if(params == null || params.size() <= idx) { return defVal; }
        else {
            Object v = params.get(idx);
            if (v instanceof String) {
                return StringUtils.toInteger((String) params.get(idx), defVal);
            } else if (v instanceof Integer) {
                return (Integer)v;
            }
            return defVal;
        }
    }
    /**
     * Uses the same rules as getArgParamToInt, with StringUtils.toBoolean for strings.
     */
    public static boolean getArgParamToBool(QIData argdata, int idx, boolean defVal) {
        JSONArray params = (argdata == null) ? null : argdata.getJsonArray(vkey_param_default);
        if(params == null || params.size() <= idx) { return defVal; }
        else {
            Object v = params.get(idx);
            if (v instanceof String) {
                return StringUtils.toBoolean((String) params.get(idx), defVal);
            } else if (v instanceof Boolean) {
                return (Boolean)v;
            }
            return defVal;
        }
    }
    public static Date getArgParamToDate(QIData argdata, int idx, Date defVal) {
        JSONArray params = (argdata == null) ? null : argdata.getJsonArray(vkey_param_default);
        // Only a String entry is parsed; TimeUtils.getDate gets defVal as its own fallback.
        if(params == null || params.size() <= idx || !(params.get(idx) instanceof String)) { return defVal; }
        else {
            Object v = params.get(idx);
            return (v instanceof String) ? TimeUtils.getDate((String)v, defVal) : defVal;
        }
    }

    public static QIData handleArgVList(String cmdStr) {
        if(StringUtils.isNotValidStr(cmdStr)) return new QData();
        
        // Splits on spaces but keeps single-quoted text together, which is the quote character
        // appendArgValue writes.
        String[] args = StringUtils.QuoteSplit(cmdStr, " ", '\'');
        return handleArgVList(args);
    }
    
    /**
     * Walks the arguments once, holding in key the option still waiting for a value. For "-n5
     * --mode fast file.txt -v": "-n5" stores n="5" at once, "--mode" waits and takes "fast",
     * "file.txt" has no pending key so it becomes positional word 0, and "-v" is still pending at
     * the end so it becomes v=true.
     */
    public static QIData handleArgVList(final String[] args) {
        QIData paraConfigs = new QData();
        String key = null;
        QDataList defaultParams = new QDataList();
        for (String arg : args) {
            if(StringUtils.isNotValidStr(arg)) continue;
            // A lone dash is a positional argument.
            if (arg.charAt(0) == '-' && arg.length() > 1) {
                // A new option has arrived while the previous one still has no value, so the
                // previous one is a bare flag.
                if(key != null)
                    paraConfigs.put(key, true);
                
                if(arg.length() > 2 && arg.charAt(1) == '-') {
                    key = arg.substring(2);
                } else {
                    // After a single dash, exactly one letter is the key and any remaining
                    // characters are its value, so "-p8080" gives p="8080".
                    key = arg.substring(1, 2);
                    if(arg.length() > 2) {
                        paraConfigs.put(key, arg.substring(2));
                        key = null;
                    }
                }
                
            } else {
                if(StringUtils.isNotValidStr(key))
                    defaultParams.appendItem(arg);   //加一个无需key名的默认参数（按顺序叠加）
                else {
                    paraConfigs.put(key, arg);
                    key = null;
                }
            }
        }
        // An option at the end of the input never got a value and is recorded as true.
        if (key != null)
            paraConfigs.put(key, true);
        if(!defaultParams.isEmpty()) {
            paraConfigs.put(vkey_param_default, defaultParams.asJsonArray());
        }
        // Kept so that getOriginCommand can return the arguments as one joined string.
        paraConfigs.put(vkey_origin_comamnd, StringUtils.ListToString(args, ' '));
        return paraConfigs;
    }
    
    public static String getOriginCommand(QIData param) {
        return (param == null) ? "" : param.getString(vkey_origin_comamnd, "");
    }
    
    public static String paramToCommandStr(QIData param) {
        StringBuilder builder = new StringBuilder();
        if(param != null) {
            JSONArray ar = param.getJsonArray(vkey_param_default);
            if(ar != null)
                for(Object o : ar) {
                    if(o == null) continue;
                    appendArgValue(builder, o.toString());
                }
            Object v;
            for(String k : param.keySets()) {
                if(k.equals(vkey_param_default) || k.equals(vkey_origin_comamnd)) continue;
                if(k.length() > 1)
                    builder.append("--").append(k).append(' ');
                else
                    builder.append('-').append(k).append(' ');
                v = param.get(k);
                // JSON values are written as JSON text. A Boolean writes only the flag, whatever
                // its value. A null writes only the flag. A value with a space is quoted.
                if(v instanceof JSON)
                    builder.append(((JSON)v).toJSONString()).append(' ');
                else if(!(v instanceof Boolean) && (v != null))
                    appendArgValue(builder, v.toString());
            }
        }

        return builder.toString();
    }

    /**
     * Quoted when it contains a space, so handleArgVList reads it back as one argument.
     */
    private static void appendArgValue(StringBuilder builder, String v) {
        if(v.indexOf(' ') > -1)
            builder.append('\'').append(v).append('\'').append(' ');
        else
            builder.append(v).append(' ');
    }
    
    // 规则格式: 序号=提示信息=示例，多条规则用';'分隔
    public static boolean checkGetParam(QIData param, final String sCheckRule) {
        // The rule format is index=message=example, for instance "0=input file
        // needed=in.txt;1=mode needed". An empty rule string requires nothing.
        if(StringUtils.isNotValidStr(sCheckRule)) return true;
        
        String[] rules = sCheckRule.split(";");
        Object[][] realRules = new Object[rules.length][3];
        int i = 0;
        for(String r : rules) {
            String[] vs = r.split("=");
            // The cases fall through on purpose. Three or more parts fill the example, message and
            // index; two parts fill the message and index; one part fills only the index. An index
            // that is not a number becomes -1.
            switch(vs.length) {
            default:
            case 3:
                realRules[i][2] = vs[2];
            case 2:
                realRules[i][1] = vs[1];
            case 1:
                realRules[i][0] = StringUtils.toInteger(vs[0], -1);
                i++;
                break;
            // Split gives zero parts only for a piece such as "=". Its row stays empty and is
            // reused by the next rule, and the checker skips empty rows.
            case 0: break;
            }
        }
        
        return checkGetParam(param, realRules);
    }
    
    /**
     * A rule without an Integer index and a String message is skipped, so "0" alone checks
     * nothing. The first rule whose positional word is absent or empty logs its message with the
     * example and returns false.
     */
    private static boolean checkGetParam(QIData param, Object[][] realRules) {
        if(realRules == null) return true;
        
        for(Object rule : realRules) {
            if(!(rule instanceof Object[]) || (((Object[])rule).length != 3)
                    || !(((Object[])rule)[0] instanceof Integer)
                    || !(((Object[])rule)[1] instanceof String)) 
                continue;
            else {
                int index = (Integer)((Object[])rule)[0];
                String msg = (String)((Object[])rule)[1];
                String eg = (((Object[])rule)[2] instanceof String) ? (String)((Object[])rule)[2] : "";
                String re = getArgParam(param, index, null);
                if(StringUtils.isNotValidStr(re)) {
                    ISLog.stackLog(logKey, msg + ".\n\t\t[e.g.]:" + (StringUtils.isValidStr(eg) ? eg : ""));
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * docs : 获取所有没有key的配置项
     * @param argData
     * @return
     */
    public static String[] getArgParamList(QIData argData) {
        // Returns null, not an empty array, when there are no positional words; each entry is
        // converted with toString.
        JSONArray params = argData == null ? null : argData.getJsonArray(ArgUtils.vkey_param_default);
        if(params == null || params.size() <= 0) { return null; }
        
        String[] re = new String[params.size()];
        int i = 0;
        for(Object v : params) {
            re[i++] = v.toString();
        }
        
        return re;
    }
}
