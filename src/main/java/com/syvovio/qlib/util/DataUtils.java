/*
 * Returns the first key or value in the map's iteration order, or null when the map is null or
 * empty.
 */
package com.syvovio.qlib.util;

import java.util.Map;

public class DataUtils<T> {
	
	public T getFirstValue(Map<String, T> dataMap) {
		if (dataMap != null) {
			for (String k : dataMap.keySet()) {
				return dataMap.get(k);				
			}
		}
		return null;
	}
	
	public String getFirstKey(Map<String, T> dataMap) {
		if (dataMap != null) {
			for (String k : dataMap.keySet()) {
				return k;				
			}
		}
		return null;
	}
	
}
