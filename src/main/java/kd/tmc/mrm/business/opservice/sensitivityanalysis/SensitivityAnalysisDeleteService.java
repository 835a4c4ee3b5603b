/*
 * Deletes the interest-rate sensitivity detail records of the bills being deleted. Unlike the
 * foreign-exchange variant, details are matched through their sensitivityanalysis field rather
 * than srcbillid.
 */
package kd.tmc.mrm.business.opservice.sensitivityanalysis;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 利率敏感性分析删除服务类.
 */
public class SensitivityAnalysisDeleteService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Using a set passes each duplicate key to the in filter only once.
        Set<Object> ids = Arrays.stream(dataEntities).map(o -> o.getPkValue()).collect(Collectors.toSet());
        DeleteServiceHelper.delete("mrm_sens_analysis_detail", new QFilter("sensitivityanalysis", "in", ids).toArray());
    }
}
