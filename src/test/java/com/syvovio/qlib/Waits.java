package com.syvovio.qlib;

import java.util.function.BooleanSupplier;

/** Polls a condition until it holds or the time is up. */
public class Waits {
    public static boolean waitUntil(long maxMs, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }
}
