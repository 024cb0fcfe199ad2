/*
 * Keeps one rotating log-file name per log type and points ISLog at it. resetLogFileNameWithPrefix
 * finds or creates the object for a type, stores its path prefix, and calls setupLogTarget. That
 * method renames the file at once and schedules a timer task that renames it again each day from
 * the next local midnight. The name is built from the prefix, whose two %s slots take the year and
 * the year-month, plus the current date suffix, under ISLog's base directory. cancelAllReseters
 * stops the timers of every registered type.
 */
package com.syvovio.qlib.util.Log;

import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.file.FileUtils;
import com.syvovio.qlib.util.timer.TimerUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class ISLogReseter {
	private static final String logKey="ISLogReseter";
	private static final int ival_log_filename_switch_time_gap = 1000*60*60*24;
	private static final String vkey_dft_logtype = "main";
	
	public static String sval_log_dir = "islog";		//Log base dir
	
	/**
	 * Left as a format pattern inside the prefix, so the folders are resolved only when a file
	 * name is built.
	 */
	private static String sval_log_datedir = "%s/%s";					//0: year, 1: year-month
	private static final String log_file_name_prefix = FileUtils.contactPath(
		                 sval_log_dir, sval_log_datedir, "qlog_" );
	
	private static Map<String,ISLogReseter> gmReseters;
	
	private String mPrefix;

	private final String mLogType;
	
	public ISLogReseter(String prefix,String logType)
	{
		// Spaces in a given prefix become underscores; an invalid prefix keeps the default islog
		// path.
		mPrefix = log_file_name_prefix;
		if( StringUtils.isValidStr(prefix) )
			mPrefix = prefix.replaceAll(" ", "_");
		mLogType = logType;
	}
	
	public static void cancelAllReseters(){
		if( gmReseters != null )
			synchronized (gmReseters) {
				for( ISLogReseter reseter : gmReseters.values() )
					reseter.cancel();
			}
	}
	
	public void cancel( ){
		TimerUtil.cancelTask(this);
	}
	
	/**
	 * The timer is keyed by this object, so repeated calls rename the file but start no second
	 * task while TimerUtil reports one for it.
	 */
	public void setupLogTarget( final ISLogResetTarget logTarget )
	{
		logTarget.resetLogFileName();
		if( !TimerUtil.hasTaskStarted(this) ){
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			// Midnight of the next day in local time, with milliseconds left as they were. The
			// first run waits until then, and later runs follow every 24 hours.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			long startPoint = calendar.getTime().getTime() - new Date().getTime();
			
			if( !TimerUtil.createTimerTask(this,null,new TimerTask() {
				@Override
				public void run() {
					logTarget.resetLogFileName();
				}
			}, startPoint, ival_log_filename_switch_time_gap) ){
				ISLog.stackLog(logKey, "Failed to add fileLogger");
			}
		}
	}
	
	private ISLogResetTarget mResetTarget = new ISLogResetTarget(){
		@Override
		public void resetLogFileName() {
			String logDate = TimeUtils.getNowDateFileSuffix();
			String logYear = TimeUtils.getNowDateString("yyyy");
			String logMonth = TimeUtils.getNowDateString("yyyy-MM");
			
			ISLog.setLogFileName( 
					FileUtils.contactPath(
							ISLog.getBaseLogDir(),
							String.format( mPrefix + logDate + ".log", logYear, logMonth ) 
					)
			);
		}
	};
		
	private static String mLastPrefix = null;	
	public static void resetLogFileNameWithPrefix( String sLogFileType, String prefix )
	{
		if( StringUtils.isValidStr(prefix) ){
			// The last prefix is shared by all log types, so repeating it returns early even for a
			// different type.
			if( prefix.equals(mLastPrefix) )
				return;
			mLastPrefix = prefix;
			
			// A prefix becomes islog/%s/%s/prefix, so custom files also land in year and month
			// folders.
			prefix = FileUtils.contactPath(sval_log_dir,sval_log_datedir,prefix);
		}
		if( StringUtils.isNotValidStr(sLogFileType) ) sLogFileType = vkey_dft_logtype;
		
		if( gmReseters == null )
			gmReseters = new HashMap<String, ISLogReseter>();
		
		ISLogReseter reseter;
		synchronized ( gmReseters ) {
			reseter = gmReseters.get(sLogFileType);
			if( reseter == null )
			{
				reseter = new ISLogReseter(prefix,sLogFileType);
				gmReseters.put(sLogFileType, reseter);
			}
			else{
				// equals is false when the new prefix is null, so an invalid prefix still falls
				// through and reschedules.
				if( reseter.mPrefix.equals(prefix) )
					return;//in case of logfilename was setted by others,we need first judging.
				// A new prefix replaces the old one, as the constructor sets it.
				if( StringUtils.isValidStr(prefix) )
					reseter.mPrefix = prefix.replaceAll(" ", "_");
			}
		}
		
		reseter.setupLogTarget(reseter.mResetTarget);	//to setup reseter first
		
		reseter.mResetTarget.resetLogFileName();
	}
	
	public interface ISLogResetTarget{
		public void resetLogFileName();
	}
}
