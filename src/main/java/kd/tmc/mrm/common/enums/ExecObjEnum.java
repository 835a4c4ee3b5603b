/*
 * Four execution targets, interest-rate or exchange-rate drafts and analysis objects, each
 * returning its stored string from getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 执行对象
 */
public enum ExecObjEnum {
    INRATE_DRAFT("inrate_draft"), // 利率底稿
    INRATE_ANALYSISOBJ("inrate_analysisobj"), // 利率分析对象
    EXRATE_DRAFT("exrate_draft"), // 汇率底稿
    EXRATE_ANALYSISOBJ("exrate_analysisobj"); // 汇率分析对象

    private final String value;

    ExecObjEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
