/*
 * Blocks disabling a subject system: each entity is looked up by primary key under
 * mrm_subject_system, and any existing reference adds an error. It follows the same pattern as the
 * subject check, with only the entity key differing.
 */
package kd.tmc.mrm.business.validate.subject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 科目体系校验插件
 */
public class SubjectSystemDisEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The entity key is fixed, so the lookup is correct only when this validator is
            // attached to subject-system records.
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced("mrm_subject_system", dataEntity.getPkValue());
            if (refrenced) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("该科目体系已被引用，不允许禁用。", "SubjectSystemDisEnableValidator_0", "tmc-mrm-business"));
            }
        }
    }

}
