/*
 * Two draft states, running and finished, each returning its stored string from getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 底稿状态
 */
public enum DraftStatusEnum {
    RUNNING("running"), // 执行中
    FINISH("finish"); // 已完成

    private final String value;

    DraftStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
