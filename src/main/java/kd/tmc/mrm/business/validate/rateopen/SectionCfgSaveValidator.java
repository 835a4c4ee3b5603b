/*
 * Validates a gap section configuration on save. First, a configuration referenced by any of four
 * rate and exchange-rate analysis bill types is rejected outright, and no further checks run for
 * it. Otherwise the `sectionentry` row count must be between 2 and 50. Every row after the first
 * needs a non-zero `left` value, and the first row must have a `unit`.
 */
package kd.tmc.mrm.business.validate.rateopen;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 缺口区间段配置保存校验器
 **/
public class SectionCfgSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntitys){
            DynamicObject data = dataEntity.getDataEntity();
            // 判断单据是否被引用
            if (!this.validateReference(dataEntity)) continue;
            // The branch order sets the allowed range: more than 50 rows, exactly 1 row, and 0
            // rows each get their own message, and only 2 to 50 rows reach the detailed checks.
            if(data.getDynamicObjectCollection("sectionentry").size() >50){
                addErrorMessage(dataEntity, ResManager.loadKDString("缺口区间段个数不能超过50。","SectionCfgSaveValidator_3", "tmc-mrm-business"));
            } else if(data.getDynamicObjectCollection("sectionentry").size() == 1){
                addErrorMessage(dataEntity, ResManager.loadKDString("至少设置2个缺口区间段。","SectionCfgSaveValidator_4", "tmc-mrm-business"));
            } else if(data.getDynamicObjectCollection("sectionentry").size() == 0){
                addErrorMessage(dataEntity, ResManager.loadKDString("缺口区间段没有设置。","SectionCfgSaveValidator_1", "tmc-mrm-business"));
            } else {
                // The loop starts at index 1, so the first row's `left` is never checked. A `left`
                // of 0 is treated as unset.
                for(int i=1; i<data.getDynamicObjectCollection("sectionentry").size(); i++){
                    if(data.getDynamicObjectCollection("sectionentry").get(i).getInt("left") == 0){
                        // `i+1` turns the zero-based index into a one-based row number. If index 2
                        // has `left` 0, the message reports row 3.
                        addErrorMessage(dataEntity, ResManager.loadKDString("第%s行的区间段左侧点没有设置。","SectionCfgSaveValidator_0", "tmc-mrm-business", i+1));
                    }
                }
                // Only the first row's `unit` is checked, and it serves as the time length for the
                // whole configuration.
                if(EmptyUtil.isEmpty(data.getDynamicObjectCollection("sectionentry").get(0).get("unit"))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("区间段时间长度没有设置。","SectionCfgSaveValidator_2", "tmc-mrm-business"));
                }
            }
        }
    }

    // 判断单据是否被引用
    private boolean validateReference(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Object id = dataEntity.getPkValue();
        if (EmptyUtil.isNoEmpty(id)) {
            List<BaseDataRefenceKey> list = BaseDataRefrenceHelper.getAllRefs(dataEntity.getDataEntityType().getName(), id);
            if (!list.isEmpty()) {  // 存在引用关系
                // The reference keys are reduced to distinct referencing entity names, so many
                // bills of one type still produce one name in the message.
                Set<String> refEntitySet = list.stream().map(o -> o.getRefEntityKey()).collect(Collectors.toSet());
                Set<String> bills = new HashSet<>(3);
                // 重定价缺口分析
                if (refEntitySet.contains("mrm_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_gap_analysis").getDisplayName().getLocaleValue());
                }
                // 敏感性分析
                if (refEntitySet.contains("mrm_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_sensitivity").getDisplayName().getLocaleValue());
                }
                // 汇率缺口分析
                if (refEntitySet.contains("mrm_exrate_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_gap_analysis").getDisplayName().getLocaleValue());
                }
                // 汇率敏感性分析
                if (refEntitySet.contains("mrm_exrate_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_sensitivity").getDisplayName().getLocaleValue());
                }
                if (!bills.isEmpty()) {  // 该缺口区间段配置已被引用，不允许修改。
                    // Each display name is wrapped in Chinese quotation marks and the names are
                    // joined with "、". Because the names are kept in a set, their order in the
                    // message is not fixed.
                    bills = bills.stream().map(o -> "“" + o + "”").collect(Collectors.toSet());
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("该缺口区间段配置已被%s引用，不允许修改。", "SectionCfgSaveValidator_6", "tmc-mrm-business", String.join("、", bills)));
                    return false;
                }
            }
        }
        return true;
    }
}
