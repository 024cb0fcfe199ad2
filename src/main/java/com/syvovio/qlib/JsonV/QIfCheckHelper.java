/*
 * Evaluates a named condition on a value, with the condition name matched case-insensitively by
 * switching on its lowercase form. Negated conditions call checkCondition again with their
 * positive counterpart and invert the result. A null value fails every condition except isnull and
 * empty. Unknown names are logged and evaluate to false.
 */
package com.syvovio.qlib.JsonV;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;

public class QIfCheckHelper {

	public static boolean checkCondition(String checkType, Object checkObj, Object checkValue){
		
		if (checkType == null || checkType.isEmpty())
			return false;
		
		// Because null is rejected here, notnull and notempty return false for null without
		// recursing.
		if (checkObj == null && !checkType.toLowerCase().equals("isnull") && !checkType.toLowerCase().equals("empty")){
			return false;
		}
		
		switch(checkType.toLowerCase()){
		
		case "isnotphonenumber":
			if ((checkObj instanceof String) && !StringUtils.isNumeric(checkObj.toString())){
				return true;
			}break;
			
		case "isphonenumber":
			if ((checkObj instanceof String) && StringUtils.isNumeric(checkObj.toString())){
				return true;
			}break;
			
		case "notzero":
			// notzero holds only for a String exactly equal to "1"; numbers and other strings
			// fail.
			if ((checkObj instanceof String) && checkObj.toString().equals("1")){
				return true;
			}break;
		
		case "istrue":
			if (checkObj instanceof Boolean && (boolean)checkObj)
				return true;
			if (checkObj instanceof String && Boolean.parseBoolean((String)checkObj))
				return true;
			break;
			
		case "hasprop":
			if (!(checkValue instanceof String))
				return false;
			if (checkObj instanceof JSONObject){
			  try {
				  // hasprop needs the property to be present with a non-null value. String input
				  // is parsed as a JSON object first, and a parse failure gives false.
				  Object val = ((JSONObject)checkObj).get((String)checkValue);
				  if (val != null)
					  return true;
			  } catch (Exception e){
				  return false;
			  }
			} else if (checkObj instanceof String){
				try {
					  return JSONObject.parseObject((String)checkObj,Feature.OrderedField).get((String)checkValue) != null;
				  } catch (Exception e){
					  return false;
				  }				
			}
			break;
		case "equals":
			return checkObj.equals(checkValue);
		
		case "notequeals":
			return !checkCondition("equals",checkObj,checkValue);
		
		case "biggerthan":
			// Both values must be Integer; Long, Double or numeric strings always compare false.
			if (checkObj instanceof Integer && checkValue instanceof Integer){
				return (int)checkObj > (int)checkValue;
			}
			return false;
			
		case "smallthan":
			if (checkObj instanceof Integer && checkValue instanceof Integer){
				return (int)checkObj < (int)checkValue;
			}
			return false;
			
		case "empty":
			if (checkObj == null)
				return true;
			
			if (checkObj instanceof JSONObject && ((JSONObject) checkObj).isEmpty()){
				return true;
			}
			
			if (checkObj instanceof JSONArray && ((JSONArray) checkObj).size()==0){
				return true;
			}
			
			if (checkObj instanceof String){ // 判定json对象字符串是否为空
				// A string counts as empty only when StringUtils.isValidStr accepts it and it
				// parses to an empty QData, so a string rejected by isValidStr is not empty here.
				return StringUtils.isValidStr((String)checkObj) && QData.fromString((String)checkObj).isEmpty();
			}
			
			break;
		
		case "notempty":
			return !checkCondition("empty",checkObj,checkValue);
			
		case "isnull":
			if (checkObj == null)
				return true;
			// The literal text "null" and the empty string both count as null.
			if (checkObj instanceof String && (((String)checkObj).isEmpty() || checkObj.equals("null")))
				return true;

			break;

		case "notnull":
			return !checkCondition("isnull",checkObj,checkValue);

		default:
			// Unknown condition names fall out of the switch and return false.
			ISLog.Log(QIfCheckHelper.class.getSimpleName(), "checkCondition::Unkown checktype:"+checkType);
			break;
			
		}
		
		return false;
	}
}
