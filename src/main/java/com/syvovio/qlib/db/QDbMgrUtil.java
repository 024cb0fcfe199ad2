/*
 * Runs a database setup script found under the "db" folder of the configured root path, choosing a
 * shell script or a .bat file by host OS. The single static method reads the database name and
 * password from JDBCUtils and passes both, plus the db folder, to the script as command-line
 * arguments. It logs each command and every line of its output under one key. On Linux or macOS
 * the script is first run through dos2unix and then made executable, in that order, before it is
 * started.
 */
package com.syvovio.qlib.db;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.file.FileUtils;
import com.syvovio.qlib.util.sync.SystemUtils;

import java.util.List;

public class QDbMgrUtil {
    private final static String gLogKey = "QDbMgrUtil";

    /**
     * dbRelpath is the folder under root/db that holds the script, and dbname is its file name. On
     * Windows ".bat" is appended, so "init" runs init.bat there but plain init elsewhere. An
     * invalid database name only logs and returns without running anything.
     */
    public static void runDatabaseInitScript(String dbRelpath, String dbname){
        String amkPath = QConfig.getRootPath();
        String dbHostPath = FileUtils.contactPath(amkPath, "db");
        String hdbName = JDBCUtils.getDbName();
        if(StringUtils.isNotValidStr(hdbName)){
            ISLog.stackLog( QDbMgrUtil.gLogKey, "Invalid db name.");
        }
        else{
            String osName = System.getProperty("os.name").toLowerCase();
            ISLog.stackLog( QDbMgrUtil.gLogKey, "Creating default Database on Host system : " + osName);
            // Linux and macOS are tested before "win"; an OS matching neither branch runs no
            // script and logs only the OS name.
            if (osName.contains("linux") || osName.contains("mac os")) {
                String shell = FileUtils.contactPath(dbHostPath, dbRelpath, dbname);
                // Line endings are converted first so that a script saved with CRLF endings can
                // run under a Unix shell.
                String command = "dos2unix " + shell;
                ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", command));
                List<String> lines = SystemUtils.runSystemCommandDelay(command, 20);
                for (String item : lines) {
                    ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", item));
                }

                command = "chmod +x " + shell;
                ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", command));
                lines = SystemUtils.runSystemCommandDelay(command, 20);
                for (String item : lines) {
                    ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", item));
                }

                command = shell + " " + hdbName + " " + JDBCUtils.getDbPassword() + " " + dbHostPath;
                // the password is masked in the log
                ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", shell + " " + hdbName + " ****** " + dbHostPath));
                lines = SystemUtils.runSystemCommandDelay(command, 20);
                for (String item : lines) {
                    ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", item));
                }
            }
            else if (osName.contains("win")) {
                String shell = FileUtils.contactPath(dbHostPath, dbRelpath, dbname + ".bat");

                String command = shell + " " + hdbName + " " + JDBCUtils.getDbPassword() + " " + dbHostPath;
                // the password is masked in the log
                ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", shell + " " + hdbName + " ****** " + dbHostPath));
                List<String> lines = SystemUtils.runSystemCommandDelay(command, 20);
                for (String item : lines) {
                    ISLog.stackLog( QDbMgrUtil.gLogKey, String.format("[Shell]>%s", item));
                }
            }
        }

    }
}
