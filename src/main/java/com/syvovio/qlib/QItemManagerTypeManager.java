/*
 * Type manager for QDataItemManager classes with its own shared instance, which registers
 * QDataItemManager as the "default" class when it is first created.
 */
package com.syvovio.qlib;

public class QItemManagerTypeManager extends QDataTypeManager<QDataItemManager> {
    protected QItemManagerTypeManager() {
    }

    protected static QItemManagerTypeManager _qdm = null;

    public static QItemManagerTypeManager getManager() {
        if (null == _qdm) {
            _qdm = new QItemManagerTypeManager();
            _qdm.registerDataType("default", null, QDataItemManager.class);
        }
        return _qdm;
    }

    @Override
    public QDataTypeManager getClassManager() {
        return getManager();
    }
}
