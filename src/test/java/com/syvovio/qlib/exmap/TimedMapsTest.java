/*
 * Tests three timed maps: keyed by one string, by type plus key, and by several payload fields. An
 * entry disappears after its timeout, and the payload's onRemoved hook runs once whether the entry
 * expires, is removed or is cleared. A replaced or cleared entry's old watch must not remove what
 * is stored later. Payloads count hook calls in AtomicIntegers because expiry runs off the test
 * thread.
 */
package com.syvovio.qlib.exmap;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.Waits;
import com.syvovio.qlib.exmap.timed.multi.QMultiKeyTimeoutData;
import com.syvovio.qlib.exmap.timed.multi.QMultiKeyTimeoutMap;
import com.syvovio.qlib.exmap.timed.simple.QSimpleTimeoutData;
import com.syvovio.qlib.exmap.timed.simple.QSimpleTimeoutMap;
import com.syvovio.qlib.exmap.timed.typed.QTypedTimeoutData;
import com.syvovio.qlib.exmap.timed.typed.QTypedTimeoutMap;
import com.syvovio.qlib.util.trigger.TriggerUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** Payloads hear of their removal; the test config sets the check gap to 300 ms. */
public class TimedMapsTest {
    /**
     * The self-typed parameter lets onRemoved receive the map and the payload as SimplePayload.
     */
    static class SimplePayload extends QSimpleTimeoutData<SimplePayload> {
        final AtomicInteger mRemoved = new AtomicInteger();
        SimplePayload() { super(new QData()); }
        public void onRemoved(QSimpleTimeoutMap<SimplePayload> map, String key, SimplePayload p) { mRemoved.incrementAndGet(); }
    }

    static class TypedPayload extends QTypedTimeoutData<TypedPayload> {
        final AtomicInteger mRemoved = new AtomicInteger();
        TypedPayload() { super(new QData()); }
        protected void onRemoved(QTypedTimeoutMap<TypedPayload> map, String type, String key, TypedPayload p) { mRemoved.incrementAndGet(); }
    }

    static class MultiPayload extends QMultiKeyTimeoutData<MultiPayload> {
        final AtomicInteger mRemoved = new AtomicInteger();
        /**
         * The multi-key map below indexes payloads by the id and phone fields set here.
         */
        MultiPayload(String id, String phone) { putString("id", id); putString("phone", phone); }
        protected void onRemoved(QMultiKeyTimeoutMap<MultiPayload> map, MultiPayload p) { mRemoved.incrementAndGet(); }
    }

    @BeforeClass
    public static void start() {
        TriggerUtil.init(40);
    }

    @Test
    public void simpleMapExpires() throws Exception {
        // 600 ms is the timeout used by a Qput that gives none.
        QSimpleTimeoutMap<SimplePayload> m = new QSimpleTimeoutMap<>(600);
        SimplePayload p = new SimplePayload();
        m.Qput("k", p);
        assertSame(p, m.Qget("k"));
        assertTrue(Waits.waitUntil(3000, () -> !m.QcontainsKey("k")));
        // The extra 300 ms, one check gap, lets the hook finish after the key vanishes and would
        // expose a second call.
        Thread.sleep(300);
        assertEquals(1, p.mRemoved.get());
        SimplePayload q = new SimplePayload();
        // This entry has a timeout of 0, and removing it by hand runs the hook before Qremove
        // returns, since the count is read right after.
        m.Qput("q", q, 0);
        m.Qremove("q");
        assertEquals(1, q.mRemoved.get());

        // A map built with 0 keeps its entries until they are removed, so here Qclear is what runs
        // the hook.
        QSimpleTimeoutMap<SimplePayload> forever = new QSimpleTimeoutMap<>(0);
        SimplePayload f = new SimplePayload();
        forever.Qput("f", f);
        forever.Qclear();
        assertEquals(1, f.mRemoved.get());
    }

    @Test
    public void typedMapExpires() throws Exception {
        QTypedTimeoutMap<TypedPayload> m = new QTypedTimeoutMap<>(600, 100, true);
        TypedPayload p = new TypedPayload();
        m.Qput("t", "k", p);
        // The two-argument Qput stores an entry without a type, and its key appears as is in
        // QkeySet.
        m.Qput("d", new TypedPayload());
        assertTrue(m.QkeySet().contains("d"));
        // The composed key$type form reaches the same entry as the type-plus-key form.
        assertSame(p, m.Qget("k$t"));
        assertFalse(m.QcontainsKey("k$nosuch"));
        assertTrue(Waits.waitUntil(3000, () -> !m.QcontainsKey("t", "k")));
        Thread.sleep(300);
        assertEquals(1, p.mRemoved.get());
        assertEquals(0, m.Qsize());

        // A replaced or cleared item's watch no longer removes what is stored after it.
        m.Qput("t", "s", new TypedPayload());
        // The cleared "s" entry and the 600 ms "r" entry leave watches behind that must not act on
        // the new entries.
        m.Qclear();
        TypedPayload b = new TypedPayload(), d = new TypedPayload();
        m.Qput("t", "r", new TypedPayload());
        // The 1.5 s sleep passes the old 600 ms deadline, so b and d surviving shows the old
        // watches died with their entries.
        m.Qput("t", "r", b, 60000);
        m.Qput("t", "s", d, 60000);
        Thread.sleep(1500);
        assertSame(b, m.Qget("t", "r"));
        assertSame(d, m.Qget("t", "s"));
    }

    @Test
    public void multiKeyMapExpires() throws Exception {
        // Entries can be found by either their id or their phone field.
        QMultiKeyTimeoutMap<MultiPayload> m = new QMultiKeyTimeoutMap<>(600, 100, "id", "phone");
        MultiPayload p = new MultiPayload("1", "555");
        m.Qput(p);
        assertSame(p, m.Qget("555"));
        // Removing a payload whose id and phone match nothing leaves the size at 1.
        m.Qremove(new MultiPayload("9", "999"));
        assertEquals(1, m.Qsize());
        assertTrue(Waits.waitUntil(3000, () -> !m.QcontainsKey("1")));
        Thread.sleep(300);
        assertEquals(1, p.mRemoved.get());
        assertEquals(0, m.Qsize());

        MultiPayload a = new MultiPayload("1", "555"), b = new MultiPayload("2", "666");
        m.Qput(a);
        m.Qput(b);
        m.Qclear();
        assertEquals(1, a.mRemoved.get());
        assertEquals(1, b.mRemoved.get());
        // c shares phone 666 with e, and the "3" entry shares id 3 with e, so putting e drops
        // both: "1" is gone and one entry is left.
        MultiPayload c = new MultiPayload("1", "666");
        m.Qput(c, 60000);
        m.Qput(new MultiPayload("3", "777"), 60000);
        MultiPayload e = new MultiPayload("3", "666");
        m.Qput(e, 60000);
        assertNull(m.Qget("1"));
        assertEquals(1, m.Qsize());
        Thread.sleep(1500);
        assertSame(e, m.Qget("3"));
        // b's count stays at 1: the clear already removed it, and c reusing its phone later does
        // not run b's hook again.
        assertEquals(1, b.mRemoved.get());
    }
}
