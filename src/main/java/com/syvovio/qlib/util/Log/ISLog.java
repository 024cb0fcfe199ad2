/*
 * Writes timestamped log lines through one shared instance that the static entry points create on
 * first use. Log and stackLog build a key-filtered, formatted line in InnerLog, while
 * SimpleLogging skips the formatting. Both paths end in InnerSimpleLog, which sends each line
 * either to stdout plus the registered callbacks or to a caller-supplied list, and always appends
 * it to the log file. The key sets, stack flag and stdout switch are static, so every caller
 * shares them, and setLogFileName reopens the shared instance's writer on a new path.
 */
package com.syvovio.qlib.util.Log;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.file.FileUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ISLog {
	/**
	 * Read once when the class loads, and logFilename is built from it then; setBaseLogDir later
	 * changes only what getBaseLogDir returns, not logFilename.
	 */
	private static String mBaseLogDir=QConfig.getRootPath();
	public static String logFilename=FileUtils.contactPath(mBaseLogDir,"logs","jxlog.log");
    protected static String hostSystem;
    /**
     * Reference point for the elapsed time printed in every formatted line; markTimeBase moves it.
     */
    protected static long start=new Date().getTime();
    protected static String sysCharcode="utf-8";
    
    /*
     * Just log string to file/screen. 
     */
    private static ISLog mISLog=null;
    
    public static void Log(String key,String...logs)
    {
        if( mISLog== null){
        	// Created lazily on first call. If the constructor cannot open the log file, the
        	// writer stays null and lines reach only the screen or the list.
        	mISLog= getNewJXLoger(null, sysCharcode);
        }
        for( String log:logs)
   		 mISLog.InnerLog(key,null,null,log);
    }

    public static void Log(String key,String stackInfo,List<String> resultLog,String[] logs)
    {
        if( mISLog== null){
        	mISLog= getNewJXLoger(null, sysCharcode);
        }
        // Each message is keyed by the combined stackInfo-key text, and stackInfo is also passed
        // on for the optional stack column.
        for( String log:logs)
            mISLog.InnerLog(stackInfo+'-'+key,stackInfo,resultLog,log);
    }

    public static void SimpleLogging(String...logs)
    {
        if( mISLog== null){
        	mISLog= getNewJXLoger(null, sysCharcode);
        }
        for( String log:logs)
        	mISLog.InnerSimpleLog(null,log);
    }

    public static void SimpleLogging(List<String> resultLog,String...logs){
    	if( mISLog== null){
        	mISLog= getNewJXLoger(null, sysCharcode);
        }
        for( String log:logs)
        	mISLog.InnerSimpleLog(resultLog,log);
    }


    /**
     * Replaces the shared instance. A given log is installed as is; otherwise a new instance opens
     * the current logFilename with the given charset, and null falls back to sysCharcode.
     */
    public static ISLog getNewJXLoger(ISLog log,String sysCharcode){
    	if( log!=null)
    		mISLog=log;
    	else
    		mISLog=new ISLog(sysCharcode);
        return mISLog;
    }
    

    private static boolean bLog2Stdout=true;			//whether log lines are also printed to screen

    private BufferedWriter buffWriter;
    
    protected ISLog(){
    	try {
			buffWriter=openLogFile(sysCharcode); 
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    private ISLog(String charcode)
    {
        try {
			buffWriter=openLogFile(charcode!=null?charcode:sysCharcode);	// open log file
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    
    
    /**
     * log stackinfo+":"+string
     * @param logKey  logKey header
     * @param s       array of string[]
     */
	public static void stackLog(String logKey,String...s){
		ISLog.Log(logKey,SystemUtils.getStackLineInfo(2),null,s);
	}

	/**
	 * stack adds extra frames to skip, for callers that log on behalf of their own caller.
	 */
	public static void stackLog(String logKey,int stack,String...s){
		ISLog.Log(logKey,SystemUtils.getStackLineInfo(2+stack),null,s);
	}
	
    /**
     * if dev_log_stack was set to true,log will show stackinfo
     */
    protected static boolean gmPrintStack=false;
    protected static Map<String,Boolean> gmLogKeys=new HashMap<String,Boolean>();
    protected static Map<String,Boolean> gmNoLogKeys=new HashMap<String,Boolean>();
    
    public static final String vkey_log_config_prefix = "log.";
    public static final String vkey_log_stack="dev_log_stack";
    public static final String vkey_log_active_keyindex="dev_active_keys";
    public static final String vkey_log_deactive_keyindex="dev_deactive_keys";
    public static final String vkey_log_active_keys ="show_keys";
    public static final String vkey_log_deactive_keys ="hide_keys";
    
    private static final int stackSpaceSize=20;
    private static final int logKeySize=10;
    
    public static void setLogStack(boolean dev_log_stack){
    	gmPrintStack=dev_log_stack;
    }
    
    /**
     * Whitelist: keys are split on commas without trimming and added to those already stored. A
     * string that StringUtils.isValidStr rejects clears the set, which turns the whitelist off.
     */
    public static void setLogKeys(String dev_log_keys){
    	if(StringUtils.isValidStr(dev_log_keys)){
    		String[] keys=dev_log_keys.split(",");
        	for(String key:keys)
        		gmLogKeys.put(key, true);
    	}else{
    		gmLogKeys.clear();
    	}
    }
    
    /**
     * Blacklist, built and cleared the same way as the whitelist. It is checked after the
     * whitelist, so a key in both is dropped.
     */
    public static void setNoLogKeys(String deactiveKey){
    	if(StringUtils.isValidStr(deactiveKey)){
    		String[] noLogKeys = deactiveKey.split(",");
    		for(String key:noLogKeys)
    			gmNoLogKeys.put(key, true);
    	}else{
    		gmNoLogKeys.clear();
    	}
    }
    
    public static String getBaseLogDir(){
    	return mBaseLogDir;
    }
    public static void setBaseLogDir(String baseDir){
    	mBaseLogDir = baseDir;
    }
    
    
    /**
     * Flushes after every line so each line reaches the file right away; with no writer the line
     * is dropped here.
     */
    private void Log2File(String outs){
    	if(buffWriter==null)return;
    	try {
    		buffWriter.write(outs+"\n");
    	    buffWriter.flush();
		} catch (Exception e) {  
	        e.printStackTrace();  
	    }
    }

    private String mLogCharcode=sysCharcode;
    /**
     * Creates missing parent directories and the file, then opens it in append mode so earlier
     * lines are kept. It records the charset so a later reopen uses the same encoding, and returns
     * null rather than throwing when the file cannot be created.
     */
    private BufferedWriter openLogFile(String charcode) throws IOException
    {
        String logFn= getLogFullFn();
        mLogCharcode=charcode;
        File logFile=new File(logFn);
        if(!logFile.exists()){
            try {
                File dir = logFile.getParentFile();
                if(dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                logFile.createNewFile();
            } catch (IOException e) {
                System.out.println(String.format("[%s]:Fail to create log file:%s",TimeUtils.getNowDateString(null),logFn));
                return null;
            }
        }
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile,true), charcode));
    }

    protected String getLogFullFn(){
        return logFilename;
    }

    /**
     * Updates the path used by new instances and, only when a writer is already open, switches the
     * shared instance over to the new file.
     */
    public static void setLogFileName(String fn){
        if (StringUtils.isValidStr(fn)) {
            logFilename = fn;
            if (mISLog == null) {
                mISLog = getNewJXLoger(null, sysCharcode);
            }
            try {
                if (mISLog.buffWriter != null) {
                    // The old file stays in use when the new one cannot be opened.
                    BufferedWriter writer = mISLog.openLogFile(mISLog.mLogCharcode == null ? sysCharcode : mISLog.mLogCharcode);
                    if (writer != null) {
                        mISLog.buffWriter.close();
                        mISLog.buffWriter = writer;
                    }
                }
            } catch (IOException e) {

            }
        }
    }
    
    public static void setLog2Local(boolean log2Local){
    	bLog2Stdout=log2Local;
    }

    public static void markTimeBase(){
    	// Later lines show elapsed time measured from this point.
    	start = new Date().getTime();
    	ISLog.Log("Log", String.format("=============New time base marked as [%s]==================",TimeUtils.getStrTime( TimeUtils.defaultTimeFormatSimple, start)));
    }
    
    public static long getStartedTime(){
    	return start;
    }
    
    /**
     * whole version of log function
     * @param logKey
     * @param stackInfo
     * @param resultLog
     * @param msg
     */
    protected void InnerLog(String logKey,String stackInfo,List<String> resultLog,String msg)
    {
        String showName = "";
        if (StringUtils.isValidStr(logKey)) {
        	// Filtering uses only the text after the last colon: for "net:io" the test key is
        	// "io", and a colon at index 0 keeps the whole key.
        	int nmIdx = logKey.lastIndexOf(':');
			String testKey = nmIdx > 0 ? logKey.substring(nmIdx+1) : logKey;

			// A key starting with %% is shown in its short form, so "%%net:io" prints io while
			// "net:io" prints the full key.
			showName = logKey.startsWith("%%") ? testKey : logKey;
			
			// An empty whitelist lets every key through; a non-empty one drops keys not in it.
			if ( !gmLogKeys.isEmpty() && (!gmLogKeys.containsKey(testKey))) {
				return;
			}
			
			if ( !gmNoLogKeys.isEmpty() && gmNoLogKeys.containsKey(testKey) ) {
				return;
			}
        }

        // Line layout: timestamp, elapsed time since start in parentheses, the name right-aligned
        // in 10 characters (longer names are not cut), an optional 20-wide stack column, then the
        // message. A missing or invalid key skips both filters and leaves the name blank.
        String outs = TimeUtils.getNowDateString(TimeUtils.defaultTimeFormatSimple) + "(" + TimeUtils.getTimeGapMiniStrFrom(start) + ")"
		 + String.format("<%"+logKeySize+"s>", showName) 
		 + ( gmPrintStack?String.format("[%"+stackSpaceSize+"s]",stackInfo):"" )
		 + msg;
        InnerSimpleLog(resultLog,outs);
   }
    
    private void InnerSimpleLog(List<String> resultLog,String msg){
    	// A caller-supplied list takes the line instead of the screen and the callbacks; the file
    	// gets it in both cases.
    	if( resultLog == null ) 
        {
            if (bLog2Stdout) { 
            	Log2Stdout(msg);
               // Callbacks fire only for lines that went to stdout.
               for( ISLoggedCallback cb : gmLogCallbacks )
                	cb.onScreenLogged(msg);
            }
        }
        else
        	resultLog.add(msg);
        Log2File(msg);
    }
    
    protected void Log2Stdout(String outs ){
        System.out.print(outs+"\n");
    }

    public static String getHostOSName()
    {
        if (hostSystem==null){
            // Computed once and cached; any OS name without win or mac os is treated as linux.
            String os = System.getProperty("os.name").toLowerCase();
            if( os.contains("win") ) hostSystem="win";
            else if( os.contains("mac os")) hostSystem="mac";
            else hostSystem="linux";
        }
        return hostSystem;
   }
    
    
    
    public interface ISLoggedCallback{
    	public void onScreenLogged(String outs);
    }
    
    private final static List<ISLoggedCallback> gmLogCallbacks = new ArrayList<ISLoggedCallback>();
    
    /**
     * Callbacks can only be added here, and each one sees every later screen line.
     */
    public static void setLoggedCallback(ISLoggedCallback cb){
	    synchronized (gmLogCallbacks) {
	    	gmLogCallbacks.add(cb);
	    }
    }
    
    public static void fastLog(String msg){
        fastLog(msg,1);
    }

    /**
     * The message is prefixed with its caller's stack position. fastLog(msg) passes 1 to skip its
     * own extra frame.
     */
    public static void fastLog(String msg,int stackDepth){
		String stackInfo = SystemUtils.getStackLineInfo(2+stackDepth);
		stackLog("fastLog",new String[]{"["+stackInfo+"]:"+msg});
    }
}
