/*
 * Factory for the "item" class type, with BindKind as its tag annotation. The shared gmFactory
 * takes classes through exBindObjectCls, which forwards them to bindObjectCls.
 */
package com.syvovio.qlib.testbind;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.util.autobind.QFastObjectFactory;
import com.syvovio.qlib.util.autobind.a.FastFactory;

@FastFactory
public class ItemFactory extends QFastObjectFactory<QData> {
    public static final ItemFactory gmFactory = new ItemFactory();

    public ItemFactory() {
        super("item", BindKind.class);
    }

    public static void exBindObjectCls(Class cls) {
        gmFactory.bindObjectCls(cls);
    }
}
