/*
 * Base class for data that is cleaned up after a period without access, driven by a shared static
 * timer queue. Each instance either joins the QHugeTimerQue directly with its timeout or waits in
 * a delayed map until the DelayCheckItem task moves it over. A periodic task refreshes the shared
 * clock and has the queue check expired items. onItemTimeoutCheck lets the action or subclass veto
 * a timeout, which refreshes the access time; otherwise it fires the timeout callback through
 * TriggerUtil and queues the item for removal. The first non-delayed registration or startTimeout
 * starts the timers, and cancel stops them until resetForRestart.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.timer.TimerUtil;
import com.syvovio.qlib.util.trigger.TriggerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * 带超时自动回收功能的数据类
 */

public abstract class QTimeOutWatchData extends QData implements QHugeTimerQue.QHugeTimerItem<QTimeOutWatchData> {
	
	public interface TimeOutAction{		
		public void onTimeOut(QTimeOutWatchData self);
		public boolean checkCancelTimeout(QTimeOutWatchData self);
		public String getTimeoutItemInfoDbg(QTimeOutWatchData self);
	}
	public static final String vkey_timeout_config_key = "timeoutConfig";

	/**
	 * A timeout of zero or less is replaced by this value, so such items expire only after about
	 * 24.8 days without access.
	 */
	private final static int ival_overceed_ms = Integer.MAX_VALUE;
	
	/**
	 * Defaults to 2000 ms and is also the smallest timeout an item can have.
	 */
	public	final static int ival_min_timeout_cycle = QConfig.getToInt(vkey_timeout_config_key+".qd_check_gap", 2000); //回收检测间隔时间
	/**
	 * The main check runs at half the minimum cycle, 1000 ms by default.
	 */
	private	final static int ival_main_check_timer_gap = ival_min_timeout_cycle/2;
	private	final static int ival_max_check_que_cnt = QConfig.getToInt(vkey_timeout_config_key+".qd_max_check_cnt", 20000);
	private	final static long ival_check_delay_time = ival_min_timeout_cycle;

	private final static QHugeTimerQue<QTimeOutWatchData> mHugeTimerQue = new QHugeTimerQue<>(ival_max_check_que_cnt);
	private static boolean gmSystemCanceled = false;
	private static boolean gmSystemStarted = false;
	
	private int				mTimeoutMs;  //开始执行超时回收机制的等待时间
	private TimeOutAction 	mTimeOutAction;
	private final long		mBuiltTime; //建立的时刻时间
	private long			mLastAccessTime; //最后一次访问的时间
	
	
	public QTimeOutWatchData(int timeOutMs) {
		// currentTime is the shared clock last refreshed by the check task, so the recorded times
		// can lag real time by up to one check gap.
		mLastAccessTime = currentTime;
		mBuiltTime = currentTime;
		
		setupCheckingGap(timeOutMs);
		// Without an action, the subclass onTimeOut and checkCancelTimeout handle the timeout, and
		// the item joins the queue immediately.
		addTimeOutSpyItem(this, false);
	}
	
	public QTimeOutWatchData(QIData config,  TimeOutAction timeoutAction, int timeOutMs, Boolean bDelayJoinCheck) {
		super(config);
		
		mLastAccessTime = currentTime;
		mBuiltTime = currentTime;
		
		setupCheckingGap(timeOutMs);
		
		// An action routes the veto, debug info and timeout callback to it instead of the subclass
		// methods.
		if (timeoutAction != null){
			if (!startDataTimeout(timeoutAction, bDelayJoinCheck)){
				Logging("Warning : add timeout watch failed!");
			}
		} else {
			addTimeOutSpyItem(this,bDelayJoinCheck);
		}
	}
	
	/**
	 * Starts the main check and the delayed-join task once; after cancel it does nothing until
	 * resetForRestart.
	 */
	public static void startTimeout(){
		
		if (!gmSystemStarted && !gmSystemCanceled){
			systemStartChecker(ival_main_check_timer_gap);
		
			TimerUtil.createTimerTask(QTimeOutWatchData.class,
										"DelayCheckItem",
										gmDelayCheckTask,
										ival_min_timeout_cycle, 
										ival_check_delay_time);
			gmSystemStarted = true;
		}
	}
	
    /**
     * Only clears the cancel flag; the timers start again on the next startTimeout or non-delayed
     * registration.
     */
    public static void resetForRestart(){
        gmSystemCanceled = false;
    }
	
	/**
	 * For example, 500 becomes 2000, 5000 stays 5000, and 0 or -1 becomes Integer.MAX_VALUE.
	 */
	private void setupCheckingGap(int timeoutMs) {
		
		if (timeoutMs <= 0) {
			timeoutMs = ival_overceed_ms;
		} else {
			if (timeoutMs < ival_min_timeout_cycle) {
				timeoutMs = ival_min_timeout_cycle;
			}
		}

		mTimeoutMs = timeoutMs;
	}
	
	/**
	 * Acts only on items still waiting in the delayed map, moving them into the queue right away
	 * with the new timeout.
	 */
	public void delayedItemUpdateTimeout(int timeoutMs){
		
		if (!isDelayItem())
			return;
		
		removeFromDelayedItem();
		setupCheckingGap(timeoutMs);
		addTimeOutSpyItem(this,false);
	}
	
	private void removeFromDelayedItem()
	{
		synchronized (mDelayCheckingDataList)
		{
			// The map is keyed by the decimal string of hashCode, so lookup and removal must build
			// the key the same way.
			mDelayCheckingDataList.remove(String.valueOf(this.hashCode()));
		}
	}
	
	private boolean isDelayItem(){
		
		synchronized (mDelayCheckingDataList)
		{
			return mDelayCheckingDataList.containsKey(String.valueOf(this.hashCode()));
		}
	}
	
	/**
	 * Stops both timers, drops delayed items and clears the queue; the canceled flag then blocks
	 * restarts.
	 */
	public static void cancel(){
		
		gmDelayCheckTask.cancel();
		synchronized (mDelayCheckingDataList){
			mDelayCheckingDataList.clear();
		}
		TimerUtil.cancelTask(QTimeOutWatchData.class);
		gmSystemStarted = false;
		gmSystemCanceled = true;
		
		mHugeTimerQue.clear();
	}
	
	private boolean startDataTimeout(TimeOutAction timeoutAction, Boolean bDelayJoinCheck){
		mTimeOutAction = timeoutAction;
		return addTimeOutSpyItem(this, bDelayJoinCheck);
	}
	private static void systemStartChecker(int minCheckGap){
		
		TimerTask tablecheck = new TimerTask() {
			@Override
			public void run() {
				tryRemoveSpyedTimeItem();
			}
		};		

		TimerUtil.createTimerTask(QTimeOutWatchData.class,
									null,
									tablecheck,
									minCheckGap,
									minCheckGap);
	}

	/**
	 * A delayed item is only taken out of the map; an item already in the queue gets a removal
	 * request instead.
	 */
	public void cancelTimeoutWatch() {

		synchronized (mDelayCheckingDataList)
		{
			if (mDelayCheckingDataList.containsKey(String.valueOf(this.hashCode())))
			{
				mDelayCheckingDataList.remove(String.valueOf(this.hashCode()));
				return;
			}
		}
		
		removeTimeOutWatching();
	}
	
	public String getTimeOutInfo(){
		return String.format("[Start:%s,LastAcc:%s,Timeleft:%s secs]",
							TimeUtils.getStrTime(TimeUtils.dbgTimeWithMs,mBuiltTime),
							TimeUtils.getStrTime(TimeUtils.dbgTimeWithMs,mLastAccessTime),
							String.valueOf((mTimeoutMs - currentTime + mLastAccessTime)/1000));
	}
	
	public long getLeftTimeoutMs(){
		return (mTimeoutMs - currentTime + mLastAccessTime);
	}
	
	/**
	 * Each list the item joins is remembered so removeFromList can take it out of them.
	 */
	@Override public void appendToList(List<QTimeOutWatchData> list){
		
		if (list != null) {
			synchronized (list) {
				list.add(this);
			}
			
			if (mCheckList == null){
				mCheckList = new ArrayList<List<QTimeOutWatchData>>();
			}
			mCheckList.add(list);
		}
	}
	
	@Override public void onItemTimeoutCheck(QHugeTimerQue<QTimeOutWatchData> htmQue, QHugeTimerQue.QHugeItemGroup<QTimeOutWatchData> group, boolean forcequit){
		// With a 5000 ms timeout, an item last touched 4000 ms ago is left alone until a later
		// check.
		long timeGap = currentTime - mLastAccessTime;
		if (timeGap < mTimeoutMs) return;
		
		if (!forcequit){
		boolean cancel = false;
		
		  if (mTimeOutAction != null)
	      {	
	        try {
	          // An exception from the veto is swallowed and leaves cancel false, so the timeout
	          // goes ahead.
	          cancel = mTimeOutAction.checkCancelTimeout(this);
	        } catch (Exception e){}
	      } else {
	    	cancel = checkCancelTimeout();
	      }
	        
	      // A veto resets the access time, so the item waits another full timeout.
	      if (cancel) {	      
	        updateAccessTime();
	        return;
	      }
	      
		  if (gmQDataDbgMode) {
			  String info = ""; 
			  if (mTimeOutAction == null){
				  info = getTimeoutItemInfo();
			  } else {
                  info = mTimeOutAction.getTimeoutItemInfoDbg(this);
			  }
              Logging("Timeout Clean:"+info);
		  }
		}
		
	    // Callback exceptions are ignored here, so a failing callback does not stop the removal
	    // step below.
	    try
	    {
	      if (mTimeOutAction != null)
	      {
	            TriggerUtil.trigEvent(() -> mTimeOutAction.onTimeOut(QTimeOutWatchData.this));
	      } else {
	            TriggerUtil.trigEvent(QTimeOutWatchData.this::onTimeOut);
	      }
	    } catch (Exception e){}
	    
	    // With forcequit, the veto and debug logging are skipped and the callback still fires, but
	    // no removal is queued.
	    if (!forcequit){
	    	htmQue.addRemoveItem(group, this);
	    }
	}
	
	protected abstract String getTimeoutItemInfo();
	
	protected void removeTimeOutWatching() {
		mHugeTimerQue.addRemoveItem(null, this);
	}
	
	/**
	 * A null list removes the item from every remembered list and forgets them all; otherwise only
	 * the matching list is touched.
	 */
	@Override public void removeFromList(List<QTimeOutWatchData> theList) {
		
		if (mCheckList != null) {
			synchronized (mCheckList) {
				List<QTimeOutWatchData> targetList = null;
				for (List<QTimeOutWatchData> l : mCheckList) {
					if (theList != null) {
						if (l == theList) {
							l.remove(this);
							targetList = l;
							break;
						}
						continue;
					}
					
					l.remove(this);
				}
				if (theList == null) {
					mCheckList.clear();
				} else if (targetList != null) {
					mCheckList.remove(targetList);
				}
			}
		}
	}
	
	@Override
	public void onCheckRemoved() {
	}

	/**
	 * 最近一次访问的时间
	 */
	public long getLastAccessTime() { return mLastAccessTime; }


	/**
	 * Set at class load and updated only by tryRemoveSpyedTimeItem, so every item measures time
	 * against this shared value.
	 */
	private static long currentTime = new Date().getTime();

	public void updateAccessTime() {
		mLastAccessTime = currentTime;
	}
	
	protected abstract void onTimeOut();
	protected boolean checkCancelTimeout() {return false;}

	/**
	 * Items waiting to join the queue, keyed by the string form of their hashCode and guarded by
	 * synchronizing on the map itself.
	 */
	private static final Map<String, QTimeOutWatchData> mDelayCheckingDataList = new HashMap<String, QTimeOutWatchData>();
	private List<List<QTimeOutWatchData>> mCheckList = null;
	/**
	 * Each run moves every delayed item into the check queue with its own timeout and takes it out
	 * of the map, so it joins the queue once.
	 */
	public static final TimerTask gmDelayCheckTask = new TimerTask() {

		@Override
		public void run() {
			
			synchronized (mDelayCheckingDataList) {
				if (mDelayCheckingDataList.size()>0) {
					for (QTimeOutWatchData item : mDelayCheckingDataList.values()) {
						mHugeTimerQue.addToCheckList(item.mTimeoutMs, item);
					}
					mDelayCheckingDataList.clear();
				}
			}

		}
	};
	
	/**
	 * Delayed items only go into the map and do not start the timers; non-delayed items start them
	 * once, unless canceled, before joining the queue.
	 */
	private static boolean addTimeOutSpyItem(QTimeOutWatchData item, Boolean bDelayJoinCheck){
		
		if (bDelayJoinCheck){
			synchronized (mDelayCheckingDataList) {
				mDelayCheckingDataList.put(String.valueOf(item.hashCode()), item);
			}
			return true;
		}
		
		if (!gmSystemStarted && !gmSystemCanceled){
		   gmSystemStarted = true;
		   systemStartChecker(ival_main_check_timer_gap);
		   TimerUtil.createTimerTask(QTimeOutWatchData.class,
				     "DelayCheckItem",
				     gmDelayCheckTask,
				     ival_min_timeout_cycle, 
				     ival_check_delay_time);
		}
		
		mHugeTimerQue.addToCheckList(item.mTimeoutMs, item);
		
		return true;
	}
	
	
	//刷新当前时间并处理已超时的项
	private static void tryRemoveSpyedTimeItem(){
		
		// The clock is refreshed before the queue check so that all items in one pass compare
		// against the same time.
		currentTime = new Date().getTime();
		
		try {
			mHugeTimerQue.invokeTimeoutItem(currentTime,false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
