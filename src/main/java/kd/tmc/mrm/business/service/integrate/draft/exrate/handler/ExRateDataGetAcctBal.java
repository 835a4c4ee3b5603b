/*
 * Extracts bank balance records for the draft: for each open bank account and currency, it takes
 * the row with the latest bizdate inside a roughly one-month window and keeps it only if the
 * amount is non-zero. On the first call nextBatchIds loads every matching id into listIds, and
 * later calls hand it out in page-sized slices tracked by lastIdx, so one instance serves one
 * extraction run. After conversion, doOtherConvert fixes the principal entry dates and builds a
 * business number from account and currency before the inherited numbering runs.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行账户余额底稿数据提取
 *
 */
public class ExRateDataGetAcctBal extends ExRateDataGetBotpDefault {
    private List<Object> listIds = new ArrayList<>();
    private int lastIdx = 0;

    @Override
    protected List<Object> nextBatchIds(QFilter qFilter, Long lastId) {
        // The whole id list is built only when the cache is empty; the lastId cursor passed by the
        // caller is ignored and paging uses lastIdx instead.
        if (listIds.size() == 0) {
            // 查询关联的银行存款账户
            QFilter acctStatusQ = new QFilter("acctstatus", "!=", "closed");//未关户
            DataSet accDS = QueryServiceHelper.queryDataSet("query-accountbank-id", "bd_accountbanks",
                    "id,bankaccountnumber", acctStatusQ.toArray(), null);
            List<Object> acctIds = new ArrayList<>();
            accDS.forEach(row -> acctIds.add(row.get("id")));
            accDS.close();
            // 查询对应账户最大日期的最新数据
            QFilter acctQ = new QFilter("accountbank.id", "in", acctIds);
            Date currentDate = DateUtils.getCurrentDate();
            //近一个月数据
            acctQ.and("bizdate", ">", DateUtils.getLastMonth(currentDate,1));
            // Both bounds are strict, so bizdate must be after DateUtils.getLastMonth(today, 1)
            // and before DateUtils.getNextDay(today, 1).
            acctQ.and("bizdate", "<", DateUtils.getNextDay(currentDate,1));
            //添加基础过滤条件
            acctQ.and(getQFilter());
            DataSet balDS = QueryServiceHelper.queryDataSet("query-bankbalance-n", "bei_bankbalance",
                    "id, accountbank,currency,bizdate, amount", acctQ.toArray(), null);
            // The grouping runs on a copy so that balDS is still available for the join; the
            // result holds one row per account and currency with its latest bizdate.
            DataSet maxBalDS = balDS.copy().groupBy(new String[]{"accountbank", "currency"}).max("bizdate").finish();
            // Joining on account, currency and that latest date recovers the full rows; if two
            // rows share all three keys, both are kept.
            DataSet finalBalDS = maxBalDS.join(balDS).on("accountbank", "accountbank").on("currency", "currency").on("bizdate", "bizdate")
                    .select(new String[]{"id", "accountbank", "amount"}).finish();
            //非零数据
            finalBalDS = finalBalDS.filter("amount!=0");
            finalBalDS.forEach(row -> listIds.add(row.get("id")));
            balDS.close();
            maxBalDS.close();
            finalBalDS.close();
        }
        // A list smaller than one page is returned whole, and doExtract then stops because the
        // page is short.
        if (listIds.size() < getPageSize()) {
            return listIds;
        }
        // Example with page size 100 and 250 ids: calls return 0–100, 100–200 and 200–250, and the
        // last slice of 50 ends the caller's loop. The slices are subList views backed by listIds.
        int toIndex = Math.min(lastIdx + getPageSize(), listIds.size());
        List<Object> subListIds = listIds.subList(lastIdx, toIndex);
        lastIdx = toIndex;
        return subListIds;
    }

    @Override
    protected void doOtherConvert(List<DynamicObject> targetObjs) {
        //冻结日期
        DynamicObject draftDO = getContext().getDraftDO();
        Date draftCreateDate = draftDO.getDate("draftcreatedate");
        for (DynamicObject targetObj : targetObjs) {
            //本金明细
            DynamicObjectCollection capcashflowentry = targetObj.getDynamicObjectCollection("capcashflowentry");
            for (DynamicObject dynamicObject : capcashflowentry) {
                dynamicObject.set("capdate", DateUtils.getLastDay(draftCreateDate,-1));
            }

            // An empty business number becomes account number plus currency number, with either
            // part left as "" if missing. For example, "6222" and "CNY" give "6222CNY", which
            // genBillNo turns into billno "HLDG-6222CNY".
            if(EmptyUtil.isEmpty(targetObj.getString("bizbillno"))) {
                DynamicObject acctDO = targetObj.getDynamicObject("bankaccount");
                DynamicObject ccyDO = targetObj.getDynamicObject("currency");
                String accnum = "";
                String accCcy = "";
                if (EmptyUtil.isNoEmpty(acctDO)) {
                    accnum = acctDO.getString("bankaccountnumber");
                }
                if (EmptyUtil.isNoEmpty(ccyDO)) {
                    accCcy = ccyDO.getString("number");
                }
                targetObj.set("bizbillno", accnum + accCcy);
            }
        }
        // Unlike the parent's doOtherConvert, this version does not call setCounterParty. It must
        // still call genBillNo, because that sets exratedraft, synbatchno and combineid, which
        // saveResult relies on.
        genBillNo(targetObjs);

    }

    @Override
    protected int deleteDuplicateData() {
        // 删除重复数据
        DynamicObject draftDO = getContext().getDraftDO();
        // Removes duplicate rows for this draft whose bill type is "bei_bankbalance", using the
        // shared grouping rule.
        return deleteDuplicateData(draftDO, "bei_bankbalance");
    }
}
