/*
 * Deletes interest-rate drafts together with their data rows, and logs each deletion. process
 * first removes every mrm_rate_draft_data row whose ratedraft points at one of the selected
 * drafts, then writes one delete-task log per draft, tagged with the INRATE log type and
 * operation. getSelector adds billno so that each log can name its draft. The presence of the
 * bycleartask operation variable marks a deletion as automatic.
 */
package kd.tmc.mrm.business.opservice.draft;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetTaskLog;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.ExecObjEnum;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;
import kd.tmc.mrm.common.helper.ResManagerHelper;

/**
 * @desc: 利率底稿删除
 *
 */
public class RateDraftDelOpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // billno has to be loaded here, or recordDeleteLog would read no bill number for the log
        // entry and message.
        final List<String> selector = super.getSelector();
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> id = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("ratedraft", "in", id);
        // Data rows for all selected drafts go in a single delete call, made before any log is
        // written.
        DeleteServiceHelper.delete("mrm_rate_draft_data", qFilter.toArray());
        for (DynamicObject dataEntity : dataEntities) {
            recordDeleteLog(dataEntity);
        }
    }

    /**
     * Builds a fresh DataGetTaskLog for each draft and persists it at once, so deleting N drafts
     * gives N separate log records.
     */
    protected void recordDeleteLog(DynamicObject dataEntity) {
        final DataGetTaskLog dataGetTaskLog = new DataGetTaskLog();
        String execType = ExecTypeEnum.MANUAL.getValue();
        // Only the presence of the key counts, not its value.
        if (this.getOperationVariable().containsKey("bycleartask")) {
            execType = ExecTypeEnum.AUTO.getValue();
        }
        dataGetTaskLog.deleteTask(DraftLogTypeEnum.INRATE.getValue(),
                ExecObjEnum.INRATE_DRAFT.getValue(),
                execType,
                ExecOpEnum.INRATEDRAFT_DELETE.getValue(),
                dataEntity.getString("billno"),
                ResManagerHelper.getLocalString(ResManager.getLocaleString("删除底稿：%s。", "ExRateDraftDelOpService_0", "tmc-mrm-business"), dataEntity.getString("billno")));
        dataGetTaskLog.persist(false);
    }
}
