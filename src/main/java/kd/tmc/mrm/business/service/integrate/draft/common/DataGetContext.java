/*
 * Carries the state of one draft execution: the parameters, the task log, the sub-rule being
 * processed, the draft object and the execution type. isUpdateExecType combines the operation enum
 * in the parameters with execType to choose between updating and creating.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

/**
 * 草稿执行过程中要用到的上下文信息
 */
public class DataGetContext {
    DataGetParam param;
    private DataGetTaskLog taskLog;
    private DraftCfgEntry currentRuleCfg; // 当前正在处理的子规则
    private DynamicObject draftDO;

    private String execType; //  创建新单据 或者 更新原单据

    public DataGetParam getParam() {
        return param;
    }

    public void setParam(DataGetParam param) {
        this.param = param;
    }

    public DataGetTaskLog getTaskLog() {
        return taskLog;
    }

    public void setTaskLog(DataGetTaskLog taskLog) {
        this.taskLog = taskLog;
    }

    public DynamicObject getDraftDO() {
        return draftDO;
    }

    public void setDraftDO(DynamicObject draftDO) {
        this.draftDO = draftDO;
    }

    public DraftCfgEntry getCurrentRuleCfg() {
        return currentRuleCfg;
    }

    public void setCurrentRuleCfg(DraftCfgEntry currentRuleCfg) {
        this.currentRuleCfg = currentRuleCfg;
    }

    public String getExecType() {
        return execType;
    }

    public void setExecType(String execType) {
        this.execType = execType;
    }

    /**
     * param and its operation enum must be set before the call. Either of the two update
     * operations, or an execType equal to the ExecTypeEnum.UPDATE value, makes this true.
     */
    public boolean isUpdateExecType(){
        // 该标记位用于判断源单是否导入到已有单据
        return ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())
                || ExecOpEnum.isInratedraft_update(this.param.getExecOpEnum().getValue())
                || ExecTypeEnum.UPDATE.getValue().equals(getExecType());
    }
}
