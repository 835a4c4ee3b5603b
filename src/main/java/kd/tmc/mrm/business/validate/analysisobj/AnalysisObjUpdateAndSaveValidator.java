/*
 * Checks analysis objects before an update-and-save. getSelector makes the enable flag, the object
 * type and the serialized filter condition available, and validate reads them for each record. A
 * record with no object type gets one error. Otherwise its filter is parsed, and a
 * counterparty-type row with more than one value gets another error. Separately, a disabled record
 * always gets the enabled-state error, so one record can carry two messages.
 */
package kd.tmc.mrm.business.validate.analysisobj;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 分析对象 ,更新并保存校验器
 */
public class AnalysisObjUpdateAndSaveValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // The parent's fields are kept, and enable, objtype and filterconditionstr_tag are added:
        // the three fields that validate reads through getBoolean and getString.
        List<String> selector = super.getSelector();
        selector.add("enable");
        selector.add("objtype");
        //筛选条件
        selector.add("filterconditionstr_tag");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entityDataEntity = extendedDataEntity.getDataEntity();
            // 是否启用
            boolean enable = entityDataEntity.getBoolean("enable");
            String objType = entityDataEntity.getString("objtype");
            if (EmptyUtil.isEmpty(objType)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("分析对象类型不能为空。", "AnalysisObjUpdateAndSaveValidator_0", "tmc-mrm-business", new Object[0]));
            }else {
                // 筛选条件
                String filterconditionstr = entityDataEntity.getString("filterconditionstr_tag");
                // A null parse result is treated as an empty row list, so a record with no usable
                // condition passes the counterparty rule.
                FilterCondition condition = SerializationUtils.fromJsonString(filterconditionstr, FilterCondition.class);
                List<SimpleFilterRow> filterRow = condition == null ? Collections.emptyList() : condition.getFilterRow();
                // 交易对手类型只能单选
                Optional<SimpleFilterRow> counterpartytypeFilter = filterRow.stream()
                        .filter(e -> "counterpartytype".equals(e.getFieldName())).findFirst();
                // Only the first row on counterpartytype is checked. For example, values [A, B]
                // give size 2 and one error, while [A] passes.
                if (counterpartytypeFilter.isPresent()) {
                    SimpleFilterRow simpleFilterRow = counterpartytypeFilter.get();
                    List<FilterValue> value = simpleFilterRow.getValue();
                    if (value.size()>1) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易对手类型只能单选，请重新选择。",
                                "AnalysisObjUpdateAndSaveValidator_2", "tmc-mrm-business", new Object[0]));
                    }
                }
            }
            // This check runs whether or not the type check failed, so a disabled record with no
            // type gets both errors.
            if (!enable) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用状态下的分析对象才允许更新并保存。",
                        "AnalysisObjUpdateAndSaveValidator_1", "tmc-mrm-business", new Object[0]));
            }

        }
    }
}
