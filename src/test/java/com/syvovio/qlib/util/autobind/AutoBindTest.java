/*
 * Scans a package for marked classes and expects each one to be registered with ItemFactory's
 * shared factory under its type name.
 */
package com.syvovio.qlib.util.autobind;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.testbind.BoundItem;
import com.syvovio.qlib.testbind.ItemFactory;
import com.syvovio.qlib.util.cmdline.JRCmdAppAutoBinder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class AutoBindTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scanBindsMarkedClassToFactory() throws Exception {
        // The temporary folder is the scan root and the last argument names the package to scan.
        JRCmdAppAutoBinder.autoScanBind(tmp.getRoot().getAbsolutePath(), null, null, "", "com.syvovio.qlib.testbind");
        QData obj = ItemFactory.gmFactory.createObject("boundItem", false, null);
        assertTrue(obj instanceof BoundItem);
        assertEquals("boundItem", obj.getType());
        // A type name that no scanned class registered yields null, not an exception.
        assertNull(ItemFactory.gmFactory.createObject("other", false, null));
    }
}
