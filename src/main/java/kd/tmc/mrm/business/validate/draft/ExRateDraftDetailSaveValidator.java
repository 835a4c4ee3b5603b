/*
 * Checks the detail rows of an exchange-rate draft when they are saved, and on import it also
 * adjusts them. For each row, validate confirms that the row points to a draft, that every row in
 * the batch shares one draft bill number, and that the bill type is among the enabled exrate data
 * sources. If the option variable importtag_of_datasource is true, it then clears fields that do
 * not apply to the bill type. It truncates all dates to the day, runs the required-field, amount,
 * date and account checks for the bill type, and finally runs the import-only checks on status,
 * currency and organisation permission. Clearing and truncating change the entity in place before
 * any check reads it, so later checks see the changed values.
 */
package kd.tmc.mrm.business.validate.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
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

/**
 * 外汇底稿明细保存校验器
 */
public class ExRateDraftDetailSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the draft, currency, bank account and organisation references to the parent's field
     * list, so these objects are loaded on each entity before validate and its helpers read their
     * ids, numbers and names.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("exratedraft");
        selector.add("currency");
        selector.add("bankaccount");
        selector.add("org");
        return selector;
    }

    /**
     * Checks each entity on its own and adds errors to it, but the draft bill number seen first is
     * kept across the whole batch. Example: rows A and C point to draft D1 and row B points to D2.
     * A stores D1's bill number, B gets the "only one draft can be updated" error and is skipped,
     * and C is checked as usual.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        String exrateNo = null;
        // The data source list is queried once for the whole batch, not once per row.
        List<String> bizTypeNumbers = this.getBizTypeNumbers();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject exrateDraft = data.getDataEntity().getDynamicObject("exratedraft");
            // A row without a draft reference gets the "draft deleted" error and no other checks.
            // It also does not set the batch bill number.
            if (EmptyUtil.isEmpty(exrateDraft)) {
                this.addErrorMessage(data, ResManager.loadKDString("底稿已删除。", "ExRateDraftSaveValidator_21", "tmc-mrm-business", new Object[0]));
            } else {
                if (exrateNo != null) {
                    if (!exrateNo.equals(exrateDraft.getString("billno"))) {
                        this.addErrorMessage(data, ResManager.loadKDString("只能更新同一个底稿。", "ExRateDraftSaveValidator_3", "tmc-mrm-business", new Object[0]));
                        // A row from a different draft is skipped entirely, so none of its other
                        // errors are reported.
                        continue;
                    }
                } else {
                    exrateNo = exrateDraft.getString("billno");
                }

                // billno and billtype are required before anything else, because validateBizType
                // and every later step read billtype's number. The || short-circuits, so
                // validateBizType runs only when both fields are present.
                boolean mustInputValid = this.validateMustInput(data, "billno", "billtype");
                if (!mustInputValid || !this.validateBizType(data, bizTypeNumbers)) {
                    continue;
                }

                // 导入时根据单据类型清空字段
                this.clearImportFieldsByBillType(data.getDataEntity());
                // 清除时分秒
                this.truncateDate(data.getDataEntity());

                // 必录字段校验
                boolean valid = this.validateByType(data);
                // validateByType returns false only when required fields are missing or the
                // counterparty type is wrong. Amount, date and account errors are added without
                // changing its result, so the import checks still run on such rows.
                if (valid) {
                    // 数据导入时校验
                    this.validateForImport(data);
                }
            }
        }
    }

    /**
     * 获取底稿业务类型编码集合
     *
     * @return 集合
     */
    private List<String> getBizTypeNumbers() {
        // Reads the source bill numbers of the enabled data sources whose type is exrate. The list
        // holds one entry per returned row and may be empty.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("type", "=", "exrate");
        DynamicObjectCollection sourceBill = QueryServiceHelper.query("mrm_draft_datasource", "sourcebill.number", qFilter.toArray());
        return sourceBill.stream().map(row -> row.getString("sourcebill.number")).collect(Collectors.toList());
    }

    /**
     * 校验单据类型
     *
     * @param dataEntity
     * @param bizTypeNumbers
     * @return
     */
    private boolean validateBizType(ExtendedDataEntity dataEntity, List<String> bizTypeNumbers) {
        DynamicObject entityDataEntity = dataEntity.getDataEntity();
        DynamicObject billType = entityDataEntity.getDynamicObject("billtype");
        String billTypeNumber = billType.getString("number");
        // An empty list places no limit on bill types, so every bill type passes. Example: with
        // sources tm_forex and bei_bankbalance enabled, a row of type ar_finarbill is rejected
        // with "business bill type is invalid".
        if (!EmptyUtil.isEmpty(bizTypeNumbers) && !bizTypeNumbers.contains(billTypeNumber)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("业务单据类型不合法。", "ExRateDraftSaveValidator_22", "tmc-mrm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 根据单据类型校验必录字段
     *
     * @param data 校验数据
     */
    private boolean validateByType(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        DynamicObject billType = dynamicObject.getDynamicObject("billtype");
        // Every branch requires billtype, org, currency, amount and startdate. The branches differ
        // in the extra fields they require and in the follow-up checks they run.
        String billTypeNumber = billType.getString("number");
        boolean mustInput;
        switch (billTypeNumber) {
            case "tm_forex_swaps":
            case "tm_forex_options":
            case "tm_forex_forward":
            case "tm_forex":
                // The forex types also require the currency direction field, and then check the
                // cash-flow amounts and dates against the header.
                mustInput = this.validateMustInput(data, "billtype", "org", "currency", "amount", "startdate", "fxcurrencydirect");
                if (!mustInput) {
                    return false;
                }
                this.validateAmount(data);
                this.validateDate(data);
                break;
            // 银行对账单、内部账户余额
            case "bei_bankbalance":
            // The two balance types need a bank account and a counterparty type, but they skip the
            // amount and date checks. The counterparty itself is required only after its type is
            // confirmed, so a row with a wrong type and no counterparty reports only the type
            // error.
            case "ifm_accountbalance":
                mustInput = this.validateMustInput(data, "billtype", "org", "currency", "amount", "startdate", "bankaccount", "counterpartytype");
                if (!mustInput) {
                    return false;
                }
                boolean counterpartyTypeValid = this.validateBalanceCounterpartyType(data);
                if (!counterpartyTypeValid) {
                    return false;
                }
                mustInput = this.validateMustInput(data, "counterparty");
                if (!mustInput) {
                    return false;
                }
                // Both calls read the counterparty, bank account, currency and draft ids, which
                // the checks above guarantee are set.
                this.validateBalanceBillType(data);
                this.validateBank(data);
                break;
            // These letter-of-credit and receivable/payable types get the same checks as the
            // default branch.
            case "lc_receipt":
            case "lc_lettercredit":
            case "lc_present":
            case "lc_arrival":
            case "ar_finarbill":
            case "ap_finapbill":
                mustInput = this.validateMustInput(data, "billtype", "org", "currency", "amount", "startdate");
                if (!mustInput) {
                    return false;
                }
                this.validateAmount(data);
                this.validateDate(data);
                break;
            // 其它业务类型
            default:
                // Any bill type not listed above, such as loan or deposit types, falls here.
                mustInput = this.validateMustInput(data, "billtype", "org", "currency", "amount", "startdate");
                if (!mustInput) {
                    return false;
                }
                this.validateAmount(data);
                this.validateDate(data);
                break;
        }
        return true;
    }

    /**
     * 本金/利息现金流-日期校验
     */
    private void validateDate(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        // Loads the draft again by id to read its extraction date (draftcreatedate), which is the
        // lower bound for the due date and for every cash-flow date.
        DynamicObject[] exrateDrafts = BusinessDataServiceHelper.load(
                "mrm_exrate_draft",
                "id,billno,draftcreatedate",
                new QFilter[]{
                        new QFilter("id", "=", dynamicObject.getDynamicObject("exratedraft").getLong("id"))
                }
        );
        DynamicObject exrateDraft = exrateDrafts[0];
        DynamicObjectCollection capcashflowentry = dynamicObject.getDynamicObjectCollection("capcashflowentry");
        DynamicObjectCollection incashflowtentry = dynamicObject.getDynamicObjectCollection("incashflowtentry");
        // 取数日期
        Date draftcreatedate = exrateDraft.getDate("draftcreatedate");
        // 到期日期
        Date enddate = dynamicObject.getDate("enddate");

        // 到期日不为空，到期日应大于等于取数日期
        if (!EmptyUtil.isEmpty(enddate) && draftcreatedate.after(enddate)) {
            // Date.after is strict, so a due date equal to the extraction date passes. A due date
            // one day earlier fails. An empty due date is not checked.
            this.addErrorMessage(data, ResManager.loadKDString("到期日需大于或等于底稿取数日期。", "ExRateDraftSaveValidator_14", "tmc-mrm-business", new Object[0]));
        }

        OperateOption option = this.validateContext.getOption();
        // The import flag is true only when the variable is present and its string parses as true
        // under Boolean.valueOf. Any other value counts as a normal save.
        boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : false;

        // 本金现金流分录日期
        // 校验是否存在比底稿取数日期早的日期
        boolean capcashDateErr = false;
        // Each kind of error is added at most once per entry table; these flags stop one message
        // from being repeated for every bad row.
        boolean capcashDateRepErr = false;
        boolean capcashDateEmptyErr = false;
        // Collects the dates of the rows already checked, so a later row with the same date can be
        // found.
        Set<Date> capcashDateSet = new HashSet<>();
        for (DynamicObject capcashflow : capcashflowentry) {
            if (EmptyUtil.isEmpty(capcashflow)) {
                continue;
            }
            // 导入时，已有行不进行该校验
            if (importtag && !EmptyUtil.isEmpty(capcashflow.get("id"))) {
                // On import, rows that already have an id are skipped. Their dates never enter the
                // set, so a new row only counts as a duplicate of another new row.
                continue;
            }

            if (EmptyUtil.isEmpty(capcashflow.getDate("capdate"))) {
                if (!capcashDateEmptyErr) {
                    capcashDateEmptyErr = true;
                    this.addErrorMessage(data, ResManager.loadKDString("本金现金流日期必填。", "ExRateDraftSaveValidator_6",
                            "tmc-mrm-business", new Object[0]));
                }
                // A row with no date is reported, then skipped for the order and duplicate checks.
                continue;
            }

            Date date = capcashflow.getDate("capdate");
            // 取数日期晚于本金现金流分录日期
            if (draftcreatedate.after(date) && !capcashDateErr) {
                // Reported once when any row's date is earlier than the draft's extraction date.
                capcashDateErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("本金现金流日期需大于或等于底稿取数日期。", "ExRateDraftSaveValidator_4", "tmc-mrm-business", new Object[0]));
            }
            // 本金现金流存在多行日期重复
            if (capcashDateSet.contains(date) && !capcashDateRepErr) {
                // HashSet compares Date values to the millisecond, but truncateDate has already
                // cut them to the day. Example: two rows at 09:00 and 15:00 on the same day become
                // equal, so the second one is reported as a duplicate.
                capcashDateRepErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("本金现金流分录行日期不允许重复。", "ExRateDraftSaveValidator_5", "tmc-mrm-business", new Object[0]));
            }
            // Dates that fail the earlier-date check are still added, so duplicates among them are
            // still found.
            capcashDateSet.add(date);
        }

        // 利息现金流分录日期
        // 校验是否存在比底稿取数日期早的日期
        boolean incashDateErr = false;
        boolean incashDateRepErr = false;
        boolean incashDateEmptyErr = false;
        Set<Date> incashDateSet = new HashSet<>();
        // Interest cash-flow rows follow the same rules as the principal rows: required date, not
        // before the extraction date, no repeated dates, and existing rows skipped on import.
        for (DynamicObject incashflow : incashflowtentry) {
            if (EmptyUtil.isEmpty(incashflow)) {
                continue;
            }

            // 导入时，已有行不进行该校验
            if (importtag && !EmptyUtil.isEmpty(incashflow.get("id"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(incashflow.getDate("indate"))) {
                if (!incashDateEmptyErr) {
                    incashDateEmptyErr = true;
                    this.addErrorMessage(data, ResManager.loadKDString("利息现金流日期必填。", "ExRateDraftSaveValidator_9", "tmc-mrm-business", new Object[0]));
                }
                continue;
            }
            Date date = incashflow.getDate("indate");
            // 取数日期晚于利息现金流分录日期
            if (draftcreatedate.after(date) && !incashDateErr) {
                incashDateErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利息现金流日期需大于或等于底稿取数日期。", "ExRateDraftSaveValidator_7", "tmc-mrm-business", new Object[0]));
            }
            // 利息现金流存在多行日期重复
            if (incashDateSet.contains(date) && !incashDateRepErr) {
                incashDateRepErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利息现金流分录行日期不允许重复。", "ExRateDraftSaveValidator_8", "tmc-mrm-business", new Object[0]));
            }
            incashDateSet.add(date);
        }
    }


    /**
     * 本金/利息现金流-金额校验
     */
    private void validateAmount(ExtendedDataEntity data) {
        // Sums the principal amounts of the rows checked and requires the sum to equal the header
        // amount. Every branch that calls this method has already required amount, so the header
        // value is present.
        DynamicObject dynamicObject = data.getDataEntity();
        // 金额
        BigDecimal entryAmount = BigDecimal.ZERO;

        // 本金现金流分录金额
        DynamicObjectCollection capcashflowentry = dynamicObject.getDynamicObjectCollection("capcashflowentry");
        // The same import flag as in validateDate is read again here.
        OperateOption option = this.validateContext.getOption();
        boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : false;
        boolean capcashAmountEmptyErr = false;
        // On import, rows with an id are skipped, so the total holds only rows that have no id
        // yet.
        for (DynamicObject capcashflow : capcashflowentry) {
            if (EmptyUtil.isEmpty(capcashflow)) {
                continue;
            }
            // 导入时，已有行不进行该校验
            if (importtag && !EmptyUtil.isEmpty(capcashflow.get("id"))) {
                continue;
            }

            // 校验金额不为空
            if (!EmptyUtil.isEmpty(capcashflow.getBigDecimal("capamount"))) {
                // Rows whose amount EmptyUtil reports as empty add nothing to the total and
                // trigger the "amount required" error once.
                entryAmount = entryAmount.add(capcashflow.getBigDecimal("capamount"));
            } else {
                if (!capcashAmountEmptyErr) {
                    capcashAmountEmptyErr = true;
                    this.addErrorMessage(data, ResManager.loadKDString("本金现金流金额必填。", "ExRateDraftSaveValidator_10", "tmc-mrm-business", new Object[0]));
                }
            }
        }
        // 本金现金流分录金额合计不等于基本信息的金额
        if (entryAmount.compareTo(dynamicObject.getBigDecimal("amount")) != 0) {
            // compareTo ignores scale, so 1000.0 equals 1000.00. Example: a header of 1000 with
            // rows of 600 and 400 passes, while rows of 600 alone fail. With no rows at all the
            // total stays zero, so it is compared to the header as zero.
            this.addErrorMessage(data, ResManager.loadKDString("本金现金流分录金额合计值必须等于基本信息的金额。", "ExRateDraftSaveValidator_11", "tmc-mrm-business", new Object[0]));
        }

        // 利息现金流分录金额
        DynamicObjectCollection incashflowentry = dynamicObject.getDynamicObjectCollection("incashflowtentry");
        // Interest rows are only checked for a present amount; they are not summed or compared
        // with the header.
        boolean incashAmountEmptyErr = false;
        for (DynamicObject incashflow : incashflowentry) {
            if (EmptyUtil.isEmpty(incashflow)) {
                continue;
            }

            // 导入时，已有行不进行该校验
            if (importtag && !EmptyUtil.isEmpty(incashflow.get("id"))) {
                continue;
            }

            // 校验金额不为空
            if (EmptyUtil.isEmpty(incashflow.getBigDecimal("inamount")) && !incashAmountEmptyErr) {
                incashAmountEmptyErr = true;
                this.addErrorMessage(data, ResManager.loadKDString("利息现金流金额必填。", "ExRateDraftSaveValidator_12", "tmc-mrm-business", new Object[0]));
            }
        }
    }


    /**
     * 必录字段校验
     *
     * @param dataEntity 数据实体
     */
    private boolean validateMustInput(ExtendedDataEntity dataEntity, String... columnKeys) {
        // Gathers every empty field into one quoted, concatenated label, such as "Org""Currency",
        // so a single error names all the missing fields. It returns false if any field is empty.
        StringBuilder keyName = new StringBuilder();

        DynamicObject dynamicObject = dataEntity.getDataEntity();

        for (String columnKey : columnKeys) {
            if (EmptyUtil.isEmpty(dynamicObject.get(columnKey))) {
                keyName.append("\"");
                // Looks the property up by its key in the entity type, to get a readable label for
                // the message.
                IDataEntityProperty column = dynamicObject.getDataEntityType().getProperties().get(columnKey);
                LocaleString displayName = column.getDisplayName();
                if (displayName != null) {
                    keyName.append(displayName.getLocaleValue());
                } else {
                    // The internal property name is used when no display name is set.
                    keyName.append(column.getName());
                }
                keyName.append("\"");
            }
        }
        // An empty builder means every field was filled.
        if (!EmptyUtil.isEmpty(keyName.toString())) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("%s未填写。", "ExRateDraftSaveValidator_13", "tmc-mrm-business", new Object[]{keyName.toString()}));
            return false;
        }
        return true;
    }

    /**
     * 银行账户余额一条数据（单据类型）所属明细数据不能存在重复明细数据
     *
     * @param data
     */
    private void validateBalanceBillType(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        // Looks for another stored detail row with the same draft, currency, bank account and bill
        // type number. The id != filter leaves out the row being saved, so re-saving a row does
        // not match itself.
        boolean exists = QueryServiceHelper.exists(
                "mrm_exrate_draft_data",
                new QFilter[]{
                        new QFilter("exratedraft", "=", dynamicObject.getDynamicObject("exratedraft").getLong("id")),
                        new QFilter("currency", "=", dynamicObject.getDynamicObject("currency").getLong("id")),
                        new QFilter("bankaccount", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id")),
                        new QFilter("billtype", "=", dynamicObject.getDynamicObject("billtype").getString("number")),
                        new QFilter("id", "!=", dynamicObject.getLong("id"))
                }
        );
        if (exists) {
            DynamicObject exratedraft = dynamicObject.getDynamicObject("exratedraft");
            // Reads the draft's bill number only to build the message. If the draft is not found,
            // an empty string is put in its place.
            DynamicObject draftDo = QueryServiceHelper.queryOne(
                    "mrm_exrate_draft",
                    "id,billno",
                    new QFilter[]{
                            new QFilter("id", "=", exratedraft != null ? exratedraft.getLong("id") : 0L)
                    }
            );
            // The message lists the account number, the currency number and the draft bill number,
            // in that order.
            this.addErrorMessage(data,
                    String.format(ResManager.loadKDString("该%1$s账户%2$s币种已在%3$s底稿编号存在相同单据类型的业务明细数据，请重新选择账户或币种。",
                            "ExRateDraftSaveValidator_20",
                            "tmc-mrm-business", new Object[0]),
                            dynamicObject.getDynamicObject("bankaccount").getString("number"),
                            dynamicObject.getDynamicObject("currency").getString("number"),
                            draftDo == null ? "" : draftDo.getString("billno")
                    ));
        }
    }

    /**
     * 数据导入时校验
     *
     * @param data
     */
    private void validateForImport(ExtendedDataEntity data) {
        // Runs only on import, and then runs the status, balance-currency and
        // organisation-permission checks in that order. Each check adds its own errors without
        // stopping the others.
        OperateOption option = this.validateContext.getOption();
        Boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : Boolean.FALSE;
        if (!importtag) {
            return;
        }
        // 业务状态
        validateBizbillStatus(data);
        // 银行对账单，内部账户余额字段校验
        validateBalance(data);
        // 权限组织
        validateOrgPermission(data);
    }

    /**
     * 校验权限组织
     *
     * @param data
     */
    private void validateOrgPermission(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        // 该用户可选的权限控制组织范围
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(
                RequestContext.get().getCurrUserId(),
                "mrm",
                data.getDataEntity().getDynamicObjectType().getName(),
                "47150e89000000ac"
        );
        // The organisation id is compared with the ids returned for the current user, the mrm app,
        // this entity's type name and a fixed permission item. If the id is missing from that
        // list, the error names the organisation.
        Long orgId = dynamicObject.getDynamicObject("org").getLong("id");
        if (!comIdList.contains(orgId)) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString("用户无此组织：%s权限。", "RateDraftSaveValidator_8",
                    "tmc-mrm-business", new Object[0]), dynamicObject.getDynamicObject("org").getString("name")));
        }
    }

    /**
     * 校验余额
     *
     * @param data
     */
    private void validateBalance(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        // 单据类型
        DynamicObject billType = dynamicObject.getDynamicObject("billtype");
        // Only the bank statement and internal account balance types are checked. Every other type
        // returns at once.
        if (!"bei_bankbalance".equals(billType.getString("number")) &&
                !"ifm_accountbalance".equals(billType.getString("number"))) {
            // 非银行账户余额类型不校验
            return;
        }
        // 校验币种属于银行账户的币种
        validateBalanceAccountCurrency(data);
    }

    /**
     * 账户与交易对手一致性校验
     *
     * @param data
     */
    private void validateBank(ExtendedDataEntity data) {
        // Checks that the bank account fits the counterparty and the organisation. The two balance
        // types use different master data.
        DynamicObject dynamicObject = data.getDataEntity();
        String billTypeNumber = dynamicObject.getDynamicObject("billtype").getString("number");
        if ("bei_bankbalance".equals(billTypeNumber)) {
            // For a bank statement, the account row must have the counterparty as its bank.
            boolean exists = QueryServiceHelper.exists(
                    "bd_accountbanks",
                    new QFilter[]{
                            new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id")),
                            new QFilter("bank", "=", dynamicObject.getDynamicObject("counterparty").getLong("id"))
                    }
            );
            // Both checks run even when this one fails, so one row can get both errors.
            if (!exists) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("账号：%s交易对手错误。",
                        "ExRateDraftSaveValidator_18",
                        "tmc-mrm-business", new Object[0]), dynamicObject.getDynamicObject("bankaccount").getString("number")));
            }
            // 判断银行账户的组织和底稿的组织是否一致
            boolean openOrgExists = QueryServiceHelper.exists(
                    "bd_accountbanks",
                    new QFilter[]{
                            new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id")),
                            new QFilter("openorg", "=", dynamicObject.getDynamicObject("org").getLong("id"))
                    }
            );
            // The account's opening organisation must also be the row's organisation.
            if (!openOrgExists) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("组织（开户公司）：%1$s无此账号：%2$s。",
                        "RateDraftSaveValidator_6", "tmc-mrm-business", new Object[0]),
                        dynamicObject.getDynamicObject("org").getString("name"),
                        dynamicObject.getDynamicObject("bankaccount").getString("number")));
            }
        } else if ("ifm_accountbalance".equals(billTypeNumber)) {
            // 交易对手和内部账户校验
            DynamicObject account = QueryServiceHelper.queryOne(
                    "bd_accountbanks",
                    "id,openorg,inneracct",
                    new QFilter[]{
                            new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id"))
                    }
            );
            // For an internal account balance, the counterparty id is compared directly with the
            // account's opening organisation id, so the counterparty holds an organisation here.
            long counterPartyId = dynamicObject.getDynamicObject("counterparty").getLong("id");
            long openorgId = account.getLong("openorg");
            // Held as Long and checked with EmptyUtil, so whether an inner account is set is
            // decided by EmptyUtil's rules for this value.
            Long inneracct = account.getLong("inneracct");
            if (counterPartyId != openorgId) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("账号：%s交易对手错误。",
                        "ExRateDraftSaveValidator_18",
                        "tmc-mrm-business", new Object[0]), dynamicObject.getDynamicObject("bankaccount").getString("number")));
            }
            // 校验内部账户与结算中心一致
            if (EmptyUtil.isEmpty(inneracct)) {
                // An account with no linked inner account is reported as not internal, and the
                // settlement-centre check is skipped.
                this.addErrorMessage(data, String.format(ResManager.loadKDString("账号：%s非内部账户。",
                        "RateDraftSaveValidator_5",
                        "tmc-mrm-business", new Object[0]),
                        dynamicObject.getDynamicObject("bankaccount").getString("number")));
            } else {
                // The linked inner account must belong to the row's organisation, otherwise the
                // organisation-and-account error is added.
                QFilter orgFilter = new QFilter("org", "=", dynamicObject.getDynamicObject("org").getLong("id"));
                boolean orgExist = QueryServiceHelper.exists(
                        "ifm_inneracct",
                        new QFilter[]{
                                new QFilter("id", "=", inneracct),
                                orgFilter
                        }
                );
                if (!orgExist) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("组织（结算中心组织）：%1$s无此账号：%2$s。",
                            "RateDraftSaveValidator_7",
                            "tmc-mrm-business", new Object[0]),
                            dynamicObject.getDynamicObject("org").getString("name"),
                            dynamicObject.getDynamicObject("bankaccount").getString("number")));
                }
            }
        }
    }

    /**
     * 校验币种属于银行账户的币种
     *
     * @param data
     */
    private void validateBalanceAccountCurrency(ExtendedDataEntity data) {
        DynamicObject dynamicObject = data.getDataEntity();
        // The account's currency field holds several values, and the query returns one row per
        // currency held.
        DynamicObjectCollection currencyIdList = QueryServiceHelper.query(
                "bd_accountbanks",
                "currency.fbasedataid_id",
                new QFilter[]{
                        new QFilter("id", "=", dynamicObject.getDynamicObject("bankaccount").getLong("id"))
                }
        );
        List<Long> currencyIds = currencyIdList.stream().map(accountBank -> accountBank.getLong("currency.fbasedataid_id")).collect(Collectors.toList());
        // Example: if the account holds currency ids 1 and 7 and the row's currency id is 3, the
        // error names the account number and the currency name.
        if (!currencyIds.contains(dynamicObject.getDynamicObject("currency").getLong("id"))) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString("账号%1$s无币种:%2$s。",
                            "ExRateDraftSaveValidator_17",
                            "tmc-mrm-business", new Object[0]),
                    dynamicObject.getDynamicObject("bankaccount").getString("number"),
                    dynamicObject.getDynamicObject("currency").getString("name")));
        }
    }


    /**
     * 校验业务单据状态（字段：业务状态，业务单据类型，业务单据编码）
     *
     * @param data
     */
    private void validateBizbillStatus(ExtendedDataEntity data) {
        // Compares the imported business status with the statuses allowed for the bill type. Forex
        // and balance rows had bizstatus cleared earlier on import, so they return at the empty
        // check.
        DynamicObject dynamicObject = data.getDataEntity();
        DynamicObject billType = dynamicObject.getDynamicObject("billtype");
        String billTypeNumber = billType.getString("number");
        // 业务状态
        String bizStatus = dynamicObject.getString("bizstatus");
        // An empty status is not checked.
        if (EmptyUtil.isEmpty(bizStatus)) {
            return;
        }
        // Types with no case below keep true, so any status is accepted for them.
        boolean validBizStatus = true;
        switch (billTypeNumber) {
            // 校验业务状态为已登记
            case "lc_receipt":
            case "lc_lettercredit":
                // Letter-of-credit receipt and issuance accept only the registered status. The
                // other listed types each accept one of two enum values.
                validBizStatus = Objects.equals(ExRateDraftBizStatusEnum.LC_DONE_REGISTER.getValue(), bizStatus);
                break;
            case "cfm_loanbill_e_l":
            case "cfm_loanbill_b_l":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.CFM_DRAWED.getValue(),
                        ExRateDraftBizStatusEnum.CFM_PARTPAYMENT.getValue()
                ).contains(bizStatus);
                break;
            case "cim_noticedeposit":
            case "cim_deposit":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_DONE.getValue(),
                        ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_PART.getValue()
                ).contains(bizStatus);
                break;
            case "ar_finarbill":
            case "ap_finapbill":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.UNSETTLE.getValue(),
                        ExRateDraftBizStatusEnum.PARTSETTLE.getValue()
                ).contains(bizStatus);
                break;
            case "cim_invest_loanbill":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.CIM_DRAWED.getValue(),
                        ExRateDraftBizStatusEnum.CIM_PARTPAYMENT.getValue()
                ).contains(bizStatus);
                break;
            case "cim_finsubscribe":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_DONE.getValue(),
                        ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_PART.getValue()
                ).contains(bizStatus);
                break;
            case "cfm_loanbill_bond":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.BOND_DRAWED.getValue(),
                        ExRateDraftBizStatusEnum.BOND_PARTPAYMENT.getValue()
                ).contains(bizStatus);
                break;
            case "lc_present":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.PRESENT_REGISTER.getValue(),
                        ExRateDraftBizStatusEnum.PRESENT_CONFIRM.getValue()
                ).contains(bizStatus);
                break;
            case "lc_arrival":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.ARRIVAL_REGISTER.getValue(),
                        ExRateDraftBizStatusEnum.ARRIVAL_CONFIRM.getValue()
                ).contains(bizStatus);
                break;
            case "fbd_suretybill":
                validBizStatus = Arrays.asList(
                        ExRateDraftBizStatusEnum.SURETY_DONE.getValue(),
                        ExRateDraftBizStatusEnum.SURETY_PART.getValue()
                ).contains(bizStatus);
                break;
            default:
                break;
        }
        // The message names no field or status; it is added once per row whose status is not
        // allowed.
        if (!validBizStatus) {
            this.addErrorMessage(
                    data,
                    String.format(ResManager.loadKDString("业务状态不符。",
                                    "ExRateDraftSaveValidator_16",
                                    "tmc-mrm-business",
                                    new Object[0]),
                            dynamicObject.getString("billno")
                    )
            );
        }
    }

    /**
     * 根据单据类型清空非必录字段
     *
     * @param data
     */
    private void clearImportFieldsByBillType(DynamicObject data) {
        // Runs only on import. It sets the fields that do not apply to the row's bill type to
        // null, so the following checks see those fields as empty.
        OperateOption option = this.validateContext.getOption();
        Boolean importtag = option.containsVariable("importtag_of_datasource") ? Boolean.valueOf(option.getVariableValue("importtag_of_datasource")) : Boolean.FALSE;
        if (!importtag) {
            return;
        }
        String billtype = data.getDynamicObject("billtype").getString("number");
        // The switch has no default case, so rows of unlisted bill types keep all their fields.
        // clearCounterParty still runs for them.
        switch (billtype) {
            case "tm_forex_swaps":
            case "tm_forex_options":
            case "tm_forex_forward":
            case "tm_forex":
                // Forex rows lose bizstatus, bank fields, the interest date and the interest
                // cash-flow entry.
                this.clearField(data, "bizstatus", "bankaccount", "bank", "interestdate", "incashflowtentry");
                break;
            // 银行对账单、内部账户余额
            case "bei_bankbalance":
            case "ifm_accountbalance":
                // Balance rows keep bankaccount, counterpartytype and counterparty, which
                // validateByType then requires.
                this.clearField(data,
                        "bizstatus",
                        "counterpartytext",
                        "contracttype",
                        "interestdate",
                        "enddate",
                        "ratetype",
                        "fxcurrencydirect",
                        "swapdir",
                        "incashflowtentry"
                );
                break;
            case "lc_present":
            case "lc_arrival":
            case "lc_receipt":
            case "lc_lettercredit":
            case "ar_finarbill":
            case "ap_finapbill":
                // The letter-of-credit and receivable/payable types keep bizstatus and enddate, so
                // status and due-date checks still apply to them.
                this.clearField(data,
                        "bankaccount",
                        "bank",
                        "contracttype",
                        "interestdate",
                        "ratetype",
                        "fxcurrencydirect",
                        "swapdir",
                        "incashflowtentry"
                );
                break;
            case "cim_noticedeposit":
                // Notice deposits also lose enddate. The other deposit and loan types keep it.
                this.clearField(data, "bankaccount", "bank", "contracttype", "fxcurrencydirect", "swapdir", "enddate");
                break;
            case "cfm_loanbill_e_l":
            case "cfm_loanbill_b_l":
            case "cim_invest_loanbill":
            case "cim_deposit":
            case "cim_finsubscribe":
            case "fbd_suretybill":
                this.clearField(data, "bankaccount", "bank", "contracttype", "fxcurrencydirect", "swapdir");
                break;
            case "cfm_loanbill_bond":
                // Bond loan bills lose every counterparty field as well. clearCounterParty then
                // finds the type empty and clears the counterparty fields again, which has no
                // further effect.
                this.clearField(data, "counterpartytype", "counterparty", "counterpartytext", "bankaccount", "bank", "contracttype", "fxcurrencydirect", "swapdir");
                break;
        }
        // 对方类型为空时清空对方
        this.clearCounterParty(data);
    }

    /**
     * 清空对方
     */
    private void clearCounterParty(DynamicObject data) {
        // Runs for every imported row, so a counterparty or counterparty text never stays without
        // a counterparty type.
        if (EmptyUtil.isEmpty(data.get("counterpartytype"))) {
            this.clearField(data, "counterparty", "counterpartytext");
        }
    }

    /**
     * 清空字段
     */
    private void clearField(DynamicObject data, String... fields) {
        for (String field : fields) {
            // Each listed field is set to null on the entity itself. The caller sees the change,
            // and it is saved if the row passes.
            data.set(field, null);
        }
    }

    /**
     * 清除时分秒
     *
     * @param data
     */
    private void truncateDate(DynamicObject data) {
        // 本金现金流日期
        DynamicObjectCollection capcashflowentry = data.getDynamicObjectCollection("capcashflowentry");
        // Truncates the principal and interest cash-flow dates and the header start, due and
        // interest dates to the day, using DateUtils.truncateDate. It runs on every save, not only
        // on import, and before the date checks, so those checks compare whole days.
        if (!EmptyUtil.isEmpty(capcashflowentry)) {
            capcashflowentry.forEach(
                    capcashflow -> {
                        capcashflow.set("capdate", DateUtils.truncateDate(capcashflow.getDate("capdate")));
                    }
            );
        }
        // 利息现金流日期
        DynamicObjectCollection incashflowentry = data.getDynamicObjectCollection("incashflowtentry");
        if (!EmptyUtil.isEmpty(incashflowentry)) {
            incashflowentry.forEach(
                    incashflow -> {
                        // The header dates are truncated after the entries and are written back
                        // whether or not they are set.
                        incashflow.set("indate", DateUtils.truncateDate(incashflow.getDate("indate")));
                    }
            );
        }

        // 开始日期
        data.set("startdate", DateUtils.truncateDate(data.getDate("startdate")));
        // 到期日期
        data.set("enddate", DateUtils.truncateDate(data.getDate("enddate")));
        // 结息日
        data.set("interestdate", DateUtils.truncateDate(data.getDate("interestdate")));
    }

    /**
     * 对手类型校验
     * 当单据类型为银行对账单时，交易对手类型只能为金融机构，单据类型为内部账户余额时，交易对手类型只能为法人组织
     */
    private boolean validateBalanceCounterpartyType(ExtendedDataEntity data) {
        // Called only for the two balance types.
        DynamicObject dynamicObject = data.getDataEntity();
        String billTypeNumber = dynamicObject.getDynamicObject("billtype").getString("number");
        String counterpartyType = dynamicObject.getString("counterpartytype");
        // A bank statement needs the financial-institution counterparty type, and an internal
        // account balance needs the organisation type. Any other value, including an empty one,
        // fails.
        if (("bei_bankbalance".equals(billTypeNumber)
                && !CounterPartyTypeEnum.BD_FINORGINFO.getValue().equals(counterpartyType))
                || ("ifm_accountbalance".equals(billTypeNumber)
                && !CounterPartyTypeEnum.BOS_ORG.getValue().equals(counterpartyType))) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString("交易对手类型不符。",
                            "ExRateDraftSaveValidator_19",
                            "tmc-mrm-business", new Object[0]),
                    dynamicObject.getString("billno")));
            // Returning false makes validateByType stop before it requires the counterparty or
            // runs the account checks.
            return false;
        }
        return true;
    }
}
