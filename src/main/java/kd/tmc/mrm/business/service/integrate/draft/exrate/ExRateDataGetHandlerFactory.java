/*
 * Chooses the exchange-rate data handler for a draft configuration from its source type. Several
 * loan, deposit and forex entity names share one handler per group, and any other type goes to the
 * BOTP default handler. Each call builds a new handler instance.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate;

import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetAcctBal;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetBotpDefault;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetDeposit;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetForex;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetHandler;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetInnerAcctBal;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetLoan;
import kd.tmc.mrm.common.entry.DraftCfgEntry;

/**
 * <h3>汇率数据获取器工厂</h3>
 */
public class ExRateDataGetHandlerFactory {

    public static ExRateDataGetHandler createDraftDataGetHandler(DraftCfgEntry cfg) {

        ExRateDataGetHandler handler;
        switch (cfg.getSourceType()) {
            case "cfm_loanbill_e_l":
            case "cim_invest_loanbill":
            case "cfm_loanbill_b_l":
            case "cfm_loanbill_bond":
                handler = new ExRateDataGetLoan();
                break;
            // These two balance types match the special cases in IdPaginator.createPaginatorBy,
            // which gives them their own paginators.
            case "bei_bankbalance":
                handler = new ExRateDataGetAcctBal();
                break;
            case "ifm_accountbalance":
                handler = new ExRateDataGetInnerAcctBal();
                break;
            case "cim_deposit":
            case "cim_noticedeposit":
                handler = new ExRateDataGetDeposit();
                break;
            case "tm_forex":
            case "tm_forex_forward":
            case "tm_forex_options":
            case "tm_forex_swaps":
                handler = new ExRateDataGetForex();
                break;
            // Any source type not listed above lands here, so a new entity type silently gets the
            // BOTP default handler unless a case is added for it.
            default:
                handler = new ExRateDataGetBotpDefault();
                break;
        }

        return handler;
    }

}
