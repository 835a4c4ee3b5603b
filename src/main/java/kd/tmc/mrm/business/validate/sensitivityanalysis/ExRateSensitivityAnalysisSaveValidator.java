/*
 * Save-time check for an exchange-rate sensitivity analysis record, run once per entity, where
 * each missing required field adds its own error. The fields are name, org, amtunit, forexquote
 * and scenariosimulation. A second message, naming the organization, is added when an organization
 * is present but has no base currency. The useexsitgap flag picks the rest of the required fields:
 * exrategap alone when set, otherwise subjectsystem, sectioncfg and currentanalysisobj.
 * getSelector adds every field that validate reads to the inherited list. Errors accumulate, so
 * one entity can collect several messages.
 */
package kd.tmc.mrm.business.validate.sensitivityanalysis;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExRateSensitivityAnalysisSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the inherited selector rather than replacing it; each property read in validate
        // must be listed here.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("basecurrency");
        selector.add("name");
        selector.add("amtunit");
        selector.add("useexsitgap");
        selector.add("exrategap");
        selector.add("subjectsystem");
        selector.add("sectioncfg");
        selector.add("currentanalysisobj");
        selector.add("forexquote");
        selector.add("scenariosimulation");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //风险分析名称必填
            validateMustInput(extendedDataEntity, "name");
            //分析主体必填
            //校验组织是否存在本位币，不存在则提示
            if (validateMustInput(extendedDataEntity, "org")) {
                // Reached only when org passed its required check, so org is non-null and its name
                // can go into the message.
                if (dataEntity.get("basecurrency") == null) {
                    DynamicObject org = dataEntity.getDynamicObject("org");
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("”%s”分析主体无法找到对应的本位币，请先维护本位币。", "ExRateSensitivityAnalysisSaveValidator_0", "tmc-mrm-business", org.getString("name")));
                }
            }
            //金额单位必填
            validateMustInput(extendedDataEntity, "amtunit");

            //汇率缺口必填
            if (dataEntity.getBoolean("useexsitgap")) {
                //已存在风险分析结果，使用汇率缺口
                validateMustInput(extendedDataEntity, "exrategap");
            } else {
                //未存在风险分析结果，使用科目体系、当期分析起点
                validateMustInput(extendedDataEntity, "subjectsystem");
                validateMustInput(extendedDataEntity, "sectioncfg");
                validateMustInput(extendedDataEntity, "currentanalysisobj");
            }
            //汇率报价必填
            validateMustInput(extendedDataEntity, "forexquote");
            //情景模拟必填
            validateMustInput(extendedDataEntity, "scenariosimulation");
        }
    }

    /**
     * Adds an error and returns false when the field is empty; only the org call uses the result,
     * to skip the base-currency check. Multilingual values are tested separately through
     * OrmLocaleValue.isEmpty. The message shows the property's display name from the entity type.
     */
    private boolean validateMustInput(ExtendedDataEntity dataEntity, String columnKey) {
        Object value = dataEntity.getDataEntity().get(columnKey);
        if (EmptyUtil.isEmpty(value) || (value instanceof OrmLocaleValue && ((OrmLocaleValue) value).isEmpty())) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“%s”。", "ExRateSensitivityAnalysisSaveValidator_1", "tmc-mrm-business", dataEntity.getDataEntity().getDataEntityType().getProperties().get(columnKey).getDisplayName()));
            return false;
        }
        return true;
    }
}
