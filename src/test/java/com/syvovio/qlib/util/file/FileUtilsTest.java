/*
 * Covers FileUtils: joining paths, searching a directory tree, loading JSON into data, copying,
 * finding files by modification time, selective deletion, zip packing and unpacking, content
 * types, file MD5, and copying resources from a jar or a class folder.
 */
package com.syvovio.qlib.util.file;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves rel under the temporary root, fails the test if the write fails, and returns the
     * full path.
     */
    private String write(String rel, String text) {
        String fn = new File(tmp.getRoot(), rel).getPath();
        assertTrue(StringUtils.writeStringToFile(fn, text));
        return fn;
    }

    @Test
    public void pathsSearchesCopiesAndDeletes() {
        // Slashes at the joins collapse to one, and a null segment is skipped.
        assertEquals("/a/b/c", FileUtils.contactPath("/a/", "b", "/c"));
        assertEquals("/a/b", FileUtils.contactPath("/a", null, "b"));
        String root = tmp.getRoot().getPath();
        // Builds src with three JSON files (one empty), one text file and an empty directory.
        write("src/main.json", "{\"k\":1}");
        write("src/sub/view.json", "{\"v\":2}");
        write("src/sub/empty.json", "");
        write("src/notes.txt", "n");
        assertTrue(new File(root, "src/emptydir").mkdirs());

        assertEquals(1, FileUtils.findFilesInDir(root + "/src", "main.json").size());
        // A comma-separated list matches an exact name or a suffix: notes.txt plus the three .json
        // files gives 4.
        assertEquals(4, FileUtils.findFilesInDir(root + "/src", "notes.txt,.json").size());
        assertEquals(3, FileUtils.findFileWithExtInDir(root + "/src", "json", -1).size());
        // Each JSON file becomes a key named after its file, so view.json's "v" is reached as
        // view.v; the empty file adds no key.
        QIData views = FileUtils.appendJsonFileToData(new QData(), root + "/src");
        assertEquals(2, views.getJsonFmtPropValues("view.v"));
        assertFalse(views.containsKey("empty"));

        List<String> copied = new ArrayList<>();
        // The callback runs once per copied file (4), and the empty directory is still recreated.
        FileUtils.copyAllFiles(root + "/src", root + "/dst", false, f -> copied.add(f.getName()));
        assertEquals(4, copied.size());
        assertTrue(new File(root, "dst/emptydir").isDirectory());
        assertEquals("n", StringUtils.readStringFromFile(root + "/dst/notes.txt"));

        // notes.txt is set 60 s ahead and the cutoff is 30 s ahead, so only that file is newer
        // than the cutoff.
        assertTrue(new File(root, "src/notes.txt").setLastModified(System.currentTimeMillis() + 60000));
        List<File> recent = FileUtils.findLastModifiedList(root + "/src", System.currentTimeMillis() + 30000);
        assertEquals(1, recent.size());
        assertEquals("notes.txt", recent.get(0).getName());

        // Only .json files are removed; the other file and the now-empty sub directory remain.
        FileUtils.deleteDir(root + "/dst", "json", false);
        assertTrue(new File(root, "dst/notes.txt").exists());
        assertFalse(new File(root, "dst/sub/view.json").exists());
        assertTrue(new File(root, "dst/sub").isDirectory());
    }

    @Test
    public void zipMimeAndMd5() throws Exception {
        String a = write("z/a.txt", "alpha");
        String b = write("z/b.txt", "beta");
        Path zip = new File(tmp.getRoot(), "out.zip").toPath();
        // The two files are given along with the temporary root directory itself, and b.txt is
        // expected at the top of the unpacked tree.
        FileUtils.packFileToZip(new Path[]{new File(a).toPath(), new File(b).toPath(), tmp.getRoot().toPath()}, zip);
        FileUtils.unpackFromZip(zip.toString(), tmp.getRoot() + "/unz");
        assertEquals("beta", StringUtils.readStringFromFile(tmp.getRoot() + "/unz/b.txt"));
        Path bare = new File(tmp.getRoot(), "bare.zip").toPath();
        // This zip has a nested entry and no directory entries, so unpacking must create d itself.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(bare))) {
            out.putNextEntry(new ZipEntry("d/x.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("y.txt"));
            out.write("y".getBytes(StandardCharsets.UTF_8));
        }
        FileUtils.unpackFromZip(bare.toString(), tmp.getRoot() + "/unbare");
        assertEquals("x", StringUtils.readStringFromFile(tmp.getRoot() + "/unbare/d/x.txt"));
        assertEquals("y", StringUtils.readStringFromFile(tmp.getRoot() + "/unbare/y.txt"));

        assertEquals("image/png", FileUtils.getFileHttpContentType("png"));
        assertEquals("application/vnd.ms-powerpoint", FileUtils.getFileHttpContentType("pot"));
        assertEquals("image/png", FileUtils.getFileHttpContentType(new File("x.png")));
        assertEquals("*/*", FileUtils.getFileHttpContentType((File) null));
        assertEquals(StringUtils.getMD5("alpha"), FileUtils.getMd5OfFile(new File(a)));
        // A missing file gives an empty string rather than an exception.
        assertEquals("", FileUtils.getMd5OfFile(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void resourcesFromJarAndClassFolder() throws Exception {
        // The jar name contains a space, so its URL form differs from its file path.
        File jar = new File(tmp.getRoot(), "res 1.jar");
        // The class bytes are copied into the jar so that a class loaded from it is the anchor for
        // resource lookups.
        String clsEntry = FileWatcher.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream cls = FileWatcher.class.getClassLoader().getResourceAsStream(clsEntry)) {
            out.putNextEntry(new JarEntry(clsEntry));
            byte[] buf = new byte[8192];
            for (int n; (n = cls.read(buf)) > 0; ) out.write(buf, 0, n);
            out.putNextEntry(new JarEntry("conf/a.json"));
            out.write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("conf/b.txt"));
            out.write("bee".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("conf/c.bin"));
            // The check at the end compares bytes, so this entry must be copied unchanged rather
            // than as text.
            out.write(new byte[]{0, (byte) 0xFF, (byte) 0xC3, 0x28});
        }
        // A null parent means FileWatcher can be loaded only from the jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null)) {
            Class<?> fromJar = loader.loadClass(FileWatcher.class.getName());
            assertEquals("{\"a\":1}", FileUtils.readResourceJsonFile(fromJar, "conf/a.json"));
            assertNull(FileUtils.readResourceJsonFile(fromJar, "conf/none.json"));
            // Only entries with the given extension under conf are copied, so a.json is left out.
            FileUtils.copyAllResourceFiles(fromJar, "txt", "conf", tmp.getRoot() + "/fromjar");
            assertEquals("bee", StringUtils.readStringFromFile(tmp.getRoot() + "/fromjar/b.txt"));
            assertFalse(new File(tmp.getRoot(), "fromjar/a.json").exists());
            FileUtils.copyAllResourceFiles(fromJar, "bin", "conf", tmp.getRoot() + "/fromjar");
            assertArrayEquals(new byte[]{0, (byte) 0xFF, (byte) 0xC3, 0x28}, Files.readAllBytes(new File(tmp.getRoot(), "fromjar/c.bin").toPath()));
        }
        assertEquals(1, FileUtils.findFileListFromJar(jar.getPath(), "json").size());

        // The test's own class output directory, where the resources are written so they are found
        // in a folder rather than a jar.
        File classRoot = new File(FileUtilsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File resDir = new File(classRoot, "fileutils_res");
        try {
            StringUtils.writeStringToFile(new File(resDir, "r.txt").getPath(), "r");
            StringUtils.writeStringToFile(new File(resDir, "r.cfg").getPath(), "c");
            assertTrue(FileUtils.copyAllResourceFilesOverlap(FileUtilsTest.class, "txt", "fileutils_res", tmp.getRoot() + "/fromdir"));
            assertEquals("r", StringUtils.readStringFromFile(tmp.getRoot() + "/fromdir/r.txt"));
            assertFalse(new File(tmp.getRoot(), "fromdir/r.cfg").exists());
            StringUtils.writeStringToFile(tmp.getRoot() + "/fromdir/r.txt", "mine");
            // An existing target file is kept as written, not overwritten.
            FileUtils.copyAllResourceFilesIfNotExists(FileUtilsTest.class, "txt", "fileutils_res", tmp.getRoot() + "/fromdir");
            assertEquals("mine", StringUtils.readStringFromFile(tmp.getRoot() + "/fromdir/r.txt"));
        } finally {
            // The written resources are removed from the class directory even if an assertion
            // fails.
            FileUtils.deleteDir(resDir.getPath(), null, false);
            resDir.delete();
        }
    }
}
