/*
 * Four interest rate kinds; InterestCalHelper maps a bill's ratetype string onto them and falls
 * back to FIXED for an unmatched value.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 利率类型
 */
public enum RateTypeEnum {
    FIXED("fixed"), // 固定利率
    FLOAT("float"), // 浮动利率
    AGREE("agree"), // 协议利率
    RANGE("range"); // 区间利率

    private final String value;

    RateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
