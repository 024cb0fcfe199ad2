/*
 * Unit tests for QDataTypeManager, which creates QData subclasses by registered type name. The
 * tests cover class type, constructor arguments, fallback to a default type, and constructors that
 * take a holder through a #father entry. The last part checks the same kind of creation for
 * QItemManagerTypeManager.
 */
package com.syvovio.qlib;

import org.junit.Test;

import static org.junit.Assert.*;

public class QDataTypeManagerTest {
    public static class Item extends QData {
        public Item() { }
        public Item(String label) { putString("label", label); }
    }

    public static class SubItem extends Item {
        public SubItem() { }
    }

    public static class Child extends QData {
        public final QData mHolder;
        public Child(QData holder) { mHolder = holder; }
    }

    @Test
    public void registerAndCreate() {
        QDataTypeManager<QData> m = QDataTypeManager.getManager();
        m.registerDataType("item", null, Item.class);
        // A second registration for item does not replace the first: the next line still gets an
        // Item.
        m.registerDataType("item", null, QData.class);
        m.registerDataType("default", null, SubItem.class);
        assertTrue(m.getNewItem("item", "kind", false) instanceof Item);
        assertFalse(m.getNewItem("item", null, false) instanceof SubItem);
        // The second argument becomes the item's class type.
        assertEquals("kind", m.getNewItem("item", "kind", false).getClassType());
        // A class array plus arguments selects the Item(String) constructor.
        assertEquals("x", m.getNewItem("item", null, false, new Class[]{String.class}, "x").getString("label"));
        // With fallback on, an unknown name makes the default type, SubItem; with fallback off,
        // the result is null.
        assertTrue(m.getNewItem("nothing", null, true) instanceof SubItem);
        assertNull(m.getNewItem("nothing", null, false));
        // The four-argument form registers under both dev and tv, and creation uses both names.
        m.registerDataType("dev", "tv", null, Item.class);
        assertTrue(m.getNewItem("dev", "tv", null, false) instanceof Item);

        QData holder = new QData();
        m.registerDataType("child", null, Child.class);
        // The child#father entry names QData, the parameter type of Child's constructor.
        m.registerDataType("child#father", null, QData.class);
        // The holder reaches that constructor; the new item gets type child and the fields of the
        // given QData.
        Child c = (Child) m.getInhiratedNewItem("child", new QData().putString("k", "v"), false, holder);
        assertSame(holder, c.mHolder);
        assertEquals("child", c.getType());
        assertEquals("v", c.getString("k"));
        // A fresh manager shows that the default fallback also works together with a holder.
        QDataTypeManager<QData> dm = new QDataTypeManager<>();
        dm.registerDataType("default", null, Child.class);
        dm.registerDataType("default#father", null, QData.class);
        assertSame(holder, ((Child) dm.getInhiratedNewItem("stranger", null, true, holder)).mHolder);

        // Any name with fallback on gives a QDataItemManager, and getInnerClassType for an unknown
        // name gives QDataItemManager.
        QDataItemManager im = QItemManagerTypeManager.getManager().getNewItem("any", null, true);
        assertNotNull(im);
        im.putDataItem("a", new QData());
        assertTrue(im.containsKey("a"));
        assertEquals(1, im.getItemCount());
        assertNotNull(im.removeItem("a"));
        assertTrue(im.isEmpty());
        assertEquals(QDataItemManager.class, QItemManagerTypeManager.getManager().getInnerClassType("nothing"));
    }
}
