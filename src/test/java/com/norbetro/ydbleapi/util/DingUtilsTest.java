/*
 * Pins the default time zone to Asia/Shanghai so that DingUtils' date fields and date2TimeStamp
 * give fixed values, and restores the previous zone in finally so other tests are unaffected.
 */
package com.norbetro.ydbleapi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class DingUtilsTest {

    @Test
    public void dateFieldsFollowTheDefaultTimeZone() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            long t = 1688418367L; // 2023-07-03 21:06:07 UTC = 2023-07-04 05:06:07 +08:00
            // The year is read as two digits (23) and the month as 1-based (7), both taken at
            // +08:00 local time.
            assertArrayEquals(new int[]{23, 7, 4, 5, 6, 7}, new int[]{DingUtils.getYear(t), DingUtils.getMonth(t),
                    DingUtils.getDay(t), DingUtils.getHour(t), DingUtils.getMinute(t), DingUtils.getSecond(t)});
            // t is in seconds, so date2TimeStamp must turn the local time string back into the
            // same seconds count.
            assertEquals(t, DingUtils.date2TimeStamp("20230704050607", "yyyyMMddHHmmss"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
