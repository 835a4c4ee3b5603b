/*
 * Two analysis object kinds, existing and future business, each returning through getValue the
 * lower-case string it stands for.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 分析对象类型：存续业务、未来业务
 */
public enum AnalysisObjTypeEnum {
    CURRENT("current"), // 存续业务
    FUTURE("future"); // 未来业务

    private final String value;

    AnalysisObjTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
