/*
 * Recomputes the cash-flow entries of each saved bill according to its bill type. For cfm bill
 * types, it rebuilds the repayment plan into capcashflowentry, then updates rate adjustments, then
 * writes interest results into incashflowtentry and its sub-entries, in that order. For cim bill
 * types, it writes one capital entry at the end date, then builds the income plan with
 * RevenuePlanCalHelper for CIM_FINSUBSCRIBE and DepositHelper for the rest. Bills with no
 * billtype, or with a type in neither group, are left unchanged. loanBillWriteBack is public and
 * static, so it can be called outside the save flow.
 */
package kd.tmc.mrm.business.opservice.predict;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanRequest;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.service.inst.plan.RepayPlanCallStragety;
import kd.tmc.mrm.common.bean.IntBillExtInfo;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.helper.DepositHelper;
import kd.tmc.mrm.common.helper.InterestCalHelper;
import kd.tmc.mrm.common.helper.RateAdjustHelper;
import kd.tmc.mrm.common.helper.RevenuePlanCalHelper;

import org.apache.commons.lang3.tuple.Pair;

public class PredictSaveOpService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities) {
            calCashFlow(dataEntity);
        }
    }

    private void calCashFlow(DynamicObject bill) {
        DynamicObject billType = bill.getDynamicObject("billtype");
        if(billType != null) {
            String billTypeNumber = billType.getString("number");
            // The cfm check runs first, so a number accepted by both checks is handled only as
            // cfm.
            if(RateBillTypeEnum.isCfmBIllType(billTypeNumber)) {
                calCashFlowForCfm(bill);
            }else if(RateBillTypeEnum.isCimBIllType(billTypeNumber)) {
                calCashFlowForCim(bill);
            }
        }
    }

    /**
     * 根据一份单据点算资金相关的现金流
     * @param bill
     */
    private void calCashFlowForCfm(DynamicObject bill) {
        // 融资计划点算
        calCapCashFlowForCfm(bill);
        // 利率调整算法
        calRateAdjustForCfm(bill);
        // 融资利息试算
        calInsCashFlowForCfm(bill);
    }

    private void calCashFlowForCim(DynamicObject bill) {
        // 存款计划
        calCapCashFlowForCim(bill);
        // 存款收益
        calInCashFlowForCim(bill);
    }

    private void calInCashFlowForCim(DynamicObject bill) {
        String billTypeNumber = getBillTypeNumber(bill);
        // Only CIM_FINSUBSCRIBE uses the revenue plan; every other cim bill, or a bill with no
        // billtype, goes to DepositHelper.calIntPlan.
        if(RateBillTypeEnum.CIM_FINSUBSCRIBE.getValue().equals(billTypeNumber)) {
            RevenuePlanCalHelper.calRevenuePlan(bill);
        }else {
            DepositHelper.calIntPlan(bill);
        }
    }

    private String getBillTypeNumber(DynamicObject bill) {
        DynamicObject billType = bill.getDynamicObject("billtype");
        if(billType != null) {
            return billType.getString("number");
        }
        return "";
    }

    /**
     * 用于存款业务点算存款计划
     * @param bill 单据实体
     */
    private void calCapCashFlowForCim(DynamicObject bill) {
        DynamicObjectCollection capCashFlows = bill.getDynamicObjectCollection("capcashflowentry");
        // The old entries are dropped, so a cim bill always ends with a single capital flow: the
        // full amount on enddate.
        capCashFlows.clear();
        DynamicObject capCashFlow = capCashFlows.addNew();
        capCashFlow.set("capdate", bill.getDate("enddate"));
        capCashFlow.set("capamount", bill.getBigDecimal("amount"));
        // capmodifydate records when the entry was recalculated.
        capCashFlow.set("capmodifydate", TcDateUtils.getCurrentTime());
    }

    /**
     * 用于融资还款计划点算(数据以分录来存储)
     * @param bill 单据实体
     */
    private void calCapCashFlowForCfm(DynamicObject bill) {
        // 点算还款计划并回写
        RepayPlanRequest request = genRepayPlanRequest(bill);
        List<PlanCallResult> repayPlanList = new RepayPlanCallStragety().callPlan(request);
        // 过期日调整
        if(EmptyUtil.isNoEmpty(repayPlanList)) {
            // Dates are adjusted in place before the write-back, so the stored capdate values are
            // already adjusted.
            updateRepayPlanByAdjustRule(bill, repayPlanList);
            // 回写计划
            DynamicObjectCollection capCashFlows = bill.getDynamicObjectCollection("capcashflowentry");
            capCashFlows.clear();
            for (PlanCallResult repayPlan : repayPlanList) {
                DynamicObject dynamicObject = capCashFlows.addNew();
                dynamicObject.set("capdate", repayPlan.getBizDate());
                // Each plan row gives one entry: its business date and the principal repaid on
                // that date.
                dynamicObject.set("capamount", repayPlan.getPrinciple());
                dynamicObject.set("capmodifydate", TcDateUtils.getCurrentTime());
            }
        }

    }

    private void updateRepayPlanByAdjustRule(DynamicObject bill, List<PlanCallResult> repayPlanList) {
        String adjustRule = bill.getString("loanexpireadjustrule");
        DynamicObjectCollection workCalendars = bill.getDynamicObjectCollection("workcalendar");
        // The bill's loanexpireadjustrule and workcalendar entries decide how InterestCalHelper
        // shifts the plan dates.
        InterestCalHelper.updatePlanListByAdjustRule(repayPlanList, adjustRule, workCalendars);
    }

    /**
     * 生成融资还款计划点算请求
     * @param bill 融资单据实体
     */
    private RepayPlanRequest genRepayPlanRequest(DynamicObject bill){
        RepayPlanRequest request = new RepayPlanRequest();
        request.setLoanAmount(bill.getBigDecimal("amount"));
        request.setLoanDate(bill.getDate("startdate"));
        request.setExpiredate(bill.getDate("enddate"));
        request.setRepayScheme(bill.getDynamicObject("stageplan"));
        // Enum.valueOf needs repaymentway to be an exact constant name; other text throws
        // IllegalArgumentException, and null throws NullPointerException.
        request.setRepayWay(RepaymentWayEnum.valueOf(bill.getString("repaymentway")));
        request.setCurrency(bill.getDynamicObject("currency"));
        return request;
    }

    /**
     * 用于融资利息试算(数据以分录来存储)
     * @param bill 单据实体
     */
    private void calInsCashFlowForCfm(DynamicObject bill) {
        // Only the list side of the pair is used by the write-back; the BigDecimal key is never
        // read there.
        Pair<BigDecimal, List<IntBillExtInfo>> intBills = InterestCalHelper.callIntCashFlow(bill);
        loanBillWriteBack(intBills, bill);
    }

    /**
     * 用于利率调整点算
     * @param bill 单据实体
     */
    private void calRateAdjustForCfm(DynamicObject bill) {
        RateAdjustHelper.updateRateAdjustList(bill);
    }



    /**
     * 利息结果单回写方法,将结果单回写至贷款单上
     *
     * @param interestCals
     * @param loanBill
     */
    public static void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals, DynamicObject loanBill){
        String basis = loanBill.getString("basis");
        // yearDay is the day count of one year under the bill's basis, and each sub-entry stores
        // it as interestdays.
        int yearDay = TermHelper.getBasis_YearDay(1, BasisEnum.getEnum(basis));
        List<IntBillExtInfo> intBills = interestCals.getValue();
        DynamicObjectCollection interestEntryDC = loanBill.getDynamicObjectCollection("incashflowtentry");
        // Interest entries are rebuilt from scratch, and their seq values come from the
        // calculation result, not from a renumbering.
        interestEntryDC.clear();
        for(IntBillExtInfo intBill : intBills) {
            DynamicObject interestEntryDO = interestEntryDC.addNew();
            Date interestDate = intBill.getBizDate();
            BigDecimal interestAmount = intBill.getAmount();
            interestEntryDO.set("seq", intBill.getSeq());
            interestEntryDO.set("indate", interestDate);
            interestEntryDO.set("inamount", interestAmount);
            List<IntBillExtInfo.IntBillDetailExtInfo> details = intBill.getExtDetails();
            DynamicObjectCollection interestSubEntryDC = interestEntryDO.getDynamicObjectCollection("incashflowtsubentry");
            // Each new entry starts with an empty sub-entry collection, filled with one row per
            // calculated period.
            interestSubEntryDC.clear();
            for(IntBillExtInfo.IntBillDetailExtInfo detail : details) {
                Date beginDate = detail.getBeginDate();
                Date endDate = detail.getEndDate();
                int days = detail.getDays();
                BigDecimal principle = detail.getPrinciple();
                BigDecimal yearRate = detail.getRate();
                BigDecimal rateAmount = detail.getAmount();
                DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();
                interestSubEntryDO.set("seq", detail.getSeq());
                interestSubEntryDO.set("intereststartdate", beginDate);
                interestSubEntryDO.set("interestenddate", endDate);
                // interestdates holds the days in this period, unlike interestdays, which holds
                // the year basis.
                interestSubEntryDO.set("interestdates", days);
                interestSubEntryDO.set("interestbalance", principle);
                interestSubEntryDO.set("interestrate", yearRate);
                interestSubEntryDO.set("interestdays", yearDay);
                interestSubEntryDO.set("interestamount", rateAmount);
                interestSubEntryDO.set("interestway", detail.getIntType().getValue());
                // 浮动
                interestSubEntryDO.set("floatint", detail.getFloatInt());
                interestSubEntryDO.set("floatrate", detail.getFloatRate());
                interestSubEntryDO.set("lasttotalint", detail.getLastTotalInt());
                interestSubEntryDO.set("curtotalint", detail.getCurTotalInt());
                // 阶梯
                Date beginConfirmDate = detail.getBeginConfirmDate();
                Date endConfirmDate = detail.getEndConfirmDate();
                // Confirmation fields are set only when both confirm dates exist; only the begin
                // date and the confirm days are stored, and the end date is not.
                if(beginConfirmDate != null && endConfirmDate != null) {
                    Integer lookDays = detail.getConfirmDays();
                    interestSubEntryDO.set("confirmratedate", beginConfirmDate);
                    interestSubEntryDO.set("lookdays", lookDays);
                }
            }
        }
    }

}
