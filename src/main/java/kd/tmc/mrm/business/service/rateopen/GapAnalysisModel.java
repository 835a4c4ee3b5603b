/*
 * Computes repricing gaps. Draft cash-flow rows are placed into time sections and subjects,
 * converted into the report currency, signed by direction and stored as gap detail rows, which are
 * later summed into a subject-by-section grid. On the write path, analysis() resets per-run state
 * in initParams and selects draft row ids with queryDraftDataPks. For each batch of up to 5000 ids
 * it then loads the rows, lets analysis(DynamicObject[]) build detail rows (on five pooled threads
 * when a batch exceeds 1000 rows) and saves them. On the read path, queryResult() rebuilds the
 * subject tree, optionally narrows it to chosen subjects, loads saved amounts grouped by section
 * and subject into resultData, optionally rolls a bank balance forward, and adds children into
 * parents and into a net-gap total row. Worker threads share the quote cache, the header map, the
 * detail list and the missing-quote set, which is why those are concurrent or synchronized.
 */
package kd.tmc.mrm.business.service.rateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.CounterPartyTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.MatchResult;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 缺口分析模型
 */
public class GapAnalysisModel {

    private static final Log logger = LogFactory.getLog(GapAnalysisModel.class);

    /* 外汇报价本地缓存 */
    private ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();

    /* 底稿数据批量查询数量*/
    private static final int BATCH_COUNT = 5000;

    /* 线程池数量(多线程初始化) */
    private static final int THREAD_COUNT = 5;

    /* 线程池(多线程初始化) */
    private static final ThreadPool threadPool = ThreadPools.getOrCreateFixedThreadPool("GapAnalysis", THREAD_COUNT);

    /* 线程异常(多线程初始化) */
    private Exception exception;

    /**
     * Synthetic subject key for the net-gap total row. initSubjectInfo and reAssembleSubjectInfo
     * register it in resultData and subSubjectsMap, initSubjectInfo also gives it a name, and
     * addUpTotalRow fills it with the sum of its registered leaf children.
     */
    public static final Long TOTAL_ENTRY_ROW_ID = 202210241024L;

    /* 草稿取数时间 */
    private Date draftTime;

    /* 缺口分析计算规则 */
    private SectionCfgModel sectionCfgModel;

    /* 结果集: 存续单据类型编码与科目ID的映射 */
    private Map<Object, Long> billTypeNumber2SubjectId = new HashMap<>();

    /* 结果集: 科目ID与科目名称的映射 */
    private Map<Long, String> subjectId2SubjectName = new HashMap<>();

    /* 结果集: 科目ID与其下级科目ID的映射 */
    private Map<Long, List<Long>> subSubjectsMap = new HashMap<>();

    /* 结果集: 分段标题 */
    private String[] titles;

    /* 结果集: 最终分析结果 */
    private Map<Long, BigDecimal[]> resultData = new LinkedHashMap<>();

    /* 缺口分析明细缓存 */
    private ConcurrentHashMap<String, DynamicObject> gapAnalysisDetails = new ConcurrentHashMap<>();

    /* 缺口分析明细批量保存 */
    private List<DynamicObject> gapAnalysisDetailList = new ArrayList<>();

    /* 入参: 缺口分析单据 */
    private DynamicObject gapAnalysisBill;
    /* 入参: 外汇报价单*/
    private DynamicObject forexQuote;
    /* 入参: 分析对象 */
    private DynamicObject analysisObj;
    /* 入参: 未来分析对象 */
    private MulBasedataDynamicObjectCollection futureAnalysisObjCol;
    /* 入参: 科目体系 */
    private DynamicObject subjectSystem;
    /* 入参: 分段配置 */
    private DynamicObject sectionCfg;
    /* 入参: 报表本位币 */
    private DynamicObject reportCurrency;

    /* 应用ID */
    String appId;

    /* 报价时，给用户的错误提示*/
    private Set<String> tipPairs;

    /**
     * Section titles from the last SectionCfgModel built: by initParams from the draft date, or by
     * queryResult from the current date. The value is null until one of them runs.
     */
    public String[] getTitles() {
        return titles;
    }

    /**
     * Returns the live grid keyed by subject id, with one amount per section and the total row
     * under TOTAL_ENTRY_ROW_ID. Its parent and total rows hold sums only after queryResult has run
     * addUp.
     */
    public Map<Long, BigDecimal[]> getResultData() {
        return resultData;
    }

    /**
     * Returns the live header map, keyed by section index and subject id joined by an underscore.
     * analysis() saves only the detail rows from gapAnalysisDetailList; the headers those rows
     * point to through pid are handed out here.
     */
    public ConcurrentMap<String, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    /**
     * Parent-to-children lists read by addUp and addUpTotalRow. initSubjectInfo rebuilds them, and
     * reAssembleSubjectInfo rebuilds them again when subjects are chosen.
     */
    public Map<Long, List<Long>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    public Map<Long, String> getSubjectId2SubjectName() {
        return subjectId2SubjectName;
    }

    public DynamicObject getSubjectSystem() {
        return subjectSystem;
    }

    /**
     * Constructor for the analysis() path. It reads the quote, future analysis objects, section
     * config and report currency from the bill. It throws when the bill is null, or when any of
     * quote, analysis object, subject system, section config, report currency or app id is empty.
     * The future analysis object collection may be empty, in which case queryDraftDataPks adds no
     * predicted rows.
     */
    public GapAnalysisModel(DynamicObject gapAnalysisBill, DynamicObject analysisObj, DynamicObject subjectSystem, String appId) {
        if (gapAnalysisBill == null) {
            throw new KDBizException("Build Gap Analysis Model Exception");
        }
        DynamicObject forexQuote = gapAnalysisBill.getDynamicObject("forexquote");
        MulBasedataDynamicObjectCollection futureAnalysisObjCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("futureanalysisobj");
        DynamicObject sectionCfg = gapAnalysisBill.getDynamicObject("sectioncfg");
        DynamicObject reportCurrency = gapAnalysisBill.getDynamicObject("reportcurrency");
        if (EmptyUtil.isAnyoneEmpty(forexQuote,analysisObj, subjectSystem, sectionCfg, reportCurrency, appId)) {
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        this.gapAnalysisBill = gapAnalysisBill;
        this.forexQuote = forexQuote;
        this.analysisObj = analysisObj;
        this.futureAnalysisObjCol = futureAnalysisObjCol;
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
        this.appId = appId;

    }

    /**
     * Constructor for the queryResult path, which loads only the subject system and section config
     * named on the stored bill. The bill, analysis object, quote, future objects and report
     * currency stay null, so analysis() cannot run on an instance built this way.
     */
    public GapAnalysisModel(Object gapAnalysisBillId, String appId) {
        if (EmptyUtil.isEmpty(gapAnalysisBillId)) {
            throw new KDBizException("Build Gap Analysis Model Exception");
        }
        // queryOne returns just the two referenced ids. loadSingle then loads the full subject
        // system and section config, whose entry collections the result code walks.
        DynamicObject dbBill = QueryServiceHelper.queryOne("mrm_gap_analysis", "subjectSystem,sectionCfg", new QFilter("id", "=", gapAnalysisBillId).toArray());
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingle(dbBill.getLong("subjectSystem"), "mrm_subject_system");
        DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(dbBill.getLong("sectionCfg"), "mrm_section_cfg");
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.appId = appId;
    }

    /**
     * Runs the write path end to end. initParams has to come first because the batch loop and the
     * worker threads rely on draftTime, sectionCfgModel, titles, the bill-type map and a fresh
     * tipPairs set. A missing quote does not stop processing: later batches are still analysed, so
     * tipPairs gathers every missing pair before the single error below is thrown.
     */
    public void analysis() {
        /* 0.数据准备(字段分析对象单据) */
        initParams();
        /* 1.获取底稿ID */
        Object[] draftIds = queryDraftDataPks();

        /* 2.底稿取数+数据清洗 */
        int startIndex = 0; // 取数开始下标
        // Inclusive end of the first batch. With 12000 ids the batches are 0..4999, 5000..9999 and
        // 10000..11999. An empty id array would give -1 and skip the loop.
        int endIndex = Math.min(draftIds.length - 1, BATCH_COUNT - 1); // 取数结束下标
        while(endIndex >= 0) {
            logger.info("startIndex:" + startIndex + "  endIndex:" + endIndex);
            // Batch length from inclusive bounds, so 0..4999 gives 5000 ids.
            int len = endIndex - startIndex + 1;
            Object[] batchDraftIds = new Object[len];
            System.arraycopy(draftIds, startIndex, batchDraftIds, 0, len);
            DynamicObject[] draftData = queryDraftData(batchDraftIds);
            // Adds this batch's detail rows to gapAnalysisDetailList and any new headers to
            // gapAnalysisDetails. Headers stay in the map across batches, so rows of later batches
            // reuse the same header for a section and subject.
            analysis_mulThread(draftData);
            // Batches are saved only while every currency pair has found a quote. Once any pair is
            // missing, no later batch is saved, and the run ends with the error below.
            if (tipPairs.size() == 0) {
                SaveServiceHelper.save(gapAnalysisDetailList.toArray(new DynamicObject[0]));
            }
            // The list is cleared whether or not it was saved, so detail rows never carry over
            // into the next batch's save.
            gapAnalysisDetailList.clear();

            // Reaching the last id ends the loop by setting endIndex to -1. Otherwise the next
            // batch starts right after this one and its end is capped at the last index.
            if (endIndex == draftIds.length - 1) {
                endIndex = -1;
            } else {
                startIndex = endIndex + 1;
                endIndex = Math.min(draftIds.length - 1, endIndex + BATCH_COUNT);
            }
        }

        /* 5.弹出错误提示 */
        if (!tipPairs.isEmpty()) {
            // All missing pairs are joined into one message together with the quote's number.
            // Batches finished before the first miss was recorded have already been saved.
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business"),
                    String.join("、", tipPairs), forexQuote.getString("number")));
        }

    }

    /**
     * Builds the subject-by-section grid from the saved detail rows of the bill passed in.
     * Sections are built here against the current date, but amounts are placed by the sectionindex
     * stored on each header, so this model supplies only the titles and the section count. The
     * method returns false when no detail row matches the filters, leaving resultData as zero
     * rows, and returns true once amounts are loaded and rolled up.
     */
    public boolean queryResult(DynamicObject gapAnalysisBill, String appId) {
        /* 0.初始化分段计算规则 */
        sectionCfgModel = new SectionCfgModel(sectionCfg, DateUtils.getCurrentDate());
        titles = sectionCfgModel.getSectionTitles(); // 分段标题

        /* 1.初始化分段表头数据 */
        DynamicObjectCollection sectionEntry = this.sectionCfg.getDynamicObjectCollection("sectionentry");
        // Resets the tree maps and gives every subject a zero row. The selected-subject step below
        // may replace these rows with a narrower set.
        initSubjectInfo(sectionEntry.size());   // 已经存入结果集(resultData)数据

        /* 2.根据缺口分析过滤字段生成QFilter */
        Object id = gapAnalysisBill.get("id"); // 主键
        DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview"); // 组织视图
        DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs"); // 使用组织
        // A null org list means that no org condition is added to the detail query below.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("referencerate"); // 参考利率
        // Each multi-select row wraps the chosen base data under fbasedataid. An empty selection
        // gives an empty set, and no condition is added for it.
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("currency"); // 过滤币别
        Set<Long> currencyIdSet = currencyCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        MulBasedataDynamicObjectCollection subjectCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("subjects"); // 选择科目
        // An empty subject selection keeps the full tree built by initSubjectInfo.
        Set<Object> subjectIdSet = subjectCol.stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());

        if (!subjectIdSet.isEmpty()) {
            reAssembleSubjectInfo(subjectIdSet);
        }

        boolean isCalcBalance = false;

        // The flag is read only when the bill's type declares this property; otherwise the balance
        // roll-forward stays off.
        if (gapAnalysisBill.containsProperty("iscalcbalance_ext")) {
            isCalcBalance = gapAnalysisBill.getBoolean("iscalcbalance_ext");
        }

        /* 3.查询缺口明细表 */
        QFilter qFilter = new QFilter("srcbillid", "=", id);
        if(EmptyUtil.isNoEmpty(referenceRateIdSet)){
            qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
        }
        if(EmptyUtil.isNoEmpty(currencyIdSet)){
            qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
        }
        if(orgIds!=null){
            qFilter.and("entryentity.draftdata.org", "in", orgIds);
        }
        if(EmptyUtil.isNoEmpty(subjectIdSet)){
            qFilter.and("subject", "in", subjectIdSet);
        }

        // Sums gapamount per section index and subject across all matching entry rows, which gives
        // at most one row per pair. intoResultData relies on this when it assigns values rather
        // than adding them.
        DataSet dataSet = QueryServiceHelper.queryDataSet("GapAnalysisEdit", "mrm_gap_analysis_detail",
                String.join(",", "sectionindex", "subject", "entryentity.gapamount as gapamount"),
                qFilter.toArray(), null)
                .groupBy(new String[]{"sectionindex", "subject"}).sum("gapamount").finish();

        /* 4.将dataset写入resultData中 */
        if(dataSet.isEmpty()){
            dataSet.close();
            return false;
        }

        Integer sectionCount = this.sectionCfg.getDynamicObjectCollection("sectionentry").size();

        // If the first row's length differs from the current section count, every row is replaced
        // by a fresh zero array so that stored section indexes stay in range. resultData is not
        // empty here, because the total row is always added.
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<Long, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(createArray(sectionCount));
            }
        }

        // The balance roll-forward runs only when a bank-balance subject exists, that subject has
        // matching detail rows, and it is either selected or no subjects were selected at all.
        if (isCalcBalance) {
            Object balanceSubjectId = getBalanceSubjectId();
            boolean existsBalanceSubjectData = QueryServiceHelper.exists("mrm_gap_analysis_detail",
                    qFilter.and("subject", "=", balanceSubjectId).toArray());

            if (existsBalanceSubjectData && EmptyUtil.isNoEmpty(balanceSubjectId)
                    && (subjectIdSet.isEmpty() || subjectIdSet.contains(balanceSubjectId))) {
                // intoResultData reads dataSet to its end, so a copy is taken first for
                // calcBalance to regroup the same rows.
                DataSet dataSetCopy = dataSet.copy();
                intoResultData(dataSet);
                // calcBalance must run after intoResultData because it reads and overwrites the
                // balance row that intoResultData filled.
                calcBalance(balanceSubjectId, dataSetCopy);
            } else {
                intoResultData(dataSet);
            }
        } else {
            intoResultData(dataSet);
        }
        dataSet.close();

        // Runs after the balance step, so rolled-forward balances also flow into parents and into
        // the total row.
        addUp();

        return true;
    }

    /**
     * Writes each grouped amount into its subject row at the stored section index. Subjects that
     * have no row, such as those left out by reAssembleSubjectInfo, are skipped. Each
     * section-subject pair arrives once, so the amount replaces the zero.
     */
    private void intoResultData(DataSet dataSet) {
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            Long subjectId = row.getLong("subject");
            if (resultData.get(subjectId) == null) {
                continue;
            }
            resultData.get(subjectId)
                    [row.getInteger("sectionindex")] = row.getBigDecimal("gapamount");
        }
    }

    /**
     * Rebuilds resultData and subSubjectsMap for a chosen subset. Each selected leaf gets a row
     * and becomes a direct child of the total, and each ancestor with a kept child gets a row too.
     * For a tree A (level 1) > B (level 2) > C (leaf, level 3) with only C selected: level 3 adds
     * C under the total and lists C under B; level 2 finds B, keeps it and lists B under A; level
     * 1 keeps A, which has no parent. Names stay as initSubjectInfo set them.
     */
    private void reAssembleSubjectInfo(Set<Object> subjectIdSet) {
        // Maps an entry row id to its subject id, so that a row's pid can be turned into the
        // parent subject.
        Map<Long, Long> rowId2subjectId = new HashMap<>();
        for (DynamicObject subjectTreeEntryRow : this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            rowId2subjectId.put(subjectTreeEntryRow.getLong("id"), subjectTreeEntryRow.getDynamicObject("subject").getLong("id"));
        }

        Integer sectionCount = this.sectionCfg.getDynamicObjectCollection("sectionentry").size();
        resultData.clear();
        subSubjectsMap.clear();
        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        // Deepest level in the tree, or 0 for an empty tree. With 0 the loop below does nothing
        // and only the total row is added.
        Integer maxLevel = this.subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream()
                .map(row -> row.getInt("level"))
                .max(Comparator.comparing(level -> level))
                .orElse(0);

        // Levels run deepest first, so a parent is reached only after its selected children have
        // registered it in subSubjectsMap, which lets the containsKey check below keep ancestors.
        for (Integer i = maxLevel; i >= 1; i--) {
            for (DynamicObject subjectTreeEntryRow : this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (subjectTreeEntryRow.getInt("level") != i) {
                    continue;
                }

                Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
                Long pid = subjectTreeEntryRow.getLong("pid");
                Long parentSubjectId = rowId2subjectId.get(pid);

                // A selected non-leaf is not kept on its own account; it is kept only through a
                // kept descendant.
                if (subjectTreeEntryRow.getBoolean("isleaf") && subjectIdSet.contains(subjectId)) {
                    subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);
                    resultData.put(subjectId, createArray(sectionCount));
                    if (EmptyUtil.isNoEmpty(parentSubjectId)) {
                        subSubjectsMap.computeIfAbsent(parentSubjectId, parentId -> new ArrayList<>());
                        subSubjectsMap.get(parentSubjectId).add(subjectId);
                    }
                } else if (subSubjectsMap.containsKey(subjectId)) {
                    resultData.put(subjectId, createArray(sectionCount));
                    if (EmptyUtil.isNoEmpty(parentSubjectId)) {
                        subSubjectsMap.computeIfAbsent(parentSubjectId, parentId -> new ArrayList<>());
                        subSubjectsMap.get(parentSubjectId).add(subjectId);
                    }
                }
            }
        }
        // Added after clear() and after the subject rows, so the total row comes last in the map's
        // insertion order.
        resultData.put(TOTAL_ENTRY_ROW_ID, createArray(sectionCount));
    }

    /**
     * Returns a row of count zeros so that sums never start from null. A count of 0 gives an empty
     * array.
     */
    private BigDecimal[] createArray(Integer count) {
        BigDecimal[] array = new BigDecimal[count];
        for (Integer i = 0; i < count; i++) {
            array[i] = BigDecimal.ZERO;
        }
        return array;
    }

    /**
     * Rolls the bank-balance row forward across sections. From section 1 on, a section whose
     * balance is zero or negative becomes the previous section's balance plus the net gap of all
     * other subjects in that previous section. Because the previous value may itself have been
     * replaced, the effect chains: with balances 100, 0, 0 and other-subject sums of -30 and 20 in
     * sections 0 and 1, section 1 becomes 70 and section 2 becomes 90. Section 0 is never changed.
     */
    private void calcBalance(Object balanceSubjectId, DataSet dataSetCopy) {

        // The balance id is put into the expression as text so that only rows of other subjects
        // remain; those rows are then summed per section.
        String filerStr = String.format("subject != %s", balanceSubjectId);
        DataSet otherSubjectDataSet = dataSetCopy
                .filter(filerStr).groupBy(new String[]{"sectionindex"})
                .sum("gapamount").finish();

        // A section missing from this map had no other-subject rows and counts as zero below.
        LinkedHashMap<Integer, BigDecimal> otherSubjectGapSumMap = new LinkedHashMap<>(8);
        while(otherSubjectDataSet.hasNext()){
            Row row = otherSubjectDataSet.next();
            otherSubjectGapSumMap.put(row.getInteger("sectionindex"), row.getBigDecimal("gapamount"));
        }
        otherSubjectDataSet.close();

        Integer maxIndex = this.sectionCfg.getDynamicObjectCollection("sectionentry").size() - 1;

        for (Integer i = 1; i <= maxIndex; i++) {
            if (resultData.get(balanceSubjectId)[i].compareTo(BigDecimal.ZERO) <= 0) {
                BigDecimal otherSubjectLastSectionSumGap = otherSubjectGapSumMap.get(i - 1) != null ?
                        otherSubjectGapSumMap.get(i - 1) : BigDecimal.ZERO;
                resultData.get(balanceSubjectId)[i] = resultData.get(balanceSubjectId)[i - 1].add(otherSubjectLastSectionSumGap);
            }
        }
    }

    /**
     * Finds the first leaf whose mapping condition lists the bank-balance bill type among the
     * values of its first filter row. It returns that leaf's subject primary key, or null when no
     * leaf maps that type.
     */
    private Object getBalanceSubjectId() {
        for (DynamicObject subjectTreeEntryRow : this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_rate_draft_data");
                FilterBuilder fb = new FilterBuilder(dataType, condition, true);
                fb.buildFilter(true);
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                // Only the first filter row of each mapping is checked, the same row
                // initSubjectInfo uses to map bill types to subjects.
                SimpleFilterRow simpleFilterRows = filterRow.get(0);
                List<FilterValue> baseDataIds = simpleFilterRows.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    if ("bei_bankbalance".equals(baseDataId.getValue())) {
                        return subjectTreeEntryRow.getDynamicObject("subject").getPkValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resets per-run state before any draft rows are read. An analysis object whose draft has no
     * fetch time is rejected. The time is cut to the day, so the section matching and the
     * capital-date comparisons in queryDraftDataPks and analysis work with the day rather than the
     * time of the fetch.
     */
    private void initParams(){
        DynamicObject draft = analysisObj.getDynamicObject("draft"); // 底稿
        draftTime = draft.getDate("draftcreatetime"); // 底稿时间
        if(draftTime==null){
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "GapAnalysisModel_0", "tmc-mrm-business"));
        }
        draftTime = TcDateUtils.truncateDate(draftTime); // 截取到日期

        sectionCfgModel = new SectionCfgModel(sectionCfg,draftTime); // 分段规则
        titles = sectionCfgModel.getSectionTitles(); // 标题

        DynamicObjectCollection sectionEntry = this.sectionCfg.getDynamicObjectCollection("sectionentry");
        // Builds the bill-type map that analysis() uses to pick a subject for each draft row, and
        // also gives every subject a zero row in the grid.
        initSubjectInfo(sectionEntry.size()); // 结果数据

        // A new set is created for each run. It collects currency pairs that have no quote, from
        // the worker threads too, so it is synchronized; the quote cache is reset with it.
        forexQuoteCache.clear();
        tipPairs = Collections.synchronizedSet(new HashSet<>(8));
    }

    /**
     * Exposes the total row key to callers that read resultData or subSubjectsMap.
     */
    public Long getTotalRowSubjectId() {
        return TOTAL_ENTRY_ROW_ID;
    }

    /**
     * 过滤底稿数据
     */
    private Object[] queryDraftDataPks(){
        // Collects the ids of the draft data rows to analyse. The base condition takes the rows of
        // the analysis object's draft, narrowed by its saved filter, and predicted rows chosen by
        // the future analysis objects are OR-ed in. The result is then limited by permitted orgs,
        // a non-null currency and the bill's counterparty settings. The method throws when nothing
        // matches, and the id set removes duplicates before the array is returned.
        DynamicObject draft = analysisObj.getDynamicObject("draft"); // 底稿
        QFilter filter = new QFilter("ratedraft", "=", draft.getPkValue()); // 底稿下的所有底稿数据

        // 1.底稿过滤
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_rate_draft_data", filterStr);
        // A null filter from the stored condition string leaves the draft condition unnarrowed.
        if(schemaFilter!=null){
            filter.and(schemaFilter);
        }
        // 2.未来分析对象过滤
        if(EmptyUtil.isNoEmpty(futureAnalysisObjCol)){
            Set<Long> futureAnalysisIdSet = futureAnalysisObjCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            DynamicObject[] futureAnalysisObjs = BusinessDataServiceHelper.load("mrm_analysisobj",
                    "filterconditionstr,filterconditionstr_tag",
                    new QFilter("id", "in", futureAnalysisIdSet).toArray());
            // 处理未来分析对象
            boolean hasEmptyFilterStr = Arrays.stream(futureAnalysisObjs).anyMatch(row -> EmptyUtil.isEmpty(row.getString("filterconditionstr_tag")));
            // Predicted rows count only if they have no end date or have a capital flow dated on
            // or after the draft date.
            QFilter predictFilter = new QFilter("predict", "=", true);
            predictFilter.and(QFilter.isNull("enddate").or("capcashflowentry.capdate", ">=", draftTime));
            // 并集
            if (!hasEmptyFilterStr) {
                // The future objects' own filters are OR-ed together. If any object has no filter
                // string, or any string yields no filter, the union is dropped and every predicted
                // row that passes the date check is taken.
                QFilter futureAnalysisObjFilter = null;
                for (DynamicObject futureAnalysisObj : futureAnalysisObjs) {
                    String futureAnalysisObjFilterStr = futureAnalysisObj.getString("filterconditionstr_tag");
                    QFilter singleFilter = QFilterHelper.getFilter("mrm_rate_draft_data", futureAnalysisObjFilterStr);
                    if (singleFilter == null) {
                        futureAnalysisObjFilter = null;
                        break;
                    }
                    if (futureAnalysisObjFilter == null) {
                        futureAnalysisObjFilter = singleFilter;
                    } else {
                        futureAnalysisObjFilter.or(singleFilter);
                    }
                }
                if (futureAnalysisObjFilter != null) {
                    predictFilter.and(futureAnalysisObjFilter);
                }
            }
            // Joins the predicted rows to the draft condition with OR.
            filter.or(predictFilter);
        }
        // 3.过滤有权限的组织
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        // A null list means no permission list was returned. The org > 0 condition then only
        // excludes rows whose org id is zero or less.
        if(orgIds!=null){
            filter.and("org", "in", orgIds);
        }else{
            filter.and("org", ">", 0L);
        }

        // 5.过滤币别为null
        filter.and(QFilter.isNotNull("currency.number"));

        // 6.判断过滤条件下是否有数据
        if(!QueryServiceHelper.exists("mrm_rate_draft_data", filter.toArray())){
            throw new KDBizException(ResManager.loadKDString("选择的分析对象无数据，重定价缺口计算为空，请重新选择分析对象。", "GapAnalysisModel_16", "tmc-mrm-business"));
        }

        // 7.拼接交易对手
        String counterPartyType = this.gapAnalysisBill.getString("counterpartytype");
        // The counterparty type picks which multi-select list supplies the ids, while the
        // free-text type uses a text field instead. Each condition is added only when its value is
        // not empty, so an empty type adds none of them, and a type with an empty list adds only
        // the type condition.
        String counterPartyText = null;
        Object[] counterPartyIds = null;
        if (CounterPartyTypeEnum.BD_FINORGINFO.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyFinOrgCol = this.gapAnalysisBill.getDynamicObjectCollection("counterpartyfinorgs");
            counterPartyIds = counterPartyFinOrgCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).toArray();
        } else if (CounterPartyTypeEnum.BOS_ORG.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyOrgCol = this.gapAnalysisBill.getDynamicObjectCollection("counterpartyorgs");
            counterPartyIds = counterPartyOrgCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).toArray();
        } else if (CounterPartyTypeEnum.BD_BIZPARTNER.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyBizPartnerCol = this.gapAnalysisBill.getDynamicObjectCollection("counterpartybizpartners");
            counterPartyIds = counterPartyBizPartnerCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).toArray();
        } else if (CounterPartyTypeEnum.FBD_OTHER.getValue().equals(counterPartyType)) {
            counterPartyText = this.gapAnalysisBill.getString("counterpartyother");
        }
        if (EmptyUtil.isNoEmpty(counterPartyType)) filter.and("counterpartytype", "=", counterPartyType);
        if (EmptyUtil.isNoEmpty(counterPartyIds)) filter.and("counterparty", "in", counterPartyIds);
        if (EmptyUtil.isNoEmpty(counterPartyText)) filter.and("counterpartytext", "=", counterPartyText);

        // 8.返回底稿ID
        Set<Object> idSet = new HashSet<>(999);
        // Only the ids are read, streamed through a DataSet that is closed once it has been
        // drained.
        DataSet rows = QueryServiceHelper.queryDataSet("GapAnalysisModel.queryDraftDataPks", "mrm_rate_draft_data", "id", filter.toArray(), null);
        while(rows.hasNext()){
            Row row = rows.next();
            idSet.add(row.get("id"));
        }
        rows.close();
        // Reached when the counterparty conditions remove every row that passed the existence
        // check above.
        if(idSet.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("根据选择的分析对象和交易对手没有查询到数据,请重新选择。", "GapAnalysisModel_17", "tmc-mrm-business"));
        }
        return idSet.stream().toArray();
    }

    /**
     * 获取底稿数据
     */
    private DynamicObject[] queryDraftData(Object[] draftIds) {
        // Loads one batch of draft rows with just the fields that analysis() reads, including
        // capital flow amounts and dates and rate confirm dates.
        QFilter filter = new QFilter("id", "in", draftIds);
        return BusinessDataServiceHelper.load("mrm_rate_draft_data",
                String.join(",", "billno",
                                "predict", "currency", "enddate", "amount",
                                "ratetype", "referencerate",
                                "billtype",
                                "capdate", "capamount", "raconfirmdate"),
                new QFilter[] { filter });
    }

    /**
     * 底稿数据分片(数组过长的时候调用)
     */
    private List<DynamicObject[]> split(DynamicObject[] draftData){
        // Returns an empty list for null input, empty input or up to 1000 rows, which tells
        // analysis_mulThread to run on the calling thread. Otherwise it cuts exactly THREAD_COUNT
        // slices of length / THREAD_COUNT rows, and the last slice also takes the remainder. For
        // example, 1003 rows give four slices of 200 and a last slice of 203 (rows 800 to 1002).
        if(EmptyUtil.isEmpty(draftData) || draftData.length <= 1000){
            return Collections.emptyList();
        }else{
            int chunkSize = draftData.length / THREAD_COUNT;
            List<DynamicObject[]> list = new ArrayList<>(THREAD_COUNT);
            for(int j = 0; j < THREAD_COUNT; j++){
                int min = j * chunkSize;
                int max = (j + 1) * chunkSize - 1;
                if(j == THREAD_COUNT - 1){
                    max += draftData.length % THREAD_COUNT;
                }
                DynamicObject[] data = new DynamicObject[max - min + 1];
                list.add(data);
                int index = 0;
                for(int k = min; k <= max; k++){
                    data[index] = draftData[k];
                    index++;
                }
            }
            return list;

        }
    }

    /**
     * 1.取数并分解任务
     * 2.将任务分解到线程池中分批执行
     * @param draftData 底稿数据
     */
    private void analysis_mulThread(DynamicObject[] draftData) {
        // The latch starts at THREAD_COUNT because split returns exactly that many slices whenever
        // it returns any. A failing task drains the latch, so await returns without waiting for
        // the other slices, and the stored exception is rethrown here as a business exception
        // carrying its message.
        List<DynamicObject[]> list = split(draftData);
        if(list.isEmpty()){
            analysis(draftData);
        }else{
            CountDownLatch latch = new CountDownLatch(THREAD_COUNT);
            for(DynamicObject[] data : list){
                threadPool.execute(new Task(data, latch));
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.error("GapAnalysisEdit Thread Sleep InterruptedException.");
                logger.error(e);
                // Restores the interrupt flag before turning the interruption into a business
                // exception.
                Thread.currentThread().interrupt();
                throw new KDBizException("Thread Sleep InterruptedException.");
            }
            if(exception != null){
                logger.error(exception);
                throw new KDBizException(exception.getMessage() + "");
            }
        }
    }

    /**
     * 1.生成底稿对应的明细
     * 2.将明细添加到明细集合中
     * @param draftData 底稿数据
     */
    private void analysis(DynamicObject[] draftData) {
        // Turns each draft row into detail rows, one per capital cash flow that lands in a
        // section. Rows whose bill type no leaf maps are skipped, and the subject's tree row gives
        // the direction used for the sign. Fixed or agreed-rate loans and deposit or balance types
        // use each flow's own capital date. Other rows use the earliest rate confirm date after
        // the draft date as a repricing point, or each flow's own date when there is none. The
        // method runs on worker threads and writes shared state only through
        // createGapAnalysisDetail and getGapAmount.
        for(DynamicObject draftBill : draftData){
            String billTypeNumber = draftBill.getDynamicObject("billtype").getString("number"); // 单据类型
            if (!billTypeNumber2SubjectId.containsKey(billTypeNumber)) {
                continue; // 如果存续单据类型编码与科目ID没有对应关系则继续遍历
            }
            Long subjectId = billTypeNumber2SubjectId.get(billTypeNumber); // 科目ID
            Optional<DynamicObject> entryRowOptional = this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")
                    .stream().filter(row -> subjectId.equals(row.getDynamicObject("subject").getLong("id"))).findFirst();
            // get() expects the mapped subject to be in the tree, which holds because
            // billTypeNumber2SubjectId is built from this same tree.
            DynamicObject entryRow = entryRowOptional.get();
            String inOrOut = entryRow.getString("direct");

            String billCurrency = draftBill.getDynamicObject("currency").getString("number"); // 单据币别
            Date endDate = draftBill.getDate("enddate"); // 单据到期日

            DynamicObject[] capCashFlowRows; // 单据的资本现金流行
            // Rows with no end date, other than account and bank balances, get one synthetic cash
            // flow that carries the whole amount and has no capital date. Their rate adjustment
            // rows are cleared too, so unless its bill type is handled first, such a row takes the
            // path without a repricing date.
            if (!"ifm_accountbalance".equals(billTypeNumber) && !"bei_bankbalance".equals(billTypeNumber) && endDate == null) {
                draftBill.getDynamicObjectCollection("capcashflowentry").clear();
                draftBill.getDynamicObjectCollection("rateadjustentry").clear();
                DynamicObject capCashFlowRow = draftBill.getDynamicObjectCollection("capcashflowentry").addNew();
                capCashFlowRow.set("capamount", draftBill.getBigDecimal("amount"));
                capCashFlowRows = new DynamicObject[] {capCashFlowRow};
            } else {
                // Otherwise only flows dated on or after the draft date are kept, and flows
                // without a date are dropped.
                capCashFlowRows = draftBill.getDynamicObjectCollection("capcashflowentry")
                        .stream().filter(row -> row.getDate("capdate") != null && !row.getDate("capdate").before(draftTime)).toArray(DynamicObject[]::new);
            }

            // Fixed and agreed-rate loans are placed by capital date with no repricing date. Loans
            // with other rate types continue to the repricing logic below.
            if ("cfm_loanbill_b_l".equals(billTypeNumber) || "cfm_loanbill_e_l".equals(billTypeNumber) || "cfm_loanbill_bond".equals(billTypeNumber)) {
                if (RateTypeEnum.FIXED.getValue().equals(draftBill.get("ratetype"))
                        || RateTypeEnum.AGREE.getValue().equals(draftBill.get("ratetype"))) {
                    for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                        DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];

                        MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate")); // 匹配串
                        // An index of -1 means the date falls in no section;
                        // createGapAnalysisDetail drops such flows.
                        int index = matchResult.getIndex();
                        String rule = matchResult.getDesc();

                        BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);

                        createGapAnalysisDetail(draftBill, subjectId, inOrOut, null, capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                    }
                    continue;
                }
            }

            // Deposits, subscriptions and balance types are placed by capital date whatever their
            // rate type.
            if ("cim_finsubscribe".equals(billTypeNumber) || "cim_deposit".equals(billTypeNumber)
                    || "cim_noticedeposit".equals(billTypeNumber) || "bei_bankbalance".equals(billTypeNumber) || "ifm_accountbalance".equals(billTypeNumber)) {

                for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                    DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];

                    MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate")); // 匹配串
                    int index = matchResult.getIndex();
                    String rule = matchResult.getDesc();

                    BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);

                    createGapAnalysisDetail(draftBill, subjectId, inOrOut, null, capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                }
                continue;
            }

            // The repricing date is the earliest rate confirm date strictly after the draft date;
            // confirm dates on or before the draft date are ignored.
            Optional<Date> dateOptional = draftBill.getDynamicObjectCollection("rateadjustentry").stream()
                    .map(row -> row.getDate("raconfirmdate"))
                            .filter(date -> date != null && draftTime.before(date))
                                    .min(Comparator.naturalOrder());

            // With a repricing date R, a flow due on or before R keeps its own date and section,
            // while a later flow is placed in R's section with R as its gap date. With R 90 days
            // after the draft date, a flow at day 60 goes to day 60's section and a flow at day
            // 200 goes to day 90's section. Both kinds record R as the next date.
            if (dateOptional.isPresent()) {
                Date rateAdjustDate = dateOptional.get();

                for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                    DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                    Date date = capCashFlowRow.getDate("capdate");

                    if(date != null && date.compareTo(rateAdjustDate) <= 0){
                        MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate")); // 匹配串
                        int index = matchResult.getIndex();
                        String rule = matchResult.getDesc();

                        BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);

                        createGapAnalysisDetail(draftBill, subjectId, inOrOut, rateAdjustDate, capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                    } else {
                        MatchResult matchResult = sectionCfgModel.get(rateAdjustDate);
                        int index = matchResult.getIndex();
                        String rule = matchResult.getDesc();

                        BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);

                        createGapAnalysisDetail(draftBill, subjectId, inOrOut, rateAdjustDate, rateAdjustDate, cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                    }
                }
            } else {
                // Without a repricing date, each flow is placed by its own capital date.
                for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                    DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];

                    MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate")); // 匹配串
                    int index = matchResult.getIndex();
                    String rule = matchResult.getDesc();

                    BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);

                    createGapAnalysisDetail(draftBill, subjectId, inOrOut, null, capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                }
            }
        }
    }

    /**
     * Adds one detail row under the header for its section and subject. A flow outside every
     * section (index -1) produces neither a header nor a row.
     */
    private void createGapAnalysisDetail(DynamicObject draftBill, Object subjectId, String inOrOut, Date rateAdjustDate, Date gapDate,
                                         int cashFlowNo, DynamicObject capCashFlowRow, int index, BigDecimal gapAmount, String rule){
        // 不在任何分段的现金流不生成明细
        if (index == -1) {
            return;
        }
        // 1.获取/生成缺口明细根行
        String detailKey = index + "_" + subjectId;
        // Worker threads may race past this check. putIfAbsent keeps only the first header, and
        // the pid read below goes back to the map, so every row points at the header that
        // was kept.
        if (gapAnalysisDetails.get(detailKey) == null) {
            // The id is generated at once so that detail rows can point to this header through pid
            // before anything is saved.
            DynamicObject gapAnalysisDetail = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail");
            long[] ids = DBServiceHelper.genLongIds("mrm_gap_analysis_detail", 1);
            gapAnalysisDetail.set("id", ids[0]);
            gapAnalysisDetail.set("section", titles[index]); // 分段名称
            gapAnalysisDetail.set("subject", subjectId); // 科目
            gapAnalysisDetail.set("currency", reportCurrency.getPkValue());
            gapAnalysisDetail.set("subjecttype", inOrOut); // 资金方向(in/out)
            gapAnalysisDetail.set("sectionindex", index); // 分段索引
            gapAnalysisDetails.putIfAbsent(detailKey, gapAnalysisDetail);
        }

        // 2.生成/获取缺口明细行
        DynamicObject detailRow = newDetailRow();
        detailRow.set("pid", gapAnalysisDetails.get(detailKey).get("id")); // 父ID
        detailRow.set("viewdraftdata", "view"); // 查看(默认值)
        detailRow.set("draftdata", draftBill.getPkValue()); // 底稿数据
        detailRow.set("entrycurrency", draftBill.getDynamicObject("currency").getPkValue()); // 币种
        // The 1-based flow number is set only for flows that have a capital date, so a synthetic
        // flow gets none.
        if (EmptyUtil.isNoEmpty(capCashFlowRow.getDate("capdate"))) {
            detailRow.set("capcashflowno", cashFlowNo + 1); // 资本现金流编号
        }
        detailRow.set("date", capCashFlowRow.getDate("capdate")); // 日期
        // nextdate holds the repricing date or null, and gapdate holds the date that chose the
        // section.
        detailRow.set("nextdate", rateAdjustDate);
        detailRow.set("gapdate", gapDate);
        detailRow.set("amount", capCashFlowRow.getBigDecimal("capamount")); // 资本金额
        detailRow.set("ruledesc", rule); // 规则描述
        // 金额 -> 缺口金额(本位币)
        detailRow.set("gapamount", gapAmount.setScale(2, RoundingMode.HALF_UP)); 
        // Rows flagged predict are tagged as future data; all other rows are tagged as current.
        detailRow.set("datatype", draftBill.getBoolean("predict") ? AnalysisObjTypeEnum.FUTURE.getValue() : AnalysisObjTypeEnum.CURRENT.getValue());
    }

    /**
     * 获取/生成缺口分析明细行
     */
    private synchronized DynamicObject newDetailRow() {
        // Synchronized because worker threads add to the same ArrayList. The row is added to the
        // list before its fields are set by the caller.
        DynamicObject detailRow = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail_e");
        gapAnalysisDetailList.add(detailRow);
        return detailRow;
    }

    /**
     * 外汇转换
     */
    private BigDecimal exChangeAmount(String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount){
        // Converts an amount from bill currency X to report currency R, and returns it unchanged
        // when the bill currency is empty. With a quote named X/R the amount is multiplied by the
        // buy price. With a quote named R/X it is divided by the sell price to 10 decimals, so 100
        // at a sell price of 0.2 gives 500. A quote named R/X with no sell price stops the run
        // with an error.
        if(EmptyUtil.isEmpty(billCurrency)) return amount;

        String pair = billCurrency + "/" + reportCurrency; // 货币对
        String inversePair = reportCurrency + "/" + billCurrency;
        Pair<BigDecimal, BigDecimal> forexQuotePair = null;
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;

        // The cache is looked up under both directions because a new quote is stored under the
        // pair name the market data actually returned, which may be the inverse.
        if (forexQuoteCache.containsKey(pair)) {
            forexQuotePair = forexQuoteCache.get(pair);
            fxQuote = pair;
            sellPrice = forexQuotePair.getKey();
            buyPrice = forexQuotePair.getValue();
        } else if (forexQuoteCache.containsKey(inversePair)) {
            forexQuotePair = forexQuoteCache.get(inversePair);
            fxQuote = inversePair;
            sellPrice = forexQuotePair.getKey();
            buyPrice = forexQuotePair.getValue();
        } else {
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);

            // A missing quote is recorded in tipPairs and cached as 1/1 under the requested pair.
            // Later amounts for this pair therefore pass through unchanged, and the pair is
            // queried only once per run.
            if (info == null) {
                tipPairs.add(pair);
                forexQuoteCache.put(pair, Pair.of(BigDecimal.ONE, BigDecimal.ONE));
                return amount;
            }

            fxQuote = info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();

            forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }

        // The direction of the quote actually found, not the pair that was requested, decides
        // between dividing and multiplying.
        if (fxQuote.startsWith(reportCurrency)) {
            if (EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价【%1s】中货币对为【%2s】的卖出价为空，请检查。", "GapAnalysisModel_4", "tmc-mrm-business"),
                        forexQuote.get("number"), pair));
            }
            return amount.divide(sellPrice, 10, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(buyPrice);

        }
    }

    /**
     * Gives the signed report-currency amount of one flow. Flows outside every section give zero,
     * and a bill already in the report currency is not converted. Outflows are negated, so an
     * outflow of 500 becomes -500 and lowers the net gap.
     */
    private BigDecimal getGapAmount(DynamicObject capCashFlowRow, int index, String inOrOut, String billCurrency) {
        if (index == -1) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = capCashFlowRow.getBigDecimal("capamount");
        if (!reportCurrency.getString("number").equals(billCurrency)) { // 触发外汇转换
            amount = exChangeAmount(billCurrency, reportCurrency.getString("number"), forexQuote, amount);
        }
        if ("out".equals(inOrOut)) {
            amount = amount.negate();
        }
        return amount;
    }

    /**
     * 计算树形结构
     */
    private void addUp() {
        // Rolls child amounts into their parents. A parent keeps any amount of its own and adds
        // its children's amounts to it. Subjects without a child list, including those left out by
        // reAssembleSubjectInfo, are skipped. An empty tree stops the run with an error.
        Optional<Integer> maxSubjectLevelOptional = this.subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream()
                .map(row -> row.getInt("level")).max(Comparator.comparingInt(level -> level));

        if (!maxSubjectLevelOptional.isPresent()) {
            throw new KDBizException("max subject level not find.");
        }

        int maxSubjectLevel = maxSubjectLevelOptional.get();

        // Levels run from one above the deepest up to level 1, so when a parent is summed its
        // children already hold their own subtrees. With A > B > C, C is added to B at level 2,
        // and the updated B is added to A at level 1.
        for (int i = maxSubjectLevel - 1; i >= 1; i--) {
            for (DynamicObject row : this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (i != row.getInt("level")) {
                    continue;
                }

                Long subjectId = row.getDynamicObject("subject").getLong("id");
                List<Long> subSubjectIds = subSubjectsMap.get(subjectId);

                if (subSubjectIds == null) {
                    continue;
                }

                // A subject with a child list always has a row, because both maps are filled
                // together in initSubjectInfo and in reAssembleSubjectInfo.
                BigDecimal[] amounts = resultData.get(subjectId);

                for (Long subSubjectId : subSubjectIds) {
                    BigDecimal[] subAmounts = resultData.get(subSubjectId);

                    for (int j = 0; j < subAmounts.length; j++) {

                        // Null slots are treated as zero and written back as zero.
                        if (amounts[j] == null) amounts[j] = BigDecimal.ZERO;

                        if (subAmounts[j] == null) subAmounts[j] = BigDecimal.ZERO;

                        amounts[j] = amounts[j].add(subAmounts[j]);
                    }
                }
            }
        }

        // 所有科目相加
        addUpTotalRow();
    }

    /**
     * Sums the total row's direct children into the total row. Those children are only leaves:
     * mapped leaves from initSubjectInfo, or selected leaves from reAssembleSubjectInfo. So no
     * amount is counted twice, even though parents already hold their subtrees.
     */
    private void addUpTotalRow() {
        BigDecimal[] amounts = resultData.get(TOTAL_ENTRY_ROW_ID);
        List<Long> subSubjectIds = subSubjectsMap.get(TOTAL_ENTRY_ROW_ID);

        for (Long subSubjectId : subSubjectIds) {
            BigDecimal[] subAmounts = resultData.get(subSubjectId);
            for (int i = 0; i < subAmounts.length; i++) {

                if (amounts[i] == null) amounts[i] = BigDecimal.ZERO;

                if (subAmounts[i] == null) subAmounts[i] = BigDecimal.ZERO;

                amounts[i] = amounts[i].add(subAmounts[i]);
            }
        }
    }

    /**
     * 返回-初始化分析结果
     * 1.所有的科目ID
     * 2.科目名称
     * 3.subjectId -> 子subjectId父子关系
     * 5.resultData
     */
    private void initSubjectInfo(int sectionCount) {
        // Rebuilds the subject tree maps and gives every subject, plus the total row, a zero row
        // of sectionCount amounts. resultData is not cleared, so put replaces each existing row. A
        // name falls back to the default item when the current locale has no value. For each leaf
        // with a mapping condition, every value in the condition's first filter row is mapped to
        // that leaf, so a bill type listed by two leaves ends up with the one met last. Only such
        // mapped leaves become children of the total.
        Map<Long, Long> rowId2subjectId = new HashMap<>();

        for (DynamicObject subjectTreeEntryRow : this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            rowId2subjectId.put(subjectTreeEntryRow.getLong("id"), subjectTreeEntryRow.getDynamicObject("subject").getLong("id"));
        }

        // 每次重建上下级关系，重复调用不再重复追加下级科目
        subSubjectsMap.clear();
        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        subjectId2SubjectName.put(TOTAL_ENTRY_ROW_ID, ResManager.loadKDString("净缺口", "GapAnalysisModel_14", "tmc-mrm-business"));

        for (DynamicObject subjectTreeEntryRow : this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            // 1.subjectId -> name
            String subjectName = ((OrmLocaleValue) subjectTreeEntryRow.getDynamicObject("subject").get("name")).getLocaleValue();
            if (EmptyUtil.isEmpty(subjectName)) {
                subjectName = ((OrmLocaleValue)subjectTreeEntryRow.getDynamicObject("subject").get("name")).getDefaultItem();
            }
            Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
            subjectId2SubjectName.put(subjectId, subjectName);

            // 2.this.billTypeNumber2SubjectId
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                SimpleFilterRow simpleFilterRows = filterRow.get(0);
                List<FilterValue> baseDataIds = simpleFilterRows.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    this.billTypeNumber2SubjectId.put(baseDataId.getValue(), subjectId);
                }
                subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);
            }

            // pid is an entry row id; it is translated into the parent's subject id through the
            // map built above.
            Long pid = subjectTreeEntryRow.getLong("pid");
            if (EmptyUtil.isNoEmpty(pid)) {
                Long parentSubjectId = rowId2subjectId.get(pid);
                subSubjectsMap.computeIfAbsent(parentSubjectId, parentId -> new ArrayList<>());
                // 4.初始化subSubjectsMap
                subSubjectsMap.get(parentSubjectId).add(subjectId);
            }

            // 5.初始化resultData(所有的科目ID，用于resultData的添加key)
            resultData.put(subjectId, createArray(sectionCount));
        }
        resultData.put(TOTAL_ENTRY_ROW_ID, createArray(sectionCount));
    }

    /**
     * Runs analysis on one slice. On failure it stores the exception in the shared field and
     * counts the latch down THREAD_COUNT times, so the waiting thread resumes at once. The finally
     * block counts down once more on every path.
     */
    private class Task implements Runnable{

        private DynamicObject[] data;

        private CountDownLatch latch;

        public Task(DynamicObject[] data, CountDownLatch latch) {
            this.data = data;
            this.latch = latch;
        }

        @Override
        public void run() {
            try{
                analysis(data);
            }catch(Exception e){
                exception = e;
                for(long i = 0; i < THREAD_COUNT; i++){
                    latch.countDown();
                }
            }finally{
                latch.countDown();
            }
        }
    }
}
