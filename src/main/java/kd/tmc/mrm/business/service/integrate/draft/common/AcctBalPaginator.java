/*
 * Pages through the ids of the latest non-zero bank balance per account and currency, for bank
 * accounts whose status is not closed. The first nextPageIds call runs all queries and caches
 * every id in listIds. Later calls only slice that list by the inherited page size, with lastIdx
 * marking where the next page starts. hasNext compares lastIdx with the cached list, so it returns
 * false until nextPageIds has run once.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 余额分页查询类
 *
 */
public class AcctBalPaginator extends IdPaginator{

    private List<Object> listIds = new ArrayList<>();
    private int lastIdx = 0;

    public AcctBalPaginator(String entity, QFilter qFilter) {
        super(entity, qFilter);
    }

    @Override
    public List<Object> nextPageIds() {
        if(listIds.size() == 0){
            QFilter acctStatusQ = new QFilter("acctstatus", QCP.not_equals,"closed") ;
            DataSet accDS = QueryServiceHelper.queryDataSet("query-accountbank-id", "bd_accountbanks",
                    "id,bankaccountnumber",acctStatusQ.toArray(),null);

            List<Object> acctIds = new ArrayList<>();
            accDS.forEach(row -> acctIds.add(row.get("id")));
            accDS.close();

            QFilter acctQ = new QFilter("accountbank.id", QCP.in,acctIds);

            Date currentDate = DateUtils.getCurrentDate();
            //按业务日期限定余额的查询范围
            acctQ.and("bizdate",QCP.large_than, DateUtils.getLastMonth(currentDate,1));
            acctQ.and("bizdate",QCP.less_than, DateUtils.getNextDay(currentDate,1));
            // Both date bounds are exclusive, and the inherited filter from getQFilter narrows the
            // balances further.
            acctQ.and(getQFilter());

            DataSet balDS = QueryServiceHelper.queryDataSet("query-bankbalance-n", "bei_bankbalance",
                    "id, accountbank,currency,bizdate, amount",acctQ.toArray(),null);

            // 根据账户和币种分组，日期取最大的记录
            DataSet maxBalDS = balDS.copy().groupBy(new String[]{"accountbank","currency"}).max("bizdate").finish();
            // copy() lets balDS be read again here. Joining the latest date of each account and
            // currency back onto all balances keeps the full row for that date; if two rows share
            // the latest date, both ids are kept.
            DataSet finalBalDS = maxBalDS.join(balDS).on("accountbank", "accountbank").on("currency", "currency").on("bizdate", "bizdate")
                    .select(new String[]{"id", "accountbank", "amount"})
                    .finish();

            //金额为0的不考虑
            finalBalDS = finalBalDS.filter("amount!=0");

            finalBalDS.forEach(row -> listIds.add(row.get("id")));
            balDS.close();
            maxBalDS.close();
            finalBalDS.close();
        }

        // With fewer ids than one page, the whole list is returned at once and lastIdx jumps to
        // its end, so hasNext turns false.
        if(listIds.size() < getPageSize()){
            lastIdx = listIds.size();
            return listIds;
        }

        // With 250 ids and a page size of 100, the calls return [0,100), [100,200) and [200,250),
        // leaving lastIdx at 250.
        int toIndex = Math.min(lastIdx + getPageSize(), listIds.size());
        List<Object> subListIds = listIds.subList(lastIdx, toIndex);
        lastIdx = toIndex;
        return subListIds;
    }

    @Override
    public boolean hasNext() {
        return lastIdx < listIds.size();
    }
}
