// Stand-in for the treasury base layer's curve instrument types; the stored code is the constant name.
package kd.tmc.fbp.common.enums;

public enum TradeToolEnum {
    Deposit, // 拆借/存款
    Future, // 利率期货
    Bond // 债券
}
