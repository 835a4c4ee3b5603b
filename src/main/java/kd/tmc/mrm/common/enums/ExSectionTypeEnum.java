/*
 * Three fluctuation interval kinds for exchange-rate scenarios, each held as its stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 汇率情景波动区间类型
 */
public enum ExSectionTypeEnum {
    MUTIL_SECTION("mutilsection"), // 缺口区间段
    SINGLE_SECTION("singlesection"), // 单期限
    NO_SECTION("nosection"); // 非期限

    private final String value;

    ExSectionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the stored string mutilsection, and null gives false;
     * isSingleSection below works the same way.
     */
    public static boolean isMutilSection(String value) {
        return MUTIL_SECTION.value.equals(value);
    }

    public static boolean isSingleSection(String value) {
        return SINGLE_SECTION.value.equals(value);
    }
}
