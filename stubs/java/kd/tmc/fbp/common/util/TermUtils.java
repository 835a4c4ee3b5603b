// Stand-in for the treasury base layer's term helper: terms such as "20d", "3m", "1y" or "1y6m".
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TermUtils {
    private static final Pattern TERM = Pattern.compile("(\\d+)([ymd])");

    private TermUtils() {
    }

    /** The base date moved on by the term's years, months and days; null for a blank or bad term. */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        String text = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        if (baseDate == null || !text.matches("(\\d+[ymd])+")) {
            return null;
        }
        Date date = baseDate;
        Matcher matcher = TERM.matcher(text);
        while (matcher.find()) {
            int amount = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2);
            date = DateUtils.add(date, "y".equals(unit) ? Calendar.YEAR : "m".equals(unit) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, amount);
        }
        return date;
    }
}
