/*
 * Drives operations on analysis objects, section configurations, gap and sensitivity analyses,
 * scenarios, subject systems and forecasts through HostFixture against one analysis store. The
 * tests check the refusal messages and the records left behind. The fixture is a field, and JUnit
 * 5 creates a new test instance per test by default, so each test starts from the resource as
 * written. In a batch, a refused record keeps its values while the other ids still go through.
 */
package kd.tmc.mrm.business.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.mrm.business.HostFixture;

class AnalysisObjectsAndAnalysesTest {

    private final HostFixture host = HostFixture.of("stores/analysis/analysis.json");

    @Test
    void updateAndSaveBindsTheNewestRateDraftAndRefusesUntypedMultiCounterpartyOrDisabledObjects() {
        // Objects 2 and 3 fail validation, so of the three ids only object 1 is changed and bound
        // to draft 22.
        String out = host.run("op", "mrm_analysisobj", "updateandsave", "1,2,3");
        assertEquals(22L, host.record("mrm_analysisobj", 1).get("draft"));
        assertTrue(out.contains("mrm_analysisobj 2 (AO2): 分析对象类型不能为空。"), out);
        assertTrue(out.contains("mrm_analysisobj 3 (AO3): 交易对手类型只能单选，请重新选择。"), out);
        assertTrue(out.contains("mrm_analysisobj 3 (AO3): 启用状态下的分析对象才允许更新并保存。"), out);
        // Object 1 closes the changed list, so neither refused object was written.
        assertTrue(out.contains("changed mrm_analysisobj: [1]\n"), out);
        // AO4 has a type but no filter.
        assertTrue(host.run("op", "mrm_analysisobj", "updateandsave", "4").contains("changed mrm_analysisobj: [4]\n"));
    }

    @Test
    void fxUpdateAndSaveBindsTheNewestFinishedDraftOfEnabledObjectsOnly() {
        // Object 12 is refused as not enabled and so keeps its old draft 31.
        String out = host.run("op", "mrm_exrate_analysisobj", "updateandsave", "11,12");
        // XD2 is newer but still running.
        assertEquals(33L, host.record("mrm_exrate_analysisobj", 11).get("draft"));
        assertEquals(31L, host.record("mrm_exrate_analysisobj", 12).get("draft"));
        assertTrue(out.contains("mrm_exrate_analysisobj 12 (XA2): 启用状态下的分析对象才允许更新并保存。"), out);
    }

    @Test
    void disablingStopsAutoUpdateUnlessReferencedAndEnablingRestartsItOnlyWithAScheme() {
        // Disabling object 1 also turns off its auto update; object 4 is referenced, so it is
        // refused and stays enabled.
        String out = host.run("op", "mrm_analysisobj", "disable", "1,4");
        assertEquals(false, host.record("mrm_analysisobj", 1).get("enable"));
        assertEquals(false, host.record("mrm_analysisobj", 1).get("isautoupdate"));
        assertTrue(out.contains("mrm_analysisobj 4 (AO4): 该分析对象已被引用，不允许禁用。"), out);
        assertEquals(true, host.record("mrm_analysisobj", 4).get("enable"));

        // The referenced FX object 12 is refused and keeps auto update on.
        out = host.run("op", "mrm_exrate_analysisobj", "disable", "11,12");
        assertEquals(false, host.record("mrm_exrate_analysisobj", 11).get("enable"));
        assertTrue(out.contains("mrm_exrate_analysisobj 12 (XA2): 该分析对象已被引用，不允许禁用。"), out);
        assertEquals(true, host.record("mrm_exrate_analysisobj", 12).get("isautoupdate"));

        // Per the test name, auto update comes back only for an object with a scheme: object 1
        // gets it and object 4 does not.
        host.run("op", "mrm_analysisobj", "enable", "1,4");
        assertEquals(true, host.record("mrm_analysisobj", 1).get("enable"));
        assertEquals(true, host.record("mrm_analysisobj", 1).get("isautoupdate"));
        assertEquals(false, host.record("mrm_analysisobj", 4).get("isautoupdate"));
        host.run("op", "mrm_exrate_analysisobj", "enable", "11");
        assertEquals(true, host.record("mrm_exrate_analysisobj", 11).get("isautoupdate"));
    }

    @Test
    void customDeleteRemovesTheObjectsAndTheirSchemes() {
        // After deleting 1 and 2, only objects 3 and 4 remain, and the scheme table holds only 92,
        // which belongs to the FX object XA1.
        host.run("op", "mrm_analysisobj", "customdelete", "1,2");
        // AO2 has no scheme; XA1's scheme 92 stays.
        assertEquals(Arrays.asList(3L, 4L), column("id", "mrm_analysisobj"));
        assertEquals(Arrays.asList(92L), column("id", "mrm_analysisobj_scheme"));
    }

    @Test
    void sectionConfigurationsNeedTwoRowsAndAreLockedWhileAnAnalysisUsesThem() {
        // SC3's message has no id in front, and the count below stays at two, so the refused new
        // configuration was never stored.
        String out = host.run("op", "mrm_section_cfg", "save", host.file("stores/analysis/section-save.json"));
        assertTrue(out.contains("changed mrm_section_cfg: [41]"), out);
        assertTrue(out.contains("(SC3): 至少设置2个缺口区间段。"), out);
        // Either order of the two referencing analysis names is accepted.
        assertTrue(out.contains("mrm_section_cfg 42 (SC2): 该缺口区间段配置已被“重定价缺口分析”、“利率敏感性分析”引用，不允许修改。")
                || out.contains("mrm_section_cfg 42 (SC2): 该缺口区间段配置已被“利率敏感性分析”、“重定价缺口分析”引用，不允许修改。"), out);
        assertEquals(2, host.records("mrm_section_cfg").size());

        // 41 is deleted; the referenced 42 is refused and remains.
        out = host.run("op", "mrm_section_cfg", "delete", "41,42");
        assertTrue(out.contains("mrm_section_cfg 42 (SC2): 该缺口区间段配置已被引用，不允许删除。"), out);
        assertEquals(Arrays.asList(42L), column("id", "mrm_section_cfg"));
    }

    @Test
    void deletingGapAnalysesTakesTheirDetailsAndIsRefusedWhileASensitivityUsesThem() {
        // GA1 is refused because sensitivity SA1 uses it. Only detail 511 survives, so the details
        // of the deleted 52 went with it.
        String out = host.run("op", "mrm_gap_analysis", "delete", "51,52");
        assertTrue(out.contains("mrm_gap_analysis 51 (GA1): 删除失败，该重定价缺口分析单据已被敏感性分析单据引用。删除前请先解除引用关系:SA1。"), out);
        assertEquals(Arrays.asList(511L), column("id", "mrm_gap_analysis_detail"));

        // The same rule holds for FX gaps: 53 is refused, and only detail 531 remains.
        out = host.run("op", "mrm_exrate_gap_analysis", "delete", "53,54");
        assertTrue(out.contains("mrm_exrate_gap_analysis 53 (XG1): 已被汇率敏感性分析引用，删除前请先解除引用关系。"), out);
        assertEquals(Arrays.asList(531L), column("id", "mrm_exrate_gap_detail"));
    }

    @Test
    void sensitivityScenariosMustShareOneTypeAndNumberAtMostFiveAndDeletesTakeTheDetails() {
        // SA3 breaks both rules, mixing scenario types and choosing more than five scenarios, so
        // both messages are printed and only SA1 and SA2 are stored.
        String out = host.run("op", "mrm_sensitivity", "save", host.file("stores/analysis/sensitivity-save.json"));
        assertEquals(Arrays.asList("SA1", "SA2"), column("billno", "mrm_sensitivity"));
        assertTrue(out.contains("(SA3): 多选情景时请选择同一类型的情景。") && out.contains("(SA3): 情景模拟最多选择5个。"), out);

        // Deleting sensitivity 71 empties the detail table; deleting FX sensitivity 73 leaves only
        // detail 732.
        host.run("op", "mrm_sensitivity", "delete", "71");
        assertTrue(host.records("mrm_sens_analysis_detail").isEmpty());
        host.run("op", "mrm_exrate_sensitivity", "delete", "73");
        assertEquals(Arrays.asList(732L), column("id", "mrm_exrate_sens_detail"));
    }

    @Test
    void aScenarioInUseCannotBeDisabled() {
        // Scenario 81 is referenced and stays enabled, while 82 is disabled.
        String out = host.run("op", "mrm_scenario_simulation", "disable", "81,82");
        assertTrue(out.contains("mrm_scenario_simulation 81 (SIM1): 该情景模拟已被引用，不允许禁用。"), out);
        assertEquals(true, host.record("mrm_scenario_simulation", 81).get("enable"));
        assertEquals(false, host.record("mrm_scenario_simulation", 82).get("enable"));
    }

    @Test
    void savingSubjectSystemsAuditsValidTreesAndRefusesFaultyOrReferencedOnes() {
        String out = host.run("op", "mrm_subject_system", "save", host.file("stores/analysis/subject-system-save.json"));
        // The same forex bill in two directions is no duplicate.
        assertEquals("C", byNumber("SS3").get("status"));
        // SS4 must produce every one of these messages in a single save, so its checks report all
        // faults instead of stopping at the first.
        for (String message : new String[] {"(SS4): 2的科目重复，请修改。", "(SS4): 2的映射未维护，请维护。",
                "(SS4): 2的到期现金流方向未维护，请维护。", "(SS4): 仅最子级节点可设置到期现金流方向和映射，请修改。",
                "(SS4): 外汇即期相同的到期现金流方向不能有相同的科目映射，请重新选择", "(SS5): 科目体系配置不能为空。",
                "mrm_subject_system 7 (SS1x): 该风险分析科目体系已被“重定价缺口分析”引用，不允许修改。"}) {
            assertTrue(out.contains(message), out);
        }
        // SS1x is refused only as referenced; its configuration is not reported as empty.
        assertFalse(out.contains("(SS1x): 科目体系配置不能为空。"), out);
        // The stored number is still SS1, so the renamed SS1x was not saved, and the store keeps
        // its three systems.
        assertEquals("SS1", host.record("mrm_subject_system", 7).get("number"));
        assertEquals(3, host.records("mrm_subject_system").size());
    }

    @Test
    void disablingASubjectSystemReturnsItToSavedUnlessReferenced() {
        // System 7 is referenced, so it stays audited; system 8 is disabled and its status goes
        // back from "C" to "A".
        String out = host.run("op", "mrm_subject_system", "disable", "7,8");
        assertTrue(out.contains("mrm_subject_system 7 (SS1): 该科目体系已被引用，不允许禁用。"), out);
        assertEquals("C", host.record("mrm_subject_system", 7).get("status"));
        assertEquals("A", host.record("mrm_subject_system", 8).get("status"));
        assertEquals(false, host.record("mrm_subject_system", 8).get("enable"));
    }

    @Test
    void aForecastListedByAnAnalysisObjectCannotBeDeleted() {
        // Forecast 61 is listed by object AO4, so it is refused and remains, while 62 is deleted.
        String out = host.run("op", "mrm_rate_draft_data", "predictdelete", "61,62");
        assertTrue(out.contains("mrm_rate_draft_data 61 (F1): 被分析对象引用，请从以下分析对象中移除后删除：AO4。"), out);
        assertEquals(Arrays.asList(61L), column("id", "mrm_rate_draft_data"));
    }

    /**
     * Values of one field across all stored records of an entity, in the order records() returns
     * them.
     */
    private List<Object> column(String field, String entity) {
        return host.records(entity).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * The first stored subject system with this number, or null if none has it.
     */
    private Map<String, Object> byNumber(String number) {
        return host.records("mrm_subject_system").stream().filter(r -> number.equals(r.get("number"))).findFirst().orElse(null);
    }
}
