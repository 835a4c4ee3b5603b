/*
 * Builds the default query filter used when pulling outstanding source bills into a draft. A
 * static table, filled once at class load, maps each source bill type to the business status
 * strings that count as outstanding. getDefQFilter joins an audited billstatus condition with that
 * status list and, where the type and entity differ, a billtype condition. After loading, the
 * table is only read.
 */
package kd.tmc.mrm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.mrm.common.enums.ExRateDraftBizStatusEnum;

/**
 * @Description 底稿取数默认过滤条件：各来源单据的存续业务
 */
public class DataGetDefFilterHelper {

    /**
     * 存续业务状态：来源单据类型 -> 业务状态（bizstatus），与底稿明细校验的业务状态一致
     */
    private static final Map<String, List<String>> BIZ_STATUS = new HashMap<>();

    static {
        // Each call assigns one status group to every listed type; types not listed here, such as
        // the balance types, have no entry.
        put(Arrays.asList("lc_receipt", "lc_lettercredit"), ExRateDraftBizStatusEnum.LC_DONE_REGISTER);
        put(Arrays.asList("cfm_loanbill_e_l", "cfm_loanbill_b_l"), ExRateDraftBizStatusEnum.CFM_DRAWED,
                ExRateDraftBizStatusEnum.CFM_PARTPAYMENT);
        put(Arrays.asList("cim_deposit", "cim_noticedeposit"), ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_DONE,
                ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_PART);
        put(Arrays.asList("ar_finarbill", "ap_finapbill"), ExRateDraftBizStatusEnum.UNSETTLE,
                ExRateDraftBizStatusEnum.PARTSETTLE);
        put(Arrays.asList("cim_invest_loanbill"), ExRateDraftBizStatusEnum.CIM_DRAWED,
                ExRateDraftBizStatusEnum.CIM_PARTPAYMENT);
        put(Arrays.asList("cim_finsubscribe"), ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_DONE,
                ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_PART);
        put(Arrays.asList("cfm_loanbill_bond"), ExRateDraftBizStatusEnum.BOND_DRAWED,
                ExRateDraftBizStatusEnum.BOND_PARTPAYMENT);
        put(Arrays.asList("lc_present"), ExRateDraftBizStatusEnum.PRESENT_REGISTER,
                ExRateDraftBizStatusEnum.PRESENT_CONFIRM);
        put(Arrays.asList("lc_arrival"), ExRateDraftBizStatusEnum.ARRIVAL_REGISTER,
                ExRateDraftBizStatusEnum.ARRIVAL_CONFIRM);
        put(Arrays.asList("fbd_suretybill"), ExRateDraftBizStatusEnum.SURETY_DONE, ExRateDraftBizStatusEnum.SURETY_PART);
    }

    /**
     * Builds the value list once and shares that same list object among all types of the group; a
     * type put twice keeps the later group.
     */
    private static void put(List<String> sourceTypes, ExRateDraftBizStatusEnum... statuses) {
        List<String> values = Arrays.stream(statuses).map(ExRateDraftBizStatusEnum::getValue)
                .collect(Collectors.toList());
        sourceTypes.forEach(type -> BIZ_STATUS.put(type, values));
    }

    /**
     * 默认过滤条件. Balances have none (null): their paginators pick the rows. Every other source
     * type takes its audited bills (billstatus), in its outstanding business statuses where it has
     * them (bizstatus), and only bills of its own type (billtype) where the source entity holds
     * several types, e.g. cfm_loanbill_e_l in cfm_loanbill. Never null for those types.
     */
    public static QFilter getDefQFilter(String sourceEntity, String sourceType) {
        if ("bei_bankbalance".equals(sourceType) || "ifm_accountbalance".equals(sourceType)) {
            return null;
        }
        QFilter filter = new QFilter("billstatus", "=", TcBillStatusEnum.AUDIT.getValue());
        // Example: cfm_loanbill_b_l yields billstatus audited plus bizstatus in the drawn and
        // part-repaid strings; a type absent from the table, or a null type, keeps only the
        // billstatus condition.
        List<String> statuses = BIZ_STATUS.get(sourceType);
        if (statuses != null) {
            filter.and("bizstatus", "in", statuses);
        }
        // If type and entity were both lc_present, no billtype condition would be added; a null
        // type also adds none.
        if (sourceType != null && !sourceType.equals(sourceEntity)) {
            filter.and("billtype", "=", sourceType);
        }
        return filter;
    }
}
