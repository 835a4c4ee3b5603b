/*
 * Deletes the gap analysis detail records that belong to the bills in the current delete
 * operation. Each detail's srcbillid is matched against the bills' primary keys.
 */
package kd.tmc.mrm.business.opservice.rateopen;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 敞口分析删除服务类.
 */
public class GapAnalysisDelService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Keys are passed as a plain Object array straight into the in filter.
        Object[] ids = Arrays.stream(dataEntities).map(o -> o.getPkValue()).toArray();
        DeleteServiceHelper.delete("mrm_gap_analysis_detail", new QFilter[]{new QFilter("srcbillid", "in", ids)});
    }
}
