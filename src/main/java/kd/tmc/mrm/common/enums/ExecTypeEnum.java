package kd.tmc.mrm.common.enums;

/**
 * @Description 执行类型：自动、手动、更新已有底稿
 */
public enum ExecTypeEnum {
    AUTO("auto"), // 自动
    MANUAL("manual"), // 手动
    UPDATE("update"); // 更新

    private final String value;

    ExecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The constant with this value, or null for an unknown value. */
    public static ExecTypeEnum getByValue(String value) {
        for (ExecTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isUpdate(String value) {
        return UPDATE.value.equals(value);
    }
}
