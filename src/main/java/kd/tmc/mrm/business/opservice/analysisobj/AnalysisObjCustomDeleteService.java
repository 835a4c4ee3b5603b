/*
 * Deletes the selected analysis objects together with the schemes they reference. Scheme ids are
 * collected from the records that have a scheme, and those mrm_analysisobj_scheme rows are deleted
 * by id. The records themselves are then deleted by primary key.
 */
package kd.tmc.mrm.business.opservice.analysisobj;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalysisObjCustomDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("scheme");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Records without a scheme are filtered out first, so getPkValue is never called on a
        // missing object.
        Object[] schemePks = Arrays.stream(dataEntities).filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("scheme")))
                .map(o -> o.getDynamicObject("scheme").getPkValue()).toArray();
        Object[] pks = Arrays.stream(dataEntities).map(o -> o.getPkValue()).toArray();

        // The scheme delete runs only when at least one record has a scheme.
        if (EmptyUtil.isNoEmpty(schemePks)) {
            DeleteServiceHelper.delete("mrm_analysisobj_scheme", new QFilter("id", "in", schemePks).toArray());
        }
        // The first record's entity type is used for every key, so the batch is expected to be
        // non-empty and of one entity type.
        DeleteServiceHelper.delete(dataEntities[0].getDataEntityType(), pks);
    }

}
