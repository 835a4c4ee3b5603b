package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.TradeToolEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;

/**
 * @Description 收益率曲线构造：由金融工具逐个剥离折现因子
 *
 * Conventions: instrument rates are simple money-market rates on Actual/360 (a future's rate is
 * 100 - price), bonds pay an annual coupon at their rate on a face of 100, and zero rates are
 * continuously compounded on Actual/365. Between pillars the log of the discount factor is
 * linear in time; outside them the nearest pillar's zero rate holds.
 */
public class YieldCurveCreatorHelper {

    private static final double HUNDRED = 100d;
    // a calendar listing no dates: Monday to Friday are working days
    private static final List<Map<LocalDate, Boolean>> WEEKDAYS = Collections.singletonList(Collections.emptyMap());

    /**
     * Bootstraps the instrument rows flagged isforcurve_fin in maturity order: each maturity
     * after baseDate becomes a pillar in dateList (ascending) with its discount factor in
     * dfByDate. A second row with the same maturity is skipped.
     */
    public static void fillAllDFByFintool(DynamicObject curve, Date baseDate, List<Date> dateList, Map<Date, BigDecimal> dfByDate) {
        List<DynamicObject> rows = curve.getDynamicObjectCollection("fintoolentry").stream()
                .filter(row -> row.getBoolean("isforcurve_fin"))
                .sorted(Comparator.comparing(row -> maturity(row, baseDate)))
                .collect(Collectors.toList());
        for (DynamicObject row : rows) {
            Date maturity = maturity(row, baseDate);
            if (!maturity.after(baseDate) || dfByDate.containsKey(maturity)) {
                continue;
            }
            double rate = rate(row);
            double df;
            switch (TradeToolEnum.valueOf(row.getString("fintool_fin"))) {
                case Future:
                    // 期货：到期日起的远期利率 100 - 价格
                    Date start = adjust(row.getDate("futureenddate_fin"), row.getString("adjmethod_fin"));
                    double forward = (HUNDRED - row.getBigDecimal("price_fin").doubleValue()) / HUNDRED;
                    df = dfSoFar(curve, baseDate, start, rate, dateList, dfByDate)
                            / (1 + forward * yearFraction(start, maturity, BasisEnum.Actual_360));
                    break;
                case Bond:
                    df = bondDf(curve, baseDate, row, rate, dateList, dfByDate);
                    break;
                default:
                    df = 1 / (1 + rate * yearFraction(baseDate, maturity, BasisEnum.Actual_360));
                    break;
            }
            dateList.add(maturity);
            dfByDate.put(maturity, BigDecimal.valueOf(df));
        }
    }

    /**
     * The discount factor at date: the pillar's own, or log-linear between the pillars around
     * it, or at the zero rate of the first or last pillar outside [firstDate, lastDate].
     */
    public static BigDecimal zero_getDfByDate(DynamicObject curve, Date firstDate, Date lastDate, Date baseDate, Date date,
                                              List<Date> dateList, Map<Date, BigDecimal> dfByDate) {
        if (dfByDate.containsKey(date)) {
            return dfByDate.get(date);
        }
        double t = yearFraction(baseDate, date, BasisEnum.Actual_365);
        if (!date.after(firstDate) || !date.before(lastDate)) {
            Date pillar = date.after(firstDate) ? lastDate : firstDate;
            double zero = -Math.log(dfByDate.get(pillar).doubleValue()) / yearFraction(baseDate, pillar, BasisEnum.Actual_365);
            return BigDecimal.valueOf(Math.exp(-zero * t));
        }
        int i = 1;
        while (dateList.get(i).before(date)) {
            i++;
        }
        Date left = dateList.get(i - 1);
        Date right = dateList.get(i);
        double tl = yearFraction(baseDate, left, BasisEnum.Actual_365);
        double tr = yearFraction(baseDate, right, BasisEnum.Actual_365);
        double ll = Math.log(dfByDate.get(left).doubleValue());
        double lr = Math.log(dfByDate.get(right).doubleValue());
        return BigDecimal.valueOf(Math.exp(ll + (lr - ll) * (t - tl) / (tr - tl)));
    }

    /** The continuously compounded zero rate in percent (Actual/365); zero at the base date itself. */
    public static BigDecimal struct_calZeroRate(DynamicObject curve, Date baseDate, Date date, BigDecimal df) {
        double t = yearFraction(baseDate, date, BasisEnum.Actual_365);
        if (t == 0) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(-Math.log(df.doubleValue()) / t * HUNDRED);
    }

    /**
     * Solves the bond's maturity discount factor from its dirty price: clean price plus the
     * coupon accrued since the last coupon date, less the coupons before maturity discounted on
     * the pillars so far. Coupon dates fall yearly back from the end date to the issue date.
     */
    private static double bondDf(DynamicObject curve, Date baseDate, DynamicObject row, double rate,
                                 List<Date> dateList, Map<Date, BigDecimal> dfByDate) {
        Date issueDate = row.getDate("issuedate_fin");
        Date endDate = row.getDate("enddate_fin");
        double value = row.getBigDecimal("price_fin").doubleValue();
        double lastCoupon = 0;
        Date couponDate = endDate;
        for (int n = 1; couponDate.after(baseDate) && couponDate.after(issueDate); n++) {
            Date previous = TcDateUtils.getNextYear(endDate, -n);
            Date periodStart = previous.after(issueDate) ? previous : issueDate;
            double coupon = HUNDRED * rate * yearFraction(periodStart, couponDate, BasisEnum.Actual_365);
            if (n == 1) {
                lastCoupon = coupon;
            } else {
                value -= coupon * dfSoFar(curve, baseDate, adjust(couponDate, row.getString("adjmethod_fin")), rate, dateList, dfByDate);
            }
            if (!periodStart.after(baseDate)) {
                // 应计利息
                value += HUNDRED * rate * yearFraction(periodStart, baseDate, BasisEnum.Actual_365);
            }
            couponDate = previous;
        }
        return value / (HUNDRED + lastCoupon);
    }

    /** The discount factor on the pillars built so far, or, before the first, by the row's own simple rate. */
    private static double dfSoFar(DynamicObject curve, Date baseDate, Date date, double rate, List<Date> dateList,
                                  Map<Date, BigDecimal> dfByDate) {
        if (dateList.isEmpty()) {
            return 1 / (1 + rate * yearFraction(baseDate, date, BasisEnum.Actual_360));
        }
        return zero_getDfByDate(curve, dateList.get(0), dateList.get(dateList.size() - 1), baseDate, date, dateList, dfByDate)
                .doubleValue();
    }

    /** Middle rate, or the average of buy and sell rates, as a fraction. */
    private static double rate(DynamicObject row) {
        BigDecimal rate = row.getBoolean("ismidrate_fin") ? row.getBigDecimal("midrate_fin")
                : row.getBigDecimal("buyrate_fin").add(row.getBigDecimal("sellrate_fin")).divide(BigDecimal.valueOf(2));
        return rate.doubleValue() / HUNDRED;
    }

    /**
     * A bond matures on its end date, a future's deposit runs term_fin from its expiry date
     * futureenddate_fin, any other instrument runs term_fin from the base date; then adjusted.
     */
    private static Date maturity(DynamicObject row, Date baseDate) {
        String tool = row.getString("fintool_fin");
        Date date;
        if (TradeToolEnum.Bond.name().equals(tool)) {
            date = row.getDate("enddate_fin");
        } else {
            date = addTerm(TradeToolEnum.Future.name().equals(tool) ? row.getDate("futureenddate_fin") : baseDate,
                    row.getString("term_fin"));
        }
        return adjust(date, row.getString("adjmethod_fin"));
    }

    /** Adds a term such as "20d", "3m" or "1y"; a blank term adds nothing. */
    private static Date addTerm(Date date, String term) {
        return EmptyUtil.isEmpty(term) ? date : TermUtils.getDateByBaseDate4ymd(term, date);
    }

    /**
     * Moves a weekend date by the adjustment method ("following", "preceding", "modifiedfollowing",
     * ...) as the loan plans' dates are moved, with no holidays listed; any other method keeps it.
     */
    private static Date adjust(Date date, String method) {
        return InterestCalHelper.adjustDate(date, method, WEEKDAYS);
    }

    private static double yearFraction(Date from, Date to, BasisEnum basis) {
        return TermHelper.getBaseBasis(from, to, basis, null).doubleValue();
    }
}
