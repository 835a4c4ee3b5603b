/*
 * Save-time check on the multi-select scenario simulation field of a sensitivity analysis. It
 * collects the scenario type of each selected scenario and reports an error when the types differ.
 * It reports a separate error when more than five scenarios are selected. getSelector adds
 * scenariosimulation.scenariotype so each referenced scenario's type can be read.
 */
package kd.tmc.mrm.business.validate.sensitivityanalysis;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class SensitivityAnalysisSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("scenariosimulation.scenariotype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            validateSensitivityAnalysis(extendedDataEntity);
        }
    }

    private void validateSensitivityAnalysis(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection scenariosimulations = dataEntity.getDynamicObjectCollection("scenariosimulation");
        // Each row holds the referenced scenario under fbasedataid. Types A, A, B give the set {A,
        // B}, whose size 2 triggers the error. An empty selection gives an empty set and no error.
        Set<String> scenarioTypes = scenariosimulations.stream().map(e -> e.getDynamicObject("fbasedataid").getString("scenariotype")).collect(Collectors.toSet());
        if (scenarioTypes.size() > 1) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("多选情景时请选择同一类型的情景。", "SensitivityAnalysisSaveValidator_0", "tmc-mrm-business"));
        }
        // Independent of the type check, so six scenarios of mixed types produce both messages.
        if (scenariosimulations.size() > 5) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("情景模拟最多选择5个。", "SensitivityAnalysisSaveValidator_1", "tmc-mrm-business"));
        }
    }
}
