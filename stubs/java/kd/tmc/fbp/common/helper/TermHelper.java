// Stand-in for the treasury base layer's day-count arithmetic.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.tmc.fbp.common.enums.BasisEnum;

public final class TermHelper {
    private static final int SCALE = 10;

    private TermHelper() {
    }

    /** Days in the given number of years by the basis; no basis counts as Actual/360. */
    public static int getBasis_YearDay(int years, BasisEnum basis) {
        return years * (basis == BasisEnum.Actual_365 || basis == BasisEnum.Actual_Actual ? 365 : 360);
    }

    /**
     * The year fraction from start to end by the basis (negative when end is before start);
     * Actual/Actual counts each calendar year's days against that year's length, no basis counts
     * as Actual/360. The last argument is not used.
     */
    public static BigDecimal getBaseBasis(Date start, Date end, BasisEnum basis, Object ext) {
        LocalDate from = local(start);
        LocalDate to = local(end);
        if (to.isBefore(from)) {
            return getBaseBasis(end, start, basis, ext).negate();
        }
        if (basis == BasisEnum.Actual_Actual) {
            BigDecimal fraction = BigDecimal.ZERO;
            for (LocalDate begin = from; begin.isBefore(to); ) {
                LocalDate yearEnd = LocalDate.of(begin.getYear() + 1, 1, 1);
                LocalDate until = yearEnd.isBefore(to) ? yearEnd : to;
                fraction = fraction.add(BigDecimal.valueOf(ChronoUnit.DAYS.between(begin, until))
                        .divide(BigDecimal.valueOf(begin.lengthOfYear()), SCALE, RoundingMode.HALF_UP));
                begin = until;
            }
            return fraction;
        }
        long days = ChronoUnit.DAYS.between(from, to);
        if (basis == BasisEnum.Thirty_360) {
            int d1 = Math.min(from.getDayOfMonth(), 30);
            int d2 = to.getDayOfMonth() == 31 && d1 == 30 ? 30 : to.getDayOfMonth();
            days = 360L * (to.getYear() - from.getYear()) + 30L * (to.getMonthValue() - from.getMonthValue()) + d2 - d1;
        }
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(getBasis_YearDay(1, basis)), SCALE, RoundingMode.HALF_UP);
    }

    private static LocalDate local(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
