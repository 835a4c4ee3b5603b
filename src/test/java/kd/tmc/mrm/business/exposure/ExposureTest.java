package kd.tmc.mrm.business.exposure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.HostFixture;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;

class ExposureTest {

    private static final Date TODAY = DateUtils.getCurrentDate();
    private static final BigDecimal LEGAL = new BigDecimal("6.5");

    private static HostFixture savedScenarios() {
        HostFixture host = HostFixture.of("stores/exposure/exposure.json");
        assertTrue(host.run("op", "mrm_ex_scenario_sim", "save", host.file("stores/exposure/scenarios-ok.json"))
                .contains("added mrm_ex_scenario_sim: [301, 302, 303, 304]"));
        return host;
    }

    /** The simulated rates of a stored scenario, drawn up from today, for a currency on today+days (null: no date). */
    private static String rates(long scenario, long currency, Integer days) {
        Date date = days == null ? null : TcDateUtils.getNextDay(TODAY, days);
        return new ExScenarioSimulationService(scenario, TODAY).getSimulateExRateList(currency, date, LEGAL).stream()
                .map(rate -> rate.stripTrailingZeros().toPlainString()).collect(Collectors.joining(","));
    }

    @Test
    void fxScenariosSaveAuditedAndBadRatesSectionsRanksAndUsedScenariosAreRefused() {
        HostFixture host = savedScenarios();
        for (long id = 301; id <= 304; id++) {
            assertEquals("C", host.record("mrm_ex_scenario_sim", id).get("status"));
        }

        String out = host.run("op", "mrm_ex_scenario_sim", "save", host.file("stores/exposure/scenarios-bad.json"));
        assertTrue(out.contains("(B1): 模拟汇率分录第1行的模拟汇率要大于0。"), out);
        assertTrue(out.contains("(B2): >1M区间段的模拟汇率分录第1行的模拟汇率要大于等于-100且小于等于100。"), out);
        assertTrue(out.contains("(B3): 净敞口排名靠前币种数不能为空。"), out);
        assertTrue(out.contains("(B4): 至少设置2个缺口区间段。"), out);
        assertTrue(out.contains("(X9): 已被敏感性分析单据引用，不能修改。"), out);
        assertEquals(6, host.records("mrm_ex_scenario_sim").size());
        List<?> rows = (List<?>) host.record("mrm_ex_scenario_sim", 309L).get("simulateentry");
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) ((Map<?, ?>) rows.get(0)).get("simulateexrate1")));
    }

    @Test
    void scenarioRatesFollowTheMethodTheSectionTypeAndTheForm() {
        savedScenarios();
        // Custom rates per currency, one set for every date; other currencies get none.
        assertEquals("6.9,7.3", rates(301, 2, 200));
        assertEquals("", rates(301, 3, 5));
        assertEquals(Collections.singleton(2L), new ExScenarioSimulationService(301L, TODAY).getCurrencySet());

        // Percent per section on the legal rate 6.5: +5% in the first month, -10% later and undated.
        assertEquals("6.825", rates(302, 3, 5));
        assertEquals("5.85", rates(302, 3, 40));
        assertEquals("5.85", rates(302, 3, null));
        ExScenarioSimulationService rank = new ExScenarioSimulationService(302L, TODAY);
        assertEquals(3, rank.getRankcount());
        assertNull(rank.getCurrencySet());
        assertArrayEquals(new String[]{"模拟汇率1"}, rank.getSimulateNameArr());

        // A single 20-day term: the rate applies before today+20, the legal rate from then on.
        assertEquals("7", rates(303, 2, 19));
        assertEquals("6.5", rates(303, 2, 20));
        assertEquals("6.5", rates(303, 2, null));
        assertArrayEquals(new String[]{"模拟汇率(7)"}, new ExScenarioSimulationService(303L, TODAY).getSimulateNameArr());

        // Custom rates per section and currency; an undated flow takes the last section.
        assertEquals("6.8", rates(304, 2, 9));
        assertEquals("7.8", rates(304, 3, 9));
        assertEquals("6.6", rates(304, 2, 10));
        assertEquals("", rates(304, 3, 10));
        assertEquals("6.6", rates(304, 2, null));
        // Percent per section and currency, the fraction kept whole: +2.125 % on 6.5.
        assertEquals("6.638125", rates(305, 2, 5));
    }

    @Test
    void exposureAnalysisPutsEachFlowInItsSectionSubjectAndDirectionConvertedByTheQuote() {
        HostFixture host = HostFixture.of("stores/exposure/exposure.json");
        String out = host.run("exrate-gap-analysis", "70", "30");
        assertEquals(0, host.code(), out);
        // Amounts in the flow currencies: CNY flows and flows before the draft date are left out,
        // the forward's buy and sell go to the in and out subjects, a spot sell with no out
        // subject is dropped, the undated interest goes to the last section, and the boundary
        // today+30 opens the second section whatever the first row's iscontains says.
        String n = System.lineSeparator();
        assertTrue(out.startsWith("section: 0D-30D | 30D-90D | >90D" + n
                + "资产: 100.00 | 50.00 | 106.00" + n
                + "存款: 100.00 | 0.00 | 106.00" + n
                + "外汇买入: 0.00 | 50.00 | 0.00" + n
                + "负债: -150.00 | -200.00 | 0.00" + n
                + "贷款: -110.00 | -200.00 | 0.00" + n
                + "外汇卖出: -40.00 | 0.00 | 0.00" + n
                + "总敞口: -50.00 | -150.00 | 106.00" + n
                + "no quote: HKD/CNY" + n), out);

        // A second run replaces the details; each holds principal and interest per section,
        // subject, currency and org, and the amount in CNY: USD by 7, EUR by the inverse CNY/EUR
        // at 0.125, HKD unconverted.
        host.run("exrate-gap-analysis", "70", "30");
        List<String> details = host.records("mrm_exrate_gap_detail").stream()
                .peek(d -> assertEquals(Arrays.asList(70L, 10L, 1L), Arrays.asList(d.get("srcbill"), d.get("org"), d.get("reportcurrency"))))
                .map(d -> Arrays.asList(d.get("section"), d.get("subject"), d.get("inorout"), d.get("cashflowcurrency"), d.get("capcashflow"),
                        d.get("lncashflow"), d.get("gapamount"), d.get("reportgapamount")).stream()
                        .map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v))
                        .collect(Collectors.joining(" ")))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(
                "0D-30D 61 in 4 100 0 100 100",
                "0D-30D 64 out 2 100 10 -110 -770",
                "0D-30D 65 out 3 40 0 -40 -320",
                "30D-90D 62 in 2 50 0 50 350",
                "30D-90D 64 out 2 200 0 -200 -1400",
                ">90D 61 in 3 100 6 106 848"), details);

        // The result queried twice on one model still sums each parent's children once.
        ExRateGapAnalysisModel model = new ExRateGapAnalysisModel(70L);
        model.queryResult(null, null, 70L);
        model.queryResult(null, null, 70L);
        assertEquals("100 50 106", Arrays.stream(model.getResultData().get(60L))
                .map(v -> v.stripTrailingZeros().toPlainString()).collect(Collectors.joining(" ")));

        out = host.run("exrate-gap-analysis", "70", "31");
        assertEquals(1, host.code());
        assertTrue(out.contains("error: 选择的存续分析对象无底稿取数时间。"), out);
    }
}
