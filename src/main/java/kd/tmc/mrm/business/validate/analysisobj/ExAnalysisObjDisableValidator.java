/*
 * Blocks disabling of exchange-rate analysis objects: each record gets a localized error when the
 * reference helper reports its primary key as referenced under mrm_exrate_analysisobj.
 */
package kd.tmc.mrm.business.validate.analysisobj;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 汇率分析对象, 禁用校验器
 */
public class ExAnalysisObjDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // Only the record's own primary key is passed and nothing else on the record is read,
            // so no selector fields are added.
            if(BaseDataRefrenceHelper.isRefrenced("mrm_exrate_analysisobj", extendedDataEntity.getDataEntity().getPkValue())){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("该分析对象已被引用，不允许禁用。","ExAnalysisObjDisableValidator_0","tmc-mrm-business", new Object[0]));
            }
        }
    }
}
