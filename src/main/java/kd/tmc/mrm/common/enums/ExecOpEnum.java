/*
 * Six draft operations, create, update and delete for interest-rate and exchange-rate drafts, with
 * checks for the two update operations.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 执行操作
 */
public enum ExecOpEnum {
    INRATEDRAFT_NEW("inratedraft_new"), // 新建利率底稿
    INRATEDRAFT_UPDATE("inratedraft_update"), // 更新利率底稿
    INRATEDRAFT_DELETE("inratedraft_delete"), // 删除利率底稿
    EXRATEDRAFT_NEW("exratedraft_new"), // 新建汇率底稿
    EXRATEDRAFT_UPDATE("exratedraft_update"), // 更新汇率底稿
    EXRATEDRAFT_DELETE("exratedraft_delete"); // 删除汇率底稿

    private final String value;

    ExecOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True only for the exact string exratedraft_update; null or any other operation gives false,
     * and isInratedraft_update below does the same for its own string.
     */
    public static boolean isExratedraft_update(String value) {
        return EXRATEDRAFT_UPDATE.value.equals(value);
    }

    public static boolean isInratedraft_update(String value) {
        return INRATEDRAFT_UPDATE.value.equals(value);
    }
}
