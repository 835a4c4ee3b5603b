package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;

/**
 * @Description 存款收益：到期一次付息
 */
public class DepositHelper {

    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /** The deposit's interest at the rate in force at its start date, paid at maturity. */
    public static void calIntPlan(DynamicObject bill) {
        calIntAtMaturity(bill, RateAdjustHelper.getRate(bill, bill.getDate("startdate")));
    }

    /**
     * Replaces incashflowtentry by one row on enddate: amount × rate / 100 × the basis year
     * fraction from startdate, rounded to 2 places. A bill without both dates (a notice deposit
     * has no end date) gets no interest row.
     */
    static void calIntAtMaturity(DynamicObject bill, BigDecimal rate) {
        DynamicObjectCollection inCashFlows = bill.getDynamicObjectCollection("incashflowtentry");
        inCashFlows.clear();
        Date startDate = bill.getDate("startdate");
        Date endDate = bill.getDate("enddate");
        if (startDate == null || endDate == null) {
            return;
        }
        BigDecimal yearBasis = TermHelper.getBaseBasis(startDate, endDate, BasisEnum.getEnum(bill.getString("basis")), null);
        DynamicObject inCashFlow = inCashFlows.addNew();
        inCashFlow.set("seq", 1);
        inCashFlow.set("indate", endDate);
        inCashFlow.set("inamount", bill.getBigDecimal("amount").multiply(rate).divide(ONE_HUNDRED)
                .multiply(yearBasis).setScale(2, RoundingMode.HALF_UP));
    }
}
