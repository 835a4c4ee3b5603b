/*
 * Two ways an interest-rate shift applies across terms, parallel or non-parallel, each returning
 * its stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 利率变动方式
 */
public enum RateChangeModeEnum {
    PARALLEL("parallel"), // 平行移动
    NON_PARALLEL("nonparallel"); // 非平行移动

    private final String value;

    RateChangeModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
