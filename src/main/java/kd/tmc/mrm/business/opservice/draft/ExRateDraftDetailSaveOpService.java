/*
 * Prepares and saves the detail rows of an exchange-rate draft. For each row, beforeProcess first
 * handles imports, where the operation variable importtag_of_datasource is true. It drops flow
 * entries that have an id, and for bank or account balance bill types it rebuilds the capital flow
 * from the parent draft and fills the counterparty from the bank account. Then it reconciles
 * counterparty with counterpartytext. process marks each row audited, renumbers both flow entries
 * by date, and fills a missing sourcebillid for import or manual rows. It then touches the parent
 * draft's modifytime once.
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

/**
 * @desc: 汇率底稿明细保存服务<br/>
 * 更新底稿主表的更新时间
 */
public class ExRateDraftDetailSaveOpService extends AbstractTmcBizOppService {

    /**
     * Runs before process, so the import clean-up and the counterparty fields are settled before
     * the entries are sorted and saved.
     */
    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dynamicObject = data.getDataEntity();
            // 处理导入的底稿明细数据
            processImportData(dynamicObject);
            // 处理交易对手id以及名称
            counterPartyHandle(dynamicObject);
        }
    }

    private void processImportData(DynamicObject data) {
        Map<String, String> option = this.operationVariable;
        // A missing key counts as false, and Boolean.valueOf gives true only for the text true, in
        // any case, so every other value skips the import handling.
        Boolean importtag = option.containsKey("importtag_of_datasource") ? Boolean.valueOf(option.get("importtag_of_datasource")) : Boolean.FALSE;
        if (importtag) {
            // Order matters here: rows with an id are removed first, then importBalanceTypeHandle
            // may clear and rebuild capcashflowentry entirely.
            deleteEntryForImport(data);
            importBalanceTypeHandle(data);
        }
    }

    /**
     * 导入银行账户余额或账户余额时，重置资金流分录并填充交易对手
     */
    private void importBalanceTypeHandle(DynamicObject data) {
        DynamicObject billType = data.getDynamicObject("billtype");
        // Other bill types keep their imported flows and counterparty as they are.
        if ("bei_bankbalance".equals(billType.getString("number")) ||
                "ifm_accountbalance".equals(billType.getString("number"))) {
            fillCapCashFlowEntry(data);
            fillBalanceAccountBank(data);
        }
    }

    private void fillBalanceAccountBank(DynamicObject data) {
        // Loads the account referenced by the row. Both bank and openorg are selected because the
        // bill type decides which one becomes the counterparty.
        DynamicObject[] accountbank = TmcDataServiceHelper.load("bd_accountbanks", "id,bank,openorg", new QFilter[]{new QFilter("id", "=", data.getDynamicObject("bankaccount").getLong("id"))});
        DynamicObject billType = data.getDynamicObject("billtype");
        if ("bei_bankbalance".equals(billType.getString("number"))) {
            // For bei_bankbalance the counterparty becomes the account's bank. counterPartyHandle
            // later copies its name into counterpartytext, unless counterpartytype is fbd_other.
            data.set("counterparty",accountbank[0].get("bank"));
        } else if ("ifm_accountbalance".equals(billType.getString("number"))) {
            // For ifm_accountbalance the account's openorg value is used instead.
            data.set("counterparty",accountbank[0].get("openorg"));
        }
    }

    private void fillCapCashFlowEntry(DynamicObject data) {
        // Filters on the parent id, so only the first result is used.
        DynamicObject[] exrateDrafts = BusinessDataServiceHelper.load("mrm_exrate_draft", "id,billno,draftcreatedate", new QFilter[]{new QFilter("id", "=", data.getDynamicObject("exratedraft").getLong("id"))});
        //取底稿创建日期作为起始日期
        DynamicObject exrateDraft = exrateDrafts[0];
        Date draftcreatedate = exrateDraft.getDate("draftcreatedate");
        // startdate is the draft creation date, and the single flow row is dated one day later.
        // For example, a draft created on the 10th gives startdate the 10th and capdate the 11th.
        data.set("startdate", draftcreatedate);
        DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // Existing capital flow rows are discarded, so the entry ends up holding exactly one flow.
        capcashflowentry.clear();
        //新增一条资金流，金额取明细金额
        DynamicObject capcash = capcashflowentry.addNew();
        //底稿创建日期的下一天
        capcash.set("capdate", DateUtils.getNextDay(draftcreatedate, 1));
        // That one flow carries the row's whole amount.
        capcash.set("capamount", data.getBigDecimal("amount"));
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // 底稿单据状态
            data.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // 处理日期排序:
            rearrangeDate(data);
            // 源单id
            String bizDataSource = data.getString("bizdatasource");
            // Rows from any other data source keep their sourcebillid unchanged.
            if ("import".equals(bizDataSource) || "manual".equals(bizDataSource)) {
                long sourceBillId = data.getLong("sourcebillid");
                // When no source bill is set, the row is made its own source bill by taking its
                // own id.
                if (EmptyUtil.isEmpty(sourceBillId)) {
                    long id = data.getLong("id");
                    data.set("sourcebillid", id);
                }
            }
        }
        // 更新修改时间
        DynamicObject data = dataEntities[0];
        // Only the first row's exratedraft is read, so a batch updates a single parent draft's
        // modifytime.
        updateDraftModifyDate(data);
    }

    /**
     * @desc: 更新底稿修改日期字段
     * @param detail: 底稿明细分录
     */
    private void updateDraftModifyDate(DynamicObject detail) {
        DynamicObject exrateDraft = BusinessDataServiceHelper.loadSingle("mrm_exrate_draft", "id, modifytime", new QFilter[]{new QFilter("id", "=", detail.getDynamicObject("exratedraft").getLong("id"))});
        exrateDraft.set("modifytime", new Date());
        SaveServiceHelper.update(exrateDraft);
    }

    /**
     * Rewrites both flow entries in place. Rows are grouped by date in a TreeMap, the collection
     * is cleared, and the rows are re-added with fresh seq values.
     */
    private void rearrangeDate(DynamicObject data) {
        // 资金流水
        final DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // Undated fund flow rows come first in their original order, then dated rows in ascending
        // date order. Rows sharing a capdate keep their order. For example, dates 5, empty, 1
        // give seq 1 to the empty row, 2 to day 1 and 3 to day 5.
        TreeMap<Date, List<DynamicObject>> capcashflowentryMap = new TreeMap<>();
        List<DynamicObject> emptyDateCapcashflowentryList = new ArrayList<>();
        for (DynamicObject capcashflow : capcashflowentry) {
            Date date = capcashflow.getDate("capdate");
            if (!EmptyUtil.isEmpty(date)) {
                capcashflowentryMap.computeIfAbsent(date, k -> new ArrayList<>()).add(capcashflow);
            } else {
                emptyDateCapcashflowentryList.add(capcashflow);
            }
        }
        final NavigableSet<Date> capcashdates = capcashflowentryMap.navigableKeySet();
        // Every row is already held in the map or in the empty-date list, so clearing loses none
        // of them.
        capcashflowentry.clear();
        int seq = 1;

        // 首先排入日期为空的，再排日期不为空的。
        for (DynamicObject capcashflow : emptyDateCapcashflowentryList) {
            capcashflow.set("seq", seq++);
            capcashflowentry.add(capcashflow);
        }

        for (Date capcashdate : capcashdates) {
            for (DynamicObject dynamicObject : capcashflowentryMap.get(capcashdate)) {
                dynamicObject.set("seq", seq++);
                capcashflowentry.add(dynamicObject);
            }
        }
        // 按日期重排incashflowtentry分录
        final DynamicObjectCollection incashflowtentry = data.getDynamicObjectCollection("incashflowtentry");
        // Rows without an indate come first, rows sharing a date keep their order, and seq
        // restarts at 1.
        TreeMap<Date, List<DynamicObject>> incashflowtentryMap = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (DynamicObject incashflow : incashflowtentry) {
            // The nullsFirst comparator lets rows with a null indate share one key instead of
            // failing. The capital flow map, by contrast, keeps empty dates out of the map.
            incashflowtentryMap.computeIfAbsent(incashflow.getDate("indate"), k -> new ArrayList<>()).add(incashflow);
        }
        final NavigableSet<Date> incashdates = incashflowtentryMap.navigableKeySet();
        incashflowtentry.clear();
        seq = 1;
        for (Date incashdate : incashdates) {
            for (DynamicObject dynamicObject : incashflowtentryMap.get(incashdate)) {
                dynamicObject.set("seq", seq++);
                incashflowtentry.add(dynamicObject);
            }
        }
    }

    /**
     * @desc: 删除已有id的资金流分录
     * @param data: 底稿分录
     */
    private void deleteEntryForImport(DynamicObject data) {
        final DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // Rows that carry an id are dropped from both entries, keeping only the rows without one.
        capcashflowentry.removeIf(capcashflow -> !EmptyUtil.isEmpty(capcashflow.get("id")));
        final DynamicObjectCollection incashflowentry = data.getDynamicObjectCollection("incashflowtentry");
        incashflowentry.removeIf(incashflow -> !EmptyUtil.isEmpty(incashflow.get("id")));

    }

    /**
     * 处理交易对手的名称
     * @param data: 底稿明细分录
     */
    private void counterPartyHandle(DynamicObject data) {
        // 交易对手类别=其他，则直接清空交易对手id,交易对手名称取录入
        if("fbd_other".equals(data.get("counterpartytype"))) {
            // For fbd_other the reference is cleared, while counterpartytext keeps the name that
            // was typed in.
            if(!EmptyUtil.isEmpty(data.get("counterparty"))) {
                data.set("counterparty", null);
            }
        } else {
            if(!EmptyUtil.isEmpty(data.get("counterparty"))) {
                DynamicObject counterParty = data.getDynamicObject("counterparty");
                // The text is overwritten with the referenced record's name whenever the two
                // differ, so it mirrors the reference.
                if(!counterParty.getString("name").equals(data.get("counterpartytext"))){
                    data.set("counterpartytext", counterParty.getString("name"));
                }
            } else if(EmptyUtil.isEmpty(data.get("counterparty")) && !EmptyUtil.isEmpty(data.get("counterpartytext"))) {
                data.set("counterpartytext", null);
            }
        }
    }
}
