/*
 * Deletes the foreign-exchange sensitivity detail records whose srcbillid points at any of the
 * bills being deleted, so the details go along with their source bill.
 */
package kd.tmc.mrm.business.opservice.sensitivityanalysis;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 外汇敏感性分析删除服务类
 */
public class ExRateSensitivityAnalysisDeleteService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Collecting into a set drops duplicate primary keys before they reach the in filter.
        Set<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        DeleteServiceHelper.delete("mrm_exrate_sens_detail", new QFilter("srcbillid", "in", ids).toArray());
    }
}
