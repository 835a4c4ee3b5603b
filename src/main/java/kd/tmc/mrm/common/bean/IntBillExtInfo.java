/*
 * Carries the result of one interest trial period: a payment date, a running interest total and
 * the ordered sub-period rows behind it. The outer object is created with its sequence and payment
 * date and then filled through addExtDetail, which appends a row and adds that row's amount to the
 * total. The nested class is a row fixed at construction. InterestCalHelper.callIntCashFlow
 * creates one outer object per payment date and numbers periods and rows from 1 by list size.
 */
package kd.tmc.mrm.common.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.mrm.common.enums.RateTypeEnum;

/**
 * @Description 利息试算结果：一期利息现金流及其按本金、利率变化拆分的计息明细
 */
public class IntBillExtInfo {
    private final int seq;
    private final Date bizDate;
    /**
     * Stays equal to the sum of the detail amounts only while every detail goes through
     * addExtDetail; getExtDetails returns the live list, so adding to it directly leaves this
     * total unchanged.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private final List<IntBillDetailExtInfo> extDetails = new ArrayList<>();

    public IntBillExtInfo(int seq, Date bizDate) {
        this.seq = seq;
        this.bizDate = bizDate;
    }

    public int getSeq() {
        return seq;
    }

    /** 付息日 */
    public Date getBizDate() {
        return bizDate;
    }

    /** The interest of the period: the sum of its details' amounts. */
    public BigDecimal getAmount() {
        return amount;
    }

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }

    public void addExtDetail(IntBillDetailExtInfo detail) {
        extDetails.add(detail);
        // Example: details of 1500.00 and 833.33 leave the total at 2333.33; a detail with a null
        // amount makes add throw after the row is already in the list.
        amount = amount.add(detail.getAmount());
    }

    /**
     * 计息明细：one sub-period with a constant balance and rate. The floating and tiered accrual
     * values are not part of the trial and stay empty.
     */
    public static class IntBillDetailExtInfo {
        private final int seq;
        private final Date beginDate;
        private final Date endDate;
        /**
         * Day count supplied by the caller; nothing here checks it against beginDate and endDate.
         */
        private final int days;
        private final BigDecimal principle;
        private final BigDecimal rate;
        private final BigDecimal amount;
        private final RateTypeEnum intType;

        public IntBillDetailExtInfo(int seq, Date beginDate, Date endDate, int days, BigDecimal principle,
                                    BigDecimal rate, BigDecimal amount, RateTypeEnum intType) {
            this.seq = seq;
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.days = days;
            this.principle = principle;
            this.rate = rate;
            this.amount = amount;
            this.intType = intType;
        }

        public int getSeq() {
            return seq;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public int getDays() {
            return days;
        }

        /** 计息本金 */
        public BigDecimal getPrinciple() {
            return principle;
        }

        /** 年利率(%) */
        public BigDecimal getRate() {
            return rate;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        /** 计息方式: the rate type the sub-period accrues by */
        public RateTypeEnum getIntType() {
            return intType;
        }

        /**
         * This getter and the six after it ignore the constructor arguments and always return
         * null.
         */
        public BigDecimal getFloatInt() {
            return null;
        }

        public BigDecimal getFloatRate() {
            return null;
        }

        public BigDecimal getLastTotalInt() {
            return null;
        }

        public BigDecimal getCurTotalInt() {
            return null;
        }

        public Date getBeginConfirmDate() {
            return null;
        }

        public Date getEndConfirmDate() {
            return null;
        }

        public Integer getConfirmDays() {
            return null;
        }
    }
}
