/*
 * Runs on saving an interest-rate draft config. When the operation variable operateStatus equals
 * addnew, every mrm_rate_draft_cfg record whose enable is true gets enable set to '0' and is saved
 * back in one batch. Any other status leaves stored configs untouched.
 */
package kd.tmc.mrm.business.opservice.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @desc: 利率底稿配置保存
 *
 */
public class RateDraftConfigSaveOpService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        String operateStatus = this.getOperationVariable().get("operateStatus");
        if("addnew".equals(operateStatus)){
            // 新增单据则将之前单据都置为不可用
            QFilter filter = new QFilter("enable", "=", true);
            // Only enable is selected, since it is the one field changed before the save.
            DynamicObject[] draftCfgs = TmcDataServiceHelper.load("mrm_rate_draft_cfg", "enable", filter.toArray());
            for (DynamicObject draftCfg : draftCfgs) {
                draftCfg.set("enable", '0');
            }
            TmcDataServiceHelper.save(draftCfgs);
        }
    }
}
