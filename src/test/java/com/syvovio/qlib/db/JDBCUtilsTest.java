/*
 * Tests the JDBC helper against a live database. It runs initJDBC from the global config, then
 * creates, fills, queries and drops a scratch table. It also checks the failure results for a
 * missing table, the connection info summary, and that releaseJDBC leaves the helper
 * uninitialized. Separately it pins how SqlUtils maps type names and turns values into SQL
 * literals. A last test checks that the init-script runner passes the db name, the password and
 * the db folder to a script under the root path.
 */
package com.syvovio.qlib.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;

/** Runs against the MariaDB server of this machine, as set in the test config's db block. */
public class JDBCUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The table is dropped both before and after the run, so leftovers from an earlier run cannot
     * break CREATE TABLE.
     */
    private static final String TABLE = "qlib_jdbc_test";

    @Test
    public void poolStatementsQueriesAndRelease() {
        assertTrue(JDBCUtils.initJDBC(QConfig.getGlobalConfig()));
        assertTrue(JDBCUtils.getDbUrl().endsWith("/test?useUnicode=true&characterEncoding=UTF-8"));
        try {
            assertTrue(JDBCUtils.execSqlForSuccess("DROP TABLE IF EXISTS " + TABLE));
            assertTrue(JDBCUtils.execSqlForSuccess("CREATE TABLE " + TABLE + " (id int, name varchar(16))"));
            // ValueToSqlValString builds the literals: 1 and the string "2" come out as bare
            // numbers, the apostrophe in the name is doubled, and null becomes NULL, so one
            // statement inserts both rows.
            String insert = "INSERT INTO " + TABLE + " VALUES (" + SqlUtils.ValueToSqlValString(1, "int") + ","
                    + SqlUtils.ValueToSqlValString("O'Neil", "varchar") + "),(" + SqlUtils.ValueToSqlValString("2", "int")
                    + "," + SqlUtils.ValueToSqlValString(null, "varchar") + ")";
            // execSqlForUpdatedRecord returns the affected row count, here 2.
            assertEquals(2, JDBCUtils.execSqlForUpdatedRecord(insert));
            JSONArray rows = JDBCUtils.execSqlForRecordSet("SELECT id, name FROM " + TABLE + " ORDER BY id");
            assertEquals(2, rows.size());
            assertEquals("O'Neil", rows.getJSONObject(0).getString("name"));
            assertEquals("2", rows.getJSONObject(1).getString("id"));
            assertNull(rows.getJSONObject(1).getString("name"));
            JSONObject first = JDBCUtils.execSqlForFirstRecord("SELECT id FROM " + TABLE + " ORDER BY id");
            assertEquals("1", first.getString("id"));

            // Failures come back as return values rather than exceptions: null for a record-set
            // query and -1 for an update.
            assertNull(JDBCUtils.execSqlForRecordSet("SELECT * FROM qlib_no_such_table"));
            assertEquals(-1, JDBCUtils.execSqlForUpdatedRecord("DELETE FROM qlib_no_such_table"));
            assertEquals(1, JDBCUtils.execSqlForRecordSet("SELECT 1 AS one").size());
            List<String> info = JDBCUtils.getConnectionInfo();
            // The last info line is a summary with a positive access count and exactly one active
            // connection while the pool is open.
            assertTrue(info.get(info.size() - 1).matches("\\s*Total jdbc access times [1-9]\\d* ,active connections: 1\\."));
        } finally {
            JDBCUtils.execSqlForSuccess("DROP TABLE IF EXISTS " + TABLE);
            JDBCUtils.releaseJDBC();
        }
        assertFalse(JDBCUtils.isInitialized());
        // After release, the info is a single line.
        assertEquals(1, JDBCUtils.getConnectionInfo().size());

        QData bad = new QData();
        // When the driver class cannot be loaded, initJDBC returns false, but the driver name is
        // still recorded and readable.
        bad.putData("db", new QData().putString("driverClass", "no.such.Driver"));
        assertFalse(JDBCUtils.initJDBC(bad));
        assertEquals("no.such.Driver", JDBCUtils.getDbDriverClass());
    }

    @Test
    public void sqlLiterals() {
        // SqlTypeOf returns "INT" as given but maps lower-case aliases: integer to int, double to
        // decimal, date to datetime, and blob to varchar.
        assertEquals("INT", SqlUtils.SqlTypeOf("INT"));
        assertEquals("int", SqlUtils.SqlTypeOf("integer"));
        assertEquals("decimal", SqlUtils.SqlTypeOf("double"));
        assertEquals("datetime", SqlUtils.SqlTypeOf("date"));
        assertEquals("varchar", SqlUtils.SqlTypeOf("blob"));
        // defaultSize gives 11 for int, 24 for decimal, and 16 for a null type.
        assertEquals(11, SqlUtils.defaultSize("int"));
        assertEquals(24, SqlUtils.defaultSize("decimal"));
        assertEquals(16, SqlUtils.defaultSize(null));
        // For int, a digit string stays bare and "4.2" becomes NULL, but a Long 5 is quoted as
        // '5'. With no type, the text is quoted and its apostrophe doubled.
        assertEquals("42", SqlUtils.ValueToSqlValString("42", "int"));
        assertEquals("NULL", SqlUtils.ValueToSqlValString("4.2", "int"));
        assertEquals("'5'", SqlUtils.ValueToSqlValString(5L, "int"));
        assertEquals("'it''s'", SqlUtils.ValueToSqlValString("it's", null));
        // A float double and a decimal string with a dot stay bare; a decimal with a comma becomes
        // NULL.
        assertEquals("1.5", SqlUtils.ValueToSqlValString(1.5, "float"));
        assertEquals("2.50", SqlUtils.ValueToSqlValString("2.50", "decimal"));
        assertEquals("NULL", SqlUtils.ValueToSqlValString("2,50", "decimal"));
        // The field after the seconds is dropped and the rest quoted. "now" becomes the current
        // date-time, while an unparsable word or null gives NULL.
        assertEquals("'2020-01-02 03:04:05'", SqlUtils.ValueToSqlValString("2020-01-02 03:04:05 678", "date"));
        assertTrue(SqlUtils.ValueToSqlValString("now", "datetime").startsWith("'" + TimeUtils.getNowDateString("yyyy-MM-dd")));
        assertEquals("NULL", SqlUtils.ValueToSqlValString("never", "datetime"));
        assertEquals("NULL", SqlUtils.ValueToSqlValString(null, "int"));
    }

    @Test
    public void initScriptGetsDbNamePasswordAndFolder() throws Exception {
        // The canonical path makes the folder the script receives compare equal with the path
        // rebuilt in the assertion.
        String root = tmp.getRoot().getCanonicalPath();
        String script = root + "/db/init/setup";
        // The script writes its arguments to ran.txt next to itself, so the test can read back how
        // it was called.
        StringUtils.writeStringToFile(script, "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/ran.txt\"\n");
        QConfig.setRootPath(root);
        QData cfg = new QData();
        // initJDBC's result is ignored; the script only needs the db name and password recorded
        // from this block.
        cfg.putData("db", new QData().putString("db", "qlibdb").putString("password", "pw").putString("port", "1"));
        JDBCUtils.initJDBC(cfg);
        QDbMgrUtil.runDatabaseInitScript("init", "setup");
        // Expected: name, password, then the root joined with "db" by the platform separator, e.g.
        // "qlibdb pw /r/db" for root /r.
        assertEquals("qlibdb pw " + root + File.separator + "db", StringUtils.readStringFromFile(root + "/db/init/ran.txt").trim());
    }
}
