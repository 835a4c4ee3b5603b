/*
 * Two risk kinds recorded in draft logs, interest rate and exchange rate, each returning its
 * stored string from getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 底稿日志的风险类型
 */
public enum DraftLogTypeEnum {
    INRATE("inrate"), // 利率
    EXRATE("exrate"); // 汇率

    private final String value;

    DraftLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
