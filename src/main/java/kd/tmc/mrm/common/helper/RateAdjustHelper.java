package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.RateTypeEnum;

/**
 * @Description 利率调整：浮动利率业务的重定价行
 */
public class RateAdjustHelper {

    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * Rebuilds rateadjustentry. A floating-rate bill reprices every resetcycle months from its
     * start date until before its end date, each row at the reference rate quoted on or before
     * the reset date plus basepoint (bp). Other rate types, or no cycle, have no reset rows.
     */
    public static void updateRateAdjustList(DynamicObject bill) {
        DynamicObjectCollection rateAdjusts = bill.getDynamicObjectCollection("rateadjustentry");
        rateAdjusts.clear();
        Date startDate = bill.getDate("startdate");
        Date endDate = bill.getDate("enddate");
        int cycle = bill.getInt("resetcycle");
        if (!isFloat(bill) || cycle <= 0 || startDate == null || endDate == null) {
            return;
        }
        for (int k = 1; ; k++) {
            Date resetDate = TcDateUtils.getNextMonth(startDate, k * cycle);
            if (!resetDate.before(endDate)) {
                break;
            }
            DynamicObject rateAdjust = rateAdjusts.addNew();
            rateAdjust.set("raconfirmdate", resetDate);
            rateAdjust.set("rarate", getFloatRate(bill, resetDate));
        }
    }

    /**
     * The annual rate (%) in force on a date: fixrate, or for a floating rate the latest reset row
     * on or before the date, else the rate fixed at the start date.
     */
    static BigDecimal getRate(DynamicObject bill, Date date) {
        if (!isFloat(bill)) {
            return bill.getBigDecimal("fixrate");
        }
        DynamicObject rateAdjust = getLatestRow(bill.getDynamicObjectCollection("rateadjustentry"), "raconfirmdate", date);
        return rateAdjust != null ? rateAdjust.getBigDecimal("rarate") : getFloatRate(bill, bill.getDate("startdate"));
    }

    static boolean isFloat(DynamicObject bill) {
        return RateTypeEnum.FLOAT.getValue().equals(bill.getString("ratetype"));
    }

    // 基准利率最近一次报价 + 基点/100; no quote counts as 0
    private static BigDecimal getFloatRate(DynamicObject bill, Date date) {
        DynamicObject referenceRate = bill.getDynamicObject("referencerate");
        DynamicObject quote = referenceRate == null ? null
                : getLatestRow(referenceRate.getDynamicObjectCollection("rateentry"), "ratedate", date);
        BigDecimal rate = quote == null ? BigDecimal.ZERO : quote.getBigDecimal("rate");
        return rate.add(bill.getBigDecimal("basepoint").divide(ONE_HUNDRED));
    }

    // the row with the latest date on or before the given date
    private static DynamicObject getLatestRow(DynamicObjectCollection rows, String dateField, Date date) {
        DynamicObject latest = null;
        for (DynamicObject row : rows) {
            Date rowDate = row.getDate(dateField);
            if (rowDate != null && !rowDate.after(date) && (latest == null || rowDate.after(latest.getDate(dateField)))) {
                latest = row;
            }
        }
        return latest;
    }
}
