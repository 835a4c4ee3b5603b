/*
 * Sets each account subject in the disable operation back to the saved status, so the disable step
 * is recorded by a status change on the subject.
 */
package kd.tmc.mrm.business.opservice.subject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;

/**
 * @Description 会计科目禁用服务类
 */
public class SubjectDisEnableOpService extends AbstractTmcBizOppService {

    /**
     * Adds status to the selector so the field is loaded on the entities before process writes it.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("status");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("status", TcBillStatusEnum.SAVE.getValue());
        }
    }
}
