/*
 * Covers deletion of rate drafts (mrm_rate_draft) and FX drafts (mrm_exrate_draft) from the store
 * delete.json, through both the delete operation and the ClearHisDraftTask task. A delete that
 * goes through removes the draft and its detail records and writes one successful row to the log
 * entity, which assertLog checks field by field. A draft that an analysis object, a gap or
 * exposure analysis or a sensitivity analysis refers to is refused with a message naming the
 * referring bills, and no log row is written for it.
 */
package kd.tmc.mrm.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.mrm.business.HostFixture;

class DraftDeleteTest {
    /**
     * Rate and FX draft deletions both log into this one entity, and the risktype field (inrate or
     * exrate) tells them apart.
     */
    private static final String LOG = "mrm_rate_draft_log";

    @Test
    void deletingARateDraftDeletesItsDetailsAndLogsIt() {
        HostFixture host = HostFixture.of("stores/draft/delete.json");
        // Deleting draft 1 also removes its details 101 and 102, while detail 105, which is not
        // removed with it, survives.
        host.run("op", "mrm_rate_draft", "delete", "1");
        assertNull(host.record("mrm_rate_draft", 1));
        assertNull(host.record("mrm_rate_draft_data", 101));
        assertNull(host.record("mrm_rate_draft_data", 102));
        assertNotNull(host.record("mrm_rate_draft_data", 105));
        assertEquals(1, host.records(LOG).size());
        assertLog(host.records(LOG).get(0), "inrate", "manual", "inratedraft_delete", "RD1");
    }

    @Test
    void deletingARateDraftIsRefusedWhileAnAnalysisObjectAGapOrASensitivityAnalysisUsesIt() {
        HostFixture host = HostFixture.of("stores/draft/delete.json");
        // Drafts 2, 3 and 4 are each refused for a different reference. The store keeps all five
        // rate drafts and the log stays empty.
        String out = host.run("op", "mrm_rate_draft", "delete", "2,3,4");
        assertTrue(out.contains("mrm_rate_draft 2 (RD2): 该利率业务底稿已生成分析对象: AO1,AO2。"), out);
        assertTrue(out.contains("mrm_rate_draft 3 (RD3): 该利率业务底稿已被缺口分析引用: GA1。"), out);
        assertTrue(out.contains("mrm_rate_draft 4 (RD4): 该利率业务底稿已被敏感性分析引用: SA1。"), out);
        assertEquals(5, host.records("mrm_rate_draft").size());
        assertTrue(host.records(LOG).isEmpty());
    }

    @Test
    void deletingFxDraftsDeletesTheUnusedOneAndRefusesTheUsedOnes() {
        HostFixture host = HostFixture.of("stores/draft/delete.json");
        // Draft 11 is deleted with its details and 12 to 14 are refused, so 12 to 15 remain and
        // only detail 115 survives.
        String out = host.run("op", "mrm_exrate_draft", "delete", "11,12,13,14");
        assertTrue(out.contains("mrm_exrate_draft 12 (XD2): 该汇率业务底稿已生成分析对象: XAO1。"), out);
        assertTrue(out.contains("mrm_exrate_draft 13 (XD3): 该汇率业务底稿已被敞口分析引用: XGA1。"), out);
        assertTrue(out.contains("mrm_exrate_draft 14 (XD4): 该汇率业务底稿已被敏感性分析引用: XSA1。"), out);
        // Ids are compared with Long lists, so the store must hand ids back as Long values.
        assertEquals(Arrays.asList(12L, 13L, 14L, 15L), ids(host, "mrm_exrate_draft"));
        assertEquals(Arrays.asList(115L), ids(host, "mrm_exrate_draft_data"));
        assertEquals(1, host.records(LOG).size());
        assertLog(host.records(LOG).get(0), "exrate", "manual", "exratedraft_delete", "XD1");
    }

    @Test
    void clearingOldDraftsDeletesThoseNothingUsesThroughTheDeleteOperation() {
        HostFixture host = HostFixture.of("stores/draft/delete.json");
        // The task takes its age limit in days as a JSON argument and exits with 0 even though
        // some drafts it picks are refused.
        host.run("task", "ClearHisDraftTask", "{\"daysago\":\"30\"}");
        assertEquals(0, host.code());
        // 4 is used only by a sensitivity analysis: the delete validator refuses it.
        assertEquals(Arrays.asList(2L, 3L, 4L, 5L), ids(host, "mrm_rate_draft"));
        // Rate draft 1 loses its details as it would through the operation; only 105 is left.
        assertEquals(Arrays.asList(105L), ids(host, "mrm_rate_draft_data"));
        assertEquals(Arrays.asList(12L, 13L, 14L, 15L), ids(host, "mrm_exrate_draft"));
        List<Map<String, Object>> logs = host.records(LOG);
        assertEquals(2, logs.size());
        // The task logs the rate deletion before the FX one, and both with exectype auto, where
        // the direct operation logs manual.
        assertLog(logs.get(0), "inrate", "auto", "inratedraft_delete", "RD1");
        assertLog(logs.get(1), "exrate", "auto", "exratedraft_delete", "XD1");
    }

    /**
     * Checks one delete log row: execstatus must be successful and loginfo_tag is built from the
     * bill number. For example, billno RD1 expects "删除底稿：RD1。".
     */
    private static void assertLog(Map<String, Object> log, String riskType, String execType, String execOp, String billno) {
        assertEquals(riskType, log.get("risktype"));
        assertEquals(execType, log.get("exectype"));
        assertEquals(execOp, log.get("execop"));
        assertEquals("successful", log.get("execstatus"));
        assertEquals(billno, log.get("draftno"));
        assertEquals("删除底稿：" + billno + "。", log.get("loginfo_tag"));
    }

    /**
     * Returns the ids in the order host.records gives them, so the assertions also fix the
     * surviving order.
     */
    private static List<Object> ids(HostFixture host, String entity) {
        return host.records(entity).stream().map(r -> r.get("id")).collect(Collectors.toList());
    }
}
