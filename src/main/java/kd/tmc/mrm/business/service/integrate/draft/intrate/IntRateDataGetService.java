/*
 * Fetches internal interest rate data into a rate draft, then refreshes the analysis objects that
 * use it. execute takes a network mutex and calls doExecute. doExecute reads the single enabled
 * draft configuration and parses it into data-source entries, rejects a run that would duplicate
 * or overlap another, creates or reloads the draft with RUNNING status, and runs one handler per
 * source, recording each count as a draft entry. The draft and the task log are held in instance
 * fields across these steps, and each outcome is written to task logs. The draft is then marked
 * FINISH, and analysis objects are updated only when no source failed.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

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
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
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
import kd.tmc.mrm.business.service.integrate.draft.common.DraftCfgParser;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecObjEnum;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;
import kd.tmc.mrm.common.helper.ResManagerHelper;

public class IntRateDataGetService {

	private static Log logger = LogFactory.getLog(IntRateDataGetService.class);

	/**
	 * LOCKID, the entity name and LOCKKEY together identify the mutex; execute requests and
	 * releases it with the same three values.
	 */
	private static final String LOCKID = "inrate_drafttask_lockid";
	private static final String LOCKKEY = "GetInRateDraftData";
	private static final String RESOURCE_PROJECT = "tmc-mrm-business";
	/**
	 * Set by buildRateDraft inside doExecute and read later by updateAnalysisObj, so that method
	 * depends on doExecute having run first on the same instance.
	 */
	private DynamicObject intRateDraftDO; // 本次取数对应的内部利率底稿

	/**
	 * One log per service instance; doExecute initialises it as the main task and adds sub-tasks
	 * and the draft before any source runs.
	 */
	private DataGetTaskLog taskLog = DataGetTaskLog.createTaskLog(); // 取数日志

	/**
	 * 内部利率数据获取入口，获取网络互斥后执行取数，获取不到则记录失败日志
	 */
	public void execute(DataGetParam param) {
		boolean isLock = false;
		try {
			// When another holder has the mutex, nothing is fetched and only a failure log is
			// written.
			isLock = MutexServiceHelper.request(LOCKID, "mrm_rate_draft", LOCKKEY);
			if (isLock) {
				doExecute(param);
			} else {
				Long draftId = param.getDraftId();
				DynamicObject draft = null;
				// The draft is loaded only for a positive id, so for a new-draft run the failure
				// log gets a null draft.
				if (draftId != null && draftId > 0) {
					draft = TmcDataServiceHelper.loadSingle(draftId, "mrm_rate_draft");
				}
				DataGetTaskLog.createFailLog(draft, param.getTaskId(), DraftLogTypeEnum.INRATE.getValue(),
						ExecObjEnum.INRATE_DRAFT.getValue(), param.getExecTypeEnum().getValue(),
						DateUtils.getCurrentDate(), param.getExecOpEnum().getValue(),
						ResManagerHelper.getLocalString(
								ResManager.getLocaleString("获取不到网络互斥，可能存在正在执行的任务，请检查。", "ExRateDataGetService_7",
										RESOURCE_PROJECT),
								new Object[0]));
			}
		} finally {
			// Release only what was acquired; an exception thrown by doExecute still passes
			// through here before propagating.
			if (isLock) {
				MutexServiceHelper.release(LOCKID, "mrm_rate_draft", LOCKKEY);
			}
		}
	}

	public void doExecute(DataGetParam param) throws KDException {

		String execType = param.getExecTypeEnum().getValue();

		this.taskLog.initMainTask(param.getTaskId(), DraftLogTypeEnum.INRATE.getValue(),
				ExecObjEnum.INRATE_DRAFT.getValue(), param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(),
				param.getExecOpEnum().getValue());

		List<DraftCfgEntry> ruleCfgEntryList = null;
		try {
			// readDraftCfg throws when there is not exactly one enabled configuration; the catch
			// below turns that, or any parse error, into a FAILED log using the exception message.
			DynamicObject draftCfg = readDraftCfg();
			ruleCfgEntryList = DraftCfgParser.parseInrateRuleCfg(draftCfg, getTargetEntity(), param);
			if (EmptyUtil.isEmpty(ruleCfgEntryList)) {
				logger.info("没有配置数据源。");
				this.taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(),
						ResManagerHelper.getLocalString(
								ResManager.getLocaleString("没有配置数据源。", "ExRateDataGetService_2", "tmc-mrm-business"),
								new Object[0]));
				this.taskLog.persist(true);
				return;
			}
		} catch (Exception e) {
			this.taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), new LocaleString(e.getMessage()));
			this.taskLog.persist(true);
			return;
		}

		// Runs before buildRateDraft: that method sets the draft to RUNNING, so checking
		// afterwards would make a manual update always reject its own draft.
		LocaleString errMsg = checkIfTaskRunning(param);
		if (errMsg != null) {
			this.taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), errMsg);
			this.taskLog.persist(true);
			return;
		}

		boolean hasError = false;
		int totalCount = 0;// 累加各数据源的取数条数

		// 创建或加载本次取数的内部利率底稿
		this.intRateDraftDO = buildRateDraft(param);

		this.taskLog.initSubTask(ruleCfgEntryList);
		this.taskLog.initDraft(this.intRateDraftDO);

		// Each source fetches in a transaction of its own, so a failing source does not roll back
		// the others. The RUNNING status was saved earlier and the FINISH status below is saved in
		// separate transactions, not in this one.
		try (TXHandle tx = TX.requiresNew()) {
			// Every source runs inside the single new transaction opened on the line above, so an
			// exception from any handler marks all of the fetched data for rollback and stops the
			// remaining sources.
			try {
				for (DraftCfgEntry cfg : ruleCfgEntryList) {
					IntRateDataGetHandler handler = IntRateDataGetHandlerFactory.createDraftDataGetHandler(cfg);
					DataGetContext cxt = new DataGetContext();
					cxt.setDraftDO(this.intRateDraftDO);
					cxt.setParam(param);
					cxt.setCurrentRuleCfg(cfg);
					cxt.setExecType(execType);
					cxt.setTaskLog(this.taskLog);
					handler.initContext(cxt);

					// 按当前数据源执行取数
					int count = handler.doDataGet(true);
					// 插入底稿分录
					insertDraftEntry(this.intRateDraftDO, cfg.getSourceId(), count);

					// For example, two sources returning 5 and 7 rows give a total of 12 in the
					// success message.
					totalCount += count;
				}
			} catch (Exception e) {
				// The failure log is persisted here, so the finally block below writes the success
				// log only when no error occurred.
				tx.markRollback();
				hasError = true;
				this.taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), failedMsg(e));
				this.taskLog.persist(true);
				logger.error(e);
			} finally {
				if (!hasError) {
					if (ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
						// 手动更新底稿
						this.taskLog.endTaskLog(null,
								ResManagerHelper.getLocalString(
										ResManager.getLocaleString("本次成功更新底稿共【%s】条存续利率业务明细。",
												"IntRateDataGetService_9", RESOURCE_PROJECT),
										new Object[] { totalCount }));
					} else {
						this.taskLog.endTaskLog(null,
								ResManagerHelper.getLocalString(
										ResManager.getLocaleString("本次成功取数共【%s】条存续利率业务明细。",
												"IntRateDataGetService_4", RESOURCE_PROJECT),
										new Object[] { totalCount }));
					}
					this.taskLog.persist(true);
				}

				// Reached whether or not a source failed, so the draft never stays RUNNING. save
				// opens a separate transaction, which also stores the entries added by
				// insertDraftEntry.
				this.intRateDraftDO.set("draftstatus", DraftStatusEnum.FINISH.getValue());
				this.intRateDraftDO.set("modifytime", new Date());
				save(this.intRateDraftDO, true);
			}
		}

		// 取数成功后更新分析对象
		if (!hasError) {
			updateAnalysisObj(param);
		}
	}

	private LocaleString failedMsg(Exception e) {
		return ResManagerHelper.getLocalString(
				ResManager.getLocaleString("失败原因：%s", "IntRateDataGetService_2", RESOURCE_PROJECT),
				new Object[] { ExceptionUtils.getExceptionStackTraceMessage(e) });
	}

	/**
	 * Returns null when the run may proceed. A manual update is refused only while its draft is
	 * RUNNING; any other run is refused as soon as a draft with today's creation date exists,
	 * whatever its status.
	 */
	protected LocaleString checkIfTaskRunning(DataGetParam param) {
		LocaleString msg = null;
		// 检查手动更新底稿
		if (ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
			Long draftId = param.getDraftId();
			QFilter filter = new QFilter("id", "=", draftId);
			DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "billno,draftstatus",
					new QFilter[] { filter });
			// An unknown draft id yields no message here; buildRateDraft then loads that id
			// itself.
			if (draft != null) {
				String draftStatus = draft.getString("draftstatus");
				if (DraftStatusEnum.RUNNING.getValue().equals(draftStatus)) {
					msg = ResManager.getLocaleString("取数失败，存在正在执行的底稿取数任务，请结束后再试。",
							"ExRateDataGetService_3", RESOURCE_PROJECT);
				}
			}
		} else {
			// 当前系统日期已存在底稿时不允许重复取数
			QFilter filter = new QFilter("draftcreatetime", "=", DateUtils.getCurrentDate());
			DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "billno,draftstatus",
					new QFilter[] { filter });
			if (draft != null) {
				msg = ResManager.getLocaleString("当前系统日期已存在利率底稿，不允许重复执行。", "IntRateDataGetService_7",
						RESOURCE_PROJECT);
			}
		}
		return msg;
	}

	/**
	 * 插入运行数据源
	 * 
	 * @param draft
	 * @param sourceId
	 * @param count
	 */
	private void insertDraftEntry(DynamicObject draft, Long sourceId, int count) {
		if (draft == null) {
			return;
		}
		DynamicObjectCollection entries = draft.getDynamicObjectCollection("entryentity");
		boolean insert = true;
		// The datasource field may hold a bare id or a loaded object, so both forms are compared.
		// Every matching entry gets the new count, and a new entry is added only when none match,
		// so a rerun of the same source overwrites rather than duplicates.
		for (DynamicObject entry : entries) {
			Object datasource = entry.get("datasource");
			if (datasource instanceof Long) {
				Long datasourceId = (Long) datasource;
				if (datasourceId.equals(sourceId)) {
					entry.set("count", count);
					insert = false;
				}
			}
			if ((datasource instanceof DynamicObject)) {
				DynamicObject data = (DynamicObject) datasource;
				if (data.getLong("id") == sourceId.longValue()) {
					entry.set("count", count);
					insert = false;
				}
			}
		}
		if (insert) {
			DynamicObject dynamicObject = entries.addNew();
			dynamicObject.set("datasource", sourceId);
			dynamicObject.set("count", count);
		}
	}

	/**
	 * 更新使用了该底稿的利率分析对象
	 */
	private void updateAnalysisObj(DataGetParam param) {
		QFilter filter = null;
		// A normal fetch selects enabled auto-update objects; an update run also picks up any
		// object referencing this draft, enabled or not.
		if (!ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
			filter = new QFilter("enable", "=", "1").and("isautoupdate", "=", "1");
		} else {
			// 底稿更新：取自动更新的或引用当前底稿的分析对象
			filter = new QFilter("isautoupdate", "=", "1").or("draft", "=",
					this.intRateDraftDO.getLong("id"));
		}

		DataGetTaskLog anlTaskLog = DataGetTaskLog.createTaskLog();
		anlTaskLog.initMainTask("", DraftLogTypeEnum.INRATE.getValue(), ExecObjEnum.INRATE_ANALYSISOBJ.getValue(),
				param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());
		anlTaskLog.initDraft(this.intRateDraftDO);
		// Persisted before the work starts and again in the finally block, so the log exists even
		// if loading fails.
		anlTaskLog.persist(true);

		try (TXHandle tx = TX.requiresNew()) {
			try {
				DynamicObject[] anlyObjs = TmcDataServiceHelper.load("mrm_analysisobj",
						"draft,isautoupdate,modifytime", filter == null ? new QFilter[0] : filter.toArray());
				if (EmptyUtil.isEmpty(anlyObjs) || anlyObjs.length == 0) {
					anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(),
							ResManagerHelper.getLocalString(
									ResManager.getLocaleString("没有查询到需要更新的分析对象。", "IntRateDataGetService_3",
											RESOURCE_PROJECT),
									new Object[0]));
				} else {
					// The filter already restricts the loaded objects to those this test accepts,
					// so count equals the number loaded; for example, three loaded objects in a
					// normal fetch are all repointed to the current draft, giving 3.
					int count = 0;
					long currDraftId = this.intRateDraftDO.getLong("id");
					for (DynamicObject analysisObj : anlyObjs) {
						long draftId = 0;
						if (!ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
							// 指向当前底稿
							draftId = this.intRateDraftDO.getLong("id");
							analysisObj.set("draft", draftId);
						} else {
							// 保留分析对象原有底稿
							DynamicObject draft = analysisObj.getDynamicObject("draft");
							if (draft != null) {
								draftId = draft.getLong("id");
							}
						}

						boolean isautoupdate = analysisObj.getBoolean("isautoupdate");
						if (isautoupdate || draftId == currDraftId) {
							count++;
						}

						// 更新时间，设定为当前时间
						analysisObj.set("modifytime", new Date());
					}

					SaveServiceHelper.save(anlyObjs);
					anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(), ResManagerHelper.getLocalString(
							ResManager.getLocaleString("底稿版本数据更新，系统自动更新【%s】条利率业务分析对象。",
									"IntRateDataGetService_8", RESOURCE_PROJECT),
							new Object[] { count }));
				}
			} catch (Exception e) {
				// Rolls back the repointing of every object in this batch; the draft and its data
				// are already committed separately.
				tx.markRollback();
				anlTaskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), failedMsg(e));
				logger.error(e);
			} finally {
				anlTaskLog.persist(true);
			}
		}
	}

	/**
	 * 创建本次执行的内部利率利率底稿
	 * 
	 * @param param
	 * @return
	 */
	private DynamicObject buildRateDraft(DataGetParam param) {
		// 参数中带入底稿，手动更新底稿，不新增底稿
		Long draftid = param.getDraftId();
		// A positive id means a manual update: the existing draft is reused and only its status
		// changes.
		if (draftid != null && draftid.longValue() > 0) {
			DynamicObject intRateDraft = TmcDataServiceHelper.loadSingle(draftid, "mrm_rate_draft");
			intRateDraft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
			// Saved in its own transaction so the RUNNING status is committed even if the fetch
			// transaction later rolls back.
			save(intRateDraft, true);
			return intRateDraft;
		} else {
			// 新建底稿
			DynamicObject intRateDraft = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft");
			// The id is set before the code rule is called, so the numbering sees a draft that
			// already has its id.
			long id = DBServiceHelper.genGlobalLongId();
			intRateDraft.set("id", id);
			String billNo = CodeRuleServiceHelper.getNumber("mrm_rate_draft", intRateDraft, null);
			intRateDraft.set("billno", billNo);
			intRateDraft.set("billstatus", TcBillStatusEnum.AUDIT.getValue());// 内部利率底稿该实体，设置成审核状态
			intRateDraft.set("creator", RequestContext.get().getCurrUserId());
			// checkIfTaskRunning matches this date to block a second draft on the same day.
			intRateDraft.set("draftcreatetime", DateUtils.getCurrentDate());
			intRateDraft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
			save(intRateDraft, true);
			return intRateDraft;
		}
	}

	private void save(DynamicObject dyObj, boolean newTrans) {
		// All callers in this class pass true; on failure the new transaction is rolled back and
		// the exception is rethrown to the caller.
		if (newTrans) {
			try (TXHandle tx = TX.requiresNew()) {
				try {
					SaveServiceHelper.save(new DynamicObject[] { dyObj });
				} catch (Exception e) {
					tx.markRollback();
					logger.error(e);
					throw e;
				}
			}
		} else {
			SaveServiceHelper.save(new DynamicObject[] { dyObj });
		}
	}

	private DynamicObject readDraftCfg() {
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
		DynamicObjectCollection configs = QueryServiceHelper.query("mrm_rate_draft_cfg", "id", filter.toArray());
		if (EmptyUtil.isEmpty(configs)) {
			throw new KDBizException(
					ResManager.loadKDString("未查询到启用的“利率底稿配置”，请检查。", "IntRateDataGetService_5", RESOURCE_PROJECT, new Object[0]));
		}
		// Exactly one enabled configuration is required; zero or several both throw, and only the
		// id is queried before the full object is loaded.
		if (configs.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("存在多条启用的“利率底稿配置”，请检查。", "IntRateDataGetService_6",
					RESOURCE_PROJECT, new Object[0]));
		}
		return BusinessDataServiceHelper.loadSingle(configs.get(0).get("id"), "mrm_rate_draft_cfg");
	}

	/**
	 * Names the entity the parser is given as the destination for fetched rows.
	 */
	protected static String getTargetEntity() {
		return "mrm_rate_draft_data";
	}
}
