/*
 * Static helpers that convert between date strings, Date objects and epoch milliseconds with
 * SimpleDateFormat patterns, do month arithmetic on "yyyyMM" strings, format elapsed time and
 * check values against optional bounds. Each method builds its own SimpleDateFormat or Calendar
 * per call, so no formatter object is shared between calls. The public pattern fields are the only
 * shared state: they supply the defaults, and their values are copied into the parse try list when
 * the class initializes. Most parsers swallow ParseException and report failure as null or 0,
 * while getStringDate and the yyyyMM helpers let it propagate.
 */
package com.syvovio.qlib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 
 * @description 时间处理工具类
 */
public class TimeUtils {
    /**
     * These pattern fields are mutable public statics; reassigning one changes later defaults that
     * read the field, but timeFormatTryList keeps the references it held at class initialization.
     */
    public static String defaultTimeFormatFull = "yyyy-MM-dd HH:mm:ss SSS";
    public static String defaultTimeFormatFullJMS = "yyyy-MM-dd:HH:mm:ss:SSS";
    public static String defaultTimeFormatFullFn = "yyyy_MM_dd_HH_mm_ss_SSS";
    public static String defaultTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static String defaultTimeFormatSimple = "MM-dd HH:mm:ss";
    public static String defaultTimeFormatDate = "yyyy-MM-dd";
    public static String defaultTimeFormatDateFn = "yyyy_MM_dd";
    public static String dbgTimeWithMs = "dd>>HH:mm:ss:SSS";
    public static String dbgTimeWithMsFull = "yyyy-MM-dd>>HH:mm:ss:SSS";
    //解析时间串时依次尝试的格式
    private static String[] timeFormatTryList = {defaultTimeFormatFullJMS, defaultTimeFormatFull,
                                                 defaultTimeFormat, defaultTimeFormatDate,
                                                 defaultTimeFormatFullFn, defaultTimeFormatDateFn,defaultTimeFormatSimple };

    public static Date getDate(String timeString, Date defVal) {
        Date d = getDate(timeString);
        return (d != null) ? d : defVal;
    }

    /**
     * Returns the first successful parse in try-list order; DateFormat.parse(String) only needs a
     * matching prefix, so a short pattern such as yyyy-MM-dd would also accept a full timestamp
     * and drop its time, which is why the longer patterns are tried first.
     */
    public static Date getDate(String timeString) {
        for (String f : timeFormatTryList) {
            Date d = TimeUtils.getDate(f, timeString);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public static Date getDate(String formatStr, String timeString) {
        if (!StringUtils.isValidStr(timeString)) {
            return null;
        }
        // Any formatStr that StringUtils.isValidStr rejects falls back to defaultTimeFormat.
        SimpleDateFormat sdf = new SimpleDateFormat(StringUtils.isValidStr(formatStr) ? formatStr : defaultTimeFormat);
        Date d = null;
        try {
            // A ParseException is swallowed, so an unparsable string gives null instead of an
            // exception.
            d = sdf.parse(timeString);
        } catch (ParseException e) {
        }
        return d;
    }

    public static long getTime(String timeString) {
        return getTime("", timeString);
    }

    public static long getTime(String formatStr, String timeString) {
        if (!StringUtils.isValidStr(timeString)) {
            return 0;
        }
        // 0 is returned both for rejected input and for a failed parse, so callers cannot tell
        // these apart from the epoch itself.
        long timeStamp = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(StringUtils.isValidStr(formatStr) ? formatStr : defaultTimeFormat);
        try {
            Date d = sdf.parse(timeString);
            timeStamp = d.getTime();
        } catch (ParseException e) {
        }
        return timeStamp;
    }

    //getStringTime，把时间毫秒数转换为字符串
    public static String getStrTime(String format, long timeStamp) {
        // Non-positive timestamps, including the 0 that getTime returns on failure, are replaced
        // by the current time.
        if (timeStamp <= 0)
            timeStamp = System.currentTimeMillis();
        if (format == null)
            format = defaultTimeFormat;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeStamp));
    }
    public static String getStrTime(String format, Date timeStamp) {
        if (timeStamp == null)
            timeStamp = new Date();
        // Unlike the long overload, format is passed on as given, with no default applied.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(timeStamp);
    }
    
    public static String dateToStr(String format, Date date) {
        // A null date yields null here, whereas getStrTime formats the current time instead.
        if(date == null)return null;
        String f = format;
        if(f == null)f = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(f);
        return sdf.format(date);
    }
    //获取当前时间字符串，格式无效时使用默认格式
    public static String getNowDateString(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(StringUtils.isNotValidStr(format)?defaultTimeFormat:format);
        return formatter.format(new Date());
    }

    //按默认区域的短格式获取当前时间
    public static String getNowDateStringShort() {
        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern.
        SimpleDateFormat formatter = new SimpleDateFormat();
        return formatter.format(new Date());
    }

    public static String getRandomTimeStr() {
        SimpleDateFormat formatter = new SimpleDateFormat(defaultTimeFormatFull);
        Calendar rightNow = Calendar.getInstance();
        // Math.random() * n cast to int gives 0 to n-1, so the time is pushed forward by 0-1
        // months, 0-4 days, 0-9 hours and 0-29 minutes.
        rightNow.add(Calendar.MONTH, (int) (Math.random() * 2));
        rightNow.add(Calendar.DAY_OF_MONTH, (int) (Math.random() * 5));
        rightNow.add(Calendar.HOUR, (int) (Math.random() * 10));
        rightNow.add(Calendar.MINUTE, (int) (Math.random() * 30));
        Date dt = rightNow.getTime();
        return formatter.format(dt);
    }

    //获取指定日期所在月份第idx天的日期字符串
    public static String getMonthDateString(Date date, int idx) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar is lenient by default, so an idx past the month's length or below 1 rolls into
        // a neighbouring month; idx 0 gives the last day of the previous month.
        c.set(Calendar.DAY_OF_MONTH, idx);
        return formatter.format(c.getTime());
    }

    //返回当前时间字符串(含毫秒)
    public static String getNowStrWithMillis() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        Calendar rightNow = Calendar.getInstance();
        Date dt = rightNow.getTime();
        return formatter.format(dt);
    }

    //返回当前时间的短字符串(去掉了年份,只要月,日以及时分秒毫秒)
    public static String getNowShortStrWithMillis() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss SSS");
        Calendar rightNow = Calendar.getInstance();
        Date dt = rightNow.getTime();
        return formatter.format(dt);
    }

    public static Date getStringDate(String dataString) throws ParseException {// 按含毫秒的完整格式解析日期字符串
        SimpleDateFormat formatter = new SimpleDateFormat(defaultTimeFormatFull);
        return formatter.parse(dataString);
    }

    public static String getTimeGapStrFrom(long start) {
        long curCnt = (new Date()).getTime() - start;
        // A start in the future would give a negative gap, so it is clamped to zero.
        if (curCnt < 0)
            curCnt = 0;
        // Days come from whole-day division and each smaller unit from the remainder; e.g.
        // 90061001 ms gives 1 day, remainder 3661001 gives 1 hour, 61001 gives 1 minute, 1001
        // gives 1 second and 1 ms, printed as "+  1日01时01分01秒001".
        return String.format("+%3d日%02d时%02d分%02d秒%03d", curCnt / (24 * 3600) / 1000,
                                                            curCnt % (24 * 3600000) / 3600 / 1000, curCnt % 3600000
                                                                    / 60 / 1000, curCnt % 60000 / 1000, curCnt % 1000);

    }

    public static String getTimeGapShortStrFrom(long start) {
        long curCnt = (new Date()).getTime() - start;
        if (curCnt < 0)
            curCnt = 0;
        // Hours are not reduced modulo 24, so a gap of 26 hours prints as 26时.
        return String.format("%02d时%02d分%02d秒%03d", curCnt / 3600 / 1000, curCnt % 3600000 / 60 / 1000,
                                                     curCnt % 60000 / 1000, curCnt % 1000);

    }

    public static String getTimeGapMiniStrFrom(long start) {
        long curCnt = (new Date()).getTime() - start;
        if (curCnt < 0)
            curCnt = 0;
        // Prints whole seconds padded to width 3, then the milliseconds.
        return String.format("%3d.%03d", curCnt / 1000, curCnt % 1000);
    }

    public static int getDaysOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum gives the real length of that month, so February yields 28 or 29
        // depending on the year.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String getCurrentMonth() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM");
        Calendar calendar = Calendar.getInstance();
        return formatter.format(calendar.getTime());
    }

    public static String getResultMonth(int monthPara) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM");
        Calendar calendar = Calendar.getInstance();
        // monthPara may be negative; Calendar.add carries into the year, so -1 applied in January
        // gives December of the previous year.
        calendar.add(Calendar.MONTH, monthPara);
        return formatter.format(calendar.getTime());
    }

    public static String dateMinusYear(String str) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        // The parsed Date falls on the first of the month, so adding years or months never has to
        // clamp a day of month.
        Date dt = sdf.parse(str);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        rightNow.add(Calendar.YEAR, -1);
        return sdf.format(rightNow.getTime());
    }

    public static String dateAddYear(String str) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Date dt = sdf.parse(str);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        rightNow.add(Calendar.YEAR, 1);
        return sdf.format(rightNow.getTime());

    }

    public static String dateMinusMonth(String str) throws Exception {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Date dt = sdf.parse(str);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        rightNow.add(Calendar.MONTH, -1);
        return sdf.format(rightNow.getTime());
    }

    public static String dateAddMonth(String str) throws Exception {
        return dateAddMonth(str, 1);
    }

    public static String dateAddMonth(String str, int nMonth) throws Exception {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Date dt = sdf.parse(str);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        rightNow.add(Calendar.MONTH, nMonth);
        return sdf.format(rightNow.getTime());
    }

    public static String dateOneMonth(String str) {
        // Replaces the last two characters with "01", e.g. a string ending in 15 then ends in 01;
        // a string shorter than two characters throws StringIndexOutOfBoundsException.
        str = str.substring(0, str.length() - 2);
        str += "01";
        return str;
    }

    public static int dateDistanceMonth(String str) {
        int i = Integer.parseInt(str);

        int j = Integer.parseInt(dateOneMonth(str));
        System.out.println(i - j);
        // Subtracting the "01" form leaves the last two digits minus one, so adding one restores
        // them: an input ending in 15 gives 15 - 1 + 1 = 15.
        return i - j + 1;

    }

    public static String TimeDifference(long start, long end) {

        long between = (end - start);
        // Each unit subtracts the larger units already counted; e.g. 3723004 ms gives 0 days, 1
        // hour, 2 minutes, 3 seconds and 4 ms, and a negative span makes the parts negative.
        long day = between / (24 * 60 * 60 * 1000);
        long hour = (between / (60 * 60 * 1000) - day * 24);
        long min = ((between / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long s = (between / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        long ms = (between - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000 - min * 60 * 1000 - s * 1000);

        return day + "天" + hour + "小时" + min + "分" + s + "秒" + ms
                + "毫秒";
    }

    public static boolean checkDateVal(String dateStr, String start, String end) {

        boolean isDateRight = false;
        Date date = null;
        Date startDate = null;
        Date endDate = null;
        SimpleDateFormat sdf = null;
        // The length of dateStr picks the pattern: 14 characters use yyyyMMddHHmmss, 8 use
        // yyyyMMdd and any other length fails. The bounds are parsed with the same pattern.
        if (14 == dateStr.length()) {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        } else if (8 == dateStr.length()) {
            sdf = new SimpleDateFormat("yyyyMMdd");
        } else {
            return false;
        }

        try {
            date = sdf.parse(dateStr);
        } catch (ParseException ex2) {
        }

        // A single non-null bound makes the check one-sided, and the bounds are inclusive. When
        // both bounds are null, no branch runs and the result stays false.
        if (start == null && end != null) {

            try {
                endDate = sdf.parse(end);
            } catch (ParseException ex2) {
            }

            if (date != null && endDate != null && date.compareTo(endDate) <= 0) {
                isDateRight = true;
            }
        } else if (start != null && end == null) {

            try {
                startDate = sdf.parse(start);
            } catch (ParseException ex2) {
            }

            if (date != null && startDate != null && date.compareTo(startDate) >= 0) {
                isDateRight = true;
            }
        } else if (start != null && end != null) {

            // If start fails to parse, end is never parsed, startDate stays null and the check
            // returns false.
            try {
                startDate = sdf.parse(start);
                endDate = sdf.parse(end);
            } catch (ParseException ex2) {
                System.out.println(ex2.toString());
            }

            if (startDate != null && date != null && endDate != null && date.compareTo(startDate) >= 0
                    && date.compareTo(endDate) <= 0) {
                isDateRight = true;
            }
        }

        return isDateRight;
    }

    public static boolean checkDateV(String dateStr, String start, String end) {

        boolean isDateRight = false;
        // A bound that fails to parse makes the check fail, as in checkDateVal.
        long date = -1;
        long fromDate = -1;
        long toDate = -1;

        // dateStr is parsed outside any try, so a non-numeric value throws NumberFormatException
        // to the caller. The comparisons are numeric, so they follow date order only when all
        // three strings share the same digit layout.
        date = Long.parseLong(dateStr);

        // Unlike checkDateVal, null bounds on both sides accept any value.
        if (start == null && end == null) {
            isDateRight = true;
        } else if (start == null && end != null) {

            try {
                toDate = Long.parseLong(end);
            } catch (NumberFormatException ex2) {
                return false;
            }

            if (date <= toDate) {
                isDateRight = true;
            }
        } else if (start != null && end == null) {

            try {
                fromDate = Long.parseLong(start);
            } catch (NumberFormatException ex2) {
                return false;
            }

            if (date >= fromDate) {
                isDateRight = true;
            }
        } else if (start != null && end != null) {

            try {
                toDate = Long.parseLong(end);
                fromDate = Long.parseLong(start);
            } catch (NumberFormatException ex2) {
                return false;
            }

            if (date <= toDate && date >= fromDate) {
                isDateRight = true;
            }
        }

        return isDateRight;
    }
	
	
	public static String getNowDateFileSuffix(){
        // Gives today's date with underscores, in the yyyy_MM_dd pattern, for use in file names.
        return getNowDateString(defaultTimeFormatDateFn);
    }

}
