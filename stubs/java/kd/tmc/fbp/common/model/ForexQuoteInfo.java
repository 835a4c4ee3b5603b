// Stand-in for the treasury base layer's forex quote result: the pair quoted and its buy and sell prices.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class ForexQuoteInfo {
    private final String fxquote;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;

    public ForexQuoteInfo(String fxquote, BigDecimal buyPrice, BigDecimal sellPrice) {
        this.fxquote = fxquote;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
    }

    public String getFxquote() {
        return fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }
}
