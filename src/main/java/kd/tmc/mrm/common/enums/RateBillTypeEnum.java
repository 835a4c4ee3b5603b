/*
 * Six interest-bearing bill types whose value prefix marks the side: cfm_ for financing and cim_
 * for investment. Each side check needs both the prefix and membership in this enum.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 利率业务单据类型：融资类（cfm_）、投资类（cim_）
 */
public enum RateBillTypeEnum {
    CFM_LOANBILL_E_L("cfm_loanbill_e_l"), // 企业借款
    CFM_LOANBILL_B_L("cfm_loanbill_b_l"), // 银行借款
    CFM_LOANBILL_BOND("cfm_loanbill_bond"), // 债券发行
    CIM_DEPOSIT("cim_deposit"), // 定期存款
    CIM_NOTICEDEPOSIT("cim_noticedeposit"), // 通知存款
    CIM_FINSUBSCRIBE("cim_finsubscribe"); // 理财申购

    private final String value;

    RateBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Example: cfm_loanbill_bond gives true, cim_deposit fails the prefix, a cfm_ string not
     * listed fails the membership check, and null gives false before reaching it.
     */
    public static boolean isCfmBIllType(String value) {
        return value != null && value.startsWith("cfm_") && isRateBillType(value);
    }

    public static boolean isCimBIllType(String value) {
        return value != null && value.startsWith("cim_") && isRateBillType(value);
    }

    public static boolean isFinsubscribeBIllType(String value) {
        return CIM_FINSUBSCRIBE.value.equals(value);
    }

    /**
     * Linear scan over all six values; used only by the two side checks.
     */
    private static boolean isRateBillType(String value) {
        for (RateBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
