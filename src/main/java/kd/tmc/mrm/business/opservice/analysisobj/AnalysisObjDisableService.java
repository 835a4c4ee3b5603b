/*
 * Turns off automatic updating on each processed analysis object by setting isautoupdate to false
 * on the passed records; no save happens in this code.
 */
package kd.tmc.mrm.business.opservice.analysisobj;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class AnalysisObjDisableService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isautoupdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("isautoupdate", false);
        }

    }

}
