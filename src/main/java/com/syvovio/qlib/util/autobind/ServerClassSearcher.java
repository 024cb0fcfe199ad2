/*
 * Gathers candidate class names from two places: class-path folders walked on disk, and the
 * entries of the named jars under a lib folder. The names are then filtered by package prefix and
 * by simple-name affixes. Survivors are loaded through one loader that adds those jars on top of
 * the context loader, and only those assignable to baseClass are kept when it is given. A failure
 * in either search is logged and the other search still runs.
 */
package com.syvovio.qlib.util.autobind;

import com.syvovio.qlib.util.Log.ISLog;
import com.syvovio.qlib.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 在类路径目录及lib下的jar包中查找类
 */
public class ServerClassSearcher {
    private static final String logKey = "ServerClassSearcher";
    private static final String sval_class_ext = ".class";

    /**
     * Class names come from every class-path folder and from each jar of includeJars under
     * libPath. A name is kept when it starts with clsPackagePrefix (if valid) and, when prefixs
     * holds a valid entry, its simple name starts or ends with one of them. Classes are loaded
     * without initialising them; those that fail to load are skipped.
     */
    public static List<Class<?>> findInClasspathAndJars(String libPath, String[] prefixs, Class<?> baseClass, List<String> includeJars, String clsPackagePrefix) {
        List<Class<?>> result = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<URL> jarUrls = new ArrayList<>();
        // With the context loader as parent, classes already on the class path resolve through it,
        // and the jar loader adds only what the parent lacks.
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) parent = ServerClassSearcher.class.getClassLoader();
        try {
            // An empty resource name yields class-path roots; only file URLs, meaning folders on
            // disk, are walked.
            Enumeration<URL> roots = parent.getResources("");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    // toURI decodes escapes such as %20 before File uses the path.
                    File dir = new File(root.toURI());
                    // The +1 drops the separator after the root: root /app/classes with file
                    // /app/classes/com/x/A.class gives com.x.A.
                    collectFromDir(dir, dir.getAbsolutePath().length() + 1, names);
                }
            }
        } catch (Exception e) {
            ISLog.stackLog(logKey, "Classpath search failed: " + e.getMessage());
        }
        if (includeJars != null) {
            for (String jar : includeJars) {
                // Null, empty or blank entries are skipped; jar names are taken relative to
                // libPath after trimming.
                if (StringUtils.isNotValidStr(jar) || jar.trim().isEmpty()) continue;
                File jf = new File(libPath, jar.trim());
                if (!jf.isFile()) continue;
                try (JarFile jarFile = new JarFile(jf)) {
                    Enumeration<JarEntry> entries = jarFile.entries();
                    while (entries.hasMoreElements()) {
                        String en = entries.nextElement().getName();
                        // Entry com/x/A.class becomes com.x.A, since jar entry names use '/'.
                        if (en.endsWith(sval_class_ext))
                            names.add(en.substring(0, en.length() - sval_class_ext.length()).replace('/', '.'));
                    }
                    // The jar joins the loader only after its entries were read without error.
                    jarUrls.add(jf.toURI().toURL());
                } catch (Exception e) {
                    ISLog.stackLog(logKey, "Jar search failed: " + jf + " " + e.getMessage());
                }
            }
        }
        // Built even when there are no jars; it then only delegates to the parent.
        ClassLoader loader = new URLClassLoader(jarUrls.toArray(new URL[0]), parent);
        for (String name : names) {
            if (!nameMatches(name, prefixs, clsPackagePrefix)) continue;
            try {
                // Passing false skips static initialisers, so listing a class runs none of its
                // code.
                Class<?> cls = Class.forName(name, false, loader);
                // A null baseClass keeps every class that loads.
                if (baseClass == null || baseClass.isAssignableFrom(cls))
                    result.add(cls);
            } catch (Throwable e) {
                // A class that fails to load is skipped.
            }
        }
        return result;
    }

    private static boolean nameMatches(String name, String[] prefixs, String clsPackagePrefix) {
        // Example: with package prefix com.a, com.b.X is dropped before the affix check.
        if (StringUtils.isValidStr(clsPackagePrefix) && !name.startsWith(clsPackagePrefix))
            return false;
        // Takes the simple name after the last dot; nested classes keep their $ part, as in
        // Outer$Inner.
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        boolean hasFilter = false;
        if (prefixs != null) {
            for (String p : prefixs) {
                if (StringUtils.isNotValidStr(p)) continue;
                hasFilter = true;
                // Affixes match at either end: "Ctrl" keeps both CtrlUser and UserCtrl.
                if (simpleName.startsWith(p) || simpleName.endsWith(p)) return true;
            }
        }
        // Without any valid affix, every name in the package passes; with some, reaching here
        // means none matched, so the result is false.
        return !hasFilter;
    }

    private static void collectFromDir(File dir, int rootLen, List<String> names) {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable folder, which is then skipped.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                // Recursion keeps the same rootLen, so nested files still get their full package
                // path.
                collectFromDir(f, rootLen, names);
            } else if (f.getName().endsWith(sval_class_ext)) {
                String path = f.getAbsolutePath();
                names.add(path.substring(rootLen, path.length() - sval_class_ext.length()).replace(File.separatorChar, '.'));
            }
        }
    }
}
