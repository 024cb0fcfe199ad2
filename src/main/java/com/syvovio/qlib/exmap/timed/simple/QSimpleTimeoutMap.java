/*
 * Holds string-keyed items in a HashMap, and each item can carry a QTimeOutWatchData that removes
 * its entry when the watch fires. Qput wraps the item in a QSmplMapTmItem and starts a watch only
 * when the effective expire time is positive. Qget refreshes that watch through onDataAccess;
 * QtryGet does not. Qremove, a fired timeout, Qclear and a Qput that replaces a key all end in
 * onItemRemoved, the hook that QSimpleTimeoutData payloads and subclasses rely on. An optional
 * QTimeoutChecker, set by addTimeoutChecker, supplies the timeout description and can veto a
 * pending timeout.
 */
package com.syvovio.qlib.exmap.timed.simple;

import com.syvovio.qlib.QTimeOutWatchData;
import com.syvovio.qlib.exmap.common.QExceedMapSizeException;
import com.syvovio.qlib.exmap.intf.QBaseMap;
import com.syvovio.qlib.exmap.timed.intf.QTimeoutChecker;
import com.syvovio.qlib.exmap.timed.intf.QTimeoutMap;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QSimpleTimeoutMap<T> implements QTimeoutMap<T>
{	
	/**
	 * Doubles as the monitor for every locked access here, and the subclass reads it directly.
	 */
	final Map<String, QSmplMapTmItem> mMap = new HashMap<String, QSmplMapTmItem>();
	private int mExpireTime;
	private QTimeoutChecker<T> mTimeoutChecker = null;
	

	class QSmplMapTmItem
	{
		/**
		 * Null when the entry was stored with an expire time of 0, so such an entry never times
		 * out.
		 */
		final QTimeOutWatchData	mWatchFacy;
		final T 				mItem;
		final String 			mKey;

		QSmplMapTmItem(String dataKey, int expires, T t)
		{	
			mKey = dataKey;
			mWatchFacy = (expires > 0) ? getTimeoutHandler(expires) : null;
			mItem = t;
		}
	
		QTimeOutWatchData getTimeoutHandler(int expires) 
		{
			return new QTimeOutWatchData(expires)
			{

				@Override
				protected String getTimeoutItemInfo()
				{			
					// Without a checker the text is built as "<Simple Map> key : item".
					return (mTimeoutChecker != null) ? 
							mTimeoutChecker.getTimeoutChackeInfo(mKey, mItem) : 
								String.format("<Simple Map> %s : %s", mKey, mItem.toString());
				}

				@Override
				protected void onTimeOut()
				{		
					// Passes true so that remove skips cancelling the very watch that is firing
					// now.
					QSimpleTimeoutMap.this.remove(mKey, true);
					ISLog.stackLog(String.format("Typed timeout : %s : %s ", mKey, mItem.toString()));
				}

				@Override
				protected boolean checkCancelTimeout()
				{		
					// The timeout is cancelled only when a checker is set and it agrees; with no
					// checker the timeout always goes ahead.
					return (mTimeoutChecker != null) && mTimeoutChecker.checkCancelTimeout(mKey, mItem);
				}
			};
		}
	}

	
	@Override
	public int Qsize()
	{
	
		synchronized (mMap)
		{
			return mMap.size();
		}
	}

	
	

	@Override
	public Collection<String> QkeySet()
	{	
		synchronized (mMap)
		{
			// A copy, so the caller never walks the map outside the lock.
			return new ArrayList<String>(mMap.keySet());
		}
	}

	@Override
	public boolean QcontainsKey(String key)
	{
		
		synchronized (mMap)
		{
			return mMap.containsKey(key);
		}
	}

	@Override
	public boolean QisEmpty()
	{
		
		synchronized (mMap)
		{
			return mMap.isEmpty();
		}
	}

	@Override
	public void Qclear()
	{
		
		synchronized (mMap)
		{
			// Entries with a timeout watch get it cancelled; every entry gets onItemRemoved.
			for (Map.Entry<String, QSmplMapTmItem> entry : mMap.entrySet())
			{
				QSmplMapTmItem mpItem = entry.getValue();
				if (mpItem != null)
				{
					if (mpItem.mWatchFacy != null)
						mpItem.mWatchFacy.cancelTimeoutWatch();
					
					onItemRemoved(entry.getKey(), mpItem);
				}
			}
			
			mMap.clear();
		}
	}

	@Override
	public void QiteratorItem(QBaseMap.QItemHandler<T> handler)
	{
		
		if (handler == null)
			return;
		
		synchronized (mMap)
		{
			// The handler works on a copy of the entries, so a handler that calls Qremove
			// (re-entering the same monitor) does not break the loop.
			List<Map.Entry<String, QSmplMapTmItem>> entries = new ArrayList<Map.Entry<String, QSmplMapTmItem>>(mMap.entrySet());
			for (Map.Entry<String, QSmplMapTmItem> entry : entries)
			{
				boolean breakall = false;
				try
				{
					breakall = handler.handleItem(entry.getKey(), entry.getKey(), entry.getValue().mItem);
				} catch (Exception e)
				{
					// a failing handler does not stop the iteration
				}
				
				// A handler that returns true stops the walk; one that throws counts as false.
				if (breakall)
					break;
			}			
		}
		
	}

	
	
	@Override
	public void addTimeoutChecker(QTimeoutChecker<T> checker)
	{
		mTimeoutChecker = checker;
		
	}


	@Override
	public int QdefaultTimeout()
	{	
		return mExpireTime;
	}

	
	@Override
	public long leftTimeoutOf(String composedKey)
	{	
		synchronized (mMap)
		{	
			QSmplMapTmItem mpItem = mMap.get(composedKey);
			
			if (mpItem != null && mpItem.mWatchFacy != null)
				return mpItem.mWatchFacy.getLeftTimeoutMs();
		}
		
		// -1 means the key is absent or its entry has no watch.
		return -1;
	}

	@Override
	public Collection<T> Qvalues()
	{
		final Collection<T>	results = new ArrayList<T>();
		synchronized (mMap)
		{
			for (QSmplMapTmItem mpItem : mMap.values())
			{	
				results.add(mpItem.mItem);
			}
		}
		
		return results;
	}




	/**
	 * A value below 1 becomes 0, which means no default timeout; a positive value below
	 * ival_min_timeout_cycle is raised to it. For example, -5 gives 0.
	 */
	public QSimpleTimeoutMap(int expire)
	{	
		// too small and unreasonable...
		if (expire < 1)
			expire = 0;
		else if (expire < QTimeOutWatchData.ival_min_timeout_cycle)
			expire = QTimeOutWatchData.ival_min_timeout_cycle;
		
		mExpireTime = expire;
	}


	@Override
	public T Qput(String key, T item) throws QExceedMapSizeException
	{
		return Qput(key, item, mExpireTime);
	}
	


	@Override
	public T Qput(String key, T item, int expire) throws QExceedMapSizeException
	{	
		// Storing the same instance again under its key returns null and changes nothing.
		if (StringUtils.isNotValidStr(key) || checkSameItem(key, item))
			return null;
	
		// An expire of 0 or less falls back to the default. If the default is also 0, the entry
		// gets no watch.
		if (expire < 1)
			expire = mExpireTime;

		T old;
		synchronized (mMap)
		{
			 // The old entry's watch is cancelled and onItemRemoved fires before the new entry
			 // goes in, all under the map lock.
			 old = remove(key, false);
			
			QSmplMapTmItem smplItem = new QSmplMapTmItem(key, expire, item);	
			mMap.put(key, smplItem);
		}
				
		return old;
	}




	private boolean checkSameItem(String key, T item)
	{	
		QSmplMapTmItem mpItem = mMap.get(key);
		return (mpItem != null && mpItem.mItem == item);
	}


	@Override
	public T Qget(String key)
	{	
		return doGet(key, true);
	}

	
	/**
	 * Only Qget passes recAccess true, so only Qget refreshes the timeout and reaches
	 * onDataAccess.
	 */
	private T doGet(String key, boolean recAccess)
	{	
		synchronized (mMap)
		{
			QSmplMapTmItem mpItem = mMap.get(key);
			if (mpItem != null)
			{
				if (recAccess)
					onDataAccess(mpItem);
				return mpItem.mItem;
			}
		}
		
		return null;
	}


	
	
	@Override
	public T QtryGet(String objKey)
	{
		return doGet(objKey, false);
	}

	protected void onDataAccess(QSmplMapTmItem mpItem)
	{	
		if (mpItem != null && mpItem.mWatchFacy != null)
			mpItem.mWatchFacy.updateAccessTime();
	}


	@Override
	public T Qremove(String key)
	{
		return remove(key, false);
	}


	
	protected T remove(String key, boolean bFromTimer)
	{	
		if (StringUtils.isNotValidStr(key))
			return null;
		
		QSmplMapTmItem mpItem = null;
		// Only the map removal holds the lock here. The cancel and the callbacks run after it
		// unless a caller such as Qput already holds it.
		synchronized (mMap)
		{
			mpItem = mMap.remove(key);
		}
		
		if (mpItem != null)
		{
			if (!bFromTimer && mpItem.mWatchFacy != null)
				mpItem.mWatchFacy.cancelTimeoutWatch();
			
			onItemRemoved(key, mpItem);
		}
		
		return (mpItem == null) ? null : mpItem.mItem;
	}

	
	/**
	 * The subclass overrides this to fire listeners. Payloads that extend QSimpleTimeoutData also
	 * get onRemoved with the key and their own instance.
	 */
	protected void onItemRemoved(String key, QSmplMapTmItem mpItem)
	{	
		if (mpItem.mItem instanceof QSimpleTimeoutData)
			((QSimpleTimeoutData<T>)mpItem.mItem).onRemoved(this, key, mpItem.mItem);
	}
}
