/*
 * Base for payloads stored in QSimpleTimeoutMap that get an onRemoved callback whenever the map
 * drops their entry.
 */
package com.syvovio.qlib.exmap.timed.simple;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

public abstract class QSimpleTimeoutData<T> extends QData
{

	public QSimpleTimeoutData(QIData payload)
	{
		super(payload);
	}
	
	public abstract void onRemoved(QSimpleTimeoutMap<T> tSimpleTimeoutMap, String mapKey, T payloadData);
	

}
