/*
 * Three ways of choosing currencies for an exchange-rate scenario, with checks for two of them.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 汇率情景推演方式
 */
public enum ExScenarioMethodEnum {
    DEFINE("define"), // 自定义
    RANK("rank"), // 净敞口排名靠前币种
    UNIFORM("uniform"); // 全部币种统一

    private final String value;

    ExScenarioMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares from the constant side, so a null or unknown value gives false instead of throwing.
     */
    public static boolean isDefine(String value) {
        return DEFINE.value.equals(value);
    }

    public static boolean isRank(String value) {
        return RANK.value.equals(value);
    }
}
