/*
 * Builds new arrays by joining two arrays or dropping items from one end. Java cannot create a
 * generic T[] directly, so each subclass supplies createArray, and the four static instances cover
 * String, Object, QIData and Class elements.
 */
package com.syvovio.qlib.util;

import com.syvovio.qlib.intf.QIData;

public abstract class ListAppender<T> {
	
	abstract public T[] createArray(int arrlen);
	
	/**
	 * Places prlist before paraKeys: paraKeys {a, b} with prlist {x} gives {x, a, b}. A null from
	 * createArray is returned unchanged.
	 */
	public T[] ListPreAppend( T[] paraKeys, T ... prlist){
		T[] result = createArray(paraKeys.length+prlist.length);
		if(result!=null){
			appendList(result, 0, prlist, paraKeys);
		}
		return result;
	}
	
	
	/**
	 * Copies the arrays one after another, starting at pos and stopping once result is full.
	 */
	private int appendList(T[] result,int pos, T[] ... paraKeys){
		int idx = pos;
		for(T[] ol : paraKeys){
			for (int j=0;j<ol.length && idx<result.length;j++,idx++){
				result[idx] = ol[j];
			}
		}
        return pos;
	}

	
	public T[] ListAppend(T[] paraKeys, T ... prlist){
		T[] result = createArray(paraKeys.length+prlist.length);
		if(result!=null){
			appendList(result,0,paraKeys, prlist);	
		}
		return result;
	}


	/**
	 * Drops the first count items: {a, b, c} with count 1 gives {b, c}, and a count at or above
	 * the length gives an empty array.
	 */
	public T[] ListPreRemove( T[] paraKeys, int count){
		int newlen = paraKeys.length-count;
		if(newlen<0){
			newlen=0;
		}
		T[] result = createArray(newlen);
		for(int i=0;i<newlen;i++){ 
			result[i] = paraKeys[i+count];
		}
		return result;
	}
	
	/**
	 * Drops the last count items and keeps the front: {a, b, c} with count 1 gives {a, b}.
	 */
	public T[] ListRemove( T[] paraKeys, int count){
		int newlen = paraKeys.length-count;
		if(newlen<0){
			newlen=0;
		}
		T[] result = createArray(newlen);
		for(int i=0;i<newlen;i++){
			result[i] = paraKeys[i];
		}
		return result;
	}

	public static final ListAppender<String> StringAppender = new ListAppender<String>(){
		@Override
		public String[] createArray(int arrlen) {
			return new String[arrlen];
		}
	};

	public static final ListAppender<Object> ObjectAppender = new ListAppender<Object>(){
		@Override
		public Object[] createArray(int arrlen) {
			return new Object[arrlen];
		}
	};

	public static final ListAppender<QIData> QIDataAppender = new ListAppender<QIData>(){
		@Override
		public QIData[] createArray(int arrlen) {
			return new QIData[arrlen];
		}
	};
	
	public static final ListAppender<Class<?>> ClassAppender = new ListAppender<Class<?>>(){
		@Override
		public Class<?>[] createArray(int arrlen) {
			return new Class[arrlen];
		}
	};

}
