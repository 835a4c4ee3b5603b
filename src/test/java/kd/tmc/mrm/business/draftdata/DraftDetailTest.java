/*
 * Tests saving, importing and deleting of rate details (mrm_rate_draft_data) and FX details
 * (mrm_exrate_draft_data) against the shared store store.json. The save helper runs one save over
 * a row file, optionally flagged as an import. For each expected refusal it checks that the
 * message is printed and that the row named by the billno in the message's parentheses was not
 * stored. importBalance builds on save to check the bank balance an imported row becomes. Saved
 * rows are then found by billno with detail, and their entries are read with rows and column.
 * assertStamped checks that the owning draft's modifytime is not before today.
 */
package kd.tmc.mrm.business.draftdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.business.HostFixture;

class DraftDetailTest {
    private static final String STORE = "stores/draftdata/store.json";
    /**
     * Taken once when the class loads, and every date assertion is relative to it.
     */
    private static final Date TODAY = DateUtils.getCurrentDate();

    @Test
    void savingALoanDetailAuditsItSortsItsFlowsAndStampsTheDraft() {
        // Saved without the import flag; this test asserts no refusals, though the same file's
        // refused rows are checked by the next test.
        HostFixture host = save("mrm_rate_draft_data", "rate-save.json", false);
        Map<String, Object> loan = detail(host, "mrm_rate_draft_data", "R-LOAN");
        assertEquals("C", loan.get("billstatus"));
        // The capital flows come back sorted: the first is dated today+30 and numbered seq 1, and
        // the second carries 700.
        List<Map<String, Object>> flows = rows(loan, "capcashflowentry");
        assertEquals(DateUtils.getNextDay(TODAY, 30), flows.get(0).get("capdate"));
        assertEquals(1, flows.get(0).get("seq"));
        assertEquals(0, new BigDecimal(700).compareTo((BigDecimal) flows.get(1).get("capamount")));
        assertEquals(1, rows(loan, "incashflowtentry").size());
        // The save sets modifytime on draft 100 as well as storing the detail.
        assertStamped(host.record("mrm_rate_draft", 100));
        // A balance saved by hand keeps rows sharing a date or without one, the undated first.
        Map<String, Object> balance = detail(host, "mrm_rate_draft_data", "R-BAL2");
        // column joins one field over an entry in stored order, so "300,200" means the 300 row is
        // kept first.
        assertEquals("300,200", column(balance, "capcashflowentry", "capamount"));
        assertEquals("2,1,3", column(balance, "incashflowtentry", "inamount"));
        assertEquals("2,1,3", column(balance, "rateadjustentry", "rarate"));
    }

    /**
     * Each refusal is matched by its text, and the billno in its parentheses (R-SUM, R-NOCUR,
     * R-DEP) must not be stored.
     */
    @Test
    void savingRateDetailsRefusesUnbalancedFlowsMissingFieldsAndBillTypesWithoutDataSource() {
        // cim_deposit's rate data source is disabled
        save("mrm_rate_draft_data", "rate-save.json", false, "(R-SUM): 本金现金流分录金额合计值必须等于基本信息的金额。",
                "(R-NOCUR): \"币种\"未填写。", "(R-DEP): 业务单据类型不合法。");
    }

    @Test
    void importingABankBalanceTakesDraftDateAndAccountBankAndRefusesAnOrgCounterparty() {
        // The import yields the R-BAL balance with amount 5000, while R-ORG is refused for its
        // counterparty type.
        Map<String, Object> balance = importBalance("mrm_rate_draft_data", "rate-import.json",
                "(R-ORG): 交易对手类型不符。", "R-BAL", 5000);
        // An imported bank balance carries no rate type, no fixed rate and no interest flows.
        assertNull(balance.get("ratetype"));
        assertNull(balance.get("fixrate"));
        assertTrue(rows(balance, "incashflowtentry").isEmpty());
    }

    @Test
    void savingAForwardDetailAuditsItAndMakesItsOwnSourceAndNeedsADirection() {
        // X-NODIR is refused because its cash-flow direction is empty; the other rows are saved.
        HostFixture host = save("mrm_exrate_draft_data", "fx-save.json", false, "(X-NODIR): \"现金流方向\"未填写。");
        Map<String, Object> forward = detail(host, "mrm_exrate_draft_data", "X-FWD");
        assertEquals("C", forward.get("billstatus"));
        // The forward's sourcebillid is set to its own id.
        assertEquals(forward.get("id"), forward.get("sourcebillid"));
        assertStamped(host.record("mrm_exrate_draft", 300));
        Map<String, Object> balance = detail(host, "mrm_exrate_draft_data", "X-BAL2");
        assertEquals("500,300", column(balance, "capcashflowentry", "capamount"));
        assertEquals("2,1,3", column(balance, "incashflowtentry", "inamount"));
    }

    @Test
    void importingFxDetailsFillsABankBalanceAndRefusesAStatusUnfitForTheBillType() {
        // X-AR is refused for its business status; X-BAL becomes an 800 balance.
        Map<String, Object> balance = importBalance("mrm_exrate_draft_data", "fx-import.json",
                "(X-AR): 业务状态不符。", "X-BAL", 800);
        // An imported FX balance has no currency direction and, like the saved forward, its own id
        // as sourcebillid.
        assertNull(balance.get("fxcurrencydirect"));
        assertEquals(balance.get("id"), balance.get("sourcebillid"));
    }

    @Test
    void deletingDetailsStampsTheirDrafts() {
        HostFixture host = HostFixture.of(STORE);
        // Deleting detail 200 prints the deleted id and sets modifytime on its draft 100; FX
        // detail 400 does the same for draft 300.
        assertTrue(host.run("op", "mrm_rate_draft_data", "delete", "200").contains("deleted mrm_rate_draft_data: [200]"));
        assertStamped(host.record("mrm_rate_draft", 100));
        assertTrue(host.run("op", "mrm_exrate_draft_data", "delete", "400").contains("deleted mrm_exrate_draft_data: [400]"));
        assertStamped(host.record("mrm_exrate_draft", 300));
    }

    /** Saves the rows of a file; each refusal is printed and its row (named by billno) is not stored. */
    private static HostFixture save(String entity, String file, boolean imported, String... refusals) {
        // A fresh host per call keeps one save's records from affecting another test.
        HostFixture host = HostFixture.of(STORE);
        String rows = host.file("stores/draftdata/" + file);
        // The import variant passes importtag_of_datasource=true as an extra argument.
        String out = imported ? host.run("op", entity, "save", rows, "importtag_of_datasource=true")
                : host.run("op", entity, "save", rows);
        // Refused rows do not fail the run: the exit code stays 0, and out is shown if it does
        // not.
        assertEquals(0, host.code(), out);
        for (String refusal : refusals) {
            assertTrue(out.contains(refusal), out);
            // The billno is read between the leading character and the first ')', so "(R-SUM):
            // ..." gives R-SUM. Every refusal passed in must therefore start with "(".
            String billno = refusal.substring(1, refusal.indexOf(')'));
            // No stored record of the entity may carry that billno.
            assertTrue(host.records(entity).stream().noneMatch(r -> billno.equals(r.get("billno"))), billno);
        }
        return host;
    }

    /** Imports two rows, one refused, and checks the bank balance the other one became. */
    private static Map<String, Object> importBalance(String entity, String file, String refusal, String billno, int amount) {
        // Exactly one refusal is given, so the file's other row is expected to be stored as the
        // balance.
        HostFixture host = save(entity, file, true, refusal);
        Map<String, Object> balance = detail(host, entity, billno);
        // A balance takes today as start date and gets no end date.
        assertEquals(TODAY, balance.get("startdate"));
        assertNull(balance.get("enddate"));
        List<Map<String, Object>> flows = rows(balance, "capcashflowentry");
        assertEquals(1, flows.size());
        // Its single capital flow falls on the next day and carries the whole amount, compared by
        // value so scale is ignored.
        assertEquals(DateUtils.getNextDay(TODAY, 1), flows.get(0).get("capdate"));
        assertEquals(0, new BigDecimal(amount).compareTo((BigDecimal) flows.get(0).get("capamount")));
        // The counterparty is set to record 21 with its bank name as text.
        assertEquals(21L, balance.get("counterparty"));
        assertEquals("工商银行", balance.get("counterpartytext"));
        return balance;
    }

    private static void assertStamped(Map<String, Object> draft) {
        // Passes when modifytime is today or later compared with TODAY; a null modifytime would
        // throw.
        assertFalse(((Date) draft.get("modifytime")).before(TODAY));
    }

    private static Map<String, Object> detail(HostFixture host, String entity, String billno) {
        // A missing billno fails with an AssertionError naming it, not with a later
        // NullPointerException.
        return host.records(entity).stream().filter(r -> billno.equals(r.get("billno"))).findFirst()
                .orElseThrow(() -> new AssertionError(billno + " not saved"));
    }

    private static String column(Map<String, Object> record, String entry, String field) {
        // String.valueOf turns a null field into the text "null" instead of failing.
        return rows(record, entry).stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.joining(","));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> record, String entry) {
        // Unchecked cast of the stored entry value; a missing entry gives null.
        return (List<Map<String, Object>>) record.get(entry);
    }
}
