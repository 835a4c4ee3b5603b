/*
 * Converts source records into mrm_exrate_draft_data rows through a conversion rule, page by page,
 * inside one new transaction. doExtract first checks that the rule exists and is enabled and sets
 * the batch number. It then loops: nextBatchIds returns the next page of ids, the converter builds
 * target objects, doOtherConvert numbers them and stamps draft, batch and combine id, and
 * saveResult replaces or inserts them. Old extracted rows and duplicates are deleted afterwards.
 * initContext must run first, because every configuration getter reads mappingCfg. Subclasses
 * change behaviour by overriding nextBatchIds, getQFilter, doOtherConvert and deleteDuplicateData.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.integrate.draft.common.BotpConvertor;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetContext;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetResult;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetTaskLog;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecStatusEnum;
import kd.tmc.mrm.common.helper.ExRateDraftBotpHelper;

public class ExRateDataGetBotpDefault extends ExRateDataGetHandler {
	private static Log logger = LogFactory.getLog(ExRateDataGetBotpDefault.class);
	/**
	 * 调用botp转换单的最大处理笔数
	 */
	private static final int BOTP_MAX_COUNT = 500;
	//上一次批次号
	private Long lastBatchNo = 0L;
	//当前批次号
	private Long currentBatchNo = 0L;
	
	// 抽取配置
	private DraftCfgEntry mappingCfg;
	
	/**
	 * Stores the current rule configuration; until this runs, getSourceEntity and the other
	 * getters dereference a null mappingCfg.
	 */
	@Override
	public void initContext(DataGetContext ctx) {
		super.initContext(ctx);
		mappingCfg = ctx.getCurrentRuleCfg();
	}
	
	/**
	 * Returns the number of successfully converted objects across all pages. If anything throws,
	 * the transaction is marked for rollback and the sub-task is logged as failed, yet the count
	 * accumulated before the failure is still returned.
	 */
	@Override
	public int doExtract() {
		logger.info("开始抽取从{}到{}的数据", getSourceEntity(), getTargetEntity());
		long beginTime = System.currentTimeMillis();
		
		DataGetTaskLog taskLog = getContext().getTaskLog();
		Long logEntrykey = mappingCfg.getSourceId();
		// The sub-task log is keyed by the source id and is closed in the success or the failure
		// branch, then persisted in the finally block.
		taskLog.beginSubTaskLog(logEntrykey);
		
		Long lastId = 0L;
		int totalCount = 0;
		int failedTotalCount = 0;
		List<String> errorMsgs = new ArrayList<>(100);

		try (TXHandle tx = TX.requiresNew()) {
			try {
				// 按条件查询源单据
				QFilter qFilter = getQFilter();

				// 调用botp，转换目标单据数据。循环直至没有数据为止
				BotpConvertor botpConvertor = new BotpConvertor(getSourceEntity(), getTargetEntity(), getBotpRuleId());
				// 检查当前单据转换规则是否有效
				checkBotpEnable();
				// This must come before the loop, because genBillNo stamps currentBatchNo on every
				// converted row.
				initBatchNo();
				while (true) {
					// 分页查询源单据Id
					List<Object> listIds = nextBatchIds(qFilter, lastId);
					if (listIds.isEmpty()) {
						break;
					}

					// 批次抽取
					DataGetResult dataGetResult = botpConvertor.doConvert(listIds);
					List<DynamicObject> targetObjs = dataGetResult.getSuccessObjs();
					int failedCount = botpConvertor.getFailedCount();
					List<String> errorMsgList = botpConvertor.getErrorMsg();// 错误消息
					List<Object> failedBillIds = botpConvertor.getFailedBillIds();// 下推失败的源单据id
					List<Object> failedBillNos = botpConvertor.getFailedBillNos();// 下推失败的源单据编号
					
					// 记录错误消息
					if (!EmptyUtil.isEmpty(errorMsgList)) {
						for (int i = 0; i < errorMsgList.size(); i++) {
							// Collection stops once the list holds more than 100 entries. The
							// three converter lists are read by the same index, so they are
							// expected to line up.
							if (errorMsgs.size() <= 100) {
								errorMsgs.add("id=" + failedBillIds.get(i) + ",billno=" + failedBillNos.get(i)
										+ ",msg=" + errorMsgList.get(i) + ";\n");
							}
						}
					}
					
					// 其他转换
					doOtherConvert(targetObjs);
					
					// 保存结果
					saveResult(targetObjs);
					
					// Only successful objects are counted here; failures are tallied separately
					// for the log.
					totalCount += targetObjs.size();
					failedTotalCount += failedCount;
					
					// A page shorter than the page size is treated as the last one, which saves a
					// final query that would come back empty.
					if (listIds.size() < getPageSize()) {
						break;
					}
					
					// 游标
					lastId = (Long) listIds.get(listIds.size() - 1);
				}
				//删除旧数据
				deleteOldDraftData();
				//获取删除重复汇率明细数量
				setDeleteCount(deleteDuplicateData());
				// 保存每分录的提取结果
				taskLog.endSubTaskLog(logEntrykey, totalCount, failedTotalCount, errorMsgs);
			} catch (Exception e) {
				// 标记事务回滚
				tx.markRollback();
				// 记录错误消息到库表
				taskLog.endSubTaskLog(logEntrykey, ExecStatusEnum.FAILED.getValue(), ResManager.loadKDString("失败原因：%s",
						"ExRateDraftDataGetBotpDefault_0", "tmc-mrm-business",
						new Object[] { ExceptionUtils.getExceptionStackTraceMessage(e)}), 0, 0);
				logger.error(e);
			} finally {
				// Runs on success and on failure, so the sub-task result is always written.
				taskLog.persist(true);
			}

			long endTime = System.currentTimeMillis();
			logger.info("完成抽取从{}到{}的数据，耗时{}ms, 总共取数条数{}", getSourceEntity(), getTargetEntity(), (endTime - beginTime), totalCount);
		}
		return totalCount;
	}
	
	/**
	 * 删除重复数据
	 */
	protected int deleteDuplicateData(){
		// By default no duplicates are removed and the reported delete count is 0.
		return 0;
	}

	/**
	 * 删除重复数据
	 */
	protected int deleteDuplicateData(DynamicObject draftDO, String billType) {
		// Groups this draft's rows of one bill type by bill type, bank account and currency, and
		// for every group with more than one row deletes only those rows whose bizdatasource is
		// "import" or "manual". Example: ids 11, 12 and 13 share a key, with sources extracted,
		// manual and import; the concatenated string "11,12,13" is split, and only 12 and 13 are
		// deleted.
		QFilter qfilter = new QFilter("exratedraft", "=", draftDO.getLong("id"));
		qfilter.and("billtype", "=", billType);
		int deleteCount = 0;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("",
				"mrm_exrate_draft_data", "id,billtype.id billtype,bankaccount.id bankaccount,currency.id currency",
				qfilter.toArray(), "")) {
			// With no rows, nothing is grouped and 0 is returned.
			if (!dataSet.isEmpty()){
				GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"billtype", "bankaccount", "currency"});
				DataSet ds = groupbyDataSet.count().groupConcat("id").finish().filter("count > 1");
				List<Long> idList = new ArrayList<>();
				for (Row row : ds) {
					String id = row.getString("id");
					String[] ids = id.split(",");
					for (String s : ids) {
						idList.add(Long.valueOf(s));
					}
				}
				if(!idList.isEmpty()){
					QFilter qFilter = new QFilter("id", "in", idList);
					qFilter.and("bizdatasource", "in", new String[]{"import", "manual"});
					deleteCount = DeleteServiceHelper.delete("mrm_exrate_draft_data", qFilter.toArray());
				}
			}
		}
		return deleteCount;
	}
	
	/**
	 * Any exception thrown here is caught by doExtract, which rolls back and records the failure
	 * message in the task log.
	 */
	private void checkBotpEnable() {
		ConvertRuleElement convertRuleElement = ConvertRuleCache.loadRule(mappingCfg.getBotpRuleId());
		if (convertRuleElement == null) {
			throw new TmcBizException(TmcErrorCode.COMMON, new String[] {ResManager.loadKDString(
					"转换规则不存在，请维护汇率底稿配置。", "ExRateDraftDataGetBotpDefault_2", "tmc-mrm-business", new Object[0])});
		}
		
		if (!convertRuleElement.isEnabled()) {
			throw new TmcBizException(TmcErrorCode.COMMON, new String[] {ResManager.loadKDString(
					"该转换规则被禁用，无法下推。", "ExRateDraftDataGetBotpDefault_1", "tmc-mrm-business", new Object[0])});
		}
	}
	
	
	/**
	 * Runs only in update mode. It deletes this draft's rows of the current source type that carry
	 * an older batch number and were not entered manually or imported. Rows saved in this run
	 * carry currentBatchNo, so they survive. Example: if the previous maximum was 7, the current
	 * batch is 8 and batches up to 7 are removed.
	 */
	private void deleteOldDraftData() {
		//手工调用执行时才删除旧数据
		if(getContext().isUpdateExecType()){
			//删除批次号之前的提取来源为外部的数据
			DynamicObject draftDO = getContext().getDraftDO();
			QFilter qf = new QFilter("exratedraft", "=", draftDO.getLong("id"));
			qf.and("billtype", "=", getSourceType());
			//删除批次号之前的
			qf.and("synbatchno", "<", getCurrentBatchNo());
			qf.and("bizdatasource", "not in", Arrays.asList("manual", "import"));
			DeleteServiceHelper.delete("mrm_exrate_draft_data", qf.toArray());
		}
	}
	
	/**
	 * In update mode the batch number becomes the highest stored synbatchno for this draft and
	 * source type plus one. When there are no stored rows, or outside update mode, both numbers
	 * stay 0.
	 */
	private void initBatchNo(){
		if(!getContext().isUpdateExecType()){
			return;
		}
		//初始化批次号为最大的批次号+1
		DynamicObject draftDO = getContext().getDraftDO();
		QFilter qf = new QFilter("exratedraft", "=", draftDO.getLong("id"));
		qf.and("billtype", "=", getSourceType());
		// Sorting descending with a limit of 1 reads just the highest batch number.
		DynamicObject oneData = QueryServiceHelper.query("mrm_exrate_draft_data", "synbatchno", qf.toArray(), "synbatchno desc", 1).stream().findFirst().orElse(null);
		if(oneData != null){
			this.lastBatchNo = oneData.getLong("synbatchno");
			this.currentBatchNo = this.lastBatchNo + 1;
		}
	}
	
	
	/**
	 * 按条件去除部分分录行，默认去除金额为空的分录
	 * 
	 * @param targetObj
	 */
	protected void removeEntryByCondi(DynamicObject targetObj) {
		// Drops principal and interest entry rows whose amount EmptyUtil.isEmpty reports as empty.
		DynamicObjectCollection cEntrys = targetObj.getDynamicObjectCollection("capcashflowentry");
		DynamicObjectCollection inEntrys = targetObj.getDynamicObjectCollection("incashflowtentry");
		cEntrys.removeIf(o -> EmptyUtil.isEmpty(o.getBigDecimal("capamount")));
		inEntrys.removeIf(o -> EmptyUtil.isEmpty(o.getBigDecimal("inamount")));
	}

	/**
	 * 处理单据的合单合分录并保存
	 */
	private void saveResult(List<DynamicObject> targetObjs) {
		// An empty page saves nothing and skips the delete-and-replace step.
		if (EmptyUtil.isEmpty(targetObjs)) {
			return;
		}

		// If two objects share a combineid, the later one wins in the map and only it can take
		// over an existing id.
		Map<String, DynamicObject> combineId2DOMap = new HashMap<>(targetObjs.size());
		for (DynamicObject targetObj : targetObjs) {
			combineId2DOMap.put(targetObj.getString("combineid"), targetObj);
			// 去除冗余的分录信息
			removeEntryByCondi(targetObj);
		}

		// 如果模式为“手动更新”，则根据合单关联字段进行删除旧数据
		if (getContext().isUpdateExecType()) {
			QFilter qF = new QFilter("combineid", "in", combineId2DOMap.keySet());
			// The draft is read from the first object; genBillNo sets the same draft on every
			// object.
			qF.and("exratedraft", "=", targetObjs.get(0).getDynamicObject("exratedraft").getPkValue());
			DynamicObjectCollection existObjs = QueryServiceHelper.query(
					"mrm_exrate_draft_data", "id,combineid", qF.toArray());
			List<Object> existIds = new ArrayList<>(existObjs.size());
			for (DynamicObject existObj : existObjs) {
				String combineId = existObj.getString("combineid");
				DynamicObject newObj = combineId2DOMap.get(combineId);
				if (newObj != null) {
					Object existId = existObj.get("id");
					newObj.set("id", existId);
					existIds.add(existId);
				}
			}
			
			//删除覆盖单据
			if (existIds.size() > 0) {
				DeleteServiceHelper.delete("mrm_exrate_draft_data", new QFilter[] { new QFilter("id", "in", existIds) });
			}
		}

		// 保存到库表中
		SaveServiceHelper.save(targetObjs.toArray(new DynamicObject[0]));
	}

	/**
	 * 其他转换操作，默认生成单号并设置对手方
	 * 
	 * @param targetObjs
	 */
	protected void doOtherConvert(List<DynamicObject> targetObjs) {
		// Subclasses that override this must still call genBillNo, or combineid stays unset and
		// saveResult cannot match existing rows.
		genBillNo(targetObjs);
		setCounterParty(targetObjs);
	}

	/**
	 * Sets the draft, batch number and combine id on every object. A non-empty business number
	 * gives billno "HLDG-" plus that number. Empty ones are numbered through the code rule in
	 * groups of 100, so 250 such objects cause calls for 100, 100 and 50.
	 */
	protected void genBillNo(List<DynamicObject> targetObjs) {
		DynamicObject draftDO = getContext().getDraftDO();
		int batchNum = 100;
		List<DynamicObject> emptyBillNoObs = new ArrayList<>(batchNum);
		for (DynamicObject targetObj : targetObjs) {
			// 设置关联字段
			targetObj.set("exratedraft", draftDO);
			//业务单号转换
			String bizbillno = targetObj.getString("bizbillno");
			if (EmptyUtil.isEmpty(bizbillno)) {
				emptyBillNoObs.add(targetObj);
				if (emptyBillNoObs.size() == batchNum) {
					setNumberFromCodeRule(emptyBillNoObs);
					emptyBillNoObs.clear();
				}
			} else {
				targetObj.set("billno", "HLDG-" + bizbillno);
			}
			//分配批次号
			assignBatchNo(targetObj);
			// 生成关联字段值
			assignCombineId(targetObj);
		}

		if (!emptyBillNoObs.isEmpty()) {
			setNumberFromCodeRule(emptyBillNoObs);
		}
	}

	/**
	 * The first object serves as the template for the code rule. Numbers are assigned by position,
	 * so the returned array must not be longer than the list.
	 */
	private void setNumberFromCodeRule(List<DynamicObject> billObs) {
		if (EmptyUtil.isEmpty(billObs)) {
			return;
		}
		// 按编码规则批量获取编码
		String[] billNumbers = CodeRuleServiceHelper.getBatchNumber("mrm_exrate_draft_data", billObs.get(0), null,
				billObs.size());
		for (int i = 0; i < billNumbers.length; i++) {
			billObs.get(i).set("billno", billNumbers[i]);
		}
	}

	/**
	 * Returns null when the conversion rule cannot be loaded. Otherwise it turns the rule's filter
	 * policy into a QFilter against the source entity's metadata.
	 */
	protected QFilter getQFilter() {
		QFilter qFilter = null;
		ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(getBotpRuleId());
		// 按转换规则过滤
		if (convertRuleElement != null) {
			FilterCondition filterCondition = convertRuleElement.getFilterPolicy().getCondition()
					.getFilterCondition();
			MainEntityType dataType = EntityMetadataCache.getDataEntityType(getSourceEntity());
			FilterBuilder fb = new FilterBuilder(dataType, filterCondition, true);
			fb.buildFilter(true);
			qFilter = fb.getQFilter();
			return qFilter;
		}
		return qFilter;
	}

	protected void assignCombineId(DynamicObject draftDataDO) {
		String combineId = createCombineId(draftDataDO);
		draftDataDO.set("combineid", combineId);
	}
	
	protected void assignBatchNo(DynamicObject draftDataDO) {
		Long synbatchno = getCurrentBatchNo();
		draftDataDO.set("synbatchno", synbatchno);
	}
	
	private Long getLastBatchNo(){
		return this.lastBatchNo;
	}
	
	private Long getCurrentBatchNo(){
		return this.currentBatchNo;
	}

	/**
	 * Builds the key that saveResult uses to match new rows to stored ones: bill type number,
	 * source bill id, source entry id and currency direction, separated by '|'. For example, "T1",
	 * 1001, 2002 and "d" give "T1|1001|2002|d".
	 */
	protected String createCombineId(DynamicObject draftDataDO) {
		StringBuilder sb = new StringBuilder();
		sb.append(draftDataDO.getDynamicObject("billtype").getString("number"));
		sb.append('|');
		sb.append(draftDataDO.getLong("sourcebillid"));
		sb.append('|');
		sb.append(draftDataDO.getLong("sourcebillentryid"));
		sb.append('|');
		sb.append(draftDataDO.getString("fxcurrencydirect"));
		return sb.toString();
	}

	/********************** 下面是底稿配置相关字段的get方法 *****************************/

	public Long getSourceId() {
		// These getters all read mappingCfg, so they are valid only after initContext.
		return this.mappingCfg.getSourceId();
	}

	public String getSourceType() {
		return this.mappingCfg.getSourceType();
	}

	@Override
	public String getSourceEntity() {
		return this.mappingCfg.getSourceEntity();
	}

	public String getTargetEntity() {
		return this.mappingCfg.getTargetEntity();
	}

	public String getBotpRuleId() {
		return this.mappingCfg.getBotpRuleId();
	}

	protected int getBotpMaxCount() {
		return BOTP_MAX_COUNT;
	}

	/**
	 * 获取对手类型，对手类型值
	 */
	protected void setCounterParty(List<DynamicObject> targetObjs) {
		// The sets remove repeated ids, so each counterparty type is looked up with a single
		// helper call rather than once per object.
		Set<Long> supplierIdList = new HashSet<>();
		Set<Long> customerIdList = new HashSet<>();
		Set<Long> userIdList = new HashSet<>();
		Map<Long, DynamicObject> supplierBizPartnerMap = new HashMap<>();
		Map<Long, DynamicObject> customerBizPartnerMap = new HashMap<>();
		Map<Long, DynamicObject> userMap = new HashMap<>();
		for (DynamicObject targetObj : targetObjs) {
			String srccpartytype = targetObj.getString("srccpartytype");
			if ("bd_supplier".equals(srccpartytype)) {// 供应商
				supplierIdList.add(targetObj.getLong("srccpartyid"));
			} else if ("bd_customer".equals(srccpartytype)) {// 客户
				customerIdList.add(targetObj.getLong("srccpartyid"));
			} else if ("bos_user".equals(srccpartytype)) {// 用户
				userIdList.add(targetObj.getLong("srccpartyid"));
			}
		}

		if (!EmptyUtil.isEmpty(supplierIdList)) {
			// The helper is given the map, and the loop below reads its lookups from it by source
			// counterparty id.
			ExRateDraftBotpHelper.getSupplierBizPartnerId(supplierBizPartnerMap, new ArrayList<>(supplierIdList));
		}

		if (!EmptyUtil.isEmpty(customerIdList)) {
			ExRateDraftBotpHelper.getCustomerBizPartnerId(customerBizPartnerMap, new ArrayList<>(customerIdList));
		}

		if (!EmptyUtil.isEmpty(userIdList)) {
			ExRateDraftBotpHelper.getBosUser(userMap, new ArrayList<>(userIdList));
		}

		// Suppliers and customers set both counterparty and its text. Users set only the text. Any
		// other type leaves the object untouched, and a failed lookup leaves the text null.
		for (DynamicObject targetObj : targetObjs) {
			String srccpartytype = targetObj.getString("srccpartytype");
			Long srccpartyid = targetObj.getLong("srccpartyid");
			if ("bd_supplier".equals(srccpartytype)) {// 供应商
				DynamicObject bizPartner = supplierBizPartnerMap.get(srccpartyid);
				targetObj.set("counterparty", bizPartner);
				setCounterPartyText(targetObj, bizPartner);
			} else if ("bd_customer".equals(srccpartytype)) {// 客户
				DynamicObject bizPartner = customerBizPartnerMap.get(srccpartyid);
				targetObj.set("counterparty", bizPartner);
				setCounterPartyText(targetObj, bizPartner);
			} else if ("bos_user".equals(srccpartytype)) {// 用户
				DynamicObject user = userMap.get(srccpartyid);
				setCounterPartyText(targetObj, user);
			}
		}
	}

	/**
	 * A missing counterparty clears the text instead of leaving an earlier value in place.
	 */
	private void setCounterPartyText(DynamicObject targetObj, DynamicObject counterParty) {
		if (EmptyUtil.isEmpty(counterParty)) {
			targetObj.set("counterpartytext", null);
		} else {
			targetObj.set("counterpartytext", counterParty.getString("name"));
		}
	}

}
