/*
 * Turns Java values into SQL literal text for building statements by hand, keyed by a loose field
 * type name. SqlTypeOf normalises the type name to int, varchar, decimal or datetime, and
 * ValueToSqlValString uses that result to pick quoting and parsing. Any value that can't be read
 * for its type becomes the bare keyword NULL rather than an error. defaultSize and defaultSubSize
 * give column lengths for the same type names.
 */
package com.syvovio.qlib.db;

import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Date;

public class SqlUtils {
    private static String val_sql_null_value_string = "NULL";
    private static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Matching ignores case, but "int" and "datetime" come back in the caller's spelling, so "INT"
     * returns "INT". Null, invalid or unknown names such as "text" fall back to varchar, and float
     * or double map to decimal.
     */
    public static String SqlTypeOf(String fType){
        if(StringUtils.isNotValidStr(fType)){
            return "varchar";
        }
        else{
            switch(fType.toLowerCase()){
                case "int":
                    return fType;
                case "integer":
                    return "int";
                case "varchar":
                    return "varchar";
                case "decimal":
                    return "decimal";
                case "float":
                case "double":
                    return "decimal";
                case "date":
                    return "datetime";
                case "datetime":
                    return fType;
                default:
                    return "varchar";
            }
        }
    }

    /**
     * Unlike SqlTypeOf, this switch is case-sensitive, so "INT" falls to the default 16. It
     * expects the already-normalised name: SqlTypeOf("integer") gives "int", which then gives 11.
     */
    public static int defaultSize(String fType){
        if(StringUtils.isNotValidStr(fType)){
            return 16;
        }
        else{
            switch(fType){
                case "int":
                    return 11;
                case "varchar":
                    return 16;
                case "decimal":
                    return 24;
                case "date":
                    return 6;
                case "datetime":
                    return 6;
                default:
                    return 16;
            }
        }
    }
    public static int defaultSubSize(String fType){
        return 4;
    }


    public static String ValueToSqlValString(Object _val, String fType){
        if(_val == null){
            return val_sql_null_value_string;
        }
        else{
            String _type = SqlTypeOf(fType);
            String _value = "";
            switch(_type.toLowerCase()){
                case "int":
                    if(_val instanceof Integer){
                        _value = _val.toString();
                    }
                    else if(_val instanceof String){
                        try{
                            // The parse only validates: "42" is emitted unquoted as 42, while "4x"
                            // throws and gives NULL.
                            Integer.valueOf((String)_val);
                            _value = (String) _val;
                        }catch (Exception ex){
                            return val_sql_null_value_string;
                        }
                    }
                    else{
                        // Any other value type, such as a Long 5, is written quoted as '5'.
                        _value = "'" + _val.toString() + "'";
                    }
                    break;
                case "varchar":
                    // single quotes are doubled to keep the literal intact
                    _value = "'" + _val.toString().replace("'", "''") + "'";
                    break;
                case "decimal":
                    try{
                        // Used unquoted only if it reads as a number: "1.5" gives 1.5, "1,5" gives NULL.
                        new BigDecimal(_val.toString());
                        _value = _val.toString();
                    }catch (Exception ex){
                        return val_sql_null_value_string;
                    }
                    break;
                case "datetime":
                    if(_val instanceof String){
                        // The literal "now" is replaced by the current time. Any other string must
                        // parse through TimeUtils.getDate, and a non-string value such as a Date
                        // object gives NULL.
                        if("now".equals(_val))
                            _value = "'" + TimeUtils.getNowDateString(dateTimeFormat) + "'";
                        else{
                            Date time = TimeUtils.getDate((String)_val);
                            if(time != null){
                                _value = "'" + TimeUtils.getStrTime(dateTimeFormat, time) + "'";
                            }
                            else{
                                return val_sql_null_value_string;
                            }
                        }
                    }
                    else
                        return val_sql_null_value_string;
                    break;
                default:
                    return val_sql_null_value_string;
            }
            return _value;
        }
    }
}
