/*
 * Variable pool named "save" that loads "_saveVar.json" under the given path when built and
 * rewrites that file after every putVar.
 */
package com.syvovio.qlib.util.cmdline.var;

import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.file.FileUtils;

public class QSaveVarPool extends QDefaultVarPool {

    private static final String sval_save_data_file = "_saveVar.json";
    private final String mDataFilename;

    public QSaveVarPool(String dataPath) {
        super("save");
        mDataFilename = FileUtils.contactPath(dataPath, sval_save_data_file);
        loadFromFile(mDataFilename);
    }

    @Override
    public void putVar(String varKey, Object varVal) {
        // QIData values are stored as their JSON form. Null is stored through put rather than
        // removed, and this override does not take the parent's lock.
        if(varVal instanceof QIData)
            put(varKey, ((QIData) varVal).asJson());
        else
            put(varKey, varVal);
        saveToFile(mDataFilename);
    }

}
