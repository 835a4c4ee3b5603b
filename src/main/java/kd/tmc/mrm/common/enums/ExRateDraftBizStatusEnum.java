/*
 * Nineteen bizstatus strings marking a source bill as still outstanding, each returned by
 * getValue. DataGetDefFilterHelper groups them per source bill type, one status for the
 * letter-of-credit types and two for every other type, and turns each group into a bizstatus in
 * condition.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 汇率底稿业务状态：各来源单据的存续状态
 */
public enum ExRateDraftBizStatusEnum {
    /**
     * Only these value strings are matched against the stored bizstatus, case-sensitively, so
     * changing one changes which bills the default filter returns.
     */
    LC_DONE_REGISTER("lc_done_register"), // 已登记
    CFM_DRAWED("cfm_drawed"), // 已提款
    CFM_PARTPAYMENT("cfm_partpayment"), // 部分还款
    DEPOSIT_SUBSCRIBE_DONE("deposit_subscribe_done"), // 已存入
    DEPOSIT_SUBSCRIBE_PART("deposit_subscribe_part"), // 部分支取
    UNSETTLE("unsettle"), // 未结算
    PARTSETTLE("partsettle"), // 部分结算
    CIM_DRAWED("cim_drawed"), // 已放款
    CIM_PARTPAYMENT("cim_partpayment"), // 部分收款
    FIN_SUBSCRIBE_DONE("fin_subscribe_done"), // 已申购
    FIN_SUBSCRIBE_PART("fin_subscribe_part"), // 部分赎回
    BOND_DRAWED("bond_drawed"), // 已发行
    BOND_PARTPAYMENT("bond_partpayment"), // 部分兑付
    PRESENT_REGISTER("present_register"), // 交单登记
    PRESENT_CONFIRM("present_confirm"), // 交单确认
    ARRIVAL_REGISTER("arrival_register"), // 到单登记
    ARRIVAL_CONFIRM("arrival_confirm"), // 到单确认
    SURETY_DONE("surety_done"), // 已担保
    SURETY_PART("surety_part"); // 部分解除

    private final String value;

    ExRateDraftBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
