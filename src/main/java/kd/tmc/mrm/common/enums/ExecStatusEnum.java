/*
 * Six execution states from initial through executing to an outcome; only done and failed have
 * checks.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 执行状态
 */
public enum ExecStatusEnum {
    INIT("init"), // 初始化
    EXECUTING("executing"), // 执行中
    DONE("done"), // 完成
    SUCCESSFUL("successful"), // 成功
    PARTIALSUCCESS("partialsuccess"), // 部分成功
    FAILED("failed"); // 失败

    private final String value;

    ExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact match on the stored string, so a null status gives false; successful and
     * partialsuccess do not count as done here.
     */
    public static boolean isDone(String value) {
        return DONE.value.equals(value);
    }

    public static boolean isFailed(String value) {
        return FAILED.value.equals(value);
    }
}
