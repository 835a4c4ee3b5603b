/*
 * Blocks disabling of analysis objects: each record in the batch gets a localized error when the
 * reference helper reports its primary key as referenced under mrm_analysisobj.
 */
package kd.tmc.mrm.business.validate.analysisobj;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 分析对象,禁用校验器
 */
public class AnalysisObjDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // Errors are attached per record, so a referenced record fails while the others in the
            // same batch are still checked.
            if(BaseDataRefrenceHelper.isRefrenced("mrm_analysisobj", extendedDataEntity.getDataEntity().getPkValue())){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("该分析对象已被引用，不允许禁用。","AnalysisObjDisableValidator_0","tmc-mrm-business", new Object[0]));
            }
        }
    }
}
