// Stand-in for the treasury base layer's repayment plan row: a repayment date and its principal.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class PlanCallResult {
    private Date bizDate;
    private final BigDecimal principle;

    public PlanCallResult(Date bizDate, BigDecimal principle) {
        this.bizDate = bizDate;
        this.principle = principle;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }
}
