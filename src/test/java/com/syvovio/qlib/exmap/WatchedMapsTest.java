/*
 * Tests the size-watched versions of the three timed maps. A listener added with addDataListener
 * hears each operation as QWatchedType values, and Recorder collects them so the test can compare
 * the exact sequence. With a limit of 100, each map throws QExceedMapSizeException for a new key
 * once full but still lets an existing key be overwritten.
 */
package com.syvovio.qlib.exmap;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.Waits;
import com.syvovio.qlib.exmap.common.QExceedMapSizeException;
import com.syvovio.qlib.exmap.dtrigger.QDataTrigger.QDataListener;
import com.syvovio.qlib.exmap.dtrigger.QDataTrigger.QWatchedType;
import com.syvovio.qlib.exmap.timed.multi.QSizeWatchedMultiKeyTimeoutMap;
import com.syvovio.qlib.exmap.timed.simple.QSizeWatchedSimpleTimeoutMap;
import com.syvovio.qlib.exmap.timed.typed.QSizeWatchedTypedTimeoutMap;
import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.trigger.TriggerUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

public class WatchedMapsTest {
    /** Gathers the operations a global listener hears. */
    static class Recorder<T> implements QDataListener<T> {
        /**
         * A copy-on-write list, because listener calls may come from a different thread than the
         * one reading in take.
         */
        final List<QWatchedType> mOps = new CopyOnWriteArrayList<>();
        public void onDataOperated(String key, T item, QWatchedType... types) {
            for (QWatchedType t : types) mOps.add(t);
        }
        /** Waits for n operations, then a little longer for any that should not come. */
        String take(int n) throws Exception {
            // The wait's result is ignored; if fewer than n operations arrive, the string
            // comparison that follows fails instead.
            Waits.waitUntil(3000, () -> mOps.size() >= n);
            // The extra 100 ms lets unexpected extra operations arrive, which would lengthen the
            // string and fail the comparison.
            Thread.sleep(100);
            String s = mOps.toString();
            // Clearing the list makes each take report only what happened since the previous take.
            mOps.clear();
            return s;
        }
    }

    @BeforeClass
    public static void start() {
        TriggerUtil.init(20);
    }

    @Test
    public void simpleWatchedMap() throws Exception {
        // The fill loop below shows that this map refuses its 101st key.
        QSizeWatchedSimpleTimeoutMap<String> m = new QSizeWatchedSimpleTimeoutMap<>(0, 100);
        Recorder<String> r = new Recorder<>();
        m.addDataListener(r);
        m.Qput("k", "a");
        // A first put reports CREATE and then ACCESS.
        assertEquals("[QWDMOP_CREATE, QWDMOP_ACCESS]", r.take(2));
        m.Qget("k");
        assertEquals("[QWDMOP_ACCESS]", r.take(1));
        m.Qput("k", "b");
        // Overwriting a key reports REMOVE, ACCESS, UPDATE and MODIFY, in that order.
        assertEquals("[QWDMOP_REMOVE, QWDMOP_ACCESS, QWDMOP_UPDATE, QWDMOP_MODIFY]", r.take(4));
        m.Qremove("k");
        assertEquals("[QWDMOP_REMOVE]", r.take(1));
        for (int i = 0; i < 100; i++) m.Qput("k" + i, "v");
        try {
            m.Qput("more", "v");
            fail("a full map takes no new key");
        } catch (QExceedMapSizeException expected) {
        }
        // The refused put leaves the size at 100, and an existing key can still be overwritten
        // while the map is full.
        assertEquals(100, m.Qsize());
        m.Qput("k1", "w");
        assertEquals("w", m.Qget("k1"));
    }

    @Test
    public void typedWatchedMap() throws Exception {
        QSizeWatchedTypedTimeoutMap<String> m = new QSizeWatchedTypedTimeoutMap<>(0, 100);
        Recorder<String> r = new Recorder<>();
        m.addDataListener(r);
        m.Qput("t", "k", "a");
        assertEquals("[QWDMOP_CREATE, QWDMOP_ACCESS]", r.take(2));
        m.Qget("t", "k");
        assertEquals("[QWDMOP_ACCESS]", r.take(1));
        // The composed key$type form raises the same sequence as the type-plus-key form.
        m.Qput("k$t", "b");
        assertEquals("[QWDMOP_REMOVE, QWDMOP_ACCESS, QWDMOP_UPDATE, QWDMOP_MODIFY]", r.take(4));
        m.Qremove("k$t");
        assertEquals("[QWDMOP_REMOVE]", r.take(1));
        for (int i = 0; i < 100; i++) m.Qput("t", "k" + i, "v");
        try {
            // The four-argument put with a timeout of 0 is refused the same way.
            m.Qput("t", "more", "v", 0);
            fail("a full map takes no new key");
        } catch (QExceedMapSizeException expected) {
        }
        // Qput returns the value it replaced.
        assertEquals("v", m.Qput("t", "k1", "w"));
        assertEquals("w", m.Qget("t", "k1"));
    }

    @Test
    public void multiKeyWatchedMap() throws Exception {
        QSizeWatchedMultiKeyTimeoutMap<QIData> m = new QSizeWatchedMultiKeyTimeoutMap<>(0, 100, "id", "phone");
        Recorder<QIData> r = new Recorder<>();
        m.addDataListener(r);
        QIData a = new QData().putString("id", "1").putString("phone", "555");
        m.Qput(a);
        assertEquals("[QWDMOP_CREATE, QWDMOP_ACCESS]", r.take(2));
        m.Qget("555");
        assertEquals("[QWDMOP_ACCESS]", r.take(1));
        QIData b = new QData().putString("id", "1").putString("phone", "777");
        // b shares id 1 with a, so Qput returns the replaced a, and the listener hears the replace
        // sequence.
        assertSame(a, m.Qput(b));
        assertEquals("[QWDMOP_REMOVE, QWDMOP_ACCESS, QWDMOP_UPDATE, QWDMOP_MODIFY]", r.take(4));
        // Removing by b drops the entry stored under b's keys.
        m.Qremove(b);
        assertEquals("[QWDMOP_REMOVE]", r.take(1));
        for (int i = 0; i < 100; i++) m.Qput(new QData().putString("id", "i" + i).putString("phone", "p" + i));
        try {
            m.Qput(new QData().putString("id", "new").putString("phone", "new"));
            fail("a full map takes no new object");
        } catch (QExceedMapSizeException expected) {
        }
        // An object matching an existing entry's id and phone replaces it even when the map is
        // full, and the size stays at 100.
        m.Qput(new QData().putString("id", "i1").putString("phone", "p1").putString("v", "w"));
        assertEquals("w", m.Qget("p1").getString("v"));
        assertEquals(100, m.Qsize());
    }
}
