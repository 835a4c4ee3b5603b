/*
 * Checks on save that the principal cash flow rows of a predicted cash flow bill add up to the
 * bill's `amount`. Bills with no `capcashflowentry` rows skip the check entirely. A mismatch adds
 * one error for that bill.
 */
package kd.tmc.mrm.business.validate.predict;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 预测现金流量保存校验器
 *
 */
public class PredictSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObjectCollection capCashFlowEntries = dataEntity.getDynamicObjectCollection("capcashflowentry");

            // With zero rows there is nothing to sum, so an empty entry never triggers the error.
            if (capCashFlowEntries.size() > 0) {
                BigDecimal exdrawamount = BigDecimal.ZERO;
                for (int i = 0; i < capCashFlowEntries.size(); i++) {
                    DynamicObject entryItem = capCashFlowEntries.get(i);
                    // The sum starts at zero and adds each row's `capamount`. Rows of 300 and 700
                    // give 1000.
                    exdrawamount = exdrawamount.add(entryItem.getBigDecimal("capamount"));
                }

                BigDecimal drawamount = dataEntity.getBigDecimal("amount");

                // `compareTo` compares numeric value and ignores scale, so 1000.00 and 1000 count
                // as equal where `equals` would not.
                if (exdrawamount.compareTo(drawamount) != 0) {

                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("本金现金流金额的合计必须等于业务信息的金额，请修改。",
                            "PredictSaveValidator_1", "tmc-mrm-business"));
                }
            }


        }
    }


}
