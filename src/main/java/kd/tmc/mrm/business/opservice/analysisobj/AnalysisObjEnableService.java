/*
 * Turns on automatic updating for processed analysis objects, but only for those that reference a
 * scheme. Records without a scheme keep their current isautoupdate value. Only the passed records
 * are changed and nothing is saved here.
 */
package kd.tmc.mrm.business.opservice.analysisobj;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalysisObjEnableService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isautoupdate");
        selector.add("scheme");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            if (EmptyUtil.isNoEmpty(dataEntity.get("scheme"))) {
                dataEntity.set("isautoupdate", true);
            }
        }

    }

}
