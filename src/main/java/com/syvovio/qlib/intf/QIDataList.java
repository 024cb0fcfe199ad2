/*
 * Declares a list of QIData records that is itself a QIData and an Iterable<QIData>, so it can be
 * stored as a field of another record and walked with a for-each loop. Items can be appended from
 * a QIData, a JSONObject or any Object and are read back by index.
 */
package com.syvovio.qlib.intf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QDataList;

import java.util.Comparator;

public interface QIDataList extends QIData, Iterable<QIData> {

	/**
	 * Interface QList 增加:操作，不建议删除操作。如需要，则建议在业务管理中进行。即以: 带有业务条件查找列表
	 * 根据业务条件：获取下一个，并返递。
	 * */
	QIDataList appendItem(QIData chn);

	QIDataList appendItem(JSONObject jsonObject);
	
	QIDataList appendItem(Object chObj);

	QDataList removeItem(int index);

	@Override
	boolean isEmpty();

	int getItemCount();

	QIData getItem(int idx);

	JSONArray asJsonArray();

	@Override
	JSON asJson();

	QIDataList sort(Comparator<Object> com);

	void iterateData(QDataList.QDataListIteratorHandler handler);

}
