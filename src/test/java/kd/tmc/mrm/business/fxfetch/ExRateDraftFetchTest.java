/*
 * Runs the exchange-rate draft creation task against fixture stores and checks the draft it
 * creates or updates, its detail rows, its run logs and the repointing of analysis objects. The
 * first four tests load the same fx store, which already holds draft 201, so a create run's draft
 * is read at index 1. Update runs are driven by a JSON argument naming the draft and the sources
 * to refetch. Shared assertion helpers come from RateDraftFetchTest, and details selects the
 * detail rows of one draft.
 */
package kd.tmc.mrm.business.fxfetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.mrm.business.fetch.RateDraftFetchTest.assertDecimal;
import static kd.tmc.mrm.business.fetch.RateDraftFetchTest.assertFailedLog;
import static kd.tmc.mrm.business.fetch.RateDraftFetchTest.counts;
import static kd.tmc.mrm.business.fetch.RateDraftFetchTest.rows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Values;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.business.HostFixture;

class ExRateDraftFetchTest {
    /**
     * Task and entity names shared by the tests. The log entity bears the rate draft name but also
     * holds this fx task's logs.
     */
    private static final String TASK = "ExRateDraftCreateTask";
    private static final String DRAFT = "mrm_exrate_draft";
    private static final String DATA = "mrm_exrate_draft_data";
    private static final String LOG = "mrm_rate_draft_log";

    @Test
    void fetchingAnFxDraftConvertsEverySourceKeepsThePreviousManualRowsAndRepointsTheAnalysisObjects() {
        HostFixture host = HostFixture.of("stores/fxfetch/fx.json");
        host.run("task", TASK);
        // An exit code of 0 means the task ran without reporting an error.
        assertEquals(0, host.code());

        // Index 0 is draft 201 from the store; index 1 is the draft this run created.
        Map<String, Object> draft = host.records(DRAFT).get(1);
        assertEquals("finish", draft.get("draftstatus"));
        assertEquals(DateUtils.getCurrentDate(), draft.get("draftcreatedate"));
        // counts renders each entry row's data source id with its count. The counts 1+1+1+1+4+3
        // total 11, which matches the number of fetched rows reported in the log.
        assertEquals("{1=1, 2=1, 3=1, 4=1, 5=4, 6=3}", counts(draft, "entryentity", "datasource", "count"));

        // Latest non-zero balance per account and currency; the loan of another type and the
        // unaudited deposit stay out. The manual row ending after today is copied (M1), the
        // import that ended is not (M2), and the copied import duplicating a balance goes (M4).
        List<Map<String, Object>> rows = details(host, draft.get("id"));
        // The manual row M1 comes first, then the fetched rows in source order. Each FX trade
        // yields two rows, so there are 12 rows in all: 11 fetched and one copied.
        assertEquals(Arrays.asList("M1", "HLDG-6222CNY", "HLDG-8801USD", "HLDG-L001", "HLDG-D001", "HLDG-FX1", "HLDG-FX1",
                "HLDG-FX2", "HLDG-FX2", "HLDG-AR1", "HLDG-AR2", "HLDG-AR3"),
                rows.stream().map(d -> d.get("billno")).collect(Collectors.toList()));
        // combineid is the pipe-joined key that the update test uses to match old rows to new
        // ones. synbatchno is 0 for a create run.
        Map<String, Object> bank = rows.get(1);
        assertDecimal("150", bank.get("amount"));
        assertEquals("bei_bankbalance|52|0|null", bank.get("combineid"));
        assertEquals(0L, bank.get("synbatchno"));
        // The balance's cash flow falls one day after today.
        assertEquals(DateUtils.getNextDay(DateUtils.getCurrentDate(), 1), rows(bank, "capcashflowentry").get(0).get("capdate"));
        // The third row belongs to org 2, and the fourth row carries a single cash flow.
        assertEquals(2L, rows.get(2).get("org"));
        assertEquals(1, rows(rows.get(3), "capcashflowentry").size());

        // The fetch log reports 11 rows from the configured sources and 1 unexpired manual row
        // from draft XD1. Its per-source counts mirror the draft's.
        Map<String, Object> log = host.records(LOG).get(0);
        assertEquals("successful", log.get("execstatus"));
        assertEquals("根据底稿配置从接口成功获取【11】条业务数据；从底稿XD1成功获取【1】条手工导入或新增的未到期的业务数据。",
                log.get("loginfo_tag"));
        assertEquals("{1=1, 2=1, 3=1, 4=1, 5=4, 6=3}", counts(log, "entryentity", "e_datasource", "e_count"));
        // The second log reports one repointed object: 401 moves to the new draft, while 402 stays
        // on 201.
        assertEquals("底稿版本数据更新，系统自动更新【1】条汇率业务分析对象。", host.records(LOG).get(1).get("loginfo_tag"));
        assertEquals(draft.get("id"), host.record("mrm_exrate_analysisobj", 401).get("draft"));
        assertEquals(201L, host.record("mrm_exrate_analysisobj", 402).get("draft"));
    }

    @Test
    void eachOpenRecordOfATradeBecomesABuyAndASellDetailWithConvertedAmounts() {
        HostFixture host = HostFixture.of("stores/fxfetch/fx.json");
        host.run("task", TASK);
        // Indexes 5 to 8 are the two legs each of FX1 and FX2 in the 12-row order above.
        List<Map<String, Object>> fx = details(host, host.records(DRAFT).get(1).get("id")).subList(5, 9);
        // FX1 buys 1000 USD at 7.1 quoted as its pair (times), started by its business bill;
        // FX2 sells 700 CNY at 7 quoted inversely (divided), ending on its record's date.
        assertEquals("[buy 12 1000 tm_forex|81|101|buy, sell 11 7100 tm_forex|81|101|sell, "
                        + "buy 12 100 tm_forex|82|103|buy, sell 11 700 tm_forex|82|103|sell]",
                fx.stream().map(d -> d.get("fxcurrencydirect") + " " + d.get("currency") + " "
                        + ((BigDecimal) d.get("amount")).stripTrailingZeros().toPlainString() + " " + d.get("combineid"))
                        .collect(Collectors.toList()).toString());
        // FX1's sell leg starts eight days ago, FX2's buy leg starts six days ago, and FX2's sell
        // leg ends in 20 days.
        assertEquals(DateUtils.getLastDay(DateUtils.getCurrentDate(), 8), fx.get(1).get("startdate"));
        assertEquals(DateUtils.getLastDay(DateUtils.getCurrentDate(), 6), fx.get(2).get("startdate"));
        assertEquals(DateUtils.getNextDay(DateUtils.getCurrentDate(), 20), fx.get(3).get("enddate"));
        // Each leg has exactly one cash flow, dated on the leg's end date and equal to its amount.
        for (Map<String, Object> d : fx) {
            List<Map<String, Object>> flows = rows(d, "capcashflowentry");
            assertEquals(1, flows.size());
            assertEquals(d.get("enddate"), flows.get(0).get("capdate"));
            assertDecimal(d.get("amount").toString(), flows.get(0).get("capamount"));
        }
    }

    @Test
    void supplierAndCustomerCounterpartiesBecomeBusinessPartnersAndUsersText() {
        HostFixture host = HostFixture.of("stores/fxfetch/fx.json");
        host.run("task", TASK);
        // Rows 9 to 11 are AR1 to AR3. Customer and supplier counterparties get partner ids 152
        // and 151 with their text, while the third has no partner id and keeps only its text.
        List<Map<String, Object>> ar = details(host, host.records(DRAFT).get(1).get("id")).subList(9, 12);
        assertEquals("[152 P-CUS, 151 P-SUP, null 张三]", ar.stream()
                .map(d -> d.get("counterparty") + " " + d.get("counterpartytext")).collect(Collectors.toList()).toString());
    }

    @Test
    void anUpdateReplacesRowsByCombineIdAndDropsOlderBatchesOfItsSources() {
        HostFixture host = HostFixture.of("stores/fxfetch/fx.json");
        // An update run names the target draft and the sources to refetch. It writes into draft
        // 201 instead of creating a new draft, so the store still holds one draft.
        host.run("task", TASK, "{\"exectype\":\"update\",\"draftId\":201,\"sourceIds\":[5]}");
        assertEquals(1, host.records(DRAFT).size());
        assertEquals("{5=4}", counts(host.record(DRAFT, 201), "entryentity", "datasource", "count"));
        // 303 keeps its id under the new batch, 305 of the old batch goes, other sources' and
        // manual rows stay.
        assertNull(host.record(DATA, 305));
        // The matching combineid keeps id 303 and stamps the row with the new batch, 1.
        Map<String, Object> replaced = host.record(DATA, 303);
        assertEquals("HLDG-FX1", replaced.get("billno"));
        assertEquals(1L, replaced.get("synbatchno"));
        List<Map<String, Object>> rows = details(host, 201L);
        // Rows 301, 302 and 304 keep their ids and places ahead of the refreshed rows, for 7 rows
        // in all.
        assertEquals(Arrays.asList(301L, 302L, 304L), rows.subList(0, 3).stream().map(d -> d.get("id")).collect(Collectors.toList()));
        assertEquals(7, rows.size());

        // An update log uses op exratedraft_update and counts only the 4 refreshed FX rows. It
        // also reports two repointed objects, and 401 stays on draft 201.
        Map<String, Object> log = host.records(LOG).get(0);
        assertEquals("exratedraft_update", log.get("execop"));
        assertEquals("本次成功更新底稿共【4】条存续汇率业务明细。", log.get("loginfo_tag"));
        assertEquals("底稿版本数据更新，系统自动更新【2】条汇率业务分析对象。", host.records(LOG).get(1).get("loginfo_tag"));
        assertEquals(201L, host.record("mrm_exrate_analysisobj", 401).get("draft"));

        // The next update is batch 2 though the import row M2 of the same type has no batch
        // number: FX2, whose open record went, loses its batch 1 rows.
        host.remove("tm_bizrecord", 103L);
        host.run("task", TASK, "{\"exectype\":\"update\",\"draftId\":201,\"sourceIds\":[5]}");
        assertEquals("[M1 null, M2 null, M4 null, HLDG-FX1 2, HLDG-FX1 2]", details(host, 201L).stream()
                .map(d -> d.get("billno") + " " + d.get("synbatchno")).collect(Collectors.toList()).toString());
    }

    @Test
    void runsAreRefusedWithAFailedLogAndBadRulesFailTheirSources() {
        // One source has a disabled rule and the other has an unknown rule. Each fails separately
        // with its own message, yet the draft is still created with a count of zero for both
        // sources.
        HostFixture host = HostFixture.ofJson("{ \"bos_formmeta\": [ { \"id\": \"bei_bankbalance\", \"number\": \"bei_bankbalance\" },"
                + " { \"id\": \"tm_forex\", \"number\": \"tm_forex\" } ], \"mrm_draft_datasource\": ["
                + " { \"id\": 1, \"sourcebill\": \"bei_bankbalance\", \"sourceentity\": \"bei_bankbalance\" },"
                + " { \"id\": 5, \"sourcebill\": \"tm_forex\", \"sourceentity\": \"tm_forex\" } ],"
                + " \"mrm_exrate_draft_cfg\": [ { \"id\": 1, \"enable\": true, \"entryentity\": ["
                + " { \"sourcebill\": 1, \"ruleid\": \"test_disabled_rule\" }, { \"sourcebill\": 5, \"ruleid\": \"no_such_rule\" } ] } ] }");
        host.run("task", TASK);
        List<Map<String, Object>> sources = rows(host.records(LOG).get(0), "entryentity");
        assertEquals("failed", sources.get(0).get("e_execstatus"));
        assertTrue(((String) sources.get(0).get("e_detail_tag")).contains("该转换规则被禁用，无法下推。"));
        assertEquals("failed", sources.get(1).get("e_execstatus"));
        assertTrue(((String) sources.get(1).get("e_detail_tag")).contains("转换规则不存在，请维护汇率底稿配置。"));
        assertEquals("{1=0, 5=0}", counts(host.records(DRAFT).get(0), "entryentity", "datasource", "count"));

        // A second run on the same system date writes a failed log and adds no second draft.
        host.run("task", TASK);
        assertFailedLog(host, "当前系统日期已存在汇率底稿，不允许重复执行。");
        assertEquals(1, host.records(DRAFT).size());

        // A store whose only config is disabled refuses the run before any draft is created.
        host = HostFixture.ofJson("{ \"mrm_exrate_draft_cfg\": [ { \"id\": 1, \"enable\": false } ] }");
        host.run("task", TASK);
        assertFailedLog(host, "未查询到启用的“汇率底稿配置”，请检查。");
        assertTrue(host.records(DRAFT).isEmpty());
    }

    /**
     * Keeps the detail rows whose exratedraft value matches the given id under Values.same, in
     * store order.
     */
    private static List<Map<String, Object>> details(HostFixture host, Object draftId) {
        return host.records(DATA).stream().filter(d -> Values.same(draftId, d.get("exratedraft"))).collect(Collectors.toList());
    }
}
