// Stand-in for the treasury base layer's bill status codes.
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
