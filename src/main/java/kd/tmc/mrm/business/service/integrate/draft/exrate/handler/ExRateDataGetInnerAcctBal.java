/*
 * Collects the ids of balance records for bank accounts that are not closed and are linked to an
 * inner account. For each account and currency it keeps the latest record within the recent date
 * window, and only if the amount is nonzero. nextBatchIds loads all ids on its first call, fills
 * accountIdScOrgMap and then hands the ids out in slices. doOtherConvert reads that map to set
 * each draft's org, so it depends on nextBatchIds having run first on the same instance.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 内部账户余额取数:
 *    取关联内部账户且未关闭的银行账户, 最近一个月内按账户、币种的最新非零余额(ifm_accountbalance)
 */
public class ExRateDataGetInnerAcctBal extends ExRateDataGetBotpDefault {

    /**
     * Filled once on the first nextBatchIds call and then sliced into pages.
     */
    private List<Object> listIds = new ArrayList<>();
    /**
     * Start index of the next slice in listIds.
     */
    private int lastIdx = 0;
    /**
     * Bank account id mapped to the org of its linked inner account.
     */
    private Map<Long, DynamicObject> accountIdScOrgMap = new HashMap<>();
    /**
     * 取内部账户余额ID: 首次调用时查询并缓存, 之后分页返回
     * @param qFilter
     * @param lastId
     * @return
     */
    @Override
    protected List<Object> nextBatchIds(QFilter qFilter, Long lastId) {
        // 兼容一次请求第二次请求取数
        if(listIds.size() == 0) {
            // 1. 查询未关闭且关联内部账户的银行账户
            QFilter acctStatusQ = new QFilter("acctstatus", "!=", "closed");

            acctStatusQ = acctStatusQ.and("inneracct", "!=", 0);

            //将取到的银行账户和对应的内部账户进行映射
            DataSet accDS = QueryServiceHelper.queryDataSet("query-accountbank-id",
                    "bd_accountbanks", "id,bankaccountnumber,inneracct", acctStatusQ.toArray(), null);
            Map<Long, Long> bankInnerAccountMap = new HashMap<>();
            // Keyed by inner account id; putIfAbsent keeps the first bank account when several
            // share one inner account.
            accDS.forEach(row -> bankInnerAccountMap.putIfAbsent(row.getLong("inneracct"), row.getLong("id")));
            accDS.close();

            //过滤账户状态为关闭的账户
            acctStatusQ = new QFilter("acctstatus", "!=", "closed");
            // Only inner accounts that are not closed, whose ids are keys of bankInnerAccountMap
            // and that have a nonzero org are loaded.
            acctStatusQ = acctStatusQ.and("id", "in", bankInnerAccountMap.keySet());
            //源单的组织不能为空
            acctStatusQ.and(QFilter.isNotNull("org").and("org", "!=", 0));
            //查询内部账户
            DynamicObject[] innerAcctDO = BusinessDataServiceHelper.load("ifm_inneracct", "id,org", acctStatusQ.toArray());
            //将内部账户对应的组织拿出来
            for (DynamicObject innerAcct : innerAcctDO) {
                // Translates each inner account back to its bank account id, which then carries
                // the inner account's org.
                accountIdScOrgMap.put(bankInnerAccountMap.get(innerAcct.getLong("id")), innerAcct.getDynamicObject("org"));
            }
            //内部账户对应的银行账户
            Set<Long> acctIds = accountIdScOrgMap.keySet();
            //查询余额
            QFilter acctQ = new QFilter("accountbank.id", "in", acctIds);
            // The window runs from the date getLastMonth gives for today (exclusive) to today
            // (inclusive).
            acctQ.and("bizdate", ">", DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1));
            acctQ.and("bizdate", "<=", DateUtils.getCurrentDate());
            // The inherited getQFilter adds the configured conditions to the balance query.
            acctQ.and(getQFilter());
            // balDS is grouped through a copy so it can be joined back on account, currency and
            // maximum bizdate; two rows sharing that latest date both survive.
            DataSet balDS = QueryServiceHelper.queryDataSet("query-inneracctbalance-n",
                    "ifm_accountbalance", "id, accountbank,currency,bizdate, amount", acctQ.toArray(), null);
            //取bizdate最大的，按照银行账户、币种分组
            DataSet maxBalDS = balDS.copy().groupBy(new String[]{"accountbank", "currency"}).max("bizdate").finish();
            //取余额中id、账户、金额
            DataSet finalBalDS = maxBalDS.join(balDS)
                    .on("accountbank", "accountbank")
                    .on("currency", "currency")
                    .on("bizdate", "bizdate")
                    .select(new String[]{"id", "accountbank", "amount"}).finish();

            //过滤掉金额为0的
            finalBalDS = finalBalDS.filter("amount != 0");
            finalBalDS.forEach(row -> listIds.add(row.get("id")));
            balDS.close();
            maxBalDS.close();
            finalBalDS.close();
        }
        //调用下一页
        if(listIds.size() < getPageSize()) {
            // With fewer ids than one page the whole list is returned and lastIdx does not move.
            return listIds;
        }
        // With 25000 ids and page size 10000, calls return slices 0–10000, 10000–20000 and
        // 20000–25000, and after that empty slices.
        int toIndex = Math.min(lastIdx + getPageSize(), listIds.size());

        List<Object> subListIds = listIds.subList(lastIdx, toIndex);
        lastIdx = toIndex;
        return subListIds;
    }

    /**
     * 转换后生成草稿编号
     * @param targetObjs
     */
    @Override
    protected void doOtherConvert(List<DynamicObject> targetObjs) {
        // The draft header from the context supplies draftcreatedate for every cash-flow date.
        DynamicObject draftDO = getContext().getDraftDO();
        Date draftCreateDate = draftDO.getDate("draftcreatedate");
        //给草稿单的组织、现金流量行日期赋值
        for (DynamicObject targetObj : targetObjs) {
            DynamicObjectCollection capcashflowentry = targetObj.getDynamicObjectCollection("capcashflowentry");
            // The bank account id is the key filled by nextBatchIds; a draft without bankaccount
            // is dereferenced here directly.
            Long bankAccountId = targetObj.getDynamicObject("bankaccount").getLong("id");
            targetObj.set("org", accountIdScOrgMap.get(bankAccountId));
            for (DynamicObject dynamicObject : capcashflowentry) {
                // Every cash-flow row gets the date DateUtils.getLastDay derives from
                // draftcreatedate with offset -1.
                dynamicObject.set("capdate", DateUtils.getLastDay(draftCreateDate, -1));
            }
            //业务单号为空时：银行账号+币种编码
            if (EmptyUtil.isEmpty(targetObj.getString("bizbillno"))) {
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
                // For example, account number plus currency number concatenated; a missing account
                // or currency contributes an empty string.
                targetObj.set("bizbillno", accnum + accCcy);
            }
        }
        // Bill numbers are generated only after bizbillno and org are filled.
        genBillNo(targetObjs);
    }

    /**
     * 删除重复数据
     */
    @Override
    protected int deleteDuplicateData() {
        DynamicObject draftDO = getContext().getDraftDO();
        // Duplicates are checked against the ifm_accountbalance source for the current draft.
        return deleteDuplicateData(draftDO, "ifm_accountbalance");
    }

}
