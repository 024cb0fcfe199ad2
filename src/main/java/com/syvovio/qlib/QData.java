/*
 * Wraps a fastjson JSONObject as a keyed record with typed getters and setters, JSON and file
 * loading and saving, deep merging, logging and key=value parameter strings. Most getters read
 * _obj, convert the value and fall back to a default on a missing key, wrong type or thrown
 * exception instead of raising. Several paths share JSON rather than copy it: the constructors and
 * setInitObject keep the given object, and putData stores a QData's own _obj, so edits through
 * either side show in both. Nested values stay as JSONObject or JSONArray inside _obj and are
 * wrapped in QData or QDataList only when read. Values put through putLong, putFloat, putDouble
 * and the date setters are stored as text.
 */
package com.syvovio.qlib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.util.TypeUtils;
import com.syvovio.qlib.JsonV.JsonVarUtil;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.intf.QIDataList;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QData implements QIData {
	/**
	 * The backing JSON, created ordered by new JSONObject(true) so keys keep insertion order.
	 * Getters treat null as empty and return their default; putString, putInteger and putBoolean
	 * then do nothing, while putJsonObject and putJsonArray create it.
	 */
	protected JSONObject _obj;
	/**
	 * Shared by every instance; DbgLogging and keyDbgLogging emit nothing unless it is true.
	 */
	protected static boolean gmQDataDbgMode = false;

	public QData() {
		_obj = new JSONObject(true);
	}

	/**
	 * Keeps the given object itself rather than a copy, so later puts change the caller's
	 * JSONObject too.
	 */
	public QData(JSONObject o) {
		if (o == null) {
			_obj = new JSONObject(true);
		} else {
			_obj = o;
		}
	}

	/**
	 * Shares data's JSONObject the same way; only a null source or null backing object gets a
	 * fresh empty object.
	 */
	public QData(QIData data) {
		if (data == null || data.asJsonObject() == null) {
			_obj = new JSONObject(true);
		} else {
			_obj = data.asJsonObject();
		}
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	/**
	 * Builds from key=value items through initWithParaList; a null array gives an empty object.
	 */
	public QData(String[] paraList) {
		_obj = new JSONObject(true);

		if (paraList == null)
			return;

		initWithParaList(paraList);
	}

	/**
	 * Returns a QDataList for JSON array text and a QData for object text; blank text, a parse
	 * error or any other JSON value such as a bare number gives an empty QData.
	 * Feature.OrderedField keeps the parsed keys in text order.
	 */
	public static QData fromString(String dataStr) {
		if (StringUtils.isValidStr(dataStr)) {
			try {
				Object target = JSON.parse(dataStr, Feature.OrderedField);
				if (target instanceof JSONObject)
					return new QData((JSONObject) target);
				if (target instanceof JSONArray)
					return new QDataList((JSONArray) target);
			} catch (Exception e) {
			}
		}

		return new QData();
	}

	/**
	 * Same choice as fromString but for an already parsed value, wrapped without copying.
	 */
	protected static QIData fromObject(Object obj) {
		if (obj instanceof JSONObject)
			return new QData((JSONObject) obj);
		if (obj instanceof JSONArray)
			return new QDataList((JSONArray) obj);
		return new QData();
	}

	public static QData fromFile(File f) {
		return fromString(StringUtils.readStringFromFile(f));
	}

	public static QData fromFile(String fn) {
		return fromString(StringUtils.readStringFromFile(fn));
	}

	protected String getTag() {
		return this.getClass().getName();
	}

	public void Logging(String ... logs) {
		ISLog.Log(this.getName(), SystemUtils.getStackLineInfo(2), null, logs);
	}
	
	/**
	 * The prefix is repeatCnt copies of chr right-aligned in startWidth columns, then the name
	 * right-aligned in 30 columns. For chr '-', repeatCnt 3, startWidth 5 and name "job" this
	 * gives two spaces, "---[", 27 spaces, "job]:" and then str.
	 */
	public void LoggingWithPrefix(char chr, int repeatCnt, int startWidth, String str){
		SimpleLogging(String.format("%"+startWidth+"s[%30s]:%s", StringUtils.dupChars(chr, repeatCnt), this.getName(), str));
	}

	protected static final String vkey_key = "key";
	protected static final String vkey_name = "name";
	protected static final String vkey_dev_mode = "dev_mode";
	
	public void keyLogging(String logKey, String ... logs) {
		ISLog.Log(logKey, SystemUtils.getStackLineInfo(2), null, logs);
	}
	
	/**
	 * Despite the plain name, this goes to keyLogging with the fixed key "QData".
	 */
	public void Logging(List<String> resultLog, String ... logs) {
		keyLogging("QData",resultLog,logs);
	}
	
	/**
	 * getName stores a generated "%%" name when none is set, so logging can add a name key to the
	 * data; such generated names are blanked here, giving a log key like ":QData".
	 */
	public void keyLogging(String logKey, List<String> resultLog, String ... logs){
		String name = this.getName();
		name = name.startsWith(sval_auto_name_key) ? "":name;
		ISLog.Log(name+":"+logKey, SystemUtils.getStackLineInfo(2), resultLog, logs);
	}
	
	public void DbgLogging(String ... logs) {
		keyDbgLogging("QData",logs);
	}
	
	public void keyDbgLogging(String logKey, String ... logs) {
		// Checked before getName, so with debug mode off no generated name is written into the
		// data.
		if(gmQDataDbgMode){
			String name = this.getName();
			name = name.startsWith(sval_auto_name_key) ? "":name;
			String lk = name+":"+logKey;
			ISLog.Log(lk, SystemUtils.getStackLineInfo(2), null, logs);
		}
	}
	
	public void DbgLogging(List<String> resultLog, String ... logs) {
		keyDbgLogging("QData",resultLog,logs);
	}
	
	public void keyDbgLogging(String logKey, List<String> resultLog, String ... logs) {
		if(gmQDataDbgMode){
			String name = this.getName();
			name = name.startsWith(sval_auto_name_key) ? "":name;
			String lk = name+":"+logKey;
			ISLog.Log(lk, SystemUtils.getStackLineInfo(2), resultLog, logs);
		}
	}

	public void SimpleLogging(String ... logs) {
		ISLog.SimpleLogging(logs);
	}

	public void SimpleLogging(List<String> resultLog, String ... logs) {
		ISLog.SimpleLogging(resultLog, logs);
	}

	/**
	 * Passes null as default, so a missing or blank value gives null.
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Unlike getString, only an actual non-blank String value counts; numbers, booleans and nested
	 * JSON give dVal.
	 */
	public String getRealString(String key, String dVal) {

		if(_obj==null) return dVal;
		try {
			Object v = _obj.get(key);
			if(v instanceof String && StringUtils.isValidStr((String)v)) return (String)v;
			return dVal;
		} catch (Exception exception) {
			return dVal;
		}
	}
	
	/**
	 * Splits key on commas and returns the first alternative whose getString is non-blank; for
	 * "type,TYPE" it reads "TYPE" when "type" is missing or blank. A null key gives null, not
	 * defVal.
	 */
	public String getListString(String key, String defVal) {
		if(key==null) return null;
		String sl[] = key.split(",");
		return getListString(sl,defVal);
	}

	/**
	 * Takes the first alternative whose raw value is non-null, so an empty string stops the search
	 * here while getListString would skip it. Integer values are returned as is, strings go
	 * through StringUtils.toInteger, and any other type such as Long gives defVal.
	 */
	public int getListInt(String key, int defVal) {
		if(key==null) return defVal;
		
		String sl[] = key.split(",");
		
		Object v = getListValue(sl, defVal);
		if(v instanceof Integer) return (int)v;
		if(v instanceof String) 
			return StringUtils.toInteger((String)v);
		return defVal;
	}
	
	public String getListString(String[] keyList, String defVal) {
		for (String s : keyList) {
			String v = getString(s, null);
			if (v != null)
				return v;
		}

		return defVal;
	}
	
	/**
	 * Raw values through get: any non-null value, including "" or false, ends the search.
	 */
	public Object getListValue(String []keyList, Object defVal) {
		for (String s : keyList) {
			Object v = get(s);
			if (v != null)
				return v;
		}

		return defVal;		
	}

	public Object getListValue(String keyList, Object defVal) {
		
		if(keyList==null) return null;
		String sl[] = keyList.split(",");
		
		return getListValue(sl, defVal);
	}
	
	/**
	 * fastjson's getString turns non-string values into text, so a stored 5 reads as "5"; null,
	 * blank text or a thrown exception gives dVal.
	 */
	public String getString(String key, String dVal) {

		if(_obj==null) return dVal;
		try {
			String v = _obj.getString(key);
			if (StringUtils.isNotValidStr(v))
				return dVal;
			return v;
		} catch (Exception exception) {
			return dVal;
		}
	}

	/**
	 * Any non-null result of the lookup is converted with String.valueOf.
	 */
	public String getObjSimpleFmtString(String key, String dVal) {

		Object val = getObjSimpleFmtValue(key);
		
		if(val!=null){
			if(val instanceof String)
				return (String)val;
			return String.valueOf(val);
		}
		return dVal;
	}
	
	/**
	 * Returns null for a blank key, a null _obj or any exception from
	 * JsonVarUtil.getSourceValueObject.
	 */
	public Object getObjSimpleFmtValue(String key) {

		if(_obj==null) return null;
		try {
			if(!StringUtils.isValidStr(key)) return null;
			return JsonVarUtil.getSourceValueObject(key,_obj);			
		} catch (Exception exception) {
			return null;
		}
	}

	public int getInteger(String key) {
		return getInteger(key, -1);
	}

	/**
	 * TypeUtils.castToInt accepts numbers and numeric strings, so both putInteger(k, 12) and a
	 * stored "12" read back as 12; a missing key or failed cast gives defaultval.
	 */
	public int getInteger(String key, int defaultval) {
		if(_obj==null) return defaultval;
		try {
			Object v = _obj.get(key);
			if (v==null)
				return defaultval;
			return TypeUtils.castToInt(v);					
		} catch (Exception exception) {
			return defaultval;
		}
	}

	/**
	 * A missing key makes getBoolean return null, whose unboxing throws and lands in the catch, so
	 * defaultval is returned; a null _obj returns false regardless of defaultval.
	 */
	public boolean getBoolean(String key, boolean defaultval) {
		if(_obj==null) return false;
		try {
			return _obj.getBoolean(key);
		} catch (Exception exception) {
			return defaultval;
		}
	}

	/**
	 * A null _obj, a missing key or a conversion that throws gives null.
	 */
	public JSONObject getJsonObject(String key) {
		if(_obj==null) return null;
		try {
			return _obj.getJSONObject(key);
		} catch (Exception exception) {
			return null;
		}
	}

	public JSONArray getJsonArray(String key) {
		if(_obj==null) return null;
		try {
			return _obj.getJSONArray(key);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Stores json itself, not a copy; a null json leaves the data unchanged and still returns this
	 * for chaining.
	 */
	public QData putJsonObject(String key, JSON json) {
		if(json==null) return this;
		if(_obj==null) _obj = new JSONObject(true);
		try {
			_obj.put(key, json);
		} catch (Exception e) {
			this.Logging("fail put object : " + json.toJSONString());
		}
		return this;
	}

	/**
	 * Same as putJsonObject but returns nothing.
	 */
	public void putJsonArray(String key, JSONArray array) {
		if(array==null) return;
		if(_obj==null) _obj = new JSONObject(true);
		try {
			_obj.put(key, array);
		} catch (Exception e) {
			this.Logging("fail put object : " + array.toJSONString());
		}
	}

	/**
	 * For a QData source, asJson is its own _obj, so the stored value is shared and later edits
	 * through data show up here.
	 */
	public QIData putData(String key, QIData data) {
		if(data != null){
			return this.putJsonObject(key,data.asJson());
		}
		
		return this;		
	}
	
	/**
	 * orKey lists alternatives separated by commas, tried in order until one resolves to a
	 * non-null value. String results are tried as JSON text; an array becomes a QDataList, an
	 * object a QData, and any other value is wrapped as {"value": v}. Parsed strings and wrapped
	 * values are not stored back, so edits to them do not reach this data. Any exception,
	 * including from a null orKey, gives null.
	 */
	public QIData getData(String orKey) {		
		try {
			String keyls[] = orKey.split(",");
			for(String key : keyls){
				if(StringUtils.isValidStr(key)){					
					Object ar = JsonVarUtil.getSourceValueObject(key,_obj);
					if(ar instanceof String)
						try {
							ar = JSON.parse((String)ar,Feature.OrderedField);
						} catch (Exception e) {
						}
						
					if(ar instanceof JSONArray) return new QDataList((JSONArray)ar);
					if(ar instanceof JSONObject) return new QData((JSONObject)ar);
					if(ar != null) return new QData().put("value",ar);
				}
			}
		} catch (Exception exception) {
			;
		}		
		return null;
	}
	
	/**
	 * Like getData but only arrays count; an alternative that resolves to an object or scalar is
	 * skipped and the next one is tried.
	 */
	public QIDataList getDataList(String orKey) {		
		try {				
			String keyls[] = orKey.split(",");
			for(String key : keyls){
				if(StringUtils.isValidStr(key)){					
					Object ar = JsonVarUtil.getSourceValueObject(key,_obj);
					if(ar instanceof String)
						try {
							ar = JSONArray.parse((String)ar,Feature.OrderedField);
						} catch (Exception e) {
						}
						
					if(ar instanceof JSONArray) return new QDataList((JSONArray)ar);
				}
			}
		} catch (Exception exception) {
			;
		}		
		return null;
	}
	
	/**
	 * A null value is ignored rather than stored, so putString cannot clear a key; removeKey does
	 * that.
	 */
	public QIData putString(String key, String value) {
		if (value == null)
			return this;
		if (_obj == null)
			return this;
		try {
			_obj.put(key, value);
		} catch (Exception exception) {
			;
		}
		return this;
	}

	/**
	 * Stores a real JSON number, unlike putLong, which stores text.
	 */
	public QIData putInteger(String key, int value) {
		if (_obj == null)
			return this;
		try {
			_obj.put(key, value);
		} catch (Exception exception) {
			return this;
		}
		return this;
	}
	
	/**
	 * Reads through getString, so both a JSON number and numeric text work; a missing key or
	 * non-numeric text gives -1.
	 */
	public long getLong(String key) {
		try {
			return Long.valueOf(getString(key));
		} catch (Exception e) {
		}
		return -1;
	}

	public long getLong(String key, long defVal) {
		try {
			return Long.valueOf(getString(key));
		} catch (Exception e) {
		}
		return defVal;
	}

	/**
	 * Stored as text, for example 42 becomes "42"; getLong and getLongDate parse it back.
	 */
	public QIData putLong(String key, long val) {
		return putString(key,String.valueOf(val));
	}
	
	/**
	 * Public and static, so changing it affects getDate and putDate for every instance.
	 */
	public static String defaultTimeFormat  = "yyyy-MM-dd HH:mm:ss";
	
	public Date getDate(String key) {
		return getDate(key, null);
	}

	/**
	 * A null or blank formatStr falls back to defaultTimeFormat; a ParseException is swallowed and
	 * gives null.
	 */
	private Date timeFormat(String formatStr, String timeString){
		// 设置解析的模板
        SimpleDateFormat sdf = new SimpleDateFormat(StringUtils.isValidStr(formatStr) ? formatStr : defaultTimeFormat);
        // 解析字符串的时间
        Date d = null;
		try {
			d = sdf.parse(timeString);
		} catch (ParseException e) {
		}
        return d;
	}
	
	/**
	 * Always parses with defaultTimeFormat. Text that does not match yields null from timeFormat,
	 * not defVal; defVal comes back only when an exception escapes timeFormat.
	 */
	public Date getDate(String key, Date defVal) {
		try {
			return timeFormat(defaultTimeFormat, getString(key));
		} catch (Exception e) {
			return defVal;
		}
	}


	public Date getLongDate(String key) {
		return getLongDate(key, null);
	}

	/**
	 * Expects milliseconds since the epoch as a number or text; "0" gives the epoch start, while a
	 * missing key or non-numeric text gives defVal.
	 */
	public Date getLongDate(String key, Date defVal) {
		try {
			long time = Long.valueOf(getString(key));
			return new Date(time);
		} catch (Exception e) {
			return defVal;
		}
	}
	
	public QIData putLongDate(String key, Date val) {
		if(val != null)
			putString(key,String.valueOf(val.getTime()));
		return this;
	}
	
	/**
	 * Written with defaultTimeFormat so getDate can read it back; anything finer than seconds is
	 * dropped.
	 */
	public QIData putDate(String key, Date val) {
		if(val != null){
			SimpleDateFormat sdf = new SimpleDateFormat(defaultTimeFormat);
			putString(key,sdf.format(val));
		}
		return this;
	}
	
	public float getFloat(String key) {
		return this.getFloat(key, 0f);
	}

	/**
	 * A missing key or non-numeric text throws inside the try and gives defVal.
	 */
	public float getFloat(String key, float defVal) {
		try {
			return Float.valueOf(getString(key));
		} catch (Exception e) {
		}
		return defVal;
	}

	public QIData putFloat(String key, float val) {
		return putString(key,String.valueOf(val));
	}
	
	public double getDouble(String key) {
		return getDouble(key, 0d);
	}

	/**
	 * Only String values are parsed, matching putDouble, which stores text; a value held as a JSON
	 * number returns dftVal.
	 */
	public double getDouble(String key, double dftVal) {
		if(_obj==null) return dftVal;
		try {
			Object v = _obj.get(key);
			if (v==null)
				return dftVal;
			if(!(v instanceof String)) return dftVal;
			return Double.valueOf((String)v);					
		} catch (Exception exception) {
			return dftVal;
		}
	}

	public QIData putDouble(String key, double val) {
		return putString(key,String.valueOf(val));
	}
	
	public QIData putBoolean(String key, boolean value) {
		if (_obj == null)
			return this;
		try {
			_obj.put(key, value);
		} catch (Exception exception) {
			;
		}
		return this;
	}

	/**
	 * onDataInit runs when at least one argument is non-null; it is empty in this class.
	 */
	public void initWithRes(Object initdata, Object o) {
		if (initdata == null && o == null)
			return;
		onDataInit(initdata, o);
	}

	protected void onDataInit(Object initdata, Object o) {
	}

	public QIData removeKey(String key) {
		if (_obj == null)
			return this;
		try {
			_obj.remove(key);
		} catch (Exception exception) {
		}
		return this;
	}

	// With purify set, breaks lines and indents by nesting level outside of string literals
	public String toJSONString(boolean purify) {
		String str = _obj.toJSONString();
		int i = 0;
		int len = str.length();
		int lvl = 0;
		if (purify && len > 0) {
			StringBuilder s = new StringBuilder();
			boolean inStr = false;

			// For {"a":[{"b":1}]} the output is "{", newline, tab, "a":[{", newline, two tabs,
			// "b":1, newline, tab, "}]", newline, "}".
			for (; i < len; i++) {
				char c = str.charAt(i);
				switch (c) {
				// A comma or [ directly before { is copied without a break, so [{ stays together
				// and only the { raises the level; otherwise it falls through to the { case. In
				// valid JSON neither is the last character, so the lookahead stays in range.
				case ',':
				case '[':
					char nc = str.charAt(i + 1);
					if(nc=='{') break;
				case '{':
					if (inStr) {
						s.append(c);
						continue;
					}
					s.append(c);

					s.append('\n');
					if (c == '[' || c == '{')
						lvl++;

					for (int j = 0; j < lvl; j++) {
						s.append('\t');
					}
					continue;
				// A ] right after } is copied without a break, since its [ did not raise the
				// level.
				case ']':
					char lc = str.charAt(i - 1);
					if(lc=='}') break;
				case '}':
					if (inStr) {
						s.append(c);
						continue;
					}
					// Closers go on their own line at the reduced level.
					s.append('\n');
					lvl--;
					for (int j = 0; j < lvl; j++) {
						s.append('\t');
					}
					s.append(c);
					continue;
				case '"':
					// A quote preceded by an odd number of backslashes inside a string is an escaped
					// quote. It does not end the string, so braces and commas inside string values
					// are copied unchanged.
					int bs = 0;
					while (inStr && str.charAt(i - 1 - bs) == '\\') bs++;
					if (bs % 2 == 1) break;
					inStr = !inStr;
					break;
				}
				s.append(c);
			}
			str = s.toString();
		}
		return str;
	}

	/**
	 * Compact form without line breaks; used by toString and writeJsonToFile.
	 */
	public String toJSONString() {
		return _obj.toJSONString();
	}

	/**
	 * Checks the lower, upper and capitalised spellings in that order and returns "" when none is
	 * non-blank; setType writes only the lower-case key.
	 */
	public String getType() {
		return getListString("type,TYPE,Type", "");
	}

	public String getClassType() {
		return getListString("class,CLASS,Class","");
	}

	public QData setClassType(String type) {
		putString("class", type);
		return this;
	}

	/**
	 * Shares initdata's JSONObject rather than copying it.
	 */
	public void setInitObject(QData initdata) {
		_obj = initdata._obj;
	}

	/**
	 * Only keys whose current value here is non-null are overwritten; keys new in reData are
	 * ignored.
	 */
	public void updateDataIfExist(QData reData) {
		for(Map.Entry<String, Object> entry : reData._obj.entrySet()){
			if(_obj.get(entry.getKey())!=null){
				_obj.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void appendData(QIData reData) {
		copyData(reData);
	}

	/**
	 * Shallow: nested JSONObject and JSONArray values end up shared with data, and existing keys
	 * are overwritten.
	 */
	public QIData copyData(QIData data) {
		if(data == null || data.isEmpty()) return this;
		
		copyData(data.asJsonObject());
		return this;
	}
	
	public QIData copyDataIfNotExists(QIData data,String ... keylist) {
		if(data == null || data.isEmpty()) return this;
		
		copyDataIfNotExists(data.asJsonObject(), keylist);
		return this;
	}

	/**
	 * Presence is tested with containsKey, so a key held with a null value is kept. With keylist,
	 * each listed key missing here gets whatever obj holds for it; without keylist every key of
	 * obj missing here is copied.
	 */
	protected QData copyDataIfNotExists(JSONObject obj,String ... keylist) {
		if (keylist != null && keylist.length != 0) {
			for (String key : keylist) {
				if (!this._obj.containsKey(key)) {
					this._obj.put(key, obj.get(key));
				}
			}
		} else {

			for (Map.Entry<String, Object> entry : obj.entrySet()) {
				if(!this._obj.containsKey(entry.getKey())) 
					this._obj.put(entry.getKey(), entry.getValue());
			}
		}
		return this;		
	}
	
	public QData copyData(JSONObject obj) {
		for (Map.Entry<String, Object> entry : obj.entrySet()) {
			this._obj.put(entry.getKey(), entry.getValue());
		}
		return this;
	}

	public QIData setType(String type) {
		return putString("type", type);
	}

	public String getKey() {
		return getListString("key,Key,KEY", null);
	}

	public QData setKey(String key) {
		putString("key", key);
		return this;
	}

	/**
	 * Tries name, Name and NAME; when none is set it stores "%%" plus six random characters, so
	 * even a read can add a name key. hasName and setNameIfNull treat that prefix as no name.
	 */
	public String getName(){
		String name = getListString("name,Name,NAME", null);
		if(name==null){
			name =sval_auto_name_key+StringUtils.randomChars(6);
			this.setName(name);
		}
		return name;
	}

	public QIData setName(String name) {
		return putString("name", name);
	}

	public boolean hasName() {
		return this.containsKey("name") && !this.getName().startsWith(sval_auto_name_key);
	}

	/**
	 * Reads only the lower-case key; a value with the generated prefix counts as unset and is
	 * replaced.
	 */
	public QIData setNameIfNull(String name) {		
		String oldName = getString("name");
		if(oldName==null || oldName.startsWith(sval_auto_name_key))
			putString("name",name);
		return this;
	}

	private static final String sval_auto_name_key = "%%";

	/**
	 * QIData values are stored as their JSON, so nested data stays plain JSON inside _obj.
	 */
	public QData put(String key, Object val) {
		_obj.put(key, val instanceof QIData ? ((QIData) val).asJson() : val);
		return this;
	}
	
	public Object get(String key) {
		return _obj.get(key);
	}


	public Set<Map.Entry<String, Object>> getJsonEntrySet(){
		return _obj.entrySet();
	}

	/**
	 * Both duplicate methods deep-copy into a fresh empty QData, so nested objects and arrays
	 * become new containers.
	 */
	public QIData duplicateData() {
		QData d = new QData();
		d.deepCopyData(this);
		return d;
	}

	public QIData deepDuplicate() {
		QData d = new QData();
		d.deepCopyData(this);
		return d;
	}

	public void appendDataIfNotExists(QIData data) {
		this.copyDataIfNotExists(data);
	}
	
	public QIData deepCopyData(QIData data) {
		return deepCopyData(data,true,null);
	}

	public QIData copyDataIfNotStartWith(QIData data, String prefix){
		return deepCopyData(data,true,new String[]{prefix});
	}

	public QIData copyDataIfNotStartWith(QIData data, String[] prefix){
		return deepCopyData(data,true,prefix);
	}

	/**
	 * Merges data into this data, skipping top-level keys that start with any prefix. Objects
	 * merge recursively into an existing object, arrays append copies of the source items to an
	 * existing array, and other cases replace the value when overCopy is true or the key is
	 * missing or null. For this {"a":[1],"b":2} and data {"a":[2],"b":3} with overCopy false the
	 * result is {"a":[1,2],"b":2}.
	 */
	public QIData deepCopyData(QIData data,boolean overCopy,String[] prefixlist) {
		for(Map.Entry<String, Object> entry : data.asJsonObject().entrySet()){			
			String key = entry.getKey();			
			if(prefixlist!=null){

				boolean toContinue = false;
				for(String prefix : prefixlist){					
					if(key.startsWith(prefix)){
						toContinue = true;
						break;
					}
				}

				if(toContinue)
					continue;
			}
			
			Object v = entry.getValue();
			if(v instanceof JSONObject){
				Object t = _obj.get(key);
				if(t instanceof JSONObject){
					// The nested merge calls deepCopyData(QIData), so below the top level overCopy
					// is true and no prefixes are skipped.
					new QData((JSONObject)t).deepCopyData(new QData((JSONObject)v));
				}else{
					if(overCopy || t==null){
						_obj.put(key,duplicateJsonObject((JSONObject)v));
					}
				}
			}else if(v instanceof JSONArray){
				Object t = _obj.get(key);
				if(t instanceof JSONArray){
					for (Object o : (JSONArray)v){
						if(o instanceof JSONObject){
							o = duplicateJsonObject((JSONObject)o); 
						}else if(o instanceof JSONArray){
							o = QDataList.duplicateJsonArray((JSONArray)o);
						}
						((JSONArray)t).add(o);
					}
				}else{
					if(overCopy || t==null)
						_obj.put(key, QDataList.duplicateJsonArray((JSONArray)v));
				}
			}else{
				if(overCopy || _obj.get(key)==null)
					_obj.put(entry.getKey(), v);
			}
		}
		
		return this;
	}

	/**
	 * Copies by deep-duplicating into a new QData and taking its JSON.
	 */
	private static JSONObject duplicateJsonObject(JSONObject v) {

		return (JSONObject)new QData(v).deepDuplicate().asJson();
	}

	public void clear() {
		_obj.clear();
	}

	public boolean writeJsonToFile(String jsonFilename) {
		return StringUtils.writeStringToFile(jsonFilename, this.toJSONString());
	}

	public QIData loadFromFile(String jsonFileName) {
		// updateWith replaces _obj entirely rather than merging; blank text keeps the current data
		// and invalid JSON resets it to empty.
		updateWith(StringUtils.readStringFromFile(jsonFileName));
		return this;
	}

	/**
	 * Writes the indented form from toJSONString(true), while writeJsonToFile writes the compact
	 * form.
	 */
	public QIData saveToFile(String jsonFileName) {
		StringUtils.writeStringToFile(jsonFileName, this.toJSONString(true));
		return this;
	}
	
	public String toParaString(String... parakeys) {
		return toParaString(_obj, parakeys);
	}

	/**
	 * Each item is added with a leading '&', and substring(1) drops the first character once
	 * anything was added. Values containing '&' or '=' are wrapped in single quotes. Values
	 * starting with '~' are moved to the front. JSON values containing '&' are left out. Long,
	 * Double and null values are not emitted, so nothing to emit gives "".
	 */
	public static String toParaString(JSONObject o, String... parakeys) {
		String result = "";
		boolean updated = false;
		if (parakeys != null && parakeys.length != 0) {
			for (String key : parakeys) {
				if(StringUtils.isNotValidStr(key)) continue;
				Object val = o.get(key);
				result = addParaItemString(result, key, val);

				updated = true;
			}
		} else {
			for (Map.Entry<String, Object> entry : o.entrySet()) {				
				Object val = entry.getValue();
				String key = entry.getKey();
				result = addParaItemString(result, key, val);

				updated = true;
			}
		}

		return updated && !result.isEmpty() ? result.substring(1) : result;
	}

	/**
	 * Integer and Boolean use toString; only strings get quoting, and the ~ check runs after
	 * quoting, so a quoted value starting with ' is not moved. For {"a":1,"b":"x=y"} the result
	 * grows to "&a=1&b='x=y'" and toParaString returns "a=1&b='x=y'".
	 */
	private static String addParaItemString(String result, String key, Object val) {
		if(val instanceof Integer || val instanceof Boolean){
			result = result + "&" + key + "=" + val.toString();
		}else if( (val instanceof JSONObject) || (val instanceof JSONArray)){
			String or = ((JSON)val).toJSONString();
			
			if (!or.contains("&"))
				result = result + "&" + key + "=" + or;				
		}else if(val instanceof String){
			if(((String)val).contains("&") || ((String)val).contains("=")) val = "'"+val+"'";
			if(((String)val).startsWith("~")){
				if(result.startsWith("~"))
					result = "~"+key+"="+val+"&"+result.substring(1);
				else
					result = "~"+key+"="+val+"&"+result;
			}else
				result = result + "&" + key + "=" + val;
		}
		return result;
	}

	public String toParaString() {
		return toParaString(_obj,null);
	}
	
	/**
	 * Replaces all existing content. Each item is split on '=' by StringUtils.QuoteSplit with ' as
	 * quote character; a blank key skips the item, a missing or blank value is stored as "", a
	 * value JSON.parseObject accepts is stored as parsed JSON and anything else as raw text.
	 */
	public void initWithParaList(String []paraList){	
		
		if(_obj==null) 
			_obj = new JSONObject(true);
		else 
			_obj.clear();
	
		for(String s : paraList){			
			if(StringUtils.isNotValidStr(s))
				continue;
			
			String kv[] =  StringUtils.QuoteSplit(s,"=",'\'');
			
			if(kv.length<1 || StringUtils.isNotValidStr(kv[0])) continue;
			String key = kv[0];
			String val = kv.length>1 ? kv[1] : null;			
			if(StringUtils.isNotValidStr(val)){
				_obj.put(key, "");
			}else{
				try {
					JSON jo = JSON.parseObject(val,Feature.OrderedField);
					_obj.put(key, jo);
					
				} catch (Exception e) {
					_obj.put(key, val);
				}
			}
		}
	}	
	
	/**
	 * Splits the whole string on '&' with ` as quote character before each item is handled.
	 */
	public void initWithParaList(String params){			
		initWithParaList(StringUtils.QuoteSplit(params,"&",'`'));		
	}

	public JSONObject asJsonObject() {
		return _obj;
	}

	public JSON asJson(){
		return _obj;
	}
	
	public boolean isEmpty(){
		if( _obj == null) return true;
		return _obj.isEmpty();
	}

	/**
	 * Walks a dot-separated path from the top object, or on a QDataList from the item chosen by a
	 * leading [n] that must be in range. A missing segment, or an array reached with an index out
	 * of range including -1, gives null; a value is returned only when every segment was consumed.
	 */
	public Object getJsonFmtPropValues(String propindex) {
		if( StringUtils.isNotValidStr(propindex) || _obj == null)
			return null;
		
		if(propindex.startsWith("."))
			propindex = propindex.substring(1);
		JSONObject obj = _obj;				
		String[] indexlist;
		
		if(propindex.charAt(0)=='['){
			 if(!(this instanceof QDataList)) return null;
			 
			 int index = JsonVarUtil.getPropArrayIndex(propindex);
			 if(index<0 || index>=((QDataList)this).getItemCount())
				 return null;
			 
			 obj = ((QDataList)this).getItem(index).asJsonObject();
			 indexlist  = propindex.substring(propindex.indexOf(']')+1).split("\\.");			 

		}else{
			 indexlist = propindex.split("\\.");			 
		}
				
		Object prop = _obj;
		
		int i;
		// Looping only while prop is JSON means a scalar reached before the last segment leaves i
		// short of indexlist.length, so null is returned.
		for(i =0;i<indexlist.length && (prop instanceof JSON);i++){
			int arrayindex = JsonVarUtil.getPropArrayIndex(indexlist[i]);
			String propKey = arrayindex > -1 ? JsonVarUtil.getRealProp(indexlist[i]) : indexlist[i];
			prop = obj.get(propKey);
			if(prop==null)
				break;
			
			if(prop instanceof JSONObject){
				obj = (JSONObject)prop;
			}else if(prop instanceof JSONArray){				
		    	if(arrayindex > -1 && arrayindex < ((JSONArray)prop).size()){					    		
					obj = ((JSONArray)prop).getJSONObject(arrayindex);
					prop = obj;
				}else if(arrayindex > -2){
					prop = null;
					break;
				}
			}
		}
		
		return i == indexlist.length ? prop : null;
	}

	public String getObjSimpleFmtString(String key) {
		return getObjSimpleFmtString(key, null);
	}

	/**
	 * Parses without Feature.OrderedField, unlike fromString. A top-level array is wrapped as
	 * {"_list": array}, the form isDataList checks for; invalid JSON resets to an empty object and
	 * blank text changes nothing.
	 */
	public void updateWith(String s) {
		if(StringUtils.isValidStr(s))
			try {	
				Object tmp = JSON.parse(s);				
				if(tmp instanceof JSONArray){
					_obj = new JSONObject(true);
					_obj.put("_list",tmp);
				}else if(tmp instanceof JSONObject) 
					_obj = (JSONObject)tmp;
				
			} catch (Exception e) {
				_obj = new JSONObject(true);
			}
	}

	/**
	 * True only when _list exists and holds a JSONArray, which is how updateWith stores a
	 * top-level array.
	 */
	public static boolean isDataList(JSONObject destObj) {
		return destObj != null && destObj.containsKey("_list") && destObj.get("_list") instanceof JSONArray;
	}
	
	public boolean isDatalist(){
		return isDataList(_obj);
	}
	
	public int propSize() {
		return _obj.size();
	}
	
	public boolean containsKey(String key) {
		return _obj.containsKey(key);
	}
	
	public QData readFromFile(String destFn) {		
		updateWith(StringUtils.readStringFromFile(destFn));
		return this;
	}

	public boolean writeToFile(String destFn, String charcode) {
		return StringUtils.writeStringToFile(destFn,toJSONString(true), charcode);
	}
	
	public void onJsonArrayUpdated(JSONArray a){
		
	}
	
	public QIData clearObjectPropsStartWith(String prefix) {
		return clearObjectPropsStartWith(new String[]{prefix});
	}
	
	/**
	 * Removes, at every nesting level and inside arrays, object keys that start with any prefix.
	 * Matching keys are collected during the entrySet loop and removed afterwards, because
	 * removing from the map while iterating it can throw ConcurrentModificationException.
	 */
	public QIData clearObjectPropsStartWith(String [] prefixlist) {
		
		if(prefixlist == null) return this;
		
		String keysToRemove="";
				
		for(Map.Entry<String, Object> entry : _obj.entrySet()){
			String key = entry.getKey();		
			
			boolean toContinue = false;
	
			for(String prefix : prefixlist){			
				if(key.startsWith(prefix)){
					toContinue = true;
					break;
				}
			}
				
			if(toContinue){
				keysToRemove += ','+key;
				continue;
			}
			
			Object v = entry.getValue();
			if(v instanceof JSONObject){
				new QData((JSONObject)v).clearObjectPropsStartWith(prefixlist);
			}else if(v instanceof JSONArray){
				for (Object o : (JSONArray)v){
					if(o instanceof JSONObject){
						new QData((JSONObject)o).clearObjectPropsStartWith(prefixlist);
					}else if(o instanceof JSONArray){
						new QDataList((JSONArray)o).clearObjectPropsStartWith(prefixlist);
					}
				}

				// Called after each array's items were cleaned; it does nothing in this class.
				onJsonArrayUpdated((JSONArray)v);
			}
		}
		
		for(String key: keysToRemove.split(",")){
			if(StringUtils.isNotValidStr(key)) continue;			
			_obj.remove(key);			
		}
		return this;
	}

	/**
	 * Keys missing or null in src are skipped, so they never erase values here.
	 */
	public QIData copyFrom(QIData src, String ...keys ) {
		if(src==null || keys == null) return this;
		
		for(String s : keys){
			Object v = src.get(s);
			if(v == null) continue;
			this.put(s, v);
		}
		return this;
	}

	/**
	 * Keys come out in _obj's order, which is insertion order for the ordered objects this class
	 * creates.
	 */
	public String[] keySets() {
		
		String []ls = new String[_obj.size()] ;
		return _obj.keySet().toArray(ls);
	}

	public Map<String,String> toStringHashMap() {
		return toStringHashMap(_obj);
	}

	/**
	 * Without parakeys every entry is converted; the result is a HashMap, so key order is not
	 * kept.
	 */
	private static Map<String,String> toStringHashMap(JSONObject o, String... parakeys) {
		Map<String,String> result = new HashMap<String,String>();
		if (parakeys != null && parakeys.length != 0) {
			for (String key : parakeys) {
				Object val = o.get(key);
				addValueToMap(result, key, val);
			}
		} else {
			for (Map.Entry<String, Object> entry : o.entrySet()) {
				Object val = entry.getValue();
				String key = entry.getKey();
				addValueToMap(result, key, val);
			}
		}

		return result;
	}

	/**
	 * Integer, Boolean and String values are kept as text and JSON values as JSON text; other
	 * types such as Long or null are left out.
	 */
	private static void addValueToMap(Map<String, String> result, String key, Object val) {
		if(val instanceof Integer || val instanceof Boolean || val instanceof String){
			result.put(key,val.toString());
		}else if((val instanceof JSONObject) || (val instanceof JSONArray)){			
			String or = ((JSON)val).toJSONString();
			result.put(key, or);
		}
	}

	/**
	 * Stops at the first handler call that returns false.
	 */
	public void iteratePropertis(ISPropertyHandler handler) {
		if(handler==null||_obj==null) return;
		for(Map.Entry<String, Object> entry : _obj.entrySet()){
			if(!handler.handleProperty(entry.getKey(),entry.getValue())) return;
		}
	}

	/**
	 * When absent, a new QDataList is stored under key as written, commas included.
	 */
	public QIDataList getDataListCreateIfNotExists(String key) {
		QIDataList ls = this.getDataList(key);
		if(ls==null){
			ls = new QDataList();
			putData(key,ls); 
		}
		return ls;
	}

	/**
	 * When no alternative resolves, a new QData is stored under orKey as written, commas included,
	 * and returned; since putData stores its _obj, later puts on it appear in this data.
	 */
	public QIData getDataCreateIfNotExists(String orKey) {
		QIData data = this.getData(orKey);
		if(data == null){
			data = new QData();
			this.putData(orKey,data);
		}
		return data;
	}
	
	/**
	 * Splits orKey on dots and runs one getData per segment, creating and linking an empty QData
	 * where a segment does not resolve; when neither resolves, "a.b" stores a QData under "a",
	 * another under "b" inside it, and returns the inner one. A null orKey uses "default".
	 */
	public QIData getDataCreateIfNotExistsByKeyList(String orKey) {
		if(orKey==null) orKey="default";
		
		String keyls[] = orKey.split("\\.");
		QIData td = this;
		for(String k : keyls){
			QIData ld = td.getData(k);
			if(ld == null){
				ld = new QData();
				td.putData(k,ld);
				td=ld;
			}else
				td = ld;
		}

		return td;
	}

	/**
	 * Callback for iteratePropertis; returning false ends the iteration.
	 */
	public interface ISPropertyHandler{
		boolean handleProperty(String key, Object value);
	}
}
