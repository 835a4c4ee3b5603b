/*
 * Two interest-rate scenario kinds, a rate change alone or a yield curve with changes, each
 * returning its stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 利率情景类型
 */
public enum ScenarioTypeEnum {
    INTEREST_CHANGE("interestchange"), // 利率变动
    INTEREST_AND_CHANGE("interestandchange"); // 收益率曲线及变动

    private final String value;

    ScenarioTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
