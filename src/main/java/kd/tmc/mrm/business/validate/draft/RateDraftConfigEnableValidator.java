/*
 * Allows only one interest-rate draft configuration to be enabled at a time. The operation must
 * carry exactly one record: a batch of more than one aborts with an exception, and an empty batch
 * is not checked. The single record gets an error when its enable flag is still false, its state
 * before enabling, and some mrm_rate_draft_cfg record already has enable set to true.
 */
package kd.tmc.mrm.business.validate.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 利率底稿配置启用校验器
 **/
public class RateDraftConfigEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        if (!EmptyUtil.isEmpty(extendedDataEntities)) {
            if (extendedDataEntities.length > 1){
                // Throwing instead of calling addErrorMessage stops the whole operation rather
                // than failing one record.
                throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("不允许启用多条数据。",
                        "RateDraftConfigEnableValidator_1", "tmc-mrm-business", new Object[0]));
            }
            ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
            DynamicObject entityDataEntity = extendedDataEntity.getDataEntity();
            // 获取当前操作记录 - 状态
            boolean enable = entityDataEntity.getBoolean("enable");
            QFilter qFilter = new QFilter("enable", "=", true);
            // Short-circuit evaluation queries the database only for a record whose enable flag is
            // false.
            if (!enable && TmcDataServiceHelper.exists("mrm_rate_draft_cfg", qFilter.toArray())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在启用的底稿配置，不允许启用。",
                        "RateDraftConfigEnableValidator_0", "tmc-mrm-business", new Object[0]));
            }
        }
    }
}
