/*
 * Sets every foreign-exchange scenario simulation template in the save batch to the audited
 * status. A saved template is therefore audited at once, with no separate audit step.
 */
package kd.tmc.mrm.business.opservice.scenariosimulation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description 外汇情景模拟模板保存服务类
 **/
public class ExScenarioSimulationSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("status", BillStatusEnum.AUDIT.getValue());
        }
    }
}
