/*
 * Blocks disabling a subject: for each entity it asks BaseDataRefrenceHelper whether anything
 * refers to this mrm_subject by primary key and adds an error if so. No selector is added because
 * only the primary key is read.
 */
package kd.tmc.mrm.business.validate.subject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 科目校验插件
 */
public class SubjectDisEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Any reference at all blocks the operation; which entity refers to it is not
            // examined, unlike the reference check in SubjectSystemSaveValidator.
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced("mrm_subject", dataEntity.getPkValue());
            if (refrenced) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("该科目已被引用，不允许禁用。", "SubjectDisEnableValidator_0", "tmc-mrm-business"));
            }
        }
    }
}
