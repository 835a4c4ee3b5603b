package kd.tmc.mrm.business.sensitivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.mrm.business.HostFixture;

class SensitivityAnalysisTest {

    private static final String STORE = "stores/sensitivity/store.json";

    /** The stored detail row of a draft data under the given scenario. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(HostFixture host, long scenario, long draftData) {
        return host.records("mrm_sens_analysis_detail").stream()
                .filter(d -> Long.valueOf(scenario).equals(d.get("scenariosimulationf7")))
                .flatMap(d -> ((List<Map<String, Object>>) d.get("entryentity")).stream())
                .filter(r -> Long.valueOf(draftData).equals(r.get("draftdata")))
                .findFirst().orElseThrow(AssertionError::new);
    }

    private static void assertAmounts(Map<String, Object> row, String before, String after, String change) {
        assertEquals(before + " " + after + " " + change, row.get("beforeamount") + " " + row.get("afteramount") + " "
                + row.get("changeamt"), row.toString());
    }

    private static void assertRefused(String bill, String message) {
        HostFixture host = HostFixture.of(STORE);
        String out = host.run("sensitivity-analysis", bill);
        assertEquals(1, host.code());
        assertTrue(out.contains("error: " + message), out);
        assertTrue(host.records("mrm_sens_analysis_detail").isEmpty());
    }

    @Test
    void scenarioSaveSetsTheHiddenModeAndRefusesMissingFieldsEmptyIntervalsAndTypeSwitchesInUse() {
        HostFixture host = HostFixture.of(STORE);
        String out = host.run("op", "mrm_scenario_simulation", "save", host.file("stores/sensitivity/save.json"));
        Map<Object, Object> modes = host.records("mrm_scenario_simulation").stream().filter(r -> r.get("ratechangemode_hide") != null)
                .collect(Collectors.toMap(r -> r.get("number"), r -> r.get("ratechangemode_hide")));
        assertEquals(2, modes.size(), out);
        assertEquals("parallel", modes.get("N1"));
        assertEquals("nonparallel", modes.get("N2"));

        assertTrue(out.contains("(N3): “利率变动(bp)”不能为空。"), out);
        assertTrue(out.contains("(N4): 基准利率卡片下，请至少设置一个区间段的利率变动。"), out);
        // N5 and N6 have no yield-curve card.
        assertTrue(out.contains("(N5): 基准收益率曲线卡片下，请至少设置一个区间段的利率变动。"), out);
        assertTrue(out.contains("(N6): 按照参考利率设置利率变动时，请至少设置一个参考利率配置。"), out);
        // S1 is used by a sensitivity analysis, so its type stays.
        assertTrue(out.contains("100 (S1): 已被敏感性分析引用，不能修改情景类型。"), out);
        assertEquals("interestchange", host.record("mrm_scenario_simulation", 100L).get("scenariotype"));
    }

    @Test
    void sensitivityGivesInterestBeforeAndAfterToTheEvaluationEndDate() {
        HostFixture host = HostFixture.of(STORE);
        String out = host.run("sensitivity-analysis", "300");
        assertEquals(0, host.code(), out);
        // 1,000,000 for 90 days (Actual/360): +25 bp is 625.00; the curve's 3.5 % gives 8,750.00.
        // 100 USD at 7.1 with a negative gap on Actual/365: -710,000 × 0.25 % × 90/365 = -437.67.
        assertTrue(out.contains("S1: before 0.00 | after 187.33 | change 187.33"), out);
        assertTrue(out.contains("S2: before 2622.60 | after 2809.93 | change 187.33"), out);
        assertAmounts(row(host, 100, 201), "0", "625", "625");
        assertAmounts(row(host, 101, 201), "8750", "9375", "625");
        assertAmounts(row(host, 101, 203), "-6127.4", "-6565.07", "-437.67");
        assertEquals(new BigDecimal(-710000), row(host, 101, 203).get("gapamount"));
        assertTrue(((String) row(host, 101, 201).get("condition")).contains("Pre-Change Interest Rate:3.5%"));
        // The fixed-rate row is copied without amounts.
        assertNull(row(host, 100, 202).get("changeamt"));

        // A second run replaces the bill's details.
        host.run("sensitivity-analysis", "300");
        assertEquals(2, host.records("mrm_sens_analysis_detail").size());

        // With iscontains, a gap date on the evaluation end date counts (for no days).
        assertTrue(host.run("sensitivity-analysis", "305").contains("S1: before 0.00 | after 0.00 | change 0.00"));
    }

    @Test
    void gapOlderThanTheDraftAndCurvesWithOneDiscountFactorAreRefused() {
        assertRefused("301", "所选的“重定价缺口分析”对象里的“存续业务分析对象”已更新，请先重新进行缺口计算，再进行敏感性分析。");
        assertRefused("302", "收益率曲线构造及计算至少需要两个折现因子，请添加金融工具。");
    }

    @Test
    void rateScenariosTakeTheBpOfTheReferenceRateOrOfItsCardSection() {
        HostFixture host = HostFixture.of(STORE);
        host.run("sensitivity-analysis", "303");
        // Non-parallel cards: LPR has no card of its own and takes the standard card's first
        // section (+10 bp); SHIBOR's card puts day 30 in its section from day 20 (+30 bp).
        assertAmounts(row(host, 104, 201), "0", "250", "250");
        assertTrue(((String) row(host, 104, 203).get("condition")).contains("30 basis points (bp); \nReference Rate:SHIBOR"));
        // Parallel by reference rate: SHIBOR's row is -10 bp, LPR falls back to the header's +25 bp.
        assertAmounts(row(host, 105, 201), "0", "625", "625");
        assertAmounts(row(host, 105, 203), "0", "175.07", "175.07");
        // Parallel curve by reference rate: SHIBOR's row takes C113's 2 % before its +10 bp.
        assertAmounts(row(host, 107, 203), "-3501.37", "-3676.44", "-175.07");
    }

    @Test
    void curveScenariosReadZeroRatesOrBuildTheCurveFromItsInstruments() {
        HostFixture host = HostFixture.of(STORE);
        String out = host.run("sensitivity-analysis", "304");
        assertEquals(0, host.code(), out);
        // Curve C111 from a 20-day deposit, a future from day 60 to 90 at 96.5, a bond to day 110
        // at 100.2 and a 180-day deposit: zero rates 3.11118 % at day 30 (between the deposit and
        // the future) and 3.24585 % at day 100 (between the future and the bond); -10 bp.
        assertAmounts(row(host, 102, 201), "7777.95", "7527.95", "-250");
        assertAmounts(row(host, 102, 204), "649.17", "629.17", "-20");
        // Non-parallel curve sections: day 30 is +10 bp, day 100 is +40 bp, on C110's zero rows.
        assertAmounts(row(host, 106, 201), "8750", "9000", "250");
        assertAmounts(row(host, 106, 204), "800", "880", "80");
    }
}
