package kd.tmc.mrm.business.validate.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 汇率底稿配置启用校验器
 **/
public class ExRateDraftConfigEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Every entity of the batch is examined, and one enabled before it in the batch counts
        // as an enabled config. An empty array adds no error.
        QFilter qFilter = new QFilter("enable", "=", true);
        boolean enabled = TmcDataServiceHelper.exists("mrm_exrate_draft_cfg", qFilter.toArray());
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject entityDataEntity = extendedDataEntity.getDataEntity();
            // 获取当前操作记录 - 状态
            boolean enable = entityDataEntity.getBoolean("enable");
            // The error needs both conditions: this record's enable flag is false and some
            // mrm_exrate_draft_cfg record is already enabled, or is enabled earlier in the batch.
            // The message key is the one from the interest-rate validator.
            if (!enable && enabled) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在启用的底稿配置，不允许启用。",
                        "RateDraftConfigEnableValidator_0", "tmc-mrm-business", new Object[0]));
            }
            enabled |= !enable;
        }
    }
}
