/*
 * Checks exchange-rate analysis objects before an update-and-save. Each record first gets an error
 * if its enable flag is false. Then its serialized filter condition, when present, is parsed, and
 * every counterparty-type row with more than one value adds its own error. Unlike the plain
 * analysis-object validator, no object type is checked.
 */
package kd.tmc.mrm.business.validate.analysisobj;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 汇率-分析对象 ,更新并保存校验器
 */
public class ExAnalysisObjUpdateAndSaveValidator extends AbstractTmcBizOppValidator {


    /**
     * Adds enable and filterconditionstr_tag; validate reads them for the enabled-state and
     * counterparty rules.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("enable");
        selector.add("filterconditionstr_tag");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entityDataEntity = extendedDataEntity.getDataEntity();
            // The enable error does not stop the filter check below, so one record can get several
            // messages.
            boolean enable = entityDataEntity.getBoolean("enable");
            // 是启用状态才可更新&保存
            if (!enable) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用状态下的分析对象才允许更新并保存。",
                        "ExAnalysisObjUpdateAndSaveValidator_0", "tmc-mrm-business", new Object[0]));
            }

            // The filter string is read with a cast rather than getString, and an empty or null
            // string skips the counterparty rule entirely.
            String filterConditionStr = (String)entityDataEntity.get("filterconditionstr_tag");
            // 交易对手类型单选
            if (EmptyUtil.isNoEmpty(filterConditionStr)){
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                // A null condition and an empty row list both end the check here without an error.
                if (EmptyUtil.isNoEmpty(filterCondition) && !EmptyUtil.isEmpty(filterCondition.getFilterRow())){
                    // Every matching row is checked, so two counterparty-type rows with two values
                    // each add two errors to the same record.
                    for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                        if ("counterpartytype".equals(row.getFieldName())){
                            if (row.getValue().size() > 1){
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易对手类型只能单选，请重新选择。",
                                        "ExAnalysisObjUpdateAndSaveValidator_1", "tmc-mrm-business", new Object[0]));
                            }
                        }
                    }
                }
            }
        }
    }
}
