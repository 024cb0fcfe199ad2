/*
 * Resolves "$"-prefixed variable references against a pool of QData items and walks dotted
 * property paths inside fastjson objects. findInVarPool first tries the whole key as a property
 * path of the pool. If that finds nothing, it splits the key into object name, optional list index
 * and property key, then looks the object up with a "#default" suffix when no '#' is given.
 * getSourceJSONObject, getSourceValueObject and setDestValue split paths on dots and descend one
 * JSONObject per segment, yielding null or doing nothing when a segment is missing. The other
 * methods parse names, indexes and key=value arguments.
 */
package com.syvovio.qlib.JsonV;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataItemManager;
import com.syvovio.qlib.QDataList;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;

public class JsonVarUtil {
	
	public static Object findInVarPool(QDataItemManager<? extends QData> runParams, String valKey) {
		int objindex;
		int listIndexKey = -1;
		String obj = valKey;
		String key = null;
		
		// Keys without a leading '$' are literal values and come back unchanged.
		if (!valKey.startsWith("$")) return valKey;
		
		Object val = findVarInData(runParams, valKey);
		if (val != null) return val;
		
		// For example, "$order[2].size" splits into obj "$order[2]" and key "size"; only the first
		// dot splits, so deeper paths stay in key.
		objindex = valKey.indexOf('.');
		if (objindex > -1) {
			obj = valKey.substring(0, objindex);
			key = valKey.substring(objindex + 1);
		}
		
		// "$order[2]" gives listIndexKey 2 and obj "$order". A non-numeric index falls back to 0,
		// and a missing ']' leaves the index at -1.
		objindex = obj.indexOf('[');
		if (objindex > -1) {
			int endidx = obj.indexOf(']', objindex);
			if (endidx > -1) {
				try {
					String indexKey = obj.substring(objindex+1, endidx);
					listIndexKey = Integer.parseInt(indexKey);
				} catch (Exception e) {
					e.printStackTrace();
					listIndexKey = 0;
				}
			}
			obj = obj.substring(0, objindex);
		}
		
		// "$order" is looked up as "$order#default"; a name that already has '#' is used as is.
		if (obj.indexOf('#') < 0) {
			obj = obj + "#default";
		}
		
		QData rm = runParams.getDataItem(obj);
		if (rm == null) return null;
		
		// The object form: a QDataList keeps its items under "_list" there.
		JSON destObj = rm.asJsonObject();
		if (!(destObj instanceof JSONObject)) {
			return null;
		}
		
        // An index at or past the size of the "_list" array yields null, not an exception.
        if (listIndexKey>-1){
        	JSONArray ar = (JSONArray)((JSONObject)destObj).get("_list");
        	if (ar == null || ar.size()<=listIndexKey)
        		return null;
        	
        	destObj = ar.getJSONObject(listIndexKey);
        }
		
		if (StringUtils.isValidStr(key)) {
			QData targetObj = new QData((JSONObject)destObj);

			// size and length return an item count only for data lists; on other objects they fall
			// through to an ordinary property lookup.
			if (key.equals("size") || key.equals("length")) {
				if (targetObj.isDatalist())
					return new QDataList((JSONObject)destObj).asJsonArray().size();
			}
			
			return targetObj.getJsonFmtPropValues(key);
		}
		
		return destObj;
	}
	
	static public String getPropKey(String datakey){
		
		if (datakey == null || datakey.isEmpty())
			return null;
		
		int dotidx = datakey.indexOf('.');
		if (dotidx<0) return null;
		
		// The leading dot is kept, so "a.b.c" gives ".b.c".
		return datakey.substring(dotidx);
	}
	
	
	static public String getBaseObject(String datakey){
		
		if (datakey == null || datakey.isEmpty())
			return null;
		
		int dotidx = datakey.indexOf('.');
		if (dotidx<0) return datakey;
		
		return datakey.substring(0,dotidx);
		
	}
	
	static public Object getSourceValueObject(String sourcekey, JSONObject baseObject) {
		if (StringUtils.isNotValidStr(sourcekey))
			return baseObject;
		
		// "a.b.c" gives basekey "a.b" and lastkey "c". A key without a dot uses an empty basekey,
		// which resolves to baseObject itself.
		int lastidx = sourcekey.lastIndexOf('.');
		String lastkey = sourcekey.substring(lastidx+1);
		String basekey = lastidx>-1? sourcekey.substring(0, lastidx) : "";
		JSONObject baseObj = getSourceJSONObject(basekey,baseObject);
		if (baseObj != null )
			return baseObj.get(lastkey);

		return null;
	}
	
	static public JSONObject getSourceJSONObject(String sourcekey, JSONObject baseObject){
		String[] kl = null;
		
		if (StringUtils.isNotValidStr(sourcekey))
			return baseObject;
		
		if (sourcekey.indexOf('.')>-1){
		   kl = sourcekey.split("\\.");
		   sourcekey = kl[0];
		}
		if (kl==null)
			return baseObject.getJSONObject(sourcekey);
		
		JSONObject d = baseObject.getJSONObject(kl[0]);
		
		// Empty segments from doubled or trailing dots are skipped, and the walk stops with null
		// at the first missing object.
		for (int j=1;j<kl.length && d!=null;j++){			
			if (StringUtils.isNotValidStr(kl[j]))
				continue;
			
			JSONObject x = d.getJSONObject(kl[j]);
			
			if (x == null)
				return null;
			
			d = x;
		}
		
		return d;
	}
	
	static public String getRealVarName(String varName){
		
		if (StringUtils.isValidStr(varName)){
			// The first character is dropped, then everything up to and including '#'.
			// "$pool#name" gives "name", and "$name" gives "name" because indexOf returns -1.
			varName = varName.substring(1);
			int sharpIdx = varName.indexOf('#');
			
			varName = varName.substring(sharpIdx+1);
		}
		return varName;
	}
	
	public static boolean isParamStr(String arg){
		// '=' must come after at least one character, so "=x" is not a parameter.
		return (arg != null && arg.indexOf('=')>0);
	}
	
	public static void setDestValue(String propKey, JSONObject dv, Object v){
		
		if (propKey == null || propKey.isEmpty() || dv == null)
			return;
		
		String lastkey;
		// The value is written into the object at the parent path. If a parent is missing, nothing
		// is written and no intermediate objects are created.
		int lastidx = propKey.lastIndexOf('.');
		if (lastidx<0) 
			lastkey = propKey;
		else
		{
			lastkey = propKey.substring(lastidx+1);
			propKey = propKey.substring(0, lastidx);
			dv = getSourceJSONObject(propKey, dv);
		}
		if (dv != null)
			dv.put(lastkey, v);
	}
	
	static public Object findVarInData(QIData data, String lVarKey){
		
		if (data == null || data.isEmpty() || StringUtils.isNotValidStr(lVarKey))
			return null;
		
		// Only one leading '$' is stripped before the path lookup.
		if (lVarKey.charAt(0)=='$')
			lVarKey = lVarKey.substring(1);
		
		return data.getJsonFmtPropValues(lVarKey);
	}
	
	/**
	 * 获取属性名字符串中的数组索引
	 * @param s
	 * @return [1,2,3] 范围 -1 无右方括号; -2 无数组标志
	 */
	public static int getPropArrayIndex(String s) {
		int openbrace = s.indexOf('[');
		
		if (openbrace<0) return -2;
		
		int closebrace = s.indexOf(']', openbrace+1);
		if (closebrace<0) return -1;
		
		// "items[3]" gives 3; the text between the brackets is converted by StringUtils.toInteger.
		return StringUtils.toInteger(s.substring(openbrace+1, closebrace));
	}
	
	/**
	 * 获取带数组索引的属性名的实际名称（这里不处理"."字符）
	 * @param s
	 * @return [1,2,3] s ::= propName[1,2,3]
	 */
	public static String getRealProp(String s) {
		int openbrace = s.indexOf('[');
		if (openbrace>-1)
			return s.substring(0, openbrace);
		return s;
	}
}
