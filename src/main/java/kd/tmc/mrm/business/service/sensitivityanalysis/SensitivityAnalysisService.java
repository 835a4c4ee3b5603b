/*
 * Fills sensitivity-analysis detail rows from gap-analysis details and works out the interest
 * impact of a rate change for floating-rate rows. For each gap detail, analysis finds the
 * sensitivity object with the same subject and section index. It copies every gap row into a new
 * sensitivity row and converts the amount to the report currency through exChangeAmount when the
 * currencies differ. For qualifying rows it takes the before rate and bp shift from the scenario
 * simulation service and prices both rates over the gap-to-end period. A quote cache lives for one
 * analysis call and is shared with exChangeAmount, and pairs with no quote are added to the
 * caller's tipPairs set.
 */
package kd.tmc.mrm.business.service.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class SensitivityAnalysisService {
    /**
     * Only static methods, so instances are never needed.
     */
    private SensitivityAnalysisService() {
    }

    /**
     * Mutates senAnalysisDetails in place and adds to tipPairs; returns true when no row qualified
     * for the floating-rate calculation, false once any did.
     */
    public static boolean analysis(Set<String> tipPairs, Date draftTime, Date evaluateEndDate, Boolean isContains, DynamicObject[] gapAnalysisDetails, DynamicObject[] senAnalysisDetails, ScenarioSimulationService scenarioSimulationService, Long scenarioSimulationId, String scenarioType, DynamicObject reportCurrency, DynamicObject forexQuote) {
        //不存在浮动利率
        boolean isEmpty = true;
        // key 货币对，left 卖出价，right 买入价
        Map<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new HashMap<>();
        // Formatted once because the end date is the same for every row's condition text.
        String evaluateEndDateStr = TcDateUtils.formatString(evaluateEndDate, "yyyy-MM-dd");
        for (DynamicObject gapAnalysisDetail : gapAnalysisDetails) {
            // The first sensitivity object matching both subject primary key and sectionindex by
            // equals() is used; both subjects must be non-null or this throws.
            DynamicObject sensitivityObj = Arrays.stream(senAnalysisDetails)
                    .filter(o -> o.getDynamicObject("subject").getPkValue().equals(gapAnalysisDetail.getDynamicObject("subject").getPkValue())
                            && o.get("sectionindex").equals(gapAnalysisDetail.get("sectionindex")))
                    .findFirst().orElse(null);
            if (sensitivityObj == null) {
                throw new KDBizException("sensitivity obj is null");
            }
            // Set on every matched object, including those whose rows end up without before and
            // after amounts.
            sensitivityObj.set("scenariosimulationf7", scenarioSimulationId);
            DynamicObjectCollection entryEntity = gapAnalysisDetail.getDynamicObjectCollection("entryentity");
            for (DynamicObject gapAnalysisDetailRow : entryEntity) {
                // Rows are appended with addNew, so running this twice on the same objects would
                // leave duplicate rows.
                DynamicObjectCollection sensitivityEntryEntity = sensitivityObj.getDynamicObjectCollection("entryentity");
                DynamicObject sensitivityDetailRow = sensitivityEntryEntity.addNew();
                sensitivityDetailRow.set("draftdata", gapAnalysisDetailRow.get("draftdata"));
                sensitivityDetailRow.set("entrycurrency", gapAnalysisDetailRow.get("entrycurrency"));
                sensitivityDetailRow.set("capcashflowno", gapAnalysisDetailRow.get("capcashflowno"));
                sensitivityDetailRow.set("date", gapAnalysisDetailRow.get("date"));
                sensitivityDetailRow.set("nextdate", gapAnalysisDetailRow.get("nextdate"));
                sensitivityDetailRow.set("amount", gapAnalysisDetailRow.get("amount"));
                sensitivityDetailRow.set("ruledesc", gapAnalysisDetailRow.get("ruledesc"));
                BigDecimal gapAmount;
                // Converted amounts are rounded to 2 decimals; a row already in the report
                // currency keeps its original scale.
                if (!reportCurrency.getPkValue().equals(gapAnalysisDetailRow.getDynamicObject("entrycurrency").getPkValue())) {
                    gapAmount = exChangeAmount(tipPairs, forexQuoteCache, gapAnalysisDetailRow.getDynamicObject("entrycurrency").getString("number"), reportCurrency.getString("number"), forexQuote, gapAnalysisDetailRow.getBigDecimal("amount")).setScale(2, RoundingMode.HALF_UP);
                } else {
                    gapAmount = gapAnalysisDetailRow.getBigDecimal("amount");
                }
                // The sign comes from the row's gapamount, not from amount: the converted value is
                // negated whenever gapamount is below zero.
                if (gapAnalysisDetailRow.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) < 0) {
                    gapAmount = gapAmount.negate();
                }
                sensitivityDetailRow.set("gapamount",gapAmount);
                sensitivityDetailRow.set("datatype", gapAnalysisDetailRow.get("datatype"));
                sensitivityDetailRow.set("viewdraftdata", "view");
                Date gapDate = gapAnalysisDetailRow.getDate("gapdate");
                // draftdata must be present on every row, including non-floating ones, or this
                // throws.
                String rateType = gapAnalysisDetailRow.getDynamicObject("draftdata").getString("ratetype");
                // Only floating-rate rows get before and after amounts. The gap date must be
                // before the evaluation end date (or on it, with isContains) and must differ from
                // the draft time. Other rows keep only the copied fields.
                if (RateTypeEnum.FLOAT.getValue().equals(rateType)
                        && gapDate != null
                        && (isContains && gapDate.compareTo(evaluateEndDate) <= 0 || !isContains && gapDate.compareTo(evaluateEndDate) < 0)
                        && gapDate.compareTo(draftTime) != 0) {
                    // A gap date earlier than the draft time means the gap data is stale against
                    // the draft, so the whole analysis stops instead of pricing it.
                    if (gapDate.compareTo(draftTime) < 0) {
                        throw new KDBizException(ResManager.loadKDString("所选的“重定价缺口分析”对象里的“存续业务分析对象”已更新，请先重新进行缺口计算，再进行敏感性分析。", "SensitivityAnalysisService_8", "tmc-mrm-business", new Object[0]));
                    }
                    isEmpty = false;
                    DynamicObject referenceRate = gapAnalysisDetailRow.getDynamicObject("draftdata").getDynamicObject("referencerate");
                    // A missing reference rate passes a null id; the lookup uses the gap date with
                    // its time part truncated.
                    Map<String, Object> rateInfo = scenarioSimulationService.getRate(TcDateUtils.truncateDate(gapDate), referenceRate != null ? referenceRate.getLong("id") : null);
                    // Missing rate or bp values count as zero, so a row with neither gets zero
                    // before, after and change amounts.
                    BigDecimal beforeRate = rateInfo.get("before_rate") != null ? (BigDecimal) rateInfo.get("before_rate") : BigDecimal.ZERO;
                    BigDecimal bp = rateInfo.get("bp") != null ? (BigDecimal) rateInfo.get("bp") : BigDecimal.ZERO;

                    // Rates are in percent, so bp/100 gives percentage points: before 3.5 and bp
                    // 25 give 3.5 + 0.25 = 3.75.
                    BigDecimal afterRate = beforeRate.add(bp.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP));

                    String calcParam = String.format("Interest Period: From %s to %s", TcDateUtils.formatString(gapDate, "yyyy-MM-dd"), evaluateEndDateStr) + "; \n";
                    // 非利率变动场景时展示变动前后利率
                    if (!ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType)) {
                        calcParam += "Pre-Change Interest Rate:" + beforeRate.stripTrailingZeros().toPlainString() + "%; \n";
                        calcParam += "Post-Change Interest Rate:" + afterRate.stripTrailingZeros().toPlainString() + "%; \n";
                    }
                    calcParam += String.format("Interest Rate Change: %s basis points (bp)", bp.stripTrailingZeros().toPlainString()) + "; \n";
                    if (rateInfo.get("yield_curve") != null) {
                        calcParam += "Yield Curve:" + rateInfo.get("yield_curve") + "; \n";
                    }
                    if (rateInfo.get("ref_rate") != null) {
                        calcParam += "Reference Rate:" + rateInfo.get("ref_rate") + "; \n";
                    }
                    String basisStr = gapAnalysisDetailRow.getDynamicObject("draftdata").getString("basis");
                    // An empty basis falls back to Actual_360; a non-empty value must be an exact
                    // BasisEnum constant name or valueOf throws.
                    BasisEnum basis = EmptyUtil.isNoEmpty(basisStr) ? BasisEnum.valueOf(basisStr) : BasisEnum.Actual_360;
                    // Factor for the span from gapDate to evaluateEndDate under the chosen basis,
                    // used as the time multiplier in both amounts.
                    BigDecimal yrBasis = TermHelper.getBaseBasis(gapDate, evaluateEndDate, basis, null);

                    // Converted to decimals only after the condition text is built, so the text
                    // still shows percent values.
                    beforeRate = beforeRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
                    afterRate = afterRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
                    sensitivityDetailRow.set("condition", calcParam);
                    // Example: gapAmount 1,000,000, rates 0.035 and 0.0375, factor 0.5 give
                    // 17,500.00 before and 18,750.00 after.
                    BigDecimal beforeAmount = gapAmount.multiply(beforeRate).multiply(yrBasis);
                    BigDecimal afterAmount = gapAmount.multiply(afterRate).multiply(yrBasis);

                    // Rounding happens before the subtraction, so changeamt is exactly the
                    // difference of the two stored amounts (1,250.00 in the example).
                    beforeAmount = beforeAmount.setScale(2, RoundingMode.HALF_UP);
                    afterAmount = afterAmount.setScale(2, RoundingMode.HALF_UP);
                    sensitivityDetailRow.set("beforeamount", beforeAmount);
                    sensitivityDetailRow.set("afteramount", afterAmount);
                    sensitivityDetailRow.set("changeamt", afterAmount.subtract(beforeAmount));
                }
            }
        }
        return isEmpty;
    }

    /**
     * Converts amount from billCurrency to reportCurrency. It looks in the cache under the direct
     * pair and then the inverse pair, and otherwise fetches the direct pair from the given forex
     * quote.
     */
    private static BigDecimal exChangeAmount(Set<String> tipPairs, Map<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache, String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount) {
        String pair = billCurrency + "/" + reportCurrency;
        String inversePair = reportCurrency + "/" + billCurrency;
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;
        if (forexQuoteCache.containsKey(pair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(pair);
            fxQuote = pair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else if (forexQuoteCache.containsKey(inversePair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(inversePair);
            fxQuote = inversePair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else {
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"),
                    pair,
                    null, null);
            // With no quote, the pair is reported through tipPairs and cached as 1/1, so the
            // amount passes through unchanged now and on later hits.
            if (info == null) {
                tipPairs.add(pair);
                forexQuoteCache.put(pair, Pair.of(BigDecimal.ONE, BigDecimal.ONE));
                return amount;
            }
            fxQuote = info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();
            // Cached under the pair name the quote reports, which may be the inverse of the
            // requested pair; the inverse-key check above finds it either way.
            forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }
        // When the quote is reportCurrency/billCurrency the amount is divided by its sell price,
        // otherwise multiplied by the buy price; e.g. 100 at a CNY/USD sell price of 0.14 gives
        // 714.2857142857 CNY, and at a USD/CNY buy price of 7.1 gives 710.
        if (fxQuote.startsWith(reportCurrency)) {
            if (EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价【%1s】中货币对为【%2s】的卖出价为空，请检查。", "SensitivityAnalysisService_10", "tmc-mrm-business", new Object[0]),
                        forexQuote.get("number"), pair));
            }
            return amount.divide(sellPrice, 10, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(buyPrice);
        }
    }
}
