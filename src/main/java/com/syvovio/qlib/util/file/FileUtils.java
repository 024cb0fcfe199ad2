/*
 * Static helpers for file-system work: joining and converting path strings, walking directory
 * trees, copying files and packaged resources, reading jars, zipping and unzipping, hashing, and
 * mapping file extensions to HTTP content types. Directory walks go through iteratorDirectory and
 * the recursive doDirectoryAccess. These hand each file to one FileAccessory and each subdirectory
 * to a second one, after that subdirectory's contents. Callers that need a result keep it in a
 * field of their accessor and read it with getAccessResult once the walk returns. Resource copying
 * takes a jar branch, which streams entries to a StreamAccessory through
 * iteratorResourceFileStream, or a class-directory branch that reuses copyFiles. The only shared
 * state is gmMime, parsed from the VALS_SUPPORTED_FILES JSON text on the first content-type lookup
 * and reused afterwards.
 */
package com.syvovio.qlib.util.file;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class FileUtils {
    /**
     * Joins configBasePath with each valid part using the host separator, after running each part
     * through transToHostPath. A separator is added only when the text so far does not end with
     * one and the next part does not start with one; invalid parts are skipped. On Unix,
     * contactPath("/a", "b", "c.txt") gives "/a/b/c.txt", and "/a/" with "b" gives "/a/b". An
     * invalid base, or no parts at all, returns the base exactly as given.
     */
    public static String contactPath(String configBasePath, String ... pathes) {
        if(StringUtils.isNotValidStr(configBasePath) || pathes == null || pathes.length<1) return configBasePath;
        StringBuilder repath = new StringBuilder(transToHostPath(configBasePath));
        // Tracks whether the accumulated path ends in a separator so the next part is not given a
        // second one; it is updated after every appended part.
        boolean lastendwithslash = configBasePath.endsWith(File.separator);
        for(String s: pathes) {
            if(!StringUtils.isNotValidStr(s)) {
                s = transToHostPath(s);
                if(!lastendwithslash && !s.startsWith(File.separator)) {
                    repath.append(File.separator);
                }
                repath.append(s);
                lastendwithslash = s.endsWith(File.separator);
            }
        }
        return repath.toString();
    }
    /**
     * Returns the name of the directory holding the last path element, the text between the last
     * two separators. With "/" as separator, "/srv/app/web" has its last separator at 8 and the
     * one before at 4, giving "app"; "app/web" has no earlier separator and also gives "app". A
     * path with no separator, or an invalid one, yields the separator itself.
     */
    public static String getCurrentDirNameShort(String path) {
        if(StringUtils.isNotValidStr(path)) return File.separator;
        int lastIdx = path.lastIndexOf(File.separator);
        if(lastIdx == -1) return File.separator;
        int lastPreIdx = path.lastIndexOf(File.separator, lastIdx-1);
        if(lastPreIdx == -1) return path.substring(0, lastIdx);
        return path.substring(lastPreIdx+1, lastIdx);
    }
    /**
     * Formats the modification time through TimeUtils.getStrTime with a null first argument; a
     * missing file is formatted as time 0, the epoch, rather than reported as absent.
     */
    public static String getLastUpdateTime(String path) {
        File f = new File(path);
        long time = 0;
        if(f.exists()) {
            time = f.lastModified();
        }
        return TimeUtils.getStrTime(null, time);
    }
    /**
     * Builds a relative war path from the web root's parent directory name: for "/srv/app/web" the
     * directory is "app", makePackageNameFromDir keeps it as "app", and the result is "app" +
     * separator + "app.war".
     */
    public static String getDockerBasePathNameFromWebRoot(String webRootPath) {
        String webAppDir = getCurrentDirNameShort(webRootPath);
        String pakName = makePackageNameFromDir(webAppDir);
        return webAppDir + File.separator + pakName + ".war";
    }
    /**
     * Recursively lists jars under libroot/subdir whose names start with one of the
     * comma-separated prefixes in jarprefix. A jar is dropped when its name occurs, ignoring case,
     * as a substring of ignoreJarList. Returns a comma-separated list of "subdir/name", or the
     * bare name when subdir is empty. Returns "" when nothing matches, libroot is invalid, or
     * anything throws.
     */
    public static String findJarFileList(String libroot, String subdir, String jarprefix, String ignoreJarList) {
        String jarFileLists = "";
        if(StringUtils.isValidStr(libroot)) {
            try{
                // The accessor collects matches in its own field, each prefixed with a comma, so
                // no special case is needed for the first match; the leading comma is dropped at
                // the end.
                FileAccessory accessor = new FileAccessory() {
                    private String mJarFileList = "";
                    @Override
                    public Object doFileAccessary(File file) {
                        String fn = file.getName();
                        // A jar qualifies when StringUtils.startWithInList finds its name starting
                        // with one of the comma-separated prefixes in jarprefix; a null jarprefix
                        // throws here, and the outer catch turns the whole result into "".
                        if(fn.endsWith(".jar") && StringUtils.startWithInList(fn, jarprefix.split(","))) {
                            // The ignore test is a case-insensitive substring check, so with
                            // ignoreJarList "a-1.jar,b.jar" the name "A-1.JAR" is dropped.
                            if(ignoreJarList == null || !ignoreJarList.toLowerCase().contains(fn.toLowerCase())) {
                                mJarFileList += "," + (subdir.length()>0?(subdir + File.separator):"") + fn;
                            }
                        }
                        return null;
                    }
                    @Override
                    public Object getAccessResult() {
                        return mJarFileList;
                    }
                };
                // Walks libroot/subdir recursively with no name filter and no directory callback;
                // a missing directory leaves the list empty. Jars found in deeper folders still
                // get only subdir as prefix, not their own folder.
                iteratorDirectory(libroot + File.separator + subdir, null, accessor, null);
                Object val = accessor.getAccessResult();
                if(val instanceof String) jarFileLists = (String)val;
            } catch(Exception e) {
            }
        }
        // Trace: matches a-1.jar and a-2.jar under subdir "lib" build ",lib/a-1.jar,lib/a-2.jar",
        // and substring(1) gives "lib/a-1.jar,lib/a-2.jar".
        return jarFileLists.length()>0?jarFileLists.substring(1): jarFileLists;
    }
    /**
     * Comma-separated extensions that isValidBinaryFile searches as plain text, without splitting.
     */
    public static final String VALS_SUPPORTED_FILE_EXT = "jar,jpg,png,aar,apk";
    /**
     * Extension-to-type map shared by both getFileHttpContentType overloads; null until the first
     * lookup, which parses VALS_SUPPORTED_FILES and keeps the result for later calls.
     */
    private static QData gmMime = null;
    public static String getFileHttpContentType(File f) {
        if(f == null ) return "*/*";
        String ext = getExtOfFilename(f.getName());
        if(gmMime == null) {
            gmMime = QData.fromString(VALS_SUPPORTED_FILES);
        }
        return gmMime.getString("."+ext);
    }
    public static String getFileHttpContentType(String ext) {
        if(StringUtils.isNotValidStr(ext)) return "*/*";
        if(gmMime == null) {
            gmMime = QData.fromString(VALS_SUPPORTED_FILES);
        }
        return gmMime.getString(ext.startsWith(".")?ext: "."+ext);
    }
    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", ".profile" gives "profile" and
     * "README" gives null. The whole string is searched, so for "x.d/readme" the result is
     * "d/readme".
     */
    public static String getExtOfFilename(String name) {
        if(StringUtils.isNotValidStr(name)) return null;
        int dotIdx = name.lastIndexOf('.');
        if(dotIdx < 0 ) return null;
        return name.substring(dotIdx+1);
    }
    /**
     * Same search with no ignore list, so every jar whose name starts with one of the prefixes is
     * listed.
     */
    public static String findJarFileList(String setLibPath, String subdir, String jarPrefix) {
        return findJarFileList(setLibPath, subdir, jarPrefix, null);
    }

    /**
     * Descends through dirs one level at a time, stops at the first joined path that does not
     * exist and returns the deepest one that does. With base "/srv" and dirs "a", "b", where
     * /srv/a exists but /srv/a/b does not, the result is "/srv/a". Parts after the first missing
     * one are never checked.
     */
    public static String checkForLastExists(String base, String... dirs) {
        if(StringUtils.isNotValidStr(base)) base = "";
        if(dirs == null || dirs.length == 0) return base;
        for(String s: dirs) {
            String next = contactPath(base, s);
            File f = new File(next);
            if(!f.exists()) {
                break;
            }
            base = next;
        }
        return base;
    }
    /**
     * Removes the last extension, then any directory part: "dir/a.b.txt" becomes "dir/a.b" and
     * then "a.b". The dot must lie past index 0, so ".gitignore" is kept whole; an invalid name
     * returns "".
     */
    public static String getFilenameWithoutExt(String name) {
        if(StringUtils.isNotValidStr(name)) return "";
        int lastIdx = name.lastIndexOf('.');
        if(lastIdx > 0 ) {
            name = name.substring(0, lastIdx);
        }
        int fd = name.lastIndexOf(File.separator);
        name = name.substring(fd+1);
        return name;
    }
    /**
     * Reads every .json file under basePath at any depth, parses it as QData and stores it in data
     * under the file name without extension. Empty files and content that parses to an empty
     * object are skipped. When two files share a base name, the one met first is kept and the
     * other only logged; the order comes from File.listFiles, which guarantees none. The same data
     * object is returned, changed in place.
     */
    public static QIData appendJsonFileToData(QIData data, String basePath) {
        // -1 switches off the modification-time filter, so every .json file counts.
        List<File> viewFiles = findFileWithExtInDir(basePath, "json", -1);
        if(viewFiles != null) {
            for(File vf : viewFiles) {
                String fc = StringUtils.readStringFromFile(vf);
                if(fc !=null && !fc.isEmpty()) {
                    QData viewData = QData.fromString(fc);
                    if(!viewData.isEmpty()) {
                        String keyName = FileUtils.getFilenameWithoutExt(vf.getName());
                        if(data.containsKey(keyName)) {
                            ISLog.Log(logKey, "Duplicated view defined : " + keyName +  " @ " +vf.getAbsolutePath());
                        } else {
                            data.putData(keyName, viewData);
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Streams the file through DigestUtils.md5Hex, giving 32 lower-case hex characters; any
     * IOException, such as a missing file, gives "" instead of an exception. Try-with-resources
     * closes the stream.
     */
    public static String getMd5OfFile(File packFile) {
        try (FileInputStream in = new FileInputStream(packFile)) {
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Callback for the directory walkers: doFileAccessary is called once per visited file or
     * directory, and the walkers here ignore its return value. Accessors that produce a result
     * keep it in their own fields and expose it through getAccessResult, which defaults to null.
     */
    public interface FileAccessory {
        Object doFileAccessary(File file);
        default Object getAccessResult() { return null; }
    }
    /**
     * Turns both separator styles into dots and drops one leading dot: "/a/b" and "\\a\\b" both
     * give "a.b". A trailing separator leaves a trailing dot, so "a/b/" gives "a.b.".
     */
    public static String makePackageNameFromDir(String dir) {// 根据应用存放目录，组合其包名
        // replaceAll takes regular expressions: "/" matches itself, and the Java literal "\\\\" is
        // the pattern for one backslash.
        String name = dir.replaceAll("/", ".").replaceAll("\\\\", ".");
        if(name.startsWith(".")) name = name.substring(1);
        return name;
    }
    /**
     * True only when the file exists and has at least one directory among its direct children; for
     * a plain file listFiles returns null and the result is false.
     */
    public static boolean hasSubDir(File file) {
        if(file.exists()){
            File[] ls = file.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if(ls != null && ls.length>0){
                return true;
            }
        }
        return false;
    }
    /**
     * 从jar包中查找名称包含指定扩展名的条目，并返回条目名称列表
     * @param jar
     * @param ext
     * @return 条目名称列表，打开jar包失败时返回null
     */
    public static List<String> findFileListFromJar(String jar, final String ext) {
        // Matching is a substring test on the lower-cased entry name, so ext "json" matches
        // "a.json" and also "a.jsonl" or "x.json/y". ext itself is not lower-cased and must be
        // given in lower case to match. A null result marks a jar that could not be opened or
        // read; an empty list marks a readable jar with no match.
        List<String> list = new LinkedList<>();
        JarFile jf = null;
        boolean succ = false;
        try {
            jf = new JarFile(jar);
            Enumeration<JarEntry> es = jf.entries();
            while (es.hasMoreElements()) {
                JarEntry fileEntry = es.nextElement();
                String resname = fileEntry.getName();
                if (resname.toLowerCase().lastIndexOf("." + ext) != -1) {
                    list.add(resname);
                }
            }
            succ = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The jar is closed on both paths, and succ tells the failure case apart from an empty
            // result.
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!succ) return null;
        return list;
    }

    /**
     * Appends line plus "\n" to fn in the given charset, creating the file and its parent folders
     * when needed. Each call opens and closes its own writer. An unknown charset or a write
     * failure is printed and swallowed.
     */
    public static void appendLine(String fn, String line, String charcode) {
        try {
            File fileText = openCreateFile(fn);
            OutputStreamWriter writerStream = new OutputStreamWriter(new FileOutputStream(fileText, true),charcode);
            BufferedWriter writer = new BufferedWriter(writerStream);
            writer.write(line + "\n");
            writer.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Empties the file named s by writing an empty string through StringUtils.writeStringToFile
     * with the given charset.
     */
    public static void clearStringFile(String s, String charCode) {
        StringUtils.writeStringToFile(s, "", charCode);
    }

    /**
     * Copies every file from srcDir into destDir, overwriting existing ones, with afterCopied
     * called for each file actually copied; the count is discarded.
     */
    public static void copyAllFiles(String srcDir, String destDir, boolean checkModified, final FileAccessory afterCopied) {
        copyFiles(srcDir, destDir, "*", checkModified, true, afterCopied);
    }
    /**
     * Copies files below srcDir to the same relative places under destDir and returns how many
     * were actually copied; files skipped by checkModified are not counted. ext is compared
     * case-sensitively with the text after the last dot of the path. "*" or an invalid ext accepts
     * every file. With overCopy false, a file already present at the destination is kept. A
     * missing srcDir copies nothing and returns 0.
     */
    private static int copyFiles(final String srcDir, final String destDir, String ext, boolean checkModified, boolean overCopy, final FileAccessory afterCopied) {
        FileAccessory fileAccessor = new FileAccessory() {
            private int mFileCntCopied = 0;
            @Override
            public Object doFileAccessary(File file) {
                String fname = file.getPath();
                // Extension filter: for ext "json", "/s/a.json" passes, while "/s/a.JSON" and
                // "/s/a" are rejected. The dot is searched in the whole path, so for a file
                // without extension inside a dotted folder the text after that folder's dot is
                // compared.
                if(! ("*".equals(ext	) || StringUtils.isNotValidStr(ext))) {
                    int extIdx = fname.lastIndexOf('.');
                    if(extIdx < 0 || !ext.equals(fname.substring(extIdx+1))) return null;
                }
                // The walk reports full paths beginning with srcDir, so cutting its length leaves
                // the relative part: srcDir "/s" and file "/s/d/a.txt" give "/d/a.txt". This needs
                // srcDir written exactly as the walker's paths begin.
                String relPath = fname.substring(srcDir.length());
                // With overCopy false an existing destination is left alone and not counted; with
                // overCopy true the file still goes through copyFile, where checkModified may skip
                // it.
                if(!overCopy && new File(contactPath(destDir, relPath)).exists()) return null;
                // Only copies that copyFile reports as done raise the count.
                if(copyFile(srcDir, destDir, relPath, checkModified, afterCopied)) mFileCntCopied++;
                return null;
            }

            @Override
            public Object getAccessResult() {
                return mFileCntCopied;
            }
        };

        // Creates the matching destination folder for each source folder the walk reports. The
        // root is reported too, but the length check drops it, since it has no relative part.
        FileAccessory dirAccessor = file -> {
            String relPath = file.getPath();
            if(relPath.length()<=srcDir.length()) return null;
            relPath = relPath.substring(srcDir.length());
            checkPathExists(contactPath(destDir, relPath));
            return null;
        };
        // The walker calls dirAccessor only after a folder's contents, so empty source folders are
        // recreated late; files do not depend on this, because copyFile creates their parent
        // folders itself.
        iteratorDirectory(srcDir, fileAccessor, dirAccessor);
        // Read after the walk, when the counter holds its final value; getAccessResult boxes it as
        // an Integer.
        return (Integer)fileAccessor.getAccessResult();
    }

    /**
     *
     * @param srcDir
     * @param destDir
     * @param relPath 文件的相对路径，不包含srcDir前缀
     * @param checkModified
     * @param afterCopied
     * @return
     */
    public static boolean copyFile(final String srcDir, final String destDir, String relPath, boolean checkModified, final FileAccessory afterCopied) {
        // Joins both roots with relPath and copies; only a copy that really took place triggers
        // afterCopied. The callback gets a File built by plain concatenation of destDir and
        // relPath, which names the copied file when relPath starts with a separator, as it does
        // when it comes from copyFiles.
        if(copyFile(contactPath(srcDir, relPath), contactPath(destDir, relPath), checkModified)) {
            if(afterCopied != null) afterCopied.doFileAccessary(new File(destDir + relPath));
            return true;
        }
        return false;
    }
    /**
     * 复制单个文件，checkModified为true且目标文件不比源文件旧时不复制
     * @param src
     * @param dst
     * @return
     */
    public static boolean copyFile(String src, String dst, boolean checkModified) {
        // Returns true only when bytes were written. With checkModified set and the destination
        // present, a source whose modification time is not later than the destination's is skipped
        // with false, so equal times count as up to date. Any IOException is printed and reported
        // as false.
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            try {
                File srcFile = new File(src);
                File dstFile = new File(dst);
                if (checkModified && dstFile.exists()) {
                    if (srcFile.lastModified() <= dstFile.lastModified()) {
                        return false;
                    }
                }
                    //create folder if not exists
                    openCreateFile(dst);
                inputChannel = new FileInputStream(srcFile).getChannel();
                // Opening a FileOutputStream truncates the destination, so no bytes of a longer
                // old file remain after the copy.
                outputChannel = new FileOutputStream(dstFile).getChannel();
                // Asks for the whole source, from position 0 up to its current size, in one call.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                return true;
            } finally {
                // Closing each channel also closes the stream it came from.
                if (inputChannel != null) inputChannel.close();
                if (outputChannel != null) outputChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Only on hosts whose separator is a backslash are backslashes turned into slashes; elsewhere
     * the path is returned unchanged, backslashes included.
     */
    public static String transToUnixPath(String path) {
        if(File.separator.equals("\\")) {
            return path.replaceAll("\\\\", "/");
        }
        return path;
    }
    /**
     * Rewrites separators into the host's style in either direction: on Windows "a/b" becomes
     * "a\\b", elsewhere "a\\b" becomes "a/b". Invalid input is returned untouched.
     */
    public static String transToHostPath(String path) {
        if(StringUtils.isNotValidStr(path)) return path;
        if(File.separator.equals("\\")) {
            return path.replaceAll("/", "\\\\");
        } else {
            return path.replaceAll("\\\\", "/");
        }
    }

    /**
     * Only ext decides the result: true when ext occurs as text anywhere in
     * VALS_SUPPORTED_FILE_EXT, false for null.
     */
    public static boolean isValidBinaryFile(File f, String ext) {
        return ext != null && VALS_SUPPORTED_FILE_EXT.contains(ext);
    }

    /**
     * Case-sensitive suffix test on the name only, so "a.JSON" is not counted.
     */
    public static boolean isJsonFile(File f) {
        return f.getName().endsWith(".json");
    }

    /**
     * 根据路径删除指定文件或目录下的文件，无论存在与否
     *
     * @param fileName 要删除的目录或文件
     */
    public static void deleteDir(String fileName, String ext, boolean showLog) {
        // Delegates to the recursive deleteFile; ext limits deletion to files ending in "." + ext,
        // and null deletes every file.
        File file = new File(fileName);
        deleteFile(file, ext, showLog);
    }
    /**
     * 删除文件，若为目录则递归删除其下的文件
     *
     * @param file 要删除的文件或目录
     */
    private static void deleteFile(File file, String ext, boolean showLog) {
        // Removes files only: folders are descended into but not deleted, so the folder tree stays
        // even when emptied. A missing path is logged whatever showLog says; per-file results are
        // logged only with showLog.
        if(!file.exists()) {
            ISLog.Log("FileUtil", "文件或目录不存在");
        }else if(file.isFile()) {
            // The extension check is a case-sensitive suffix of the name: ext "log" deletes
            // "a.log" but keeps "a.LOG".
            if (ext != null && !file.getName().endsWith("."+ext)) {
                return;
            }
            if (file.delete()) {
                if (showLog) {
                    ISLog.Log("FileUtil", "删除单个文件" + file.getName() + "成功！");
                }
            } else {
                if (showLog) {
                    ISLog.Log("FileUtil", "删除单个文件" + file.getName() + "失败！");
                }
            }
        } else if(file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the folder cannot be read; this branch then ends without
            // deleting anything.
            if(files == null) {
                return;
            }
            for(File f: files) {
                deleteFile(f, ext, showLog);
            }
        }
    }

    /**
     * 获取当前Java文件的jar包名称
     * @param cls - 当前的Java文件
     * @return 当前的jar包名称，不含扩展名 如：001
     */
    public static String getJarFileName(Class<?> cls) {
        if(cls == null) return null;
        // URL.getFile returns the path in URL form, so characters such as spaces stay
        // percent-encoded in the result.
        String jar = cls.getProtectionDomain().getCodeSource().getLocation().getFile();
        int ext = jar.lastIndexOf(".jar");
        int dir = jar.lastIndexOf("/");
        // Takes the text between the last "/" and the last ".jar": "/opt/lib/app-1.0.jar" gives
        // "app-1.0". The location must end in a jar name for these substring bounds to be valid.
        return jar.substring(dir + 1, ext);
    }


    /**
     * 遍历目录下的文件路径
     * @param after
     * @return
     */
    public static List<String> findLastModifiedList(String path, final Date after) {
        // Collects paths of files under path, at any depth, modified strictly after the given
        // date; folders are not tested because no folder callback is passed. A missing path gives
        // an empty list.
        List<String> re = new ArrayList<>();
        iteratorDirectory(path, new FileUtils.FileAccessory() {
            @Override
            public Object doFileAccessary(File file) {
                if(file != null && file.lastModified() > after.getTime()) {
                    re.add(file.getPath());
                }
                return null;
            }
        }, null);
        return re;
    }
    /**
     * after is in milliseconds since the epoch, as File.lastModified returns; 0 or less returns
     * every file.
     */
    public static List<File> findLastModifiedList(String basePath, long after) {
        return dofindFileInDir(basePath, null, after);
    }
    /**
     * targetFn is a comma list in which each item is an exact file name or, when it starts with a
     * dot, a name suffix: "pom.xml,.json" finds files named pom.xml plus every .json file.
     */
    public static List<File> findFilesInDir(String basePath, String targetFn) {
        return dofindFileInDir(basePath, targetFn, -1);
    }
    /**
     * Each file is added at most once, on its first matching condition. A positive after keeps
     * only files modified strictly later, while 0 or less keeps all. A null destFile matches every
     * file; empty conditions are skipped.
     */
    private static List<File> dofindFileInDir(String basePath, final String destFile, final long after) {
        final List<File> results = new ArrayList<>();
        // A null destFile becomes one null condition, which the loop below treats as match-all.
        final String[] conds = destFile==null? new String[] {null}:destFile.split(",");
        iteratorDirectory(basePath, new FileAccessory() {
            @Override
            public Object doFileAccessary(File file) {
                // The time filter runs before the name tests, so a file that is too old is never
                // added, whatever its name.
                if(after>0 && file.lastModified() <= after) {
                    return null;
                }
                String fn = file.getName();
                for(String ext: conds) {
                    if(ext!=null && ext.isEmpty()) continue;
                    // A condition starting with "." is a suffix test; any other is an exact,
                    // case-sensitive name test. With "pom.xml,.json", "app.json" fails the first
                    // and matches the second, and "pom.xml" matches the first and stops there.
                    if(ext==null || (ext.charAt(0)=='.' && fn.endsWith(ext)) ||
                            (ext.charAt(0) != '.' && fn.equals(ext))) {
                        results.add(file);
                        // Returning right after the add keeps a file matched by several conditions
                        // from being listed twice; the walker ignores the returned value.
                        return file;
                    }
                }
                return null;
            }
        }, null);
        return results;
    }
    public static List<File> findFileWithExtInDir(String basePath, String ext, long after) {
        // Adds the leading dot, so "json" becomes the suffix condition ".json"; "json,xml" would
        // give ".json" and "xml", and the second is then an exact-name test.
        return dofindFileInDir(basePath, "."+ext, after);
    }
    /**
     * Everything before the last host separator: "a/b/c.txt" gives "a/b" on Unix. A bare name, an
     * empty or null string, or "/c.txt" gives "".
     */
    public static String getDirname(String strFilename) {
        if(strFilename == null || strFilename.isEmpty()) {
            return "";
        }
        int slashIdx = strFilename.lastIndexOf(File.separator);
        if(slashIdx < 0) {
            return "";
        }
        return strFilename.substring(0, slashIdx);
    }

    /**
     * Entry point of the recursive walk. For a folder, files go to fileAccess, filtered by
     * destFile when one is given, and each subfolder goes to dirAccess after its own contents,
     * with the root last of all. For a plain file, fileAccess is called only when its name passes
     * the filter. Returns false only when path does not exist.
     */
    public static boolean iteratorDirectory(String path, String destFile, FileAccessory fileAccess, FileAccessory dirAccess) {
        File file = new File(path);
        // destFile is a comma list of exact file names; unlike dofindFileInDir there is no suffix
        // form here, and null means every file.
        String[] fs = destFile==null? new String[] {null}:destFile.split(",");
        if (file.exists()) {
            if (file.isDirectory()) {
                doDirectoryAccess(file, destFile, fileAccess, dirAccess);
                if(dirAccess != null) dirAccess.doFileAccessary(file);
            } else {
                if(fileAccess!= null) {
                    for(String s: fs) {
                        if(s == null || s.equals(file.getName())) {
                            fileAccess.doFileAccessary(file);
                            break;
                        }
                    }
                }
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * 遍历执行下一级子目录
     * @param path
     * @param dirAccess
     */
    public static void listSubDirs(String path, FileUtils.FileAccessory dirAccess) {
        // Visits only direct subfolders, without recursion and without path itself; a missing,
        // empty or unreadable path does nothing.
        if(dirAccess == null) return;
        File file = new File(path);
        File[] flist = file.listFiles();
        if (flist == null || flist.length == 0) return;
        // 获取访问目录文件
        for (File f : flist) {
            if (f.isDirectory()) {
                dirAccess.doFileAccessary(f);
            }
        }
    }

    /**
     * 遍历执行下一级子文件
     * @param path
     * @param fileAccessor
     */
    public static void listDirFiles(String path, FileUtils.FileAccessory fileAccessor) {
        // Visits only direct children that are regular files; subfolders and their contents are
        // not visited.
        if(fileAccessor == null) return;
        File file = new File(path);
        File[] flist = file.listFiles();
        if (flist == null || flist.length == 0) return;
        // 获取访问目录文件
        for (File f : flist) {
            if (f.isFile()) {
                fileAccessor.doFileAccessary(f);
            }
        }
    }

    /**
     * Walk with no name filter.
     */
    public static void iteratorDirectory(String path, FileAccessory fileAccess, FileAccessory dirAccess) {
        iteratorDirectory(path, null, fileAccess, dirAccess);
    }
    /**
     * Unfiltered form of the recursion: each folder is walked before dirAccess sees it, giving
     * post-order callbacks, and siblings come in whatever order listFiles returns.
     */
    private static void doDirectoryAccess(File file, FileAccessory fileAccess, FileAccessory dirAccess) {
        File[] flist = file.listFiles();
        if (flist == null || flist.length == 0) return;
        // 获取访问目录文件
        for (File f : flist) {
            if (f.isDirectory()) {
                doDirectoryAccess(f, fileAccess, dirAccess);
                if(dirAccess != null) dirAccess.doFileAccessary(f);
            } else {
                if(fileAccess!= null) fileAccess.doFileAccessary(f);
            }
        }
    }

    private static void doDirectoryAccess(File file, String destFile, FileAccessory fileAccess, FileAccessory dirAccess) {
        File[] flist = file.listFiles();
        // The filter is split again at every level; a name must equal one listed name exactly.
        String[] fs = destFile==null? new String[] {null}:destFile.split(",");
        if(flist == null || flist.length == 0) return;
        // 获取访问目录文件
        for (File f : flist) {
            // Every entry that is not a directory takes the file branch, not only regular files.
            if (!f.isDirectory()) {
                if(fileAccess!= null) {
                    for(String s: fs) {
                        if(s == null || s.equals(f.getName())) {
                            fileAccess.doFileAccessary(f);
                            break;
                        }
                    }
                }
            } else {
                // Recursing first and calling dirAccess afterwards means a folder is reported only
                // after all its contents were handled.
                doDirectoryAccess(f, destFile, fileAccess, dirAccess);
                if(dirAccess != null) dirAccess.doFileAccessary(f);
            }
        }
    }

    /**
     * 将临时文件的内容追加到目标文件末尾
     *
     * @param outPath 目标目录
     * @param dFile 目标文件名
     * @param tempFile 临时文件
     * @throws IOException
     */
    public static void randomAccessFile(String outPath, String dFile, File tempFile) throws IOException {
        RandomAccessFile raFile = null;
        BufferedInputStream inputStream = null;
        try {
            File dirFile = new File(outPath);
            // Creates the target folder, with any missing parents, before the file is opened.
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                dirFile.mkdirs();
            }
            // outPath and dFile are joined without a separator, so outPath must end with one:
            // "/data/" and "a.bin" give "/data/a.bin".
            File destFile = new File(outPath + dFile);
            raFile = new RandomAccessFile(destFile, "rw");
            // "rw" creates the file when needed, and seeking to its length turns every write into
            // an append, so repeated calls with successive parts build the file in call order.
            raFile.seek(raFile.length());
            inputStream = new BufferedInputStream(new FileInputStream(tempFile));
            byte[] buf = new byte[1024];
            int length = 0;
            // Copies in reads of up to 1024 bytes until end of stream; a read may return fewer
            // bytes, so only length bytes are written each time.
            while ((length = inputStream.read(buf)) != -1) {
                raFile.write(buf, 0, length);
            }
        } catch (Exception e) {
            // Any failure, runtime ones included, is rethrown as an IOException carrying only the
            // message, so the original type and stack are not kept.
            throw new IOException(e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (raFile != null) {
                    raFile.close();
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
    }
    /**
     * Copies with overwrite and copyEmptyDir false, discarding the result.
     */
    public static void copyAllResourceFiles(Class<?> cls, final String ext, final String selectDir, final String destPath) {
        copyAllResourceFile(cls, ext, selectDir, destPath, true, false);
    }
    /**
     * Existing destination files are kept.
     */
    public static boolean copyAllResourceFilesIfNotExists(Class<?> cls, final String ext, final String selectDir, final String destPath) {
        return copyAllResourceFile(cls, ext, selectDir, destPath, false, false);
    }
    public static boolean copyAllResourceFilesOverlap(Class<?> cls, String ext, String selectDir, String destPath) {
        return copyAllResourceFile(cls, ext, selectDir, destPath, true, false);
    }
    /**
     * This and the overwrite variant below pass copyEmptyDir true; the other wrappers pass false.
     */
    public static boolean copyAllResourceFilesIfNotExistsWithEmptyDir(Class<?> cls, final String ext, final String selectDir, final String destPath) {
        return copyAllResourceFile(cls, ext, selectDir, destPath, false, true);
    }
    public static boolean copyAllResourceFilesOverlapWithEmptyDir(Class<?> cls, String ext, String selectDir, String destPath) {
        return copyAllResourceFile(cls, ext, selectDir, destPath, true, true);
    }
    /**
     * Reads a text entry from the jar holding cls, decoding with the platform default charset
     * because the reader is built without one. A missing entry gives null. A failure to open or
     * read, including a code source that is a folder rather than a jar, is printed and yields the
     * text read so far, usually "".
     */
    public static String readResourceJsonFile(Class<?> cls, String jsonFn) {
        StringBuilder fc = new StringBuilder();
        // The location URL is decoded, so a path with spaces or non-ASCII characters is found.
        String jar = new File(URI.create(cls.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();
        InputStream inputStream = null;
        JarFile jf = null;
        BufferedReader br = null;
        try {
            jf = new JarFile(jar);
            JarEntry fileEntry = jf.getJarEntry(jsonFn);
            if (fileEntry == null) return null;
            inputStream = jf.getInputStream(fileEntry);
            br = new BufferedReader(new InputStreamReader(inputStream));
            char[] buff = new char[1024];
            int len;
            while((len = br.read(buff, 0, 1024))!= -1) {
                fc.append(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The jar and the entry stream are closed here whatever happened above.
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fc.toString();
    }
    /**
     * 将jar包(或类目录)中selectDir下指定后缀的资源复制到tmpPath
     * @param cls - 用于定位jar包或类目录的类
     * @param tmpPath - 复制的目标目录
     * @param overCopy - 是否覆盖已存在的文件
     * @return
     */
    protected static boolean copyAllResourceFile(Class<?> cls, final String ext, final String selectDir, final String tmpPath, boolean overCopy, boolean copyEmptyDir) {
        // The code source of cls is either a jar file or a class folder, and its decoded path
        // picks the branch. A code source that does not exist counts as success: true, with
        // nothing copied.
        String jar = new File(URI.create(cls.getProtectionDomain().getCodeSource().getLocation().toString())).getAbsolutePath();
        File f = new File(jar);
        if(!f.exists()) return true;
        if(f.isFile()) {
            // Writes each entry the jar walk offers into tmpPath under the name the walk passes.
            StreamAccessory fileCopyAccessor = new StreamAccessory() {
                private boolean mbCopied = false;
                @Override
                public Object doStreamAccessary(String resname, InputStream stream) {
                    InputStream br = null;
                    OutputStream writer = null;
                    try {
                        br = stream;
                        // The walk passes the entry name with the selected folder cut off but the
                        // slash before the file name kept, e.g. "/a.json" for "conf/a.json". The
                        // joined name then has a doubled slash, which java.io.File collapses into
                        // one.
                        String destName = tmpPath.concat("/").concat(resname);
                        // With overCopy false an existing file is left as it is; this early return
                        // still passes through finally.
                        if(!overCopy && new File(destName).exists()) return null;
                        File f = openCreateFile(destName);
                        // openCreateFile returns null when the file could not be created; the
                        // entry is then skipped.
                        if(f == null) return null;
                        // Bytes are copied as they are, so binary resources stay intact.
                        writer = new FileOutputStream(f, false);
                        byte[] buff = new byte[1024];
                        int len;
                        while ((len = br.read(buff, 0, 1024)) != -1) {
                            writer.write(buff, 0, len);
                        }
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closing the entry stream here, whatever the outcome, releases each
                        // stream as soon as it is handled.
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Set in finally, so the flag turns true once any matching entry has been
                        // offered, whether it was written, skipped as existing, or failed.
                        mbCopied = true;
                    }
                    return null;
                }

                @Override
                public Object getAccessResult() {
                    return mbCopied;
                }
            };
            // The walk's own success flag is not used; the result is the accessor's flag, so a jar
            // with no matching entry returns false.
            iteratorResourceFileStream(jar, ext, selectDir, fileCopyAccessor);
            return (Boolean)fileCopyAccessor.getAccessResult();
        } else if(f.isDirectory()){
            // A class folder reuses copyFiles from the selected subfolder with the same ext and
            // overCopy rules. The result is true only when at least one file was copied, so a run
            // in which every file already exists returns false.
            return copyFiles(contactPath(jar, selectDir), tmpPath, ext, false, overCopy, null) > 0;
        }
        return false;
    }

    /**
     * 对资源访问进行准入接受
     */
    public interface StreamAccessory {
        Object doStreamAccessary(String filename, InputStream stream);
        default Object getAccessResult() { return null; }
    }
    /**
     * Offers to fileAccess every jar entry whose lower-cased name contains "." + ext and, when
     * selectDir is given, whose folder equals it. A path that is not an existing file returns true
     * without visiting anything; an IOException is printed and gives false.
     */
    public static boolean iteratorResourceFileStream(String jar, String ext, String selectDir, StreamAccessory fileAccess) {
        JarFile jf = null;
        boolean succ = false;
        InputStream inputStream = null;
        try {
            File f = new File(jar);
            if(!f.isFile() || !f.exists()) {
                return true;
            }
            jf = new JarFile(jar);
            Enumeration<JarEntry> es = jf.entries();
            if(es == null) return false;
            while (es.hasMoreElements()) {
                JarEntry fileEntry = es.nextElement();
                String resname = fileEntry.getName();
                // Folder part of the entry name without its trailing slash: "conf/app/a.json"
                // gives "conf/app", and a root entry "a.json" gives "", so root entries match only
                // selectDir "" or null.
                String respath = resname.substring(0, resname.lastIndexOf("/")+1);
                respath = respath.endsWith("/")? respath.substring(0, respath.length()-1): respath;
                // selectDir must equal the folder exactly, so entries in deeper folders are left
                // out. With selectDir null every folder matches, and because the folder is cut
                // from the passed name, same-named files from different folders reach the callback
                // under the same name.
                if (resname.toLowerCase().lastIndexOf("." + ext) != -1 && (selectDir==null || respath.equals(selectDir))) {
                    // Each match opens a new stream into the same variable, and finally closes
                    // only the last one, so each stream handed to the callback is the callback's
                    // to close.
                    inputStream = jf.getInputStream(fileEntry);
                    if (fileAccess != null) fileAccess.doStreamAccessary(resname.substring(respath.length()), inputStream);
                }
            }
            succ = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return succ;
    }

    /**
     * Returns the File, creating missing parent folders and an empty file when it does not exist
     * yet; an existing file is returned untouched, with its content. An IOException from
     * createNewFile yields null, which callers have to check.
     */
    public static File openCreateFile(String path) {
        File f = new File(path);
        if(!f.exists()) {
            String parent = f.getParent();
            if(StringUtils.isValidStr(parent)) {
                File fDir = new File(f.getParent());
                if(!fDir.exists()) {
                    fDir.mkdirs();
                }
            }
            try {
                if(!f.exists()) f.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return f;
    }
    /**
     * Creates each comma-separated folder under nodeRootPath when missing, parents included: root
     * "/srv" with "data,logs" gives /srv/data and /srv/logs. The mkdirs results are not checked,
     * and null input does nothing.
     */
    public static void checkPathExists(String nodeRootPath, String pathListStr) {
        if(nodeRootPath == null || pathListStr == null) return;
        String[] pathList = pathListStr.split(",");
        File dataDir = null;
        for(String path: pathList) {
            dataDir = new File(nodeRootPath + File.separator + path);
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
        }
    }
    /**
     * Single-path form: creates the folder and any missing parents.
     */
    public static void checkPathExists(String checkPath) {
        if(checkPath == null) return;
        File dataDir = new File(checkPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }
    /**
     * Read buffer size used by unpackFromZip.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Extracts every entry of the zip under dirName, creating the target folder first. Entry names
     * come from a sequential ZipInputStream scan, while the bytes are read through the ZipFile
     * view of the same entry. Files are created with CREATE_NEW, so an existing file throws
     * FileAlreadyExistsException; like any IOException it is printed and ends the unpack, and
     * files written before it stay.
     */
    public static void unpackFromZip(String zipFileName, String dirName) {
        Path file = Paths.get(zipFileName);
        Path targetDir = Paths.get(dirName);
        try {
            if (!Files.exists(targetDir)) {
                Files.createDirectories(targetDir);
            }
            // This ZipFile is closed in the finally of the inner try, once the stream scan ends.
            ZipFile zipFile = new ZipFile(file.toFile());
            try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(file))) {
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String entryName = zipEntry.getName();
                    Path entryFile = targetDir.resolve(entryName);
                    // skip entries that would be written outside the target directory
                    if (!entryFile.normalize().startsWith(targetDir.normalize())) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        if (!Files.isDirectory(entryFile)) {
                            Files.createDirectories(entryFile);
                        }
                    } else {
                        // Parent folders are created for every file entry, so archives without
                        // separate folder entries still unpack.
                        Files.createDirectories(entryFile.getParent());
                        try (InputStream zipEntryInputStream = zipFile.getInputStream(zipEntry)) {
                            try (OutputStream fileOutputStream = Files.newOutputStream(entryFile, StandardOpenOption.CREATE_NEW)) {
                                byte[] buffer = new byte[BUFFER_SIZE];
                                int length = 0;
                                while ((length = zipEntryInputStream.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, length);
                                }
                                fileOutputStream.flush();
                            }
                        }
                    }
                }
            } finally {
                zipFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each path that is not a folder into a new zip as a top-level entry named by its file
     * name only, so folder structure is not kept. Two inputs with the same name make putNextEntry
     * throw a ZipException for the duplicate entry. CREATE_NEW makes the call fail when zipFile
     * already exists. Errors reach the caller after the streams are closed.
     */
    public static void packFileToZip(Path[] files, Path zipFile) throws IOException {
        OutputStream outputStream = Files.newOutputStream(zipFile, StandardOpenOption.CREATE_NEW);
        ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
        try {
            for (Path file : files) {
                if (Files.isDirectory(file)) {
                    continue;
                }
                try (InputStream inputStream = Files.newInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(file.getFileName().toString());
                    // putNextEntry closes any entry still open, so only the last entry needs the
                    // closeEntry after the loop.
                    zipOutputStream.putNextEntry(zipEntry);
                    int len = 0;
                    byte[] buffer = new byte[10240];
                    // Reads in chunks of up to 10240 bytes; read returns -1 at end of stream,
                    // which the > 0 test also stops on.
                    while ((len = inputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                    zipOutputStream.flush();
                }
            }
            zipOutputStream.closeEntry();
        } finally {
            // Closing the zip stream finishes the archive; the raw stream is closed after it.
            zipOutputStream.close();
            outputStream.close();
        }
    }
    /**
     * Log tag used when appendJsonFileToData meets a duplicate name.
     */
    private static String logKey = "FileUtils";

    /**
     * JSON object text that maps dotted, lower-case extensions to MIME types, parsed into gmMime
     * on the first content-type lookup. Lookups use the key exactly as built, so an entry added
     * here has to keep the same ".ext" form, and the text has to stay valid JSON with a comma
     * between entries.
     */
    private static String VALS_SUPPORTED_FILES = "{ \".323\":\"text/h323\" ,\n" +
    "  \".3gp\":\"video/3gpp\" ,\n" +
    "  \".aab\":\"application/x-authoware-bin\" ,\n" +
    "  \".aam\":\"application/x-authoware-map\" ,\n" +
    "  \".aas\":\"application/x-authoware-seg\" ,\n" +
    "  \".acx\":\"application/internet-property-stream\" ,\n" +
    "  \".ai\":\"application/postscript\" ,\n" +
    "  \".aif\":\"audio/x-aiff\" ,\n" +
    "  \".aifc\":\"audio/x-aiff\" ,\n" +
    "  \".aiff\":\"audio/x-aiff\" ,\n" +
    "  \".als\":\"audio/X-Alpha5\" ,\n" +
    "  \".amc\":\"application/x-mpeg\" ,\n" +
    "  \".ani\":\"application/octet-stream\" ,\n" +
    "  \".apk\":\"application/vnd.android.package-archive\" ,\n" +
    "  \".asc\":\"text/plain\" ,\n" +
    "  \".asd\":\"application/astound\" ,\n" +
    "  \".asf\":\"video/x-ms-asf\" ,\n" +
    "  \".asn\":\"application/astound\" ,\n" +
    "  \".asp\":\"application/x-asap\" ,\n" +
    "  \".asr\":\"video/x-ms-asf\" ,\n" +
    "  \".asx\":\"video/x-ms-asf\" ,\n" +
    "  \".au\":\"audio/basic\" ,\n" +
    "  \".avb\":\"application/octet-stream\" ,\n" +
    "  \".avi\":\"video/x-msvideo\" ,\n" +
    "  \".awb\":\"audio/amr-wb\" ,\n" +
    "  \".axs\":\"application/olescript\" ,\n" +
    "  \".bas\":\"text/plain\" ,\n" +
    "  \".bcpio\":\"application/x-bcpio\" ,\n" +
    "  \".bin \":\"application/octet-stream\" ,\n" +
    "  \".bld\":\"application/bld\" ,\n" +
    "  \".bld2\":\"application/bld2\" ,\n" +
    "  \".bmp\":\"image/bmp\" ,\n" +
    "  \".bpk\":\"application/octet-stream\" ,\n" +
    "  \".bz2\":\"application/x-bzip2\" ,\n" +
    "  \".c\":\"text/plain\" ,\n" +
    "  \".cal\":\"image/x-cals\" ,\n" +
    "  \".cat\":\"application/vnd.ms-pkiseccat\" ,\n" +
    "  \".ccn\":\"application/x-cnc\" ,\n" +
    "  \".cco\":\"application/x-cocoa\" ,\n" +
    "  \".cdf\":\"application/x-cdf\" ,\n" +
    "  \".cer\":\"application/x-x509-ca-cert\" ,\n" +
    "  \".cgi\":\"magnus-internal/cgi\" ,\n" +
    "  \".chat\":\"application/x-chat\" ,\n" +
    "  \".class\":\"application/octet-stream\" ,\n" +
    "  \".clp\":\"application/x-msclip\" ,\n" +
    "  \".cmx\":\"image/x-cmx\" ,\n" +
    "  \".co\":\"application/x-cult3d-object\" ,\n" +
    "  \".cod\":\"image/cis-cod\" ,\n" +
    "  \".conf\":\"text/plain\" ,\n" +
    "  \".cpio\":\"application/x-cpio\" ,\n" +
    "  \".cpp\":\"text/plain\" ,\n" +
    "  \".cpt\":\"application/mac-compactpro\" ,\n" +
    "  \".crd\":\"application/x-mscardfile\" ,\n" +
    "  \".crl\":\"application/pkix-crl\" ,\n" +
    "  \".crt\":\"application/x-x509-ca-cert\" ,\n" +
    "  \".csh\":\"application/x-csh\" ,\n" +
    "  \".csm\":\"chemical/x-csml\" ,\n" +
    "  \".csml\":\"chemical/x-csml\" ,\n" +
    "  \".css\":\"text/css\" ,\n" +
    "  \".cur\":\"application/octet-stream\" ,\n" +
    "  \".dcm\":\"x-lml/x-evm\" ,\n" +
    "  \".dcr\":\"application/x-director\" ,\n" +
    "  \".dcx\":\"image/x-dcx\" ,\n" +
    "  \".der\":\"application/x-x509-ca-cert\" ,\n" +
    "  \".dhtml\":\"text/html\" ,\n" +
    "  \".dir\":\"application/x-director\" ,\n" +
    "  \".dll\":\"application/x-msdownload\" ,\n" +
    "  \".dmg\":\"application/octet-stream\" ,\n" +
    "  \".dms\":\"application/octet-stream\" ,\n" +
    "  \".doc\":\"application/msword\" ,\n" +
    "  \".docx\":\"application/vnd.openxmlformats-officedocument.wordprocessingml.document\" ,\n" +
    "  \".dot\":\"application/msword\" ,\n" +
    "  \".dvi\":\"application/x-dvi\" ,\n" +
    "  \".dwf\":\"drawing/x-dwf\" ,\n" +
    "  \".dwg\":\"application/x-autocad\" ,\n" +
    "  \".dxf\":\"application/x-autocad\" ,\n" +
    "  \".dxr\":\"application/x-director\" ,\n" +
    "  \".ebk\":\"application/x-expandedbook\" ,\n" +
    "  \".emb\":\"chemical/x-embl-dl-nucleotide\" ,\n" +
    "  \".embl\":\"chemical/x-embl-dl-nucleotide\" ,\n" +
    "  \".eps\":\"application/postscript\" ,\n" +
    "  \".epub\":\"application/epub+zip\" ,\n" +
    "  \".eri\":\"image/x-eri\" ,\n" +
    "  \".es\":\"audio/echospeech\" ,\n" +
    "  \".esl\":\"audio/echospeech\" ,\n" +
    "  \".etc\":\"application/x-earthtime\" ,\n" +
    "  \".etx\":\"text/x-setext\" ,\n" +
    "  \".evm\":\"x-lml/x-evm\" ,\n" +
    "  \".evy\":\"application/envoy\" ,\n" +
    "  \".exe\":\"application/octet-stream\" ,\n" +
    "  \".fh4\":\"image/x-freehand\" ,\n" +
    "  \".fh5\":\"image/x-freehand\" ,\n" +
    "  \".fhc\":\"image/x-freehand\" ,\n" +
    "  \".fif\":\"application/fractals\" ,\n" +
    "  \".flr\":\"x-world/x-vrml\" ,\n" +
    "  \".flv\":\"flv-application/octet-stream\" ,\n" +
    "  \".fm\":\"application/x-maker\" ,\n" +
    "  \".fpx\":\"image/x-fpx\" ,\n" +
    "  \".fvi\":\"video/isivideo\" ,\n" +
    "  \".gau\":\"chemical/x-gaussian-input\" ,\n" +
    "  \".gca\":\"application/x-gca-compressed\" ,\n" +
    "  \".gdb\":\"x-lml/x-gdb\" ,\n" +
    "  \".gif\":\"image/gif\" ,\n" +
    "  \".gps\":\"application/x-gps\" ,\n" +
    "  \".gtar\":\"application/x-gtar\" ,\n" +
    "  \".gz\":\"application/x-gzip\" ,\n" +
    "  \".h\":\"text/plain\" ,\n" +
    "  \".hdf\":\"application/x-hdf\" ,\n" +
    "  \".hdm\":\"text/x-hdml\" ,\n" +
    "  \".hdml\":\"text/x-hdml\" ,\n" +
    "  \".hlp\":\"application/winhlp\" ,\n" +
    "  \".hqx\":\"application/mac-binhex40\" ,\n" +
    "  \".hta\":\"application/hta\" ,\n" +
    "  \".htc\":\"text/x-component\" ,\n" +
    "  \".htm\":\"text/html\" ,\n" +
    "  \".html\":\"text/html\" ,\n" +
    "  \".hts\":\"text/html\" ,\n" +
    "  \".htt\":\"text/webviewhtml\" ,\n" +
    "  \".ice\":\"x-conference/x-cooltalk\" ,\n" +
    "  \".ico\":\"image/x-icon\" ,\n" +
    "  \".ief\":\"image/ief\" ,\n" +
    "  \".ifm\":\"image/gif\" ,\n" +
    "  \".ifs\":\"image/ifs\" ,\n" +
    "  \".iii\":\"application/x-iphone\" ,\n" +
    "  \".imy\":\"audio/melody\" ,\n" +
    "  \".ins\":\"application/x-internet-signup\" ,\n" +
    "  \".ips\":\"application/x-ipscript\" ,\n" +
    "  \".ipx\":\"application/x-ipix\" ,\n" +
    "  \".isp\":\"application/x-internet-signup\" ,\n" +
    "  \".it\":\"audio/x-mod\" ,\n" +
    "  \".itz\":\"audio/x-mod\" ,\n" +
    "  \".ivr\":\"i-world/i-vrml\" ,\n" +
    "  \".j2k\":\"image/j2k\" ,\n" +
    "  \".jad\":\"text/vnd.sun.j2me.app-descriptor\" ,\n" +
    "  \".jam\":\"application/x-jam\" ,\n" +
    "  \".jar\":\"application/java-archive\" ,\n" +
    "  \".java\":\"text/plain\" ,\n" +
    "  \".jfif\":\"image/pipeg\" ,\n" +
    "  \".jnlp\":\"application/x-java-jnlp-file\" ,\n" +
    "  \".jpe\":\"image/jpeg\" ,\n" +
    "  \".jpeg\":\"image/jpeg\" ,\n" +
    "  \".jpg\":\"image/jpeg\" ,\n" +
    "  \".jpz\":\"image/jpeg\" ,\n" +
    "  \".js\":\"application/x-javascript\" ,\n" +
    "  \".jwc\":\"application/jwc\" ,\n" +
    "  \".kjx\":\"application/x-kjx\" ,\n" +
    "  \".lak\":\"x-lml/x-lak\" ,\n" +
    "  \".latex\":\"application/x-latex\" ,\n" +
    "  \".lcc\":\"application/fastman\" ,\n" +
    "  \".lcl\":\"application/x-digitalloca\" ,\n" +
    "  \".lcr\":\"application/x-digitalloca\" ,\n" +
    "  \".lgh\":\"application/lgh\" ,\n" +
    "  \".lha\":\"application/octet-stream\" ,\n" +
    "  \".lml\":\"x-lml/x-lml\" ,\n" +
    "  \".lmlpack\":\"x-lml/x-lmlpack\" ,\n" +
    "  \".log\":\"text/plain\" ,\n" +
    "  \".lsf\":\"video/x-la-asf\" ,\n" +
    "  \".lsx\":\"video/x-la-asf\" ,\n" +
    "  \".lzh\":\"application/octet-stream\" ,\n" +
    "  \".m13\":\"application/x-msmediaview\" ,\n" +
    "  \".m14\":\"application/x-msmediaview\" ,\n" +
    "  \".m15\":\"audio/x-mod\" ,\n" +
    "  \".m3u\":\"audio/x-mpegurl\" ,\n" +
    "  \".m3url\":\"audio/x-mpegurl\" ,\n" +
    "  \".m4a\":\"audio/mp4a-latm\" ,\n" +
    "  \".m4b\":\"audio/mp4a-latm\" ,\n" +
    "  \".m4p\":\"audio/mp4a-latm\" ,\n" +
    "  \".m4u\":\"video/vnd.mpegurl\" ,\n" +
    "  \".m4v\":\"video/x-m4v\" ,\n" +
    "  \".ma1\":\"audio/ma1\" ,\n" +
    "  \".ma2\":\"audio/ma2\" ,\n" +
    "  \".ma3\":\"audio/ma3\" ,\n" +
    "  \".ma5\":\"audio/ma5\" ,\n" +
    "  \".man\":\"application/x-troff-man\" ,\n" +
    "  \".map\":\"magnus-internal/imagemap\" ,\n" +
    "  \".mbd\":\"application/mbedlet\" ,\n" +
    "  \".mct\":\"application/x-mascot\" ,\n" +
    "  \".mdb\":\"application/x-msaccess\" ,\n" +
    "  \".mdz\":\"audio/x-mod\" ,\n" +
    "  \".me\":\"application/x-troff-me\" ,\n" +
    "  \".mel\":\"text/x-vmel\" ,\n" +
    "  \".mht\":\"message/rfc822\" ,\n" +
    "  \".mhtml\":\"message/rfc822\" ,\n" +
    "  \".mi\":\"application/x-mif\" ,\n" +
    "  \".mid\":\"audio/mid\" ,\n" +
    "  \".midi\":\"audio/midi\" ,\n" +
    "  \".mif\":\"application/x-mif\" ,\n" +
    "  \".mil\":\"image/x-cals\" ,\n" +
    "  \".mio\":\"audio/x-mio\" ,\n" +
    "  \".mmf\":\"application/x-skt-lbs\" ,\n" +
    "  \".mng\":\"video/x-mng\" ,\n" +
    "  \".mny\":\"application/x-msmoney\" ,\n" +
    "  \".moc\":\"application/x-mocha\" ,\n" +
    "  \".mocha\":\"application/x-mocha\" ,\n" +
    "  \".mod\":\"audio/x-mod\" ,\n" +
    "  \".mof\":\"application/x-yumekara\" ,\n" +
    "  \".mol\":\"chemical/x-mdl-molfile\" ,\n" +
    "  \".mop\":\"chemical/x-mopac-input\" ,\n" +
    "  \".mov\":\"video/quicktime\" ,\n" +
    "  \".movie\":\"video/x-sgi-movie\" ,\n" +
    "  \".mp2\":\"video/mpeg\" ,\n" +
    "  \".mp3\":\"audio/mpeg\" ,\n" +
    "  \".mp4\":\"video/mp4\" ,\n" +
    "  \".mpa\":\"video/mpeg\" ,\n" +
    "  \".mpc\":\"application/vnd.mpohun.certificate\" ,\n" +
    "  \".mpe\":\"video/mpeg\" ,\n" +
    "  \".mpeg\":\"video/mpeg\" ,\n" +
    "  \".mpg\":\"video/mpeg\" ,\n" +
    "  \".mpg4\":\"video/mp4\" ,\n" +
    "  \".mpga\":\"audio/mpeg\" ,\n" +
    "  \".mpn\":\"application/vnd.mophun.application\" ,\n" +
    "  \".mpp\":\"application/vnd.ms-project\" ,\n" +
    "  \".mps\":\"application/x-mapserver\" ,\n" +
    "  \".mpv2\":\"video/mpeg\" ,\n" +
    "  \".mrl\":\"text/x-mrml\" ,\n" +
    "  \".mrm\":\"application/x-mrm\" ,\n" +
    "  \".ms\":\"application/x-troff-ms\" ,\n" +
    "  \".msg\":\"application/vnd.ms-outlook\" ,\n" +
    "  \".mts\":\"application/metastream\" ,\n" +
    "  \".mtx\":\"application/metastream\" ,\n" +
    "  \".mtz\":\"application/metastream\" ,\n" +
    "  \".mvb\":\"application/x-msmediaview\" ,\n" +
    "  \".mzv\":\"application/metastream\" ,\n" +
    "  \".nar\":\"application/zip\" ,\n" +
    "  \".nbmp\":\"image/nbmp\" ,\n" +
    "  \".nc\":\"application/x-netcdf\" ,\n" +
    "  \".ndb\":\"x-lml/x-ndb\" ,\n" +
    "  \".ndwn\":\"application/ndwn\" ,\n" +
    "  \".nif\":\"application/x-nif\" ,\n" +
    "  \".nmz\":\"application/x-scream\" ,\n" +
    "  \".nokia-op-logo\":\"image/vnd.nok-oplogo-color\" ,\n" +
    "  \".npx\":\"application/x-netfpx\" ,\n" +
    "  \".nsnd\":\"audio/nsnd\" ,\n" +
    "  \".nva\":\"application/x-neva1\" ,\n" +
    "  \".nws\":\"message/rfc822\" ,\n" +
    "  \".oda\":\"application/oda\" ,\n" +
    "  \".ogg\":\"audio/ogg\" ,\n" +
    "  \".oom\":\"application/x-AtlasMate-Plugin\" ,\n" +
    "  \".p10\":\"application/pkcs10\" ,\n" +
    "  \".p12\":\"application/x-pkcs12\" ,\n" +
    "  \".p7b\":\"application/x-pkcs7-certificates\" ,\n" +
    "  \".p7c\":\"application/x-pkcs7-mime\" ,\n" +
    "  \".p7m\":\"application/x-pkcs7-mime\" ,\n" +
    "  \".p7r\":\"application/x-pkcs7-certreqresp\" ,\n" +
    "  \".p7s\":\"application/x-pkcs7-signature\" ,\n" +
    "  \".pac\":\"audio/x-pac\" ,\n" +
    "  \".pae\":\"audio/x-epac\" ,\n" +
    "  \".pan\":\"application/x-pan\" ,\n" +
    "  \".pbm\":\"image/x-portable-bitmap\" ,\n" +
    "  \".pcx\":\"image/x-pcx\" ,\n" +
    "  \".pda\":\"image/x-pda\" ,\n" +
    "  \".pdb\":\"chemical/x-pdb\" ,\n" +
    "  \".pdf\":\"application/pdf\" ,\n" +
    "  \".pfr\":\"application/font-tdpfr\" ,\n" +
    "  \".pfx\":\"application/x-pkcs12\" ,\n" +
    "  \".pgm\":\"image/x-portable-graymap\" ,\n" +
    "  \".pict\":\"image/x-pict\" ,\n" +
    "  \".pko\":\"application/ynd.ms-pkipko\" ,\n" +
    "  \".pm\":\"application/x-perl\" ,\n" +
    "  \".pma\":\"application/x-perfmon\" ,\n" +
    "  \".pmc\":\"application/x-perfmon\" ,\n" +
    "  \".pmd\":\"application/x-pmd\" ,\n" +
    "  \".pml\":\"application/x-perfmon\" ,\n" +
    "  \".pmr\":\"application/x-perfmon\" ,\n" +
    "  \".pmw\":\"application/x-perfmon\" ,\n" +
    "  \".png\":\"image/png\" ,\n" +
    "  \".pnm\":\"image/x-portable-anymap\" ,\n" +
    "  \".pnz\":\"image/png\" ,\n" +
    "  \".pot\":\"application/vnd.ms-powerpoint\" ,\n" +
    "  \".ppm\":\"image/x-portable-pixmap\" ,\n" +
    "  \".pps\":\"application/vnd.ms-powerpoint\" ,\n" +
    "  \".ppt\":\"application/vnd.ms-powerpoint\" ,\n" +
    "  \".pptx\":\"application/vnd.openxmlformats-officedocument.presentationml.presentation\" ,\n" +
    "  \".pqf\":\"application/x-cprplayer\" ,\n" +
    "  \".pqi\":\"application/cprplayer\" ,\n" +
    "  \".prc\":\"application/x-prc\" ,\n" +
    "  \".prf\":\"application/pics-rules\" ,\n" +
    "  \".prop\":\"text/plain\" ,\n" +
    "  \".proxy\":\"application/x-ns-proxy-autoconfig\" ,\n" +
    "  \".ps\":\"application/postscript\" ,\n" +
    "  \".ptlk\":\"application/listenup\" ,\n" +
    "  \".pub\":\"application/x-mspublisher\" ,\n" +
    "  \".pvx\":\"video/x-pv-pvx\" ,\n" +
    "  \".qcp\":\"audio/vnd.qcelp\" ,\n" +
    "  \".qt\":\"video/quicktime\" ,\n" +
    "  \".qti\":\"image/x-quicktime\" ,\n" +
    "  \".qtif\":\"image/x-quicktime\" ,\n" +
    "  \".r3t\":\"text/vnd.rn-realtext3d\" ,\n" +
    "  \".ra\":\"audio/x-pn-realaudio\" ,\n" +
    "  \".ram\":\"audio/x-pn-realaudio\" ,\n" +
    "  \".rar\":\"application/octet-stream\" ,\n" +
    "  \".ras\":\"image/x-cmu-raster\" ,\n" +
    "  \".rc\":\"text/plain\" ,\n" +
    "  \".rdf\":\"application/rdf+xml\" ,\n" +
    "  \".rf\":\"image/vnd.rn-realflash\" ,\n" +
    "  \".rgb\":\"image/x-rgb\" ,\n" +
    "  \".rlf\":\"application/x-richlink\" ,\n" +
    "  \".rm\":\"audio/x-pn-realaudio\" ,\n" +
    "  \".rmf\":\"audio/x-rmf\" ,\n" +
    "  \".rmi\":\"audio/mid\" ,\n" +
    "  \".rmm\":\"audio/x-pn-realaudio\" ,\n" +
    "  \".rmvb\":\"audio/x-pn-realaudio\" ,\n" +
    "  \".rnx\":\"application/vnd.rn-realplayer\" ,\n" +
    "  \".roff\":\"application/x-troff\" ,\n" +
    "  \".rp\":\"image/vnd.rn-realpix\" ,\n" +
    "  \".rpm\":\"audio/x-pn-realaudio-plugin\" ,\n" +
    "  \".rt\":\"text/vnd.rn-realtext\" ,\n" +
    "  \".rte\":\"x-lml/x-gps\" ,\n" +
    "  \".rtf\":\"application/rtf\" ,\n" +
    "  \".rtg\":\"application/metastream\" ,\n" +
    "  \".rtx\":\"text/richtext\" ,\n" +
    "  \".rv\":\"video/vnd.rn-realvideo\" ,\n" +
    "  \".rwc\":\"application/x-rogerwilco\" ,\n" +
    "  \".s3m\":\"audio/x-mod\" ,\n" +
    "  \".s3z\":\"audio/x-mod\" ,\n" +
    "  \".sca\":\"application/x-supercard\" ,\n" +
    "  \".scd\":\"application/x-msschedule\" ,\n" +
    "  \".sct\":\"text/scriptlet\" ,\n" +
    "  \".sdf\":\"application/e-score\" ,\n" +
    "  \".sea\":\"application/x-stuffit\" ,\n" +
    "  \".setpay\":\"application/set-payment-initiation\" ,\n" +
    "  \".setreg\":\"application/set-registration-initiation\" ,\n" +
    "  \".sgm\":\"text/x-sgml\" ,\n" +
    "  \".sgml\":\"text/x-sgml\" ,\n" +
    "  \".sh\":\"application/x-sh\" ,\n" +
    "  \".shar\":\"application/x-shar\" ,\n" +
    "  \".shtml\":\"magnus-internal/parsed-html\" ,\n" +
    "  \".shw\":\"application/presentations\" ,\n" +
    "  \".si6\":\"image/si6\" ,\n" +
    "  \".si7\":\"image/vnd.stiwap.sis\" ,\n" +
    "  \".si9\":\"image/vnd.lgtwap.sis\" ,\n" +
    "  \".sis\":\"application/vnd.symbian.install\" ,\n" +
    "  \".sit\":\"application/x-stuffit\" ,\n" +
    "  \".skd\":\"application/x-Koan\" ,\n" +
    "  \".skm\":\"application/x-Koan\" ,\n" +
    "  \".skp\":\"application/x-Koan\" ,\n" +
    "  \".skt\":\"application/x-Koan\" ,\n" +
    "  \".slc\":\"application/x-salsa\" ,\n" +
    "  \".smd\":\"audio/x-smd\" ,\n" +
    "  \".smi\":\"application/smil\" ,\n" +
    "  \".smil\":\"application/smil\" ,\n" +
    "  \".smp\":\"application/studiom\" ,\n" +
    "  \".smz\":\"audio/x-smd\" ,\n" +
    "  \".snd\":\"audio/basic\" ,\n" +
    "  \".spc\":\"application/x-pkcs7-certificates\" ,\n" +
    "  \".spl\":\"application/futuresplash\" ,\n" +
    "  \".spr\":\"application/x-sprite\" ,\n" +
    "  \".sprite\":\"application/x-sprite\" ,\n" +
    "  \".sdp\":\"application/sdp\" ,\n" +
    "  \".spt\":\"application/x-spt\" ,\n" +
    "  \".src\":\"application/x-wais-source\" ,\n" +
    "  \".sst\":\"application/vnd.ms-pkicertstore\" ,\n" +
    "  \".stk\":\"application/hyperstudio\" ,\n" +
    "  \".stl\":\"application/vnd.ms-pkistl\" ,\n" +
    "  \".stm\":\"text/html\" ,\n" +
    "  \".svg\":\"image/svg+xml\" ,\n" +
    "  \".sv4cpio\":\"application/x-sv4cpio\" ,\n" +
    "  \".sv4crc\":\"application/x-sv4crc\" ,\n" +
    "  \".svf\":\"image/vnd\" ,\n" +
    "  \".svg\":\"image/svg+xml\" ,\n" +
    "  \".svh\":\"image/svh\" ,\n" +
    "  \".svr\":\"x-world/x-svr\" ,\n" +
    "  \".swf\":\"application/x-shockwave-flash\" ,\n" +
    "  \".swfl\":\"application/x-shockwave-flash\" ,\n" +
    "  \".t\":\"application/x-troff\" ,\n" +
    "  \".tad\":\"application/octet-stream\" ,\n" +
    "  \".talk\":\"text/x-speech\" ,\n" +
    "  \".tar\":\"application/x-tar\" ,\n" +
    "  \".taz\":\"application/x-tar\" ,\n" +
    "  \".tbp\":\"application/x-timbuktu\" ,\n" +
    "  \".tbt\":\"application/x-timbuktu\" ,\n" +
    "  \".tcl\":\"application/x-tcl\" ,\n" +
    "  \".tex\":\"application/x-tex\" ,\n" +
    "  \".texi\":\"application/x-texinfo\" ,\n" +
    "  \".texinfo\":\"application/x-texinfo\" ,\n" +
    "  \".tgz\":\"application/x-compressed\" ,\n" +
    "  \".thm\":\"application/vnd.eri.thm\" ,\n" +
    "  \".tif\":\"image/tiff\" ,\n" +
    "  \".tiff\":\"image/tiff\" ,\n" +
    "  \".tki\":\"application/x-tkined\" ,\n" +
    "  \".tkined\":\"application/x-tkined\" ,\n" +
    "  \".toc\":\"application/toc\" ,\n" +
    "  \".toy\":\"image/toy\" ,\n" +
    "  \".tr\":\"application/x-troff\" ,\n" +
    "  \".trk\":\"x-lml/x-gps\" ,\n" +
    "  \".trm\":\"application/x-msterminal\" ,\n" +
    "  \".tsi\":\"audio/tsplayer\" ,\n" +
    "  \".tsp\":\"application/dsptype\" ,\n" +
    "  \".tsv\":\"text/tab-separated-subSet\" ,\n" +
    "  \".ttf\":\"application/octet-stream\" ,\n" +
    "  \".ttz\":\"application/t-time\" ,\n" +
    "  \".txt\":\"text/plain\" ,\n" +
    "  \".uls\":\"text/iuls\" ,\n" +
    "  \".ult\":\"audio/x-mod\" ,\n" +
    "  \".ustar\":\"application/x-ustar\" ,\n" +
    "  \".uu\":\"application/x-uuencode\" ,\n" +
    "  \".uue\":\"application/x-uuencode\" ,\n" +
    "  \".vcd\":\"application/x-cdlink\" ,\n" +
    "  \".vcf\":\"text/x-vcard\" ,\n" +
    "  \".vdo\":\"video/vdo\" ,\n" +
    "  \".vib\":\"audio/vib\" ,\n" +
    "  \".viv\":\"video/vivo\" ,\n" +
    "  \".vivo\":\"video/vivo\" ,\n" +
    "  \".vmd\":\"application/vocaltec-media-desc\" ,\n" +
    "  \".vmf\":\"application/vocaltec-media-file\" ,\n" +
    "  \".vmi\":\"application/x-dreamcast-vms-info\" ,\n" +
    "  \".vms\":\"application/x-dreamcast-vms\" ,\n" +
    "  \".vox\":\"audio/voxware\" ,\n" +
    "  \".vqe\":\"audio/x-twinvq-plugin\" ,\n" +
    "  \".vqf\":\"audio/x-twinvq\" ,\n" +
    "  \".vql\":\"audio/x-twinvq\" ,\n" +
    "  \".vre\":\"x-world/x-vream\" ,\n" +
    "  \".vrml\":\"x-world/x-vrml\" ,\n" +
    "  \".vrt\":\"x-world/x-vrt\" ,\n" +
    "  \".vrw\":\"x-world/x-vream\" ,\n" +
    "  \".vts\":\"workbook/formulaone\" ,\n" +
    "  \".wav\":\"audio/x-wav\" ,\n" +
    "  \".wax\":\"audio/x-ms-wax\" ,\n" +
    "  \".wbmp\":\"image/vnd.wap.wbmp\" ,\n" +
    "  \".wcm\":\"application/vnd.ms-works\" ,\n" +
    "  \".wdb\":\"application/vnd.ms-works\" ,\n" +
    "  \".web\":\"application/vnd.xara\" ,\n" +
    "  \".wi\":\"image/wavelet\" ,\n" +
    "  \".wis\":\"application/x-InstallShield\" ,\n" +
    "  \".wks\":\"application/vnd.ms-works\" ,\n" +
    "  \".wm\":\"video/x-ms-wm\" ,\n" +
    "  \".wma\":\"audio/x-ms-wma\" ,\n" +
    "  \".wmd\":\"application/x-ms-wmd\" ,\n" +
    "  \".wmf\":\"application/x-msmetafile\" ,\n" +
    "  \".wml\":\"text/vnd.wap.wml\" ,\n" +
    "  \".wmlc\":\"application/vnd.wap.wmlc\" ,\n" +
    "  \".wmls\":\"text/vnd.wap.wmlscript\" ,\n" +
    "  \".wmlsc\":\"application/vnd.wap.wmlscriptc\" ,\n" +
    "  \".wmlscript\":\"text/vnd.wap.wmlscript\" ,\n" +
    "  \".wmv\":\"audio/x-ms-wmv\" ,\n" +
    "  \".wmx\":\"video/x-ms-wmx\" ,\n" +
    "  \".wmz\":\"application/x-ms-wmz\" ,\n" +
    "  \".wpng\":\"image/x-up-wpng\" ,\n" +
    "  \".wps\":\"application/vnd.ms-works\" ,\n" +
    "  \".wpt\":\"x-lml/x-gps\" ,\n" +
    "  \".wri\":\"application/x-mswrite\" ,\n" +
    "  \".wrl\":\"x-world/x-vrml\" ,\n" +
    "  \".wrz\":\"x-world/x-vrml\" ,\n" +
    "  \".ws\":\"text/vnd.wap.wmlscript\" ,\n" +
    "  \".wsc\":\"application/vnd.wap.wmlscriptc\" ,\n" +
    "  \".wv\":\"video/wavelet\" ,\n" +
    "  \".wvx\":\"video/x-ms-wvx\" ,\n" +
    "  \".wxl\":\"application/x-wxl\" ,\n" +
    "  \".x-gzip\":\"application/x-gzip\" ,\n" +
    "  \".xaf\":\"x-world/x-vrml\" ,\n" +
    "  \".xar\":\"application/vnd.xara\" ,\n" +
    "  \".xbm\":\"image/x-xbitmap\" ,\n" +
    "  \".xdm\":\"application/x-xdma\" ,\n" +
    "  \".xdma\":\"application/x-xdma\" ,\n" +
    "  \".xdw\":\"application/vnd.fujixerox.docuworks\" ,\n" +
    "  \".xht\":\"application/xhtml+xml\" ,\n" +
    "  \".xhtm\":\"application/xhtml+xml\" ,\n" +
    "  \".xhtml\":\"application/xhtml+xml\" ,\n" +
    "  \".xla\":\"application/vnd.ms-excel\" ,\n" +
    "  \".xlc\":\"application/vnd.ms-excel\" ,\n" +
    "  \".xll\":\"application/x-excel\" ,\n" +
    "  \".xlm\":\"application/vnd.ms-excel\" ,\n" +
    "  \".xls\":\"application/vnd.ms-excel\" ,\n" +
    "  \".xlsx\":\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\" ,\n" +
    "  \".xlt\":\"application/vnd.ms-excel\" ,\n" +
    "  \".xlw\":\"application/vnd.ms-excel\" ,\n" +
    "  \".xm\":\"audio/x-mod\" ,\n" +
    "  \".xml\":\"text/plain\"," +
    "\n" +
    "  \".xml\":\"application/xml\"," +
    "\n" +
    "  \".xmz\":\"audio/x-mod\" ,\n" +
    "  \".xof\":\"x-world/x-vrml\" ,\n" +
    "  \".xpi\":\"application/x-xpinstall\" ,\n" +
    "  \".xpm\":\"image/x-xpixmap\" ,\n" +
    "  \".xsit\":\"text/xml\" ,\n" +
    "  \".xsl\":\"text/xml\" ,\n" +
    "  \".xul\":\"text/xul\" ,\n" +
    "  \".xwd\":\"image/x-xwindowdump\" ,\n" +
    "  \".xyz\":\"chemical/x-pdb\" ,\n" +
    "  \".yz1\":\"application/x-yz1\" ,\n" +
    "  \".z\":\"application/x-compress\" ,\n" +
    "  \".zac\":\"application/x-zaurus-zac\" ,\n" +
    "  \".zip\":\"application/zip\" ," +
    "\n" +
    "  \".json\":\"application/json\"\n}";
}
