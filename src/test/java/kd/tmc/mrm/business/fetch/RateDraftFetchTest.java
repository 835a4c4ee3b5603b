/*
 * Runs the DraftCreateTask task against the fetch stores and checks the rate draft it produces,
 * its details, the rate draft log and the analysis objects that point at drafts. A create run adds
 * a draft and fetches details from each configured data source. It records per-source counts both
 * in the draft's entryentity and in the first log row, and a second log row reports how many
 * analysis objects were moved to a draft. An update run, given a draft id and source ids,
 * refetches only those sources into that draft. The static helpers at the end read the latest log
 * row, compare decimals by value, and turn entries into maps for comparison.
 */
package kd.tmc.mrm.business.fetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Values;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.business.HostFixture;

public class RateDraftFetchTest {
    private static final String DRAFT = "mrm_rate_draft";
    private static final String DATA = "mrm_rate_draft_data";
    private static final String LOG = "mrm_rate_draft_log";

    @Test
    void fetchingARateDraftConvertsEverySourceAndRepointsTheAutoUpdatingAnalysisObjects() {
        HostFixture host = HostFixture.of("stores/fetch/rate.json");
        // Without a JSON argument the task runs a plain create.
        host.run("task", "DraftCreateTask");
        assertEquals(0, host.code());

        // The store holds two drafts before the run, so the new draft is the third record.
        Map<String, Object> draft = host.records(DRAFT).get(2);
        assertEquals("C", draft.get("billstatus"));
        assertEquals("finish", draft.get("draftstatus"));
        assertEquals(DateUtils.getCurrentDate(), draft.get("draftcreatetime"));
        // counts maps data source to fetched count: sources 1 and 2 gave one detail each and
        // source 3 gave two, four in all.
        assertEquals("{1=1, 2=1, 3=2}", counts(draft, "entryentity", "datasource", "count"));

        // Per account and currency the latest balance of the last month, zero ones dropped; closed
        // accounts, and inner balances of accounts without an inner account, are left out.
        Map<String, Map<String, Object>> details = host.records(DATA).stream().filter(d -> d.get("billno") != null)
                .collect(Collectors.toMap(d -> (String) d.get("billno"), d -> d, (a, b) -> a, LinkedHashMap::new));
        assertEquals(Arrays.asList("LLDG-6222CNY", "LLDG-8801CNY", "LLDG-L001", "LLDG-L002"), new ArrayList<>(details.keySet()));
        // Every fetched detail points back to the new draft.
        details.values().forEach(d -> assertEquals(draft.get("id"), d.get("ratedraft")));
        Map<String, Object> bank = details.get("LLDG-6222CNY");
        // The bank balance of 150 becomes one capital flow due the next day for the whole amount.
        assertDecimal("150", bank.get("amount"));
        assertEquals(21L, bank.get("counterparty"));
        List<Map<String, Object>> flows = rows(bank, "capcashflowentry");
        assertEquals(1, flows.size());
        assertEquals(DateUtils.getNextDay(DateUtils.getCurrentDate(), 1), flows.get(0).get("capdate"));
        assertDecimal("150", flows.get(0).get("capamount"));
        // The inner balance takes the inner account's organisation.
        assertEquals(2L, details.get("LLDG-8801CNY").get("org"));
        assertDecimal("800", details.get("LLDG-8801CNY").get("amount"));

        // Loans: a fixed rate drops its reference rate, a floating one its fixed rate.
        Map<String, Object> fixed = details.get("LLDG-L001");
        // The fixed-rate loan keeps 4.35 and has no reference rate.
        assertDecimal("4.35", fixed.get("fixrate"));
        assertNull(fixed.get("referencerate"));
        assertEquals("cfm_loanbill_e_l", fixed.get("billtype"));
        assertEquals(3L, fixed.get("counterparty"));
        // Its two principal flows and first interest amount of 11 come from the source loan.
        assertEquals(2, rows(fixed, "capcashflowentry").size());
        assertDecimal("11", rows(fixed, "incashflowtentry").get(0).get("inamount"));
        Map<String, Object> floating = details.get("LLDG-L002");
        assertNull(floating.get("fixrate"));
        assertEquals(81L, floating.get("referencerate"));

        // Log row 0 is the fetch result and row 1 the summary of repointed analysis objects.
        Map<String, Object> log = host.records(LOG).get(0);
        assertEquals("successful", log.get("execstatus"));
        assertEquals("本次成功取数共【4】条存续利率业务明细。", log.get("loginfo_tag"));
        assertEquals("{1=1, 2=1, 3=2}", counts(log, "entryentity", "e_datasource", "e_count"));
        assertEquals("底稿版本数据更新，系统自动更新【1】条利率业务分析对象。", host.records(LOG).get(1).get("loginfo_tag"));
        // Only analysis object 201 is moved to the new draft; 202 and 203 keep drafts 91 and 92.
        assertEquals(draft.get("id"), host.record("mrm_analysisobj", 201).get("draft"));
        assertEquals(91L, host.record("mrm_analysisobj", 202).get("draft"));
        assertEquals(92L, host.record("mrm_analysisobj", 203).get("draft"));
    }

    @Test
    void runsAreRefusedWithAFailedLogOnADraftOfTodayOrNotOneEnabledConfiguration() {
        HostFixture host = HostFixture.of("stores/fetch/rate.json");
        // The second run on the same date is refused, and the newest log row records the failure.
        host.run("task", "DraftCreateTask");
        host.run("task", "DraftCreateTask");
        assertFailedLog(host, "当前系统日期已存在利率底稿，不允许重复执行。");

        // Saving a config file with two enabled configs makes the next run fail on that.
        host.run("op", "mrm_rate_draft_cfg", "save", host.file("stores/fetch/cfg-2-on.json"));
        host.run("task", "DraftCreateTask");
        assertFailedLog(host, "存在多条启用的“利率底稿配置”，请检查。");

        // After a save that leaves no config enabled, the run fails for lack of one.
        host.run("op", "mrm_rate_draft_cfg", "save", host.file("stores/fetch/cfg-off.json"));
        host.run("task", "DraftCreateTask");
        assertFailedLog(host, "未查询到启用的“利率底稿配置”，请检查。");
        // No failed run adds records: there are two stored drafts plus one from the first run, and
        // three stored details plus four fetched.
        assertEquals(3, host.records(DRAFT).size());
        assertEquals(3 + 4, host.records(DATA).size());
    }

    @Test
    void aMissingOrDisabledRuleFailsItsSourceAndAFailedRunStillFinishesItsDraft() {
        // The bad-rule store has one source with a disabled conversion rule and one with none.
        HostFixture host = HostFixture.of("stores/fetch/bad-rule.json");
        host.run("task", "DraftCreateTask");
        Map<String, Object> log = host.records(LOG).get(0);
        assertEquals("failed", log.get("execstatus"));
        List<Map<String, Object>> sources = rows(log, "entryentity");
        // Sources are logged in order: the first fails on the disabled rule and the second on the
        // missing rule.
        assertEquals("failed", sources.get(0).get("e_execstatus"));
        assertTrue(((String) sources.get(0).get("e_detail_tag")).contains("该转换规则被禁用，无法下推。"));
        assertEquals("failed", sources.get(1).get("e_execstatus"));
        assertTrue(((String) sources.get(1).get("e_detail_tag")).contains("转换规则不存在，请维护利率底稿配置。"));
        // Both sources still appear on the draft, each with a count of 0.
        assertEquals("{1=0, 3=0}", counts(host.records(DRAFT).get(0), "entryentity", "datasource", "count"));
        // The source whose bill type has no number fails the run; the draft still finishes.
        assertEquals("finish", host.records(DRAFT).get(0).get("draftstatus"));
    }

    @Test
    void anUpdateRefetchesTheNamedSourcesIntoItsDraftAndLeavesTheAnalysisObjectsTheirDrafts() {
        HostFixture host = HostFixture.of("stores/fetch/rate.json");
        // An update run names draft 91 and source 3, and no new draft is created.
        host.run("task", "DraftCreateTask", "{\"exectype\":\"update\",\"draftId\":91,\"sourceIds\":[3]}");
        assertEquals(2, host.records(DRAFT).size());
        Map<String, Object> draft = host.record(DRAFT, 91);
        // Source 3 now counts two details in draft 91, and source 1 keeps its count of one.
        assertEquals("{1=1, 3=2}", counts(draft, "entryentity", "datasource", "count"));
        // The earlier fetched loan goes; the manual one and the other source's stay.
        assertNull(host.record(DATA, 101));
        // Collects draft 91's details as "id:billno", so the ones without a billno show as
        // ":null".
        List<String> loans = host.records(DATA).stream().filter(d -> Values.same(91L, d.get("ratedraft")))
                .map(d -> d.get("id") + ":" + d.get("billno")).collect(Collectors.toList());
        // Draft 91 ends with four details: manual 102 and 103, a refetched LLDG-L001, and one
        // more.
        assertEquals(4, loans.size(), loans.toString());
        assertTrue(loans.containsAll(Arrays.asList("102:null", "103:null")), loans.toString());
        assertTrue(loans.stream().anyMatch(l -> l.endsWith(":LLDG-L001")), loans.toString());

        Map<String, Object> log = host.records(LOG).get(0);
        // An update is logged as inratedraft_update with exectype manual and a count of two
        // refetched details.
        assertEquals("inratedraft_update", log.get("execop"));
        assertEquals("manual", log.get("exectype"));
        assertEquals("本次成功更新底稿共【2】条存续利率业务明细。", log.get("loginfo_tag"));
        assertEquals("底稿版本数据更新，系统自动更新【3】条利率业务分析对象。", host.records(LOG).get(1).get("loginfo_tag"));
        // Although the log reports three analysis objects, 201, 202 and 203 point at drafts 92, 91
        // and 92 after the update.
        assertEquals(92L, host.record("mrm_analysisobj", 201).get("draft"));
        assertEquals(91L, host.record("mrm_analysisobj", 202).get("draft"));
        assertEquals(92L, host.record("mrm_analysisobj", 203).get("draft"));
    }

    /**
     * Only the newest log row is checked, so earlier failures in the same host do not matter.
     */
    public static void assertFailedLog(HostFixture host, String message) {
        List<Map<String, Object>> logs = host.records(LOG);
        Map<String, Object> log = logs.get(logs.size() - 1);
        assertEquals("failed", log.get("execstatus"));
        assertEquals(message, log.get("loginfo_tag"));
    }

    public static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "150" matches 150.00. A non-BigDecimal value throws
        // ClassCastException, and the message shows the actual value.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(Map<String, Object> record, String entry) {
        // Unchecked cast of the stored entry value; a missing entry gives null.
        return (List<Map<String, Object>>) record.get(entry);
    }

    public static String counts(Map<String, Object> record, String entry, String key, String count) {
        // LinkedHashMap keeps entry order, and a repeated key keeps the last count. Two rows (1,1)
        // and (3,2) print as "{1=1, 3=2}".
        Map<Object, Object> out = new LinkedHashMap<>();
        rows(record, entry).forEach(r -> out.put(r.get(key), r.get(count)));
        return out.toString();
    }
}
