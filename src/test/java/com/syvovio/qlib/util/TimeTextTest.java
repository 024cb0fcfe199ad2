/*
 * Checks how TimeUtils parses several date spellings, does month and year arithmetic on yyyyMM
 * strings, and formats time gaps, along with the JRMessageUtil failure text.
 */
package com.syvovio.qlib.util;

import com.syvovio.qlib.util.msg.JRMessageUtil;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.*;

public class TimeTextTest {
    @Test
    public void parsingMonthsAndGaps() throws Exception {
        Calendar c = Calendar.getInstance();
        // The milliseconds can follow after a space or after a colon, as the next case shows.
        c.setTime(TimeUtils.getDate("2020-01-02 03:04:05 678"));
        assertEquals(678, c.get(Calendar.MILLISECOND));
        c.setTime(TimeUtils.getDate("2020-01-02:03:04:05:009"));
        assertEquals(9, c.get(Calendar.MILLISECOND));
        assertEquals(5, c.get(Calendar.SECOND));
        c.setTime(TimeUtils.getDate("2020_01_02"));
        assertEquals(2, c.get(Calendar.DAY_OF_MONTH));
        Date def = new Date(0);
        // On unparseable text the default is returned as the same instance, not a copy.
        assertSame(def, TimeUtils.getDate("not a date", def));
        assertEquals(0, TimeUtils.getTime("bad"));

        assertEquals("201912", TimeUtils.dateMinusMonth("202001"));
        assertEquals("202003", TimeUtils.dateAddMonth("202001", 2));
        assertEquals("202101", TimeUtils.dateAddYear("202001"));
        assertEquals(15, TimeUtils.dateDistanceMonth("20240315"));
        // 2024 is a leap year, so February has 29 days.
        assertEquals(29, TimeUtils.getDaysOfMonth(TimeUtils.getDate("2024-02-10")));

        // 90061001 ms = 86400000 (1 day) + 3600000 (1 h) + 60000 (1 min) + 1000 (1 s) + 1 ms.
        assertEquals("1天1小时1分1秒1毫秒", TimeUtils.TimeDifference(0, 90061001));
        assertTrue(TimeUtils.getTimeGapStrFrom(System.currentTimeMillis() - 90061001).startsWith("+  1日01时01分01秒"));
        // The short form folds the day into the hours: 24 + 1 = 25.
        assertTrue(TimeUtils.getTimeGapShortStrFrom(System.currentTimeMillis() - 90061001).startsWith("25时01分01秒"));
        // A start 5 s in the future is expected to print as a zero gap.
        assertEquals("  0.000", TimeUtils.getTimeGapMiniStrFrom(System.currentTimeMillis() + 5000));

        // Extra arguments are appended after the message, separated by commas.
        assertEquals("Operation save failed.,3,x", JRMessageUtil.failOperationMsg("save", 3, "x"));
        assertEquals("Operation load failed.", JRMessageUtil.failOperationMsg("load"));
    }
}
