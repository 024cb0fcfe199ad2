/*
 * A QData subclass tagged with type "boundItem" and class type "item", matching ItemFactory's
 * "item".
 */
package com.syvovio.qlib.testbind;

import com.syvovio.qlib.QData;

@BindKind(type = "boundItem", classtype = "item")
public class BoundItem extends QData {
}
