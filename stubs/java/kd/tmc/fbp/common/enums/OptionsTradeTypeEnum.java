// Stand-in for the treasury base layer's option types; the stored code is the constant name.
package kd.tmc.fbp.common.enums;

public enum OptionsTradeTypeEnum {
    call, // 看涨
    put; // 看跌

    public String getValue() {
        return name();
    }
}
