/*
 * Number helpers: int parsing with a default, a shared random source, and grouped formatting.
 */
package com.syvovio.qlib.util;

import java.util.Locale;
import java.util.Random;

/**
 * 数字工具：解析、随机数、千分位格式
 */
public class NumberUtils {
    private static final Random gmRandom = new Random();

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int defVal) {
        return StringUtils.toInteger(s, defVal);
    }

    /**
     * 0 <= r < range
     */
    public static int randomInt(int range) {
        // Random.nextInt rejects a bound of zero or less, so such ranges give 0.
        return range > 0 ? gmRandom.nextInt(range) : 0;
    }

    public static String numberFormat(long number) {
        // Locale.US fixes the grouping comma whatever the default locale: 1234567 gives
        // "1,234,567".
        return String.format(Locale.US, "%,d", number);
    }
}
