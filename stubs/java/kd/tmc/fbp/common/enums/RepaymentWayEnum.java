// Stand-in for the treasury base layer's repayment ways; the stored code is the constant name.
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    atmaturity, // 到期一次还本
    instalment // 按还款方案周期等额还本
}
