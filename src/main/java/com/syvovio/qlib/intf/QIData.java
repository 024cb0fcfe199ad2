/*
 * Declares the contract for a keyed data record: typed get and put by field name, identity fields
 * (key, name, type, class type), conversion to fastjson values, copying and merging between
 * records, nested records and lists, logging of fields, and file save and load.
 * QSimpleMultiKeyDataMap reads a record's index values through getString and writes generated ones
 * back through putString. QIDataList extends this contract for lists of records.
 */
package com.syvovio.qlib.intf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface QIData {

	// /////////////////////////////////////////
	// ///////  以下是  Log 输出 ////////////////
	// /////////////////////////////////////////
	// LOG
	void Logging(String ... keys);
	
	void LoggingWithPrefix(char addPrefix, int begAddPrefixIdx, int beginColAdd, String keys);

	// keyLogging : 自动抽取标准信息，输出
	void keyLogging(String messageKey, String ... args);		
	
	/**
	 * 输出时，由系统统一增加前缀：
	 *  如：{keyVal1,keyVal2} 进行输出
	 *  参数格式：
	 *    使用外部传入的new:传入变量为new Object[]{StringList1,StringList2... }
	 *    系统会从上至下进行输出。
	 * */
	void Logging(List<String> pList, String ... Lists);
	
	void keyLogging(String messageKey, List<String> pList, String ... Lists);
	
	void SimpleLogging(String ... keys);
	
	void SimpleLogging(List<String> pList, String ... Lists);
	
	// /////////////////////////////////////////
	// ///////////////   以下是  Put / Get  ////////////
	// /////////////////////////////////////////
	
	String getString(String key);
	
	QIData putString(String key, String strval);
	
	/**
	 * Booleans have only a form that takes a default, so the caller always states the value used
	 * when the field cannot supply one.
	 */
	boolean getBoolean(String key, boolean dftVal);
	
	QIData putBoolean(String key, boolean blVal);
	
	/**
	 * The int, long, float and double getters come in pairs. The one-argument form returns a
	 * primitive, so it cannot report a missing field as null. The two-argument form lets the
	 * caller choose the fallback.
	 */
	int getInteger(String key);
	
	int getInteger(String key, int dftval);
	
	QIData putInteger(String key, int intVal);
	
	long getLong(String key);
	
	long getLong(String key, long dftval);
	
	QIData putLong(String key, long longVal);
	
	/**
	 * Date and LongDate are two separate accessor families over Date values, each with its own
	 * get, default-taking get and put.
	 */
	Date getDate(String key);

	Date getDate(String key, Date dftval);
	
	QIData putDate(String key, Date dtVal);
	
	Date getLongDate(String key);
	
	Date getLongDate(String key, Date dftval);
	
	QIData putLongDate(String key, Date dtVal);
	
	float getFloat(String key);
	
	float getFloat(String key, float dftval);
	
	QIData putFloat(String key, float value);
	
	double getDouble(String key);
	
	double getDouble(String key, double dftval);
	
	QIData putDouble(String key, double value);
	
	QIData removeKey(String key);
	
	// /////////////////////////////////////////
	// ////// 标准结构:    ///////
	// /////////////////////////////////////////
	String getKey();
	
	QIData setKey(String key);	

	/**
	 * @return 返回该对象的名字，如果不存在返回类名
	 * */
	String getName();
	
	String getType();
	
	
	String getClassType();
	
	QIData setName(String name);

	/**
	 * 将keys中的字段复制到本环境
	 * 	@param : QJSonEnv keys : 由 Map 构造的对象，JSONObject格式，支持嵌套的JSON对象
	 *  		通过点 "." 符进行各子对象的访问。  如一层嵌套.
	 *  		{
	 *  			name : "test",
	 *  		    id : 3,
	 *  		    address : {item1:value1, item2:value2}
	 *  		}
	 *  		SetField(JSONObject);  测定 JSONObject.key = "address.item1";
	 *  		则自动复制"address"层的 item1 的值。即可访问。
	 *  		异名替换参考 方法: getField(String src, String dst) 
	 *  		 
	 * */
	QIData copyData(JSONObject keys);

	QIData setType(String type);
	
	/**
	 * Returns fastjson's JSON, the common supertype of JSONObject and JSONArray, so a caller that
	 * needs one of them has to check which came back.
	 */
	JSON asJson();
	
	JSONObject getJsonObject(String key);
	
	JSONArray getJsonArray(String key);
	
	/**
	 * Paired with get, the names from keySets let a caller read each raw value as an untyped
	 * Object.
	 */
	String[] keySets();

	Object get(String key);

	String getListString(String jsonkey, String seg);
	
	String getListString(String[] parlist, String seg);

	/**
	 * 直接返回json字串，抛出的是异常，而不是返回为空，因为此函数是个很明确的函数
	 * 此函数很少用，其实省一点字节还在于利用语言的格式，不生产这个东东也是可以的，方便一些而已。
	 * */
	String toJSONString();

	/**
	 * 	判断本对象的某字段是否为 List类型,如果是，则返回该 list,如果否，则返回其他格式
	 * 	当前 List支持4个类型：ArrayList<QIData>，JSONArray，String[]，int[]
	 * */
	Object getListValue(String key, Object dftVal);

	/**
	 * Every value in the returned map is typed as String, whatever type the field holds.
	 */
	Map<String, String> toStringHashMap();

	QIDataList getDataListCreateIfNotExists(String key);

	QIData getDataCreateIfNotExists(String key);
	
	QIData getDataCreateIfNotExistsByKeyList(String key);
	
	QIData copyFrom(QIData src, String ... fldList);
	
	boolean containsKey(String strKey);
	
	QIData copyDataIfNotExists(QIData keys, String ... ignores);

	boolean isEmpty();

	Object getJsonFmtPropValues(String property);

	JSONObject asJsonObject();

	QIData setClassType(String classType);

	/**
	 * 从下层函数进行合并。
	 * 比如，有对象嵌套时，要进行合并。 首先，数组必须类型一致，只要对象的类型一样 另外。本函数合并后，不应该再出现复制出来的同名对象，
	 * 即在合并时，先查找，如果有，则用此函数进行子对象合并，如果没有，则应该进行复制
	 * */
	void appendData(QIData appData);

	/**
	 * Overloads copyData(JSONObject) with a QIData as the source.
	 */
	QIData copyData(QIData keys);

	QIData putJsonObject(String fldName, JSON jsonObj);

	void putJsonArray(String fldName, JSONArray json);

	QIData putData(String fldName, QIData data);

	QIData getData(String fldName);

	/**
	 * 放入一个字段，这个字段可以是 数字，字串，日期等等，但不能是系统已有的字段 此参数已定型，请使用 QDataCreate 来生成参数json格式。
	 * */
	QIData put(String ikey, Object value);

	/**
	 * 取ikey字段，如果无，则取 strDfVal :
	 * */
	String getString(String filed, String defaultStr);

	QIData copyDataIfNotStartWith(QIData sourceCluster,
			String[] dealPrefixInProp);

	QIData copyDataIfNotStartWith(QIData cluster, String string);

	QIDataList getDataList(String string);

	QIData clearObjectPropsStartWith(String prefix);

	String toJSONString(boolean formatProp);

	QIData duplicateData();

	String getObjSimpleFmtString(String fmtType, String spec);
	
	String getObjSimpleFmtString(String fmtType);

	Iterable<? extends Map.Entry<String, Object>> getJsonEntrySet();

	QIData deepDuplicate();

	QIData setNameIfNull(String strName);

	void clear();
	
	/**
	 * writeJsonToFile reports its outcome as a boolean, while saveToFile and loadFromFile take a
	 * file name and return a QIData.
	 */
	boolean writeJsonToFile(String filename);

	QIData loadFromFile(String fileName);

	QIData saveToFile(String fileName);

	void appendDataIfNotExists(QIData changeCluster);

	boolean hasName();

}
