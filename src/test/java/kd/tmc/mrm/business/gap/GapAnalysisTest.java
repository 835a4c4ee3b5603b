/*
 * Runs the repricing gap analysis command on gap fixture bills and analysis objects, then checks
 * the printed section table, the stored details and the refusals. table builds the expected
 * section header and lines. row finds a stored detail row by its draft data id and one field
 * value, and assertRefused expects exit code 1 and the error text. Each test reloads the store, so
 * no state carries over between tests.
 */
package kd.tmc.mrm.business.gap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.business.HostFixture;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;

class GapAnalysisTest {

    /**
     * Every line, the last included, ends with the separator, so startsWith can match a whole
     * table prefix.
     */
    private static String table(String... lines) {
        return "section: 0M-3M | 3M-12M | >12M" + System.lineSeparator()
                + String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    /**
     * Formats today plus the given number of days as yyyy-MM-dd, for comparison with the stored
     * dates.
     */
    private static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * draftData is boxed to a Long for equals, and String.valueOf on both sides lets an int match
     * a stored value with the same text. AssertionError is thrown when no row matches.
     */
    private static Map<String, Object> row(HostFixture host, long draftData, String field, Object value) {
        return host.records("mrm_gap_analysis_detail_e").stream()
                .filter(r -> r.get("draftdata").equals(draftData) && String.valueOf(r.get(field)).equals(String.valueOf(value)))
                .findFirst().orElseThrow(AssertionError::new);
    }

    private static void assertRefused(HostFixture host, String bill, String analysisObj, String message) {
        String out = host.run("gap-analysis", bill, analysisObj);
        assertEquals(1, host.code());
        assertTrue(out.contains("error: " + message), out);
    }

    @Test
    void gapAnalysisPutsEachFlowInItsSectionAndSumsParentsAndTheNetGap() {
        HostFixture host = HostFixture.of("stores/gap/gap.json");
        // The arguments are the gap bill id and the analysis object id.
        String out = host.run("gap-analysis", "70", "30");
        assertEquals(0, host.code(), out);
        // Loans are outflows; the flow before the draft date is left out; 100 USD at 7.1 is 710.
        assertTrue(out.startsWith(table(
                "资产: 1210.00 | 0.00 | 0.00",
                "存款: 500.00 | 0.00 | 0.00",
                "银行余额: 710.00 | 0.00 | 0.00",
                "负债: -1000.00 | -2000.00 | -3000.00",
                "贷款: -1000.00 | -2000.00 | -3000.00",
                "净缺口: 210.00 | -2000.00 | -3000.00")), out);

        // A second run replaces the bill's details; the rows point at their detail by pid.
        host.run("gap-analysis", "70", "30");
        // Five details and five rows, each row's pid found among the detail ids, show that the
        // second run replaced the details rather than adding to them.
        List<Map<String, Object>> details = host.records("mrm_gap_analysis_detail");
        assertEquals(5, details.size());
        assertTrue(details.stream().allMatch(d -> d.get("srcbillid").equals(70L)));
        Set<Object> detailIds = details.stream().map(d -> d.get("id")).collect(Collectors.toSet());
        List<Map<String, Object>> rows = host.records("mrm_gap_analysis_detail_e");
        assertEquals(5, rows.size());
        assertTrue(rows.stream().allMatch(r -> detailIds.contains(r.get("pid"))));
    }

    @Test
    void floatingLoansGoToTheirNextResetAndOpenDepositsToTheLastSectionWhileBalancesCarryOn() {
        HostFixture host = HostFixture.of("stores/gap/gap.json");
        String out = host.run("gap-analysis", "73", "33");
        // Balance sections left empty carry the previous balance plus the other subjects' gap.
        assertTrue(out.startsWith(table(
                "资产: 710.00 | 610.00 | 510.00",
                "存款: 0.00 | 0.00 | 300.00",
                "银行余额: 710.00 | 610.00 | 210.00",
                "负债: -100.00 | -400.00 | 0.00",
                "贷款: -100.00 | -400.00 | 0.00",
                "净缺口: 610.00 | 210.00 | 510.00")), out);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The 100 repaid on day 30, before the reset, keeps its own date. The 400 due on day 400
        // counts at the day-200 reset, which places it in 3M-12M rather than >12M.
        Map<String, Object> beforeReset = row(host, 203, "amount", 100);
        assertEquals(day(30), format.format((Date) beforeReset.get("gapdate")));
        assertEquals(day(200), format.format((Date) beforeReset.get("nextdate")));
        Map<String, Object> afterReset = row(host, 203, "amount", 400);
        assertEquals(day(200), format.format((Date) afterReset.get("gapdate")));
        assertEquals(day(400), format.format((Date) afterReset.get("date")));

        // A notice deposit without an end date becomes one undated flow of its whole amount.
        Map<String, Object> undated = row(host, 206, "gapamount", 300);
        assertNull(undated.get("date"));
        assertNull(undated.get("capcashflowno"));
        // The description ends in <=DATE, the open-ended text that the last section gives a null
        // date.
        assertTrue(((String) undated.get("ruledesc")).endsWith("<=DATE"), undated.toString());
    }

    @Test
    void amountsAreConvertedByTheInversePairAndAPairWithoutQuoteIsRefused() {
        HostFixture host = HostFixture.of("stores/gap/gap.json");
        // Bill 72's quote FQ3 lacks a method for USD/CNY, and the refusal leaves no detail rows.
        assertRefused(host, "72", "30", "货币对“USD/CNY”在外汇报价“FQ3”中未设置报价方式，请先设置。");
        assertTrue(host.records("mrm_gap_analysis_detail_e").isEmpty());

        // Quoted CNY/USD at sell 0.125: 100 USD is 800 CNY.
        String out = host.run("gap-analysis", "71", "30");
        assertTrue(out.contains("银行余额: 800.00 | 0.00 | 0.00"), out);
    }

    @Test
    void flowsInNoSectionAreLeftOutAndAResultQueriedTwiceSumsParentsOnce() {
        HostFixture host = HostFixture.of("stores/gap/gap.json");
        // Sections from day 31: the loan's day-30 flow and today's balance are in none.
        String out = host.run("gap-analysis", "74", "30");
        assertEquals(0, host.code(), out);
        assertTrue(out.startsWith("section: 31D-90D | 90D-365D | >365D" + System.lineSeparator()
                + "资产: 500.00 | 0.00 | 0.00"), out);
        // Three rows remain once the two flows outside every section are dropped.
        assertEquals(3, host.records("mrm_gap_analysis_detail_e").size());

        // queryResult runs twice on one model. Entry 63 still shows 0, −2000 and −3000, not the
        // doubled −4000 and −6000.
        GapAnalysisModel model = new GapAnalysisModel(74L, "mrm");
        model.queryResult(BusinessDataServiceHelper.loadSingle(74L, "mrm_gap_analysis"), "mrm");
        model.queryResult(BusinessDataServiceHelper.loadSingle(74L, "mrm_gap_analysis"), "mrm");
        assertEquals("0 -2000 -3000", Arrays.stream(model.getResultData().get(63L))
                .map(v -> v.stripTrailingZeros().toPlainString()).collect(Collectors.joining(" ")));
    }

    @Test
    void analysisObjectsWithoutDraftTimeOrWithoutMatchingDataAreRefused() {
        HostFixture host = HostFixture.of("stores/gap/gap.json");
        // Object 31 has no draft fetch time and object 32 matches no draft data. Neither run
        // stores a detail.
        assertRefused(host, "70", "31", "选择的存续分析对象无底稿取数时间。");
        assertRefused(host, "70", "32", "选择的分析对象无数据，重定价缺口计算为空，请重新选择分析对象。");
        assertTrue(host.records("mrm_gap_analysis_detail").isEmpty());
    }
}
