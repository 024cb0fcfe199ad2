/*
 * Exposes named functions as a read-only variable pool. A key such as "add:5,3" is split into a
 * function name and parameter text, the text is split on commas by QuoteSplit with a single quote
 * as its quote character, and the function gets the resulting array. The built-ins cover boolean
 * tests, integer comparison and arithmetic, random values, substrings, MD5 and the current time,
 * and addFunctionDefine adds or overrides entries. Registration, lookup and the call itself all
 * run under one lock, and putVar discards writes.
 */
package com.syvovio.qlib.util.cmdline.func;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.NumberUtils;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.cmdline.var.QVarPoolIntf;

import java.util.HashMap;
import java.util.Map;

public class QDefaultFuncPool  extends QData implements QVarPoolIntf {

    private final Object mAccessCtrl = new Object();
    private final Map<String, QCmdFuncIntf> mFuncMaps = new HashMap<>();

    /**
     * When getVar finds no parameter text it passes this one-element array holding "", so
     * functions reached through getVar never see an empty array; their length checks matter only
     * for direct calls.
     */
    private static  final String[] slval_args_null = new String[]{""};

    private static final  int ival_default_rand_str_len = 32;
    private static final  int ival_default_rand_num_range = 100;

    public QDefaultFuncPool(String name) {
        setName(name);
        prepareDefaultFuncs();
    }

    private void prepareDefaultFuncs() {
        // Results are Boolean objects. "not" is true unless the first argument is exactly "true"
        // or "1", so "not:yes" gives true.
        addFunctionDefine("not", args -> (args.length < 1) || !("true".equals(args[0]) || "1".equals(args[0])));
        addFunctionDefine("null", args -> (args.length < 1) || StringUtils.isNotValidStr(args[0]));
        // Compares the arguments as text: "==:a,a" gives true, while a single argument gives
        // false.
        addFunctionDefine("==", args -> args.length > 1 && args[0].equals(args[1]));

        // Both sides are parsed with 0 passed as the parse default, so "<:3,10" compares 3 with 10
        // as numbers and gives true, although the text "3" would sort after "10".
        addFunctionDefine(">", args -> args.length > 1 && NumberUtils.parseInt(args[0], 0) > NumberUtils.parseInt(args[1], 0));
        addFunctionDefine("<", args -> args.length > 1 && NumberUtils.parseInt(args[0], 0) < NumberUtils.parseInt(args[1], 0));
        addFunctionDefine("randNum", args -> {
                // The range is 100 when no argument is given, and 100 is also passed as the parse
                // default.
                int numberRange = args.length > 0 ? NumberUtils.parseInt(args[0], ival_default_rand_num_range) : ival_default_rand_num_range;
                return NumberUtils.randomInt(numberRange);
            });

        // "inc:41" gives 42, and "dec" mirrors it; both use the single-argument parseInt.
        addFunctionDefine("inc", args -> {
            if(args.length < 1) return 0;

            int number = NumberUtils.parseInt(args[0]);
            return ++number;
        });

        addFunctionDefine("dec", args -> {
            if(args.length < 1) return 0;

            int number = NumberUtils.parseInt(args[0]);
            return --number;
        });

        // Both operands are required: "add:5,3" gives 8, but "add:5" gives 0 rather than 5.
        addFunctionDefine("add", args -> {

            if(args.length < 1) return 0;
            int number = NumberUtils.parseInt(args[0]);

            if(args.length < 2) return 0;
            int add = NumberUtils.parseInt(args[1], 0);

            return number + add;
        });

        // "sub:10,4" gives 6; as with add, a missing second operand gives 0.
        addFunctionDefine("sub", args -> {

            if(args.length < 1) return 0;
            int number = NumberUtils.parseInt(args[0]);

            if(args.length < 2) return 0;
            int sub = NumberUtils.parseInt(args[1], 0);

            return number - sub;
        });

        addFunctionDefine("randStr", args -> {
            // The length defaults to 32 characters when absent, and 32 is also the parse default.
            int charCnt = args.length > 0 ? NumberUtils.parseInt(args[0], ival_default_rand_str_len) : ival_default_rand_str_len;
            return StringUtils.randomChars(charCnt);
        });

        addFunctionDefine("subStr", args -> {

            // Example: "subStr:hello,1,3" gives "el". A negative start is treated as 0. A negative
            // or too-large end means the string's length, and an end before the start gives "".
            if(args.length < 1 || args[0] == null) return null;
            // With only the string itself, it is returned unchanged.
            if(args.length < 2) return args[0];
            int startIndex = NumberUtils.parseInt(args[1], 0);
            if(startIndex < 0) startIndex = 0;

            int endIndex = args.length > 2 ? NumberUtils.parseInt(args[2], -1) : -1;

            int len = args[0].length();
            // A start past the end, as in "subStr:abc,5", gives null, while a start equal to the
            // length gives "".
            if(startIndex > len) {
                return null;
            } else {
                if(endIndex < 0 || endIndex > len) {
                    endIndex = len;
                }

                return endIndex < startIndex ? "" : args[0].substring(startIndex, endIndex);
            }
        });

        addFunctionDefine("strMd5", args -> {
            if(args.length < 1) return null;

            // Any second argument of 0 or more selects getMD5Short with that length, so "0" also
            // takes this branch. Without a second argument the full getMD5 is used.
            int hashValLen = args.length > 1 ? NumberUtils.parseInt(args[1]) : -1;
            if(hashValLen > -1) {
                return StringUtils.getMD5Short(args[0], hashValLen);
            } else {
                return StringUtils.getMD5(args[0]);
            }
        });

        addFunctionDefine("now", args -> {
            // The default format applies only when the array is empty, which through getVar never
            // happens, so "now" reached that way receives "" as its format.
            String format = (args.length > 0) ? args[0] : TimeUtils.defaultTimeFormat;
            return TimeUtils.getNowDateString(format);
        });
    }

    /**
     * A null or empty key and a null function are ignored. A repeated key replaces the earlier
     * function and is logged, which lets callers override built-ins.
     */
    public void addFunctionDefine(String funcKey, QCmdFuncIntf func) {
        if(StringUtils.isNotValidStr(funcKey) || func == null) return;

        synchronized (mAccessCtrl) {
            QCmdFuncIntf oldfunc = mFuncMaps.put(funcKey, func);
            if(oldfunc != null) {
                ISLog.SimpleLogging("Function definition overlapped : " + funcKey);
            }
        }
    }

    /**
     * The pool is read-only; values come only from functions.
     */
    @Override
    public void putVar(String varKey, Object varVal) {
        // NO WAY !
    }

    @Override
    public Object getVar(String varKey) {
        // No default is passed, and the two-argument form ignores defVal anyway, so an unknown
        // function name gives null.
        return getVar(varKey, null);
    }

    @Override
    public Object getVar(String varKey, Object defVal) {

        // The text before the first ':' names the function and everything after it is the
        // parameter text, e.g. "subStr:hello,1,3" gives "subStr" and "hello,1,3".
        String funcKey = StringUtils.getFirstSubStr(varKey, ":");
        String params = StringUtils.getSplitBlockRest(varKey, ':', 1);

        String[] args;
        if(StringUtils.isValidStr(params)) {
            args = StringUtils.QuoteSplit(params, ",", '\'');
        } else {
            args = slval_args_null;
        }

        // The function is called while the lock is held, so a slow function blocks other lookups
        // and any registration.
        synchronized (mAccessCtrl) {
            QCmdFuncIntf func = mFuncMaps.get(funcKey);
            if(func == null) return null;

            return func.getFuncVal(args);
        }
    }

    /**
     * Logs each function name with the simple class name of its implementation.
     */
    @Override
    public void listVars() {
        synchronized (mAccessCtrl) {
            for (Map.Entry<String, QCmdFuncIntf> funcIntf : mFuncMaps.entrySet()) {
                ISLog.SimpleLogging(String.format("Function Pool -> Funaction Def : %s , %s", funcIntf.getKey(), funcIntf.getValue().getClass().getSimpleName()));
            }
        }
    }
}
