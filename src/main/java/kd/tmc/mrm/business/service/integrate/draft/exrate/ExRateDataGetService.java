/*
 * Creates or refreshes an exchange-rate draft record and fills it with business data pulled by one
 * handler per configured source. execute takes a shared mutex; doExecute then reads the single
 * enabled config, turns its rows into DraftCfgEntry objects and rejects conflicting runs. It then
 * creates or reloads the draft as RUNNING, copies manually entered or imported rows from the
 * newest other draft on non-update runs, and extracts each source while recording per-source
 * counts on the draft. Afterwards it marks the draft FINISH and, only on success, re-points the
 * analysis objects. The draftDO and taskLog fields carry state between these steps, so
 * buildRateDraft must run before anything that reads draftDO.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetContext;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetTaskLog;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetHandler;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecObjEnum;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;
import kd.tmc.mrm.common.helper.ResManagerHelper;

/**
 * 汇率底稿取数
 */
public class ExRateDataGetService {
    private static Log logger = LogFactory.getLog(ExRateDataGetService.class);
    /**
     * LOCKID and LOCKKEY, together with the entity "mrm_exrate_draft", identify the mutex, so
     * request and release in execute must pass the same three values.
     */
    private static final String LOCKID = "exrate_drafttask_lockid";
    private static final String LOCKKEY = "GetExRateDraftData";

    /**
     * The draft being filled in this run; it is null until buildRateDraft assigns it, and
     * initDraft, the copy, the extraction, insertDraftEntry and updateAnalysisObj all read it.
     */
    private DynamicObject draftDO;
    /**
     * Created once per instance, so every doExecute call on the same instance initialises and ends
     * this same log object.
     */
    private DataGetTaskLog taskLog = DataGetTaskLog.createTaskLog();

    /**
     * Queries only the ids of enabled configs and requires exactly one: zero or several raise
     * KDBizException, which doExecute catches and records as a failed task.
     */
    protected DynamicObject readDraftConfig() {
        // 取数
        QFilter filter = new QFilter("enable", "=", true);
        DynamicObjectCollection configs = QueryServiceHelper.query("mrm_exrate_draft_cfg", "id", filter.toArray());
        if (EmptyUtil.isEmpty(configs)) {
            throw new KDBizException(ResManager.loadKDString("未查询到启用的“汇率底稿配置”，请检查。",
                    "ExRateDataGetService_0", "tmc-mrm-business"));
        }
        if (configs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("存在多条启用的“汇率底稿配置”，请检查。",
                    "ExRateDataGetService_1", "tmc-mrm-business"));
        }
        // The query above returned only the id, so the full object is loaded here so that
        // parseRuleCfg can read its entryentity rows.
        return BusinessDataServiceHelper.loadSingle(configs.get(0).get("id"), "mrm_exrate_draft_cfg");
    }

    /**
     * Public entry point: runs doExecute under the mutex, or only writes a failure log when the
     * mutex is already held elsewhere.
     */
    public void execute(DataGetParam param) {
        // Returns false when another holder has the mutex; in that case nothing is extracted.
        boolean isLock = MutexServiceHelper.request(LOCKID, "mrm_exrate_draft", LOCKKEY);
        try {
            if (isLock) {
                doExecute(param);
            } else {

                // The draft is loaded only for a positive id, so the failure log can point at an
                // existing draft; otherwise null is passed.
                Long draftId = param.getDraftId();
                DynamicObject draft = null;
                if (draftId != null && draftId > 0)
                    draft = TmcDataServiceHelper.loadSingle(draftId, "mrm_exrate_draft");

                DataGetTaskLog.createFailLog(draft, param.getTaskId(), DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_DRAFT.getValue(),
                        param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue(),
                        ResManagerHelper.getLocalString(ResManager.getLocaleString("获取不到网络互斥，可能存在正在执行的任务，请检查。",
                                "ExRateDataGetService_7", "tmc-mrm-business")));
            }
        } catch (Exception e) {
            // Exceptions escaping doExecute are logged and rethrown, and the finally block still
            // releases the mutex.
            logger.error(e);
            throw e;
        } finally {
            // Releases only if this call acquired the mutex, so a caller that was refused never
            // frees another holder's lock.
            if (isLock)
                MutexServiceHelper.release(LOCKID, "mrm_exrate_draft", LOCKKEY);
        }
    }

    /**
     * Runs the extraction steps in order and reports results through taskLog rather than by
     * throwing; most failures end the task log and return.
     */
    public void doExecute(DataGetParam param) {
        String execType = param.getExecTypeEnum().getValue();

        long beginTime = System.currentTimeMillis();
        // The main task is opened before any check, so every early return below can end and
        // persist it.
        taskLog.initMainTask(param.getTaskId(), DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_DRAFT.getValue(),
                param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());

        List<DraftCfgEntry> ruleCfgEntryList;
        DynamicObject draftConfig;
        try {
            draftConfig = readDraftConfig();

            ruleCfgEntryList = parseRuleCfg(draftConfig, param);
            // The list is empty when the config has no rows, when update mode filtered every row
            // out by sourceIds, or when no row has a source bill.
            if (EmptyUtil.isEmpty(ruleCfgEntryList)) {
                logger.info("没有配置数据源。");
                taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(),
                        ResManagerHelper.getLocalString(ResManager.getLocaleString("没有配置数据源。",
                                "ExRateDataGetService_2", "tmc-mrm-business")));
                taskLog.persist(true);
                return;
            }
        } catch (Exception e) {
            // Covers the exceptions from readDraftConfig, such as zero or several enabled configs;
            // no draft has been created yet at this point.
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), new LocaleString(e.getMessage()));
            taskLog.persist(true);
            return;
        }
        // 校验是否有未结束任务、同一天存在底稿
        LocaleString errorMsg = checkIfTaskRunning(param);
        // This check must run before buildRateDraft, which sets the draft to RUNNING; checked
        // afterwards, every update run would find its own draft running and fail.
        if (errorMsg != null) {
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), errorMsg);
            taskLog.persist(true);
            return;
        }

        logger.info("开始抽取底稿数据");

        // totalCount sums each handler's doExtract result, copyCount is the number of cloned rows
        // and deleteCount sums getDeleteCount; the message reports copyCount - deleteCount, e.g.
        // 10 copied and 2 deleted gives 8.
        int totalCount = 0;

        int copyCount = 0;
        int deleteCount = 0;
        String previousVersionDraftNumber = "";

        // 底稿流程标记
        boolean hasError = false;
        // 生成底稿

        buildRateDraft(param);

        // Both calls depend on draftDO, which buildRateDraft has just set.
        taskLog.initSubTask(ruleCfgEntryList);
        taskLog.initDraft(draftDO);

        try {
            // Only runs that build a new draft copy rows forward; an update of an existing draft
            // keeps its own rows.
            if (!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
                // 查找第一个前一个版本的底稿
                DynamicObject previousVersionDraft = getPreviousVersionDraft(draftDO);
                // 取出前一版本
                if (previousVersionDraft != null) {
                    // A non-empty number later selects the success message that names the previous
                    // draft.
                    previousVersionDraftNumber = previousVersionDraft.getString("billno");
                }
                // 复制手工导入与手工新增的业务数据到新底稿
                copyCount = copyDataFromPreviousVersion(draftDO, previousVersionDraft);
            }

            // 按数据源抽取数据
            for (DraftCfgEntry cfg : ruleCfgEntryList) {
                // A fresh context per source, sharing the same draftDO, param and taskLog, so
                // every handler writes into the same draft and log.
                DataGetContext cxt = new DataGetContext();
                cxt.setDraftDO(draftDO);
                cxt.setCurrentRuleCfg(cfg);
                cxt.setExecType(execType);
                cxt.setParam(param);
                cxt.setTaskLog(taskLog);

                // The factory picks the handler from the config row, so each source can extract
                // differently.
                ExRateDataGetHandler handler = ExRateDataGetHandlerFactory.createDraftDataGetHandler(cfg);
                handler.initContext(cxt);
                int count = handler.doExtract();
                // Stores this source's count on the draft's entry table, overwriting any earlier
                // count for the same source; the draft is saved in the finally block.
                insertDraftEntry(draftDO, cfg.getSourceId(), count);
                // 记数
                totalCount += count;
                deleteCount += handler.getDeleteCount();
            }

        } catch (Exception e) {
            // 记录失败日志
            hasError = true;
            // 结束原本未结束的任务
            taskLog.endTaskLog(null, failedMsg(e));
            // An exception stops the remaining sources and is not rethrown; hasError suppresses
            // the success message and the analysis-object update.
            taskLog.persist(true);
            logger.error(e);

        } finally {
            // On success the message depends on the mode and on whether a previous draft existed.
            if (!hasError) {
                if (ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue()))
                    taskLog.endTaskLog(null, ResManagerHelper.getLocalString(ResManager.getLocaleString("本次成功更新底稿共【%s】条存续汇率业务明细。",
                            "ExRateDataGetService_8", "tmc-mrm-business"), totalCount));
                else {
                    // An empty number means no previous draft was found, so the message leaves out
                    // the copied-rows part.
                    if (EmptyUtil.isEmpty(previousVersionDraftNumber))
                        taskLog.endTaskLog(null, ResManagerHelper.getLocalString(ResManager.getLocaleString("根据底稿配置从接口成功获取【%s】条业务数据。",
                                "ExRateDataGetService_9", "tmc-mrm-business"), totalCount));
                    else
                        taskLog.endTaskLog(null, ResManagerHelper.getLocalString(ResManager.getLocaleString("根据底稿配置从接口成功获取【%1$s】条业务数据；从底稿%2$s成功获取【%3$s】条手工导入或新增的未到期的业务数据。",
                                "ExRateDataGetService_4", "tmc-mrm-business"), totalCount, previousVersionDraftNumber, copyCount - deleteCount));
                }
                taskLog.persist(true);
            }
            // The draft is set to FINISH on success and on failure alike, so a failed run does not
            // leave it RUNNING and block the next update in checkIfTaskRunning.
            draftDO.set("draftstatus", DraftStatusEnum.FINISH.getValue());
            draftDO.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{draftDO});
        }

        long endTime = System.currentTimeMillis();
        logger.info("完成抽取数{},耗时{}ms", totalCount, endTime - beginTime);

        // 更新分析对象
        if (!hasError) {
            // Analysis objects are re-pointed only after an error-free extraction.
            updateAnalysisObj(param);
        }
    }

    /**
     * Returns the id and billno of the draft with the latest draftcreatedate other than the
     * current one, or null when there is none.
     */
    private DynamicObject getPreviousVersionDraft(DynamicObject draftDO) {
        long id = draftDO.getLong("id");
        QFilter draftFilter = new QFilter("id", "!=", id);
        DynamicObjectCollection draft = QueryServiceHelper.query("mrm_exrate_draft", "id,billno", draftFilter.toArray(), "draftcreatedate desc", 1);
        if (!EmptyUtil.isEmpty(draft)) {
            return draft.get(0);
        }
        return null;
    }

    /**
     * 复制手工导入与手工新增的数据到新底稿
     */
    private int copyDataFromPreviousVersion(DynamicObject draftDO, DynamicObject previousVersionDraft) {
        int copyCount = 0;
        Date draftCreateDate = draftDO.getDate("draftcreatedate");

        // With no previous draft nothing is copied and 0 is returned.
        if (!EmptyUtil.isEmpty(previousVersionDraft)) {
            QFilter draftDataFilter = new QFilter("exratedraft", "=", previousVersionDraft.getLong("id"));
            draftDataFilter.and("bizdatasource", "in", new String[]{"import", "manual"});

            DynamicObjectCollection draftDatas = QueryServiceHelper.query("mrm_exrate_draft_data", "id", draftDataFilter.toArray());
            // The query returns only ids, so the full rows are loaded to be cloned with all their
            // fields.
            Object[] draftDataIds = draftDatas.stream().map(e -> e.getLong("id")).toArray();
            DynamicObject[] draftDataArr = TmcDataServiceHelper.load(draftDataIds, MetadataServiceHelper.getDataEntityType("mrm_exrate_draft_data"));

            if (!EmptyUtil.isEmpty(draftDataArr)) {
                List<DynamicObject> cloneDraftDatas = new ArrayList<DynamicObject>(draftDataArr.length);

                for (int i = 0; i < draftDataArr.length; i++) {
                    DynamicObject draftData = draftDataArr[i];
                    // 复制大于等于当前日期的业务数据
                    Date date = draftData.getDate("enddate");
                    // Keeps rows with no end date or with an end date on or after the new draft's
                    // creation date; with a draft created today, a row that ended yesterday is
                    // dropped and one ending today is kept.
                    if (date == null || !date.before(draftCreateDate)) {
                        DynamicObject cloneDraftData = TmcDataServiceHelper.clone(draftData);
                        // The clone is re-pointed to the new draft, so the previous draft's rows
                        // stay unchanged.
                        cloneDraftData.set("exratedraft", draftDO);
                        cloneDraftDatas.add(cloneDraftData);
                    }
                }
                copyCount = cloneDraftDatas.size();

                // 独立事务
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        TmcDataServiceHelper.save(cloneDraftDatas.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error(e);
                        throw e;
                    }
                }
            }
        }
        return copyCount;
    }

    /**
     * Puts the full stack-trace text of the exception into the "failure reason" template.
     */
    private LocaleString failedMsg(Exception e) {
        return ResManagerHelper.getLocalString(ResManager.getLocaleString("失败原因：%s",
                "IntRateDataGetService_2", "tmc-mrm-business"),
                ExceptionUtils.getExceptionStackTraceMessage(e));
    }

    private List<DraftCfgEntry> parseRuleCfg(DynamicObject draftConfig, DataGetParam param) {
        DynamicObjectCollection entries = draftConfig.getDynamicObjectCollection("entryentity");

        List<DraftCfgEntry> entryList = new ArrayList<>(entries.size());
        // 根据来源单据过滤数据
        if (ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
            List<Long> sourceIds = param.getSourceIds();
            if (sourceIds != null && sourceIds.size() > 0)
                entries.removeIf(e -> e.getDynamicObject("sourcebill") == null || !sourceIds.contains(e.getDynamicObject("sourcebill").getLong("id")));
        }

        for (DynamicObject row : entries) {
            String ruleId = row.getString("ruleid");
            DynamicObject sourceBill = row.getDynamicObject("sourcebill");

            // Rows without a source bill give null and are skipped.
            DraftCfgEntry draftCfgEntry = getDraftCfgEntry(sourceBill, ruleId);
            if (draftCfgEntry != null) {
                entryList.add(draftCfgEntry);
            }
        }

        return entryList;
    }

    /**
     * sourceBill is the config row's reference; its nested sourcebill supplies number and name,
     * its sourceentity supplies the entity number, and the target entity is always the draft-data
     * entity.
     */
    private DraftCfgEntry getDraftCfgEntry(DynamicObject sourceBill, String ruleId) {
        String targetEntity = getTargetEntity();
        if (!EmptyUtil.isEmpty(sourceBill)) {
            DynamicObject sourcebill = sourceBill.getDynamicObject("sourcebill");
            DynamicObject sourceentity = sourceBill.getDynamicObject("sourceentity");

            return new DraftCfgEntry(sourceBill.getLong("id"),
                    sourcebill.getString("number"), sourcebill.getString("name"),
                    sourceentity.getString("number"), targetEntity, ruleId);
        }
        return null;
    }

    /**
     * 校验是否有未结束任务、同一天存在底稿
     */
    protected LocaleString checkIfTaskRunning(DataGetParam param) {
        LocaleString msg = null;

        // Update mode looks up the given draft and rejects it only while its status is RUNNING; a
        // missing draft gives no message.
        if (ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
            Long draftId = param.getDraftId();
            QFilter filter = new QFilter("id", "=", draftId);
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno,draftstatus", filter.toArray());
            if (draft != null) {
                String draftStatus = draft.getString("draftstatus");
                // 有未结束任务
                if (DraftStatusEnum.RUNNING.getValue().equals(draftStatus))
                    msg = ResManager.getLocaleString("取数失败，存在正在执行的底稿取数任务，请结束后再试。",
                            "ExRateDataGetService_3", "tmc-mrm-business");
            }
        } else {
            // Other modes reject the run if any draft was created on today's date, so at most one
            // draft per day comes from this path.
            QFilter filter = new QFilter("draftcreatedate", "=", DateUtils.getCurrentDate());
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno,draftstatus", filter.toArray());
            if (draft != null) {
                // 当前系统日期已存在底稿，不允许重复执行
                msg = ResManager.getLocaleString("当前系统日期已存在汇率底稿，不允许重复执行。",
                        "ExRateDataGetService_5", "tmc-mrm-business");
            }
        }

        return msg;
    }

    /**
     * 保存底稿后，更新分析对象
     *
     */
    private void updateAnalysisObj(DataGetParam param) {

        // Non-update runs pick enabled, auto-updating objects; update runs pick auto-updating
        // objects or those already pointing at the current draft.
        QFilter filter = null;
        // 全量更新汇率底稿 默认取数位最新，根据是否启用，进行更新
        if (!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
            filter = new QFilter("enable", "=", "1").and("isautoupdate", "=", "1");
        } else {
            filter = new QFilter("isautoupdate", "=", "1").or("draft", "=", draftDO.getLong("id"));
        }

        // A separate log for the analysis-object step; it is persisted before the work starts and
        // again in the finally block with its final status.
        final DataGetTaskLog anlTaskLog = DataGetTaskLog.createTaskLog();
        anlTaskLog.initMainTask("", DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_ANALYSISOBJ.getValue(),
                param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());
        anlTaskLog.initDraft(draftDO);
        anlTaskLog.persist(true);

        // 独立事务
        try (TXHandle tx = TX.requiresNew()) {
            // Runs in its own transaction; on failure it is rolled back and logged as failed, and
            // the exception is not rethrown.
            try {
                DynamicObject[] anlyObjs = TmcDataServiceHelper.load("mrm_exrate_analysisobj",
                        "draft,isautoupdate,modifytime", filter == null ? new QFilter[0] : filter.toArray());

                // Nothing to update counts as success; the return still runs the finally block
                // that persists the log.
                if (EmptyUtil.isEmpty(anlyObjs) || anlyObjs.length == 0) {
                    anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(),
                            ResManagerHelper.getLocalString(ResManager.getLocaleString("没有查询到需要更新的分析对象。",
                                    "IntRateDataGetService_3", "tmc-mrm-business")));

                    return;
                }

                int count = 0;
                long currDraftId = draftDO.getLong("id");
                for (DynamicObject analysisObj : anlyObjs) {
                    long draftId = 0L;
                    // 全量更新汇率底稿 默认取数位最新，根据是否启用，进行更新
                    if (!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())) {
                        draftId = draftDO.getLong("id");
                        analysisObj.set("draft", draftId);
                    } else {
                        DynamicObject draft = analysisObj.getDynamicObject("draft");
                        if (draft != null)
                            draftId = draft.getLong("id");
                    }

                    boolean isautoupdate = analysisObj.getBoolean("isautoupdate");
                    // Given the filters chosen above, every loaded object passes this test in both
                    // modes, so count equals the number of loaded objects.
                    if (isautoupdate || draftId == currDraftId) {
                        count++;
                    }
                    // modifytime is refreshed on every loaded object, even in update mode where
                    // the draft reference does not change.
                    analysisObj.set("modifytime", new Date());
                }

                SaveServiceHelper.save(anlyObjs);

                anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(),
                        ResManagerHelper.getLocalString(ResManager.getLocaleString("底稿版本数据更新，系统自动更新【%s】条汇率业务分析对象。",
                                "ExRateDataGetService_6", "tmc-mrm-business"), count));
            } catch (Exception e) {
                tx.markRollback();
                anlTaskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), failedMsg(e));
                logger.error(e);
            } finally {
                anlTaskLog.persist(true);
            }
        }

    }

    /**
     * 创建底稿
     */
    protected DynamicObject buildRateDraft(DataGetParam param) {

        // A positive draftId reuses that draft; otherwise a new one is created.
        Long draftid = param.getDraftId();
        // 更新底稿
        if (draftid != null && draftid > 0) {
            draftDO = TmcDataServiceHelper.loadSingle(draftid, "mrm_exrate_draft");
            // RUNNING is saved in its own transaction, so it is committed at once and visible to
            // checkIfTaskRunning from other runs.
            draftDO.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
            save(draftDO, true);

            return draftDO;
        }

        // 新建底稿
        DynamicObject rateDraft = createDraft();
        save(rateDraft, true);
        draftDO = rateDraft;

        return rateDraft;
    }

    private DynamicObject createDraft() {
        DynamicObject rateDraft = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft");

        // The id is assigned before the code rule is asked for a number, so the object is complete
        // when the number is generated.
        Long id = DBServiceHelper.genGlobalLongId();
        rateDraft.set("id", id);

        String billNo = CodeRuleServiceHelper.getNumber("mrm_exrate_draft", rateDraft, null);
        rateDraft.set("billno", billNo);

        rateDraft.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        // The creation date drives both the same-day check in checkIfTaskRunning and the end-date
        // cutoff in copyDataFromPreviousVersion.
        rateDraft.set("draftcreatedate", DateUtils.getCurrentDate());
        rateDraft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
        rateDraft.set("creator", RequestContext.get().getCurrUserId());
        return rateDraft;
    }

    /**
     * 保存数据
     *
     * @param dyObj    待保存的数据
     * @param newTrans 是否使用独立事务
     */
    private void save(DynamicObject dyObj, boolean newTrans) {
        // With newTrans the save commits or rolls back on its own, regardless of any outer
        // transaction, and failures are logged and rethrown.
        if (newTrans) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{dyObj});
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error(e);
                    throw e;
                }
            }
        } else {
            SaveServiceHelper.save(new DynamicObject[]{dyObj});
        }
    }

    /**
     * The draft-data entity name placed in every DraftCfgEntry as its target.
     */
    protected static String getTargetEntity() {
        return "mrm_exrate_draft_data";
    }

    /**
     * 写入底稿单据体
     *
     * @param draft    底稿
     * @param sourceId 配置分录SourceId
     * @param count    取数数量
     */
    private void insertDraftEntry(DynamicObject draft, Long sourceId, int count) {
        // Updates the entry for sourceId if one exists, otherwise appends a row; the changes stay
        // in memory until doExecute saves the draft.
        if (draft == null)
            return;

        DynamicObjectCollection entries = draft.getDynamicObjectCollection("entryentity");
        boolean insert = true;

        for (DynamicObject entry : entries) {
            // datasource can hold a raw Long, as set by this method on new rows, or a loaded
            // reference object, so both forms are compared by id.
            Object datasource = entry.get("datasource");
            if (datasource instanceof Long) {
                Long datasourceId = (Long) datasource;

                if (datasourceId.equals(sourceId)) {
                    entry.set("count", count);
                    insert = false;
                }
            }

            if (datasource instanceof DynamicObject) {
                DynamicObject data = (DynamicObject) datasource;
                if (data.getLong("id") == sourceId.longValue()) {
                    entry.set("count", count);
                    insert = false;
                }
            }

        }

        // No existing row matched this source, so a new row is added with the raw source id.
        if (insert) {
            DynamicObject dynamicObject = entries.addNew();
            dynamicObject.set("datasource", sourceId);
            dynamicObject.set("count", count);
        }
    }

}
