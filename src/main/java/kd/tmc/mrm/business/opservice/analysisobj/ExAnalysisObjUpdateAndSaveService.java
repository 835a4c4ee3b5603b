/*
 * Before analysis objects are saved, sets their draft to the newest finished mrm_exrate_draft. It
 * applies to every record that has auto update on or no draft, with no object-type check.
 */
package kd.tmc.mrm.business.opservice.analysisobj;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.DraftStatusEnum;

public class ExAnalysisObjUpdateAndSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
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
            DynamicObject draft = dataEntity.getDynamicObject("draft");
            if (isAutoUpdate || EmptyUtil.isEmpty(draft)) {
                // Only drafts whose status equals DraftStatusEnum.FINISH are candidates, unlike
                // the rate draft lookup.
                QFilter qFilter = new QFilter("draftstatus", "=", DraftStatusEnum.FINISH.getValue());
                // Sorting by draftcreatedate descending with a limit of 1 loads only the newest
                // finished draft; drafts sharing a date have no further order here.
                DynamicObject[] maxDrafts = TmcDataServiceHelper.load("mrm_exrate_draft",
                        "id,billno", qFilter.toArray(), "draftcreatedate desc", 1);
                // If no finished draft exists, an auto-updating record keeps its current draft.
                if (!EmptyUtil.isEmpty(maxDrafts)) {
                    DynamicObject draftDb = maxDrafts[0];
                    dataEntity.set("draft", draftDb);
                }
            }
        }

    }

}
