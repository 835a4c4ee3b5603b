/*
 * Chooses the handler from the configured source type. Bank balances and inner account balances
 * get their own subclasses; any other type gets the base handler. The handler is returned without
 * a context, so callers must still call initContext.
 */
package kd.tmc.mrm.business.service.integrate.draft.intrate;

import kd.tmc.mrm.common.entry.DraftCfgEntry;

/**
 * @description 下推工厂
 */
public class IntRateDataGetHandlerFactory {

    public static IntRateDataGetHandler createDraftDataGetHandler(DraftCfgEntry cfg) {
        
        String sourceType = cfg.getSourceType();
        IntRateDataGetHandler handler;
        // A null source type makes this String switch throw NullPointerException.
        switch (sourceType) {
            case "bei_bankbalance":
                handler = new IntRateDataGetAcctBal();
                break;
            case "ifm_accountbalance":
                handler = new IntRateDataGetInnerAcctBal();
                break;
            default:
                handler = new IntRateDataGetHandler();
                break;
        }

        return handler;
    }
}
