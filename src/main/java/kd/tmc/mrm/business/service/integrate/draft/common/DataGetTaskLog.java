/*
 * Builds and saves one mrm_rate_draft_log record for an execution, with one entryentity row per
 * sub-task, kept in subTaskMap under its source id. The expected order is initMainTask, optionally
 * initDraft, then initSubTask, then beginSubTaskLog and endSubTaskLog for each sub-task, then
 * endTaskLog and finally persist. endTaskLog can derive the overall status from the sub-task rows,
 * and persist can save in a new transaction separate from the caller's. createFailLog and
 * deleteTask each build a finished record in one step.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecStatusEnum;

/**
 * 集中工作台发起执行集合导入的日志记录
 */
public class DataGetTaskLog {

    private static Log logger = LogFactory.getLog(DataGetTaskLog.class);

    private DynamicObject taskLogDO;
    /**
     * A duplicate source id passed to initSubTask adds a second row, but only the later row stays
     * reachable here.
     */
    private Map<Long, DynamicObject> subTaskMap = new HashMap<>(15);

    public static DataGetTaskLog createTaskLog(){
        return new DataGetTaskLog();
    }

    /**
     * Writes a complete FAILED log with no sub-task rows and saves it at once in a new
     * transaction.
     */
    public static DataGetTaskLog createFailLog(DynamicObject draft, String taskid, String riskType, String execobjtype,
                                               String execType, Date execdate, String op, LocaleString message) {
        DataGetTaskLog log = new DataGetTaskLog();
        log.initMainTask(taskid, riskType, execobjtype, execType, execdate, op);
        log.initDraft(draft);
        log.endTaskLog(ExecStatusEnum.FAILED.getValue(), message);
        log.persist(true);
        return log;
    }

    public void initMainTask(String taskid, String riskType, String execobjtype,
                             String execType, Date execdate, String op) {
        taskLogDO = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_log");
        long id = DBServiceHelper.genGlobalLongId();
        taskLogDO.set("id", id);
        taskLogDO.set("billno", String.valueOf(id));

        // 风险类型
        taskLogDO.set("risktype", riskType);
        // 执行类型 创建新单据 或者 更新已有单据
        taskLogDO.set("exectype", execType);
        // 数据获取范围
        taskLogDO.set("execobjtype", execobjtype);
        // 执行操作
        taskLogDO.set("execop", op);
        // 执行日期
        taskLogDO.set("execdate", execdate);

        // Starts as executing; endTaskLog later overwrites the status and uses starttime for the
        // cost time.
        taskLogDO.set("execstatus", ExecStatusEnum.EXECUTING.getValue());
        taskLogDO.set("starttime", new Date());
        taskLogDO.set("creator", RequestContext.get().getCurrUserId());
        taskLogDO.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        taskLogDO.set("taskid",taskid);
    }

    /**
     * Builds an already finished SUCCESSFUL record dated now, with the given draft number and
     * message; nothing is saved here, so persist must follow.
     */
    public void deleteTask(String riskType, String execobjtype, String execType, String op, String billNo, LocaleString msg) {
        taskLogDO = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_log");
        long id = DBServiceHelper.genGlobalLongId();
        taskLogDO.set("id", id);
        taskLogDO.set("billno", String.valueOf(id));

        // 风险类型
        taskLogDO.set("risktype", riskType);
        // 执行类型 创建新单据 或者 更新已有单据
        taskLogDO.set("exectype", execType);
        // 数据获取范围
        taskLogDO.set("execobjtype", execobjtype);
        // 执行操作
        taskLogDO.set("execop", op);
        // 执行日期
        taskLogDO.set("execdate", new Date());

        taskLogDO.set("execstatus", ExecStatusEnum.SUCCESSFUL.getValue());
        taskLogDO.set("starttime", new Date());
        taskLogDO.set("creator", RequestContext.get().getCurrUserId());
        taskLogDO.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        taskLogDO.set("draftno", billNo);
        taskLogDO.set("endtime", new Date());
        taskLogDO.set("loginfo_tag", msg);
    }

    public void initDraft(DynamicObject draftDO) {
        if (draftDO != null) {
            taskLogDO.set("draftid", draftDO.getLong("id"));
            taskLogDO.set("draftno", draftDO.getString("billno"));
        }
    }

    public void initSubTask(List<DraftCfgEntry> subTasks) {
        for (DraftCfgEntry sub : subTasks) {
            // Each row starts in INIT until beginSubTaskLog runs for its source id.
            DynamicObjectCollection dc = taskLogDO.getDynamicObjectCollection("entryentity");
            DynamicObject entry = dc.addNew();
            entry.set("e_datasource", sub.getSourceId());
            entry.set("e_execstatus", ExecStatusEnum.INIT.getValue());

            subTaskMap.put(sub.getSourceId(), entry);
        }
    }

    public void beginSubTaskLog(Long subtaskKey) {
        DynamicObject subTaskLogDO = subTaskMap.get(subtaskKey);
        // An unknown key is ignored here, while endSubTaskLog needs the key's row to exist.
        if (subTaskLogDO != null) {
            subTaskLogDO.set("e_starttime", new Date());
            subTaskLogDO.set("e_execstatus", ExecStatusEnum.EXECUTING.getValue());
        }
    }

    public void endSubTaskLog(Long subtaskKey, String status, String message, int count, int failedCount) {
        DynamicObject subTaskLogDO = subTaskMap.get(subtaskKey);
        Date endtime = new Date();
        subTaskLogDO.set("e_endtime", endtime);
        subTaskLogDO.set("e_execstatus", status);
        subTaskLogDO.set("e_detail_tag", message);
        subTaskLogDO.set("e_count",count);
        subTaskLogDO.set("e_failcount",failedCount);//失败的条数
        // beginSubTaskLog must have run for this key, because the start time it sets is read here;
        // the cost time is whole seconds, so 2500 ms becomes 2.
        long costtime = endtime.getTime() - subTaskLogDO.getDate("e_starttime").getTime();

        subTaskLogDO.set("e_costtime", costtime/1000);
    }

    /**
     *
     * @param logEntrykey 子任务日志执行表体id
     * @param totalCount 数据集合总数
     * @param failedTotalCount 失败数量
     * @param errorMsgs 错误信息
     */
    public void endSubTaskLog(Long logEntrykey, int totalCount, int failedTotalCount,List<String> errorMsgs){
        // 更新子任务执行状态
        if(totalCount > 0 && failedTotalCount > 0){
            // The three conditions never overlap, so exactly one status is written: 10 total with
            // 3 failed gives PARTIALSUCCESS, 0 total with 3 failed gives FAILED, and no failures
            // give DONE. Messages are joined with no separator, and errorMsgs must not be null.
            this.endSubTaskLog(logEntrykey, ExecStatusEnum.PARTIALSUCCESS.getValue() , errorMsgs.stream().collect(Collectors.joining()),totalCount,failedTotalCount);
        }
        // 执行失败，没有获取到数据
        if(totalCount <= 0 && failedTotalCount > 0){
            this.endSubTaskLog(logEntrykey, ExecStatusEnum.FAILED.getValue(),  errorMsgs.stream().collect(Collectors.joining()),totalCount,failedTotalCount);
        }
        // 执行成功
        if (failedTotalCount <= 0){
            this.endSubTaskLog(logEntrykey, ExecStatusEnum.DONE.getValue(), errorMsgs.stream().collect(Collectors.joining()),totalCount,failedTotalCount);
        }
    }


    public void setStatus(){
        Collection<DynamicObject> values = subTaskMap.values();
        // With no sub-tasks both checks are true and the first branch wins, giving SUCCESSFUL; any
        // mix that is neither all done nor all failed ends as PARTIALSUCCESS.
        boolean done = values.stream().allMatch(e -> ExecStatusEnum.isDone(e.getString("e_execstatus")));
        boolean fail = values.stream().allMatch(e -> ExecStatusEnum.isFailed(e.getString("e_execstatus")));
        if(done){
            taskLogDO.set("execstatus", ExecStatusEnum.SUCCESSFUL.getValue());
        } else  if(fail){
            taskLogDO.set("execstatus", ExecStatusEnum.FAILED.getValue());
        } else {
            taskLogDO.set("execstatus", ExecStatusEnum.PARTIALSUCCESS.getValue());  //有部分成功的，有部分失败的
        }
    }

    public void endTaskLog(String status,LocaleString message){
        // An empty status derives the overall status from the sub-task rows; any other value is
        // stored as given.
        if(EmptyUtil.isEmpty(status)){
            setStatus();
        } else {
            taskLogDO.set("execstatus", status);
        }

        taskLogDO.set("endtime", new Date());
        // 个性化信息
        taskLogDO.set("loginfo_tag", message);
        long costtime = taskLogDO.getDate("endtime").getTime() - taskLogDO.getDate("starttime").getTime();
        taskLogDO.set("costtime", costtime / 1000);
    }

    public void persist(boolean newTrans){
        if(newTrans){
            // In a new transaction, a failed save is rolled back and only logged, so the caller
            // never sees the exception; otherwise the save runs in the current transaction and its
            // exceptions reach the caller.
            try( TXHandle tx = TX.requiresNew("mrm.dataget.log")){
                try{
                    SaveServiceHelper.save(new DynamicObject[]{taskLogDO});
                }catch (Exception e){
                    tx.markRollback();
                    logger.error(e);
                }
            }
        }
        else {
            SaveServiceHelper.save(new DynamicObject[]{taskLogDO});
        }

    }

}
