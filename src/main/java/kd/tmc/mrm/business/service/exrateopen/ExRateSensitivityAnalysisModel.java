/*
 * Computes foreign-exchange exposure and scenario sensitivity figures from the cap and in
 * cash-flow entries of exposure draft data. Each analysis call first runs initParams, which reads
 * the draft creation date from the analysis object and builds the scenario service, the section
 * model and the bill-type and subject maps. getBaseQFilter then limits draft rows to that draft,
 * the object's scheme filter and the mapped bill types. Both entry kinds are queried separately,
 * unioned and passed through an addFields overload that assigns a section, a direction, a rate
 * (fixed or from the quote cache) and per-scenario profit and balance. The three analysis
 * overloads then build detail objects, return a per-section DataSet, or return entry-level rows
 * for a report.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds inputs fixed at construction plus per-call state (draft time, section model, scenario
 * service, subject maps, quote cache and missing pairs) that initParams rebuilds. The getters for
 * titles and tip pairs therefore reflect the most recent analysis call.
 */
public class ExRateSensitivityAnalysisModel {

    /**
     * 情景模拟id
     */
    private final Long exScenarioSimulationId;

    /**
     * 情景模拟
     */
    private ExScenarioSimulationService exScenarioSimulationService;

    /**
     * Joins a direction and a subject name inside one forex entry of billTypeToSubjectMap, as in
     * direction + SEPARATOR1 + name; both addFields overloads split on it.
     */
    public static final String SEPARATOR1 = "-,,,-";

    /**
     * Joins several direction/subject entries for the same forex bill type; addFields splits on it
     * and scans the entries in order.
     */
    public static final String SEPARATOR2 = ",---,";

    /**
     * 币对行情
     */
    private final ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();

    /**
     * 参数初始化时 取数时间
     */
    private Date draftTime;

    /**
     * 区间配置模型
     */
    private SectionCfgModel sectionCfgModel;

    /**
     * 单据类型 -> 科目名称
     */
    private final Map<String, String> billTypeToSubjectMap = new HashMap<>();

    /**
     * 科目名称 -> 科目 方向
     */
    private Map<String, String> subjectName2inOrOutMap;

    /**
     * 区间标题
     */
    private String[] titles;

    /**
     * 敞口分析明细
     */
    private List<DynamicObject> gapAnalysisDetails = new ArrayList<>();

    /**
     * 汇率行情
     */
    private final DynamicObject forexQuote;

    /**
     * 汇率分析对象
     */
    private final DynamicObject analysisObj;

    /**
     * 科目表
     */
    private final DynamicObject subjectSystem;

    /**
     * 区间配置
     */
    private final DynamicObject sectionCfg;

    /**
     * 基础币
     */
    private final DynamicObject baseCurrency;

    /**
     * 指定的汇率，为空时按行情取数
     */
    private final BigDecimal exRate;

    /**
     * 未找到行情的币对
     */
    private Set<String> tipPairs;

    public DynamicObject getForexQuote() {
        return forexQuote;
    }

    /**
     * Section titles from the section configuration; null until the first analysis call runs
     * initParams.
     */
    public final String[] getTitles() {
        return titles;
    }

    /**
     * Filled only by analysis(String), with one row per org, currency and direction and then one
     * sum row per org and currency. The live list is returned, and the next such call clears it.
     */
    public final List<DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    /**
     * Currency pairs for which the quote service had no quote during the latest analysis call;
     * flows in those pairs were valued at a rate of 1. This is null before any analysis call.
     */
    public Set<String> getTipPairs() {
        return tipPairs;
    }

    /**
     * Loads the sensitivity bill and takes the rate stored on one of its detail rows for the given
     * currency; addFields then uses that fixed rate instead of quote lookups. A missing bill, or
     * no detail row with a positive rate, raises the data-changed error, and any missing required
     * reference raises a plain exception.
     */
    public ExRateSensitivityAnalysisModel(Object sensitivityAnalysisBillId, Object currencyId) {
        DynamicObject sensitivityAnalysisBill = BusinessDataServiceHelper.loadSingle("mrm_exrate_sensitivity", "subjectSystem,forexQuote,currentAnalysisObj,sectionCfg,baseCurrency,scenarioSimulation", new QFilter("id", "=", sensitivityAnalysisBillId).toArray());
        if (sensitivityAnalysisBill == null) {
            throw new KDBizException(ResManager.loadKDString("数据发生变动，请关闭当前页面。", "ExRateGapAnalysisModel_5", "tmc-mrm-business", new Object[0]));
        }
        boolean checkRequiredValue = EmptyUtil.isAnyoneEmpty(
                sensitivityAnalysisBill.get("forexquote"),
                sensitivityAnalysisBill.get("currentanalysisobj"),
                sensitivityAnalysisBill.get("subjectsystem"),
                sensitivityAnalysisBill.get("sectioncfg"),
                sensitivityAnalysisBill.get("baseCurrency"),
                sensitivityAnalysisBill.get("scenariosimulation"));
        if (checkRequiredValue) {
            throw new KDBizException("Build Sensitivity Analysis Model Exception.");
        }
        this.forexQuote = sensitivityAnalysisBill.getDynamicObject("forexquote");
        // The analysis object is reloaded in full because getBaseQFilter reads its scheme filter
        // string and its draft.
        this.analysisObj = BusinessDataServiceHelper.loadSingle(sensitivityAnalysisBill.getDynamicObject("currentanalysisobj").getPkValue(), "mrm_exrate_analysisobj");
        // initSubjectInfo reads the subject tree entries of this subject system.
        this.subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(sensitivityAnalysisBill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
        this.sectionCfg = sensitivityAnalysisBill.getDynamicObject("sectioncfg");
        this.baseCurrency = sensitivityAnalysisBill.getDynamicObject("baseCurrency");
        this.exScenarioSimulationId = sensitivityAnalysisBill.getDynamicObject("scenariosimulation").getLong("id");
        // queryOne yields a single matching row; exrate > 0 skips detail rows that have no usable
        // rate.
        DynamicObject analysisDetailBill = QueryServiceHelper.queryOne("mrm_exrate_sens_detail", "exrate", new QFilter("srcbillid", "=", sensitivityAnalysisBillId)
                .and("cashflowcurrency", "=", currencyId)
                .and("exrate", ">", 0).toArray());
        if (analysisDetailBill == null) {
            throw new KDBizException(ResManager.loadKDString("数据发生变动，请关闭当前页面。", "ExRateGapAnalysisModel_5", "tmc-mrm-business", new Object[0]));
        }
        this.exRate = analysisDetailBill.getBigDecimal("exrate");
    }

    /**
     * Builds the model from objects already at hand. exRate stays null, so every cash flow is
     * valued through getExRate against the given forex quote.
     */
    public ExRateSensitivityAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem, DynamicObject sectionCfg,
                                          DynamicObject baseCurrency, Long exScenarioSimulationId) {
        boolean checkRequiredValue = EmptyUtil.isAnyoneEmpty(forexQuote,
                analysisObj,
                subjectSystem,
                sectionCfg,
                baseCurrency,
                exScenarioSimulationId);
        if (checkRequiredValue) {
            throw new KDBizException("Build Sensitivity Analysis Model Exception.");
        }
        this.exRate = null;
        this.forexQuote = forexQuote;
        this.analysisObj = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_exrate_analysisobj");
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.baseCurrency = baseCurrency;
        this.exScenarioSimulationId = exScenarioSimulationId;
    }

    /**
     * Rows are limited to orgs the user may see in the given app and to currencies other than the
     * base currency that have a number. Cash-flow entries must be dated on or after the draft time
     * or be undated.
     */
    public void analysis(String appId) {
        // Must run first, because the base filter and addFields rely on the maps, section model
        // and scenario service it builds.
        initParams();
        // 重新分析时清除上次的明细
        gapAnalysisDetails.clear();
        QFilter filter = getBaseQFilter();
        // A null list leaves the org condition off; the org > 0 condition below still drops rows
        // without an org.
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId, "mrm_exrate_sensitivity");
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        filter.and("org", ">", 0);
        // When the scenario names currencies, only those are analysed; otherwise any currency id
        // above zero qualifies.
        Set<Long> currencySet = exScenarioSimulationService.getCurrencySet();
        if (EmptyUtil.isNoEmpty(currencySet)) {
            filter.and("currency", "in", currencySet);
        }
        else {
            filter.and("currency", ">", 0L);
        }
        // Flows already in the base currency are left out. A currency number is required because
        // getExRate throws on an empty currency code.
        filter.and("currency", "!=", baseCurrency.getPkValue());
        filter.and(QFilter.isNotNull("currency.number"));
        // A cap entry is kept when it has an amount and is either undated or dated on or after the
        // draft time; in entries follow the same rule below.
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount").and(QFilter.isNull("capcashflowentry.capdate")
                .or("capcashflowentry.capdate", ">=", draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount").and(QFilter.isNull("incashflowtentry.indate")
                .or("incashflowtentry.indate", ">=", draftTime));
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);
        // Each query yields one row per cash-flow entry. The other amount column is fixed at 0, so
        // the two sets share one schema and can be unioned.
        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"),
                capFilter.toArray(),
                null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "incashflowtentry.inDate as date",
                        "0 as capAmount",
                        "incashflowtentry.inAmount as inAmount"),
                inFilter.toArray(),
                null);
        DataSet dataSet = capDataSet.union(inDataSet);
        // Sums entries that share currency, org, bill type, forex direction and date. The date
        // stays in the key so each merged row still falls into one section.
        dataSet = dataSet.groupBy(new String[]{"currencyId", "currencyNumber", "orgId", "billTypeNumber", "fxcurrencydirect", "date"})
                .sum("capAmount")
                .sum("inAmount").finish();

        // 情景模拟
        String[] simulateNameArr = exScenarioSimulationService.getSimulateNameArr();
        int simulationCount = simulateNameArr.length;
        // addFields assigns section, direction, rate, report amount and the pl/balance columns.
        // Rows left at section -1, such as forex rows whose direction matched no subject, are then
        // dropped.
        dataSet = addFields(dataSet);
        dataSet = dataSet.filter("sectionIndex != -1");
        // The rate depends only on the currency, so max carries that single rate per group;
        // amounts and every scenario column are summed.
        GroupbyDataSet groupedDataSet = dataSet.groupBy(new String[]{"orgId",
                        "currencyId",
                        "currencyNumber",
                        "inOrOut"})
                .max("exRate")
                .sum("reportGapAmount")
                .sum("capAmount")
                .sum("inAmount");
        // Scenario columns are named pl1..plN and balance1..balanceN, matching the columns
        // addFields created.
        for (int i = 0; i < simulationCount; i++) {
            groupedDataSet.sum("pl" + (i + 1));
        }
        for (int i = 0; i < simulationCount; i++) {
            groupedDataSet.sum("balance" + (i + 1));
        }
        dataSet = groupedDataSet.finish();
        // Amounts are rounded half up to the base currency's amount precision; with precision 2,
        // 745.4999999999 becomes 745.50.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtPrecision", new QFilter("id", "=", this.baseCurrency.getPkValue()).toArray());
        int amtPrecision = currency.getInt("amtPrecision");
        dataSet.forEach(row -> {
            BigDecimal capAmount = row.getBigDecimal("capAmount");
            BigDecimal inAmount = row.getBigDecimal("inAmount");
            String inOrOut = row.getString("inOrOut");
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_sens_detail");
            long id = DBServiceHelper.genGlobalLongId();
            detail.set("id", id);
            detail.set("inorout", inOrOut);
            detail.set("baseCurrency", baseCurrency.getPkValue());
            detail.set("org", row.get("orgId"));
            detail.set("cashflowcurrency", row.get("currencyId"));
            // “流出”方向数据，指标按负值处理
            BigDecimal gap = capAmount.add(inAmount);
            if ("out".equals(inOrOut)) {
                gap = gap.negate();
            }

            detail.set("exRate", row.get("exRate"));
            detail.set("gapamount", gap.setScale(amtPrecision, RoundingMode.HALF_UP));
            detail.set("reportgapamount", reportGapAmount.setScale(amtPrecision, RoundingMode.HALF_UP));
            for (int index = 1; index <= simulationCount; index++) {
                detail.set("pl" + index, row.getBigDecimal("pl" + index).setScale(amtPrecision, RoundingMode.HALF_UP));
                detail.set("balance" + index, row.getBigDecimal("balance" + index).setScale(amtPrecision, RoundingMode.HALF_UP));
            }
            gapAnalysisDetails.add(detail);
        });
        // 按组织、币种汇总流入与流出
        Map<String, List<DynamicObject>> groupedData = gapAnalysisDetails.stream().collect(Collectors.groupingBy(o -> o.getLong("org") + "" + o.getLong("cashflowcurrency")));
        for (Map.Entry<String, List<DynamicObject>> e : groupedData.entrySet()) {
            List<DynamicObject> list = e.getValue();
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_sens_detail");
            // The sum row starts as a copy of the first direction row, so when only one direction
            // exists its figures equal that row's.
            DynamicObjectUtil.copy(list.get(0), detail);
            detail.set("inorout", "sum");
            // Only an in row and an out row are expected per group; any more rows abort the whole
            // analysis.
            if (list.size() > 2) {
                throw new KDBizException("analysis inOrOut Exception");
            }
            if (list.size() == 2) {
                // Both rows are already signed, so adding them nets inflow against outflow; in 300
                // and out -105 give 195. exRate stays as copied from the first row.
                detail.set("gapamount", list.get(0).getBigDecimal("gapamount").add(list.get(1).getBigDecimal("gapamount")));
                detail.set("reportgapamount", list.get(0).getBigDecimal("reportgapamount").add(list.get(1).getBigDecimal("reportgapamount")));
                for (int i = 1; i <= simulationCount; i++) {
                    String plProp = "pl" + i;
                    String balanceProp = "balance" + i;
                    detail.set(plProp, list.get(0).getBigDecimal(plProp).add(list.get(1).getBigDecimal(plProp)));
                    detail.set(balanceProp, list.get(0).getBigDecimal(balanceProp).add(list.get(1).getBigDecimal(balanceProp)));
                }
            }
            // Sum rows are appended after the grouping was collected, so they are not themselves
            // regrouped.
            gapAnalysisDetails.add(detail);
        }
    }


    /**
     * 按币种、组织执行敞口分析
     *
     * @param currencyId 币种id
     * @param orgIds     组织id
     * @return 分析结果
     */
    public DataSet analysis(Object currencyId, List<Long> orgIds) {
        // Runs the same pipeline as analysis(String) for one currency, but groups by section index
        // instead of org. The result has one row per section and direction with summed amounts,
        // and nothing is added to the detail list. A null orgIds applies no org list, only org >
        // 0.
        initParams();
        QFilter filter = getBaseQFilter();
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        filter.and("org", ">", 0);
        filter.and("currency", "=", currencyId);

        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount").and(QFilter.isNull("capcashflowentry.capdate")
                .or("capcashflowentry.capdate", ">=", draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount").and(QFilter.isNull("incashflowtentry.indate")
                .or("incashflowtentry.indate", ">=", draftTime));
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);
        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"),
                capFilter.toArray(),
                null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "incashflowtentry.inDate as date",
                        "0 as capAmount",
                        "incashflowtentry.inAmount as inAmount"),
                inFilter.toArray(),
                null);
        DataSet dataSet = capDataSet.union(inDataSet);
        dataSet = dataSet.groupBy(new String[]{"currencyId", "currencyNumber", "orgId", "billTypeNumber", "fxcurrencydirect", "date"})
                .sum("capAmount")
                .sum("inAmount").finish();
        // 情景模拟
        String[] simulateNameArr = exScenarioSimulationService.getSimulateNameArr();
        int simulationCount = simulateNameArr.length;
        dataSet = addFields(dataSet);
        dataSet = dataSet.filter("sectionIndex != -1");
        // Grouping on sectionIndex rather than orgId merges all orgs into per-section totals for
        // the currency.
        GroupbyDataSet groupedDataSet = dataSet.groupBy(new String[]{"sectionIndex",
                        "currencyId",
                        "currencyNumber",
                        "inOrOut"})
                .max("exRate")
                .sum("reportGapAmount")
                .sum("capAmount")
                .sum("inAmount");
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("pl" + i);
        }
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("balance" + i);
        }
        dataSet = groupedDataSet.finish();
        return dataSet;
    }

    /**
     * Returns one row per cash-flow entry for one org and currency under the scenario chosen by
     * simulationNo. The rows are narrowed by the report's data source, bill types, date range,
     * amount range and direction. Each row keeps its bill id, entry seq and type (cap or in).
     */
    public DataSet analysis(Object orgId, Long currencyId, int simulationNo, Map<String, Object> reportQueryParam) {
        initParams();
        QFilter filter = getBaseQFilter();
        filter.and("org", "=", orgId);
        filter.and("currency", "=", currencyId);
        filter.and("org", ">", 0);
        //查询条件
        String bizDataSource = (String) reportQueryParam.get("bizDataSource");
        MulBasedataDynamicObjectCollection billTypeCol = (MulBasedataDynamicObjectCollection) reportQueryParam.get("billType");
        String gapDirect = (String) reportQueryParam.get("gapDirect");
        Date startDate = (Date) reportQueryParam.get("startDate");
        Date endDate = (Date) reportQueryParam.get("endDate");
        BigDecimal minAmount = (BigDecimal) reportQueryParam.get("minAmount");
        BigDecimal maxAmount = (BigDecimal) reportQueryParam.get("maxAmount");
        if (EmptyUtil.isNoEmpty(bizDataSource)) {
            filter.and("bizdatasource", "in", bizDataSource.split(","));
        }
        if (EmptyUtil.isNoEmpty(billTypeCol)) {
            // Each selected bill type contributes the id of its base data object.
            Set<Object> billTypeIdSet = billTypeCol.stream().map(o -> o.getDynamicObject("fBaseDataId").get("id")).collect(Collectors.toSet());
            filter.and("billtype", "in", billTypeIdSet);
        }
        QFilter capDateFilter = QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", ">=", draftTime);
        QFilter inDateFilter = QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", ">=", draftTime);
        // The date range applies only when both start and end dates are given; a single bound is
        // ignored.
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            capDateFilter.and("capcashflowentry.capdate", ">=", startDate).and("capcashflowentry.capdate", "<=", endDate);
            inDateFilter.and("incashflowtentry.indate", ">=", startDate).and("incashflowtentry.indate", "<=", endDate);
        }
        // When an amount bound is given, the range comparisons replace the not-null check. With
        // neither bound, entries only need to have an amount.
        if (EmptyUtil.isNoEmpty(minAmount) || EmptyUtil.isNoEmpty(maxAmount)) {
            if (EmptyUtil.isNoEmpty(minAmount)) {
                capDateFilter = capDateFilter.and("capcashflowentry.capamount", ">=", minAmount);
                inDateFilter = inDateFilter.and("incashflowtentry.inamount", ">=", minAmount);
            }
            if (EmptyUtil.isNoEmpty(maxAmount)) {
                capDateFilter = capDateFilter.and("capcashflowentry.capamount", "<=", maxAmount);
                inDateFilter = inDateFilter.and("incashflowtentry.inamount", "<=", maxAmount);
            }
        } else {
            capDateFilter = capDateFilter.and(QFilter.isNotNull("capcashflowentry.capamount"));
            inDateFilter = inDateFilter.and(QFilter.isNotNull("incashflowtentry.inamount"));
        }
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);
        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "id as bill",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "'cap' as type",
                        "capCashFlowEntry.seq as no",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as amount"),
                capFilter.toArray(),
                null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "id as bill",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "'in' as type",
                        "incashflowtentry.seq as no",
                        "incashflowtentry.inDate as date",
                        "incashflowtentry.inAmount as amount"),
                inFilter.toArray(),
                null);
        DataSet dataSet = capDataSet.union(inDataSet);
        // The currency number is read once and passed in, because this overload prices every row
        // with the same currency.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "number", new QFilter("id", "=", currencyId).toArray());
        dataSet = addFields(dataSet, simulationNo, currencyId, currency.getString("number"));
        dataSet = dataSet.filter("sectionIndex != -1");
        // gapDirect is compared with the direction derived in addFields, so this filter can only
        // run after it.
        if (EmptyUtil.isNoEmpty(gapDirect)) {
            dataSet = dataSet.filter("inOrOut = '" + gapDirect + "'");
        }
        return dataSet;
    }


    /**
     * 添加字段
     *
     * @param dataSet 数据集
     * @return 处理后的数据集
     */
    public DataSet addFields(DataSet dataSet) {
        // Captured once so the map function uses the fixed rate when one was loaded, and getExRate
        // otherwise.
        BigDecimal currentExRate = this.exRate;
        // These placeholder columns only fix the schema; the map below rebuilds every row and
        // overwrites them.
        dataSet = dataSet.addFields(new String[]{
                        "-1",
                        "-1",
                        "''",
                        "''",
                        "0.0"},
                new String[]{
                        "exRate",
                        "sectionIndex",
                        "subjectName",
                        "inOrOut",
                        "reportGapAmount"});

        // 情景模拟数据
        String[] simulateNameArr = exScenarioSimulationService.getSimulateNameArr();
        int simulationCount = simulateNameArr.length;
        String[] expressionArray = new String[simulationCount];
        String[] plArray = new String[simulationCount];
        String[] balanceArray = new String[simulationCount];
        for (int i = 0; i < simulationCount; i++) {
            expressionArray[i] = "-1";
            plArray[i] = "pl" + (i + 1);
            balanceArray[i] = "balance" + (i + 1);
        }
        // The same -1 placeholders serve both the pl and the balance columns.
        dataSet = dataSet.addFields(expressionArray, plArray);
        dataSet = dataSet.addFields(expressionArray, balanceArray);
        // rowMetas is taken after all columns exist, so each rebuilt row follows this field order
        // and the same meta is declared as the result.
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                int sectionIndex = -1;
                String billType = row.getString("billTypeNumber");
                // getBaseQFilter limits rows to bill types that are keys of this map, so the
                // lookup finds an entry.
                String subjectName = billTypeToSubjectMap.get(billType);
                String inOrOut = null;
                boolean isForex = "tm_forex".equals(billType) || "tm_forex_forward".equals(billType) || "tm_forex_swaps".equals(billType) || "tm_forex_options".equals(billType);
                Date date = row.getDate("date");
                // For forex bill types the map value lists direction/subject entries. The first
                // entry whose direction matches the row (buy with in, sell with out) sets the
                // section. If none match, the section stays -1 and the caller drops the row, while
                // direction and subject keep the last entry's values.
                if (isForex) {
                    String[] subjects = subjectName.split(SEPARATOR2);
                    String currencyDirect = row.getString("fxcurrencydirect");
                    for (String s : subjects) {
                        String[] ss = s.split(SEPARATOR1);
                        inOrOut = ss[0];
                        subjectName = ss[1];
                        if (("buy".equals(currencyDirect) && "in".equals(inOrOut)) || ("sell".equals(currencyDirect) && "out".equals(inOrOut))) {
                            sectionIndex = sectionCfgModel.get(date).getIndex();
                            break;
                        }
                    }
                } else {
                    // Other bill types take their direction from their subject and are always
                    // placed in a section by date.
                    inOrOut = subjectName2inOrOutMap.get(subjectName);
                    sectionIndex = sectionCfgModel.get(date).getIndex();
                }
                BigDecimal capAmount = row.getBigDecimal("capAmount");
                BigDecimal inAmount = row.getBigDecimal("inAmount");
                BigDecimal cashFlowAmount = capAmount.add(inAmount);
                String billCurrency = row.getString("currencyNumber");
                Long currencyId = row.getLong("currencyId");
                // Example: cap 100 and in 5 at rate 7.1 give a reportGapAmount of 745.5, which
                // becomes -745.5 on an out row.
                BigDecimal exRate = currentExRate != null ? currentExRate : getExRate(billCurrency, baseCurrency.getString("number"), forexQuote);
                BigDecimal reportGapAmount = cashFlowAmount.multiply(exRate).setScale(10, RoundingMode.HALF_UP);
                // “流出”方向数据，指标按负值处理
                if ("out".equals(inOrOut)) {
                    reportGapAmount = reportGapAmount.negate();
                }
                // 情景模拟
                List<BigDecimal> simulateExRateList = exScenarioSimulationService.getSimulateExRateList(currencyId, date, exRate);
                // Without scenario rates, every scenario falls back to the base rate. Each pl is
                // then zero and each balance equals the signed report amount. A non-empty list
                // must hold at least simulationCount rates, otherwise plList.get throws below.
                if (EmptyUtil.isEmpty(simulateExRateList)) {
                    simulateExRateList = new ArrayList<>(5);
                    for (int i = 0; i < simulationCount; i++) {
                        simulateExRateList.add(exRate);
                    }
                }
                List<BigDecimal> balanceList = new ArrayList<>();
                List<BigDecimal> plList = new ArrayList<>();
                // Example: an amount of 105, base rate 7.1 and scenario rate 7.3 give a balance of
                // 766.5 and a pl of 21.0 on an in row, both negated on an out row.
                for (BigDecimal simulateExRate : simulateExRateList) {
                    if ("out".equals(inOrOut)) {
                        balanceList.add(cashFlowAmount.negate().multiply(simulateExRate).setScale(10, RoundingMode.HALF_UP));
                        plList.add(cashFlowAmount.negate().multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                    } else {
                        balanceList.add(cashFlowAmount.multiply(simulateExRate).setScale(10, RoundingMode.HALF_UP));
                        plList.add(cashFlowAmount.multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                    }
                }
                // Values are added in rowMetas order. A pl or balance column is matched to its
                // number, and the labelled continue moves to the next field once it is filled.
                // Only pl1..plN and balance1..balanceN may contain those words, because any other
                // matching column would get no value and shorten the row.
                nextField:
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("exRate")) {
                        rowInfo.add(exRate);
                    } else if (fieldName.equals("reportGapAmount")) {
                        rowInfo.add(reportGapAmount);
                    } else if (fieldName.equals("subjectName")) {
                        rowInfo.add(subjectName);
                    } else if (fieldName.equals("inOrOut")) {
                        rowInfo.add(inOrOut);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else if (fieldName.contains("pl")) {
                        // 情景模拟
                        for (int i = 0; i < simulationCount; i++) {
                            if (fieldName.equals("pl" + (i + 1))) {
                                rowInfo.add(plList.get(i));
                                continue nextField;
                            }
                        }
                    } else if (fieldName.contains("balance")) {
                        // 情景模拟
                        for (int i = 0; i < simulationCount; i++) {
                            if (fieldName.equals("balance" + (i + 1))) {
                                rowInfo.add(balanceList.get(i));
                                continue nextField;
                            }
                        }
                    } else {
                        // All other columns keep the row's own value.
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
        });
        return dataSet;
    }

    /**
     * Entry-level variant that prices every row in the given currency against the base currency
     * under one scenario. It adds gap (the signed amount), reportAmount (signed amount times rate)
     * and pl (signed amount times the scenario rate minus the base rate), plus the base and
     * cash-flow currency ids.
     */
    public DataSet addFields(DataSet dataSet, int simulationNo, Long currencyId, String currencyNumber) {
        // The reportCurrency and billCurrency expressions append an empty string to each id, which
        // yields text columns.
        dataSet = dataSet.addFields(new String[]{
                        "0.0",
                        "-1",
                        "''",
                        "0.0",
                        "0.0",
                        "0.0",
                        "0.0",
                        baseCurrency.getPkValue() + "+''",
                        currencyId + "+''"},
                new String[]{
                        "exRate",
                        "sectionIndex",
                        "inOrOut",
                        "simulateExRate",
                        "reportAmount",
                        "pl",
                        "gap",
                        "reportCurrency",
                        "billCurrency"});
        BigDecimal currentExRate = this.exRate;
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                int sectionIndex = -1;
                String billType = row.getString("billTypeNumber");
                String subjectName = billTypeToSubjectMap.get(billType);
                String inOrOut = null;
                boolean isForex = "tm_forex".equals(billType) || "tm_forex_forward".equals(billType) || "tm_forex_swaps".equals(billType) || "tm_forex_options".equals(billType);
                Date date = row.getDate("date");
                BigDecimal exRate = currentExRate != null ? currentExRate : getExRate(currencyNumber, baseCurrency.getString("number"), forexQuote);
                // When the scenario has no rate for this date, the base rate is used, which makes
                // pl zero.
                BigDecimal simulateExRate = exScenarioSimulationService.getSimulateExRateByIndex(currencyId, date, exRate, simulationNo);
                if (EmptyUtil.isEmpty(simulateExRate)) {
                    simulateExRate = exRate;
                }
                // Same direction choice as the other overload, but only the direction is kept,
                // since this overload has no subjectName column.
                if (isForex) {
                    String[] subjects = subjectName.split(SEPARATOR2);
                    String currencyDirect = row.getString("fxcurrencydirect");
                    for (String s : subjects) {
                        String[] ss = s.split(SEPARATOR1);
                        inOrOut = ss[0];
                        if (("buy".equals(currencyDirect) && "in".equals(inOrOut)) || ("sell".equals(currencyDirect) && "out".equals(inOrOut))) {
                            sectionIndex = sectionCfgModel.get(date).getIndex();
                            break;
                        }
                    }
                } else {
                    inOrOut = subjectName2inOrOutMap.get(subjectName);
                    sectionIndex = sectionCfgModel.get(date).getIndex();
                }
                // Example: an amount of 200 on an out row at rate 7.1 with scenario rate 7.0 gives
                // gap -200, reportAmount -1420 and pl 20.0.
                BigDecimal amount = row.getBigDecimal("amount");
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("inOrOut")) {
                        rowInfo.add(inOrOut);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else if (fieldName.equals("simulateExRate")) {
                        rowInfo.add(simulateExRate);
                    } else if (fieldName.equals("exRate")) {
                        rowInfo.add(exRate);
                    } else if (fieldName.equals("gap")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate());
                        } else {
                            rowInfo.add(amount);
                        }
                    } else if (fieldName.equals("reportAmount")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate().multiply(exRate).setScale(10, RoundingMode.HALF_UP));
                        } else {
                            rowInfo.add(amount.multiply(exRate).setScale(10, RoundingMode.HALF_UP));
                        }
                    } else if (fieldName.equals("pl")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate().multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                        } else {
                            rowInfo.add(amount.multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                        }
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
        });
        return dataSet;
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        // Reads the creation date of the analysis object's draft. This date is the cut-off for
        // cash-flow dates and is passed to both the scenario service and the section model.
        DynamicObject obj = QueryServiceHelper.queryOne(
                "mrm_exrate_analysisobj",
                "draft.draftCreateDate",
                new QFilter("id", "=", analysisObj.getPkValue()).toArray());
        // An analysis object whose draft has no creation date cannot be analysed.
        if (obj.getDate("draft.draftCreateDate") == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "ExRateGapAnalysisModel_2", "tmc-mrm-business", new Object[0]));
        }
        draftTime = obj.getDate("draft.draftCreateDate");
        exScenarioSimulationService = new ExScenarioSimulationService(exScenarioSimulationId, draftTime);
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime, false);
        titles = sectionCfgModel.getSectionTitles();
        // Fills the bill-type and subject maps that getBaseQFilter and both addFields overloads
        // read.
        initSubjectInfo();
        // Pairs without quotes are collected anew for each analysis call, so the quote cache is too.
        forexQuoteCache.clear();
        tipPairs = new HashSet<>(8);
    }

    /**
     * 底稿明细基础过滤条件
     *
     * @return 底稿、方案及单据类型过滤条件
     */
    private QFilter getBaseQFilter() {
        // Must run after initParams, because the bill-type condition uses the keys of
        // billTypeToSubjectMap; bill types with no mapped subject are never read.
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft == null) {
            // The message names the draft field by its display label in the current locale.
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的%s为空。",
                    "ExRateGapAnalysisModel_0", "tmc-mrm-business", new Object[]{analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()}));
        }
        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        // 分析对象的方案过滤条件
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }
        filter.and("billType.number", "in", billTypeToSubjectMap.keySet());
        return filter;
    }

    /**
     * 根据币种、基础币从汇率行情中取汇率
     *
     * @param billCurrency 币种编码
     * @param baseCurrency 基础币编码
     * @param forexQuote   汇率行情
     * @return 汇率
     */
    private BigDecimal getExRate(String billCurrency, String baseCurrency, DynamicObject forexQuote) {
        // Returns base-currency units per unit of billCurrency. Quotes are cached under the pair
        // name the quote service reports, so USD/CNY and CNY/USD share one entry.
        if (EmptyUtil.isEmpty(billCurrency)) {
            throw new KDBizException("billCurrency is null.");
        }
        String pair = billCurrency + "/" + baseCurrency;
        String inversePair = baseCurrency + "/" + billCurrency;
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;
        if (forexQuoteCache.containsKey(pair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(pair);
            fxQuote = pair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else if (forexQuoteCache.containsKey(inversePair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(inversePair);
            fxQuote = inversePair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else {
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            if (info == null) {
                tipPairs.add(pair);
                fxQuote = pair;
                sellPrice = BigDecimal.ONE;
                buyPrice = BigDecimal.ONE;
            } else {
                fxQuote = info.getFxquote();
                sellPrice = info.getSellPrice();
                buyPrice = info.getBuyPrice();
            }
            // The entry is stored under the pair name the quote service returned. That name can be
            // the inverse of the requested pair, so later lookups hit the cache from either
            // direction. Missing pairs are cached too, with a rate of 1, so each is looked up and
            // added to tipPairs only once per analysis call.
            forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }
        // When the cached pair starts with the bill currency, its buy price is used directly;
        // USD/CNY with a buy price of 7.1 gives 7.1. Otherwise the pair is inverse, and the rate
        // is 1 divided by its sell price at 10 decimals; CNY/USD with a sell price of 0.14 gives
        // 7.1428571429. A zero sell price would make divide throw.
        if (fxQuote.startsWith(billCurrency)) {
            return buyPrice;
        } else {
            // 反向币对，取卖价的倒数
            return BigDecimal.ONE.divide(sellPrice, 10, RoundingMode.HALF_UP);
        }
    }

    /**
     * Only leaf subjects with a mapping condition contribute bill types, which are read from the
     * base data ids of the condition's first filter row.
     */
    private void initSubjectInfo() {
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String subjectName = subjectTreeEntryRow.getDynamicObject("subject").getString("name");
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                SimpleFilterRow simpleFilterRows = filterRow.get(0);
                List<FilterValue> baseDataIds = simpleFilterRows.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    String billType = (String) baseDataId.getValue();
                    // Non-forex bill types map to a plain subject name; if several leaves list the
                    // same type, the later row's name replaces the earlier one.
                    if (!"tm_forex".equals(billType) && !"tm_forex_forward".equals(billType) && !"tm_forex_swaps".equals(billType) && !"tm_forex_options".equals(billType)) {
                        this.billTypeToSubjectMap.put(billType, subjectName);
                    } else {
                        // 外汇类单据按“方向-,,,-科目名称”记录，多个科目以“,---,”拼接
                        String inOrOut = subjectTreeEntryRow.getString("direct");
                        // Forex entries accumulate, with each new one placed in front. An in
                        // subject A followed by an out subject B gives out-,,,-B,---,in-,,,-A,
                        // which addFields scans starting from B.
                        if (this.billTypeToSubjectMap.get(billType) != null) {
                            String tempSubjectName = this.billTypeToSubjectMap.get(billType);
                            tempSubjectName = inOrOut + SEPARATOR1 + subjectName + SEPARATOR2 + tempSubjectName;
                            this.billTypeToSubjectMap.put(billType, tempSubjectName);
                        } else {
                            this.billTypeToSubjectMap.put(billType, inOrOut + SEPARATOR1 + subjectName);
                        }
                    }
                }
            }
        }

        // Maps each subject name to its direction over all tree rows, leaves or not; with
        // duplicate names, the later row wins.
        subjectName2inOrOutMap = new HashMap<>(8);
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            subjectName2inOrOutMap.put(row.getDynamicObject("subject").getString("name"), row.getString("direct"));
        }
    }
}
