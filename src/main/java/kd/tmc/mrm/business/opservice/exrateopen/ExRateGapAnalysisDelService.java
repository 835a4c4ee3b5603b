/*
 * Deletes every mrm_exrate_gap_detail record whose srcbill matches the primary key of any bill in
 * the batch.
 */
package kd.tmc.mrm.business.opservice.exrateopen;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 外汇敞口建立(删除)
 */
public class ExRateGapAnalysisDelService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException{
        // Keys are gathered first so one "in" filter removes details for all bills at once.
        Object[] ids = Arrays.stream(dataEntities).map(o -> o.getPkValue()).toArray();
        DeleteServiceHelper.delete("mrm_exrate_gap_detail", new QFilter[]{new QFilter("srcbill", "in", ids)});
    }

}
