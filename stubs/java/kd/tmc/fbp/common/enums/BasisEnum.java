// Stand-in for the treasury base layer's day-count bases; the stored code is the constant name.
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_360, // 实际天数/360
    Actual_365, // 实际天数/365
    Actual_Actual, // 实际天数/实际年天数
    Thirty_360; // 30/360

    /** The basis stored under this code, or null for a blank or unknown code. */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.name().equals(value)) {
                return basis;
            }
        }
        return null;
    }
}
