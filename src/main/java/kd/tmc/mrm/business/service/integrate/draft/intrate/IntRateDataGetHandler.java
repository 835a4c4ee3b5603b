/*
 * Drives one extraction run that pushes source bills into rate draft data through a conversion
 * rule. initContext must be called first, because every getter reads the configuration it stores.
 * doDataGet(boolean) picks a transaction mode and calls doDataGet(). That method validates the
 * rule, deletes earlier pushed rows on re-push, and pages through matching source ids, converting
 * each page, passing it to the overridable doOtherConvert and saving it. Subclasses reuse
 * generateBillNo and getIdPaginator.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.integrate.draft.common.BotpConvertor;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetContext;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetResult;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetTaskLog;
import kd.tmc.mrm.business.service.integrate.draft.common.IdPaginator;
import kd.tmc.mrm.business.service.integrate.draft.common.QFilterHelper;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.helper.DataGetDefFilterHelper;

/**
 * @description 利率底稿抽取基类
 */
public class IntRateDataGetHandler {
    private static Log logger = LogFactory.getLog(IntRateDataGetHandler.class);
    private DataGetContext context;
    /**
     * Created anew by each doDataGet() run and null before the first run.
     */
    private IdPaginator idPaginator;
    /**
     * Also replaced on each run; doDataGet(true) reads its failure counts and messages once the
     * run has finished.
     */
    private BotpConvertor botpConvertor;
    /**
     * Taken from the context in initContext and null until then, so the getters below fail if that
     * call is skipped.
     */
    private DraftCfgEntry mappingCfg;

    public DataGetContext getContext() {
        return context;
    }

    public void initContext(DataGetContext ctx) {
        this.context = ctx;
        this.mappingCfg = ctx.getCurrentRuleCfg();
    }

    /**
     * Returns the number of records that were converted successfully and saved. With newTrans
     * false the work joins the current transaction, and any exception marks it for rollback and
     * propagates. With newTrans true it runs in a new transaction and exceptions never propagate:
     * they roll back and are written to the sub-task log under the source id. In that case 0 is
     * returned, because totalCount is never assigned.
     */
    public int doDataGet(boolean newTrans) {
        int totalCount = 0;
        // newTrans 为真时在独立事务中抽取，异常回滚并记入任务日志
        if (!newTrans) {
            try (TXHandle tx = TX.required()) {
                try {
                    totalCount = doDataGet();
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } else {
            DataGetTaskLog taskLog = getContext().getTaskLog();
            Long logEntrykey = mappingCfg.getSourceId();
            taskLog.beginSubTaskLog(logEntrykey);
            List<String> errorMsgs = new ArrayList<>(100);
            try (TXHandle tx = TX.requiresNew("mrm.dataget.reqnew")) {
                try {
                    totalCount = doDataGet();

                    int failedCount = botpConvertor.getFailedCount();
                    List<String> errorMsgList = botpConvertor.getErrorMsg();
                    List<Object> failedBillIds = botpConvertor.getFailedBillIds();
                    List<Object> failedBillNos = botpConvertor.getFailedBillNos();

                    if (!EmptyUtil.isEmpty(errorMsgList)) {
                        for (int i = 0; i < errorMsgList.size(); i++) {
                            // 错误信息超过100条后不再记录
                            if (errorMsgs.size() > 100) {
                                break;
                            }
                            // Indexes the failed id and bill number lists by the message index, so
                            // the convertor must keep all three lists aligned and of equal length.
                            errorMsgs.add("id=" + failedBillIds.get(i) + ",billno=" + failedBillNos.get(i) + ",msg=" + errorMsgList.get(i) + ";\n");
                        }
                    }

                    taskLog.endSubTaskLog(logEntrykey, totalCount, failedCount, errorMsgs);
                } catch (Exception e) {
                    tx.markRollback();
                    // 记录出错日志
                    taskLog.endSubTaskLog(
                            logEntrykey,
                            ExecStatusEnum.FAILED.getValue(),
                            ResManager.loadKDString("失败原因：%s", "ExRateDraftDataGetBotpDefault_0", "tmc-mrm-business", new Object[]{ExceptionUtils.getExceptionStackTraceMessage(e)}),
                            0,
                            0
                    );
                    logger.error(e);
                } finally {
                    // Runs whether the run succeeded or failed, so the sub-task outcome is
                    // persisted in both cases.
                    taskLog.persist(true);
                }
            }
        }
        return totalCount;
    }

    /**
     * The paginator and convertor are built before the rule check. The check itself runs before
     * deleteOldDatas, so a missing or disabled rule throws before any existing draft rows are
     * removed.
     */
    protected int doDataGet() {
        logger.info("开始抽取从{}到{}的数据", getSourceEntity(), getTargetEntity());
        long beginTime = System.currentTimeMillis();

        QFilter qFilter = getQFilter();

        idPaginator = IdPaginator.createPaginatorBy(getSourceEntity(), qFilter);
        this.botpConvertor = new BotpConvertor(getSourceEntity(), getTargetEntity(), getBotpRuleId());

        int totalCount = 0;
        checkBotpEnable();

        // 是重新拉取数据，则需要先删除底稿数据中本次来源类型的数据
        deleteOldDatas();

        // The do-while always fetches at least one page, and an empty page ends it early.
        // doOtherConvert runs before saving, so saved rows already carry the draft link and bill
        // numbers. Only successful objects are counted: if a page of 10 ids yields 8 successes,
        // totalCount grows by 8.
        do {
            List<Object> listIds = idPaginator.nextPageIds();
            if (listIds.isEmpty()) {
                break;
            }

            DataGetResult dataGetResult = botpConvertor.doConvert(listIds);
            List<DynamicObject> targetObjs = dataGetResult.getSuccessObjs();

            doOtherConvert(targetObjs);
            saveResult(targetObjs);

            totalCount += targetObjs.size();
        } while (idPaginator.hasNext());

        long endTime = System.currentTimeMillis();
        logger.info("完成抽取从{}到{}的数据，耗时{}ms, 总共取数条数{}", getSourceEntity(), getTargetEntity(), (endTime - beginTime), totalCount);

        return totalCount;
    }

    /**
     * 利率底稿重新下推，删除底稿中来源为当前底稿维度，除手工录入、导入外
     */
    private void deleteOldDatas() {

        DataGetParam param = getContext().getParam();
        // 重新下推时删除底稿中原有数据
        if (ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
            // Applies only to the update (re-push) operation. It deletes this draft's data rows
            // whose bill type number equals the current source type and keeps rows whose
            // bizdatasource is manual or import, so a re-push replaces previously extracted rows
            // instead of adding beside them.
            Long draftId = param.getDraftId();
            QFilter qFilter = new QFilter("ratedraft", "=", draftId);
            qFilter.and("billtype.number", "=", getContext().getCurrentRuleCfg().getSourceType());
            qFilter.and("bizdatasource", "not in", Arrays.asList("manual", "import"));
            DeleteServiceHelper.delete("mrm_rate_draft_data", qFilter.toArray());
        }
    }

    /**
     * Throws TmcBizException when the configured rule id loads no rule or loads a disabled one.
     */
    private void checkBotpEnable() {
        // 校验转换规则是否有效
        ConvertRuleElement convertRuleElement = ConvertRuleCache.loadRule(mappingCfg.getBotpRuleId());
        if (convertRuleElement == null) {
            throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("转换规则不存在，请维护利率底稿配置。", "IntRateDataGetHandler_0", "tmc-mrm-business"));
        } else if (!convertRuleElement.isEnabled()) {
            throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("该转换规则被禁用，无法下推。", "ExRateDraftDataGetBotpDefault_1", "tmc-mrm-business"));
        }
    }

    private void saveResult(List<DynamicObject> targetObjs) {
        if (EmptyUtil.isEmpty(targetObjs)) {
            return;
        }
        SaveServiceHelper.save(targetObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 抽取后的补充处理：关联底稿、按利率类型清理利率字段并生成单据编号
     */
    protected void doOtherConvert(List<DynamicObject> targetObjs) {
        DynamicObject draftDO = getContext().getDraftDO();
        for (DynamicObject draftObject : targetObjs) {
            draftObject.set("ratedraft", draftDO);

            // 固定利率， 清原始利率（参考利率）
            if (RateTypeEnum.FIXED.getValue().equals(draftObject.get("ratetype"))) {
                draftObject.set("referencerate", null);
            }

            // 浮动利率清固定利率，计息订阅单除外
            if (RateTypeEnum.FLOAT.getValue().equals(draftObject.get("ratetype")) && !RateBillTypeEnum.isFinsubscribeBIllType(getSourceEntity())) {
                draftObject.set("fixrate", null);
            }
        }
        generateBillNo(targetObjs);
    }

    protected void generateBillNo(List<DynamicObject> targetObjs) {
        // Targets without a bizbillno are buffered and numbered by the code rule in batches of
        // 100, with a final call for the remainder; 250 such targets give batches of 100, 100 and
        // 50. The buffer is cleared after each batch, so no target is numbered twice.
        int batchNum = 100;
        List<DynamicObject> emptyBillNoObs = new ArrayList<>(batchNum);
        for (DynamicObject targetObj : targetObjs) {
            // bizbillno 为空时按编码规则批量生成单据编号，否则为 'LLDG-' 加 bizbillno
            String bizbillno = targetObj.getString("bizbillno");
            if (EmptyUtil.isEmpty(bizbillno)) {
                emptyBillNoObs.add(targetObj);
                if (emptyBillNoObs.size() == batchNum) {
                    setNumberFromCodeRule(emptyBillNoObs);
                    // 清空
                    emptyBillNoObs.clear();
                }
            } else {
                targetObj.set("billno", "LLDG-" + bizbillno);
            }
        }

        if (!emptyBillNoObs.isEmpty()) {
            setNumberFromCodeRule(emptyBillNoObs);
        }
    }

    private void setNumberFromCodeRule(List<DynamicObject> billObs) {

        if (EmptyUtil.isEmpty(billObs)) {
            return;
        }

        // The first object of the batch is the one passed to the code rule service. The returned
        // numbers are assigned by position, and the loop follows the array length rather than the
        // list size.
        String[] billNumbers = CodeRuleServiceHelper.getBatchNumber(
                "mrm_rate_draft_data", billObs.get(0), null, billObs.size());

        for (int i = 0; i < billNumbers.length; i++) {
            billObs.get(i).set("billno", billNumbers[i]);
        }
    }

    protected QFilter getQFilter() {
        QFilter qFilter = QFilterHelper.getBotpFilter(getSourceEntity(), getBotpRuleId());
        // 默认过滤条件
        QFilter defQF = DataGetDefFilterHelper.getDefQFilter(getSourceEntity(), getSourceType());
        // Combines the conversion rule's own filter with the default filter for the source type,
        // and falls back to the default filter alone when the rule supplies none.
        if (qFilter != null) {
            return qFilter.and(defQF);
        }
        return defQF;
    }

    public Long getSourceId() {
        return mappingCfg.getSourceId();
    }

    public String getSourceType() {
        return mappingCfg.getSourceType();
    }

    public String getSourceEntity() {
        return mappingCfg.getSourceEntity();
    }

    public String getTargetEntity() {
        return mappingCfg.getTargetEntity();
    }

    public String getBotpRuleId() {
        return mappingCfg.getBotpRuleId();
    }

    /**
     * Null until doDataGet() has created a paginator.
     */
    public IdPaginator getIdPaginator() {
        return idPaginator;
    }
}
