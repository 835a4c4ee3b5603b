// Stand-in for the treasury base layer's repayment plan engine: the principal schedule of a loan.
package kd.tmc.fbp.service.inst.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanRequest;
import kd.tmc.fbp.common.util.TcDateUtils;

public class RepayPlanCallStragety {

    /**
     * At maturity: the whole amount on the expiry date. Instalments: one repayment every
     * repaycycle months of the repayment scheme from the loan date, the last on the expiry date,
     * equal amounts rounded to the currency's precision with the remainder in the last. No dates,
     * no plan.
     */
    public List<PlanCallResult> callPlan(RepayPlanRequest request) {
        List<PlanCallResult> plans = new ArrayList<>();
        Date loanDate = request.getLoanDate();
        Date expireDate = request.getExpiredate();
        if (loanDate == null || expireDate == null || request.getLoanAmount() == null) {
            return plans;
        }
        List<Date> dates = new ArrayList<>();
        DynamicObject scheme = request.getRepayScheme();
        int cycle = scheme == null ? 0 : scheme.getInt("repaycycle");
        if (request.getRepayWay() == RepaymentWayEnum.instalment && cycle > 0) {
            for (int k = 1; ; k++) {
                Date date = TcDateUtils.getNextMonth(loanDate, k * cycle);
                if (!date.before(expireDate)) {
                    break;
                }
                dates.add(date);
            }
        }
        dates.add(expireDate);
        DynamicObject currency = request.getCurrency();
        int scale = currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
        BigDecimal each = request.getLoanAmount().divide(BigDecimal.valueOf(dates.size()), scale, RoundingMode.HALF_UP);
        BigDecimal rest = request.getLoanAmount();
        for (int i = 0; i < dates.size(); i++) {
            BigDecimal principle = i == dates.size() - 1 ? rest : each;
            plans.add(new PlanCallResult(dates.get(i), principle));
            rest = rest.subtract(principle);
        }
        return plans;
    }
}
