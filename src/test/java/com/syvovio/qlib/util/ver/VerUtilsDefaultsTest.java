package com.syvovio.qlib.util.ver;

import com.syvovio.qlib.QConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** A class of its own: VerUtils reads its files once, when it loads. */
public class VerUtilsDefaultsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void defaultsWithoutFiles() {
        QConfig.setRootPath(tmp.getRoot().getPath());
        assertEquals("ver 0.1.0.0 build 100", VerUtils.getReleaseVerInfo());
        assertEquals("unkown", VerUtils.getReleaseTime("lib", "none.jar"));
    }
}
