/*
 * Blocks deletion of a gap section configuration whenever the platform's base-data reference check
 * reports any reference to its primary key, whichever entity holds it.
 */
package kd.tmc.mrm.business.validate.rateopen;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class SectionCfgDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntitys){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Unlike the save check, this counts a reference from any entity, not only the
            // analysis bills.
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced("mrm_section_cfg", dataEntity.getPkValue());
            if (refrenced){
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该缺口区间段配置已被引用，不允许删除。","SectionCfgDeleteValidator_0", "tmc-mrm-business"));
            }
        }
    }
}
