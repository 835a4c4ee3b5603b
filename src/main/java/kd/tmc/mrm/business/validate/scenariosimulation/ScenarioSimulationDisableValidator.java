/*
 * Blocks disabling scenario simulation records that are already referenced elsewhere. For each
 * entity, it asks the base-data reference helper about the "mrm_scenario_simulation" key.
 */
package kd.tmc.mrm.business.validate.scenariosimulation;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ScenarioSimulationDisableValidator extends AbstractTmcBizOppValidator {

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// 校验单据是否被引用
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			// Any referenced record gets one error, and other records pass unchanged.
			if (BaseDataRefrenceHelper.isRefrenced("mrm_scenario_simulation", extendedDataEntity.getDataEntity().getPkValue())) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该情景模拟已被引用，不允许禁用。", "ScenarioSimulationDisableValidator_0", "tmc-mrm-business", new Object[0]));
			}
		}
	}
}
