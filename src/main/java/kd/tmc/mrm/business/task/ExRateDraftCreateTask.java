/*
 * Scheduled task that builds a DataGetParam from the task parameters and runs ExRateDataGetService
 * to create exchange-rate drafts. An update exectype turns it into a manual update of the draft
 * named by draftId. It uses the sourceIds passed in the parameters.
 */
package kd.tmc.mrm.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.exrate.ExRateDataGetService;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

public class ExRateDraftCreateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // A null parameter map is replaced so the exectype and id lookups simply find nothing.
        if (paramMap==null){
            paramMap = new HashMap<>();
        }
	    DataGetParam param = new DataGetParam();
        param.setTaskId(this.taskId);
     //未传exectype时默认自动执行
	    param.setExecTypeEnum(paramMap.get("exectype")!=null?ExecTypeEnum.getByValue((String)paramMap.get("exectype")):ExecTypeEnum.AUTO);
	    param.setExecOpEnum(ExecOpEnum.EXRATEDRAFT_NEW);
	    // Update mode overrides the operation set above and forces MANUAL, ignoring the exec type
	    // derived from the parameter.
	    if (ExecTypeEnum.isUpdate((String)paramMap.get("exectype"))){
            param.setExecOpEnum(ExecOpEnum.EXRATEDRAFT_UPDATE);
            param.setExecTypeEnum(ExecTypeEnum.MANUAL);

            // Unchecked casts: the values must already be a List of Long and a Long, otherwise a
            // ClassCastException is thrown.
            List<Long> sourceIds = (List<Long>)paramMap.get("sourceIds");
            Long draftId = (Long)paramMap.get("draftId");
            param.setDraftId(draftId);
            param.setSourceIds(sourceIds);
        }
        new ExRateDataGetService().execute(param);
    }
}
