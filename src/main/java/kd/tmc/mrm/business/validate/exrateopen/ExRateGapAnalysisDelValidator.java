/*
 * Refuses deletion of exchange-rate gap analysis bills that an exchange-rate sensitivity bill
 * references through its `exrategap` field. One query fetches the referenced gap ids for the whole
 * batch. Each bill found among them gets an error naming the sensitivity entity's display name
 * rather than individual bill numbers.
 */
package kd.tmc.mrm.business.validate.exrateopen;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ExRateGapAnalysisDelValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 汇率缺口分析被敏感性分析引用时不允许删除
        QFilter qFilter = new QFilter("exrategap", "in", Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toSet()));
        // A single `in` query over all selected primary keys avoids one query per entity.
        DynamicObjectCollection sensitivityBills = QueryServiceHelper.query("mrm_exrate_sensitivity", "exrategap", qFilter.toArray());
        Set<Long> ids = sensitivityBills.stream().map(o -> o.getLong("exrategap")).collect(Collectors.toSet());
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Membership is tested with the primary key object against a set of `Long` ids taken
            // from the `exrategap` column.
            if (ids.contains(dataEntity.getPkValue())) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已被%s引用，删除前请先解除引用关系。", "ExRateGapAnalysisDelValidator_0", "tmc-mrm-business",
                        MetadataServiceHelper.getDataEntityType("mrm_exrate_sensitivity").getDisplayName().getLocaleValue()));
            }
        }
    }
}
