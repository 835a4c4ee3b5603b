/*
 * Computes trial interest plans for a loan-style bill and moves dates onto working days.
 * callIntCashFlow collects principal repayments and rate reset dates, takes the payment schedule
 * from getPayDates, then splits each payment period at those dates and accrues each piece into
 * IntBillExtInfo objects. Every date move goes through adjustDate, which reads calendar maps built
 * by getCalendars on each call and steps through nextWorkday and isWorkday.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.bean.IntBillExtInfo;
import kd.tmc.mrm.common.enums.RateTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 利息试算：付息计划与计息明细，及按工作日历调整日期
 */
public class InterestCalHelper {

    /**
     * Turns a percentage rate into a fraction; division by 100 always terminates, so divide
     * without a scale cannot throw.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    // 日期调整规则 (loanexpireadjustrule)
    private static final String FOLLOWING = "following"; // 顺延
    private static final String MODIFIED_FOLLOWING = "modifiedfollowing"; // 修正顺延
    private static final String PRECEDING = "preceding"; // 提前
    private static final String MODIFIED_PRECEDING = "modifiedpreceding"; // 修正提前

    /**
     * Moves each plan date that is not a working day by the adjustment rule: following (next
     * working day), modifiedfollowing (next, or previous when the next is in another month),
     * preceding, modifiedpreceding. A day is a working day when every calendar says so: a listed
     * date by its workday flag, other dates Monday to Friday. No rule or no calendar leaves the
     * dates as they are.
     */
    public static void updatePlanListByAdjustRule(List<PlanCallResult> plans, String adjustRule, DynamicObjectCollection workCalendars) {
        // Calendars are read once and reused for every plan, and each plan's date is replaced in
        // place.
        List<Map<LocalDate, Boolean>> calendars = getCalendars(workCalendars);
        for (PlanCallResult plan : plans) {
            plan.setBizDate(adjustDate(plan.getBizDate(), adjustRule, calendars));
        }
    }

    /**
     * 利息试算. Interest is paid every intcycle months of the repayment scheme from the start date
     * and at the end date (one payment at the end without a cycle), the payment dates adjusted
     * like the principal dates. Each period is split at every principal repayment and rate reset
     * inside it; a sub-period accrues balance × rate / 100 × the basis year fraction (for
     * Actual/360: days / 360), rounded to 2 places. The key is the total interest.
     */
    public static Pair<BigDecimal, List<IntBillExtInfo>> callIntCashFlow(DynamicObject bill) {
        List<IntBillExtInfo> intBills = new ArrayList<>();
        BigDecimal totalInt = BigDecimal.ZERO;
        Date startDate = bill.getDate("startdate");
        Date endDate = bill.getDate("enddate");
        // A missing date, or a start on or after the end, returns a zero total with no periods.
        if (startDate == null || endDate == null || !startDate.before(endDate)) {
            return Pair.of(totalInt, intBills);
        }
        BasisEnum basis = BasisEnum.getEnum(bill.getString("basis"));
        // An unknown or empty ratetype is recorded as FIXED; it only labels the rows and does not
        // change amounts.
        RateTypeEnum intType = getRateType(bill.getString("ratetype"));
        TreeMap<Date, BigDecimal> repayments = new TreeMap<>();
        for (DynamicObject capCashFlow : bill.getDynamicObjectCollection("capcashflowentry")) {
            if (capCashFlow.getDate("capdate") != null) {
                repayments.merge(capCashFlow.getDate("capdate"), capCashFlow.getBigDecimal("capamount"), BigDecimal::add);
            }
        }
        TreeSet<Date> resetDates = new TreeSet<>();
        for (DynamicObject rateAdjust : bill.getDynamicObjectCollection("rateadjustentry")) {
            if (rateAdjust.getDate("raconfirmdate") != null) {
                resetDates.add(rateAdjust.getDate("raconfirmdate"));
            }
        }
        Date periodBegin = startDate;
        for (Date payDate : getPayDates(bill, startDate, endDate)) {
            IntBillExtInfo intBill = new IntBillExtInfo(intBills.size() + 1, payDate);
            // Cut points lie strictly inside the period: a repayment or reset on periodBegin is no
            // cut, and one on payDate coincides with the period end. Example: a period from day 0
            // to day 90 with a repayment on day 45 and a reset on day 60 gives rows 0 to 45, 45 to
            // 60 and 60 to 90.
            TreeSet<Date> cuts = new TreeSet<>(repayments.subMap(periodBegin, false, payDate, false).keySet());
            cuts.addAll(resetDates.subSet(periodBegin, false, payDate, false));
            cuts.add(payDate);
            Date begin = periodBegin;
            for (Date end : cuts) {
                // The balance is the bill amount less every repayment dated on or before begin, so
                // a repayment on begin already lowers this row, while one on payDate first counts
                // in the next period.
                BigDecimal balance = bill.getBigDecimal("amount");
                for (BigDecimal repaid : repayments.headMap(begin, true).values()) {
                    balance = balance.subtract(repaid);
                }
                // The rate in force at begin covers the whole row, which is why every reset date
                // is a cut point.
                BigDecimal rate = RateAdjustHelper.getRate(bill, begin);
                // Example: balance 1,000,000 at 3.6 over 30 days under Actual/360 gives 1,000,000
                // × 3.6 / 100 × 30 / 360 = 3000.00; each row is rounded before summing.
                BigDecimal amount = balance.multiply(rate).divide(ONE_HUNDRED)
                        .multiply(TermHelper.getBaseBasis(begin, end, basis, null)).setScale(2, RoundingMode.HALF_UP);
                int days = (int) ChronoUnit.DAYS.between(toLocal(begin), toLocal(end));
                intBill.addExtDetail(new IntBillExtInfo.IntBillDetailExtInfo(intBill.getExtDetails().size() + 1,
                        begin, end, days, balance, rate, amount, intType));
                begin = end;
            }
            totalInt = totalInt.add(intBill.getAmount());
            intBills.add(intBill);
            periodBegin = payDate;
        }
        return Pair.of(totalInt, intBills);
    }

    /**
     * Returns sorted, de-duplicated payment dates after startDate. Example: a 12-month bill with
     * intcycle 3 gives months 3, 6 and 9, stops at month 12 because it is not before the end, then
     * adds the adjusted end date, four dates in all.
     */
    private static List<Date> getPayDates(DynamicObject bill, Date startDate, Date endDate) {
        DynamicObject scheme = bill.getDynamicObject("stageplan");
        // No scheme or an intcycle of 0 or less skips the loop, leaving the end date as the only
        // payment.
        int cycle = scheme == null ? 0 : scheme.getInt("intcycle");
        List<Map<LocalDate, Boolean>> calendars = getCalendars(bill.getDynamicObjectCollection("workcalendar"));
        String adjustRule = bill.getString("loanexpireadjustrule");
        TreeSet<Date> payDates = new TreeSet<>();
        for (int k = 1; cycle > 0; k++) {
            Date payDate = TcDateUtils.getNextMonth(startDate, k * cycle);
            if (!payDate.before(endDate)) {
                break;
            }
            // Adjusted dates that land on the same day collapse into one TreeSet entry.
            payDates.add(adjustDate(payDate, adjustRule, calendars));
        }
        payDates.add(adjustDate(endDate, adjustRule, calendars));
        // Drops any date adjusted onto or before startDate, for example by preceding, so no period
        // has zero or negative length.
        return new ArrayList<>(payDates.tailSet(startDate, false));
    }

    private static RateTypeEnum getRateType(String value) {
        for (RateTypeEnum rateType : RateTypeEnum.values()) {
            if (rateType.getValue().equals(value)) {
                return rateType;
            }
        }
        return RateTypeEnum.FIXED;
    }

    // 每个工作日历: listed date -> is a working day
    private static List<Map<LocalDate, Boolean>> getCalendars(DynamicObjectCollection workCalendars) {
        // One map per calendar row; a row with an empty fbasedataid adds no map, an entry without
        // a date is skipped, and a later entry for the same date overwrites an earlier one.
        List<Map<LocalDate, Boolean>> calendars = new ArrayList<>();
        for (DynamicObject row : workCalendars) {
            DynamicObject calendar = row.getDynamicObject("fbasedataid");
            if (calendar == null) {
                continue;
            }
            Map<LocalDate, Boolean> days = new HashMap<>();
            for (DynamicObject day : calendar.getDynamicObjectCollection("dateentry")) {
                if (day.getDate("date") != null) {
                    days.put(toLocal(day.getDate("date")), day.getBoolean("workday"));
                }
            }
            calendars.add(days);
        }
        return calendars;
    }

    /**
     * Returns the date unchanged for a null date, an empty rule, no calendars, or a rule it does
     * not know.
     */
    static Date adjustDate(Date date, String adjustRule, List<Map<LocalDate, Boolean>> calendars) {
        if (date == null || EmptyUtil.isEmpty(adjustRule) || calendars.isEmpty()) {
            return date;
        }
        LocalDate day = toLocal(date);
        LocalDate adjusted;
        switch (adjustRule) {
            case FOLLOWING:
                adjusted = nextWorkday(day, 1, calendars);
                break;
            case MODIFIED_FOLLOWING:
                adjusted = nextWorkday(day, 1, calendars);
                // Modified following falls back to the preceding working day when the next one
                // crosses into another month. Example: a Saturday on the 31st whose next working
                // day is the 2nd moves back to Friday the 30th.
                adjusted = adjusted.getMonth() == day.getMonth() ? adjusted : nextWorkday(day, -1, calendars);
                break;
            case PRECEDING:
                adjusted = nextWorkday(day, -1, calendars);
                break;
            case MODIFIED_PRECEDING:
                adjusted = nextWorkday(day, -1, calendars);
                // The mirror case: a move back into the previous month is replaced by the next
                // working day.
                adjusted = adjusted.getMonth() == day.getMonth() ? adjusted : nextWorkday(day, 1, calendars);
                break;
            default:
                return date;
        }
        return TcDateUtils.getNextDay(date, (int) ChronoUnit.DAYS.between(day, adjusted));
    }

    // the first working day from the day on, stepping by step (+1 forward, -1 back)
    private static LocalDate nextWorkday(LocalDate day, int step, List<Map<LocalDate, Boolean>> calendars) {
        // Returns day itself when it is already a working day, otherwise steps one day at a time
        // in the direction of step.
        LocalDate current = day;
        while (!isWorkday(current, calendars)) {
            current = current.plusDays(step);
        }
        return current;
    }

    /**
     * A day is rejected if any calendar vetoes it. Example: a Saturday listed as a workday in one
     * calendar but absent from another is rejected, because the second calendar falls back to the
     * weekend rule.
     */
    private static boolean isWorkday(LocalDate day, List<Map<LocalDate, Boolean>> calendars) {
        for (Map<LocalDate, Boolean> calendar : calendars) {
            Boolean workday = calendar.get(day);
            if (workday == null ? day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY : !workday) {
                return false;
            }
        }
        return true;
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
