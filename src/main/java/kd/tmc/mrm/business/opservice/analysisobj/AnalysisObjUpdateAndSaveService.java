/*
 * Before analysis objects are saved, fills in the rate draft for those of the CURRENT object type.
 * A record gets a draft when auto update is on or when it has no draft yet. The draft chosen is
 * the newest mrm_rate_draft by creation time.
 */
package kd.tmc.mrm.business.opservice.analysisobj;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;

public class AnalysisObjUpdateAndSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("objtype");
        selector.add("isautoupdate");
        selector.add("draft");
        selector.add("number");
        selector.add("filterconditionstr_tag");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            boolean isAutoUpdate = dataEntity.getBoolean("isautoupdate");
            String objType = dataEntity.getString("objtype");
            DynamicObject draft = dataEntity.getDynamicObject("draft");
            // Example: a CURRENT record with isautoupdate false and a draft already set is
            // skipped; the same record with isautoupdate true has its draft replaced by the newest
            // one.
            if (AnalysisObjTypeEnum.CURRENT.getValue().equals(objType)
                    && (isAutoUpdate || EmptyUtil.isEmpty(draft))) {
                // With no filter, descending creation time and a limit of 1, this returns the
                // single newest draft whatever its status; it runs once per matching record.
                DynamicObject[] maxDrafts = TmcDataServiceHelper.load("mrm_rate_draft",
                        "id,billno", null, "draftcreatetime desc", 1);
                // When no draft is stored at all, the record's draft stays as it was, possibly
                // empty.
                if (!EmptyUtil.isEmpty(maxDrafts)) {
                    DynamicObject draftDb = maxDrafts[0];
                    dataEntity.set("draft", draftDb);
                }
            }
        }

    }

}
