// Stand-in for the treasury base layer's trade directions; the stored code is the constant name.
package kd.tmc.fbp.common.enums;

public enum TradeDirectionEnum {
    buy, // 买入
    sell; // 卖出

    public String getValue() {
        return name();
    }
}
