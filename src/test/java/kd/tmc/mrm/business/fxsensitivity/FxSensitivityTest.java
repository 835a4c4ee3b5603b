/*
 * Drives the exchange-rate sensitivity bill through its save operation, its report command and the
 * analysis model directly, all on one fixture store. saved runs the save on bill 90 and fails the
 * test on a non-zero exit. details turns each stored detail into one sorted line of ten fields,
 * and flows lists the cash flows the model's drill-down returns. The expected amounts follow from
 * USD at 7 and EUR at 8, and the simulated rates give the two pl and balance columns.
 */
package kd.tmc.mrm.business.fxsensitivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.HostFixture;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;

class FxSensitivityTest {

    /**
     * The host separates output lines with this, so multi-line expectations are built with it.
     */
    private static final String N = System.lineSeparator();
    /**
     * Fixed when the class loads, so every day() call in a run uses the same base date.
     */
    private static final Date TODAY = DateUtils.getCurrentDate();

    /**
     * Formats today plus the given number of days as yyyy-MM-dd, the form the report prints for
     * cash flow dates.
     */
    private static String day(int days) {
        return TcDateUtils.formatString(TcDateUtils.getNextDay(TODAY, days), "yyyy-MM-dd");
    }

    private static HostFixture saved() {
        HostFixture host = HostFixture.of("stores/fxsensitivity/store.json");
        // op takes the entity, the operation and comma-separated bill ids. The output is passed as
        // the assertion message, so a failure shows the error text.
        String out = host.run("op", "mrm_exrate_sensitivity", "save", "90");
        assertEquals(0, host.code(), out);
        return host;
    }

    @Test
    void saveComputesTheDetailsPerOrgCurrencyAndDirectionWithSumRowsAndReplacesTheOldOnes() {
        HostFixture host = saved();
        Map<String, Object> bill = host.record("mrm_exrate_sensitivity", 90L);
        // Save copies the times of the quote, the analysis object and the scenario simulation into
        // the bill.
        assertEquals(Arrays.asList("2025-01-05 10:00:00", "2025-01-06 10:00:00", "2025-01-07 10:00:00"), Arrays.asList(
                bill.get("forexquotetime"), bill.get("currentanalysisobjtime"), bill.get("scenariosimulationtime")).stream()
                .map(time -> TcDateUtils.formatString((Date) time, "yyyy-MM-dd HH:mm:ss")).collect(Collectors.toList()));
        // USD at the quote's 7, EUR at 1/0.125 of the inverse quote; flows before the draft date and
        // CNY are left out, the forward's sell is an outflow; pl and balance per simulation (USD
        // 6.9/7.3, EUR 8.2/7.8); the sum row adds both directions or copies the only one.
        List<String> expected = Arrays.asList(
                "10 2 in 7 105 735 -10.5 31.5 724.5 766.5",
                "10 2 out 7 -254 -1778 25.4 -76.2 -1752.6 -1854.2",
                "10 2 sum 7 -149 -1043 14.9 -44.7 -1028.1 -1087.7",
                "10 3 in 8 100 800 20 -20 820 780",
                "10 3 sum 8 100 800 20 -20 820 780",
                "11 2 in 7 30 210 -3 9 207 219",
                "11 2 sum 7 30 210 -3 9 207 219");
        assertEquals(expected, details(host));
        // A second save replaces the details (the stored one of an earlier save is gone too).
        host.run("op", "mrm_exrate_sensitivity", "save", "90");
        assertEquals(expected, details(host));
        // This counts every detail record, not only bill 90's, so exactly seven exist and nothing
        // is left beside them.
        assertEquals(7, host.records("mrm_exrate_sens_detail").size());

        // One model analysed twice, as the save builds it, keeps one run's details.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(90L, "mrm_exrate_sensitivity");
        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(stored.getDynamicObject("forexquote"),
                stored.getDynamicObject("currentanalysisobj"), stored.getDynamicObject("subjectsystem"), stored.getDynamicObject("sectioncfg"),
                stored.getDynamicObject("basecurrency"), 300L);
        model.analysis("mrm");
        model.analysis("mrm");
        assertEquals(7, model.getGapAnalysisDetails().size());
    }

    private static List<String> details(HostFixture host) {
        // While mapping, peek asserts that each detail has source bill 90 and base currency 1.
        // Stripping trailing zeros lets 7.00 print as 7, and sorting removes any dependence on
        // storage order.
        return host.records("mrm_exrate_sens_detail").stream()
                .peek(d -> assertEquals(Arrays.asList(90L, 1L), Arrays.asList(d.get("srcbillid"), d.get("basecurrency"))))
                .map(d -> Arrays.asList("org", "cashflowcurrency", "inorout", "exrate", "gapamount", "reportgapamount",
                        "pl1", "pl2", "balance1", "balance2").stream().map(d::get)
                        .map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v))
                        .collect(Collectors.joining(" ")))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void saveIsRefusedForEmptyFieldsAnOrgWithoutBaseCurrencyAndAPairWithoutQuote() {
        HostFixture host = HostFixture.of("stores/fxsensitivity/store.json");
        // Bills 91 and 93 are refused. Each message is prefixed by entity, id and bill number and
        // covers an empty required field or, for 91, an org without a base currency.
        String out = host.run("op", "mrm_exrate_sensitivity", "save", "91,93");
        assertEquals("mrm_exrate_sensitivity 91 (SE91): 请按要求填写“分析名称”。" + N
                + "mrm_exrate_sensitivity 91 (SE91): ”分部”分析主体无法找到对应的本位币，请先维护本位币。" + N
                + "mrm_exrate_sensitivity 91 (SE91): 请按要求填写“汇率缺口”。" + N
                + "mrm_exrate_sensitivity 91 (SE91): 请按要求填写“汇率报价”。" + N
                + "mrm_exrate_sensitivity 93 (SE93): 请按要求填写“科目体系”。" + N
                + "mrm_exrate_sensitivity 93 (SE93): 请按要求填写“区间段配置”。" + N
                + "mrm_exrate_sensitivity 93 (SE93): 请按要求填写“当期分析起点”。" + N, out);

        // Bill 92's EUR/CNY pair has no quote method in FQ2, so save exits with 1. The one detail
        // already in the store survives.
        out = host.run("op", "mrm_exrate_sensitivity", "save", "92");
        assertEquals(1, host.code());
        assertTrue(out.contains("error: 货币对“EUR/CNY”在外汇报价“FQ2”中未设置报价方式，请设置报价方式来获取当前汇率。"), out);
        assertEquals(1, host.records("mrm_exrate_sens_detail").size());
    }

    @Test
    void reportTakesTheRateOfTheSavedDetailAndDrillsDownToEachCashFlow() {
        // Worked: the stored detail gives 100 × 8.5 = 850. Its pl is 100 × (8.2 − 8.5) = −30 and
        // 100 × (7.8 − 8.5) = −70.
        HostFixture host = HostFixture.of("stores/fxsensitivity/store.json");
        // Before the save: EUR at the rate the earlier save stored (8.5), not the quote's 8; USD has no detail.
        assertEquals("section: 0D-30D | 30D-90D | >90D" + N
                + ">90D in: rate 8.5 | gap 100.00 | converted 850.00 | pl -30.00, -70.00" + N,
                host.run("exrate-sensitivity-report", "90", "3"));
        // With no stored USD detail, the report refuses with the data-changed error.
        assertTrue(host.run("exrate-sensitivity-report", "90", "2").contains("error: 数据发生变动，请关闭当前页面。"));

        // After saving, EUR is at 8, so pl becomes 100 × (8.2 − 8) = 20 and −20.
        host.run("op", "mrm_exrate_sensitivity", "save", "90");
        assertTrue(host.run("exrate-sensitivity-report", "90", "3").contains(">90D in: rate 8 | gap 100.00 | converted 800.00 | pl 20.00, -20.00"));
        // USD over both orgs, per section and direction.
        assertEquals("section: 0D-30D | 30D-90D | >90D" + N
                + "0D-30D in: rate 7 | gap 135.00 | converted 945.00 | pl -13.50, 40.50" + N
                + "0D-30D out: rate 7 | gap -50.00 | converted -350.00 | pl 5.00, -15.00" + N
                + "30D-90D out: rate 7 | gap -200.00 | converted -1400.00 | pl 20.00, -60.00" + N
                + ">90D out: rate 7 | gap -4.00 | converted -28.00 | pl 0.40, -1.20" + N,
                host.run("exrate-sensitivity-report", "90", "2"));
        // Org 10's USD flows under the second simulation (7.3).
        assertEquals("section: 0D-30D | 30D-90D | >90D" + N
                + "0D-30D in 201 cap2 " + day(10) + ": amount 100.00 | rate 7 | simulated 7.3 | gap 100.00 | converted 700.00 | pl 30.00" + N
                + "0D-30D in 201 in1 " + day(10) + ": amount 5.00 | rate 7 | simulated 7.3 | gap 5.00 | converted 35.00 | pl 1.50" + N
                + "0D-30D out 203 cap1 " + day(20) + ": amount 50.00 | rate 7 | simulated 7.3 | gap -50.00 | converted -350.00 | pl -15.00" + N
                + "30D-90D out 202 cap1 " + day(60) + ": amount 200.00 | rate 7 | simulated 7.3 | gap -200.00 | converted -1400.00 | pl -60.00" + N
                + ">90D out 202 in1 null: amount 4.00 | rate 7 | simulated 7.3 | gap -4.00 | converted -28.00 | pl -1.20" + N,
                host.run("exrate-sensitivity-report", "90", "2", "10", "2"));
    }

    @Test
    void drillDownNarrowsByDirectionDateRangeAmountsAndSource() {
        // Called for its save; the returned host is not needed.
        saved();
        Map<String, Object> params = new HashMap<>();
        params.put("startDate", TcDateUtils.getNextDay(TODAY, 15));
        // A start date alone narrows nothing.
        assertEquals("201cap2,201in1,202cap1,202in1,203cap1", flows(params));
        // Start day 15, end day 70 and direction out leave only the flows on days 20 and 60. The
        // day-10 inflows and the undated 202in1 drop out.
        params.put("endDate", TcDateUtils.getNextDay(TODAY, 70));
        params.put("gapDirect", "out");
        assertEquals("202cap1,203cap1", flows(params));
        params.clear();
        // The bounds are inclusive, so 201cap2 (100) and 203cap1 (50) remain, while 5, 200 and 4
        // drop out.
        params.put("minAmount", new BigDecimal("10"));
        params.put("maxAmount", new BigDecimal("100"));
        assertEquals("201cap2,203cap1", flows(params));
        params.clear();
        // bizDataSource takes a comma list, and only 203cap1 comes from import or api.
        params.put("bizDataSource", "import,api");
        assertEquals("203cap1", flows(params));
    }

    /**
     * Each drill-down row is keyed as bill, type and number, such as 201cap2. The keys are sorted
     * so the order of the model's result does not matter.
     */
    private static String flows(Map<String, Object> params) {
        List<String> flows = new ArrayList<>();
        new ExRateSensitivityAnalysisModel(90L, 2L).analysis(10L, 2L, 1, params)
                .forEach(row -> flows.add(row.getLong("bill") + row.getString("type") + row.getInteger("no")));
        return flows.stream().sorted().collect(Collectors.joining(","));
    }
}
