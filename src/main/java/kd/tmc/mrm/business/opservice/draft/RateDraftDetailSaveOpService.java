/*
 * Saves rate-draft detail bills: beforeProcess prepares each bill, then process marks it audited,
 * sorts its entries and touches the parent draft. When the operation variable
 * importtag_of_datasource is true, rows that already have an id are dropped from the three entry
 * collections. For the bei_bankbalance and ifm_accountbalance bill types, the capital cash-flow
 * entry is rebuilt from the parent draft and the counterparty is filled from the bank account.
 * Counterparty handling runs after that, so a counterparty set during import gets its name copied
 * into counterpartytext. process then rebuilds the capital, interest and rate-adjust entries in
 * date order with fresh seq values, and stamps modifytime on the draft of the first bill only.
 */
package kd.tmc.mrm.business.opservice.draft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RateDraftDetailSaveOpService extends AbstractTmcBizOppService {

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dynamicObject = data.getDataEntity();
            // Import handling must come first: fillBalanceAccountBank may set counterparty, and
            // counterPartyHandle then syncs or clears it.
            processImportData(dynamicObject);
            counterPartyHandle(dynamicObject);
        }
    }

    private void processImportData(DynamicObject data) {
        Map<String, String> option = this.operationVariable;
        // A missing key gives false; a present value is true only when Boolean.valueOf reads it as
        // "true", ignoring case, so any other text also means no import.
        Boolean importtag = option.containsKey("importtag_of_datasource") ? Boolean.valueOf(option.get("importtag_of_datasource")) : Boolean.FALSE;
        if (importtag) {
            // Rows are removed before any filling, so only the rows the import added survive into
            // the later steps.
            deleteEntryForImport(data);
            importBalanceTypeHandle(data);
        }
    }

    private void importBalanceTypeHandle(DynamicObject data) {
        DynamicObject billType = data.getDynamicObject("billtype");
        // Other bill types skip both fills, so their entries and counterparty stay as imported.
        if ("bei_bankbalance".equals(billType.getString("number")) || "ifm_accountbalance".equals(billType.getString("number"))) {
            fillCapCashFlowEntry(data);
            fillBalanceAccountBank(data);
        }
    }

    /**
     * 导入余额类型根据余额类型不同填充对手方
     * @param data
     */
    private void fillBalanceAccountBank(DynamicObject data) {
        // The bill's bankaccount must be set and must match a bd_accountbanks row, because the
        // code reads accountbank[0] without checking the length.
        DynamicObject[] accountbank = TmcDataServiceHelper.load("bd_accountbanks", "id,bank,openorg", new QFilter[]{new QFilter("id", "=", data.getDynamicObject("bankaccount").getLong("id"))});
        DynamicObject billType = data.getDynamicObject("billtype");
        // bei_bankbalance takes the account's bank as counterparty, and ifm_accountbalance takes
        // its openorg; each branch re-reads the bill type number.
        if ("bei_bankbalance".equals(billType.getString("number"))) {
            data.set("counterparty", accountbank[0].get("bank"));
        } else if ("ifm_accountbalance".equals(billType.getString("number"))) {
            data.set("counterparty", accountbank[0].get("openorg"));
        }
    }

    private void fillCapCashFlowEntry(DynamicObject data) {
        // The parent mrm_rate_draft is loaded by the bill's ratedraft id, and the first row is
        // used as that draft.
        DynamicObject[] rateDrafts = BusinessDataServiceHelper.load("mrm_rate_draft", "id,billno,draftcreatetime", new QFilter[]{new QFilter("id", "=", data.getDynamicObject("ratedraft").getLong("id"))});
        DynamicObject rateDraft = rateDrafts[0];
        Date draftcreatetime = rateDraft.getDate("draftcreatetime");
        // startdate becomes the draft's creation time, which is also the base for the single
        // capital flow date.
        data.set("startdate", draftcreatetime);
        DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // Clearing first leaves exactly one capital entry. capdate is what DateUtils.getNextDay
        // returns for the creation time with a step of 1, and capamount is the bill amount.
        capcashflowentry.clear();
        DynamicObject capcash = capcashflowentry.addNew();
        capcash.set("capdate", DateUtils.getNextDay(draftcreatetime, 1) );
        capcash.set("capamount", data.getBigDecimal("amount"));
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // Every saved bill is set straight to audit status here.
            data.set("billstatus", BillStatusEnum.AUDIT.getValue());
            rearrangeDate(data);
        }
        // Only the ratedraft of the first bill in the batch gets a new modifytime, and an empty
        // array would make this index throw.
        DynamicObject data = dataEntities[0];
        updateDraftModifyDate(data);
    }

    /**
     * 更新资金方案的修改日期字段
     *
     * @param detail
     */
    private void updateDraftModifyDate(DynamicObject detail) {
        // Only id and modifytime are loaded, and that partial object is what update writes back.
        DynamicObject rateDraft = BusinessDataServiceHelper.loadSingle("mrm_rate_draft",
                "id, modifytime",
                new QFilter[]{new QFilter("id", "=", detail.getDynamicObject("ratedraft").getLong("id"))});
        rateDraft.set("modifytime", new Date());
        SaveServiceHelper.update(rateDraft);
    }

    /**
     * 按分录时间排序
     */
    private void rearrangeDate(DynamicObject data) {
        // 融资计划,时间可能为空
        DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // A TreeMap with natural ordering cannot take a null key, so undated capital rows go to a
        // separate list instead.
        TreeMap<Date, List<DynamicObject>> capcashflowentryMap = new TreeMap<>();
        List<DynamicObject> emptyDateCapcashflowentryList = new ArrayList<>();

        for (DynamicObject capcashflow : capcashflowentry) {
            Date date = capcashflow.getDate("capdate");
            if (!EmptyUtil.isEmpty(date)) {
                // Entries sharing a capdate are kept in the order read.
                capcashflowentryMap.computeIfAbsent(date, k -> new ArrayList<>()).add(capcashflow);
            } else {
                emptyDateCapcashflowentryList.add(capcashflow);
            }
        }
        NavigableSet<Date> capcashdates = capcashflowentryMap.navigableKeySet();
        // The same row objects are re-added after the clear; only their order and seq change.
        capcashflowentry.clear();
        // One counter runs across both loops, so undated rows come first. For rows dated day 5,
        // undated, and day 2, the seq values become 1 for undated, 2 for day 2 and 3 for day 5.
        int seq = 1;

        // 添加时间为空的计划
        for (DynamicObject capcashflow : emptyDateCapcashflowentryList) {
            capcashflow.set("seq", seq++);
            capcashflowentry.add(capcashflow);
        }

        // 按时间升序排列的记录
        for (Date capcashdate : capcashdates) {
            for (DynamicObject dynamicObject : capcashflowentryMap.get(capcashdate)) {
                dynamicObject.set("seq", seq++);
                capcashflowentry.add(dynamicObject);
            }
        }

        // 融资利息记录
        DynamicObjectCollection incashflowtentry = data.getDynamicObjectCollection("incashflowtentry");
        // The nullsFirst comparator lets null dates be keys, which gives the same undated-first
        // order as the capital entries without a separate list.
        TreeMap<Date, List<DynamicObject>> incashflowtentryMap = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (DynamicObject incashflow : incashflowtentry) {
            // A null indate sorts first, and equal dates keep the order read.
            incashflowtentryMap.computeIfAbsent(incashflow.getDate("indate"), k -> new ArrayList<>()).add(incashflow);
        }
        NavigableSet<Date> incashdates = incashflowtentryMap.navigableKeySet();
        incashflowtentry.clear();
        // Each collection numbers its rows from 1 on its own.
        seq = 1;

        for (Date incashdate : incashdates) {
            for (DynamicObject dynamicObject : incashflowtentryMap.get(incashdate)) {
                dynamicObject.set("seq", seq++);
                incashflowtentry.add(dynamicObject);
            }
        }

        // 利率调整记录
        DynamicObjectCollection rateadjustentry = data.getDynamicObjectCollection("rateadjustentry");
        TreeMap<Date, List<DynamicObject>> rateadjustentryMap = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (DynamicObject rateadjust : rateadjustentry) {
            // Same rules as the interest entries: a null raconfirmdate sorts first, and equal
            // dates keep the order read.
            rateadjustentryMap.computeIfAbsent(rateadjust.getDate("raconfirmdate"), k -> new ArrayList<>()).add(rateadjust);
        }
        NavigableSet<Date> rateadjustdates = rateadjustentryMap.navigableKeySet();
        rateadjustentry.clear();
        seq = 1;

        for (Date rateadjustdate : rateadjustdates) {
            for (DynamicObject dynamicObject : rateadjustentryMap.get(rateadjustdate)) {
                dynamicObject.set("seq", seq++);
                rateadjustentry.add(dynamicObject);
            }
        }

    }

    /**
     * 导入时新增的数据删除原有数据
     */
    private void deleteEntryForImport(DynamicObject data) {
        DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // A non-empty id marks a row that was already stored; rows without an id are kept in all
        // three collections.
        capcashflowentry.removeIf(capcashflow -> !EmptyUtil.isEmpty(capcashflow.get("id")));

        DynamicObjectCollection incashflowentry = data.getDynamicObjectCollection("incashflowtentry");
        incashflowentry.removeIf(incashflow -> !EmptyUtil.isEmpty(incashflow.get("id")));


        DynamicObjectCollection rateadjustentry = data.getDynamicObjectCollection("rateadjustentry");
        rateadjustentry.removeIf(rateadjust -> !EmptyUtil.isEmpty(rateadjust.get("id")));
    }

    /**
     * 对手方处理,当对手方为其他时,去掉对手方
     * 当改变对手方时,对手方文本赋值
     *
     * @param data
     */
    private void counterPartyHandle(DynamicObject data) {
        // For the fbd_other type, any counterparty reference is dropped, and counterpartytext is
        // left as it is.
        if ("fbd_other".equals(data.get("counterpartytype"))) {
            if (!EmptyUtil.isEmpty(data.get("counterparty"))) {
                data.set("counterparty", null);
            }
        } else {
            if (!EmptyUtil.isEmpty(data.get("counterparty"))) {
                DynamicObject counterParty = data.getDynamicObject("counterparty");
                // counterpartytext is overwritten with the counterparty's name whenever the two
                // differ, so the text always follows the reference.
                if (!counterParty.getString("name").equals(data.get("counterpartytext"))) {
                    data.set("counterpartytext", counterParty.getString("name"));
                }
            } else if (EmptyUtil.isEmpty(data.get("counterparty")) && !EmptyUtil.isEmpty(data.get("counterpartytext"))) {
                // 对手方为空,但有存对手方文本
                data.set("counterpartytext", null);
            }
        }
    }

}
