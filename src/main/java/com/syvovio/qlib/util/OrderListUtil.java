/*
 * Passes each QData item in a list to a callback, in the given order or sorted ascending or
 * descending by an integer field. The ordered variants build a new list by insertion in
 * orderAddItem and hand it to listAccess.
 */
package com.syvovio.qlib.util;

import com.syvovio.qlib.QData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderListUtil {
	
	/**
	 * Shared by all calls and incremented on every insertion, because the default argument to
	 * getInteger is evaluated whether or not the field exists. An item without the field takes the
	 * counter's current value, which starts at 1000.
	 */
	private static int dftOrder = 1000;

	/**
	 * Returns true for a null accessor or an empty list. With exitOnFail it stops at the first
	 * false and returns false; otherwise it visits every item and returns true whatever the
	 * accessor returns.
	 */
	public static boolean listAccess( List<? extends QData> targets, listOrderAccessor accessor, boolean exitOnFail){
		if(accessor==null||targets.isEmpty()){
			return true;
		}
		
		for(QData d:targets){
			boolean succ = accessor.access(d);
			if(!succ && exitOnFail){
				return false;
			}
		}
		return true;
	}
    
	public static boolean orderedListAccess(List<? extends QData> targets, String orderKey, boolean exitOnFail,
			listOrderAccessor accessor) {
		List<? extends QData> orderedTarget = orderListByKey(targets, orderKey,false);
		if(orderedTarget!=null){
			return listAccess(orderedTarget, accessor, exitOnFail);
		}
		return false;
	}
	
	public static boolean reversOrderedListAccess(List<? extends QData> targets, String orderKey, boolean exitOnFail,
			listOrderAccessor accessor) {
		if(accessor==null||targets.isEmpty()){
			return true;
		}
		List<? extends QData> orderedTarget = orderListByKey(targets, orderKey,true);
		if(orderedTarget!=null){
			return listAccess(orderedTarget, accessor, exitOnFail); 
		}
		return false;
	}
	
	
	
	private static List<? extends QData> orderListByKey(List<? extends QData> targets, String orderKey,boolean isReverse) {
		List<? extends QData> orderedTarget = new ArrayList<QData>();
		for(QData d:targets){
			orderedTarget = orderAddItem((List<QData>) orderedTarget, orderKey,d);
		}
		if(isReverse){
			// Reversing after the sort also reverses ties: 3, 5a, 5b becomes 5b, 5a, 3.
			Collections.reverse(orderedTarget);
		}
		return orderedTarget;
	}

	private static List<? extends QData> orderAddItem( List<QData> orderedTarget, String orderKey, QData d) {
		int domOdr = d.getInteger(orderKey,dftOrder++);
		int i=orderedTarget.size();
		// Inserts after the last item whose order is not larger, so equal orders keep arrival
		// order: 5, 3, 5 becomes 3, 5, 5 with the first 5 first.
		for(;i>0;i--){
			QData first = orderedTarget.get(i-1);
			// Items already placed are compared by their field with a default of 0, not by any
			// counter value they received.
			if(first.getInteger(orderKey,0)<=domOdr){
				break;
			}
		}
		orderedTarget.add(i, d);
		return orderedTarget;
	}

	public interface listOrderAccessor	{
		boolean access(QData item);
	}
	
}
