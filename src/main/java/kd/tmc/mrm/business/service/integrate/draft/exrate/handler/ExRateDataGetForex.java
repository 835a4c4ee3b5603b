/*
 * Turns each foreign-exchange draft into buy and sell draft pairs, one pair for each open business
 * record of the draft's source trade. doOtherConvert collects the drafts' trade ids.
 * getId2TradeSetMap then reads business records with remaining amount, adds the actual date from
 * the business bill, joins the trade fields and groups the rows by trade id. extendFxDraftData
 * fills the dates, amounts, currencies and one cash-flow row on each pair. Whether the base
 * currency is the bought side depends on the source entity: options use call/put with direction,
 * swaps use near/far leg, and the rest use direction alone. currencyCache lives as long as the
 * instance and is shared by all calls.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.DataGetDefFilterHelper;

/**
 * 外汇汇率取数：外汇交易取数实现类
 */
public class ExRateDataGetForex extends ExRateDataGetBotpDefault {

    private static Log logger = LogFactory.getLog(ExRateDataGetForex.class);

    /**
     * 交易单查询字段
     */
    private final String FOREX_COMMON_FIELD =
            "id, billno, org, tradedirect, protecttype, counterparty.name counterpartyname," +
                    " bizdate startdate, pair,fxquote, currency,sellcurrency,tradetype";
    // 币种缓存
    private Map<Long, DynamicObject> currencyCache = new HashMap<>(15);

    /**
     * 获取取交易的字段
     * @return
     */
    private String getTradeSelectField() {
        // The aliases here (counterpartyname, startdate) are the column names that the join in
        // getId2TradeSetMap selects and that extendFxDraftData reads from the row maps, so a
        // renamed alias must be renamed in all three places.
        return FOREX_COMMON_FIELD;
    }

    /**
     * 外汇业务取数: 按交易单ID查询剩余金额大于0的业务记录, 并关联交易单数据.
     * @param ids
     * @return
     */
    private Map<Long, List<Map<String, Object>>> getId2TradeSetMap(List<Long> ids) {

        // Only records with a positive restamt and a nonzero exrate take part, which also keeps
        // the division in extendFxDraftData from getting a zero divisor.
        QFilter bzQF = new QFilter("restamt", ">", 0);
        bzQF.and("exrate", "!=", 0);
        bzQF.and("tradebillid", "in", ids);
        // query-trade-bizrecord - tm_bizrecord
        DataSet bzDS = QueryServiceHelper.queryDataSet("query-trade-bizrecord",
                "tm_bizrecord", "id bizid, tradebillid, srcbizbill, restamt, exrate, bizdate," +
                        " enddate bizendate, currency, swapdir,desc", bzQF.toArray(), null);
        // 取出业务单ID
        DataSet busiBillIdDS = bzDS.copy().where("srcbizbill>0").select("srcbizbill");
        // The ids are read from a copy of bzDS, so bzDS itself is still available for the left
        // join below; records with srcbizbill 0 were excluded by the where.
        List<Object> busiBillIds = new ArrayList<>(20);
        Iterator<Row> iter = busiBillIdDS.iterator();
        while(iter.hasNext()) {
            Row r = iter.next();
            busiBillIds.add(r.getLong("srcbizbill"));
        }
        // 业务申请表 - 取实际业务日期
        DataSet busiBillDS = QueryServiceHelper.queryDataSet("query-trade-businessbill",
                "tm_businessbill", "id,bizdate", new QFilter[]{new QFilter("id", "in", busiBillIds)}, null);
        // A left join keeps records with no matching business bill; for them busi_bizdate is null
        // and extendFxDraftData falls back to the trade's startdate.
        bzDS = bzDS.leftJoin(busiBillDS).on("srcbizbill", "id")
                .select(new String[]{"bizid", "tradebillid", "restamt", "exrate", "bizdate",
                        "bizendate", "desc","swapdir"},
                        new String[]{"bizdate as busi_bizdate"})
                .finish();

        QFilter fxQF = new QFilter("id", "in", ids);
        DataSet tradeDS = QueryServiceHelper.queryDataSet("query-trade",
                getSourceEntity() , getTradeSelectField(), fxQF.toArray(), null);
        // This is an inner join, so a trade with no qualifying business record produces no rows,
        // is missing from the map, and its draft is dropped in doOtherConvert.
        DataSet tdDS = tradeDS.join(bzDS)
                .on("id", "tradebillid")
                .select(new String[]{
                        "id", "billno", "org", "tradedirect", "protecttype", "counterpartyname",
                        "startdate", "fxquote" , "pair","currency", "sellcurrency","tradetype"},
                        new String[]{"bizid", "restamt", "exrate", "busi_bizdate", "bizdate","bizendate","desc","swapdir"})
                .finish();

        return toId2TradeSetMap(tdDS);
    }

    /**
     * 对草稿数据进行重构
     * 涉及需要计算改写的字段为：
     *      fxcurrencydirect - 外汇交易买卖币种方向
     *      amount - 草稿金额
     *      currency - 草稿币种
     * @param draftDO 外汇草稿单
     * @param idTradeMap - 这里的key是交易单ID（外汇交易或者外汇期权，下文统称为交易单）
     */
    private List<DynamicObject> rebuildFxDraftData(DynamicObject draftDO , Map<Long, List<Map<String, Object>>> idTradeMap) {
        // sourcebillid holds the trade id, which is the key of idTradeMap.
        Long tradeid = draftDO.getLong("sourcebillid");
        List<Map<String, Object>> rows = idTradeMap.get(tradeid);
        if(rows != null && rows.size() > 0) {
            return extendFxDraftData(draftDO, rows);
        } else {
            // Null tells doOtherConvert to drop this draft.
            return null;
        }
    }

    /**
     * 是否是买方向
     * @param dir
     * @return
     */
    private boolean isBuyDir(String dir) {
        return TradeDirectionEnum.buy.getValue().equals(dir);
    }

    /**
     * 扩展外汇草稿单 - 对原外汇草稿进行扩展为  买入/卖出两笔草稿
     *
     * @param draftDO 草稿单
     * @param rows    关联的交易单
     * @return 扩展的草稿单数组 , (分别为买入和卖出逻辑)
     */
    private  List<DynamicObject> extendFxDraftData(DynamicObject draftDO , List<Map<String, Object>> rows) {

        int num = rows.size();
        List<DynamicObject> listDO = new ArrayList<>(num);

        // With three rows, rows 0 and 1 work on clones and row 2 reuses draftDO itself, so six
        // drafts come back: three buy drafts, each followed by its sell clone.
        for (int i = 0; i < num; i++) {
            DynamicObject buyDO = draftDO;
            // 最后一行直接使用原草稿, 其余行复制
            if (i < num - 1) {
                buyDO = TmcDataServiceHelper.clone(draftDO);
            }
            Map<String, Object> row = rows.get(i);
            Date busiBizDate = (Date)row.get("busi_bizdate");
            // The business bill's bizdate takes precedence over the trade's start date.
            if(busiBizDate != null) {
                buyDO.set("startdate", busiBizDate);
            } else {
                buyDO.set("startdate", (Date)row.get("startdate"));
            }
            buyDO.set("sourcebillentryid", row.get("bizid"));

            // 计算草稿金额
            BigDecimal rate = (BigDecimal) row.get("exrate");
            BigDecimal baseRemainAmt = (BigDecimal)row.get("restamt");
            BigDecimal quoteRemainAmt = BigDecimal.ZERO;
            String pair = (String)row.get("pair");
            String fxquote = (String)row.get("fxquote");
            // When pair equals fxquote the quote amount is restamt times exrate, otherwise restamt
            // divided by exrate, both at scale 10; restamt 1000 with exrate 6.5 gives 6500 or
            // 153.8461538462.
            if(EmptyUtil.isNotEmpty(pair) && pair.equals(fxquote)) {
                quoteRemainAmt = baseRemainAmt.multiply(rate).setScale(10, RoundingMode.HALF_UP);
            } else {
                quoteRemainAmt = baseRemainAmt.divide(rate, 10, RoundingMode.HALF_UP);
            }
            String contracttype = (String) row.get("desc");
            Object bizEndDate = row.get("bizendate");
            // If the record has no end date, its own bizdate becomes the draft's end date.
            Object endDate = bizEndDate == null ? row.get("bizdate") : bizEndDate;
            buyDO.set("enddate", endDate);
            buyDO.set("contracttype", contracttype);
            // The sell draft is cloned after the dates, entry id and contracttype are set, so both
            // drafts share them; amount and currency are set separately for each by
            // setBuyAndSellAmount.
            DynamicObject sellDO = TmcDataServiceHelper.clone(buyDO);

            setBuyAndSellAmount(buyDO, sellDO, row, baseRemainAmt, quoteRemainAmt);
            // 填充外汇买卖方向
            buyDO.set("fxcurrencydirect", "buy");
            sellDO.set("fxcurrencydirect", "sell");
            // This runs after setBuyAndSellAmount because addCapEntry reads amount and enddate;
            // each draft appends one row to its own entry collection.
            addCapEntry(buyDO);
            addCapEntry(sellDO);
            listDO.add(buyDO);
            listDO.add(sellDO);
        }

        return listDO;
    }
    /**
     * Appends one cash-flow row carrying the draft's enddate and amount; seq is the current row
     * count plus one, so an empty collection gets seq 1.
     */
    private void addCapEntry(DynamicObject draft){
        DynamicObjectCollection capcashflowentry = draft.getDynamicObjectCollection("capcashflowentry");
        int size = capcashflowentry.size();
        DynamicObject dynamicObject = capcashflowentry.addNew();
        dynamicObject.set("seq",size+1);
        dynamicObject.set("capdate",draft.getDate("enddate"));
        dynamicObject.set("capamount",draft.getBigDecimal("amount"));
    }
    /**
     * 根据交易方向设置草稿的买入卖出的币种和金额
     * @param buyDO
     * @param sellDO
     * @param row
     * @param baseRemainAmt
     * @param quoteRemainAmt
     */
    private  void setBuyAndSellAmount(DynamicObject buyDO , DynamicObject sellDO, Map<String, Object> row, BigDecimal baseRemainAmt , BigDecimal quoteRemainAmt) {

        BigDecimal buyAmt = BigDecimal.ZERO;
        Long buyCurrencyId = 0L;
        BigDecimal sellAmt = BigDecimal.ZERO;
        Long sellCurrencyId = 0L;

        // true means the trade's base currency (currency) is bought and the quote currency
        // (sellcurrency) is sold.
        boolean baseCcyAsBuy = true;
        String tradedir = (String) row.get("tradedirect");
        // 根据实际交易方向, 来决定买入卖出的币种
        if(isFxOption()) {
            // 先取交易类型
            String tradeType = (String)row.get("tradetype");
            // The base currency is bought for a bought call or a sold put; for example, a sold
            // call gives false, so the quote amount is the bought side.
            baseCcyAsBuy = (OptionsTradeTypeEnum.call.getValue().equals(tradeType) && isBuyDir(tradedir)) ||
                    (OptionsTradeTypeEnum.put.getValue().equals(tradeType) && !isBuyDir(tradedir));
        } else if (isFxSwap()){ // 外汇掉期
            String swapdir = (String) row.get("swapdir"); // 掉期方向
            // The near leg follows the trade direction and the far leg reverses it; swapdir is
            // then copied onto both drafts.
            if("isnear".equals(swapdir)) { // 近端
                baseCcyAsBuy = isBuyDir(tradedir);
            } else {
                baseCcyAsBuy = !isBuyDir(tradedir);
            }
            sellDO.set("swapdir", swapdir);
            buyDO.set("swapdir", swapdir);
        } else {
            baseCcyAsBuy = isBuyDir(tradedir);
        }

        // The base amount always goes with currency, and the quote amount with sellcurrency; only
        // the buy/sell sides swap.
        if (baseCcyAsBuy) {
            buyAmt = baseRemainAmt;
            buyCurrencyId =(Long) row.get("currency");
            sellAmt = quoteRemainAmt;
            sellCurrencyId = (Long) row.get("sellcurrency");
        } else {
            buyAmt = quoteRemainAmt;
            buyCurrencyId =(Long) row.get("sellcurrency");
            sellAmt = baseRemainAmt;
            sellCurrencyId = (Long)row.get("currency");
        }
        DynamicObject buyCurrency = getCurrencyById(buyCurrencyId);
        if(buyCurrency != null) {
            // Example: at precision 2, 153.8461538462 becomes 153.85. If the
            // currency is not found, the amount keeps scale 10 and the currency is set to null.
            buyAmt = buyAmt.setScale(buyCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
        }
        buyDO.set("amount", buyAmt);
        buyDO.set("currency", buyCurrency);
        // The sell side is rounded the same way, to the precision of its own currency.
        DynamicObject sellCurrency = getCurrencyById(sellCurrencyId);
        if(sellCurrency != null) {
            sellAmt = sellAmt.setScale(sellCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
        }
        sellDO.set("currency", sellCurrency);
        sellDO.set("amount", sellAmt);
    }

    /**
     * 根据货币ID 获取对应"bd_currency"的动态对象. 使用简单的缓存.
     * @param ccyId
     * @return
     */
    private DynamicObject getCurrencyById(Long ccyId) {
        // A cache hit needs a non-null entry; an id whose load returned null is loaded again on
        // each call.
        DynamicObject ccyDO = currencyCache.get(ccyId);
        if(ccyDO != null) {
            return ccyDO;
        } else {
            ccyDO = TmcDataServiceHelper.loadSingleFromCache(ccyId, "bd_currency");
            currencyCache.put(ccyId, ccyDO);
            return ccyDO;
        }
    }

    /**
     * 其他转化相关逻辑：按交易单的业务记录将每笔草稿扩展为买入/卖出草稿, 无关联数据时清空草稿
     * @param targetObjs
     */
    @Override
    protected void doOtherConvert(List<DynamicObject> targetObjs) {
        // 设置交易对手
        super.setCounterParty(targetObjs);

        // One id per draft; duplicates are passed to the in filter as they are.
        List<Long> tradeIds = new ArrayList<>(targetObjs.size());
        for (DynamicObject targetObj : targetObjs) {
            Long sourcebillid = targetObj.getLong("sourcebillid");
            tradeIds.add(sourcebillid);
        }
        Map<Long, List<Map<String, Object>>> idTradeMap = getId2TradeSetMap(tradeIds);
        // With no business records for any trade, every draft is removed and no bill numbers are
        // generated.
        if(idTradeMap == null || idTradeMap.isEmpty()) {
            targetObjs.clear();
        } else {
            List<DynamicObject> resultObjs = new ArrayList<>(targetObjs.size());
            for (DynamicObject targetObj : targetObjs) {
                // Drafts whose trade has no rows return null and are left out.
                List<DynamicObject> fxDrafts = rebuildFxDraftData(targetObj, idTradeMap);
                if(EmptyUtil.isNoEmpty(fxDrafts)) {
                    resultObjs.addAll(fxDrafts);
                }
            }
            // The list is refilled in place so the caller's reference holds the expanded drafts.
            targetObjs.clear();
            targetObjs.addAll(resultObjs);
            // 生成草稿编号
            genBillNo(targetObjs);
        }
    }

    /**
     * 按交易单id对行数据分组, 同一笔交易的多行均保留
     * @param ds
     * @return
     */
    private Map<Long, List<Map<String, Object>>> toId2TradeSetMap(DataSet ds) {

        // Several business records of one trade stay as separate row maps under the same id, keyed
        // by the joined column names.
        Map<Long, List<Map<String, Object>>> id2TradeSetMap = new HashMap<>(16);
        Iterator<Row> itr = ds.iterator();
        RowMeta rowMeta = ds.getRowMeta();
        while (itr.hasNext()) {
            Row row = itr.next();
            Long tradeid = row.getLong("id");
            Map<String, Object> rowData = rowMeta.toMap(row);
            if (id2TradeSetMap.containsKey(tradeid)) {
                id2TradeSetMap.get(tradeid).add(rowData);
            } else {
                List<Map<String, Object>> rows = new ArrayList<>(3);
                rows.add(rowData);
                id2TradeSetMap.put(tradeid, rows);
            }
        }
        return id2TradeSetMap;
    }

    private boolean isFxOption() {
        // The source entity alone picks the options or swap branch in setBuyAndSellAmount; any
        // other entity uses the plain trade direction.
        return "tm_forex_options".equals(getSourceEntity());
    }

    private boolean isFxSwap() {
        return "tm_forex_swaps".equals(getSourceEntity());
    }

    /**
     *  获取草稿单数据查询条件：默认条件与自定义条件合并
     * @return
     */
    @Override
    protected QFilter getQFilter(){
        // The default filter for this source entity and type gets the inherited custom filter
        // ANDed onto it, and that combined default object is returned.
        QFilter cusQF = super.getQFilter();
        QFilter defQF = DataGetDefFilterHelper.getDefQFilter(getSourceEntity(), getSourceType());
        defQF.and(cusQF);
        return defQF;
    }


}
