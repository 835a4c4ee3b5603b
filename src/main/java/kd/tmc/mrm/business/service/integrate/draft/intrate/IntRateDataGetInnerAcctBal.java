/*
 * Post-processes inner account balance records that have been converted into rate draft data. Each
 * target is linked to the draft, and its org is set from the inneracctorg value that the run's
 * paginator returns for the account id. Every cash flow entry gets a capdate derived from the
 * draft creation time. A missing bizbillno is filled from the account number and currency code,
 * and the batch is then numbered by generateBillNo.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.integrate.draft.common.IdPaginator;

/**
 * @description 内部账户余额下推，扩展处理【组织取自来源单据的内部账户组织】
 */
public class IntRateDataGetInnerAcctBal extends IntRateDataGetHandler {

    /**
     * Replaces the base version without calling it, so fixed or floating rate clearing is skipped.
     * It relies on getIdPaginator, which is set only while a run is in progress.
     */
    @Override
    protected void doOtherConvert(List<DynamicObject> targetObjs) {

        DynamicObject draftDO = getContext().getDraftDO();
        IdPaginator idPaginator = getIdPaginator();
        Date draftCreateDate = draftDO.getDate("draftcreatetime");

        for (DynamicObject targetObj : targetObjs) {
            // 利率模板赋值
            targetObj.set("ratedraft", draftDO);

            DynamicObject acctDO = targetObj.getDynamicObject("bankaccount");
            // Without an account the org is left as converted, and bizbillno can only take the
            // currency code.
            if (EmptyUtil.isNoEmpty(acctDO)) {
                // 组织取自单据内部账户组织字段
                DynamicObject inneracctOrg = (DynamicObject) idPaginator.getByIdAndProp(acctDO.getLong("id"), "inneracctorg");
                // 组织
                targetObj.set("org", inneracctOrg);
            }

            // 资金计划日期按底稿创建日期计算
            DynamicObjectCollection capcashflowentry = targetObj.getDynamicObjectCollection("capcashflowentry");
            for (DynamicObject dynamicObject : capcashflowentry) {
                dynamicObject.set("capdate", DateUtils.getLastDay(draftCreateDate, -1));
            }

            // bizbillno 为空时取账户号和币种编码的组合
            if (EmptyUtil.isEmpty(targetObj.getString("bizbillno"))) {
                DynamicObject ccyDO = targetObj.getDynamicObject("currency");
                String accnum = "";
                String accCcy = "";
                if (EmptyUtil.isNoEmpty(acctDO)) {
                    accnum = acctDO.getString("bankaccountnumber");
                }

                if (EmptyUtil.isNoEmpty(ccyDO)) {
                    accCcy = ccyDO.getString("number");
                }
                targetObj.set("bizbillno", accnum + accCcy);
            }
        }

        generateBillNo(targetObjs);
    }
}
