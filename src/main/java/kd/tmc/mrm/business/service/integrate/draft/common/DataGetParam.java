/*
 * Holds the inputs of one draft execution: task id, execution type and operation, the draft id and
 * the source ids. DraftCfgParser uses the operation and the source ids to narrow which configured
 * sub-rules run.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

public class DataGetParam {
    private String taskId;
    private ExecTypeEnum execTypeEnum;
    private ExecOpEnum execOpEnum;
    private Long draftId;

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }

    //子规则集合
    private List<Long> sourceIds = new ArrayList<>(10);


    public List<Long> getSourceIds() {
        return sourceIds;
    }

    public void setSourceIds(List<Long> sourceIds) {
        this.sourceIds = sourceIds;
    }

    public ExecOpEnum getExecOpEnum() {
        return execOpEnum;
    }

    public void setExecOpEnum(ExecOpEnum execOpEnum) {
        this.execOpEnum = execOpEnum;
    }


    public ExecTypeEnum getExecTypeEnum() {
        return execTypeEnum;
    }

    public void setExecTypeEnum(ExecTypeEnum execTypeEnum) {
        this.execTypeEnum = execTypeEnum;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
