/*
 * Before scenario simulation templates are saved, fills the hidden rate change mode field. The
 * value comes from the scenario type and the visible rate change mode field that this type uses.
 */
package kd.tmc.mrm.business.opservice.scenariosimulation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.mrm.common.enums.RateChangeModeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;

/**
 * 情景模拟模板保存服务类.
 */
public class ScenarioSimulationSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            //保存的时候给收益率曲线变动方式（隐藏字段）设值
            String scenarioType = dataEntity.getString("scenariotype");
            // && binds tighter than ||, so each type is tested with its own field: the
            // interest-change type reads ratechangemode1, and the combined type reads
            // ratechangemode.
            if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType) && RateChangeModeEnum.NON_PARALLEL.getValue().equals(
                    dataEntity.getString("ratechangemode1")) ||
                    ScenarioTypeEnum.INTEREST_AND_CHANGE.getValue().equals(scenarioType) && RateChangeModeEnum.NON_PARALLEL.getValue().equals(
                            dataEntity.getString("ratechangemode"))) {
                dataEntity.set("ratechangemode_hide", RateChangeModeEnum.NON_PARALLEL.getValue());
            } else {
                // Every other case falls back to parallel, including other scenario types. For
                // example, a combined type with ratechangemode1 non-parallel but ratechangemode
                // parallel ends here.
                dataEntity.set("ratechangemode_hide", RateChangeModeEnum.PARALLEL.getValue());
            }
        }
    }
}
