/*
 * Checks a batch of rate draft detail records before they are saved, and cleans some of their
 * values along the way. validate reads the enabled rate data source bill numbers once per batch.
 * It then walks each entity through a fixed chain of steps: a linked draft that matches the rest
 * of the batch, required bill number and type, an allowed bill type, import-only field clearing,
 * date truncation, bill-type-specific checks, and finally import-only checks. A failing gate adds
 * an error through addErrorMessage and makes validate skip the remaining steps for that entity.
 * Several helpers read the option variable "importtag_of_datasource" to decide whether the save
 * comes from a data source import.
 */
package kd.tmc.mrm.business.validate.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.CounterPartyTypeEnum;
import kd.tmc.mrm.common.enums.ExRateDraftBizStatusEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;

/**
 * 利率底稿明细保存校验
 */
public class RateDraftDetailSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the draft, currency, bank account and org fields to the parent's field list so the
     * checks below can read them. The list returned by the parent is changed in place and
     * returned.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ratedraft");
        // 币种校验重复
        selector.add("currency");
        // 业务账号校验重复
        selector.add("bankaccount");
        selector.add("org");
        return selector;
    }

    /**
     * The order of steps matters. Field clearing and date truncation change the entity before
     * validateByType runs, so required-field, date-range and duplicate-date checks all see the
     * cleaned, day-only values. A failing step ends work on that entity through continue, and the
     * loop moves on to the next entity.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 用于一批数据上校验，底稿单据一致
        String rateDraftNo = null;
        // Enabled data source rows of type "rate" give the allowed bill type numbers. The query
        // runs once for the whole batch. If it returns nothing, validateBizType accepts any bill
        // type.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("type", "=", "rate");
        DynamicObjectCollection sourceBill = QueryServiceHelper.query("mrm_draft_datasource",
                "sourcebill.number", qFilter.toArray());
        List<String> bizTypeNumbers = sourceBill.stream()
                .map(bill -> bill.getString("sourcebill.number"))
                .collect(Collectors.toList());
        for (ExtendedDataEntity data : dataEntity) {
            //底稿单据依赖关系
            DynamicObject rateDraft = data.getDataEntity().getDynamicObject("ratedraft");
            // An entity without a draft gets only this error. It does not set rateDraftNo, so the
            // next entity with a draft becomes the reference.
            if (EmptyUtil.isEmpty(rateDraft)) {
                this.addErrorMessage(data, ResManager.loadKDString("底稿已删除。", "ExRateDraftSaveValidator_21", "tmc-mrm-business", new Object[0]));
            } else {
                if (rateDraftNo != null) {
                    if (!rateDraftNo.equals(rateDraft.getString("billno"))) {
                        this.addErrorMessage(data, ResManager.loadKDString("只能更新同一个底稿。", "ExRateDraftSaveValidator_3", "tmc-mrm-business", new Object[0]));
                        continue;
                    }
                } else {
                    rateDraftNo = rateDraft.getString("billno");
                }
                //校验必填
                boolean billTypeMustInputValid = this.validateMustInput(data, "billno", "billtype");
                if (!billTypeMustInputValid) {
                    continue;
                }
                boolean validBizType = this.validateBizType(data, bizTypeNumbers);
                if (!validBizType) {
                    continue;
                }
                //清除残余导入字段的值
                clearImportFieldsByBillType(data.getDataEntity());
                //日期去时间
                truncateDate(data.getDataEntity());
                //校验必填金额、日期
                boolean valid = this.validateByType(data);
                // validateByType returns false only when a required field or the counterparty type
                // fails. Errors added by the amount, date, bank or rate type checks still let the
                // import checks run.
                if (valid) {
                    this.validateForImport(data);
                }
            }
        }
    }

    /**
     * Rejects a bill type whose number is not in the data source list. When the list is empty, the
     * check is skipped and the entity passes.
     */
    private boolean validateBizType(ExtendedDataEntity dataEntity, List<String> bizTypeNumbers) {
        DynamicObject entityDataEntity = dataEntity.getDataEntity();
        DynamicObject billType = entityDataEntity.getDynamicObject("billtype");
        String billTypeNumber = billType.getString("number");
        if (!EmptyUtil.isEmpty(bizTypeNumbers) && !bizTypeNumbers.contains(billTypeNumber)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("业务单据类型不合法。", "ExRateDraftSaveValidator_22", "tmc-mrm-business"));
            return false;
        }
        return true;
    }

    /**
     * Balance bill types, bei_bankbalance and ifm_accountbalance, need a bank account and
     * counterparty type and get account checks instead of entry checks. All other types need a
     * rate type and get amount, entry date and rate type checks. Only the required-field and
     * counterparty-type gates make this method return false.
     */
    private boolean validateByType(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        DynamicObject billType = dynamicObject.getDynamicObject("billtype");
        String billTypeNumber = billType.getString("number");
        switch (billTypeNumber) {
            case "bei_bankbalance":
            case "ifm_accountbalance":
                // 校验必填
                boolean mustInput = this.validateMustInput(data, "billtype", "org", "currency", "amount",
                        "startdate", "bankaccount", "counterpartytype");
                if (!mustInput) {
                    return false;
                }
                // 校验交易对手是否合法
                boolean counterpartyTypeValid = this.validateBalanceCounterpartyType(data);
                if (!counterpartyTypeValid) {
                    return false;
                }
                // 校验交易对手必填
                mustInput = this.validateMustInput(data, "counterparty");
                if (!mustInput) {
                    return false;
                }
                //银企差额业务时、校验业务单据类型、账户与付款银行
                this.validateBalanceBillType(data);
                this.validateBank(data);
                break;
            default:
                // 校验必填
                mustInput = this.validateMustInput(data, "billtype", "org", "currency", "amount",
                        "startdate", "ratetype");
                if (!mustInput) {
                    return false;
                }
                //校验金额，必须等于所有分录的金额之和
                this.validateAmount(data);
                //校验日期
                this.validateDate(data);
                //校验利率类型
                this.validateRateType(data);
        }
        return true;
    }

    /**
     * Loads the linked draft by id to get its creation time and cuts it to a day, which becomes
     * the lower bound for the end date and for every entry date. For example, with a draft created
     * on day D, an end date of D passes because after() is false for equal days, and an end date
     * of D-1 fails.
     */
    private void validateDate(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        DynamicObject[] rateDrafts = BusinessDataServiceHelper.load("mrm_rate_draft", "id,billno,draftcreatetime ", new QFilter[]{new QFilter("id", "=", dynamicObject.getDynamicObject("ratedraft").getLong("id"))});
        DynamicObject rateDraft = rateDrafts[0];
        DynamicObjectCollection capcashflowentry = dynamicObject.getDynamicObjectCollection("capcashflowentry");
        DynamicObjectCollection incashflowentry = dynamicObject.getDynamicObjectCollection("incashflowtentry");
        DynamicObjectCollection rateadjustentry = dynamicObject.getDynamicObjectCollection("rateadjustentry");
        Date draftcreatetime = rateDraft.getDate("draftcreatetime");
        Date draftCreateDate = DateUtils.truncateDate(draftcreatetime);
        // 到期日需大于或等于底稿取数日期
        Date enddate = dynamicObject.getDate("enddate");
        if (!EmptyUtil.isEmpty(enddate) && draftCreateDate.after(enddate)) {
            this.addErrorMessage(data, ResManager.loadKDString("到期日需大于或等于底稿取数日期。", "ExRateDraftSaveValidator_14", "tmc-mrm-business"));
        }
        OperateOption option = this.validateContext.getOption();
        // A missing variable means no import. A present value is parsed with Boolean.valueOf, so
        // only "true", in any letter case, turns the import path on.
        Boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : Boolean.FALSE;
        //本金现金流校验：若存在本金现金流
        this.capcashDateValid(data, capcashflowentry, draftCreateDate, importtag);
        //利息现金流录分录校验
        this.incashDateValid(data, incashflowentry, draftCreateDate, importtag);
        //利率记录
        this.rateAdjustDateValid(data, rateadjustentry, draftCreateDate, importtag);
    }


    /**
     * Checks interest cash flow dates. Each of the three error kinds, empty, too early and
     * duplicate, is reported at most once per entity through its flag, however many rows fail.
     * Empty rows stay out of the duplicate set. For example, rows dated D, D and a day before the
     * draft date give one duplicate error and one too-early error.
     */
    private void incashDateValid(ExtendedDataEntity data, DynamicObjectCollection incashflowentry, Date draftcreatetime, Boolean importtag) {
        Set<Date> incashDateSet = new HashSet<>();
        boolean incashDateErr = false;
        boolean incashDateRepErr = false;
        boolean incashDateEmptyErr = false;
        // 校验分录日期，需大于等于底稿取数日期
        for (DynamicObject incashflow : incashflowentry) {
            if (EmptyUtil.isEmpty(incashflow)) {
                continue;
            }
            // During an import, rows that already carry an id are not rechecked; only rows without
            // an id are validated.
            if (importtag && !EmptyUtil.isEmpty(incashflow.get("id"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(incashflow.getDate("indate"))) {
                if (!incashDateEmptyErr) {
                    incashDateEmptyErr = true;
                    this.addErrorMessage(data, ResManager.loadKDString("利息现金流日期必填。", "ExRateDraftSaveValidator_9",
                            "tmc-mrm-business"));
                }
                continue;
            }
            Date date = incashflow.getDate("indate");
            if (draftcreatetime.after(date) && !incashDateErr) {
                incashDateErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利息现金流日期需大于或等于底稿取数日期。", "ExRateDraftSaveValidator_7", "tmc-mrm-business"));
            }
            // 不能重复
            if (incashDateSet.contains(date) && !incashDateRepErr) {
                incashDateRepErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利息现金流分录行日期不允许重复。", "ExRateDraftSaveValidator_8", "tmc-mrm-business"));
            }
            incashDateSet.add(date);
        }
    }


    /**
     * Applies the same empty, too-early and duplicate rules as the interest check to the principal
     * cash flow dates in capdate, with principal-specific messages.
     */
    private void capcashDateValid(ExtendedDataEntity data, DynamicObjectCollection capcashflowentry, Date draftcreatetime, Boolean importtag) {
        Set<Date> capcashDateSet = new HashSet<>();
        boolean capcashDateErr = false;
        boolean capcashDateRepErr = false;
        boolean capcashDateEmptyErr = false;
        for (DynamicObject capcashflow : capcashflowentry) {
            if (EmptyUtil.isEmpty(capcashflow)) {
                continue;
            }
            if (importtag && !EmptyUtil.isEmpty(capcashflow.get("id"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(capcashflow.getDate("capdate"))) {
                if (!capcashDateEmptyErr) {
                    capcashDateEmptyErr = true;
                    this.addErrorMessage(data, ResManager.loadKDString("本金现金流日期必填。", "ExRateDraftSaveValidator_6",
                            "tmc-mrm-business"));
                }
                continue;
            }
            Date date = capcashflow.getDate("capdate");
            if (draftcreatetime.after(date) && !capcashDateErr) {
                capcashDateErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("本金现金流日期需大于或等于底稿取数日期。", "ExRateDraftSaveValidator_4", "tmc-mrm-business"));
            }
            if (capcashDateSet.contains(date) && !capcashDateRepErr) {
                capcashDateRepErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("本金现金流分录行日期不允许重复。", "ExRateDraftSaveValidator_5", "tmc-mrm-business"));
            }
            capcashDateSet.add(date);
        }
    }

    /**
     * Applies the same rules to raconfirmdate in the rate reset entries, each error kind reported
     * once per entity.
     */
    private void rateAdjustDateValid(ExtendedDataEntity data, DynamicObjectCollection rateadjustentry, Date draftcreatetime, Boolean importtag) {
        Set<Date> rateadjustDateSet = new HashSet<>();
        boolean rateadjustDateErr = false;
        boolean rateadjustDateRepErr = false;
        boolean rateadjustDateEmptyErr = false;
        for (DynamicObject rateadjustflow : rateadjustentry) {
            if (EmptyUtil.isEmpty(rateadjustflow)) {
                continue;
            }
            if (importtag && !EmptyUtil.isEmpty(rateadjustflow.get("id"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(rateadjustflow.getDate("raconfirmdate"))) {
                if (!rateadjustDateEmptyErr) {
                    rateadjustDateEmptyErr = true;
                    this.addErrorMessage(data, ResManager.loadKDString("利率重置分录日期必填。", "RateDraftSaveValidator_1",
                            "tmc-mrm-business"));
                }
                continue;
            }
            Date date = rateadjustflow.getDate("raconfirmdate");
            if (draftcreatetime.after(date) && !rateadjustDateErr) {
                rateadjustDateErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利率确定日需大于等于底稿取数日期。", "RateDraftSaveValidator_2", "tmc-mrm-business"));
            }
            // 不能重复
            if (rateadjustDateSet.contains(date) && !rateadjustDateRepErr) {
                rateadjustDateRepErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利率重置记录分录行日期不允许重复。", "RateDraftSaveValidator_3", "tmc-mrm-business"));
            }
            rateadjustDateSet.add(date);
        }
    }

    /**
     * Sums capamount over the principal rows that are checked and compares the sum with the header
     * amount. A row with an empty amount adds nothing and raises a single "required" error. During
     * an import, rows with an id are left out of both the sum and the checks.
     */
    private void validateAmount(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        BigDecimal entryAmount = BigDecimal.ZERO;
        //本金现金流
        DynamicObjectCollection capcashflowentry = dynamicObject.getDynamicObjectCollection("capcashflowentry");
        OperateOption option = this.validateContext.getOption();
        Boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : Boolean.FALSE;
        boolean capcashAmountEmptyErr = false;
        for (DynamicObject capcashflow : capcashflowentry) {
            if (EmptyUtil.isEmpty(capcashflow)) {
                continue;
            }
            if (importtag && !EmptyUtil.isEmpty(capcashflow.get("id"))) {
                continue;
            }
            if (!EmptyUtil.isEmpty(capcashflow.getBigDecimal("capamount"))) {
                entryAmount = entryAmount.add(capcashflow.getBigDecimal("capamount"));
            } else {
                if (!capcashAmountEmptyErr) {
                    capcashAmountEmptyErr = true;
                    this.addErrorMessage(data, ResManager.loadKDString("本金现金流金额必填。", "ExRateDraftSaveValidator_10",
                            "tmc-mrm-business"));
                }
            }
        }
        // compareTo ignores scale, so rows of 100 and 50.00 against a header amount of 150 pass.
        // The header amount was already required by validateByType before this method runs.
        if (entryAmount.compareTo(dynamicObject.getBigDecimal("amount")) != 0) {
            this.addErrorMessage(data, ResManager.loadKDString("本金现金流分录金额合计值必须等于基本信息的金额。", "ExRateDraftSaveValidator_11", "tmc-mrm-business"));
        }

        //利息现金流金额不能为空
        DynamicObjectCollection incashflowentry = dynamicObject.getDynamicObjectCollection("incashflowtentry");
        boolean incashAmountEmptyErr = false;
        for (DynamicObject incashflow : incashflowentry) {
            if (EmptyUtil.isEmpty(incashflow)) {
                continue;
            }
            if (importtag && !EmptyUtil.isEmpty(incashflow.get("id"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(incashflow.getBigDecimal("inamount")) && !incashAmountEmptyErr) {
                incashAmountEmptyErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利息现金流金额必填。", "ExRateDraftSaveValidator_12",
                        "tmc-mrm-business"));
            }
        }
        //利率重置记录利率不能为空
        DynamicObjectCollection rateadjustentry = dynamicObject.getDynamicObjectCollection("rateadjustentry");
        boolean rateadjustAmountEmptyErr = false;
        for (DynamicObject rateadjust : rateadjustentry) {
            if (EmptyUtil.isEmpty(rateadjust)) {
                continue;
            }
            if (importtag && !EmptyUtil.isEmpty(rateadjust.get("id"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(rateadjust.getBigDecimal("rarate")) && !rateadjustAmountEmptyErr) {
                rateadjustAmountEmptyErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利率重置记录的利率必填。", "RateDraftSaveValidator_4",
                        "tmc-mrm-business"));
            }
        }
    }

    /**
     * 校验必填
     */
    private boolean validateMustInput(ExtendedDataEntity dataEntity, String... columnKeys) {
        // Collects the quoted display name of every empty key into one string and adds one error
        // for all of them. For example, if currency and amount are both empty, the message lists
        // "Currency""Amount" together. It returns false if any key was empty.
        StringBuilder keyName = new StringBuilder();
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        for (String columnKey : columnKeys) {
            if (EmptyUtil.isEmpty(dynamicObject.get(columnKey))) {
                keyName.append("\"");
                // Each key must be a property of the entity type, because its metadata is used for
                // the label. When a property has no display name, its internal name is used
                // instead.
                IDataEntityProperty column = dynamicObject.getDataEntityType().getProperties().get(columnKey);
                LocaleString displayName = column.getDisplayName();
                if (displayName != null) {
                    keyName.append(displayName.getLocaleValue());
                } else {
                    keyName.append(column.getName());
                }
                keyName.append("\"");
            }
        }
        if (!EmptyUtil.isEmpty(keyName.toString())) {
            // The joined names are passed as the argument for the %s placeholder of the loaded
            // message.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("%s未填写。", "ExRateDraftSaveValidator_13", "tmc-mrm-business", keyName.toString()));
            return false;
        }
        return true;
    }

    /**
     * 银企差额同一个账户同一个币种只能存在一笔业务单据类型
     */
    private void validateBalanceBillType(ExtendedDataEntity data) {
        // Looks in the same draft for another detail record, one with a different id, that has the
        // same currency, bank account and bill type number. If one exists, the error names the
        // account, the currency and the draft billno. The draft is loaded only to get that billno
        // for the message.
        DynamicObject dynamicObject = data.getDataEntity();
        DynamicObject[] rateDrafts = BusinessDataServiceHelper.load("mrm_rate_draft", "id,billno,draftcreatetime", new QFilter[]{new QFilter("id", "=", dynamicObject.getDynamicObject("ratedraft").getLong("id"))});
        String billTypeNumber = dynamicObject.getDynamicObject("billtype").getString("number");
        if ("bei_bankbalance".equals(billTypeNumber) || "ifm_accountbalance".equals(billTypeNumber)) {
            // Excluding the record's own id means saving an existing record again does not match
            // itself.
            boolean exists = QueryServiceHelper.exists("mrm_rate_draft_data", new QFilter[]{
                    new QFilter("ratedraft", "=", dynamicObject.getDynamicObject("ratedraft").getLong("id")),
                    new QFilter("currency", "=", dynamicObject.getDynamicObject("currency").getLong("id")),
                    new QFilter("bankaccount", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id")),
                    new QFilter("billtype", "=", dynamicObject.getDynamicObject("billtype").getString("number")),
                    new QFilter("id", "!=", dynamicObject.getLong("id"))
            });
            if (exists) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("该%1$s账户%2$s币种已在%3$s底稿编号存在相同单据类型的业务明细数据，请重新选择账户或币种。", "ExRateDraftSaveValidator_20", "tmc-mrm-business"),
                        dynamicObject.getDynamicObject("bankaccount").getString("number"),
                        dynamicObject.getDynamicObject("currency").getString("number"),
                        rateDrafts[0].getString("billno")));
            }
        }
    }

    /**
     * 底稿汇总导入部分校验
     * -- 业务对账状态
     * -- 银企差额校验 账号、币种
     * -- 用户组织权限
     */
    private void validateForImport(ExtendedDataEntity data) {
        // These checks apply only to imported data. They cover business status, then the account
        // currency for balance types, then the user's org permission, and each adds its own error
        // without stopping the others.
        OperateOption option = this.validateContext.getOption();
        Boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : Boolean.FALSE;
        if (!importtag) {
            return;
        }
        this.validateBizbillStatus(data);
        this.validateBalance(data);

        validateOrgPermission(data);
    }

    private void validateOrgPermission(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        // Gets the org ids the current user is authorized for under the "mrm" app and this
        // entity's type name. The entity's org must be in that list, or an error names the org.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "mrm", data.getDataEntity().getDynamicObjectType().getName(), "47150e89000000ac");
        Long orgId = dynamicObject.getDynamicObject("org").getLong("id");
        if (!comIdList.contains(orgId)) {
            this.addErrorMessage(data,
                    String.format(ResManager.loadKDString("用户无此组织：%s权限。", "RateDraftSaveValidator_8", "tmc-mrm-business"),
                            dynamicObject.getDynamicObject("org").getString("name")));
        }
    }

    /**
     * Only the two balance bill types go on to the account currency check.
     */
    private void validateBalance(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        DynamicObject billType = dynamicObject.getDynamicObject("billtype");
        if (!"bei_bankbalance".equals(billType.getString("number"))
                && !"ifm_accountbalance".equals(billType.getString("number"))) {
            return;
        }
        // 校验账号币种不存在
        this.validateBalanceAccountCurrency(data);
    }

    /**
     * For bei_bankbalance, two exists queries on bd_accountbanks check that the account's bank is
     * the counterparty and that the account's opening org is the record's org. For
     * ifm_accountbalance, the account's opening org must equal the counterparty, and its internal
     * account must be set and belong to the record's org in ifm_inneracct. Errors in one branch
     * can appear together.
     */
    private void validateBank(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        String billTypeNumber = dynamicObject.getDynamicObject("billtype").getString("number");
        if ("bei_bankbalance".equals(billTypeNumber)) {
            boolean exists = QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{
                    new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id")),
                    new QFilter("bank", "=", dynamicObject.getDynamicObject("counterparty").getLong("id"))});
            if (!exists) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("账号：%s交易对手错误。", "ExRateDraftSaveValidator_18", "tmc-mrm-business"), dynamicObject.getDynamicObject("bankaccount").getString("number")));
            }
            //校验组织（开户公司）
            boolean openOrgExists = QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{
                    new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id")),
                    new QFilter("openorg", "=", dynamicObject.getDynamicObject("org").getLong("id"))});
            if (!openOrgExists) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("组织（开户公司）：%1$s无此账号：%2$s。", "RateDraftSaveValidator_6", "tmc-mrm-business"),
                        dynamicObject.getDynamicObject("org").getString("name"),
                        dynamicObject.getDynamicObject("bankaccount").getString("number")));
            }
        } else if ("ifm_accountbalance".equals(billTypeNumber)) {

            // One row of the bank account gives both the opening org and the linked internal
            // account, which the two checks below use.
            DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,openorg,inneracct",
                    new QFilter[]{
                            new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id"))
                    });
            long counterPartyId = dynamicObject.getDynamicObject("counterparty").getLong("id");
            long openorgId = account.getLong("openorg");

            Long inneracct = account.getLong("inneracct");
            //账号开户公司 等于 交易对手
            if (counterPartyId != openorgId) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("账号：%s交易对手错误。", "ExRateDraftSaveValidator_18", "tmc-mrm-business"), dynamicObject.getDynamicObject("bankaccount").getString("number")));

            }
            if (EmptyUtil.isEmpty(inneracct)) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("账号：%s非内部账户。", "RateDraftSaveValidator_5", "tmc-mrm-business"), dynamicObject.getDynamicObject("bankaccount").getString("number")));
            } else {
                //校验是否是该组织的内部账户
                QFilter orgFilter = new QFilter("org", "=", dynamicObject.getDynamicObject("org").getLong("id"));
                // This runs only when an internal account is linked. It passes only if that
                // internal account's org equals the record's org.
                boolean orgExist = QueryServiceHelper.exists("ifm_inneracct", new QFilter[]{
                        new QFilter("id", "=", inneracct),
                        orgFilter
                });
                if (!orgExist) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("组织（结算中心组织）：%1$s无此账号：%2$s。", "RateDraftSaveValidator_7", "tmc-mrm-business"),
                            dynamicObject.getDynamicObject("org").getString("name"),
                            dynamicObject.getDynamicObject("bankaccount").getString("number")));
                }
            }
        }
    }

    /**
     * 校验账号币种不存在
     */
    private void validateBalanceAccountCurrency(ExtendedDataEntity data) {
        // The account's currency field can hold several currencies, and the query returns one row
        // per currency id. The record's currency must be one of them, or an error names the
        // account and the currency.
        DynamicObject dynamicObject = data.getDataEntity();
        // 查询账号币种是否不存在
        DynamicObjectCollection currencyIdList = QueryServiceHelper.query("bd_accountbanks",
                "currency.fbasedataid_id",
                new QFilter[]{
                        new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id"))});
        List<Long> currencyIds = currencyIdList.stream().map(currencyRow -> currencyRow.getLong("currency.fbasedataid_id")).collect(Collectors.toList());
        if (!currencyIds.contains(dynamicObject.getDynamicObject("currency").getLong("id"))) {
            this.addErrorMessage(data, String.format(
                    ResManager.loadKDString("账号%1$s无币种:%2$s。", "ExRateDraftSaveValidator_17", "tmc-mrm-business"),
                    dynamicObject.getDynamicObject("bankaccount").getString("number"),
                    dynamicObject.getDynamicObject("currency").getString("name")
            ));
        }
    }

    /**
     * An empty status skips the check. For the loan, deposit, financial subscription and bond bill
     * types listed below, the status must be one of the two enum values given for that type. Any
     * other bill type leaves validBizStatus true and passes.
     */
    private void validateBizbillStatus(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        DynamicObject billType = dynamicObject.getDynamicObject("billtype");

        String billTypeNumber = billType.getString("number");
        String bizStatus = dynamicObject.getString("bizstaus");
        if (EmptyUtil.isEmpty(bizStatus)) {
            return;
        }

        boolean validBizStatus = true;
        switch (billTypeNumber) {
            case "cfm_loanbill_e_l":
            case "cfm_loanbill_b_l":
                validBizStatus = Arrays.asList(ExRateDraftBizStatusEnum.CFM_DRAWED.getValue(), ExRateDraftBizStatusEnum.CFM_PARTPAYMENT.getValue()).contains(bizStatus);
                break;
            case "cim_noticedeposit":
            case "cim_deposit":
                validBizStatus = Arrays.asList(ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_DONE.getValue(), ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_PART.getValue()).contains(bizStatus);
                break;
            case "cim_finsubscribe":
                validBizStatus = Arrays.asList(ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_DONE.getValue(), ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_PART.getValue()).contains(bizStatus);
                break;
            case "cfm_loanbill_bond":
                validBizStatus = Arrays.asList(ExRateDraftBizStatusEnum.BOND_DRAWED.getValue(), ExRateDraftBizStatusEnum.BOND_PARTPAYMENT.getValue()).contains(bizStatus);
                break;
        }
        if (!validBizStatus) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString("业务状态不符。", "ExRateDraftSaveValidator_16", "tmc-mrm-business"), dynamicObject.getString("billno")));
        }
    }

    /**
     * Runs only during an import. It clears the fields that do not apply to the bill type, then
     * applies the counterparty and rate clearing rules to every type. Because those two rules run
     * after the switch, a bond record loses its counterparty type and then its counterparty and
     * counterparty text. A balance record loses its rate type and then fixrate, referencerate and
     * basepoint.
     */
    private void clearImportFieldsByBillType(DynamicObject data) {
        OperateOption option = this.validateContext.getOption();
        Boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : Boolean.FALSE;
        if (!importtag) {
            return;
        }
        String billtype = ((DynamicObject) data.get("billtype")).getString("number");
        switch (billtype) {
            case "bei_bankbalance":
            case "ifm_accountbalance":
                this.clearField(data, "bizstaus", "interestdate", "term", "enddate", "ratetype", "incashflowtentry", "rateadjustentry", "basis");
                break;
            case "cim_noticedeposit":
                this.clearField(data, "bankaccount", "enddate", "term", "rateadjustentry");
                break;
            case "cfm_loanbill_e_l":
            case "cfm_loanbill_b_l":
                this.clearField(data, "bankaccount");
                break;
            case "cim_deposit":
                this.clearField(data, "bankaccount", "rateadjustentry");
                break;
            case "cim_finsubscribe":
                this.clearField(data, "bankaccount", "referencerate", "basepoint", "rateadjustentry");
                break;
            case "cfm_loanbill_bond":
                this.clearField(data, "counterpartytype", "counterparty", "bankaccount");
                break;
            default:
                break;
        }
        this.clearCounterParty(data);
        this.clearRateByType(data);
    }

    /**
     * With no rate type, all three rate fields are cleared. Fixed, agreed and range types keep
     * only fixrate. A float type keeps the reference rate and base point and drops fixrate. Any
     * other value leaves the fields as they are.
     */
    private void clearRateByType(DynamicObject data) {
        if (EmptyUtil.isEmpty(data.get("ratetype"))) {
            this.clearField(data, "fixrate", "referencerate", "basepoint");
        } else if (RateTypeEnum.FIXED.getValue().equals(data.get("ratetype"))
                || RateTypeEnum.AGREE.getValue().equals(data.get("ratetype"))
                || RateTypeEnum.RANGE.getValue().equals(data.get("ratetype"))) {
            this.clearField(data, "referencerate", "basepoint");
        } else if (RateTypeEnum.FLOAT.getValue().equals(data.get("ratetype"))) {
            this.clearField(data, "fixrate");
        }
    }

    /**
     * A counterparty or its text is kept only while a counterparty type is set.
     */
    private void clearCounterParty(DynamicObject data) {
        if (EmptyUtil.isEmpty(data.get("counterpartytype"))) {
            this.clearField(data, "counterparty", "counterpartytext");
        }
    }

    /**
     * Sets each named property to null only when it currently holds a value. The keys can name
     * entry collections, such as rateadjustentry, as well as plain fields.
     */
    private void clearField(DynamicObject data, String... fields) {
        for (String field : fields) {
            if (!EmptyUtil.isEmpty(data.get(field))) {
                data.set(field, null);
            }
        }
    }

    /**
     * 存入实体前对日期进行截取
     */
    private void truncateDate(DynamicObject data) {
        //本金现金流日期
        DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // Runs for every entity that reaches this step, imported or not. It truncates the entry
        // dates and the header start, end and interest dates with DateUtils.truncateDate, so the
        // later after() comparisons and HashSet duplicate checks work on day values.
        if (!EmptyUtil.isEmpty(capcashflowentry)) {
            capcashflowentry.forEach(capcashflow -> capcashflow.set("capdate", DateUtils.truncateDate(capcashflow.getDate("capdate"))));
        }
        DynamicObjectCollection incashflowentry = data.getDynamicObjectCollection("incashflowtentry");
        if (!EmptyUtil.isEmpty(incashflowentry)) {
            incashflowentry.forEach(incashflow -> incashflow.set("indate", DateUtils.truncateDate(incashflow.getDate("indate"))));
        }
        DynamicObjectCollection rateadjustentry = data.getDynamicObjectCollection("rateadjustentry");
        if (!EmptyUtil.isEmpty(rateadjustentry)) {
            rateadjustentry.forEach(rateadjust -> rateadjust.set("raconfirmdate", DateUtils.truncateDate(rateadjust.getDate("raconfirmdate"))));
        }
        data.set("startdate", DateUtils.truncateDate(data.getDate("startdate")));
        data.set("enddate", DateUtils.truncateDate(data.getDate("enddate")));
        data.set("interestdate", DateUtils.truncateDate(data.getDate("interestdate")));
    }

    /**
     * 校验银企差额交易对手类型
     * 付款银行（金融机构信息）、账面平衡（内部组织）
     */
    private boolean validateBalanceCounterpartyType(ExtendedDataEntity data) {
        // bei_bankbalance needs the BD_FINORGINFO counterparty type and ifm_accountbalance needs
        // BOS_ORG. Any other bill type passes. Returning false stops validateByType before the
        // counterparty is required.
        DynamicObject dynamicObject = data.getDataEntity();
        String billTypeNumber = dynamicObject.getDynamicObject("billtype").getString("number");
        String counterpartyType = dynamicObject.getString("counterpartytype");
        if (("bei_bankbalance".equals(billTypeNumber) && !CounterPartyTypeEnum.BD_FINORGINFO.getValue().equals(counterpartyType))
                || ("ifm_accountbalance".equals(billTypeNumber) && !CounterPartyTypeEnum.BOS_ORG.getValue().equals(counterpartyType))
        ) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString("交易对手类型不符。", "ExRateDraftSaveValidator_19", "tmc-mrm-business"),
                    dynamicObject.getString("billno")));
            return false;
        }
        return true;
    }

    /**
     * A floating rate needs referencerate for every bill type except cim_finsubscribe. The result
     * of the required check is not used, so the error it adds does not stop later steps.
     */
    private void validateRateType(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        String rateType = dynamicObject.getString("ratetype");
        DynamicObject billType = dynamicObject.getDynamicObject("billtype");
        String billTypeNumber = billType.getString("number");
        if (RateTypeEnum.FLOAT.getValue().equals(rateType) && !"cim_finsubscribe".equals(billTypeNumber)) {
            this.validateMustInput(data, "referencerate");
        }
    }
}
