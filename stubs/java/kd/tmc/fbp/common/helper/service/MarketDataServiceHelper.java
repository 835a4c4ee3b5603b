// Stand-in for the treasury base layer's market data service: quotes from the stored forex quote tables (md_forex_quote).
package kd.tmc.fbp.common.helper.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public final class MarketDataServiceHelper {
    private MarketDataServiceHelper() {
    }

    /** The quote of the pair "A/B" in the table, else of "B/A"; null when neither is quoted. */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(Long forexQuoteId, String fxquote, Date date, Object option) {
        DynamicObject forexQuote = BusinessDataServiceHelper.loadSingle(forexQuoteId, "md_forex_quote");
        if (forexQuote == null) {
            return null;
        }
        String[] currencies = fxquote.split("/");
        String inverse = currencies.length == 2 ? currencies[1] + "/" + currencies[0] : null;
        DynamicObject inverseRow = null;
        for (DynamicObject row : forexQuote.getDynamicObjectCollection("entryentity")) {
            if (fxquote.equals(row.getString("fxquote"))) {
                return info(row);
            }
            if (inverseRow == null && inverse != null && inverse.equals(row.getString("fxquote"))) {
                inverseRow = row;
            }
        }
        return inverseRow == null ? null : info(inverseRow);
    }

    private static ForexQuoteInfo info(DynamicObject row) {
        return new ForexQuoteInfo(row.getString("fxquote"), row.getBigDecimal("buyprice"), row.getBigDecimal("sellprice"));
    }
}
