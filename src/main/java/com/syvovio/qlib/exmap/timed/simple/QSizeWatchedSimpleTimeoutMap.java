/*
 * Adds a size limit and data-change events to QSimpleTimeoutMap. Qput first asks a
 * QDataExpireChecker whether the key still fits within maxCount and throws QExceedMapSizeException
 * if not. After storing, it fires CREATE and ACCESS for a new key, or ACCESS, UPDATE and MODIFY
 * for a replaced one. The onItemRemoved hook turns removals into REMOVE events, and the
 * onDataAccess hook turns Qget into ACCESS events. The type-keyed methods ignore the type or
 * report that no types exist.
 */
package com.syvovio.qlib.exmap.timed.simple;

import com.syvovio.qlib.exmap.common.QExceedMapSizeException;
import com.syvovio.qlib.exmap.dtrigger.QDataTrigger;
import com.syvovio.qlib.exmap.expire.QDataExpireChecker;
import com.syvovio.qlib.exmap.intf.QBaseMap;
import com.syvovio.qlib.exmap.timed.intf.QWatchedTimeoutMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class QSizeWatchedSimpleTimeoutMap<T> extends QSimpleTimeoutMap<T> implements QWatchedTimeoutMap<T>
{	
	private final QDataTrigger<T> mTriggerMan = new QDataTrigger<T>(this);
	private final QDataExpireChecker<T> mExpireMan;
	
	
	public QSizeWatchedSimpleTimeoutMap(int expire, int maxCount)
	{
		super(expire);
		mExpireMan = new QDataExpireChecker<T>(this, maxCount);
	}


	@Override
	public T getTargetItem(String triggerKey)
	{
	
		// QtryGet is used so that resolving a trigger target neither fires ACCESS nor refreshes
		// the timeout.
		return this.QtryGet(triggerKey);
	}


	@Override
	protected void onItemRemoved(String dataKey, QSimpleTimeoutMap<T>.QSmplMapTmItem mpItem)
	{	
		// The one place REMOVE fires: reached from Qremove, a timeout, Qclear and Qput replacing
		// an entry.
		super.onItemRemoved(dataKey, mpItem);
		
		mTriggerMan.invokeDataListener(dataKey, mpItem.mItem, QDataTrigger.QWatchedType.QWDMOP_REMOVE);
	}

	@Override
	public void Qclear()
	{	
		super.Qclear();
	}

	@Override
	public T Qput(String key, T item, int expire) throws QExceedMapSizeException
	{
		// The two-argument Qput of the base class dispatches here too, so both overloads get this
		// size check.
		if (!mExpireMan.QcheckSize(key))
			throw new QExceedMapSizeException();	
		T old = super.Qput(key, item, expire);
		// For a replaced entry, REMOVE for the old item has already fired inside super.Qput,
		// before these events.
		if (old != null)
		{
			// an existing entry was replaced
			mTriggerMan.invokeDataListener(key, 
					item, 
					QDataTrigger.QWatchedType.QWDMOP_ACCESS, 
					QDataTrigger.QWatchedType.QWDMOP_UPDATE,
					QDataTrigger.QWatchedType.QWDMOP_MODIFY);

		} else
			mTriggerMan.invokeDataListener(key, 
					item, 
					QDataTrigger.QWatchedType.QWDMOP_CREATE,
					QDataTrigger.QWatchedType.QWDMOP_ACCESS);
		
		
		return old;
	}


	@Override
	protected void onDataAccess(QSimpleTimeoutMap<T>.QSmplMapTmItem mpItem)
	{
		super.onDataAccess(mpItem);
		
		mTriggerMan.invokeDataListener(mpItem.mKey, mpItem.mItem, QDataTrigger.QWatchedType.QWDMOP_ACCESS);
	}
	

	@Override
	public void addDataListener(QDataTrigger.QDataListener<T> l)
	{
		mTriggerMan.addDataListener(l);
		
	}


	@Override
	public boolean addDataListener(String dataKey, QDataTrigger.QDataListener<T> l, QDataTrigger.QWatchedType... wTypeList)
	{
	
		return mTriggerMan.addDataListener(dataKey, l, wTypeList);
	}


	@Override
	public void removeDataListener(QDataTrigger.QDataListener<T> l)
	{
		mTriggerMan.removeDataListener(l);
		
	}


	@Override
	public T removeOnExpireCheck(String lastKey)
	{	
		// Going through Qremove cancels the entry's watch and fires REMOVE like any other removal.
		return Qremove(lastKey);
	}


	@Override
	public String findItemToExpired()
	{	
		return null;
	}


	@Override
	public void makeUserTrigger(String dataKey, QDataTrigger.QWatchedType opType)
	{	
		// super.Qget still reaches the overridden onDataAccess, so ACCESS fires and the timeout is
		// refreshed before opType is sent.
		T item = super.Qget(dataKey);
		if (item != null)
			mTriggerMan.invokeDataListener(dataKey, item, opType);
		
	}


	@Override
	public Map<String, T> QsubSet(String type)
	{
		
		return null;
	}


	@Override
	public Collection<T> Qvalues(String typeKey)
	{
		ArrayList<T> result = new ArrayList<T>();
		
		// typeKey is ignored, and every stored item is returned.
		for (QSmplMapTmItem t : mMap.values())
		{
			result.add(t.mItem);
		}
		
		return result;
	}


	@Override
	public boolean QcontainsType(String type)
	{
		return false;
	}


	@Override
	public Collection<String> QtypeSet()
	{
		return new ArrayList<String>();
	}


	@Override
	public int QmaxCount()
	{
		return 0;
	}


	@Override
	public int QsizeOfType(String typeKey)
	{
		// Returns the count of the whole map, whatever typeKey is.
		return Qsize();
	}


	@Override
	public void QiteratorItem(String typeKey, QBaseMap.QItemHandler<T> handler)
	{	
		QiteratorItem(handler);
	}
}
