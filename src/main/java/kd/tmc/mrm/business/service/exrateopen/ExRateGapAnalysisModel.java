/*
 * Computes foreign-exchange gap amounts by subject and date section from a draft's cash-flow rows,
 * then rolls them up a subject tree into parent rows and a total row. The full constructor serves
 * analysis: it queries capital and interest flows dated on or after the draft time and passes each
 * row through addFields, which assigns a section index, a subject, a direction and a signed
 * amount. It then either builds detail objects keyed by section, subject, currency and org, or,
 * for a single currency, writes per-section sums into resultData. queryResult instead reads a
 * bill's saved detail rows, and that is all the bill-id constructor supports. initSubjectInfo must
 * fill the bill-type map, the child lists and resultData before any lookup into them, and addUp
 * fills parent rows before the total row.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

public class ExRateGapAnalysisModel {

    /**
     * 存放计算好的敞口数据。key：科目id，value：各日期段的敞口金额。
     */
    private Map<Long, BigDecimal[]> resultData = new LinkedHashMap<>();
    /**
     * 存放用于创建敞口分析单的明细数据。key：日期段序号+科目id+币种id+组织id，value：分析明细。
     */
    private ConcurrentHashMap<String, DynamicObject> gapAnalysisDetails = new ConcurrentHashMap<>();

    /**
     * Filled by initParams, so this is null until an analysis has run; queryResult does not set
     * it.
     */
    public String[] getTitles() {
        return titles;
    }

    public Map<Long, BigDecimal[]> getResultData() {
        return resultData;
    }

    /**
     * Returns the live map that analysis(String) fills, not a copy.
     */
    public ConcurrentMap<String, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    public Map<Long, List<Long>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    /**
     * Null until initParams runs; afterwards it holds "bill/report" pairs that had no quote and
     * whose amounts were left unconverted.
     */
    public Set<String> getTipPairs() {
        return tipPairs;
    }

    public DynamicObject getSubjectSystem() {
        return subjectSystem;
    }

    /**
     * Indexed by sectionIndex: titles[i] is the section label written onto detail rows for section
     * i.
     */
    private String [] titles;
    /**
     * Joins a direction and a subject id in a forex mapping entry, while SEPARATOR2 joins entries;
     * e.g. "in-,,,-101,---,out-,,,-102" holds an in subject 101 and an out subject 102.
     */
    public static final String SEPARATOR1="-,,,-";
    public static final String SEPARATOR2=",---,";

    /**
     * Key is the pair string returned by the quote service, or the requested pair when no quote
     * was found; value is (sell price, buy price).
     */
    private ConcurrentHashMap<String,Pair<BigDecimal, BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();
    /**
     * Draft creation date: cash flows dated before it are excluded, and flows with no date are
     * kept.
     */
    private Date draftTime;
    private SectionCfgModel sectionCfgModel;
    /**
     * Maps a bill type number to a Long subject id, or, for the forex bill types, to a string of
     * direction/subject entries joined with the two separators.
     */
    private Map<String, Object> billType2SubjectIdMap = new HashMap<>();
    /**
     * Key is a subject-tree entry id, matching the pid of child rows; value is the subject ids of
     * its children. The TOTAL_ENTRY_ROW_ID key lists every leaf subject that has a bill-type
     * mapping.
     */
    private Map<Long, List<Long>> subSubjectsMap = new HashMap<>();
    /**
     * Subject id to the tree row's direction value; for non-forex bill types a direction of "out"
     * makes amounts negative.
     */
    private Map<Long, String> subjectId2inOrOutMap;
    /**
     * 报价
     */
    private DynamicObject forexQuote;
    /**
     * 分析对象
     */
    private DynamicObject analysisObj;
    /**
     * 科目体系
     */
    private DynamicObject subjectSystem;
    /**
     * 日期段配置
     */
    private DynamicObject sectionCfg;
    /**
     * 报告币种
     */
    private DynamicObject reportCurrency;
    private Set<String> tipPairs;

    // 合计行的id
    public static final Long TOTAL_ENTRY_ROW_ID = 202310241024L;

    /**
     * Any empty argument aborts. The analysis object is reloaded in full by its key so that its
     * filter string and draft reference can be read.
     */
    public ExRateGapAnalysisModel(DynamicObject forexQuote,DynamicObject analysisObj,DynamicObject subjectSystem,DynamicObject sectionCfg,DynamicObject reportCurrency){
        if (EmptyUtil.isAnyoneEmpty(forexQuote,analysisObj,subjectSystem,sectionCfg,reportCurrency)){
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        this.forexQuote=forexQuote;
        this.analysisObj=BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(),"mrm_exrate_analysisobj");
        this.subjectSystem=subjectSystem;
        this.sectionCfg=sectionCfg;
        this.reportCurrency=reportCurrency;
    }
    /**
     * Loads only the subject system and section configuration of the saved bill, which is enough
     * for queryResult. The quote, analysis object and report currency stay null, so analysis needs
     * the other constructor.
     */
    public ExRateGapAnalysisModel(Object billId){
        if(EmptyUtil.isEmpty(billId)){
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        final DynamicObject dbBill = QueryServiceHelper.queryOne("mrm_exrate_gap_analysis", "subjectSystem,sectionCfg", new QFilter("id","=",billId).toArray());
        final DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingle(dbBill.getLong("subjectSystem"), "mrm_subject_system");
        final DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(dbBill.getLong("sectionCfg"), "mrm_section_cfg");
        this.subjectSystem=subjectSystem;
        this.sectionCfg=sectionCfg;
    }

    /**
     * 敞口分析。
     * 1.确定存续分析表和存续草稿表
     * 2.遍历存续草稿表
     * a.确定交易日期在哪个日期段
     * b.确定本金/利息
     * c.找到本金/利息对应的记账科目
     * 3.根据日期段/科目/进出方/组织/币种计算数据
     * 4.合计
     * 5.填充明细
     * @param appId 应用id，用于获取有权限的组织
     */
    public void analysis(String appId){
        // Must run first: it sets the draft time, section model, titles and bill-type map that the
        // filters and addFields read below.
        initParams();
        final String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft==null){
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的%s为空。"
                    , "ExRateGapAnalysisModel_0", "tmc-mrm-business",
                    analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()));
        }

        // Restricts the query to rows of the draft selected by the analysis object.
        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        // Adds the filter saved on the analysis object; when it yields null, no extra condition is
        // applied.
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data",filterStr);
        if (schemaFilter!=null){
            filter.and(schemaFilter);
        }
        // Permission is checked against the gap analysis form; when the helper returns null, no
        // org condition is added.
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId, "mrm_exrate_gap_analysis");
        if (orgIds!=null){
            filter.and("org","in",orgIds);
        }
        // Only bill types mapped to a leaf subject are read, because addFields needs a subject for
        // each row.
        filter.and("billType.number", "in", billType2SubjectIdMap.keySet());
        filter.and("org", ">",0);
        filter.and("currency", ">",0);
        // Drops rows with no org or currency and rows already in the report currency, which carry
        // no exchange gap.
        filter.and("currency","!=",reportCurrency.getPkValue());

        // Keeps capital entries that have an amount and are either undated or dated on or after
        // the draft time; the interest filter below does the same for interest entries.
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate",">=",draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate",">=",draftTime));

        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);


        // The capital query fixes inAmount at 0, and the interest query fixes capAmount at 0, so
        // both sets share one column layout for the union.
        final DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.capital", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"),
                capFilter.toArray(), null);

        final DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.interest", "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "inCashFlowtEntry.inDate as date",
                        "0 as capAmount",
                        "inCashFlowtEntry.inAmount as inAmount"),
                inFilter.toArray(), null);

        DataSet dataSet = capDataSet.union(inDataSet);
        // Merges rows that share currency, org, bill type, forex direction and date, so each date
        // is mapped to a section once.
        dataSet = dataSet.groupBy(new String[]{"currencyId","currencyNumber","orgId","billTypeNumber","fxcurrencydirect","date"}).sum("capAmount").sum("inAmount").finish();

        // Passing true also computes the report-currency amount, converted through the forex
        // quote.
        dataSet = addFields(dataSet,true);

        // Rows whose date falls in no section stay at -1 and are dropped here, as are forex rows
        // whose direction matched no mapped subject.
        dataSet = dataSet.filter("sectionIndex != -1");
        // Sums over dates and bill types, leaving one row per section, subject, org, currency and
        // direction.
        dataSet = dataSet.groupBy(new String[]{"sectionIndex","subjectId","orgId","currencyId","currencyNumber","inOrOut"}).sum("capAmount").sum("inAmount").sum("gapAmount").sum("reportGapAmount").finish();

        dataSet.forEach(row -> {
            int sectionIndex = row.getInteger("sectionIndex");
            String subjectIdStr = row.getString("subjectId");
            // addFields emits subjectId as a string column, so it is parsed back to a long here.
            long subjectId=Long.parseLong(subjectIdStr);
            BigDecimal capAmount = row.getBigDecimal("capAmount");
            BigDecimal inAmount = row.getBigDecimal("inAmount");
            String inOrOut = row.getString("inOrOut");
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");

            DynamicObject gapAnalysisDetail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_gap_detail");
            long id = DBServiceHelper.genGlobalLongId();
            gapAnalysisDetail.set("id",id);
            // titles and sectionIndex come from the same section model, so the index selects this
            // row's section label.
            gapAnalysisDetail.set("section", titles[sectionIndex]);
            gapAnalysisDetail.set("subject", subjectId);
            gapAnalysisDetail.set("inorout", inOrOut);
            gapAnalysisDetail.set("reportcurrency", reportCurrency.getPkValue());
            gapAnalysisDetail.set("sectionindex", sectionIndex);
            gapAnalysisDetail.set("org", row.get("orgId"));
            gapAnalysisDetail.set("cashflowcurrency", row.get("currencyId"));
            gapAnalysisDetail.set("capcashflow", capAmount);
            gapAnalysisDetail.set("lncashflow", inAmount);
            gapAnalysisDetail.set("gapamount", row.get("gapAmount"));
            // Only the report-currency amount is rounded, half up, to 2 decimals; gapamount keeps
            // the full scale of the sum.
            gapAnalysisDetail.set("reportgapamount", reportGapAmount.setScale(2,RoundingMode.HALF_UP));

            // A repeated key replaces the earlier detail. Direction is not part of the key,
            // because each subject carries a single direction.
            String key=row.get("sectionIndex")+"_"+subjectId+"_"+row.get("currencyId")+"_"+row.get("orgId");
            gapAnalysisDetails.put(key,gapAnalysisDetail);
        });
    }

    /**
     * Single-currency variant: it keeps rows in the report currency, checks permission against the
     * sensitivity form, and returns false when no row falls in a section.
     */
    public boolean analysis(String appId,Object currencyId){
        initParams();
        final String filterStr = analysisObj.getString("filterconditionstr_tag");

        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft==null){
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的%s为空。"
                    , "ExRateGapAnalysisModel_0", "tmc-mrm-business",
                    analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()));
        }

        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data",filterStr);
        if (schemaFilter!=null){
            filter.and(schemaFilter);
        }
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId, "mrm_exrate_sensitivity");
        if (orgIds!=null){
            filter.and("org","in",orgIds);
        }
        filter.and("billType.number", "in", billType2SubjectIdMap.keySet());
        filter.and("org", ">",0);
        filter.and("currency","=",currencyId);
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate",">=",draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate",">=",draftTime));

        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);
        final DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.capital", "mrm_exrate_draft_data",
                String.join(",","currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"), capFilter.toArray(), null);

        final DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.interest", "mrm_exrate_draft_data",
                String.join(",","currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "inCashFlowtEntry.inDate as date",
                        "0 as capAmount",
                        "inCashFlowtEntry.inAmount as inAmount"),
                inFilter.toArray(), null);

        DataSet dataSet = capDataSet.union(inDataSet);
        dataSet = dataSet.groupBy(new String[]{"currencyId","currencyNumber","orgId","billTypeNumber","fxcurrencydirect","date"}).sum("capAmount").sum("inAmount").finish();
        // false skips the quote conversion, since only gapAmount in the bill currency is summed
        // here.
        dataSet = addFields(dataSet,false);
        dataSet = dataSet.filter("sectionIndex != -1");
        // Grouping by section and subject only sums the amounts across orgs and directions.
        dataSet = dataSet.groupBy(new String[]{"sectionIndex","subjectId"}).sum("gapAmount").finish();
        if (dataSet.isEmpty()){
            return false;
        }
        // The section count is the highest used index plus one; e.g. indices 0 to 4 give 5.
        Integer sectionCount=dataSet.copy().groupBy().max("sectionIndex").finish().iterator().next().getInteger("sectionIndex")+1;
        // When the first array's length differs from the count, every array, the total row
        // included, is replaced by an empty one of that length, so each row keeps the same width
        // for addUp.
        if(resultData.entrySet().iterator().next().getValue().length!=sectionCount){
            for (Map.Entry<Long, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(new BigDecimal[sectionCount]);
            }
        }
        while (dataSet.hasNext()){
            Row row = dataSet.next();
            // Subjects missing from the tree have no row in resultData and are skipped.
            if (resultData.get(row.getLong("subjectId"))==null){
                continue;
            }
            resultData.get(row.getLong("subjectId"))[row.getInteger("sectionIndex")]=row.getBigDecimal("gapAmount");
        }
        // Leaf values are in place, so parent rows and the total can now be summed.
        addUp();
        return true;
    }

    /**
     * Adds five placeholder columns, then rewrites every row to fill them. When
     * dealReportGapAmount is false, reportGapAmount stays zero.
     */
    public DataSet addFields(DataSet dataSet,boolean dealReportGapAmount){
        // 增加日期段序号、科目、进出方向、敞口金额和本位币敞口金额字段。
        dataSet = dataSet.addFields(new String[]{"-1","''","''","0.0","0.0"}, new String[]{"sectionIndex","subjectId","inOrOut","gapAmount","reportGapAmount"});
        // The metadata is taken after the columns are added, so the mapped rows and
        // getResultRowMeta describe the same layout.
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                int sectionIndex = -1;
                String billType =row.getString("billTypeNumber");
                // Yields a Long for ordinary bill types and a composite entry string for forex
                // types.
                Object subjectId = billType2SubjectIdMap.get(billType);
                String inOrOut = null;
                boolean isForex = "tm_forex".equals(billType)||"tm_forex_forward".equals(billType)||"tm_forex_swaps".equals(billType)||"tm_forex_options".equals(billType);
                Date date = row.getDate("date");
                if(isForex){
                    // E.g. "in-,,,-101,---,out-,,,-102" splits into "in-,,,-101" and
                    // "out-,,,-102".
                    String[] subjects = ((String)subjectId).split(SEPARATOR2);
                    String currencyDirect = row.getString("fxcurrencydirect");
                    for(String s : subjects) {
                        // 流入和流出比对
                        String[] ss = s.split(SEPARATOR1);
                        inOrOut = ss[0];
                        subjectId = ss[1];
                        // A buy matches an "in" entry and a sell matches an "out" entry, and the
                        // first match wins. With no match, sectionIndex stays -1, so the row is
                        // dropped later even though subjectId and inOrOut hold the last entry.
                        if (("buy".equals(currencyDirect)&&"in".equals(inOrOut))
                                ||("sell".equals(currencyDirect)&&"out".equals(inOrOut))){
                            sectionIndex = sectionCfgModel.get(date).getIndex();
                            break;
                        }
                    }
                }else {
                    // Non-forex rows take their direction from the mapped subject, and every such
                    // row gets a section index.
                    inOrOut=subjectId2inOrOutMap.get(subjectId);
                    sectionIndex = sectionCfgModel.get(date).getIndex();
                }
                // 本位币敞口金额
                BigDecimal reportGapAmount = BigDecimal.ZERO;
                BigDecimal capAmount = row.getBigDecimal("capAmount");
                BigDecimal inAmount = row.getBigDecimal("inAmount");
                // 敞口金额
                BigDecimal cashFlowAmount = capAmount.add(inAmount);

                if (dealReportGapAmount) {
                    String billCurrency = row.getString("currencyNumber");
                    reportGapAmount = getReportGapAmount(cashFlowAmount, inOrOut, billCurrency);
                }

                // Values are added in the metadata's field order so their positions match the
                // declared columns.
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("subjectId")) {
                        // Stored as a string because the placeholder column was declared with a
                        // string default.
                        rowInfo.add(String.valueOf(subjectId));
                    }else if (fieldName.equals("inOrOut")){
                        rowInfo.add(inOrOut);
                    }else if (fieldName.equals("gapAmount")) {
                        // Outflows are negated; e.g. an out flow of 100 gives -100.
                        // reportGapAmount is already signed by getReportGapAmount.
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(cashFlowAmount.negate());
                        } else {
                            rowInfo.add(cashFlowAmount);
                        }
                    }else if (fieldName.equals("reportGapAmount")) {
                        rowInfo.add(reportGapAmount);
                    }else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    }else {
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
     * 根据敞口明细单查询敞口分析基数和合计行数据。
     * @param currencyIdSet 币种过滤。
     * @param orgIds 组织过滤。
     * @param id 来源单据Id过滤。
     * @return true：有数据，false：无数据。
     */
    public boolean queryResult(Set<Long> currencyIdSet, List<Long> orgIds, Object id) {
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        // Rebuilds the subject tree and clears each row's array, so repeated queries do not add to
        // earlier results.
        initSubjectInfo(sectionEntry);
        QFilter qFilter = new QFilter("srcBill","=",id);
        // An empty or null currency set means no currency condition.
        if (EmptyUtil.isNoEmpty(currencyIdSet)){
            qFilter.and("cashFlowCurrency","in",currencyIdSet);
        }
        if(orgIds!=null){
            qFilter.and("org","in",orgIds);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "GapAnalysisEdit",
                "mrm_exrate_gap_detail",
                String.join(",", "sectionIndex","subject","gapAmount"),
                qFilter.toArray(),
                null).groupBy(new String[]{"sectionIndex", "subject"}).sum("gapAmount").finish();
        if (dataSet.isEmpty()){
            dataSet.close();
            return false;
        }
        // The highest saved index plus one gives the section count, as in the single-currency
        // analysis.
        DataSet maxDataSet = dataSet.copy().groupBy().max("sectionIndex").finish();
        int sectionCount = maxDataSet.iterator().next().getInteger("sectionIndex") + 1;
        maxDataSet.close();
        if(resultData.entrySet().iterator().next().getValue().length!=sectionCount){
            for (Map.Entry<Long, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(new BigDecimal[sectionCount]);
            }
        }
        // Saved details may name subjects no longer in the tree; those rows are skipped.
        while (dataSet.hasNext()){
            Row row = dataSet.next();
            if (resultData.get(row.getLong("subject"))==null){
                continue;
            }
            resultData.get(row.getLong("subject"))[row.getInteger("sectionIndex")]=row.getBigDecimal("gapAmount");
        }
        // The data set is closed once read; the copy used for the maximum was closed above.
        dataSet.close();
        addUp();
        return true;
    }

    private void initParams() {
        // The draft creation date is queried fresh by the analysis object's key rather than taken
        // from the loaded object.
        final DynamicObject obj = QueryServiceHelper.queryOne("mrm_exrate_analysisobj", "draft.draftCreateDate", new QFilter("id","=",analysisObj.getPkValue()).toArray());
        // Without a draft time, neither the date filters nor the section model can be built, so
        // the analysis stops.
        if (obj.getDate("draft.draftCreateDate")==null){
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "ExRateGapAnalysisModel_2", "tmc-mrm-business"));
        }
        this.draftTime=obj.getDate("draft.draftCreateDate");
        // The section model is anchored on the draft time, so section boundaries follow from that
        // date.
        this.sectionCfgModel=new SectionCfgModel(sectionCfg,this.draftTime,false);
        this.titles = sectionCfgModel.getSectionTitles();
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        initSubjectInfo(sectionEntry);
        // Pairs without a quote are collected afresh for each analysis, so the quote cache is too.
        forexQuoteCache.clear();
        // A new set for each analysis, so each run reports only its own missing pairs.
        this.tipPairs = new HashSet<>(8);
    }

    /**
     * Converts an amount from billCurrency into reportCurrency. The cache is checked in both
     * orientations because the quote service may return the pair either way round.
     */
    private BigDecimal exChangeAmount(String billCurrency,String reportCurrency,DynamicObject forexQuote,BigDecimal amount){
        // With no bill currency, there is nothing to convert and the amount is returned unchanged.
        if(EmptyUtil.isEmpty(billCurrency)){
            return amount;
        }
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;
        String pair=billCurrency+"/"+reportCurrency;
        String inversePair=reportCurrency+"/"+billCurrency;
        if(forexQuoteCache.containsKey(pair)){
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(pair);
            fxQuote=pair;
            sellPrice=v.getKey();
            buyPrice=v.getValue();
        }else if(forexQuoteCache.containsKey(inversePair)){
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(inversePair);
            fxQuote=inversePair;
            sellPrice=v.getKey();
            buyPrice=v.getValue();
        }else {
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            // With no quote, the pair is recorded for the caller and cached as (1, 1). Later rows
            // then take the multiply branch with 1 and also stay unconverted.
            if (info==null){
                tipPairs.add(pair);
                forexQuoteCache.put(pair,Pair.of(BigDecimal.ONE,BigDecimal.ONE));
                return amount;
            }
            fxQuote=info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();
            // Cached under the pair the service returned, which may be the inverse of the
            // requested one.
            forexQuoteCache.put(fxQuote,Pair.of(sellPrice,buyPrice));
        }

        // A quote quoted as report/bill is divided by its sell price at 10 decimals, e.g. 1000 /
        // 0.9 = 1111.1111111111. Otherwise the amount is multiplied by the buy price, e.g. 1000 ×
        // 1.1 = 1100.
        if (fxQuote.startsWith(reportCurrency)){
            if (EmptyUtil.isEmpty(sellPrice)){
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价【%1s】中货币对为【%2s】的卖出价为空，请检查。", "ExRateGapAnalysisModel_4", "tmc-mrm-business"),forexQuote.get("number"),pair));
            }
            return amount.divide(sellPrice,10, RoundingMode.HALF_UP);
        }
        return amount.multiply(buyPrice);
    }

    /**
     * Converts only when the bill currency differs from the report currency, then negates
     * outflows, so the result carries the same sign rule as gapAmount.
     */
    private BigDecimal getReportGapAmount(BigDecimal amount,String inOrOut,String billCurrency){
        if (!reportCurrency.getString("number").equals(billCurrency)){
            amount = exChangeAmount(billCurrency,reportCurrency.getString("number"), forexQuote,amount);
        }
        if("out".equals(inOrOut)){
            amount=amount.negate();
        }
        return amount;
    }

    /**
     * A tree with no entries has no maximum level and raises an exception.
     */
    private void addUp(){
        Optional<Integer> maxSubjectLevelOptional = subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream().map(row -> row.getInt("level")).max(Comparator.comparingInt(o -> o));
        if (!maxSubjectLevelOptional.isPresent()){
            throw new KDBizException("max subject level not find.");
        }
        int maxSubjectLevel = maxSubjectLevelOptional.get();
        // Walks from the level above the deepest up to level 1, so each parent sums children that
        // are already complete. E.g. with levels 1 to 3, level 2 is summed first and then level 1.
        for(int i=maxSubjectLevel-1;i>=1;i--){
            for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (i!=row.getInt("level")){
                    continue;
                }
                // Child lists are keyed by the tree entry id, but their members and resultData are
                // keyed by subject id.
                List<Long> subSubjectIds = subSubjectsMap.get(row.getLong("id"));
                if (subSubjectIds==null){
                    continue;
                }
                Long subjectId = row.getDynamicObject("subject").getLong("id");
                BigDecimal[] amounts = resultData.get(subjectId);
                for (Long subSubjectId : subSubjectIds) {
                    BigDecimal[] subAmounts = resultData.get(subSubjectId);
                    for (int j = 0; j < subAmounts.length; j++) {
                        // Empty cells count as zero and are overwritten with zero, so every
                        // visited cell is non-null afterwards.
                        if (amounts[j]==null){
                            amounts[j]=BigDecimal.ZERO;
                        }
                        if (subAmounts[j]==null){
                            subAmounts[j]=BigDecimal.ZERO;
                        }
                        amounts[j]=amounts[j].add(subAmounts[j]);
                    }
                }
            }
        }
        // The total is summed last, after all parent rows are complete.
        addUpTotalRow();
    }

    /**
     * The total sums only the leaf subjects that carry a mapping, not the parent rows, so
     * rolled-up amounts are not counted twice.
     */
    private void addUpTotalRow() {
        BigDecimal[] amounts = resultData.get(TOTAL_ENTRY_ROW_ID);
        final List<Long> subSubjectIds = subSubjectsMap.get(TOTAL_ENTRY_ROW_ID);
        for (Long subSubjectId : subSubjectIds) {
            BigDecimal[] subAmounts = resultData.get(subSubjectId);
            for (int j = 0; j < subAmounts.length; j++) {
                if (amounts[j]==null){
                    amounts[j]=BigDecimal.ZERO;
                }
                if (subAmounts[j]==null){
                    subAmounts[j]=BigDecimal.ZERO;
                }
                amounts[j]=amounts[j].add(subAmounts[j]);
            }
        }
    }

    /**
     * Rebuilds the subject data from the subject tree, giving each subject an empty array with one
     * cell per section entry. The bill-type map is only added to here, never cleared.
     */
    private void initSubjectInfo(DynamicObjectCollection sectionEntry) {
        // 每次重建上下级关系，重复调用不再重复追加下级科目
        subSubjectsMap.clear();
        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
            // 处理单据类型与科目的映射关系。
            if (subjectTreeEntryRow.getBoolean("isleaf")&&EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))){
                // The mapping is a serialized filter; only its first filter row's base-data values
                // are read, each one a bill type number.
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                SimpleFilterRow simpleFilterRows = filterRow.get(0);
                List<FilterValue> baseDataIds = simpleFilterRows.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    String billType= (String)baseDataId.getValue();
                    // Forex entries for the same bill type are accumulated, newest first; e.g.
                    // "out-,,,-102" followed by in subject 101 becomes
                    // "in-,,,-101,---,out-,,,-102".
                    if ("tm_forex".equals(billType)||"tm_forex_forward".equals(billType)||"tm_forex_swaps".equals(billType)||"tm_forex_options".equals(billType)){
                        String inOrOut = subjectTreeEntryRow.getString("direct");
                        if (billType2SubjectIdMap.get(billType)!=null) {
                            Object temp=billType2SubjectIdMap.get(billType);
                            temp= inOrOut +SEPARATOR1+subjectId+SEPARATOR2+temp;
                            billType2SubjectIdMap.put(billType,temp);
                        }else {
                            billType2SubjectIdMap.put(billType, inOrOut +SEPARATOR1+subjectId);
                        }
                    }else {
                        // For other bill types the last leaf that maps a type wins.
                        billType2SubjectIdMap.put(billType,subjectId);
                    }
                }
                subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);
            }

            // A non-empty pid links this subject into its parent's child list, which addUp reads
            // level by level.
            Long pid = subjectTreeEntryRow.getLong("pid");
            if (EmptyUtil.isNoEmpty(pid)){
                subSubjectsMap.computeIfAbsent(pid, k -> new ArrayList<>());
                subSubjectsMap.get(pid).add(subjectId);
            }
            resultData.put(subjectId, new BigDecimal[sectionEntry.size()]);
        }
        // Covers every tree row, not only the leaves, and is replaced wholesale on each call.
        subjectId2inOrOutMap = new HashMap<>(8);
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            subjectId2inOrOutMap.put(row.getDynamicObject("subject").getLong("id"), row.getString("direct"));
        }
        // 添加总敞口的行
        resultData.put(TOTAL_ENTRY_ROW_ID, new BigDecimal[sectionEntry.size()]);
    }
}
