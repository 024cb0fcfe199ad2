/*
 * Checks that VerUtils builds its release string from the ver and build files under the configured
 * root path, and finds a release time for a jar there.
 */
package com.syvovio.qlib.util.ver;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.util.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class VerUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsVerAndBuildUnderRootPath() {
        String root = tmp.getRoot().getPath();
        StringUtils.writeStringToFile(root + "/cfg/ver", "\n1.2.3.4\n9.9\n");
        StringUtils.writeStringToFile(root + "/cfg/build", "57\n");
        StringUtils.writeStringToFile(root + "/lib/q.jar", "jar");
        QConfig.setRootPath(root);
        assertEquals("ver 1.2.3.4 build 57", VerUtils.getReleaseVerInfo());
        // Only checks that the result differs from the "unkown" given for a missing jar.
        assertNotEquals("unkown", VerUtils.getReleaseTime("lib", "q.jar"));
    }
}
