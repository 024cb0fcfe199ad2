/*
 * Stores each QIData object under several key types at once. For every key type in mKeyType, the
 * object's own field of that name supplies the lookup value, so one object can be reached through
 * any of its keys. Qput first removes each stored object that shares a key value with the new one,
 * then indexes the new one under every key type. Removal finds an object by one key and drops it
 * from all key types using its field values. Index changes lock mKeyType, and the type argument of
 * Qput, QisEmpty and Qclear is ignored.
 */
package com.syvovio.qlib.exmap.typed.multi;

import com.syvovio.qlib.exmap.intf.QBaseMap;
import com.syvovio.qlib.exmap.typed.QSimpleTypedMap;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QSimpleMultiKeyDataMap<T extends QIData>  extends QSimpleTypedMap<T> {

	public QSimpleMultiKeyDataMap(String ... keyList){
		super(keyList,false);
	}
	
	public QSimpleMultiKeyDataMap( int MaxSize, String ... keyList){
		super(MaxSize,keyList,false);
	}
	
	@Override                                     
	public T Qget(String valKey){
		synchronized(mKeyType){
			for(String kt : mKeyType.keySet()){       
				T obj = Qget(kt, valKey);
				if(obj!=null){
					return obj;
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean QcontainsKey(String valKey) {
		synchronized(mKeyType){
			for(String kt : mKeyType.keySet()){       
				if(QcontainsKey(kt, valKey)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the first stored object that shares a non-blank key value with obj, or null when obj
	 * is null or nothing matches; blank fields are skipped, so they never match.
	 */
	public T QcontainsObj(T obj) {
		if(obj!=null) {
			synchronized(mKeyType){
				for(String tpKey : mKeyType.keySet()){                            
					String vkey = obj.getString(tpKey);     
					if(StringUtils.isNotValidStr(vkey)){
						continue;
					}
					T old = super.Qget(tpKey,vkey);        
					if(old!=null){                         
						return old;                        
					}                                 
				} 
			}
		}
		return null;
	}
	
	/**
	 * Returns what super.Qput gave for the last key type iterated.
	 */
	public T Qput(T obj){
		if(obj==null){
			return null;
		}
		// Every stored object sharing a key value is removed, until none is left or one cannot be
		// removed.
		T old = QcontainsObj(obj);
		while(old!=null){
			Qremove(old); //先删除，以免出现error
			T found = QcontainsObj(obj);
			old = found == old ? null : found;
		}
		synchronized(mKeyType){
			for(String tpKey : mKeyType.keySet()){                            
				String vkey = obj.getString(tpKey);     
				if(StringUtils.isNotValidStr(vkey)){ 
					// A blank key field gets a random 5-character value that is written back into
					// obj, so Qremove(obj) can later reach this entry through the object's own
					// fields.
					vkey = StringUtils.randomChars(5);                 
					obj.putString(tpKey, vkey);                        
				}                                              
				old = super.Qput(tpKey,vkey,obj);        
				mItemSize--;// 写为0，便于删除等
	
			} 
			mItemSize++; //保存真实更新
		}
		return old;
	}

	/**
	 * type and sKey are ignored; the index values come from obj's fields.
	 */
	@Override
	public T Qput(String type, String sKey, T obj) {
		return Qput(obj);
	}
	
	@Override
	public T Qput(String sKey, T obj) {
		return Qput(obj);
	}
	
	/**
	 * Removes obj's entries under each key type where obj has a non-blank field value, and returns
	 * obj whether or not anything was removed.
	 */
	public T Qremove(T obj){
		if(obj==null){
			return obj;
		}
		synchronized(mKeyType){
			boolean removed = false;
			List<String> keyList = new ArrayList<String>(mKeyType.keySet());
			for(String key : keyList){
				String vkey = obj.getString(key);     
				if(StringUtils.isValidStr(vkey)) { 
					T old = super.Qremove(key, vkey); 
					if(old!=null){
						mItemSize++; //写为0，以便于删除		
						removed = true;
					}
				}
			}
			if(removed) mItemSize--; //保存真实计数（未存储的对象不计）
		}
		return obj;
	}
	
	@Override
	public T Qremove(String valKey){
		synchronized(mKeyType){
			for(String kt : mKeyType.keySet()){       
				T obj = Qget(kt, valKey);          
				if(obj!=null){  
					Qremove(obj);   
					return obj;                   
				}                             
			}
		}
		return null;
	}

	@Override
	public T Qremove(String type, String valKey){
		T obj = null;
		synchronized(mKeyType){
			obj = Qget(type, valKey);
			if(obj!=null){
				Qremove(obj);
			}
		}
		return obj;
	}

	@Override
	public Collection<T> Qvalues(){
		List<T> result = new ArrayList<T>();
		for (String type : QtypeSet()) {
			Map<String, T> submap = QsubSet(type);
			result.addAll(submap.values());
			break; //只取第一个，此函数不支持二级索引
		}
		return result;
	}
	
	@Override
	public boolean QisEmpty(String type) {
		return QisEmpty();
	}
	
	@Override
	public void QiteratorItem(QBaseMap.QItemHandler<T> handler) {
		String tTypeKey = null;
		synchronized(mKeyType){
			List<String> keyset = new ArrayList<String>(mKeyType.keySet());
			for(String tpKey : keyset){                            
				tTypeKey = tpKey;
				break;                                 
			}
		}
		if(tTypeKey!=null) {
			super.QiteratorItem(tTypeKey, handler); 
		}
	}
	
	@Override
	public void Qclear(String type) {
		super.Qclear();
	}	

}
