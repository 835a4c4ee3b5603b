package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 理财申购收益计划
 */
public class RevenuePlanCalHelper {

    /**
     * The subscription's expected revenue at maturity. The expected yield is fixrate whatever the
     * rate type, as a floating-rate subscription keeps its fixed rate.
     */
    public static void calRevenuePlan(DynamicObject bill) {
        DepositHelper.calIntAtMaturity(bill, bill.getBigDecimal("fixrate"));
    }
}
