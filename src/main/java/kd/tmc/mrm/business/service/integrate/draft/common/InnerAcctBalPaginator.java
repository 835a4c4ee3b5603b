/*
 * Loads, in one pass, the ids of the latest non-zero inner account balance for each bank account
 * and currency within about the last month, then hands them out in page-size slices from an
 * in-memory list. The first call finds bank accounts linked to open inner accounts and stores each
 * inner account's org in idPropDataMap, keyed by bank account id. It then filters balances by
 * those accounts plus the caller's filter. Later calls only advance lastIdx, and hasNext compares
 * lastIdx with the list size, so it returns false before the first call.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <h3>内部账户余额分页器</h3>
 */
public class InnerAcctBalPaginator extends IdPaginator  {

    private List<Object> listIds = new ArrayList<>();

    private int lastIdx = 0;

    public InnerAcctBalPaginator(String entity, QFilter qFilter) {
        super(entity, qFilter);
    }

    @Override
    public List<Object> nextPageIds() {

        // Loading runs whenever listIds is empty, so a load that finds no balances is repeated on
        // the next call.
        if (listIds.size() == 0) {
            idPropDataMap.clear();
            List<Object> acctIds = new ArrayList<>();
            Map<Long, Long> bankInnerAccountMap = new HashMap<>();
            QFilter acctStatusQ = new QFilter("acctstatus", "!=", "closed");
            acctStatusQ = acctStatusQ.and("inneracct", "!=", 0);
            try(DataSet accDS = QueryServiceHelper.queryDataSet( "query-accountbank-id", "bd_accountbanks", "id,bankaccountnumber,inneracct", acctStatusQ.toArray(), null)){
                accDS.forEach(row -> {
                    acctIds.add(row.get("id"));
                    // If several bank accounts point at the same inner account, the bank account
                    // id from the first row is kept.
                    bankInnerAccountMap.putIfAbsent(row.getLong("inneracct"), row.getLong("id"));
                });
            }

            acctStatusQ = new QFilter("acctstatus", "!=", "closed");
            acctStatusQ = acctStatusQ.and("id", "in", bankInnerAccountMap.keySet());
            DynamicObject[] innerAcctDO = BusinessDataServiceHelper.load("ifm_inneracct", "id,org", acctStatusQ.toArray());
            for (DynamicObject innerAcct : innerAcctDO) {
                Map<String, Object> propData = new HashMap<>();
                propData.put("inneracctorg", innerAcct.getDynamicObject("org"));
                // Keys are bank account ids, so callers read the org with
                // getByIdAndProp(bankAccountId, "inneracctorg").
                idPropDataMap.put(bankInnerAccountMap.get(innerAcct.getLong("id")), propData);
            }



            QFilter acctQ = new QFilter("accountbank.id", "in", acctIds);
            //查询近一个月的余额，取各账户各币种最新日期的非零余额
            Date currentDate = DateUtils.getCurrentDate();
            acctQ.and("bizdate", ">", DateUtils.getLastMonth(currentDate,1));
            acctQ.and("bizdate", "<", DateUtils.getNextDay(currentDate,1));
            acctQ.and(getQFilter());

            DataSet finalBalDS = null;
            DataSet maxBalDS = null;
            DataSet balDS = null;
            try {
                balDS = QueryServiceHelper.queryDataSet("query-ifmaccountbalance-n", "ifm_accountbalance", "id, accountbank,currency,bizdate, amount", acctQ.toArray(), null);

                // The copy leaves balDS available for the join below.
                maxBalDS = balDS.copy().groupBy(new String[]{"accountbank", "currency"}).max("bizdate").finish();
                // Joining on account, currency and date keeps only the rows on each pair's latest
                // date; two rows sharing that date are both kept.
                finalBalDS = maxBalDS.join(balDS).on("accountbank", "accountbank").on("currency", "currency").on("bizdate", "bizdate").select(new String[]{"id", "accountbank", "amount"}).finish();
                finalBalDS = finalBalDS.filter("amount!=0");
                finalBalDS.forEach(row -> {
                    listIds.add(row.get("id"));
                });
            } finally {
                // Each close is guarded against null, because a failure in an earlier step leaves
                // the later datasets unassigned.
                closeDS(balDS);
                closeDS(maxBalDS);
                closeDS(finalBalDS);
            }
        }

        // A list shorter than one page is returned whole, and lastIdx jumps to its end, so hasNext
        // turns false.
        if (listIds.size() < this.getPageSize()) {
            lastIdx = listIds.size();
            return listIds;
        }

        // With 25,000 ids, successive calls return indexes 0 to 9,999, 10,000 to 19,999 and 20,000
        // to 24,999; each slice is a view over listIds.
        int toIndex = Math.min(lastIdx + this.getPageSize(), listIds.size());
        List<Object> subListIds = listIds.subList(lastIdx, toIndex);
        lastIdx = toIndex;
        return subListIds;
    }

    private void closeDS(DataSet ds) {
        if (ds != null) {
            ds.close();
        }
    }

    @Override
    public boolean hasNext() {

        return lastIdx < listIds.size();
    }
}
