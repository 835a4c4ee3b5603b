/*
 * Post-processes bank balance records that have been converted into rate draft data, replacing the
 * base handler's doOtherConvert. Each target is linked to the current draft. Every cash flow entry
 * gets a capdate that DateUtils.getLastDay derives from the draft creation time with offset -1. A
 * missing bizbillno is built from the account number and currency code, and bill numbers are then
 * generated by the inherited generateBillNo.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 银行账户余额抽取，基础资料：账户，币种
 */
public class IntRateDataGetAcctBal extends IntRateDataGetHandler {

    /**
     * Replaces the base version without calling it, so the fixed or floating rate clearing done
     * there does not run for this source type.
     */
    @Override
    protected void doOtherConvert(List<DynamicObject> targetObjs) {

        DynamicObject draftDO = getContext().getDraftDO();
        Date draftCreateDate = draftDO.getDate("draftcreatetime");

        for (DynamicObject targetObj : targetObjs) {

            // 利率模板赋值
            targetObj.set("ratedraft", draftDO);

            // 资金计划日期按底稿创建日期计算
            DynamicObjectCollection capcashflowentry = targetObj.getDynamicObjectCollection("capcashflowentry");
            for (DynamicObject dynamicObject : capcashflowentry) {
                dynamicObject.set("capdate", DateUtils.getLastDay(draftCreateDate, -1));
            }

            // bizbillno 为空时取账户号和币种编码的组合
            if (EmptyUtil.isEmpty(targetObj.getString("bizbillno"))) {
                DynamicObject acctDO = targetObj.getDynamicObject("bankaccount");
                DynamicObject ccyDO = targetObj.getDynamicObject("currency");
                String accnum = "";
                String accCcy = "";
                if (EmptyUtil.isNoEmpty(acctDO)) {
                    accnum = acctDO.getString("bankaccountnumber");
                }

                if (EmptyUtil.isNoEmpty(ccyDO)) {
                    accCcy = ccyDO.getString("number");
                }
                // For account number 123 and currency CNY this stores 123CNY, which generateBillNo
                // then turns into billno LLDG-123CNY.
                targetObj.set("bizbillno", accnum + accCcy);
            }
        }

        generateBillNo(targetObjs);
    }
}
