package com.norbetro.ydbleapi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间工具，使用JVM默认时区；时间参数均为秒
 */
public class DingUtils {

    /**
     * @return 秒；无法解析时返回0
     */
    public static long date2TimeStamp(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(date).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int field(long seconds, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        return calendar.get(field);
    }

    /** 从2000年起的年数 */
    public static int getYear(long seconds) {
        return field(seconds, Calendar.YEAR) - 2000;
    }

    /** 1-12 */
    public static int getMonth(long seconds) {
        return field(seconds, Calendar.MONTH) + 1;
    }

    public static int getDay(long seconds) {
        return field(seconds, Calendar.DAY_OF_MONTH);
    }

    public static int getHour(long seconds) {
        return field(seconds, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(long seconds) {
        return field(seconds, Calendar.MINUTE);
    }

    public static int getSecond(long seconds) {
        return field(seconds, Calendar.SECOND);
    }
}
