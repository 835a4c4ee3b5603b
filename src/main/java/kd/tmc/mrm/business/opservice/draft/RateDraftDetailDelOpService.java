/*
 * Runs when interest-rate draft detail rows are deleted, and stamps their parent mrm_rate_draft
 * with the current time as modifytime. getSelector adds the ratedraft reference so that process
 * can read the parent id from the first row passed in.
 */
package kd.tmc.mrm.business.opservice.draft;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @desc: 利率底稿明细删除
 *
 */
public class RateDraftDetailDelOpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        final List<String> selector = super.getSelector();
        // Without this field the detail row would carry no parent reference to read in
        // updateDraftModifyDate.
        selector.add("ratedraft");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 更新修改时间
        DynamicObject data = dataEntities[0];
        // Only the first row's parent is touched, so one call updates one draft.
        updateDraftModifyDate(data);
    }

    /**
     * @desc: 更新底稿修改日期字段
     * @param detail: 底稿明细分录
     */
    private void updateDraftModifyDate(DynamicObject detail) {
        // Loads just id and modifytime by the parent id, then update writes the changed time back.
        DynamicObject rateDraft = BusinessDataServiceHelper.loadSingle("mrm_rate_draft", "id, modifytime", new QFilter[]{new QFilter("id", "=", detail.getDynamicObject("ratedraft").getLong("id"))});
        rateDraft.set("modifytime", new Date());
        SaveServiceHelper.update(rateDraft);
    }
}
