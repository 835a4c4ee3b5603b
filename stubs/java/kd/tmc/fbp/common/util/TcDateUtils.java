// Stand-in for the treasury base layer's date helpers.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TcDateUtils {
    private TcDateUtils() {
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date truncateDate(Date date) {
        return DateUtils.truncateDate(date);
    }

    public static Date getNextDay(Date date, int days) {
        return DateUtils.add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getNextMonth(Date date, int months) {
        return DateUtils.add(date, Calendar.MONTH, months);
    }

    public static Date getNextYear(Date date, int years) {
        return DateUtils.add(date, Calendar.YEAR, years);
    }
}
