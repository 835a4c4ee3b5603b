/*
 * Two forms of an exchange-rate simulation, a percentage change or an absolute rate; isPercent is
 * a null-tolerant exact match on the stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 汇率模拟形式
 */
public enum ExSimulateFormEnum {
    PERCENT("percent"), // 百分比
    ABSOLUTE("absolute"); // 汇率值

    private final String value;

    ExSimulateFormEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPercent(String value) {
        return PERCENT.value.equals(value);
    }
}
