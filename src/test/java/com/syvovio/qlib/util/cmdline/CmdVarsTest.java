/*
 * Exercises command variables: substitution, function calls, foreach, extra variable pools (one
 * kept in a file, one in memory), JSON load and save, and the separation of pools between
 * controllers.
 */
package com.syvovio.qlib.util.cmdline;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.cmdline.var.QDefaultVarPool;
import com.syvovio.qlib.util.cmdline.var.QSaveVarPool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

public class CmdVarsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void variablesFunctionsAndPools() throws Exception {
        String dir = tmp.getRoot().getAbsolutePath();
        CmdTestSupport.NamedController c = new CmdTestSupport.NamedController("vars");
        CmdUtils.CmdRunner r = CmdUtils.buildCmdTable(c);
        // The "save" pool keeps its values in a file under dir, and "attach" is a second in-memory
        // pool.
        assertTrue(c.appendVarPool("save", new QSaveVarPool(dir)));
        assertTrue(c.appendVarPool("attach", new QDefaultVarPool("attach")));

        // {{$@add:3,4}} calls a function instead of reading a variable, [[$#]] is the current
        // foreach item, and calMd5 stores its result in m.
        String out = CmdTestSupport.exec(r, "set x 42", "echo {{$x}}", "echo {{$@add:3,4}}", "echo {{$nothere}}",
                "foreach [1,2,3] echo item [[$#]]", "calMd5 abc m", "echo {{$m}}");
        // echo output is expected with a ':' before each value.
        assertTrue(out.contains(":42"));
        assertTrue(out.contains(":7"));
        assertTrue(out.contains("item 1") && out.contains("item 2") && out.contains("item 3"));
        assertTrue(out.contains(":900150983cd24fb0d6963f7d28e17f72"));

        CmdTestSupport.exec(r, "store k v", "attach w a1", "unset x");
        // "store" writes to _saveVar.json, and a new pool on the same dir reads the value back.
        assertEquals("v", QData.fromFile(new File(dir, "_saveVar.json")).getString("k"));
        assertEquals("v", new QSaveVarPool(dir).getVar("k"));
        assertEquals("w", r.getVar("attach", "a1"));
        // unset removes x from the default "dft" pool.
        assertNull(r.getVar("dft", "x"));

        StringUtils.writeStringToFile(dir + "/in.json", "{\"a\":{\"b\":5}}");
        // "y$attach" loads the JSON into y in the attach pool, so the dotted path attach.y.a.b
        // reaches the nested 5; saving a1 writes its text "w".
        out = CmdTestSupport.exec(r, "load " + dir + "/in.json y$attach", "echo {{$attach.y.a.b}}",
                "save " + dir + "/out.json a1$attach", "load " + dir + "/missing.json z");
        assertTrue(out.contains(":5"));
        assertEquals("w", StringUtils.readStringFromFile(dir + "/out.json"));
        assertTrue(out.contains("json file not exists"));

        // Each helper gets its own runner, so p keeps p1 after q sets its own x.
        CmdUtils.CmdControllerHelper p = new CmdUtils.CmdControllerHelper(), q = new CmdUtils.CmdControllerHelper();
        CmdUtils.CmdRunner rp = CmdUtils.buildCmdTable(p), rq = CmdUtils.buildCmdTable(q);
        CmdTestSupport.exec(rp, "set x p1");
        CmdTestSupport.exec(rq, "set x q1");
        assertEquals("p1", p.getVar("dft", "x"));
    }
}
