/*
 * Two change directions, up and down, each returning its stored string from getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 变动方向
 */
public enum UpOrDownEnum {
    UP("up"), // 上升
    DOWN("down"); // 下降

    private final String value;

    UpOrDownEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
