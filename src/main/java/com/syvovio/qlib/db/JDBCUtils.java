/*
 * Keeps a static pool of JDBC connections configured from "db."-prefixed settings and runs raw
 * SQL, returning rows as fastjson objects. initJDBC loads the driver, builds the URL, caps the
 * pool size and opens one probe connection. Each exec method then takes a connection through
 * getFreeConnection and hands it back through releaseConnection. Pooled connections sit in
 * numbered slots tracked by a list, a map keyed by the connection's string form and a slot map,
 * with idle slots queued separately, all guarded by locking mConnections; connections beyond the
 * cap are temporary and closed on release.
 */
package com.syvovio.qlib.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QTimeOutWatchData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.NumberUtils;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JDBCUtils {
	
	private final static String sval_jdbc_source_format = "jdbc:%s://%s:%d/%s?useUnicode=true&characterEncoding=%s";

	private final static String vkey_jdbc_config = "db.";

	private final static String vkey_jdbc_db_type = vkey_jdbc_config + "type";
	private final static String vkey_jdbc_db_name = vkey_jdbc_config + "db";
	private final static String vkey_jdbc_db_host = vkey_jdbc_config + "host";
	private final static String vkey_jdbc_db_port = vkey_jdbc_config + "port";
	private final static String vkey_jdbc_db_charcode = vkey_jdbc_config + "charcode";
	private final static String vkey_jdbc_db_user = vkey_jdbc_config + "user";
	private final static String vkey_jdbc_db_password = vkey_jdbc_config + "password";
	private final static String vkey_jdbc_db_driverclass = vkey_jdbc_config + "driverClass";

	/**
	 * Read without the "db." prefix; initJDBC handles its effect.
	 */
	private final static String sval_jdbc_db_rebuild_db = "rebuild_db";

	private final static String sval_jdbc_db_default_type = "mysql";			//数据库类型
	private final static String sval_jdbc_db_default_dbname = "";				//数据库名
	private final static int ival_jdbc_db_default_port = 3306;					//数据库端口
	private final static String sval_jdbc_db_default_charcode = "UTF-8";		//缺省字符集编码
	private final static String sval_jdbc_db_default_user = "root";				//缺省用户名
	private final static String sval_jdbc_db_default_password = "";				//缺省密码

	private final static String vkey_jdbc_db_conn_cnt = vkey_jdbc_config + "connCnt";
	private final static int ival_jdbc_db_default_conn_cnt = 50;					//缺省连接数
	/**
	 * Pause handed to SystemUtils.tryWait between the attempts in getFreeConnection.
	 */
	private final static int ival_jdbc_db_op_wait_time = 100;					//当需要等待的时候等待的时间

	/**
	 * Pool entry for one connection in a numbered slot; new entries start busy because they go
	 * straight to the caller that created them.
	 */
	private static class JDBCConnManItem extends QTimeOutWatchData {
		/**
		 * 300 * 60 * 1000 = 18,000,000, which is 300 minutes when counted in milliseconds.
		 */
		private static final int ival_db_link_timeout = 300 * 60 * 1000;			//数据库链接的死亡倒数

		final int mIndex;
		boolean mBusy = true;
		/**
		 * Number of times tryGetConnection handed this connection out; reported by
		 * getConnectionInfo.
		 */
		int mAccCnt = 0;
		final Connection mConn;

		JDBCConnManItem(int index, Connection conn){
			super(ival_db_link_timeout);
			mIndex = index;
			mConn = conn;
		}

		@Override
		protected String getTimeoutItemInfo() {
			return "DBConn:" + mIndex;
		}

		/**
		 * When the timeout watch fires, the connection is unregistered from the pool and closed.
		 */
		@Override
		protected void onTimeOut() {
			closeConnection(mConn);
		}
	}

	/**
	 * Every pooled entry in creation order; also the lock object for all pool state.
	 */
	private final static List<JDBCConnManItem> mConnections = new ArrayList<>();
	/**
	 * The same entries keyed by String.valueOf(conn), so releaseConnection and closeConnection can
	 * find a connection's entry.
	 */
	private final static Map<String, JDBCConnManItem> mConnMap = new HashMap<>();
	/**
	 * Slot number to entry; a slot missing here is free for getNewConnection.
	 */
	private final static Map<Integer, JDBCConnManItem> mIndexMap = new HashMap<>();
	/**
	 * Slots of idle pooled connections, taken from the front by getFreeConnection and appended by
	 * releaseConnection.
	 */
	private final static List<Integer> mFreeIndexs = new ArrayList<>();
	/**
	 * Count of pooled connections only, not temporary ones, compared against maxConnections.
	 */
	private static int mActiveConnectionCount = 0;

	private static String dbURL;            // 数据库的网络地址
	private static String dbUser = sval_jdbc_db_default_user;        // 数据库的帐号

	private static String dbPassword = sval_jdbc_db_default_password;    // 数据库的密码

	private static String dbName = sval_jdbc_db_default_dbname;     // 数据库的名字

	private static String mDbType = sval_jdbc_db_default_type;       //数据库类型

	private static boolean  mbRebuildDb = false;				//是否重建数据库？

	/**
	 * Set from "db.connCnt" (default 50) and lowered to the driver's limit in initJDBC.
	 */
	private static int maxConnections;	//最大数据库链接数

	private static boolean initialized = false;

	private static final String logKey = "JDBCUtils";

	private static String dbDriverClass = "com.mysql.jdbc.Driver";

	/**
	 * Returns true once a probe connection has been opened and released.
	 */
	public static boolean initJDBC(QIData serverConfig) {

		// With rebuild_db set, the first call only marks the class initialised and returns false
		// without connecting; a later call skips this check and connects.
		if(!initialized) {
			mbRebuildDb = serverConfig.getBoolean(sval_jdbc_db_rebuild_db, false);
			if(mbRebuildDb){
				mbRebuildDb = false;
				initialized = true;
				return false;
			}
		}

		// Stays false until the probe succeeds, so a failed call leaves isInitialized false.
		initialized = false;
		// The configured driver class is read before it is loaded.
		dbDriverClass = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_driverclass, "com.mysql.jdbc.Driver");
		Driver driver;
		try{
			driver = (Driver)(Class.forName(dbDriverClass).newInstance());
		}catch(ClassNotFoundException | InstantiationException | IllegalAccessException ignored){
			ISLog.stackLog(logKey,"Fatal error !!! No jdbc driver was found, check your system config.");
			// The failure returns before any other setting is read.
			return false;
		}
		mDbType = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_type, sval_jdbc_db_default_type);
		String dbHost = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_host, "127.0.0.1");
		String dbPort = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_port);
		// The port text goes through StringUtils.toInteger with 3306 as its default.
		int dbPortNumber = StringUtils.toInteger(dbPort, ival_jdbc_db_default_port);
		String dbCharcode = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_charcode, sval_jdbc_db_default_charcode);
		dbName = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_name, sval_jdbc_db_default_dbname);
		dbUser = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_user, sval_jdbc_db_default_user);
		dbPassword = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_password, sval_jdbc_db_default_password);

		dbURL = String.format(sval_jdbc_source_format,
				mDbType,
				dbHost,
				dbPortNumber,
				dbName,
				dbCharcode
		);

		String dbConnCnt = serverConfig.getObjSimpleFmtString(vkey_jdbc_db_conn_cnt);

		maxConnections = StringUtils.toInteger(dbConnCnt, ival_jdbc_db_default_conn_cnt);

		try{
			DriverManager.registerDriver (driver);
			// The probe is opened through the pool, so once released it stays there as an idle
			// entry.
			Connection conn = getFreeConnection();
			if(conn == null){
				return false;
			}
			DatabaseMetaData metaData = conn.getMetaData();
			int driverMaxConnections = metaData.getMaxConnections();
			// JDBC reports 0 when no limit is known, so only a positive, smaller limit applies: a
			// configured 50 against a driver limit of 20 gives 20.
			if(driverMaxConnections > 0 && maxConnections > driverMaxConnections){
				maxConnections = driverMaxConnections;	//驱动的连接限制更小时，使用驱动的连接限制
			}
			releaseConnection(conn);
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}
		initialized = true;
		return initialized;
	}

	/**
	 * Closes every pooled connection, empties all pool structures and deregisters each driver
	 * DriverManager.getDrivers returns; does nothing unless initialised. Temporary connections are
	 * not tracked and so are not closed here.
	 */
	public static void releaseJDBC() {
		if(!initialized){
			return;
		}

		synchronized (mConnections){
			for(JDBCConnManItem conn :
					mConnections
					) {
				try{
					conn.mConn.close();
				}catch(SQLException ignored){

				}
			}
			mConnections.clear();
			mFreeIndexs.clear();
			mConnMap.clear();
			mIndexMap.clear();
		}

		mActiveConnectionCount = 0;

		initialized = false;

		try {
			Enumeration<Driver> dl = DriverManager.getDrivers();
			while (dl.hasMoreElements()) {
				Driver d = dl.nextElement();
				DriverManager.deregisterDriver(d);
			}
		}catch(SQLException e){
			e.printStackTrace();
		}

	}

	/**
	 * Opens a connection and, while below maxConnections and a slot is free, registers it busy in
	 * the lowest free slot. Otherwise it returns the connection unregistered as a temporary one.
	 * Returns null when opening fails.
	 */
	private static Connection getNewConnection(){
		Connection conn = null;
		try{
			conn = DriverManager.getConnection (dbURL, dbUser, dbPassword);
			if(mActiveConnectionCount < maxConnections){	//如果当前是固定连接数之下的连接时，就保存连接，否则默认为临时连接
				synchronized(mConnections) {
					int freeIdx = getFreeConnectionIndex();
					if(freeIdx > -1){
						JDBCConnManItem item = new JDBCConnManItem(freeIdx, conn);
						mConnections.add(item);
						mConnMap.put(String.valueOf(conn), item);
						mIndexMap.put(freeIdx, item);
						++mActiveConnectionCount;
						return conn;
					}
				}
			}
			ISLog.stackLog(logKey, String.format("Max Connection %s exceeds, temp connection was created.", NumberUtils.numberFormat(mActiveConnectionCount)));
			return conn;
		}catch(SQLException e){
			ISLog.stackLog(logKey, String.format("Error when create new connection" +
					"to db : %s", e.getMessage()));
			ISLog.stackLog(logKey, String.format("\t\t Params: %s to %s", dbUser, dbURL));
		}
		return conn;
	}

	/**
	 * Must run under the mConnections lock; returns the lowest slot below maxConnections with no
	 * entry, e.g. 2 when 0, 1 and 3 are taken, or -1 when all are taken.
	 */
	private static int getFreeConnectionIndex() {
		for(int i = 0; i < maxConnections; i++){
			if(!mIndexMap.containsKey(i)){
				return i;
			}
		}
		return -1;
	}

	public static String getDbName(){
		return dbName;
	}

	public static String getDbType(){
		return mDbType;
	}
	
	public static String getDbUrl(){
		return dbURL;
	}

	public static String getDbUser(){
		return dbUser;
	}

	public static String getDbPassword(){
		return dbPassword;
	}
	
	public static String getDbDriverClass(){
		return dbDriverClass;
	}

	/**
	 * Reads every row, storing each column under its label as the text from getString, so numbers
	 * and dates become strings and columns sharing a label collapse to one key.
	 */
	public static JSONArray resultSetToJsonArry(ResultSet rs) throws SQLException, JSONException {
		JSONArray array = new JSONArray();

		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();

		while (rs.next()) {
			JSONObject jsonObj = new JSONObject();

			for (int i = 1; i <= columnCount; i++) {
				String columnName = metaData.getColumnLabel(i);
				String value = rs.getString(columnName);
				jsonObj.put(columnName, value);
			}

			array.add(jsonObj);
		}

		return array;
	}
	
	/**
	 * Reads only the first row with the same string conversion; an empty result gives an empty
	 * object, not null.
	 */
	public static JSONObject resultSetToJsonObject(ResultSet rs) throws SQLException, JSONException {
		JSONObject jsonObj = new JSONObject();

		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();

		if (rs.next()) {
			for (int i = 1; i <= columnCount; i++) {
				String columnName = metaData.getColumnLabel(i);
				String value = rs.getString(columnName);
				jsonObj.put(columnName,value);
			}
		}

		return jsonObj;
}

	/**
	 * Makes up to three attempts: reuse the oldest idle slot, else open a new pooled connection
	 * while below the cap, else wait and retry. If all three fail, an unpooled connection is
	 * opened directly, and the result may still be null.
	 */
	private static Connection getFreeConnection(){
		Connection conn = null;
		int idx = -1;
		for(int tryCnt = 3; tryCnt > 0; --tryCnt){
			if(mActiveConnectionCount > 0){
				synchronized(mConnections){
					if(mFreeIndexs.size() > 0){
						idx = mFreeIndexs.remove(0);
					}
				}
			}
			// idx keeps its last value across attempts, and the log shows -1 when the connection
			// came from getNewConnection.
			if(idx > -1){
				conn = tryGetConnection(idx);
				if(conn != null){
					break;
				}
			}
			if(mActiveConnectionCount < maxConnections){
				conn = getNewConnection();
				if(conn != null){
					break;
				}
			}
			SystemUtils.tryWait(ival_jdbc_db_op_wait_time);
		}
		if(conn != null){
			ISLog.stackLog(logKey, "Conn[" + idx + "] was occupied.");
		}else{
			ISLog.stackLog(logKey, "Warning!!! No Free Connection Available!,create new temp one.");
			try{
				conn = DriverManager.getConnection (dbURL, dbUser, dbPassword);
			}catch(SQLException ignored){
			}
		}
		return conn;
	}

	/**
	 * Hands out the slot's connection only if it exists and is idle, marking it busy, counting the
	 * access and refreshing its access time for the timeout watch.
	 */
	private static Connection tryGetConnection(int idx) {
		synchronized(mConnections){
			// idx is a slot number, looked up in mIndexMap.
			JDBCConnManItem conn = mIndexMap.get(idx);
			if(conn != null && !conn.mBusy){
				conn.mBusy = true;
				++conn.mAccCnt;
				conn.updateAccessTime();
				return conn.mConn;
			}
			return null;
		}
	}

	/**
	 * Looks the connection up by its string form: a pooled one is marked idle and its slot queued
	 * for reuse, while a temporary one is closed. A null argument only logs the warning.
	 */
	private static void releaseConnection(Connection conn){
		synchronized(mConnections) {
			JDBCConnManItem connItem = mConnMap.get(String.valueOf(conn));
			if(connItem != null){
				ISLog.stackLog(logKey, "Conn[" + connItem.mIndex + "] was released.");
				connItem.mBusy = false;
				mFreeIndexs.add(connItem.mIndex);
			}else{
				ISLog.stackLog(logKey, "Warning!!! Not cached connection releasing...");
				try{
					if(conn != null){
						conn.close();
					}
				}catch(SQLException ignored){
				}
			}
		}
	}

	//query
	public static JSONArray execSqlForRecordSet(String sql){
		// The Statement is closed by try-with-resources, and the connection is released on both
		// success and failure; null signals any failure.
		Connection conn = getFreeConnection();
		if( conn != null ){
			try (Statement stmt = conn.createStatement()) {
				ISLog.stackLog(logKey, "SQL:" + sql);
				ResultSet rs = stmt.executeQuery(sql);
				JSONArray re = resultSetToJsonArry(rs);
				releaseConnection(conn);
				return re;
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		releaseConnection(conn);
		return null;
	}

	/**
	 * Same flow as execSqlForRecordSet, returning only the first row.
	 */
	public static JSONObject execSqlForFirstRecord(String sql){
		Connection conn = getFreeConnection();
		if( conn != null ){
			try (Statement stmt = conn.createStatement()) {
				ISLog.stackLog(logKey, "SQL:"  + sql);
				ResultSet rs = stmt.executeQuery(sql);
				JSONObject re = resultSetToJsonObject(rs);
				releaseConnection(conn);
				return re;
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		releaseConnection(conn);
		return null;
	}
	
	/**
	 * True when execute ran without an SQLException, whatever the statement itself returned.
	 */
	public static boolean execSqlForSuccess(String sql){
		Connection conn = getFreeConnection();
		if( conn != null ){
			try (Statement stmt = conn.createStatement()) {
				ISLog.stackLog(logKey, sql);
				stmt.execute(sql);
				releaseConnection(conn);
				return true;
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		releaseConnection(conn);
		return false;
	}

	/**
	 * Returns the affected row count, 0 when no connection could be obtained, and -1 when the
	 * statement threw.
	 */
	public static int execSqlForUpdatedRecord(String sql){
		Connection conn = getFreeConnection();
		if( conn != null ){
			try (Statement stmt = conn.createStatement()) {
				ISLog.stackLog(logKey, sql);
				int r = stmt.executeUpdate(sql);
				releaseConnection(conn);
				return r;
			}catch(SQLException e){
				e.printStackTrace();
			}
		}else{
			releaseConnection(conn);
			return 0;
		}
		// A failed statement gives its connection back too.
		releaseConnection(conn);
		return -1;
	}
	
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Used on timeout: removes the pooled entry from the list and slot map and decrements the
	 * active count, then closes the connection even if it was never pooled.
	 */
	private static void closeConnection(Connection conn) {
		if(conn == null){
			return;
		}
		synchronized(mConnections){
			JDBCConnManItem connItem = mConnMap.remove(String.valueOf(conn));
			if(connItem == null){
				ISLog.stackLog(logKey, "Removing uncached connection : " + conn);
			}else{
				// mIndex is a slot number, not a list position; when it is past the list's end,
				// the entry is located in the list by identity before removal.
				if(connItem.mIndex >= mConnections.size()){
					JDBCConnManItem titem = null;
					for(JDBCConnManItem item : mConnections){
						if(item.mConn == conn){
							titem = item;
							break;
						}
					}
					if(titem != null){
						mConnections.remove(titem);
						mIndexMap.remove(titem.mIndex);
						ISLog.stackLog(logKey, "Connection " + titem.mIndex + " removed : " + conn);
						--mActiveConnectionCount;
					}
				}else{
					mConnections.remove(connItem);
					mIndexMap.remove(connItem.mIndex);
					--mActiveConnectionCount;
					ISLog.stackLog(logKey, "Connection " + connItem.mIndex + " removed : " + conn);
				}
			}
		}
		try{
			conn.close();
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a status report: each connection's text is appended and a line is emitted after every
	 * sixth one, followed by a line with the total access count and the number of active pooled
	 * connections.
	 */
	public static List<String> getConnectionInfo(){
		List<String> infos = new ArrayList<>();
		StringBuilder sb = null;
		int i = 0;
		int totalAc = 0;
		synchronized (mConnections){
			for(JDBCConnManItem connItem : mConnections){
				if(sb == null){
					sb = new StringBuilder();
				}
				sb.append(String.format("\t[Con:%2s,Busi:%s,ACnt:%5d],", connItem.mIndex, connItem.mBusy, connItem.mAccCnt));
				totalAc += connItem.mAccCnt;
				if(++i > 5) {
					infos.add(sb.toString());
					i = 0;
					sb = null;
				}
			}
			infos.add(String.format("\t\tTotal jdbc access times %d ,active connections: %s.", totalAc, NumberUtils.numberFormat(mActiveConnectionCount)));
		}
		return infos;
	}

}
